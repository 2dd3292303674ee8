// Stand-in for the chat SDK's file message: a link to an uploaded file and its mime type (never null).
package com.sendbird.android;

public class FileMessage extends BaseMessage {
    final User sender;
    private final String url, type;

    FileMessage(User sender, String url, String type) {
        this.sender = sender;
        this.url = url;
        this.type = type;
    }

    public User getSender() {
        return sender;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
