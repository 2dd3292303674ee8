/*
 * Tests the me tab's profile: its display and pull-to-refresh, a username change that is refused
 * for a taken name and then accepted, the findable switch, logout, and the signed headers on the
 * app's requests. It also holds static helpers that the other Me* tests import: me reaches the
 * tab, server reads a user's record from StandInServer, later polls while advancing the main
 * looper, and dialog and alert read the latest dialogs.
 */
package com.dalsabex.skinseedmessenger;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.tabs.TabMeFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sendbird.android.SendBird;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeProfileTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** Switches the main screen to the "me" tab as a user does (tab strip) and returns the tab's view. */
    static View me(MainActivity main) {
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(3).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof TabMeFragment) return f.getView();
        throw new AssertionError("no me tab");
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The server's record of the user. */
    static JSONObject server(String userId) {
        // Turns the checked JSONException into an AssertionError, so the helper can be called
        // inside the lambdas passed to Host.waitFor.
        try {
            return StandInServer.user(userId);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** As Host.waitFor, letting the app's delayed posts come due. */
    static boolean later(BooleanSupplier condition) {
        // Each poll first idles the main looper for 100 ms of virtual time, so posts delayed by up
        // to that much in each round come due before the condition is read.
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String alert() {
        // Returns null when no alert has been shown, so checks like "...".equals(alert()) stay
        // false instead of throwing.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void profileShownAndRefreshed() throws Exception {
        Host.signedIn("u1", "alice");
        View me = me(Host.launchToMain());
        assertEquals("alice", text(me, R.id.txt_username));
        assertEquals("alice@mail.example", text(me, R.id.txt_account_detail));
        assertEquals(View.GONE, me.findViewById(R.id.facebook_login_icon).getVisibility());

        // Renames her on the server directly, so only the tab's refresh can bring "alice_2" onto
        // the screen.
        OpenTabTest.as("u1", "PUT", "/user/u1", new JSONObject().put("username", "alice_2")); // from her other phone
        OpenTabTest.pullDown(me.findViewById(R.id.refresh));
        assertTrue(later(() -> text(me, R.id.txt_username).equals("alice_2")));
    }

    @Test
    public void usernameChangeAndFindableSwitch() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        View me = me(Host.launchToMain());
        // The tab's own profile load has come back, so it cannot write the old name over the new one.
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.dalsabex."))));

        me.findViewById(R.id.btn_username).performClick();
        dialog().getInputEditText().setText("bob");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // "bob" already belongs to u2, so the server refuses it and the tab shows the message as
        // an alert.
        assertTrue(Host.waitFor(() -> "This user name is taken.".equals(alert())));

        me.findViewById(R.id.btn_username).performClick();
        dialog().getInputEditText().setText("alicia");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The accepted name must reach three places: SendBird's nickname, the server record and
        // the tab's label.
        assertTrue(Host.waitFor(() -> "alicia".equals(SendBird.getCurrentUser().getNickname())));
        assertEquals("alicia", server("u1").optString("username"));
        assertEquals("alicia", text(me, R.id.txt_username));

        Switch findable = me.findViewById(R.id.switch_app_by_id);
        // The switch starts checked; turning it off sets block_search to true on the server, so
        // the two have opposite senses.
        assertTrue(findable.isChecked());
        findable.performClick();
        assertTrue(Host.waitFor(() -> server("u1").optBoolean("block_search")));
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        Host.signedIn("u1", "alice");
        Host.fcmToken("fcm-token-1");
        MainActivity main = Host.launchToMain();
        // Waits until the single FCM token has been registered for u1 on the server.
        assertTrue(Host.waitFor(() -> server("u1").optJSONObject("device_tokens").length() == 1));

        me(main).findViewById(R.id.option_logout).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // later lets logout's delayed steps run; after that the server holds no device tokens for
        // u1 and SplashActivity shows the login options.
        assertTrue(later(main::isFinishing));
        assertEquals(0, server("u1").optJSONObject("device_tokens").length());
        SplashActivity splash = Host.next(main, SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_login_option).getVisibility());
    }

    /** The app's calls carry timestamp + token from libNativeLib; the server refuses a token that does not fit. */
    @Test
    public void signedRequestsAcceptedTamperedRefused() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        assertTrue(server("u1").optBoolean("shown_recommend")); // the sign-in's calls went through

        // The timestamp is in seconds. CreateToken takes the path, timestamp, method and user id,
        // in that order.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String token = Native.instance().CreateToken(new String[] {"/3/users/me", ts, "GET", "u1"});
        assertEquals(HttpURLConnection.HTTP_OK, get("/3/users/me", "u1", ts, token));
        // Each refused call keeps the token but changes one signed input (the user id header, the
        // path, or the timestamp moved by one second), and each gets 401.
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, get("/3/users/me", "u2", ts, token));
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, get("/3/users/u2", "u1", ts, token));
        assertEquals(HttpURLConnection.HTTP_UNAUTHORIZED, get("/3/users/me", "u1", String.valueOf(Long.parseLong(ts) + 1), token));
    }

    private static int get(String path, String userId, String ts, String token) throws Exception {
        // Sets the three headers the server checks; getResponseCode sends the GET and returns the
        // status.
        HttpURLConnection c = (HttpURLConnection) new URL("https://messenger-api.example" + path).openConnection();
        c.setRequestProperty("userid", userId);
        c.setRequestProperty("timestamp", ts);
        c.setRequestProperty("token", token);
        return c.getResponseCode();
    }
}
