/*
 * Robolectric tests of the chat screen, run against ChatStore and StandInServer. Each test seeds a
 * group channel with chatWith, opens ChatActivity with open, then clicks views or dialog rows and
 * polls with Host.waitFor until the result shows in the list, on the server or in the next started
 * activity. The helpers fix the setup order: alice is signed in and the other users exist before
 * the channel is made, and friends are added before the app starts.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.ChatStore;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner gives the activities, views, dialogs and clipboard a simulated Android on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** alice (u1) signed in, the others known to the server, and a group chat of alice and them. */
    static String chatWith(boolean distinct, String... others) {
        Host.signedIn("u1", "alice");
        List<String> ids = new ArrayList<>(Arrays.asList(others));
        // Each other id gets the name "user" plus the id, so "u2" becomes "useru2", the name the
        // user dialog test expects.
        for (String id : others) StandInServer.addUser(id, "user" + id, id + "@mail.example", "x");
        // alice goes in front, so chatWith(false, "u2", "u3") asks for a channel of u1, u2 and u3.
        ids.add(0, "u1");
        // The distinct flag is passed through; the not-a-friend tests use true for a 1-to-1 chat.
        // Tests know the channel only by the returned URL.
        return ChatStore.createGroupChannel(ids, distinct, null, null, null).getUrl();
    }

    /** From the launcher to the main screen, then the chat opened with the intent the app builds; waits for its messages. */
    static ChatActivity open(String url, int rows) {
        MainActivity main = Host.launchToMain();
        Intent intent = new Intent(main, ChatActivity.class).putExtra("channel_url", url);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ListView list = chat.findViewById(R.id.list);
        // Waits for exactly rows rows and, unless rows is 0, for at least one laid-out row, so
        // callers can use getChildAt(0) at once.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && (rows == 0 || list.getChildCount() > 0)));
        return chat;
    }

    static boolean serverHas(String userId, String key, String id) {
        try {
            // Searches the serialized array for the quoted id, so "u2" does not match "u22".
            return StandInServer.user(userId).getJSONArray(key).toString().contains("\"" + id + "\"");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the entry of the list dialog shown last. */
    static void pick(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Waits until the dialog's recycler has laid out at least index + 1 rows, so
        // getChildAt(index) is not null.
        assertTrue(Host.waitFor(() -> dialog.getRecyclerView().getChildCount() > index));
        dialog.getRecyclerView().getChildAt(index).performClick();
        Host.waitFor(() -> true);
    }

    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the next started activity is cls; the intent is returned so callers can
        // check its extras.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void sendReceiveAndScrollUpForOlderMessages() {
        String url = chatWith(false, "u2");
        // 35 messages from u2; open then waits for 30 rows, the newest page, old 6 to old 35.
        for (int i = 1; i <= 35; i++) ChatStore.sendUserMessage(url, "u2", "old " + i);
        ChatActivity chat = open(url, 30);
        ListView list = chat.findViewById(R.id.list);

        EditText input = chat.findViewById(R.id.etxt_message);
        input.setText("hello bob");
        chat.findViewById(R.id.btn_send).performClick();
        // Sending appends row 31, makes the sent text the channel's last message and empties the
        // input.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 31));
        assertEquals("hello bob", ((UserMessage) ChatStore.getGroupChannel(url).getLastMessage()).getMessage());
        assertEquals("", input.getText().toString());

        ChatStore.sendUserMessage(url, "u2", "hi alice");
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 32));
        assertEquals("hi alice", ((UserMessage) list.getAdapter().getItem(31)).getMessage());

        // Up to ten drags, stopping once the count reaches 37: the 32 rows plus the five older
        // messages old 1 to old 5.
        for (int i = 0; i < 10 && list.getAdapter().getCount() < 37; i++) drag(list, 600);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 37));
        assertEquals("old 1", ((UserMessage) list.getAdapter().getItem(0)).getMessage());
    }

    @Test
    public void typingMemberAddsARowAfterTheMessages() {
        String url = chatWith(false, "u2", "u3");
        ChatStore.sendUserMessage(url, "u2", "hi");
        ChatActivity chat = open(url, 1);
        ListView list = chat.findViewById(R.id.list);
        // u3 starts typing; after the next message from u2 the list has 3 rows: the two messages
        // and one typing row after them.
        ChatStore.setTyping(url, "u3", true);
        ChatStore.sendUserMessage(url, "u2", "u3 is typing");
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3));
    }

    @Test
    public void chatClosedBeforeItsChannelArrives() {
        String url = chatWith(false, "u2");
        Intent intent = new Intent(Host.launchToMain(), ChatActivity.class).putExtra("channel_url", url);
        // Built by hand without waiting for the channel, so back, pause, stop and destroy all
        // happen before the chat store answers.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).create().start().resume();
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        // Callbacks that were still pending now get a turn; the test then checks the activity ends
        // destroyed.
        Host.waitFor(() -> true);
        assertTrue(chat.get().isDestroyed());
    }

    /** A finger drag down the list (the list scrolls up), slow enough not to fling. */
    private static void drag(ListView list, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 100 ms apart, each dy/10 further down: with dy 600 the finger goes from y 10
        // to 610 over one second.
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        // The finger rests a further second before lifting at the same point, so the list gets no
        // speed to fling with.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
        Host.waitFor(() -> true);
    }

    @Test
    public void memberBarInvitesAFriend() {
        String url = chatWith(false, "u2", "u3");
        // u4 is known to the server and made alice's friend but is not in the chat, so it is the
        // one friend the invite picker lists.
        StandInServer.addUser("u4", "dave", "d@mail.example", "x");
        befriend("u4");
        ChatActivity chat = open(url, 0);

        LinearLayout bar = chat.findViewById(R.id.list_member);
        assertEquals(4, bar.getChildCount()); // three members and the invite button
        bar.getChildAt(3).performClick();
        // Tapping the invite button starts the friend picker for a result, with the INVITE extra
        // set to 2.
        ShadowActivity.IntentForResult invite = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(2, invite.intent.getIntExtra("INVITE", 0));
        // The picker's answer reaches the chat as its activity result, as it would after the
        // picker finishes.
        shadowOf(chat).receiveResult(invite.intent, Activity.RESULT_OK, pickTheFriend(invite.intent));
        // u4 joins: the bar shows four members plus the invite button, and the channel has 4
        // members.
        assertTrue(Host.waitFor(() -> bar.getChildCount() == 5));
        assertEquals(4, ChatStore.getMembers(url).size());
    }

    /** alice adds the user as a friend (before the app starts). */
    static void befriend(String userId) {
        HashMap<String, Object> friend = new HashMap<>();
        friend.put("userid", userId);
        NetworkManager.getInstance().addFriendWithParameters(friend, (ok, cursor, result) -> assertTrue(ok));
    }

    /** In the friend picker the invite asked for, checks the only friend listed and confirms; returns the picker's answer. */
    static Intent pickTheFriend(Intent request) {
        // Built from the chat's request intent, so the picker runs in the mode the chat asked for.
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, request).setup().get();
        ListView friends = picker.findViewById(R.id.user_list);
        assertTrue(Host.waitFor(() -> friends.getChildCount() == 1));
        // btn_check marks the row's friend and btn_right confirms, which finishes the picker with
        // its result set.
        friends.getChildAt(0).findViewById(R.id.btn_check).performClick();
        picker.findViewById(R.id.btn_right).performClick();
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void userDialogAddsFavoritesBlocksReportsAndOpensA1to1Chat() {
        String url = chatWith(false, "u2", "u3");
        ChatStore.sendUserMessage(url, "u2", "hi");
        ChatActivity chat = open(url, 1);
        ListView list = chat.findViewById(R.id.list);
        // Row 0 holds u2's message, so its left thumbnail stands for u2; tapping it opens the user
        // dialog.
        list.getChildAt(0).findViewById(R.id.img_left_thumbnail).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txt_username) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("useru2", ((android.widget.TextView) dialog.findViewById(R.id.txt_username)).getText().toString());

        dialog.findViewById(R.id.btn_add).performClick();
        // Each action is checked on the server, then the test waits for FriendsTest.settled before
        // the next click.
        assertTrue(Host.waitFor(() -> serverHas("u1", "friends", "u2") && FriendsTest.settled()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_chat).getVisibility());
        dialog.findViewById(R.id.img_favorite).performClick();
        assertTrue(Host.waitFor(() -> serverHas("u1", "favorites", "u2") && FriendsTest.settled()));
        dialog.findViewById(R.id.btn_block).performClick();
        assertTrue(Host.waitFor(() -> serverHas("u1", "blocked", "u2") && FriendsTest.settled()));
        // A second block click unblocks: u2 leaves the blocked list.
        dialog.findViewById(R.id.btn_block).performClick();
        assertTrue(Host.waitFor(() -> !serverHas("u1", "blocked", "u2") && FriendsTest.settled()));

        dialog.findViewById(R.id.btn_report).performClick();
        Intent report = started(chat, ReportActivity.class);
        assertEquals("user", report.getStringExtra("EXTRA_TYPE"));
        assertEquals("u2", ((HashMap<?, ?>) report.getSerializableExtra("EXTRA_DATA")).get("user_id"));

        // The chat button finishes this chat and opens a distinct channel of just alice and u2.
        dialog.findViewById(R.id.btn_chat).performClick();
        assertTrue(Host.waitFor(chat::isFinishing));
        GroupChannel oneToOne = ChatStore.getGroupChannel(started(chat, ChatActivity.class).getStringExtra("channel_url"));
        assertTrue(oneToOne.isDistinct());
        assertEquals(2, oneToOne.getMemberCount());
    }

    @Test
    public void longPressOnAMessageCopiesReportsAndBlocks() {
        String url = chatWith(false, "u2");
        BaseMessage message = ChatStore.sendUserMessage(url, "u2", "copy me");
        ChatActivity chat = open(url, 1);
        ListView list = chat.findViewById(R.id.list);

        // Each long press opens a list dialog; entry 2 copies the text, entry 0 reports the
        // message and entry 1 blocks the sender.
        list.getChildAt(0).performLongClick();
        pick(2);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).performLongClick();
        pick(0);
        Intent report = started(chat, ReportActivity.class);
        assertEquals("content", report.getStringExtra("EXTRA_TYPE"));
        assertEquals(String.valueOf(message.getMessageId()), ((HashMap<?, ?>) report.getSerializableExtra("EXTRA_DATA")).get("content_id"));

        list.getChildAt(0).performLongClick();
        pick(1);
        // After blocking, a new message from u2 adds no row, so the count stays 1.
        ChatStore.sendUserMessage(url, "u2", "blocked now");
        Host.waitFor(() -> true);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void notAFriendBarAcceptsAsFriend() {
        String url = chatWith(true, "u2");
        ChatActivity chat = open(url, 0);
        View bar = chat.findViewById(R.id.not_friend_dialog);
        assertTrue(Host.waitFor(() -> bar.getVisibility() == View.VISIBLE));
        // While the not-a-friend bar shows, the settings button is disabled.
        assertFalse(chat.findViewById(R.id.btn_settings).isEnabled());

        bar.findViewById(R.id.btn_accept).performClick();
        // Accepting hides the bar, makes u2 a friend on the server and enables settings again.
        assertTrue(Host.waitFor(() -> bar.getVisibility() == View.GONE));
        assertTrue(serverHas("u1", "friends", "u2"));
        assertTrue(chat.findViewById(R.id.btn_settings).isEnabled());
    }

    @Test
    public void notAFriendBarBlocksAndHidesTheChat() {
        String url = chatWith(true, "u2");
        ChatStore.sendUserMessage(url, "u2", "hello stranger");
        ChatActivity chat = open(url, 1);
        View bar = chat.findViewById(R.id.not_friend_dialog);
        assertTrue(Host.waitFor(() -> bar.getVisibility() == View.VISIBLE));

        bar.findViewById(R.id.btn_block).performClick();
        assertTrue(Host.waitFor(chat::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        List<List<?>> found = new ArrayList<>();
        // Results are collected in callback order, and found.get(0) is read as the blocked users
        // and found.get(1) as alice's channels.
        SendBird.createBlockedUserListQuery().next((users, e) -> found.add(users));
        GroupChannel.createMyGroupChannelListQuery().next((channels, e) -> found.add(channels));
        assertTrue(Host.waitFor(() -> found.size() == 2));
        assertEquals("u2", ((User) found.get(0).get(0)).getUserId());
        // Blocking from the bar leaves alice in no group channel.
        assertTrue(found.get(1).isEmpty());
    }
}
