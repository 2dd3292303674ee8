// Stand-in for the chat SDK's open channel: operators, participants who entered, banned users.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OpenChannel extends BaseChannel {
    public interface OpenChannelGetHandler {
        void onResult(OpenChannel openChannel, SendBirdException e);
    }

    public interface OpenChannelEnterHandler {
        void onResult(SendBirdException e);
    }

    public interface OpenChannelExitHandler {
        void onResult(SendBirdException e);
    }

    final List<String> operators = new ArrayList<>();
    final Set<String> participants = new LinkedHashSet<>(), banned = new LinkedHashSet<>();

    OpenChannel(String url) {
        super(url);
    }

    @Override
    boolean has(String userId) {
        return participants.contains(userId);
    }

    public static void getChannel(String channelUrl, final OpenChannelGetHandler handler) {
        BaseChannel c = ChatStore.channel(channelUrl);
        final OpenChannel o = c instanceof OpenChannel ? (OpenChannel) c : null;
        final SendBirdException e = SendBird.getCurrentUser() == null ? SendBird.notConnected() : o == null ? SendBird.notFound() : null;
        SendBird.post(() -> handler.onResult(e == null ? o : null, e));
    }

    public void enter(final OpenChannelEnterHandler handler) {
        User me = SendBird.getCurrentUser();
        final SendBirdException e = me == null ? SendBird.notConnected() : ChatStore.enterOpenChannel(url, me.userId) ? null
                : deleted ? SendBird.notFound() : new SendBirdException("User is banned.", 900100);
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public void exit(final OpenChannelExitHandler handler) {
        User me = SendBird.getCurrentUser();
        if (me != null) ChatStore.exitOpenChannel(url, me.userId);
        final SendBirdException e = me == null ? SendBird.notConnected() : null;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public List<User> getOperators() {
        synchronized (ChatStore.class) { return ChatStore.users(operators); }
    }

    public UserListQuery createBannedUserListQuery() {
        return new UserListQuery(() -> ChatStore.getBannedUsers(url));
    }
}
