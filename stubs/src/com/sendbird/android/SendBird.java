// Stand-in for the chat SDK's entry point: init, connect as the user of this JVM, profile update, blocks,
// channel handlers. Every callback is delivered on the main looper.
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SendBird {
    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface UserInfoUpdateHandler {
        void onUpdated(SendBirdException e);
    }

    public interface UserBlockHandler {
        void onBlocked(User user, SendBirdException e);
    }

    public interface UserUnblockHandler {
        void onUnblocked(SendBirdException e);
    }

    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onReadReceiptUpdated(GroupChannel channel) {}

        public void onTypingStatusUpdated(GroupChannel channel) {}

        public void onUserJoined(GroupChannel channel, User user) {}

        public void onUserLeft(GroupChannel channel, User user) {}

        public void onUserBanned(OpenChannel channel, User user) {}

        public void onMessageDeleted(BaseChannel channel, long msgId) {}

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {}
    }

    private static volatile String appId;
    private static volatile User currentUser;
    private static final Map<String, ChannelHandler> handlers = new LinkedHashMap<>();

    /**
     * The context is ignored here, whereas the SDK keeps it for its own use.
     */
    public static boolean init(String appId, Context context) {
        if (appId == null || appId.isEmpty()) return false;
        SendBird.appId = appId;
        return true;
    }

    /**
     * Any non-empty user id connects at once and is created if unknown, with no server or access
     * token involved, unlike the SDK.
     */
    public static void connect(String userId, final ConnectHandler handler) {
        final SendBirdException e = appId == null ? new SendBirdException("Not initialized.", 800100)
                : userId == null || userId.isEmpty() ? new SendBirdException("Invalid user id.", 400151) : null;
        final User u = e == null ? ChatStore.ensureUser(userId, null, null) : null;
        if (u != null) currentUser = u;
        if (handler != null) post(() -> handler.onConnected(u, e));
    }

    public static void disconnect(final DisconnectHandler handler) {
        currentUser = null;
        if (handler != null) post(handler::onDisconnected);
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    /** A null nickname or profile url keeps the current one. */
    public static void updateCurrentUserInfo(String nickname, String profileUrl, final UserInfoUpdateHandler handler) {
        User me = currentUser;
        if (me != null) ChatStore.ensureUser(me.userId, nickname, profileUrl);
        final SendBirdException e = me == null ? notConnected() : null;
        if (handler != null) post(() -> handler.onUpdated(e));
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        synchronized (handlers) { handlers.put(identifier, handler); }
    }

    public static void removeChannelHandler(String identifier) {
        synchronized (handlers) { handlers.remove(identifier); }
    }

    // With every "device" in one process the connection never drops in the background, so these have nothing to do.
    public static void setAutoBackgroundDetection(boolean autoBackgroundDetection) {}

    public static void notifyActivityResumedForOldAndroids() {}

    public static void notifyActivityPausedForOldAndroids() {}

    public static void blockUserWithUserId(String userId, final UserBlockHandler handler) {
        User me = currentUser;
        final User target = me == null || userId == null ? null : ChatStore.ensureUser(userId, null, null);
        if (target != null) synchronized (ChatStore.class) { ChatStore.blocked(me.userId).add(userId); }
        final SendBirdException e = me == null ? notConnected() : target == null ? new SendBirdException("Invalid user id.", 400151) : null;
        if (handler != null) post(() -> handler.onBlocked(target, e));
    }

    public static void blockUser(User user, UserBlockHandler handler) {
        blockUserWithUserId(user == null ? null : user.userId, handler);
    }

    public static void unblockUserWithUserId(String userId, final UserUnblockHandler handler) {
        User me = currentUser;
        if (me != null) synchronized (ChatStore.class) { ChatStore.blocked(me.userId).remove(userId); }
        final SendBirdException e = me == null ? notConnected() : null;
        if (handler != null) post(() -> handler.onUnblocked(e));
    }

    public static void unblockUser(User user, UserUnblockHandler handler) {
        unblockUserWithUserId(user == null ? null : user.userId, handler);
    }

    /** The users the current user has blocked, in order of blocking. */
    public static UserListQuery createBlockedUserListQuery() {
        final User me = currentUser;
        return new UserListQuery(() -> me == null ? new ArrayList<>() : ChatStore.users(ChatStore.blocked(me.userId)));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static List<ChannelHandler> handlers() {
        synchronized (handlers) { return new ArrayList<>(handlers.values()); }
    }

    static void clear() {
        currentUser = null;
        synchronized (handlers) { handlers.clear(); }
    }

    static SendBirdException notConnected() {
        return new SendBirdException("Connection required.", 800101);
    }

    static SendBirdException notFound() {
        return new SendBirdException("Channel not found.", 400201);
    }

    static SendBirdException notMember() {
        return new SendBirdException("Not a member of the channel.", 900020);
    }
}
