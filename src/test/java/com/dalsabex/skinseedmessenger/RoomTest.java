/*
 * Tests the room settings screen. settings opens a chat, taps its settings button and builds
 * RoomSettingsActivity from the started intent. back then returns that screen's result to the
 * chat, as the system would. back reads the chat and request fields that settings stores, so
 * settings must run first in each test. The tests cover renaming, cover images, favorite and push
 * toggles, leaving, inviting a friend with and without a connection, reporting the room and
 * blocking in a one-to-one chat.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.settings.RoomSettingsActivity;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.sendbird.android.ChatStore;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * The chat screen that settings opened; back hands the result to it.
     */
    private ChatActivity chat;
    /**
     * The request that started the settings screen; back answers it.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** Taps the settings button of the open chat; waits until the member rows are there. */
    private RoomSettingsActivity settings(String url, int members) {
        chat = ChatTest.open(url, 0);
        chat.findViewById(R.id.btn_settings).performClick();
        request = shadowOf(chat).getNextStartedActivityForResult();
        RoomSettingsActivity settings = Robolectric.buildActivity(RoomSettingsActivity.class, request.intent).setup().get();
        ListView list = settings.findViewById(R.id.list_member);
        // members counts the signed-in user too, so u1 with u2 and u3 makes 3.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == members + 1)); // and the footer
        // Scrolling to the last position brings the footer into view so its buttons can be found
        // and clicked.
        list.setSelection(members);
        return settings;
    }

    /** Hands the settings screen's answer back to the chat, as the system does when it closes. */
    private void back(RoomSettingsActivity settings) {
        // The screen finishes on its own after the action; only then is its result intent
        // complete.
        assertTrue(Host.waitFor(settings::isFinishing));
        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    }

    @Test
    public void groupSettingsTitleCoverFavoriteMuteAndLeave() {
        String url = ChatTest.chatWith(false, "u2", "u3");
        RoomSettingsActivity settings = settings(url, 3);

        settings.findViewById(R.id.btn_room_title).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Types the new title into the input dialog and confirms it.
        input.getInputEditText().setText("Builders");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Builders", ((TextView) settings.findViewById(R.id.txt_room_title)).getText().toString());

        settings.findViewById(R.id.btn_room_thumbnail).performClick();
        // Option 1 of the cover chooser; the cover then stored for the channel is the URL of an
        // uploaded object.
        ChatTest.pick(1);
        assertTrue(Host.waitFor(() -> cover(url) != null));
        assertTrue(cover(url).startsWith("http://s3.amazonaws.com/skinseed/faces/"));
        assertNotNull(StandInServer.getObject(cover(url)));

        View favorite = settings.findViewById(R.id.img_favorite), push = settings.findViewById(R.id.img_notification);
        favorite.performClick();
        assertTrue(favorite.isSelected());
        // Push starts on; turning it off updates the channel in the store.
        assertTrue(push.isSelected());
        push.performClick();
        assertTrue(Host.waitFor(() -> !push.isSelected()));
        assertFalse(ChatStore.getGroupChannel(url).isPushEnabled());

        // Leaving needs confirmation; the chat then finishes and the member count drops from 3 to
        // 2.
        settings.findViewById(R.id.footer_leave).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        back(settings);
        assertTrue(Host.waitFor(chat::isFinishing));
        assertEquals(2, ChatStore.getMembers(url).size());
    }

    @Test
    public void leaveOfAChannelGoneMeanwhileShowsTheError() {
        String url = ChatTest.chatWith(false, "u2", "u3");
        RoomSettingsActivity settings = settings(url, 3);
        settings.findViewById(R.id.footer_leave).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ChatStore.deleteChannel(url); // the channel fetch of the leave fails
        back(settings);
        assertTrue(Host.waitFor(chat::isFinishing));
        // The chat still finishes, and the store's error message is shown as the toast.
        assertEquals("Channel not found.", ShadowToast.getTextOfLatestToast());
    }

    private static String cover(String url) {
        // The cover is kept in the app preferences under CHANNEL_IMAGES: plus the channel URL; one
        // test finds an uploaded URL there and another a local file path.
        return (String) SPHelper.getValueFromPreference(RuntimeEnvironment.getApplication().getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE), "CHANNEL_IMAGES:" + url);
    }

    @Test
        public void groupSettingsPickedCoverIsShrunkFriendInvitedRoomReported() throws IOException {
        String url = ChatTest.chatWith(false, "u2", "u3");
        StandInServer.addUser("u4", "dave", "d@mail.example", "x");
        ChatTest.befriend("u4");
        RoomSettingsActivity settings = settings(url, 3);

        File broken = new File(settings.getCacheDir(), "broken.png"); // a picture the phone cannot read
        Files.write(broken.toPath(), "not a picture".getBytes());
        // The unreadable file comes first and must raise the cover error toast; the 300×200 JPEG
        // then becomes the cover.
        for (File picked : new File[] {broken, PhotoTest.picture(300, 200, false, 0)}) {
            settings.findViewById(R.id.btn_room_thumbnail).performClick();
            // Option 0 goes to the gallery, whose answer is delivered by hand just below.
            ChatTest.pick(0);
            ShadowActivity.IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
            shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            if (picked == broken) assertEquals(settings.getString(R.string.error_change_cover_image), ShadowToast.getTextOfLatestToast());
        }
        Bitmap cover = BitmapFactory.decodeFile(cover(url));
        // The 300×200 picture is stored as a 128×128 square.
        assertEquals(128, cover.getWidth());
        assertEquals(128, cover.getHeight());

        settings.findViewById(R.id.btn_invite).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(settings).getNextStartedActivityForResult();
        // A result intent that names the befriended u4.
        Intent friend = ChatTest.pickTheFriend(invite.intent);
        SendBird.disconnect(null); // the chat connection drops before the pick comes back
        shadowOf(settings).receiveResult(invite.intent, Activity.RESULT_OK, friend);
        // The invite fails, and the SDK's connection error is shown as the toast.
        assertTrue(Host.waitFor(() -> "800101:Connection required.".equals(ShadowToast.getTextOfLatestToast())));
        SendBird.connect("u1", null);
        // The same pick is delivered again after reconnecting as u1.
        shadowOf(settings).receiveResult(invite.intent, Activity.RESULT_OK, friend);
        ListView list = settings.findViewById(R.id.list_member);
        // Five rows: four members plus the footer.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 5));
        assertEquals(4, ChatStore.getMembers(url).size());

        list.setSelection(4);
        // The report footer exists only once the list has laid it out after scrolling.
        assertTrue(Host.waitFor(() -> settings.findViewById(R.id.footer_report) != null));
        settings.findViewById(R.id.footer_report).performClick();
        Intent report = ChatTest.started(settings, ReportActivity.class);
        assertEquals("channel", report.getStringExtra("EXTRA_TYPE"));
        // EXTRA_DATA is a HashMap that holds the channel URL.
        assertEquals(url, ((HashMap<?, ?>) report.getSerializableExtra("EXTRA_DATA")).get("channel_url"));
    }

    @Test
    public void oneToOneSettingsBlockTheFriendAndHideTheChat() {
        // A one-to-one chat with u2, who is befriended so that blocking can end the friendship;
        // the chat has 2 members and no leave footer.
        String url = ChatTest.chatWith(true, "u2");
        ChatTest.befriend("u2");
        RoomSettingsActivity settings = settings(url, 2);
        assertEquals(View.GONE, settings.findViewById(R.id.footer_leave).getVisibility());

        assertTrue(Host.waitFor(() -> settings.findViewById(R.id.footer_block) != null));
        // Blocking closes the screen with EXIT_ROOM set to HIDE, removes u2 from u1's friends on
        // the server and adds u2 to the SDK's blocked list.
        settings.findViewById(R.id.footer_block).performClick();
        back(settings);
        assertEquals("HIDE", shadowOf(settings).getResultIntent().getStringExtra("EXIT_ROOM"));
        assertTrue(Host.waitFor(chat::isFinishing));
        assertFalse(ChatTest.serverHas("u1", "friends", "u2"));
        List<List<User>> blocked = new ArrayList<>();
        // The blocked-user query answers through a callback, which is collected into blocked and
        // awaited below.
        SendBird.createBlockedUserListQuery().next((users, e) -> blocked.add(users));
        assertTrue(Host.waitFor(() -> blocked.size() == 1));
        assertEquals("u2", blocked.get(0).get(0).getUserId());
    }
}
