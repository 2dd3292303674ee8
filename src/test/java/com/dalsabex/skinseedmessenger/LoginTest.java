/*
 * Covers the successful sign-in paths from the splash screen and holds static helpers that other
 * test classes reuse. login opens LoginActivity from a splash button and can submit at once, and
 * submit fills both fields and clicks a button. alert polls until the latest alert dialog shows a
 * message, and await lets main-looper time pass until an activity start is recorded, then takes it
 * through Host.next. returned replays a finished child's result into its parent, which these tests
 * must do by hand. Sign-ins here first reach RecommendUserListActivity, and adding or skipping
 * there sets shown_recommend on the server and moves on to MainActivity.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.users.RecommendUserListActivity;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up, sign in, password reset, Facebook sign-in, the privacy policy and the recommended users, from the splash screen (the launch itself is LaunchTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        AccessToken.setCurrentAccessToken(null);
        // One test turns touch mode on, and resetting it here keeps later tests from inheriting
        // it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Host.shutDown();
    }

    static void alice() {
        // The stored hash is the MD5 of the plain password followed by the salt constant, and the
        // plain password the tests type is "secret".
        StandInServer.addUser("u1", "alice", "alice@mail.example", Md5Utils.md5("secret" + "<PASSWORD_SALT>"));
    }

    /** Opens the login screen with a splash button and, with an e-mail, presses its login button. */
    static LoginActivity login(SplashActivity splash, int button, String email, String password) {
        splash.findViewById(button).performClick();
        LoginActivity login = Host.next(splash, LoginActivity.class);
        // A null e-mail leaves the login screen open and unfilled, for tests that then press
        // another button such as forgot password.
        if (email != null) submit(login, R.id.button_login, email, password);
        return login;
    }

    static void submit(LoginActivity login, int button, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(button).performClick();
    }

    /** Waits until the latest alert shows that message. */
    static void alert(String message) {
        // String.valueOf turns the shadow's CharSequence message into a String for equals. The
        // expected message doubles as the assertion text, so a timeout names the alert that never
        // came.
        assertTrue(message, Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    /** Waits (time passing) until {@code from} starts an activity, then starts it. */
    static <T extends Activity> T await(Activity from, Class<T> cls) {
        Host.waitFor(() -> {
            // Each poll lets 50 ms of main-looper time pass so delayed posts can run before the
            // next check. peekNextStartedActivity leaves the intent in place for Host.next to
            // take.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        return Host.next(from, cls);
    }

    /** The child finishes and its result reaches the parent, as the system hands it back. */
    static void returned(Activity parent, Activity child) {
        assertTrue(Host.waitFor(child::isFinishing));
        // receiveResult matches the child's starting intent against the parent's recorded
        // startActivityForResult calls to recover the request code. It then delivers the child's
        // result code and data to the parent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static JSONObject me() throws Exception {
        // Reads the server record of whichever user NetworkManager now holds, so it is only
        // meaningful after a sign-in succeeded.
        return StandInServer.user(NetworkManager.getInstance().getUserId());
    }

    @Test
    public void signUpWithEmailLeadsToRecommendedUsers() throws Exception {
        SplashActivity splash = Host.launch();
        LoginActivity login = login(splash, R.id.button_sign_up, "new@mail.example", "pw1");
        // Sign-up finishes LoginActivity with a result, and the splash screen must receive it
        // before it moves on to the recommended users.
        returned(splash, login);
        await(splash, RecommendUserListActivity.class);
        assertEquals("new@mail.example", me().getString("email"));
    }

    @Test
    public void signInWithUserNameLeadsToRecommendedUsers() throws Exception {
        alice();
        SplashActivity splash = Host.launch();
        returned(splash, login(splash, R.id.button_sign_in, "alice", "secret"));
        await(splash, RecommendUserListActivity.class);
        assertEquals("alice", me().getString("username"));
    }

    @Test
    public void forgotPasswordSendsReset() {
        alice();
        LoginActivity login = login(Host.launch(), R.id.button_sign_in, null, null);
        submit(login, R.id.button_forgot_password, "alice@mail.example", "");
        alert("A password reset e-mail was sent to alice@mail.example.");
    }

    @Test
    public void facebookSignInCreatesUser() throws Exception {
        SplashActivity splash = Host.launch();
        splash.findViewById(R.id.button_facebook).performClick();
        // The token is issued for the same id 1001 that the login reports, so it is accepted.
        // LoginErrorsTest pairs 1001 with a token for 2002 to get a refusal. The new account's
        // user name is fb followed by that id.
        Host.facebookLogin(splash, "1001", StandInServer.facebookToken("1001"));
        await(splash, RecommendUserListActivity.class);
        assertEquals("fb1001", me().getString("username"));
    }

    @Test
    public void failedLoginChainSignsOut() {
        Host.signedIn("u1", "alice");
        // The splash screen still holds the stored session, so its sign-in chain runs and fails
        // with Unauthorized. The negative button signs out and starts the splash screen again.
        StandInServer.reset(); // the account is gone from the server
        SplashActivity splash = Host.launch();
        alert("Unauthorized");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SplashActivity again = await(splash, SplashActivity.class);
        assertNull(NetworkManager.getInstance().getUserId());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_login_option).getVisibility());
    }

    @Test
    public void privacyPolicyOpensConfiguredPage() {
        SplashActivity splash = Host.launch();
        splash.findViewById(R.id.txt_privacy_policy).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://assets.example/app/privacy-policy.html", browser.getDataString());
    }

    /** Signs alice in (recommended users not shown yet) with bob to recommend; returns the list screen. */
    static RecommendUserListActivity recommend(SplashActivity[] splash) {
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        // The false argument leaves the recommendations unshown, so the splash screen routes to
        // RecommendUserListActivity rather than MainActivity.
        Host.signedIn("u1", "alice", false);
        splash[0] = Host.launch();
        // The one-slot array hands the splash screen back to callers that later return the list's
        // result to it.
        return await(splash[0], RecommendUserListActivity.class);
    }

    @Test
    public void recommendedUsersAddedAsFriends() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps, as on a phone
        SplashActivity[] splash = new SplashActivity[1];
        RecommendUserListActivity rec = recommend(splash);
        ListView list = rec.findViewById(R.id.user_list);
        assertTrue(Host.waitFor(() -> list.getChildCount() == 1));
        list.getChildAt(0).findViewById(R.id.btn_check).performClick();
        shadowOf(rec).clickMenuItem(R.id.action_add);
        returned(splash[0], rec);
        await(splash[0], MainActivity.class);
        assertEquals("[\"u2\"]", StandInServer.user("u1").getJSONArray("friends").toString());
        assertTrue(StandInServer.user("u1").getBoolean("shown_recommend"));
    }

    @Test
    public void recommendedUsersSkipped() throws Exception {
        SplashActivity[] splash = new SplashActivity[1];
        RecommendUserListActivity rec = recommend(splash);
        shadowOf(rec).clickMenuItem(R.id.action_skip);
        returned(splash[0], rec);
        await(splash[0], MainActivity.class);
        assertEquals(0, StandInServer.user("u1").getJSONArray("friends").length());
        assertTrue(StandInServer.user("u1").getBoolean("shown_recommend"));
    }

    @Test
    public void recommendedUsersPagedOnScrollAndRefreshedFromTheFirstPage() throws Exception {
        // Twenty-four users, user00 to user23, plus u2 added in recommend make 25 candidates. The
        // list loads them 20 at a time.
        for (int i = 0; i < 24; i++) StandInServer.addUser("r" + i, String.format("user%02d", i), null, null);
        RecommendUserListActivity rec = recommend(new SplashActivity[1]); // and bob: 25 to recommend
        ListView list = rec.findViewById(R.id.user_list);
        // Waiting for settled ensures no load is still running when the refresh starts.
        assertTrue(Host.waitFor(() -> list.getCount() == 20 && FriendsTest.settled()));
        // A scroll during the reload must not mix a second page into the refreshed first one. A
        // count of 20 with user00 on top shows the refresh restarted from page one.
        FriendsTest.pullToRefresh(list, () -> list.scrollListBy(300)); // the user scrolls while the reload runs
        assertTrue(Host.waitFor(() -> list.getCount() == 20 && FriendsTest.settled()));
        assertEquals("user00", FriendsTest.name(list, 0));
        // Selecting row 19 reaches the end of the loaded rows, which requests the next page: the
        // remaining 5, with u2 last at index 24.
        list.setSelection(19);
        assertTrue(Host.waitFor(() -> list.getCount() == 25 && FriendsTest.settled()));
        assertEquals("bob", FriendsTest.name(list, 24));
    }

    @Test
    public void backOnRecommendedUsersLogsOut() {
        RecommendUserListActivity rec = recommend(new SplashActivity[1]);
        // Each back press opens a confirm dialog. Declining keeps the list open, and accepting
        // signs out and returns to the splash login choices.
        rec.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(rec.isFinishing());
        rec.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(View.VISIBLE, await(rec, SplashActivity.class).findViewById(R.id.layout_login_option).getVisibility());
        assertNull(NetworkManager.getInstance().getUserId());
    }
}
