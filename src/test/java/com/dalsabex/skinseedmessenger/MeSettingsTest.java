/*
 * Tests the account settings password change and the three notification switches. boot signs in
 * u1, adds u2 and launches main before every test. The password test checks the outcome by logging
 * in through NetworkManager. The notification test flips the switches, runs the app's start again
 * and inspects the notifications built for later pushes.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Notification;
import android.widget.EditText;
import android.widget.ListView;

import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.settings.AccountSettingsActivity;
import com.sendbird.android.ChatStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.MeProfileTest.later;
import static com.dalsabex.skinseedmessenger.MeProfileTest.me;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account settings (change password) and the notification switches. */
@RunWith(RobolectricTestRunner.class)
public class MeSettingsTest {
    private MainActivity main;

    @Before
    public void boot() {
        Host.boot();
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        main = Host.launchToMain();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /**
     * The one-element array lets the lambda store the result. It is read as soon as LoginWithEmail
     * returns, so it shows success only if the callback ran before then.
     */
    private static boolean login(String password) {
        boolean[] ok = {false};
        NetworkManager.getInstance().LoginWithEmail("alice@mail.example", password, false, (success, cursor, result) -> ok[0] = success);
        return ok[0];
    }

    /**
     * Fills the current, new and confirm fields, then taps OK.
     */
    private static void type(AccountSettingsActivity form, String current, String changed, String confirm) {
        ((EditText) form.findViewById(R.id.etxt_current_password)).setText(current);
        ((EditText) form.findViewById(R.id.etxt_new_password)).setText(changed);
        ((EditText) form.findViewById(R.id.etxt_confirm_password)).setText(confirm);
        form.findViewById(R.id.btn_password_ok).performClick();
    }

    @Test
    public void changedPasswordIsTheOneLoginUsesAndAMismatchIsRefused() {
        me(main).findViewById(R.id.option_account).performClick();
        AccountSettingsActivity account = Host.next(main, AccountSettingsActivity.class);
        ListView rows = account.findViewById(R.id.setting_items);
        // Row 0 of the account settings opens the password form as a second
        // AccountSettingsActivity.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        AccountSettingsActivity form = Host.next(account, AccountSettingsActivity.class);

        // The new and confirm values differ in their last letter, so the form refuses them with
        // the not-matched toast.
        type(form, "secret", "n3w-pass", "n3w-pasz");
        assertEquals(form.getString(R.string.error_not_matched_password), ShadowToast.getTextOfLatestToast());
        type(form, "secret", "n3w-pass", "n3w-pass");
        assertTrue(Host.waitFor(() -> form.getString(R.string.toast_success).equals(ShadowToast.getTextOfLatestToast())));
        // After the change, the new password logs in and the old one does not.
        assertTrue(login("n3w-pass"));
        assertTrue(!login("secret"));
    }

    @Test
    public void notificationSwitchesDecideHowLaterPushesShow() throws Exception {
        // One group channel with u2 and one open channel, so pushes from each kind can be checked
        // after the switches change.
        String group = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
        String open = ChatStore.createOpenChannel("Lobby", Arrays.asList("u2"), null);
        me(main).findViewById(R.id.option_notification).performClick();
        AccountSettingsActivity settings = Host.next(main, AccountSettingsActivity.class);
        ListView rows = settings.findViewById(R.id.setting_items);
        assertTrue(later(() -> rows.getChildCount() == 3));
        for (int i = 0; i < 3; i++) rows.getChildAt(i).findViewById(R.id.switch_setting).performClick(); // silent on, preview off, community off
        rows.getAdapter().getView(2, rows.getChildAt(1), rows); // the list reuses the preview row for the community switch

        // The user leaves; a push starts the app's process anew.
        Host.shutDown();
        // Running Application.onCreate again starts the app as a push would, so the switches can
        // only act through what they left stored.
        RuntimeEnvironment.getApplication().onCreate();
        // Silent on gives defaults of 0, and preview off hides the message text but keeps the
        // sender as the title. Community off means a push for the open channel builds no
        // notification at all.
        Notification n = PushTest.fcm("bob", "secret plans", group);
        assertEquals("bob", shadowOf(n).getContentTitle());
        assertTrue(!"secret plans".contentEquals(shadowOf(n).getContentText()));
        assertEquals(0, n.defaults);
        assertNull(PushTest.fcm("bob", "hi all", open));
    }
}
