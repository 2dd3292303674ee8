// Stand-in for the chat SDK's group channel: members, distinct reuse, read state, typing, hide/leave/invite, push preference.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupChannel extends BaseChannel {
    public interface GroupChannelGetHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelCreateHandler {
        void onResult(GroupChannel groupChannel, SendBirdException e);
    }

    public interface GroupChannelLeaveHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelHideHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelInviteHandler {
        void onResult(SendBirdException e);
    }

    public interface GroupChannelSetPushPreferenceHandler {
        void onResult(SendBirdException e);
    }

    final List<String> members = new ArrayList<>();
    final Map<String, Long> lastRead = new HashMap<>();
    final Set<String> hidden = new HashSet<>(), pushOff = new HashSet<>(), typing = new LinkedHashSet<>();
    boolean distinct;
    long seq;

    GroupChannel(String url) {
        super(url);
    }

    @Override
    boolean has(String userId) {
        return members.contains(userId);
    }

    public static void getChannel(String channelUrl, final GroupChannelGetHandler handler) {
        BaseChannel c = ChatStore.channel(channelUrl);
        final GroupChannel g = c instanceof GroupChannel ? (GroupChannel) c : null;
        final SendBirdException e = SendBird.getCurrentUser() == null ? SendBird.notConnected() : g == null ? SendBird.notFound() : null;
        SendBird.post(() -> handler.onResult(e == null ? g : null, e));
    }

    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct, GroupChannelCreateHandler handler) {
        createChannelWithUserIds(userIds, isDistinct, null, null, null, handler);
    }

    public static void createChannelWithUserIds(List<String> userIds, boolean isDistinct, String name, String coverUrl, String data, final GroupChannelCreateHandler handler) {
        User me = SendBird.getCurrentUser();
        GroupChannel c = null;
        if (me != null) {
            Set<String> ids = new LinkedHashSet<>();
            ids.add(me.userId);
            ids.addAll(userIds);
            synchronized (ChatStore.class) {
                c = ChatStore.createGroupChannel(ids, isDistinct, name, coverUrl, data);
                c.hidden.remove(me.userId);
            }
        }
        final GroupChannel r = c;
        SendBird.post(() -> handler.onResult(r, r == null ? SendBird.notConnected() : null));
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    public void leave(final GroupChannelLeaveHandler handler) {
        User me = SendBird.getCurrentUser();
        final SendBirdException e = me == null ? SendBird.notConnected() : ChatStore.leaveGroupChannel(url, me.userId) ? null : SendBird.notMember();
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public void hide(final GroupChannelHideHandler handler) {
        String me = mine();
        if (me != null) synchronized (ChatStore.class) { hidden.add(me); }
        final SendBirdException e = me == null ? SendBird.notMember() : null;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public void inviteWithUserIds(List<String> userIds, final GroupChannelInviteHandler handler) {
        final SendBirdException e = mine() == null ? SendBird.notMember() : ChatStore.inviteToGroupChannel(url, userIds) ? null : SendBird.notFound();
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public void setPushPreference(boolean pushOn, final GroupChannelSetPushPreferenceHandler handler) {
        String me = mine();
        if (me != null) synchronized (ChatStore.class) { if (pushOn) pushOff.remove(me); else pushOff.add(me); }
        final SendBirdException e = me == null ? SendBird.notMember() : null;
        if (handler != null) SendBird.post(() -> handler.onResult(e));
    }

    public boolean isPushEnabled() {
        synchronized (ChatStore.class) { return !pushOff.contains(mine()); }
    }

    public boolean isTyping() {
        return !getTypingMembers().isEmpty();
    }

    /** Members other than me who are typing. */
    public List<User> getTypingMembers() {
        synchronized (ChatStore.class) {
            Set<String> ids = new LinkedHashSet<>(typing);
            ids.remove(mine());
            return ChatStore.users(ids);
        }
    }

    /** How many members have not read the message yet. */
    public int getReadReceipt(BaseMessage message) {
        synchronized (ChatStore.class) {
            int n = 0;
            // Read state here is the id of the newest message a member has read, compared with the
            // message's id, while the SDK compares each member's read timestamp with the message's
            // creation time; a member with no entry in lastRead counts as not having read it.
            for (String id : members) if (!lastRead.containsKey(id) || lastRead.get(id) < message.messageId) n++;
            return n;
        }
    }

    public boolean isDistinct() {
        return distinct;
    }

    /** Marks everything read for me; the read state changes right after the calling task, like a server round trip. */
    public void markAsRead() {
        final User me = SendBird.getCurrentUser();
        if (me != null) SendBird.post(() -> ChatStore.markAsRead(url, me.userId));
    }

    public int getUnreadMessageCount() {
        User me = SendBird.getCurrentUser();
        return me == null ? 0 : ChatStore.getUnreadCount(url, me.userId);
    }

    public int getMemberCount() {
        synchronized (ChatStore.class) { return members.size(); }
    }

    public List<User> getMembers() {
        synchronized (ChatStore.class) { return ChatStore.users(members); }
    }

    public BaseMessage getLastMessage() {
        synchronized (ChatStore.class) { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
    }

    private String mine() {
        User me = SendBird.getCurrentUser();
        synchronized (ChatStore.class) { return me != null && has(me.userId) ? me.userId : null; }
    }
}
