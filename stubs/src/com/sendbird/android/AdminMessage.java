// Stand-in for the chat SDK's admin (system) message: text and a data string.
package com.sendbird.android;

public class AdminMessage extends BaseMessage {
    private final String message, data;

    AdminMessage(String message, String data) {
        this.message = message;
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
