// Stand-in for the chat SDK's server side: the global in-memory chat state (users, channels, messages, reads,
// blocks, bans) shared by the SDK stand-in and the stand-in server in the same JVM. Events go to the handlers
// registered in this JVM, which belong to the user connected here (SendBird.connect).
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class ChatStore {
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, BaseChannel> channels = new LinkedHashMap<>();
    private static final Map<String, Set<String>> blocks = new HashMap<>();
    private static long seq, lastTime;

    private ChatStore() {}

    /** Creates the user or updates it; a null nickname or profileUrl keeps the stored one. */
    public static synchronized User ensureUser(String userId, String nickname, String profileUrl) {
        User u = users.get(userId);
        if (u == null) users.put(userId, u = new User(userId));
        if (nickname != null) u.nickname = nickname;
        if (profileUrl != null) u.profileUrl = profileUrl;
        return u;
    }

    /** The user with that id, or null. */
    public static synchronized User getUser(String userId) {
        return users.get(userId);
    }

    /** Creates an open channel (name, operator user ids, custom data such as JSON) and returns its url (contains "open"). */
    public static synchronized String createOpenChannel(String name, List<String> operatorIds, String data) {
        OpenChannel c = new OpenChannel("open_channel_" + newId());
        channels.put(c.url, c);
        updateOpenChannel(c.url, name == null ? "" : name, operatorIds, data == null ? "" : data);
        return c.url;
    }

    /** Changes an open channel's name, operators or custom data; null arguments keep the stored values. */
    public static synchronized boolean updateOpenChannel(String url, String name, List<String> operatorIds, String data) {
        OpenChannel c = getOpenChannel(url);
        if (c == null) return false;
        if (name != null) c.name = name;
        if (data != null) c.data = data;
        if (operatorIds != null) {
            c.operators.clear();
            for (String id : operatorIds) { ensureUser(id, null, null); c.operators.add(id); }
        }
        return true;
    }

    /** Deletes a group or open channel; fires onChannelDeleted here when the current user was in it. */
    public static synchronized boolean deleteChannel(String url) {
        BaseChannel c = channels.remove(url);
        if (c == null) return false;
        c.deleted = true;
        BaseChannel.ChannelType type = c instanceof OpenChannel ? BaseChannel.ChannelType.OPEN : BaseChannel.ChannelType.GROUP;
        fire(c.has(me()), h -> h.onChannelDeleted(url, type));
        return true;
    }

    /** The open channel with that url, or null (read its name, operators, data; live object). */
    public static synchronized OpenChannel getOpenChannel(String url) {
        BaseChannel c = channels.get(url);
        return c instanceof OpenChannel ? (OpenChannel) c : null;
    }

    /** The group channel with that url, or null (live object). */
    public static synchronized GroupChannel getGroupChannel(String url) {
        BaseChannel c = channels.get(url);
        return c instanceof GroupChannel ? (GroupChannel) c : null;
    }

    /** Urls of all open channels, oldest first. */
    public static synchronized List<String> getOpenChannelUrls() {
        List<String> r = new ArrayList<>();
        for (BaseChannel c : channels.values()) if (c instanceof OpenChannel) r.add(c.url);
        return r;
    }

    /** Urls of the group channels the user is a member of (hidden ones too), oldest first. */
    public static synchronized List<String> getGroupChannelUrls(String userId) {
        List<String> r = new ArrayList<>();
        for (BaseChannel c : channels.values()) if (c instanceof GroupChannel && c.has(userId)) r.add(c.url);
        return r;
    }

    /** Id of the channel's latest message (0 when it has none or is missing). */
    public static synchronized long getLastMessageId(String url) {
        BaseChannel c = channels.get(url);
        return c == null ? 0 : lastId(c);
    }

    /** Puts the user into the open channel's participants; false when the channel is missing or the user is banned. */
    public static synchronized boolean enterOpenChannel(String url, String userId) {
        OpenChannel c = getOpenChannel(url);
        if (c == null || c.banned.contains(userId)) return false;
        ensureUser(userId, null, null);
        c.participants.add(userId);
        return true;
    }

    /** Takes the user out of the open channel's participants. */
    public static synchronized void exitOpenChannel(String url, String userId) {
        OpenChannel c = getOpenChannel(url);
        if (c != null) c.participants.remove(userId);
    }

    /** Bans the user from the open channel (removes it from the participants); fires onUserBanned here. */
    public static synchronized boolean banUser(String url, String userId) {
        OpenChannel c = getOpenChannel(url);
        if (c == null) return false;
        User u = ensureUser(userId, null, null);
        fire(c.has(me()) || userId.equals(me()), h -> h.onUserBanned(c, u));
        c.banned.add(userId);
        c.participants.remove(userId);
        return true;
    }

    /** Lifts the user's ban in the open channel. */
    public static synchronized boolean unbanUser(String url, String userId) {
        OpenChannel c = getOpenChannel(url);
        return c != null && c.banned.remove(userId);
    }

    /** Participants of the open channel, in order of entry (empty when missing). */
    public static synchronized List<User> getParticipants(String url) {
        OpenChannel c = getOpenChannel(url);
        return c == null ? new ArrayList<>() : users(c.participants);
    }

    /** Users banned from the open channel (empty when missing). */
    public static synchronized List<User> getBannedUsers(String url) {
        OpenChannel c = getOpenChannel(url);
        return c == null ? new ArrayList<>() : users(c.banned);
    }

    /** Creates a group channel with these members; distinct reuses the distinct channel with the same members. */
    public static synchronized GroupChannel createGroupChannel(Collection<String> memberIds, boolean distinct, String name, String coverUrl, String data) {
        Set<String> ids = new LinkedHashSet<>(memberIds);
        if (distinct) for (BaseChannel b : channels.values())
            if (b instanceof GroupChannel && ((GroupChannel) b).distinct && new HashSet<>(((GroupChannel) b).members).equals(ids)) return (GroupChannel) b;
        GroupChannel c = new GroupChannel("group_channel_" + newId());
        c.distinct = distinct;
        c.seq = ++seq;
        if (name != null) c.name = name;
        if (coverUrl != null) c.coverUrl = coverUrl;
        if (data != null) c.data = data;
        for (String id : ids) { ensureUser(id, null, null); c.members.add(id); }
        channels.put(c.url, c);
        return c;
    }

    /** Members of the group channel, me included (empty when missing). */
    public static synchronized List<User> getMembers(String url) {
        GroupChannel c = getGroupChannel(url);
        return c == null ? new ArrayList<>() : users(c.members);
    }

    /** Adds members to the group channel; fires onUserJoined here for each new one. */
    public static synchronized boolean inviteToGroupChannel(String url, List<String> userIds) {
        GroupChannel c = getGroupChannel(url);
        if (c == null) return false;
        for (String id : userIds) {
            if (c.members.contains(id)) continue;
            User u = ensureUser(id, null, null);
            c.members.add(id);
            c.lastRead.put(id, lastId(c));
            fire(c.has(me()), h -> h.onUserJoined(c, u));
        }
        return true;
    }

    /** Takes the user out of the group channel; fires onUserLeft here when the current user is still a member. */
    public static synchronized boolean leaveGroupChannel(String url, String userId) {
        GroupChannel c = getGroupChannel(url);
        if (c == null || !c.members.remove(userId)) return false;
        c.typing.remove(userId);
        c.lastRead.remove(userId);
        User u = users.get(userId);
        fire(c.has(me()), h -> h.onUserLeft(c, u));
        return true;
    }

    /** Sends a text message into any channel as that user (no membership check); delivered to this JVM's handlers. */
    public static synchronized UserMessage sendUserMessage(String url, String userId, String text) {
        BaseChannel c = channels.get(url);
        UserMessage m = new UserMessage(ensureUser(userId, null, null), text == null ? "" : text);
        return c != null && add(c, m, false) == null ? m : null;
    }

    /** Sends an admin message (text and data, e.g. "DEACTIVATED") into the channel; delivered to this JVM's handlers. */
    public static synchronized AdminMessage sendAdminMessage(String url, String text, String data) {
        BaseChannel c = channels.get(url);
        AdminMessage m = new AdminMessage(text == null ? "" : text, data == null ? "" : data);
        return c != null && add(c, m, false) == null ? m : null;
    }

    /** Deletes a message; fires onMessageDeleted here. */
    public static synchronized boolean deleteMessage(String url, long messageId) {
        BaseChannel c = channels.get(url);
        if (c == null || !c.messages.removeIf(m -> m.messageId == messageId)) return false;
        fire(c.has(me()), h -> h.onMessageDeleted(c, messageId));
        return true;
    }

    /** Marks the group channel read up to its last message for the user; fires onReadReceiptUpdated here. */
    public static synchronized void markAsRead(String url, String userId) {
        GroupChannel c = getGroupChannel(url);
        if (c == null || !c.has(userId)) return;
        c.lastRead.put(userId, lastId(c));
        fire(c.has(me()), h -> h.onReadReceiptUpdated(c));
    }

    /** Messages in the group channel the user has not read (0 when not a member). */
    public static synchronized int getUnreadCount(String url, String userId) {
        GroupChannel c = getGroupChannel(url);
        if (c == null || !c.has(userId)) return 0;
        long read = c.lastRead.containsKey(userId) ? c.lastRead.get(userId) : 0;
        int n = 0;
        for (BaseMessage m : c.messages) if (m.messageId > read) n++;
        return n;
    }

    /** Sets whether the user is typing in the group channel; fires onTypingStatusUpdated here. */
    public static synchronized void setTyping(String url, String userId, boolean typing) {
        GroupChannel c = getGroupChannel(url);
        if (c == null || !c.has(userId) || (typing ? !c.typing.add(userId) : !c.typing.remove(userId))) return;
        fire(c.has(me()), h -> h.onTypingStatusUpdated(c));
    }

    /** Clears all users, channels, messages, blocks and bans, the connected user and this JVM's channel handlers. */
    public static synchronized void reset() {
        users.clear();
        channels.clear();
        blocks.clear();
        SendBird.clear();
    }

    // The SDK side.

    static synchronized BaseChannel channel(String url) {
        return channels.get(url);
    }

    static synchronized SendBirdException add(BaseChannel c, BaseMessage m, boolean asMember) {
        String from = m instanceof UserMessage ? ((UserMessage) m).sender.userId : m instanceof FileMessage ? ((FileMessage) m).sender.userId : null;
        if (c.deleted) return SendBird.notFound();
        if (c instanceof OpenChannel && ((OpenChannel) c).banned.contains(from)) return new SendBirdException("User is banned.", 900100);
        if (asMember && !c.has(from)) return SendBird.notMember();
        m.messageId = ++seq;
        m.createdAt = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        c.messages.add(m);
        if (c instanceof GroupChannel) {
            GroupChannel g = (GroupChannel) c;
            g.hidden.clear();
            if (from != null) { g.lastRead.put(from, m.messageId); g.typing.remove(from); }
        }
        String me = me();
        fire(me != null && !me.equals(from) && c.has(me) && !blocked(me).contains(from), h -> h.onMessageReceived(c, m));
        return null;
    }

    static synchronized List<BaseMessage> before(BaseChannel c, long beforeId, int limit) {
        int end = 0;
        while (end < c.messages.size() && c.messages.get(end).messageId < beforeId) end++;
        return new ArrayList<>(c.messages.subList(Math.max(0, end - limit), end));
    }

    static synchronized Set<String> blocked(String userId) {
        Set<String> s = blocks.get(userId);
        if (s == null) blocks.put(userId, s = new LinkedHashSet<>());
        return s;
    }

    static synchronized List<User> users(Collection<String> ids) {
        List<User> r = new ArrayList<>();
        for (String id : ids) r.add(ensureUser(id, null, null));
        return r;
    }

    static synchronized List<GroupChannel> myGroupChannels(String userId, boolean includeEmpty) {
        List<GroupChannel> r = new ArrayList<>();
        for (BaseChannel b : channels.values())
            if (b instanceof GroupChannel && b.has(userId) && !((GroupChannel) b).hidden.contains(userId) && (includeEmpty || !b.messages.isEmpty())) r.add((GroupChannel) b);
        r.sort((a, b) -> Long.compare(activity(b), activity(a)));
        return r;
    }

    static long lastId(BaseChannel c) {
        return c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).messageId;
    }

    private static long activity(GroupChannel c) {
        return Math.max(c.seq, lastId(c));
    }

    private static String me() {
        User u = SendBird.getCurrentUser();
        return u == null ? null : u.userId;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void fire(boolean toMe, Consumer<SendBird.ChannelHandler> event) {
        if (toMe) SendBird.post(() -> { for (SendBird.ChannelHandler h : SendBird.handlers()) event.accept(h); });
    }
}
