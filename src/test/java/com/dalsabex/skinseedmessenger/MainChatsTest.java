/*
 * Covers the messages tab of MainActivity and the user list that creates new chats. Channels and
 * messages are seeded straight into ChatStore, and users into StandInServer, before the screen
 * starts. opened reads the last for-result start MainActivity made and checks it is ChatActivity
 * with the refresh-chat request code. newChat checks rows by index in the add button's list and
 * waits for that list to finish with RESULT_OK. Where a child's result must go back to
 * MainActivity, the screen is kept as an ActivityController for FriendsTest.returnTo.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.sendbird.android.ChatStore;
import com.sendbird.android.GroupChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.FriendsTest.befriend;
import static com.dalsabex.skinseedmessenger.FriendsTest.returnTo;
import static com.dalsabex.skinseedmessenger.FriendsTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab and new chats. */
@RunWith(RobolectricTestRunner.class)
public class MainChatsTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chat the main screen opened last (ChatActivity for request Constants.RESULT_CODE_REFRESH_TAB_CHAT). */
    static String opened(MainActivity main) {
        // The start may come after background work, hence the wait. Peeking leaves the recorded
        // start in place for the read below.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(Constants.RESULT_CODE_REFRESH_TAB_CHAT, started.requestCode);
        // The chat is named by its channel_url extra, and that url is what callers compare.
        return started.intent.getStringExtra("channel_url");
    }

    /** On the messages tab, the add button's list with these friends checked, then "create". */
    static UserListActivity newChat(MainActivity main, int... rows) {
        assertTrue(Host.waitFor(FriendsTest::settled));
        main.findViewById(R.id.fab).performClick();
        UserListActivity users = Host.next(main, UserListActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        // The list must have more rows than the last requested index, so rows must not be empty.
        // For 0 to 10 then 0 and 10, the last entry is 10, so 11 rows are needed.
        assertTrue(Host.waitFor(() -> list.getCount() > rows[rows.length - 1]));
        // Rows are clicked in the given order, so a repeated index toggles that row back.
        for (int i : rows) row(list, i).findViewById(R.id.btn_check).performClick();
        users.findViewById(R.id.btn_right).performClick();
        assertTrue(Host.waitFor(users::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(users).getResultCode());
        return users;
    }

    @Test
    public void chatListShowsMyChatsOpensAndRefreshesThem() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        StandInServer.addUser("u3", "carol", null, null);
        // The second argument of createGroupChannel is the distinct flag, as the one-to-one test
        // below relies on.
        String group = ChatStore.createGroupChannel(Arrays.asList("u1", "u2", "u3"), false, null, null, null).getUrl();
        ChatStore.sendUserMessage(group, "u2", "hello all");
        ChatStore.createGroupChannel(Arrays.asList("u2", "u3"), true, null, null, null); // not mine
        ActivityController<MainActivity> screen = FriendsTest.mainScreen();
        MainActivity main = screen.get();
        ListView list = main.findViewById(R.id.channel_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        View row = row(list, 0);
        // With no stored title, the row names the other members and leaves out the signed-in user
        // u1.
        assertEquals("bob, carol", text(row, R.id.text_title));
        assertEquals("hello all", text(row, R.id.text_last_message));
        assertEquals("1", text(row, R.id.text_unread_count));

        ChatStore.sendUserMessage(group, "u3", "hi"); // arrives while the list shows
        // The row is looked up again on each poll, since the list may bind new views when it
        // refreshes.
        assertTrue(Host.waitFor(() -> text(row(list, 0), R.id.text_last_message).equals("hi")));
        assertEquals("2", text(row(list, 0), R.id.text_unread_count));

        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(group, opened(main));
        // A title saved under CHANNEL_TITLES plus the channel url replaces the member names on the
        // next reload. Marking the channel read hides the unread badge with GONE rather than
        // showing 0.
        SPHelper.putValueToPreference(main.getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE), "CHANNEL_TITLES:" + group, "Team"); // as the room settings do
        ChatStore.markAsRead(group, "u1");
        // RESULT_OK on the chat request makes the messages tab reload and pick up the new title
        // and read state.
        returnTo(screen, Activity.RESULT_OK, null);
        assertTrue(Host.waitFor(() -> text(row(list, 0), R.id.text_title).equals("Team")));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.text_unread_count).getVisibility());

        main.findViewById(R.id.fab).performClick(); // the new chat list answers with a channel
        // A channel_url in the new-chat result makes the main screen open that chat.
        returnTo(screen, Activity.RESULT_OK, new Intent().putExtra("channel_url", group));
        assertEquals(group, opened(main));
    }

    @Test
    public void editModeHidesAOneToOneChatAndLeavesAGroup() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        StandInServer.addUser("u3", "carol", null, null);
        String single = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
        String group = ChatStore.createGroupChannel(Arrays.asList("u1", "u2", "u3"), false, null, null, null).getUrl();
        MainActivity main = Host.launchToMain();
        ListView list = main.findViewById(R.id.channel_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 2));
        // Tab 1 is the messages tab, and its right button turns on edit mode, which shows a delete
        // button on each row.
        FriendsTest.tab(main, 1).findViewById(R.id.btn_right).performClick();
        for (int i = 0; i < 2; i++) {
            // The count is captured before each delete so the wait can compare against it. Row 0
            // is taken every time because the rows after a removed one move up, so the channels'
            // order does not matter.
            int n = list.getCount();
            row(list, 0).findViewById(R.id.btn_delete).performClick();
            FriendsTest.materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(Host.waitFor(() -> list.getCount() == n - 1));
        }
        // Hiding keeps both members. Leaving takes u1 out of the three-member group, so two remain
        // and the group drops from u1's channel list.
        assertEquals(2, ChatStore.getMembers(single).size()); // hidden, still a member
        assertEquals(2, ChatStore.getMembers(group).size()); // left
        assertFalse(ChatStore.getGroupChannelUrls("u1").contains(group));
    }

    @Test
    public void newChatWithOneFriendIsTheDistinctOneToOne() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        befriend("u2");
        // A distinct channel between u1 and u2 exists already, so choosing u2 alone must return
        // its url instead of a new channel.
        String existing = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
        MainActivity main = Host.launchToMain();
        UserListActivity users = newChat(main, 0);
        assertEquals(existing, shadowOf(users).getResultIntent().getStringExtra("channel_url"));
    }

    @Test
    public void newGroupChatUploadsAGeneratedCoverAndTakesAtMostTenFriends() {
        Host.signedIn("u1", "alice");
        String[] ids = new String[11];
        for (int i = 0; i < 11; i++) StandInServer.addUser(ids[i] = "f" + i, "friend" + i, null, null);
        befriend(ids);
        MainActivity main = Host.launchToMain();
        // The eleventh is refused; with ten checked the first can still be unchecked, and then the eleventh checked.
        UserListActivity users = newChat(main, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 10);
        // Clicking the eleventh row while ten are checked raises this alert and leaves that row
        // unchecked.
        assertEquals(main.getString(R.string.error_create_chat_max_selection), FriendsTest.alert());
        GroupChannel channel = ChatStore.getGroupChannel(shadowOf(users).getResultIntent().getStringExtra("channel_url"));
        assertEquals(11, channel.getMemberCount()); // me and the second to the eleventh
        assertFalse(channel.getMembers().stream().anyMatch(u -> u.getUserId().equals("f0")));
        assertTrue(channel.getMembers().stream().anyMatch(u -> u.getUserId().equals("f10")));
        assertFalse(channel.isDistinct());
        // The cover url is a key of a server-stored object. Its first four bytes are the PNG
        // signature, showing the generated cover is a PNG image.
        byte[] cover = StandInServer.getObject(channel.getCoverUrl());
        assertNotNull(cover);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(cover, 4));
    }

    @Test
    public void chatButtonInTheAddFriendListOpensTheChat() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        ActivityController<MainActivity> screen = FriendsTest.mainScreen();
        MainActivity main = screen.get();
        FriendsTest.tab(main, 0);
        assertTrue(Host.waitFor(FriendsTest::settled));
        main.findViewById(R.id.fab).performClick();
        UserListActivity users = Host.next(main, UserListActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        // Tapping a non-friend row opens a dialog. Its add button befriends the user and only then
        // shows the chat button.
        Dialog dialog = FriendsTest.tapRow(list, 0);
        dialog.findViewById(R.id.btn_add).performClick();
        assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.btn_chat).getVisibility() == View.VISIBLE));
        dialog.findViewById(R.id.btn_chat).performClick();
        assertTrue(Host.waitFor(users::isFinishing));
        // The list's own result code and intent are passed back, so the main screen opens the
        // channel named in that result.
        returnTo(screen, shadowOf(users).getResultCode(), shadowOf(users).getResultIntent());
        assertEquals(shadowOf(users).getResultIntent().getStringExtra("channel_url"), opened(main));
    }
}
