/*
 * Robolectric tests of the main screen's community tab, together with the static helpers the other
 * open-channel tests import. Server-side setup goes through signed HTTP requests sent as any user,
 * while the UI is driven and read the way a user would, with list rows built straight from
 * adapters and dialogs answered through their buttons or item callbacks. Every check that depends
 * on asynchronous loading goes through until, which waits with Host.waitFor and then asserts. The
 * tests cover the joined and all views, search, sort, paging, refresh, the new-message mark and
 * the long-press menu.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.tabs.TabOpenFragment;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sendbird.android.ChatStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenTabTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** Calls the app's API from another user's phone, signed as the app signs its requests. */
    static JSONObject as(String userId, String method, String path, JSONObject body) throws Exception {
        // Timestamps are whole seconds, and the same prefixed path is used both in the address and
        // in the signed text.
        String ts = String.valueOf(System.currentTimeMillis() / 1000), p = "/3" + path;
        HttpURLConnection c = (HttpURLConnection) new URL("https://messenger-api.example" + p).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("userid", userId);
        c.setRequestProperty("timestamp", ts);
        // The token is the MD5 of path without query, timestamp, method and user id joined by '|';
        // for a GET of /channels?page=2 by u1 the signed text is '/3/channels|' plus the seconds,
        // '|GET|u1'.
        c.setRequestProperty("token", Md5Utils.md5(p.replaceFirst("\\?.*", "") + "|" + ts + "|" + method + "|" + userId));
        // A body, when given, is written as UTF-8 JSON; GET calls pass null and send none.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // An HTTP error status makes getInputStream throw, so such a request fails the test; a
        // refusal sent as a normal reply comes back as JSON.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** An open channel made by that user (passcode as typed, or null); returns its url. */
    static String channel(String owner, String title, String passcode, int max) throws Exception {
        // org.json drops a key put with a null value, so a null passcode leaves no password field
        // and the channel unlocked; otherwise only the MD5 of the typed code is sent.
        JSONObject datas = new JSONObject().put("max", max).put("password", passcode == null ? null : Md5Utils.md5(passcode));
        return as(owner, "POST", "/channels/add", new JSONObject().put("title", title).put("datas", datas))
                .getJSONObject("data").getString("channel_url");
    }

    /** Switches the main screen to the community tab as a user does (tab strip); returns the tab's view once its list loaded. */
    static View community(MainActivity main) {
        ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(2).performClick();
        // Tab 2 of the strip is the community tab; the first TabOpenFragment among the fragments
        // is used, and its view is returned once no progress dialog is showing, which marks the
        // list as loaded.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof TabOpenFragment) {
            Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
            return f.getView();
        }
        // Reached when no community fragment is attached after the click.
        throw new AssertionError("no community tab");
    }

    /**
     * Builds every row afresh and reads one text view from it, giving '-' for a text that isn't
     * visible, so a hidden NEW mark compares as '-'.
     */
    static List<String> rows(View tab, int textId) {
        ListView list = tab.findViewById(R.id.channel_list);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(textId);
            r.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "-");
        }
        return r;
    }

    /**
     * Waits for the value to equal expected, then asserts once more so a timeout still fails with
     * a plain expected/actual message; expected must not be null, since equals is called on it.
     */
    static <T> void until(T expected, Supplier<T> actual) {
        Host.waitFor(() -> expected.equals(actual.get()));
        assertEquals(expected, actual.get());
    }

    /** Pulls the list down; the spinner's animation (never drawn here) would then call the refresh listener. */
    static void pullDown(SwipeRefreshLayout v) throws Exception {
        // A synthetic drag from y 10 down to 800 in 40-pixel steps, far enough for the layout to
        // report refreshing.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 800; y += 40) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue(v.isRefreshing());
        // The refresh listener is private, and its call would wait for an animation, so it is
        // fetched by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(v)).onRefresh();
        // Lets a second of simulated time pass on the main looper so the refresh's posted work
        // runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Every text the latest dialog shows. */
    static String dialogText() {
        StringBuilder b = new StringBuilder();
        // Texts are gathered depth-first and each is followed by '|', so callers test with
        // contains rather than equality.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        // Only shown text views count, so hidden parts of the dialog add nothing.
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    /** Presses the latest dialog's positive button, or picks its list item. */
    static void answer(int item) {
        // AlertDialog and MaterialDialog are handled apart; for the latter, item -1 presses the
        // positive button and 0 and up feed that list item to the dialog's own item callback with
        // a throwaway view.
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest instanceof AlertDialog) ((AlertDialog) latest).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (!(latest instanceof MaterialDialog)) return;
        MaterialDialog d = (MaterialDialog) latest;
        if (item < 0) d.getActionButton(DialogAction.POSITIVE).performClick();
        else d.onItemSelected(d, new View(d.getContext()), item, d.getItems().get(item), false);
    }

    static String firstItem() {
        // The label of the first entry of the latest list dialog, which tells whether a long press
        // offers leaving or deleting.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().get(0).toString();
    }

    static void longPress(View tab, int row) {
        ListView list = tab.findViewById(R.id.channel_list);
        // The long-click listener is called directly with a freshly built row, since no row is
        // laid out or touched.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
    }

    /** Once that screen finishes, its result goes back to the one that started it. */
    static void back(Activity to, Activity from) {
        // The result is only read once the child has finished and set it.
        until(true, from::isFinishing);
        // Robolectric does not deliver a finished activity's result on its own, so the code and
        // data are handed to the starting screen here.
        Shadows.shadowOf(to).receiveResult(from.getIntent(), Shadows.shadowOf(from).getResultCode(), Shadows.shadowOf(from).getResultIntent());
        Host.waitFor(() -> true);
    }

    @Test
    public void communityTabListsJoinedAndAllSearchesSortsAndRefreshes() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        String apple = channel("u2", "Apple club", "1234", 10);
        channel("u2", "Zoo talk", null, 10);
        // Alice joins only the locked Apple club, so the joined view lists it alone, with bob and
        // her as 2 of 10.
        as("u1", "POST", "/channels/join", new JSONObject().put("channel_url", apple));

        View tab = community(Host.launchToMain());
        until(Arrays.asList("Apple club"), () -> rows(tab, R.id.txt_topic));
        assertEquals(Arrays.asList("(2/10)"), rows(tab, R.id.txt_member_count));

        tab.findViewById(R.id.btn_tab_all).performClick();
        // The all view lists newest first, and Zoo talk was created after Apple club.
        until(Arrays.asList("Zoo talk", "Apple club"), () -> rows(tab, R.id.txt_topic));

        EditText search = tab.findViewById(R.id.search_bar);
        search.setText("zoo");
        // Search runs on the keyboard's search action, and lower-case 'zoo' still finds Zoo talk.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(Arrays.asList("Zoo talk"), () -> rows(tab, R.id.txt_topic));

        channel("u2", "Mango", null, 5);
        // Refreshing clears the search and puts Mango, made last, at the top.
        pullDown((SwipeRefreshLayout) tab.findViewById(R.id.refresh));
        until(Arrays.asList("Mango", "Zoo talk", "Apple club"), () -> rows(tab, R.id.txt_topic));
        assertEquals("", search.getText().toString());

        tab.findViewById(R.id.btn_sort_alphabetical).performClick();
        // Alphabetical sort reorders the loaded rows at once, with no wait.
        assertEquals(Arrays.asList("Apple club", "Mango", "Zoo talk"), rows(tab, R.id.txt_topic));
    }

    @Test
    public void communityTabLoadsFromTheFirstPageAfterASearchATabSwitchOrAResume() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        // Room 00 is the one joined channel; Room 01 to Room 24 follow, 25 in all.
        as("u1", "POST", "/channels/join", new JSONObject().put("channel_url", channel("u2", "Room 00", null, 10)));
        for (int i = 1; i < 25; i++) channel("u2", String.format("Room %02d", i), null, 10);
        ActivityController<MainActivity> screen = FriendsTest.mainScreen();
        View tab = community(screen.get());
        ListView list = tab.findViewById(R.id.channel_list);
        EditText search = tab.findViewById(R.id.search_bar);
        tab.findViewById(R.id.btn_tab_all).performClick();
        // Pages hold 20 rows, so the first load stops at 20 of 25.
        until(20, list::getCount);
        screen.pause().resume(); // reloads from the first page
        until(20, list::getCount);
        // Newest first, so after the resume the first row is Room 24 again.
        assertEquals("Room 24", rows(tab, R.id.txt_topic).get(0));

        synchronized (StandInServer.class) { // the server answers once the search has started
            pullDown((SwipeRefreshLayout) tab.findViewById(R.id.refresh));
            FriendsTest.search(search, "room 1");
        }
        // 'room 1' matches Room 10 to Room 19, ten rows with Room 19 first; the refresh's 20 rows
        // must not replace them.
        until(10, list::getCount);
        assertEquals("Room 19", rows(tab, R.id.txt_topic).get(0));

        FriendsTest.search(search, "room");
        until(20, list::getCount);
        tab.findViewById(R.id.btn_tab_participants).performClick(); // "room" among the joined ones
        until(Arrays.asList("Room 00"), () -> rows(tab, R.id.txt_topic));

        tab.findViewById(R.id.btn_tab_all).performClick();
        until(20, list::getCount);
        // Selecting the last loaded row reaches the end of the list and loads the next page,
        // bringing the count to 25.
        list.setSelection(19);
        until(25, list::getCount); // the end of the list
        FriendsTest.search(search, "room"); // pages again
        // A new search starts again from the first page of 20 and pages on the same way.
        until(20, list::getCount);
        list.setSelection(19);
        until(25, list::getCount);
    }

    @Test
    public void newMessageMarkShowsUntilTheChannelIsEntered() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        String apple = channel("u2", "Apple club", null, 10), quiet = channel("u2", "Quiet", null, 10);
        for (String url : new String[] {apple, quiet}) as("u1", "POST", "/channels/join", new JSONObject().put("channel_url", url));
        // A message from bob marks Apple club as unread for alice.
        ChatStore.sendUserMessage(apple, "u2", "hello");

        MainActivity main = Host.launchToMain();
        TextView badge = ((SmartTabLayout) main.findViewById(R.id.tabs)).getTabAt(2).findViewById(R.id.custom_tab_badge);
        // The tab badge counts channels with new messages, here one.
        until("1", () -> badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        View tab = community(main);
        until(Arrays.asList("Quiet", "Apple club"), () -> rows(tab, R.id.txt_topic));
        // Quiet was created later and comes first; only Apple club shows NEW.
        assertEquals(Arrays.asList("-", "NEW"), rows(tab, R.id.txt_new_message));

        ListView list = tab.findViewById(R.id.channel_list);
        list.performItemClick(null, 1, 1);
        // The count is still 1 right after the tap and drops to 0 once the chat screen is up.
        assertEquals(1, NetworkManager.getInstance().getUserData("new_message_channels"));
        OpenActivity open = Host.next(main, OpenActivity.class);
        until(0, () -> NetworkManager.getInstance().getUserData("new_message_channels"));
        open.findViewById(R.id.btn_close).performClick();
        // Closing the chat and handing its result back clears the mark in the list and the count
        // on the server.
        back(main, open);
        until(Arrays.asList("-", "-"), () -> rows(tab, R.id.txt_new_message));
        assertEquals(0, StandInServer.user("u1").getInt("new_message_channels"));
    }

    @Test
    public void longPressLeavesDeletesAndReportsChannels() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        StandInServer.addUser("u10", "tom", "tom@mail.example", "x"); // u1's id begins u10's
        // Bobs belongs to u10, Mine to alice and Other to bob; alice has joined Bobs.
        String bobs = channel("u10", "Bobs", null, 10), mine = channel("u1", "Mine", null, 10), other = channel("u2", "Other", null, 10);
        as("u1", "POST", "/channels/join", new JSONObject().put("channel_url", bobs));
        MainActivity main = Host.launchToMain();
        View tab = community(main);
        until(Arrays.asList("Mine", "Bobs"), () -> rows(tab, R.id.txt_topic));

        longPress(tab, 1);
        // The long press on Bobs offers leaving, not deleting, so ownership must not be read from
        // an id prefix.
        assertEquals(main.getString(R.string.dialog_leave), firstItem());
        // Picking the item brings a confirmation, which the next call accepts.
        answer(0);
        answer(-1);
        until(Arrays.asList("Mine"), () -> rows(tab, R.id.txt_topic));
        assertEquals(1, as("u1", "GET", "/channels", null).getJSONArray("data").length());

        longPress(tab, 0);
        // For her own channel the first item is delete, and confirming removes it from ChatStore.
        assertEquals(main.getString(R.string.dialog_delete), firstItem());
        answer(0);
        answer(-1);
        until(Arrays.asList(), () -> rows(tab, R.id.txt_topic));
        assertNull(ChatStore.getOpenChannel(mine));

        tab.findViewById(R.id.btn_tab_all).performClick();
        // The all view now has Other and Bobs, newest first.
        until(Arrays.asList("Other", "Bobs"), () -> rows(tab, R.id.txt_topic));
        longPress(tab, 0);
        // The positive button of Other's long-press dialog opens the report screen.
        answer(-1);
        ReportActivity report = Host.next(main, ReportActivity.class);
        ((EditText) report.findViewById(R.id.et_contact)).setText("alice@mail.example");
        ((EditText) report.findViewById(R.id.et_message)).setText("spam");
        report.findViewById(R.id.btn_done).performClick();
        // The report reaches the server with the channel's url and type 'channel'.
        until(other, () -> StandInServer.reports().isEmpty() ? null : StandInServer.reports().get(0).optString("channel_url"));
        assertEquals("channel", StandInServer.reports().get(0).getString("type"));
    }

    @Test
    public void leavingAChannelAsTheMainScreenClosesDoesNotCrash() throws Exception {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        as("u1", "POST", "/channels/join", new JSONObject().put("channel_url", channel("u2", "Bobs", null, 10)));
        ActivityController<MainActivity> screen = FriendsTest.mainScreen();
        View tab = community(screen.get());
        until(Arrays.asList("Bobs"), () -> rows(tab, R.id.txt_topic));
        longPress(tab, 0);
        answer(0);
        synchronized (StandInServer.class) { // the server answers once the screen has gone
            answer(-1);
            // The screen is destroyed while the leave request is still unanswered.
            screen.pause().stop().destroy();
        }
        // Waits until no thread whose class is in the app's package is still alive, so the
        // request's work has ended.
        Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.dalsabex.")));
        Host.waitFor(() -> true);
        // The leave still reached the server.
        assertEquals(0, as("u1", "GET", "/channels", null).getJSONArray("data").length());
    }
}
