/*
 * Drives the login screens into their failure cases and checks the message each one shows. It
 * reuses LoginTest's helpers to open the login screen, fill the e-mail and password fields and
 * wait for an alert. A failure must leave nobody signed in: NetworkManager holds no user id
 * afterwards and the login screen stays open. The Facebook access token is cleared after each test
 * so a token set by one test cannot leak into the next.
 */
package com.dalsabex.skinseedmessenger;

import android.view.View;

import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.LoginTest.alert;
import static com.dalsabex.skinseedmessenger.LoginTest.alice;
import static com.dalsabex.skinseedmessenger.LoginTest.login;
import static com.dalsabex.skinseedmessenger.LoginTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The error paths of signing in, signing up, the password reset and the Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        AccessToken.setCurrentAccessToken(null);
        Host.shutDown();
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        // alice() registers u1 with the password "secret", so both attempts below reach an
        // existing account with a wrong password. The two messages differ only by whether an
        // e-mail or a user name was entered.
        alice();
        LoginActivity login = login(Host.launch(), R.id.button_sign_in, "alice@mail.example", "wrong");
        alert("Wrong e-mail address or password.");
        submit(login, R.id.button_login, "alice", "wrong");
        alert("Wrong user name or password.");
        assertFalse(login.isFinishing());
        assertNull(NetworkManager.getInstance().getUserId());
    }

    @Test
    public void emptyFieldsRefused() {
        LoginActivity login = login(Host.launch(), R.id.button_sign_in, "alice@mail.example", "");
        assertEquals("Enter your e-mail and password.", ShadowToast.getTextOfLatestToast());
        // An e-mail of a single space is refused for the reset like an empty one. The refusal is a
        // toast, and no alert dialog appears at all.
        submit(login, R.id.button_forgot_password, " ", "");
        assertEquals("Enter your e-mail address first.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void takenEmailRefusedOnSignUp() {
        alice();
        // This e-mail differs from the registered one only in letter case, so the taken-address
        // check must ignore case.
        LoginActivity login = login(Host.launch(), R.id.button_sign_up, "Alice@mail.example", "other");
        alert("This e-mail address is already registered.");
        assertFalse(login.isFinishing());
    }

    @Test
    public void unknownEmailGetsNoReset() {
        LoginActivity login = login(Host.launch(), R.id.button_sign_in, null, null);
        submit(login, R.id.button_forgot_password, "nobody@mail.example", "");
        alert("No account uses this e-mail address.");
    }

    @Test
    public void badFacebookTokenRefused() throws Exception {
        SplashActivity splash = Host.launch();
        splash.findViewById(R.id.button_facebook).performClick();
        Host.facebookLogin(splash, "1001", StandInServer.facebookToken("2002"));
        alert("Invalid Facebook access token.");
        // The splash screen goes back to its login choices only after the refusal, so this is
        // polled rather than read once.
        assertTrue(Host.waitFor(() -> splash.findViewById(R.id.layout_login_option).getVisibility() == View.VISIBLE));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(NetworkManager.getInstance().getUserId());
    }
}
