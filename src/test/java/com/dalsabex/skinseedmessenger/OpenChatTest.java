/*
 * Tests an open channel end to end: entering it from the community tab, sending text and a
 * picture, receiving, a file that is not an image, the banned and deleted notices, and the block
 * button in the sender's dialog. tap and enter reach a channel as a user does and wait for it to
 * open. last reads the newest message in the chat list, and text turns it into a string for the
 * until polls. Channels and other users' messages are made directly through OpenTabTest.channel,
 * as and ChatStore, so only u1's side goes through the UI.
 */
package com.dalsabex.skinseedmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.ChatStore;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.OpenTabTest.as;
import static com.dalsabex.skinseedmessenger.OpenTabTest.channel;
import static com.dalsabex.skinseedmessenger.OpenTabTest.dialogText;
import static com.dalsabex.skinseedmessenger.OpenTabTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {
    private MainActivity main;

    @Before
    public void boot() {
        Host.boot();
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** Taps the channel with that title in the community tab's "all" list, as the user does. */
    static void tap(MainActivity main, String title) {
        // Switches to the "all" list, waits for the title to appear, then clicks its row with a
        // null view, passing the row as both position and id.
        View tab = OpenTabTest.community(main);
        tab.findViewById(R.id.btn_tab_all).performClick();
        ListView list = tab.findViewById(R.id.channel_list);
        Host.waitFor(() -> OpenTabTest.rows(tab, R.id.txt_topic).contains(title));
        int row = OpenTabTest.rows(tab, R.id.txt_topic).indexOf(title);
        list.performItemClick(null, row, row);
    }

    /** Opens that channel from the community tab and waits until the chat has entered it. */
    static OpenActivity enter(MainActivity main, String title) {
        tap(main, title);
        OpenActivity open = Host.next(main, OpenActivity.class);
        TextView name = open.findViewById(R.id.txt_channel_name);
        // The chat counts as entered once its header shows the channel's title.
        until(title, () -> name.getText().toString());
        return open;
    }

    static BaseMessage last(OpenActivity open) {
        ListView list = open.findViewById(R.id.list);
        // The newest message is taken to be the adapter's last item.
        return (BaseMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    private static String text(BaseMessage m) {
        // Messages other than text messages compare by class name, so until("FileMessage", ...)
        // waits for a file message to arrive.
        return m instanceof UserMessage ? ((UserMessage) m).getMessage() : m.getClass().getSimpleName();
    }

    /** Taps the picture button with storage granted and answers the gallery with that file. */
    private static void pick(OpenActivity open, File file) {
        // Storage is granted first, so the upload button is expected to start the chooser
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open.findViewById(R.id.btn_upload).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(open).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadowOf(open).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void openChatEntersSendsTextAndPicturesAndReceives() throws Exception {
        String url = channel("u2", "Lobby", null, 10);
        ChatStore.sendUserMessage(url, "u2", "earlier");
        main = Host.launchToMain();
        OpenActivity open = enter(main, "Lobby");
        until("earlier", () -> text(last(open)));
        // Asked as u1, the server's channel list still holds just the one channel after entering.
        assertEquals(1, as("u1", "GET", "/channels", null).getJSONArray("data").length());

        EditText message = open.findViewById(R.id.etxt_message);
        message.setText("hi all");
        open.findViewById(R.id.btn_send).performClick();
        until("hi all", () -> text(last(open)));
        // The shown message carries the id the server recorded last, so the send reached the
        // server.
        assertEquals(ChatStore.getLastMessageId(url), last(open).getMessageId());

        ChatStore.sendUserMessage(url, "u2", "welcome");
        until("welcome", () -> text(last(open)));

        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "skin.png");
        // A blank 64×64 PNG written with the JVM's ImageIO.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", file);
        pick(open, file);
        until("FileMessage", () -> text(last(open)));
        assertEquals(ChatStore.getLastMessageId(url), last(open).getMessageId());
        // The stored bytes equal the file's, so this small PNG is uploaded unchanged.
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), StandInServer.getObject(((FileMessage) last(open)).getUrl())));
        // The upload button is visible again once the picture has been sent.
        assertEquals(View.VISIBLE, open.findViewById(R.id.btn_upload).getVisibility());
    }

    @Test
    public void notAPictureFailsDownsizingAndGivesTheButtonBack() throws Exception {
        channel("u2", "Lobby", null, 10);
        main = Host.launchToMain();
        OpenActivity open = enter(main, "Lobby");
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "broken.png");
        // Text bytes under a .png name cannot be decoded; the chat must show the downsizing error
        // and make the upload button visible again.
        Files.write(file.toPath(), "not a picture".getBytes());
        pick(open, file);
        until(true, () -> dialogText().contains(open.getString(R.string.error_failed_to_downsizing)));
        assertEquals(View.VISIBLE, open.findViewById(R.id.btn_upload).getVisibility());
    }

    @Test
    public void bannedAndDeletedNoticesCloseTheChat() throws Exception {
        String lobby = channel("u2", "Lobby", null, 10), gone = channel("u2", "Gone", null, 10);
        main = Host.launchToMain();
        OpenActivity open = enter(main, "Lobby");
        // u2 bans u1 through the server. The chat must show the banned notice and finish once that
        // dialog is answered.
        as("u2", "PUT", "/channels/kick/" + lobby, new JSONObject().put("userid", "u1").put("ban", true));
        until(true, () -> dialogText().contains(open.getString(R.string.toast_hav_been_banned)));
        OpenTabTest.answer(-1);
        assertTrue(open.isFinishing());

        // Deleting a channel while u1 is inside must likewise bring up a notice and close that
        // chat.
        OpenActivity deleted = enter(main, "Gone");
        as("u2", "DELETE", "/channels/" + gone, null);
        until(true, () -> dialogText().contains(deleted.getString(R.string.toast_room_delete)));
        OpenTabTest.answer(-1);
        assertTrue(deleted.isFinishing());

        // Tapping Lobby again after the ban still opens a chat, but entry fails with the server's
        // banned message and the chat finishes once that is answered.
        tap(main, "Lobby");
        OpenActivity refused = Host.next(main, OpenActivity.class);
        until(true, () -> dialogText().contains("You are banned from this channel."));
        OpenTabTest.answer(-1);
        until(true, refused::isFinishing);
    }

    @Test
    public void senderDialogBlocksAndShowsUnblock() throws Exception {
        String url = channel("u2", "Lobby", null, 10);
        ChatStore.sendUserMessage(url, "u2", "hello");
        main = Host.launchToMain();
        OpenActivity open = enter(main, "Lobby");
        until("hello", () -> text(last(open)));
        ListView list = open.findViewById(R.id.list);
        // Builds the first row's view and taps the sender's thumbnail, which opens a dialog with a
        // block button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_left_thumbnail).performClick();
        until(true, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_block) != null);
        ViewGroup block = ShadowDialog.getLatestDialog().findViewById(R.id.btn_block);
        assertEquals(open.getString(R.string.dialog_btn_txt_block), label(block));
        block.performClick();
        // After the tap the label changes to unblock, and the server's blocked list for u1 starts
        // with u2.
        until(open.getString(R.string.dialog_btn_txt_unblock), () -> label(block));
        assertEquals("u2", StandInServer.user("u1").getJSONArray("blocked").getString(0));
    }

    private static String label(ViewGroup button) {
        // Returns the text of the first TextView child, or null if the button has none.
        for (int i = 0; i < button.getChildCount(); i++)
            if (button.getChildAt(i) instanceof TextView) return ((TextView) button.getChildAt(i)).getText().toString();
        return null;
    }
}
