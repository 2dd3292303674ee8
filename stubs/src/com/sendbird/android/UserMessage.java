// Stand-in for the chat SDK's text message.
package com.sendbird.android;

public class UserMessage extends BaseMessage {
    final User sender;
    private final String message;

    UserMessage(User sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public User getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }
}
