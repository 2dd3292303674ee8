/*
 * Drives the me tab's avatar picker through each of its four routes (gallery with crop, skin
 * search, companion app, default face) and checks what ends up on StandInServer and in the
 * SendBird session. Each test signs in as u1/alice in boot and opens the picker with
 * openMeAndChoose. The activities the tab starts for a result are then built by hand, and their
 * results are fed back to main through answer. newAvatar waits until the server record and
 * SendBird's current user both point at the same uploaded face, then decodes it so the tests can
 * check its size and colour.
 */
package com.dalsabex.skinseedmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.dalsabex.skinseedmessenger.settings.AvatarListActivity;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.sendbird.android.SendBird;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.MeProfileTest.dialog;
import static com.dalsabex.skinseedmessenger.MeProfileTest.later;
import static com.dalsabex.skinseedmessenger.MeProfileTest.me;
import static com.dalsabex.skinseedmessenger.MeProfileTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four ways to a new avatar, through upload, moderation and the profile update. */
@RunWith(RobolectricTestRunner.class)
public class MeAvatarTest {
    /**
     * Both fields are set by openMeAndChoose; answer and the companion test read them afterwards,
     * so they hold nothing before that call.
     */
    private MainActivity main;
    private View me;

    @Before
    public void boot() {
        Host.boot();
        Host.signedIn("u1", "alice");
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /**
     * Launches the main screen, taps the profile button on the me tab and picks a menu entry by
     * index. The tests below use 0 for gallery, 1 for skin search, 2 for companion app and 3 for
     * default face.
     */
    private void openMeAndChoose(int route) {
        main = Host.launchToMain();
        me = me(main);
        me.findViewById(R.id.btn_profile).performClick();
        ChatTest.pick(route);
    }

    /** The activity the tab started for result, answered as the system passes its result back. */
    private void answer(Activity started) {
        // getNextStartedActivityForResult consumes the pending request, so each started activity
        // can be answered once. Its intent is paired with the finished activity's result code and
        // data and delivered to main as the system would.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The server's avatar is the uploaded face, and chat shows it too. */
    private Bitmap newAvatar() {
        // Waits first for the server's avatar URL to move under "/faces/", then for SendBird's
        // profile URL to equal it, so passing covers both the upload and the profile update after
        // it.
        assertTrue(Host.waitFor(() -> server("u1").optJSONObject("avatar").optString("url").contains("/faces/")));
        String url = server("u1").optJSONObject("avatar").optString("url");
        assertTrue(Host.waitFor(() -> url.equals(SendBird.getCurrentUser().getProfileUrl())));
        // Decodes the bytes StandInServer holds at that URL, so callers check the image as
        // uploaded rather than anything the app keeps locally.
        byte[] stored = StandInServer.getObject(url);
        return BitmapFactory.decodeByteArray(stored, 0, stored.length);
    }

    /**
     * PNG is lossless and Android ignores the quality value for it, so the encoded pixels decode
     * back unchanged.
     */
    private static byte[] png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void galleryPictureIsCroppedSquareAndUploaded() throws Exception {
        // A 300×200 picture is not square, so a 128×128 result shows that both the square crop and
        // the downscale took place.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(photo));
        }
        // Grants storage up front, so tapping the gallery route is expected to start the chooser
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMeAndChoose(0);

        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Answers the chooser with the file's URI. The tab then starts the cropper, which
        // peekNextStartedActivityForResult only reads, leaving the request for answer to consume.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Creates the cropper from the tab's own intent and passes whatever result it has set back
        // to main.
        answer(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());

        Bitmap avatar = newAvatar();
        assertEquals(128, avatar.getWidth());
        assertEquals(128, avatar.getHeight());
        // The upload's transfer threads end with it.
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("s3-transfer-manager-worker"))));
    }

    @Test
    public void avatarSearchGivesTheFaceOfAFoundSkin() {
        // A one-colour 64×64 skin; the face cut from it is expected to be 8 pixels wide and that
        // colour, checked at its centre pixel (4,4).
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        skin.eraseColor(Color.rgb(200, 150, 100));
        StandInServer.addSkin("steve", png(skin));
        openMeAndChoose(1);

        Intent search = shadowOf(main).peekNextStartedActivityForResult().intent;
        AvatarListActivity list = Robolectric.buildActivity(AvatarListActivity.class, search).setup().get();
        RecyclerView grid = list.findViewById(R.id.gv_list);
        // later also advances the main looper so the grid's delayed work runs; the test waits
        // until the single face is clickable before tapping it.
        assertTrue(later(() -> grid.getChildCount() == 1 && grid.getChildAt(0).findViewById(R.id.avatar_image).isClickable()));
        grid.getChildAt(0).findViewById(R.id.avatar_image).performClick();
        // Tapping a face finishes the list with a result, which answer then hands to main.
        assertTrue(list.isFinishing());
        answer(list);

        Bitmap avatar = newAvatar();
        assertEquals(8, avatar.getWidth());
        assertEquals(Color.rgb(200, 150, 100), avatar.getPixel(4, 4));
    }

    @Test
    public void avatarSearchPulledToRefreshWhileTheGridScrolls() throws Exception {
        // Thirty skins give the grid more rows than the first screen, so the 2000 px scroll has
        // content to move through.
        for (int i = 0; i < 30; i++) {
            Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            skin.eraseColor(Color.rgb(i, 150, 100));
            StandInServer.addSkin("skin" + i, png(skin));
        }
        openMeAndChoose(1);

        AvatarListActivity list = Robolectric.buildActivity(AvatarListActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        RecyclerView grid = list.findViewById(R.id.gv_list);
        assertTrue(later(() -> grid.getChildCount() > 0));
        OpenTabTest.pullDown(list.findViewById(R.id.refresh));
        // The scroll happens between the refresh request and its reply, so the adapter's contents
        // change while the grid is moving; the check then requires all 30 items and laid-out rows.
        grid.scrollBy(0, 2000); // before the new list arrives
        assertTrue(later(() -> grid.getAdapter().getItemCount() == 30 && grid.getChildCount() > 0));
    }

    @Test
    public void companionAppOpensItsProfileEditorOrTheStore() {
        // With no companion installed, the positive button opens a store page, checked against the
        // exact link string.
        openMeAndChoose(2);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("amzn://apps/android?p=com.dalsabex.skinseedforamazonfree", shadowOf(main).getNextStartedActivity().getDataString());

        // Once a package with the companion's name is installed, the same pick starts its profile
        // editor instead, with the user's id, name and an edit view type as extras.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.dalsabex.skinseed";
        shadowOf(main.getPackageManager()).installPackage(companion);
        // me still holds the tab view from openMeAndChoose, so the second pick goes through the
        // same tab.
        me.findViewById(R.id.btn_profile).performClick();
        ChatTest.pick(2);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dalsabex.skinseed.PROFILE", edit.getAction());
        assertEquals("u1", edit.getStringExtra("EXTRA_USER_ID"));
        assertEquals("alice", edit.getStringExtra("EXTRA_USER_NAME"));
        assertEquals("VIEW_TYPE_EDIT_PROFILE", edit.getStringExtra("EXTRA_VIEW_TYPE"));
    }

    @Test
    public void defaultFaceIsUploadedWhenTheServersReplyChunked() {
        StandInServer.sendChunked(true); // no Content-Length, as many servers reply
        openMeAndChoose(3);
        // Passing means the default face's upload and the profile update both completed while
        // every reply was chunked.
        newAvatar();
    }

    @Test
    public void defaultFaceGoesThroughModerationAndAnExplicitOneIsRefused() throws Exception {
        // Marks the MD5 of the bundled default face as explicit, so moderation refuses exactly the
        // image that route 3 uploads.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("faces/default_face.png")) {
            StandInServer.markExplicit(Md5Utils.md5(in.readAllBytes()));
        }
        // Records the avatar URL before the attempt; it must be unchanged once the refusal dialog
        // shows, so the refused face never reached the profile.
        String before = server("u1").optJSONObject("avatar").optString("url");
        openMeAndChoose(3);

        // The refusal is recognised by its dismiss button rather than by text.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_explicit_dismiss) != null));
        assertEquals(before, server("u1").optJSONObject("avatar").optString("url"));
    }
}
