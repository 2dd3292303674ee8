// Stand-in for the chat SDK's user: id, nickname and profile image url (never null).
package com.sendbird.android;

import java.io.Serializable;

public class User implements Serializable {
    final String userId;
    String nickname = "", profileUrl = "";

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }
}
