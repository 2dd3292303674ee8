/*
 * Robolectric tests of app start: LaunchActivity finishes at once and hands off to SplashActivity,
 * which shows the login choices when no user is stored. A stored signed-in user is carried through
 * to MainActivity instead. Each test runs between Host.boot and Host.shutDown.
 */
package com.dalsabex.skinseedmessenger;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    @Test
    public void launcherOpensSplashWithLoginOptions() {
        // Only create() is run, because the activity is expected to finish during onCreate, before
        // any later lifecycle step.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        assertTrue(launch.isFinishing());
        SplashActivity splash = Host.next(launch, SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_login_option).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.button_sign_up).getVisibility());
    }

    @Test
    public void storedUserLogsInToMainScreen() {
        Host.signedIn("u1", "alice");
        MainActivity main = Host.launchToMain();
        assertTrue(main.findViewById(R.id.container) != null);
    }
}
