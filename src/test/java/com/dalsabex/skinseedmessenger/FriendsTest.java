package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The people tab and the add-friend list. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void boot() {
        Host.boot();
    }

    /**
     * After each test: waits for the app's worker threads and restores the app's statics, so a
     * late server answer cannot post into the next test.
     */
    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** The signed-in user adds these users as friends (POST /friends/add). */
    static void befriend(String... ids) {
        // The ids go as one JSON array under "userids", so a single call adds several friends; the
        // listener asserts the server accepted it.
        HashMap<String, Object> p = new HashMap<>();
        p.put("userids", new JSONArray(Arrays.asList(ids)));
        NetworkManager.getInstance().addFriendWithParameters(p, (ok, c, r) -> assertTrue(ok));
    }

    /**
     * Reads a list field such as "friends", "favorites" or "blocked" from the server's own record
     * of the user. This checks what was stored rather than what the app shows, and keeps the
     * server's order.
     */
    static List<String> server(String userId, String list) throws Exception {
        JSONArray a = StandInServer.user(userId).getJSONArray(list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) r.add(a.getString(i));
        return r;
    }

    /** Selects the main screen's tab and returns its page. */
    static View tab(MainActivity main, int position) {
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(position).performClick();
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each page
        // fragment, so this finds the page the tab click selected.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + position).getView();
    }

    /** The main screen as the login chain opens it, with its life cycle at hand. */
    static ActivityController<MainActivity> mainScreen() {
        // Unlike Host.launchToMain, this keeps the ActivityController, so a test can later pause,
        // stop, destroy or return results to the main screen.
        SplashActivity splash = Host.launch();
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** The screen the main screen started for a result closes with this result, and the main screen shows again. */
    static void returnTo(ActivityController<MainActivity> main, int resultCode, Intent data) {
        // The intent must be taken before the life cycle calls, because receiveResult matches the
        // result to the request that started it.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Runs the life cycle of a screen coming back from behind another one. The result is
        // delivered before resume, in the platform's order.
        main.pause().stop().restart().start();
        shadowOf(main.get()).receiveResult(started, resultCode, data);
        main.resume();
    }

    /**
     * Builds a fresh row with no recycled view, so it reflects the adapter's current item even if
     * the ListView has not laid that row out.
     */
    static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Adapter items are maps; String.valueOf yields "null" if the item has no "username".
     */
    static String name(ListView list, int i) {
        return String.valueOf(((Map) list.getAdapter().getItem(i)).get("username"));
    }

    /**
     * The row index doubles as the item id. The returned dialog is the newest one shown, which is
     * the tap's only if the tap opened one.
     */
    static Dialog tapRow(ListView list, int i) {
        list.performItemClick(row(list, i), i, i);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fires the keyboard's search action directly, so the screen's editor-action listener runs as
     * if the user pressed search.
     */
    static void search(EditText bar, String text) {
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The material dialog showing last (a progress dialog may have opened after it). */
    static MaterialDialog materialDialog() {
        MaterialDialog m = null;
        // Walks every dialog shown so far and keeps the last one still showing, skipping any
        // progress dialog shown after it.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MaterialDialog && d.isShowing()) m = (MaterialDialog) d;
        return m;
    }

    /** The message of the alert showing last, or null. */
    static String alert() {
        String text = null;
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to keep loading spinners
        // from counting as alerts.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        return text;
    }

    /** No modal loading spinner shows, so the screen takes taps and typing again. */
    static boolean settled() {
        // Looks only at the newest dialog: an older spinner hidden under a newer dialog does not
        // count.
        return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    static void pullToRefresh(ListView list, Runnable... meanwhile) throws Exception {
        // The listener is private to SwipeRefreshLayout, so reflection reads it from the list's
        // parent, which must be that layout.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // What the user does meanwhile runs as the reload (one second after the pull) starts, before it returns.
        for (Runnable r : meanwhile) new Handler(Looper.getMainLooper()).postDelayed(r, 1000);
        // Advances the main looper's clock by one second, running every task due by then,
        // including the delayed reload and the "meanwhile" actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void friendsListShowsFavoritesFirstPagesSearchesAndRefreshes() throws Exception {
        // Friends f0..f24 are named friend00..friend24; f21 and f20 are then marked favorite.
        Host.signedIn("u1", "alice");
        String[] ids = new String[25];
        for (int i = 0; i < 25; i++) StandInServer.addUser(ids[i] = "f" + i, String.format("friend%02d", i), null, null);
        befriend(ids);
        NetworkManager.getInstance().setFriendFavoriteWithUserId("f21", (ok, c, r) -> assertTrue(ok));
        NetworkManager.getInstance().setFriendFavoriteWithUserId("f20", (ok, c, r) -> assertTrue(ok));
        MainActivity main = Host.launchToMain();
        // Waiting for the start-up spinner first keeps the later count waits from seeing a list
        // that is still loading.
        assertTrue(Host.waitFor(FriendsTest::settled)); // the start-up load's spinner has gone
        View page = tab(main, 0);
        ListView list = page.findViewById(R.id.friend_list);
        // 22 = the 2 favorites plus a first page of 20 plain friends. Favorites are not repeated
        // among plain friends, since 2 + 23 later makes 25.
        assertTrue(Host.waitFor(() -> list.getCount() == 22 && settled()));
        assertEquals("friend20", name(list, 0));
        assertEquals(main.getString(R.string.header_favorite), ((TextView) row(list, 0).findViewById(R.id.txt_header)).getText().toString());
        assertEquals("friend00", name(list, 2));
        assertEquals(main.getString(R.string.header_friend), ((TextView) row(list, 2).findViewById(R.id.txt_header)).getText().toString());
        // Selecting the last row (index 21) makes the list fetch its next page: the remaining 3
        // plain friends, 22 + 3 = 25.
        list.setSelection(21);
        assertTrue(Host.waitFor(() -> list.getCount() == 25 && settled()));

        search(page.findViewById(R.id.search_bar), "friend2"); // favorites are searched too
        // "friend2" matches friend20..friend24, 5 names, with the two favorites first.
        assertTrue(Host.waitFor(() -> list.getCount() == 5 && settled()));
        assertEquals("friend20", name(list, 0));
        assertEquals("friend24", name(list, 4));

        StandInServer.addUser("a1", "aaron", null, null);
        befriend("a1");
        pullToRefresh(list);
        // Row 2 is the first row after the two favorites, and aaron sorts before friend00 there.
        // So the pull reloaded the whole list rather than the "friend2" results.
        assertTrue(Host.waitFor(() -> list.getCount() >= 3 && name(list, 2).equals("aaron")));

        // Holding the server's class lock keeps its answer back until both the pull and the new
        // search have run.
        synchronized (StandInServer.class) { // the server answers once the search has started
            pullToRefresh(list);
            search(page.findViewById(R.id.search_bar), "friend1");
        }
        // Ten rows means the "friend1" results (friend10..friend19) won over the refresh that was
        // started first.
        assertTrue(Host.waitFor(() -> list.getCount() == 10 && settled()));
        assertEquals("friend10", name(list, 0));
    }

    @Test
    public void friendDialogChatsBlocksFavoritesReportsAndLinks() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        befriend("u2");
        MainActivity main = Host.launchToMain();
        ListView list = tab(main, 0).findViewById(R.id.friend_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        Dialog dialog = tapRow(list, 0);
        assertEquals("bob", ((TextView) dialog.findViewById(R.id.txt_username)).getText().toString());

        // The favorite icon is tapped twice, on then off, and after each tap the same three things
        // must agree: the icon's state, the list item's "favorited" flag and the server's
        // favorites.
        for (boolean favorite : new boolean[] {true, false}) { // each waits for the list it refreshes
            dialog.findViewById(R.id.img_favorite).performClick();
            // The next tap waits, as a user must, until the modal loading spinner has gone.
            assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.img_favorite).isSelected() == favorite
                    && list.getCount() == 1 && ((Map) list.getAdapter().getItem(0)).get("favorited").equals(favorite)
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())));
            assertEquals(favorite, server("u1", "favorites").contains("u2"));
        }

        // The block button toggles: the first tap blocks and the second, in the same still-open
        // dialog, unblocks.
        dialog.findViewById(R.id.btn_block).performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.toast_user_blocked).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Arrays.asList("u2"), server("u1", "blocked"));
        assertTrue(Host.waitFor(() -> list.getCount() == 0)); // blocked friends leave the list
        dialog.findViewById(R.id.btn_block).performClick();
        assertTrue(Host.waitFor(() -> main.getString(R.string.toast_user_unblocked).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server("u1", "blocked").isEmpty());

        dialog.findViewById(R.id.btn_report).performClick();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets the friend as a map extra keyed "user_id".
        assertEquals("u2", ((Map) report.getSerializableExtra("EXTRA_DATA")).get("user_id"));

        dialog.findViewById(R.id.img_link).performClick(); // no companion app: offered in the store
        // With the companion package absent, tapping the link opens a material dialog whose
        // positive button opens the store page.
        materialDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.dalsabex.skinseed", shadowOf(main).getNextStartedActivity().getDataString());
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.dalsabex.skinseed";
        // Installing a package with that name in the shadow package manager makes the same tap
        // start the companion's profile action instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        dialog.findViewById(R.id.img_link).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dalsabex.skinseed.PROFILE", profile.getAction());
        assertEquals("u2", profile.getStringExtra("EXTRA_USER_ID"));

        assertTrue(Host.waitFor(() -> list.getCount() == 1)); // back after the unblock
        // The unblocked friend is back in the list, so a fresh tap opens a new dialog for the chat
        // button.
        tapRow(list, 0).findViewById(R.id.btn_chat).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        Intent chat = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.dalsabex.skinseedmessenger.chats.ChatActivity.class.getName(), chat.getComponent().getClassName());
        com.sendbird.android.GroupChannel channel = com.sendbird.android.ChatStore.getGroupChannel(chat.getStringExtra("channel_url"));
        // A distinct channel with 2 members: the signed-in user and the friend.
        assertTrue(channel.isDistinct());
        assertEquals(2, channel.getMemberCount());
        // Starting the chat also switches the main pager to page 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void favoritingAFriendAsTheMainScreenClosesDoesNotCrash() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        befriend("u2");
        ActivityController<MainActivity> screen = mainScreen();
        ListView list = tab(screen.get(), 0).findViewById(R.id.friend_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 1 && settled()));
        Dialog dialog = tapRow(list, 0);
        // The server's answer is held back until the screen has been destroyed, so the favorite
        // callback arrives for a dead screen.
        synchronized (StandInServer.class) { // the server answers once the screen has gone
            dialog.findViewById(R.id.img_favorite).performClick();
            screen.pause().stop().destroy();
        }
        // Waits until the app's worker threads have ended. The next call then idles the main
        // looper once more, so callbacks they posted run; the test passes only if none of them
        // throws.
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.dalsabex.")));
        Host.waitFor(() -> true);
        // The favorite is stored even though the screen that asked for it is gone.
        assertEquals(Arrays.asList("u2"), server("u1", "favorites"));
    }

    @Test
    public void editModeRemovesAFriendAndBackLeavesIt() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        StandInServer.addUser("u3", "carol", null, null);
        befriend("u2", "u3");
        MainActivity main = Host.launchToMain();
        View page = tab(main, 0);
        ListView list = page.findViewById(R.id.friend_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 2));
        // Turns on edit mode, which hides the add-friend button and shows a delete button on each
        // row.
        page.findViewById(R.id.btn_right).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        assertEquals("carol", name(list, 0));
        assertEquals(Arrays.asList("u3"), server("u1", "friends"));
        // Removing a friend in edit mode does not also block them.
        assertTrue(server("u1", "blocked").isEmpty());
        // Back in edit mode only leaves edit mode: the row buttons hide and the add-friend button
        // shows again.
        main.onBackPressed(); // leaves edit mode, neither exits nor asks
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void addFriendFindsUsersByNameAndAddsFromRowOrDialog() throws Exception {
        Host.signedIn("u1", "alice");
        // bob, bobby and carol are the recommended users the add-friend list shows first.
        for (String[] u : new String[][] {{"u2", "bob"}, {"u3", "bobby"}, {"u4", "carol"}}) StandInServer.addUser(u[0], u[1], null, null);
        ActivityController<MainActivity> screen = mainScreen();
        MainActivity main = screen.get();
        tab(main, 0);
        main.findViewById(R.id.fab).performClick();
        UserListActivity users = Host.next(main, UserListActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 3)); // recommended first
        search(users.findViewById(R.id.search_bar), "bob");
        // "bob" matches both bob and bobby, so carol drops out.
        assertTrue(Host.waitFor(() -> list.getCount() == 2));

        row(list, 0).findViewById(R.id.btn_add_friend).performClick();
        // A user added from their row leaves the list, leaving bobby only.
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        assertEquals("bob " + main.getString(R.string.added_friend), ShadowToast.getTextOfLatestToast());
        Dialog dialog = tapRow(list, 0);
        // For a user who is not yet a friend, the dialog shows an add button and hides the chat
        // button; adding swaps the two.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_chat).getVisibility());
        dialog.findViewById(R.id.btn_add).performClick();
        assertTrue(Host.waitFor(() -> dialog.findViewById(R.id.btn_chat).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_add).getVisibility());
        // The server keeps friends in the order they were added, u2 then u3.
        assertEquals(Arrays.asList("u2", "u3"), server("u1", "friends"));

        users.findViewById(R.id.btn_close).performClick();
        // Closing the user list returns RESULT_CANCELED, and the main screen reloads the people
        // tab anyway.
        returnTo(screen, Activity.RESULT_CANCELED, null);
        ListView friends = tab(main, 0).findViewById(R.id.friend_list);
        assertTrue(Host.waitFor(() -> friends.getCount() == 2)); // the people tab shows them on return
    }

    @Test
    public void addFriendListPagesRecommendedUsersAndRefusesAKnownFriend() {
        Host.signedIn("u1", "alice");
        // Users r0..r24, named user00..user24, are all recommended to alice.
        for (int i = 0; i < 25; i++) StandInServer.addUser("r" + i, String.format("user%02d", i), null, null);
        MainActivity main = Host.launchToMain();
        tab(main, 0);
        main.findViewById(R.id.fab).performClick();
        UserListActivity users = Host.next(main, UserListActivity.class);
        ListView list = users.findViewById(R.id.user_list);
        // The first page holds 20 users; selecting row 19 fetches the other 5.
        assertTrue(Host.waitFor(() -> list.getCount() == 20));
        list.setSelection(19);
        assertTrue(Host.waitFor(() -> list.getCount() == 25));
        assertEquals("user24", name(list, 24));

        befriend("r0"); // meanwhile, on another device
        // r0 became a friend on the server only, so the list still offers it. Adding again gives
        // an alert and leaves all 25 rows in place.
        row(list, 0).findViewById(R.id.btn_add_friend).performClick();
        assertTrue(Host.waitFor(() -> "Already a friend.".equals(alert())));
        assertEquals(25, list.getCount());

        search(users.findViewById(R.id.search_bar), "user"); // the list above had ended: the search pages anew
        // The first search page holds user00..user19; user00 is now a friend and is left out,
        // giving 19.
        assertTrue(Host.waitFor(() -> list.getCount() == 19 && settled())); // user00 is a friend now
        row(list, 0).findViewById(R.id.btn_add_friend).performClick();
        // Adding user01 from row 0 leaves 18 rows, user02..user19.
        assertTrue(Host.waitFor(() -> list.getCount() == 18 && settled()));
        list.setSelection(17);
        // The next page adds user20..user24, so 18 + 5 = 23.
        assertTrue(Host.waitFor(() -> list.getCount() == 23 && settled())); // the added user01 does not come back
        assertEquals("user02", name(list, 0));
        assertEquals("user24", name(list, 22));
    }

    @Test
    public void addFriendSearchWorksAfterAFailedFirstLoad() {
        Host.signedIn("u1", "alice");
        MainActivity main = Host.launchToMain();
        tab(main, 0);
        assertTrue(Host.waitFor(FriendsTest::settled));
        // Resetting the server empties its users, so the list's first request for this account is
        // refused.
        StandInServer.reset(); // the server refuses the first page: it no longer knows the account
        main.findViewById(R.id.fab).performClick();
        UserListActivity users = Host.next(main, UserListActivity.class);
        assertTrue(Host.waitFor(() -> "Unauthorized".equals(alert()) && settled()));
        // Re-registers the account so the following search is accepted.
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", null, null);
        search(users.findViewById(R.id.search_bar), "bob");
        ListView list = users.findViewById(R.id.user_list);
        // The search loads even though the first page of the list had failed.
        assertTrue(Host.waitFor(() -> list.getCount() == 1 && settled()));
        assertEquals("bob", name(list, 0));
    }
}
