/*
 * Drives the chat's picture flow end to end under Robolectric. Each test starts from a fresh host
 * with one chat between u1 and u2. It writes a generated picture into the external cache, hands it
 * to the chat as the gallery chooser's result, and then inspects what the chat store and
 * StandInServer hold. Uploads are checked by content, because the stored object's name is the MD5
 * of its bytes. The last test follows a sent picture into the viewer to check zoom, the skin
 * preview toggle and saving. RoomTest also reuses picture.
 */
package com.dalsabex.skinseedmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.chats.PhotoViewerActivity;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.sendbird.android.ChatStore;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.CRC32;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import stubs.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * URL of the chat channel made in boot; sent() and the assertions read this channel's last
     * message.
     */
    private String url;
    /**
     * Open chat screen for url; pick taps its upload button and answers the chooser it starts.
     */
    private ChatActivity chat;

    @Before
    public void boot() {
        // Host.boot must come first so the chat helpers below run against a fresh host.
        Host.boot();
        url = ChatTest.chatWith(false, "u2");
        chat = ChatTest.open(url, 0);
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** A picture written where the gallery would keep it: PNG (with see-through pixels when alpha), else JPEG; padBytes of extra PNG data. */
    static File picture(int width, int height, boolean alpha, int padBytes) throws IOException {
        // ARGB_8888 has an alpha channel, so the transparent pixel set below survives into the
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        // One transparent corner pixel gives the PNG real transparency while the rest stays a
        // solid fill.
        if (alpha) bitmap.setPixel(0, 0, Color.TRANSPARENT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality of 90 only affects JPEG; PNG compression is lossless and ignores it.
        bitmap.compress(alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        byte[] data = out.toByteArray();
        if (padBytes > 0) { // a private ancillary chunk after the header, which decoders skip
            // Chunk layout is a 4-byte length (padBytes), a 4-byte type, padBytes zero bytes of
            // data and a 4-byte CRC, hence 12 + padBytes.
            ByteBuffer chunk = ByteBuffer.allocate(12 + padBytes).putInt(padBytes).put("prVt".getBytes());
            CRC32 crc = new CRC32();
            // The PNG CRC covers type and data but not the length, so it starts at offset 4 and
            // spans 4 + padBytes bytes; with padBytes 2200000 that is 2200004 bytes.
            crc.update(chunk.array(), 4, 4 + padBytes);
            // Jumps past the zero-filled data to the chunk's last four bytes, where the CRC
            // belongs.
            chunk.position(8 + padBytes);
            chunk.putInt((int) crc.getValue());
            // Offset 33 is the end of the 8-byte PNG signature plus the 25-byte IHDR chunk (4
            // length, 4 type, 13 data, 4 CRC), so the new chunk follows the header directly.
            ByteBuffer padded = ByteBuffer.allocate(data.length + chunk.capacity()).put(data, 0, 33).put(chunk.array()).put(data, 33, data.length - 33);
            data = padded.array();
        }
        // nanoTime in the name keeps files from several calls in one test apart; the extension
        // matches the chosen format.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "picked" + System.nanoTime() + (alpha ? ".png" : ".jpg"));
        Files.write(file.toPath(), data);
        return file;
    }

    /** Taps the picture button with storage granted and answers the gallery with the file. */
    private void pick(File file) {
        // Granting storage first lets the button go straight to the chooser; without the grant,
        // the first test sees a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.btn_upload).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // Delivers the file's URI as the answer to the same chooser request.
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private FileMessage sent() {
        GroupChannel channel = ChatStore.getGroupChannel(url);
        // Polls until the upload ends and a file message is the channel's last message; the test
        // fails if that never happens.
        assertTrue(Host.waitFor(() -> channel.getLastMessage() instanceof FileMessage));
        return (FileMessage) channel.getLastMessage();
    }

    @Test
    public void pictureIsDownsizedUploadedCheckedAndSent() throws IOException {
        // No storage permission is granted yet, so this tap asks for it instead of opening the
        // gallery.
        chat.findViewById(R.id.btn_upload).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(chat).getNextStartedActivityForResult().intent.getAction());

        // A 2000×1000 JPEG; the checks below expect it stored at 512×256, the same 2:1 ratio.
        pick(picture(2000, 1000, false, 0));
        FileMessage message = sent();
        assertEquals("u1", message.getSender().getUserId());
        byte[] stored = StandInServer.getObject(message.getUrl());
        // The object is named by the MD5 of the stored bytes plus .jpeg, so the name itself proves
        // which bytes were uploaded.
        assertEquals("http://s3.amazonaws.com/skinseed/messages/" + Md5Utils.md5(stored) + ".jpeg", message.getUrl());
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(512, uploaded.getWidth());
        assertEquals(256, uploaded.getHeight());
        ListView list = chat.findViewById(R.id.list);
        // Exactly one row, the sent picture, and the upload button is shown again.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_upload).getVisibility());
    }

    @Test
    public void explicitPictureIsRefusedWithTheAlert() throws IOException {
        File skin = picture(64, 64, true, 0);
        // The server flags the picture by the MD5 of the file's own bytes before it is picked.
        StandInServer.markExplicit(Md5Utils.md5(Files.readAllBytes(skin.toPath())));
        pick(skin);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_explicit_dismiss) != null));
        GifImageView animation = ShadowDialog.getLatestDialog().findViewById(R.id.iv_explicit_animation);
        // A positive intrinsic width shows that the alert's GIF really decoded.
        assertTrue(((GifDrawable) animation.getDrawable()).getIntrinsicWidth() > 0);
        assertNull(ChatStore.getGroupChannel(url).getLastMessage());
        assertTrue(Host.waitFor(() -> chat.findViewById(R.id.btn_upload).getVisibility() == View.VISIBLE));
    }

    @Test
    public void pictureStillTooLargeAfterDownsizingIsNotSent() throws IOException {
        // A 64×64 PNG padded with 2200000 bytes of skipped chunk data, so the file is large while
        // its pixels are tiny.
        File skin = picture(64, 64, true, 2200000);
        pick(skin);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The chat first asks whether to downsize; accepting still ends in the failure toast.
        assertEquals(chat.getString(R.string.dialog_downsizing_desc), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> chat.getString(R.string.error_failed_to_downsizing).equals(ShadowToast.getTextOfLatestToast())));
        // Nothing is stored under the name the original bytes would get, and no message reaches
        // the channel.
        assertNull(StandInServer.getObject("http://s3.amazonaws.com/skinseed/messages/" + Md5Utils.md5(Files.readAllBytes(skin.toPath())) + ".png"));
        assertNull(ChatStore.getGroupChannel(url).getLastMessage());
    }

    @Test
    public void viewerZoomsTogglesSkinRenderingAndSavesThePicture() throws IOException {
        pick(picture(64, 64, true, 0));
        FileMessage message = sent();
        ListView list = chat.findViewById(R.id.list);
        // The single row is the sent picture, whose img_right opens the viewer.
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.img_right).performClick();
        Intent intent = ChatTest.started(chat, PhotoViewerActivity.class);
        // The viewer is built from the intent the chat started, because Robolectric does not
        // launch started activities itself.
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();

        View renderer = viewer.findViewById(R.id.renderer);
        TextView label = viewer.findViewById(R.id.txt_renderer);
        // The skin renderer appears once loaded and is labelled as rendered; tapping it switches
        // the label to original.
        assertTrue(Host.waitFor(() -> renderer.getVisibility() == View.VISIBLE));
        assertEquals(viewer.getString(R.string.photo_view_skin_preview_rendered), label.getText().toString());
        renderer.performClick();
        assertTrue(Host.waitFor(() -> viewer.getString(R.string.photo_view_skin_preview_original).equals(label.getText().toString())));

        View photo = viewer.findViewById(R.id.iv_photo);
        float before = scale(photo);
        // Two down/up pairs 100 ms apart, each up 50 ms after its down, form a double tap on one
        // point, which must raise the image's scale.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[] {t, t + 100}) {
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        assertTrue(scale(photo) > before);

        viewer.findViewById(R.id.btn_right).performClick();
        // The toast carries the saved file's path after "Saved: ".
        assertTrue(Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved: ")));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("Saved: ".length()));
        // The saved file matches the uploaded object byte for byte.
        assertArrayEquals(StandInServer.getObject(message.getUrl()), Files.readAllBytes(saved.toPath()));
    }

    private static float scale(View photo) {
        float[] values = new float[9];
        ((android.widget.ImageView) photo).getImageMatrix().getValues(values);
        // MSCALE_X in the 3×3 image matrix is the horizontal scale, which grows when the view
        // zooms in.
        return values[Matrix.MSCALE_X];
    }
}
