/*
 * Tests MainActivity itself: the unread badges on the messages and rooms tabs, which screen and
 * request code the add button starts on each tab, and the two-press exit. It also covers the store
 * version check and opening a chat from a notification. State is seeded through ChatStore,
 * StandInServer and NetworkManager before the activity is built. Started activities are read from
 * Robolectric shadows rather than run. Tab 0 adds friends, tab 1 holds chats, tab 2 holds open
 * channels, and tab 3 has no add button.
 */
package com.dalsabex.skinseedmessenger;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.chats.CreateOpenActivity;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sendbird.android.ChatStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    @Test
    public void tabsAddButtonsBadgesAndBackTwiceToExit() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        String chat = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
        ChatStore.sendUserMessage(chat, "u2", "hi");
        ChatStore.sendUserMessage(chat, "u2", "there");
        HashMap<String, Object> open = new HashMap<>();
        open.put("title", "room");
        open.put("datas", Collections.singletonMap("max", 10));
        String[] room = new String[1];
        // The callback stores the new open channel's url in a one-slot array, and the next line
        // needs that callback to have run already.
        NetworkManager.getInstance().addChannelWithParameters(open, (ok, c, r) -> room[0] = ((JSONObject) r).optString("channel_url"));
        ChatStore.sendUserMessage(room[0], "u2", "anyone?");
        MainActivity main = Host.launchToMain();
        SmartTabLayout tabs = main.findViewById(R.id.tabs);
        TextView chats = tabs.getTabAt(1).findViewById(R.id.custom_tab_badge), rooms = tabs.getTabAt(2).findViewById(R.id.custom_tab_badge);
        // Two unread messages from u2 in one chat show 2 on the messages badge, and the open
        // room's one message shows 1. The rooms badge is read without waiting once the chats badge
        // has appeared.
        assertTrue(Host.waitFor(() -> chats.getVisibility() == View.VISIBLE && chats.getText().toString().equals("2")));
        assertTrue(rooms.getVisibility() == View.VISIBLE && rooms.getText().toString().equals("1"));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem()); // opens on the messages tab

        ShadowActivity shadow = shadowOf(main);
        // Each entry gives, by tab index, the expected screen, the request code and the name of an
        // int extra that must be 1, or null where no extra is checked.
        Object[][] adds = {{UserListActivity.class, Constants.RESULT_CODE_NEW_FRIEND, "ADD_FRIEND"}, {UserListActivity.class, Constants.RESULT_CODE_NEW_CHAT, "VIEW_TYPE"}, {CreateOpenActivity.class, Constants.RESULT_CODE_NEW_OPEN, null}};
        for (int tab = 0; tab < 3; tab++) {
            tabs.getTabAt(tab).performClick();
            main.findViewById(R.id.fab).performClick();
            // getNextStartedActivityForResult consumes the start, so each pass reads only the
            // start its own click caused.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(((Class) adds[tab][0]).getName(), started.intent.getComponent().getClassName());
            assertEquals(adds[tab][1], started.requestCode);
            if (adds[tab][2] != null) assertEquals(1, started.intent.getIntExtra((String) adds[tab][2], 0));
        }
        tabs.getTabAt(3).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());

        // The first back press only shows the exit toast, and the second finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.toast_alert_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newStoreVersionOffersTheUpdateAndTheSameVersionDoesNot() {
        Host.signedIn("u1", "alice");
        StandInServer.setStoreVersion("2.2.1", "Fixes"); // the installed version
        MainActivity main = Host.launchToMain();
        // Waits until no thread whose class lies in the app's package is alive, so the version
        // check has ended before the absence of a dialog is asserted.
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.dalsabex."))));
        assertNull(FriendsTest.materialDialog());

        StandInServer.setStoreVersion("2.3.0", "Fixes", "New tab");
        // getAppVersionInfo reads the store page for this package and returns the version first,
        // here the newer 2.3.0.
        assertEquals("2.3.0", MainActivity.getAppVersionInfo("https://play.google.com/store/apps/details?id=" + main.getPackageName())[0]);
        // checkVersion is called directly because onCreate already ran its check. The newer
        // version shows the update dialog, whose positive button opens the app's market page.
        main.checkVersion();
        assertTrue(Host.waitFor(() -> FriendsTest.materialDialog() != null));
        MaterialDialog dialog = FriendsTest.materialDialog();
        assertEquals(main.getString(R.string.new_version_exist), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationOpensTheChatOrOpenChannel() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        String chat = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
        // The app is not running: the notification opens the splash screen, which signs in and hands it on.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("direct_to_chat", true).putExtra("channel_url", chat);
        // setup runs the full lifecycle so the splash sign-in starts. The splash hands the push
        // extras on to MainActivity, which at once opens the chat for a result and selects the
        // messages tab.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, push).setup().get();
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        MainActivity main = Host.next(splash, MainActivity.class);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChatActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(chat, opened.intent.getStringExtra("channel_url"));
        assertEquals(Constants.RESULT_CODE_REFRESH_TAB_CHAT, opened.requestCode);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());

        // The app is running: the notification opens the main screen.
        String room = ChatStore.createOpenChannel("room", Collections.singletonList("u2"), null);
        Intent push2 = new Intent(main, MainActivity.class).putExtra("direct_to_chat", true).putExtra("channel_url", room);
        // An open channel url routes to OpenActivity with the public-tab request code, and the
        // screen selects tab 2 instead of the messages tab.
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class, push2).setup().get();
        opened = shadowOf(main2).getNextStartedActivityForResult();
        assertEquals(OpenActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(room, opened.intent.getStringExtra("channel_url"));
        assertEquals(Constants.RESULT_CODE_REFRESH_TAB_PUBLIC, opened.requestCode);
        assertEquals(2, ((ViewPager) main2.findViewById(R.id.container)).getCurrentItem());
    }
}
