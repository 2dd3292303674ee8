// Stand-in for the chat SDK's channel base: url, name, cover, data, message history and sending.
package com.sendbird.android;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseChannel {
    public enum ChannelType { OPEN, GROUP }

    public interface SendUserMessageHandler {
        void onSent(UserMessage userMessage, SendBirdException e);
    }

    public interface SendFileMessageHandler {
        void onSent(FileMessage fileMessage, SendBirdException e);
    }

    final String url;
    volatile String name = "", coverUrl = "", data = "";
    final List<BaseMessage> messages = new ArrayList<>();
    boolean deleted;

    BaseChannel(String url) {
        this.url = url;
    }

    abstract boolean has(String userId);

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getData() {
        return data;
    }

    public void sendUserMessage(String message, final SendUserMessageHandler handler) {
        User me = SendBird.getCurrentUser();
        final UserMessage m = me == null ? null : new UserMessage(me, message == null ? "" : message);
        final SendBirdException e = m == null ? SendBird.notConnected() : ChatStore.add(this, m, true);
        if (handler != null) SendBird.post(() -> handler.onSent(e == null ? m : null, e));
    }

    /**
     * Here size and data are ignored, and name only serves to guess the mime type. The real SDK's
     * file message keeps its name, size and data.
     */
    public void sendFileMessage(String fileUrl, String name, String type, int size, String data, final SendFileMessageHandler handler) {
        User me = SendBird.getCurrentUser();
        if (type == null && name != null) type = URLConnection.guessContentTypeFromName(name);
        final FileMessage m = me == null ? null : new FileMessage(me, fileUrl, type != null ? type : "application/octet-stream");
        final SendBirdException e = m == null ? SendBird.notConnected() : ChatStore.add(this, m, true);
        if (handler != null) SendBird.post(() -> handler.onSent(e == null ? m : null, e));
    }

    public PreviousMessageListQuery createPreviousMessageListQuery() {
        return new PreviousMessageListQuery(this);
    }
}
