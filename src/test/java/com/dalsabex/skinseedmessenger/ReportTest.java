/*
 * Checks that user and message reports reach StandInServer with the right fields. send fills the
 * report form and taps done, and received waits for a stored report and returns it. A user report
 * starts from a friend's dialog on the friends tab, and a message report starts from a long press
 * on a chat message.
 */
package com.dalsabex.skinseedmessenger;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.tabs.TabFriendsFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.ChatStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reports reach the server (the channel report is sent in OpenTabTest). */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    private static void send(ReportActivity report, String contact, String desc) {
        ((EditText) report.findViewById(R.id.et_contact)).setText(contact);
        ((EditText) report.findViewById(R.id.et_message)).setText(desc);
        report.findViewById(R.id.btn_done).performClick();
    }

    private static JSONObject received() {
        // Polls StandInServer until exactly one report is stored and returns it; each test here
        // expects a single report.
        assertTrue(Host.waitFor(() -> StandInServer.reports().size() == 1));
        return StandInServer.reports().get(0);
    }

    @Test
    public void userReportFromTheFriendDialogNeedsAContactAndReachesTheServer() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        // Makes u2 a friend of u1 through the server API, so the friends list has one row.
        OpenTabTest.as("u1", "POST", "/friends/add", new JSONObject().put("userid", "u2"));
        MainActivity main = Host.launchToMain();
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(0).performClick();
        // Tab 0 shows the friends list; its fragment's view is found by type among the fragments.
        View people = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof TabFriendsFragment) people = f.getView();
        ListView friends = people.findViewById(R.id.friend_list);
        assertTrue(Host.waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1));
        // Clicking the only friend opens a dialog with a report button.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        ReportActivity report = Host.next(main, ReportActivity.class);

        // An empty contact is refused with a toast; once a contact is given, the report goes
        // through.
        send(report, "", "rude");
        assertEquals(report.getString(R.string.error_failed_to_report_empty_contact), ShadowToast.getTextOfLatestToast());
        send(report, "alice@mail.example", "rude");
        JSONObject r = received();
        assertEquals("user", r.getString("type"));
        assertEquals("u2", r.getString("user_id"));
        assertEquals("alice@mail.example", r.getString("contact"));
        assertEquals("rude", r.getString("desc"));
        assertEquals("u1", r.getString("reporter"));
        // The report screen closes after a successful send.
        assertTrue(Host.waitFor(report::isFinishing));
    }

    @Test
    public void messageReportFromTheChatReachesTheServer() throws Exception {
        String url = ChatTest.chatWith(false, "u2");
        // u2 posts the message straight into the store, so the chat opens with one row.
        BaseMessage spam = ChatStore.sendUserMessage(url, "u2", "buy now");
        ChatActivity chat = ChatTest.open(url, 1);
        ((ListView) chat.findViewById(R.id.list)).getChildAt(0).performLongClick();
        // Picks the first entry of the long-press menu, which here opens the report screen.
        ChatTest.pick(0);
        send(Host.next(chat, ReportActivity.class), "alice@mail.example", "spam");
        JSONObject r = received();
        assertEquals("content", r.getString("type"));
        // content_id holds the message id as a string.
        assertEquals(String.valueOf(spam.getMessageId()), r.getString("content_id"));
        assertEquals("u2", r.getString("sender_id"));
        assertEquals(url, r.getString("channel_url"));
    }
}
