/*
 * Robolectric tests of an open channel's settings screen, reached from the chat screen's top bar.
 * They cover what the host may change, ban, mark and delete, how the host hands the channel over
 * before leaving, and what a plain member is denied. Each test builds the channel and its members
 * through OpenTabTest.as and enters as alice with settings(), which also keeps the chat screen in
 * the open field. The test then compares the member list, the server's data and ChatStore, and
 * finally checks that the chat screen closes.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.settings.RoomSettingsActivity;
import com.dalsabex.skinseedmessenger.users.CustomUserListActivity;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.sendbird.android.ChatStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.OpenTabTest.answer;
import static com.dalsabex.skinseedmessenger.OpenTabTest.as;
import static com.dalsabex.skinseedmessenger.OpenTabTest.back;
import static com.dalsabex.skinseedmessenger.OpenTabTest.channel;
import static com.dalsabex.skinseedmessenger.OpenTabTest.dialogText;
import static com.dalsabex.skinseedmessenger.OpenTabTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsTest {
    /**
     * Channel under test, taken by each test from the server's reply.
     */
    private String url;
    /**
     * Chat screen the settings were opened from; back hands it the settings screen's result.
     */
    private OpenActivity open;

    @Before
    public void boot() throws Exception {
        Host.boot();
        Host.signedIn("u1", "alice");
        // Bob (u2) and carol (u3) exist on the server only, to join channels and act through it.
        for (String[] u : new String[][] {{"u2", "bob"}, {"u3", "carol"}}) StandInServer.addUser(u[0], u[1], u[1] + "@mail.example", "x");
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** Alice opens the channel from the community tab, then its settings from the chat's top bar. */
    private RoomSettingsActivity settings(String title) {
        open = OpenChatTest.enter(Host.launchToMain(), title);
        open.findViewById(R.id.btn_settings).performClick();
        return Host.next(open, RoomSettingsActivity.class);
    }

    /**
     * Reads member names by building every adapter row afresh with no view to reuse, so the result
     * follows the adapter's data even where the ListView has laid nothing out.
     */
    private static List<String> members(Activity settings) {
        ListView list = settings.findViewById(R.id.list_member);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_username);
            if (name != null) r.add(name.getText().toString()); // not the footer
        }
        return r;
    }

    /**
     * A fresh view for position i; clicks on its buttons run the listeners the adapter attached
     * for that position.
     */
    private static View row(Activity settings, int i) {
        ListView list = settings.findViewById(R.id.list_member);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Presses an edit button, types the new value into the input dialog it opens and confirms it
     * with the positive button.
     */
    private void edit(RoomSettingsActivity s, int button, String value) {
        s.findViewById(button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(value);
        answer(-1);
    }

    @Test
    public void hostEditsBansUnbansMarksAndDeletes() throws Exception {
        // Alice creates the channel herself, so she is its host; bob and carol join it next.
        url = as("u1", "POST", "/channels/add", new JSONObject().put("title", "Mine").put("datas", new JSONObject().put("desc", "old").put("max", 10)))
                .getJSONObject("data").getString("channel_url");
        for (String u : new String[] {"u2", "u3"}) as(u, "POST", "/channels/join", new JSONObject().put("channel_url", url));
        RoomSettingsActivity s = settings("Mine");
        // The signed-in user is listed first, marked as Me, then bob and carol.
        until(Arrays.asList("alice (Me)", "bob", "carol"), () -> members(s));

        edit(s, R.id.btn_room_title, "Builders");
        until("Builders", () -> ((TextView) s.findViewById(R.id.txt_room_title)).getText().toString()); // the spinner goes with it
        edit(s, R.id.btn_room_desc, "We build");
        until("We build", () -> ((TextView) s.findViewById(R.id.txt_room_desc)).getText().toString());
        // Both edits must reach the server, not only the screen.
        JSONObject row = as("u1", "GET", "/channels", null).getJSONArray("data").getJSONObject(0);
        assertEquals("Builders", row.getString("title"));
        assertEquals("We build", row.getString("desc"));

        Toolbar bar = s.findViewById(R.id.toolbar);
        // The ban action is not in the toolbar menu at once, so the test waits for it before using
        // it.
        until(true, () -> bar.getMenu().findItem(R.id.action_ban) != null);
        // Switches the list to ban mode; row 1 is bob, the first member after alice.
        bar.getMenu().performIdentifierAction(R.id.action_ban, 0);
        row(s, 1).findViewById(R.id.btn_ban).performClick();
        answer(-1);
        until(Arrays.asList("alice (Me)", "carol"), () -> members(s));
        assertEquals("bob", ChatStore.getBannedUsers(url).get(0).getNickname());
        row(s, 1).findViewById(R.id.btn_ban).performClick(); // carol, while bob is banned already
        answer(-1);
        // Banned users leave the member list, so only alice remains.
        until(Arrays.asList("alice (Me)"), () -> members(s));
        // Pressing the action again shows the banned users after alice.
        bar.getMenu().performIdentifierAction(R.id.action_ban, 0);
        until(Arrays.asList("alice (Me)", "bob", "carol"), () -> members(s)); // each banned user once
        // Row 1 is now bob among the banned, so unbanning him leaves carol as the one banned user.
        row(s, 1).findViewById(R.id.btn_unban).performClick();
        answer(-1);
        until(1, () -> ChatStore.getBannedUsers(url).size());
        until(Arrays.asList("alice (Me)", "carol"), () -> members(s));

        // Both toggles store the channel's url in string arrays in shared preferences, one for
        // favourites and one for muted channels.
        s.findViewById(R.id.img_favorite).performClick();
        s.findViewById(R.id.img_notification).performClick();
        SharedPreferences prefs = s.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
        assertTrue(SPHelper.getValueExistFromPreferenceArray(prefs, "FAVORITE_CHANNELS", url));
        assertTrue(SPHelper.getValueExistFromPreferenceArray(prefs, "MUTE_CHANNELS", url));

        // Deleting needs a confirmation, after which the settings and chat screens both finish and
        // ChatStore no longer has the channel.
        s.findViewById(R.id.footer_delete).performClick();
        answer(-1);
        back(open, s);
        until(true, open::isFinishing);
        assertNull(ChatStore.getOpenChannel(url));
    }

    @Test
    public void hostLeavesOnlyAfterHandingTheChannelOver() throws Exception {
        url = as("u1", "POST", "/channels/add", new JSONObject().put("title", "Mine").put("datas", new JSONObject().put("max", 10)))
                .getJSONObject("data").getString("channel_url");
        for (String u : new String[] {"u2", "u3"}) as(u, "POST", "/channels/join", new JSONObject().put("channel_url", url));
        RoomSettingsActivity s = settings("Mine");
        until(Arrays.asList("alice (Me)", "bob", "carol"), () -> members(s));

        // A host with other members cannot simply leave: a dialog first asks to pick a new host.
        s.findViewById(R.id.footer_leave).performClick();
        assertTrue(dialogText().contains(s.getString(R.string.dialog_change_operator_content)));
        answer(-1);
        CustomUserListActivity pick = Host.next(s, CustomUserListActivity.class);
        ListView list = pick.findViewById(R.id.list);
        // The picker lists the two other members and not alice.
        assertEquals(2, list.getAdapter().getCount());

        // Alice makes carol the operator on the server behind the app's back, so the handover from
        // the picker must be refused.
        as("u1", "POST", "/channels/update", new JSONObject().put("channel_url", url).put("operators", new JSONArray().put("u3")));
        list.performItemClick(null, 0, 0);
        answer(-1);
        until(true, () -> dialogText().contains("Only the channel's host can do this."));
        // The picker stays open after the refusal, so another choice can be made.
        assertFalse(pick.isFinishing());

        // Carol gives the operator role back to alice, and the same pick of row 0 now succeeds.
        as("u3", "POST", "/channels/update", new JSONObject().put("channel_url", url).put("operators", new JSONArray().put("u1")));
        list.performItemClick(null, 0, 0);
        answer(-1);
        back(s, pick);
        back(open, s);
        until(true, open::isFinishing);
        // Row 0 was bob, who is now the operator, and alice is in no channel anymore.
        assertEquals("u2", ChatStore.getOpenChannel(url).getOperators().get(0).getUserId());
        assertEquals(0, as("u1", "GET", "/channels", null).getJSONArray("data").length());
    }

    @Test
    public void memberCannotEditOrDeleteAndLeavesDirectly() throws Exception {
        // Bob owns this channel, so alice is a plain member once she enters it.
        url = channel("u2", "Bobs", null, 10);
        RoomSettingsActivity s = settings("Bobs");
        // The creator is listed first and the signed-in user after him, so the list is not always
        // led by alice.
        until(Arrays.asList("bob", "alice (Me)"), () -> members(s));
        // Title, description and delete controls are hidden for a member.
        assertEquals(View.GONE, s.findViewById(R.id.btn_room_title).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.btn_room_desc).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.footer_delete).getVisibility());
        // The server refuses a member's title change too, answering with success false rather than
        // an error status.
        assertFalse(as("u1", "POST", "/channels/update", new JSONObject().put("channel_url", url).put("title", "Mine")).getBoolean("success"));

        // A member leaves after one confirmation, with no handover.
        s.findViewById(R.id.footer_leave).performClick();
        answer(-1);
        back(open, s);
        until(true, open::isFinishing);
        assertEquals(0, as("u1", "GET", "/channels", null).getJSONArray("data").length());
        // The channel outlives her leaving and keeps its name.
        assertEquals("Bobs", ChatStore.getOpenChannel(url).getName());
    }
}
