// Stand-in for the chat SDK's message base: the id and creation time the store gives it.
package com.sendbird.android;

public abstract class BaseMessage {
    long messageId, createdAt;

    public long getMessageId() {
        return messageId;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
