/*
 * Tests the block list opened from the me tab: listing, searching by name, unblocking, restoring
 * as a friend, and loading rows past the first page of 30. Users are blocked in the SendBird
 * session, and in the first test also on StandInServer, before the list is opened. Every check
 * polls with Host.waitFor because the list fills from asynchronous calls.
 */
package com.dalsabex.skinseedmessenger;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.users.BlockListActivity;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.MeProfileTest.dialog;
import static com.dalsabex.skinseedmessenger.MeProfileTest.me;
import static com.dalsabex.skinseedmessenger.MeProfileTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The block list: list, search, unblock, restore as friend. */
@RunWith(RobolectricTestRunner.class)
public class MeBlockListTest {

    @Before
    public void boot() {
        Host.boot();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /**
     * Reads the nickname of the User object the adapter holds at that row, not the text drawn on
     * screen.
     */
    private static String name(ListView list, int row) {
        return ((User) list.getAdapter().getItem(row)).getNickname();
    }

    @Test
    public void blockedUsersListedSearchedUnblockedAndRestored() {
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        StandInServer.addUser("u3", "carol", "carol@mail.example", "x");
        MainActivity main = Host.launchToMain();
        for (String id : new String[] {"u2", "u3"}) { // as the friend dialog's block does: chat and server
            SendBird.blockUserWithUserId(id, null);
            // The empty callback ignores the reply; the server's blocked list is later expected to
            // fall from two entries to one.
            NetworkManager.getInstance().setFriendBlockWithUserId(id, (ok, cursor, result) -> { });
        }

        me(main).findViewById(R.id.option_blocked_list).performClick();
        BlockListActivity blocked = Host.next(main, BlockListActivity.class);
        ListView list = blocked.findViewById(R.id.user_list);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));
        EditText search = blocked.findViewById(R.id.search_bar);
        search.setText("car");
        // The search runs when IME_ACTION_SEARCH is sent after the text is set; "car" matches only
        // carol.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && "carol".equals(name(list, 0))));
        // Cancel clears the search, and both blocked users come back.
        blocked.findViewById(R.id.btn_cancel).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2));

        // Row 0 is bob. Tapping him opens the unblock dialog, and confirming it leads to a second
        // dialog titled for restoring a friend once the server's blocked list is down to one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("bob", name(list, 0));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> server("u1").optJSONArray("blocked").length() == 1 && dialog().getTitleView().getText()
                .toString().equals(blocked.getString(R.string.dialog_title_restore_friend))));
        // Confirming the restore adds u2 back to u1's friends on the server, and bob drops off the
        // list, leaving carol alone.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> server("u1").optJSONArray("friends").toString().contains("u2")));
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && "carol".equals(name(list, 0))));
    }

    @Test
    public void blockedUsersBeyondTheFirstPageListedOnScrollAndSearched() {
        Host.signedIn("u1", "alice");
        // 35 users named user00 to user34 with no email or password; the zero padding keeps the
        // names the same width.
        for (int i = 0; i < 35; i++) StandInServer.addUser("b" + i, String.format("user%02d", i), null, null);
        MainActivity main = Host.launchToMain();
        for (int i = 0; i < 35; i++) SendBird.blockUserWithUserId("b" + i, null);

        me(main).findViewById(R.id.option_blocked_list).performClick();
        BlockListActivity blocked = Host.next(main, BlockListActivity.class);
        ListView list = blocked.findViewById(R.id.user_list);
        // The first page holds 30 rows; selecting row 29, the last one loaded, brings in the
        // remaining 5.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 30));
        list.setSelection(29);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 35 && "user34".equals(name(list, 34))));
        EditText search = blocked.findViewById(R.id.search_bar);
        search.setText("user3");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "user3" matches user30 to user34, five names, with user34 expected in the last row.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 5 && "user34".equals(name(list, 4))));
    }
}
