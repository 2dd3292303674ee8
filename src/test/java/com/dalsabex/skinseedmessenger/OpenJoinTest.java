/*
 * Robolectric tests of creating and joining open channels. Each test drives the app's screens as
 * the signed-in user alice (u1), while other users act on StandInServer directly through
 * OpenTabTest.as. Results are then checked both on screen and in the server's channel list for u1.
 * Screens that start each other are chained with Host.next, and a finished child's result is
 * handed back with OpenTabTest.back before the parent is inspected.
 */
package com.dalsabex.skinseedmessenger;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.dalsabex.skinseedmessenger.chats.CreateOpenActivity;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.chats.PasscodeActivity;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.OpenTabTest.as;
import static com.dalsabex.skinseedmessenger.OpenTabTest.back;
import static com.dalsabex.skinseedmessenger.OpenTabTest.channel;
import static com.dalsabex.skinseedmessenger.OpenTabTest.dialogText;
import static com.dalsabex.skinseedmessenger.OpenTabTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenJoinTest {
    private MainActivity main;

    @Before
    public void boot() {
        Host.boot();
        Host.signedIn("u1", "alice");
        // Bob (u2) exists only on the server, where he owns channels or joins them without any
        // screen.
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /**
     * Fills the six one-character boxes of the passcode form, one character of the code per box,
     * so the code needs at least six characters; a shorter one makes substring throw.
     */
    private static void type(PasscodeActivity screen, String code) {
        LinearLayout form = screen.findViewById(R.id.passcode_form);
        for (int i = 0; i < 6; i++) ((EditText) form.getChildAt(i)).setText(code.substring(i, i + 1));
    }

    /**
     * Channels the server lists for that user; the tests read an empty array as being in no
     * channel.
     */
    private static JSONArray joined(String userId) throws Exception {
        return as(userId, "GET", "/channels", null).getJSONArray("data");
    }

    @Test
    public void createsChannelWithTitleDescriptionPasscodeAndMaxMembers() throws Exception {
        main = Host.launchToMain();
        OpenTabTest.community(main);
        main.findViewById(R.id.fab).performClick();
        CreateOpenActivity create = Host.next(main, CreateOpenActivity.class);
        create.findViewById(R.id.btn_right).performClick();
        // Pressing create with no title must stop at an error dialog instead of creating anything.
        until(true, () -> dialogText().contains(create.getString(R.string.create_open_room_error_empty_title)));

        ((EditText) create.findViewById(R.id.etxt_title)).setText("Builders");
        ((EditText) create.findViewById(R.id.etxt_desc)).setText("We build");
        ((Switch) create.findViewById(R.id.switch_passcode)).setChecked(true);
        // Switching the passcode on opens the passcode screen from the create screen.
        PasscodeActivity passcode = Host.next(create, PasscodeActivity.class);
        type(passcode, "135790");
        // The code is typed a second time to confirm it, after which the passcode screen is
        // expected to finish, which back waits for.
        type(passcode, "135790");
        back(create, passcode);
        ((Spinner) create.findViewById(R.id.txt_member_count)).setSelection(2);
        // The assertions below expect spinner position 2 to be saved as a limit of 30 members.
        create.findViewById(R.id.btn_right).performClick();
        back(main, create);

        // The new chat screen is started by the main screen once the create screen's result
        // reached it, so it is looked up from main.
        OpenActivity open = Host.next(main, OpenActivity.class);
        TextView name = open.findViewById(R.id.txt_channel_name);
        until("Builders", () -> name.getText().toString());
        JSONObject row = joined("u1").getJSONObject(0);
        assertEquals("We build", row.getString("desc"));
        // The server keeps the MD5 hash of the typed code, not the code itself.
        assertEquals(Md5Utils.md5("135790"), row.getString("password"));
        assertEquals(30, row.getInt("max"));
        // The creator becomes the channel's first operator.
        assertEquals("u1", row.getJSONArray("operators").getJSONObject(0).getString("user_id"));
    }

    @Test
    public void joinsLockedChannelOnlyWithItsPasscode() throws Exception {
        // Bob owns a channel locked with passcode 246810 and room for 10.
        channel("u2", "Secret", "246810", 10);
        main = Host.launchToMain();
        OpenChatTest.tap(main, "Secret");
        PasscodeActivity passcode = Host.next(main, PasscodeActivity.class);
        // A wrong code shows the mismatch text, keeps the screen open and joins nothing.
        type(passcode, "111111");
        assertEquals(passcode.getString(R.string.bottom_desc_passcode_not_match), ((TextView) passcode.findViewById(R.id.txt_bottom_desc)).getText().toString());
        assertFalse(passcode.isFinishing());
        assertEquals(0, joined("u1").length());

        // The right code finishes the passcode screen, and its result makes the main screen join
        // and open the channel.
        type(passcode, "246810");
        back(main, passcode);
        OpenActivity open = Host.next(main, OpenActivity.class);
        TextView name = open.findViewById(R.id.txt_channel_name);
        until("Secret", () -> name.getText().toString());
        assertEquals("Secret", joined("u1").getJSONObject(0).getString("title"));
    }

    @Test
    public void fullChannelIsRefused() throws Exception {
        // With a limit of 1 and bob already in it as creator, Full has no room for alice, while
        // Race, with a limit of 2, still has one place.
        channel("u2", "Full", null, 1);
        String race = channel("u2", "Race", null, 2);
        main = Host.launchToMain();
        OpenChatTest.tap(main, "Full");
        // Full is refused by a dialog on the main screen, and no chat screen is started.
        until(true, () -> dialogText().contains(main.getString(R.string.error_over_max_participants)));
        assertNull(shadowOf(main).getNextStartedActivity());

        StandInServer.addUser("u3", "carol", "carol@mail.example", "x");
        // Carol takes Race's last place on the server, so the refusal for Race only comes from the
        // chat screen after it opened.
        as("u3", "POST", "/channels/join", new JSONObject().put("channel_url", race));
        View tab = OpenTabTest.community(main);
        // Race's position is looked up by its title text among the tab's rows.
        int row = OpenTabTest.rows(tab, R.id.txt_topic).indexOf("Race");
        ((ListView) tab.findViewById(R.id.channel_list)).performItemClick(null, row, row);
        OpenActivity open = Host.next(main, OpenActivity.class);
        until(true, () -> dialogText().contains("This channel is full."));
        // Confirming the dialog closes the chat screen, and alice stays in no channel.
        OpenTabTest.answer(-1);
        until(true, open::isFinishing);
        assertEquals(0, joined("u1").length());
    }
}
