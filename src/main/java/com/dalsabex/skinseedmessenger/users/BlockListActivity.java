/*
 * Shows the blocked users returned by SendBird's blocked-user query in a paged list, optionally
 * filtered by nickname, and lets each row be unblocked. Each reload (on resume, on swipe, on
 * cancel, after a restore choice) and each search replaces mUserListQuery with a new 30-per-page
 * query and clears the adapter. loadMoreUsers then fetches pages as the list scrolls and appends
 * them to SendBirdUserAdapter. Unblocking asks for confirmation, unblocks in SendBird, then tells
 * the app server through NetworkManager, and on success offers to re-add the user as a friend.
 * Callbacks reach the views through guiThreadHandler, and bUpdateNeed carries a restored
 * friendship back to the caller when the activity finishes.
 */
package com.dalsabex.skinseedmessenger.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserListQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class BlockListActivity extends AppCompatActivity {
    /**
     * Set only after a friend is restored; finish then returns RESULT_OK with the launching intent
     * so the caller knows its data changed.
     */
    private boolean bUpdateNeed = false;

    private ListView mListView;
    private SendBirdUserAdapter mAdapter;
    private Context mContext;

    private ProgressDialog mProgressBar;
    private TextView mEmptyMessage;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EditText mSearchBar;

    /**
     * Created in InitUI during onCreate, so it is bound to the main thread's looper; every
     * progress, empty-message and result update is posted through it, so it must exist before any
     * of them run.
     */
    private Handler guiThreadHandler;

    /**
     * Null means pages are shown unfiltered; a submitted search sets it, and onItemRefresh resets
     * it to null.
     */
    private String keyword;
    /**
     * Submitting empty text starts no new query, but it still sets keyword to "", so later pages
     * pass the filter unchanged and the cancel button will reload.
     */
    private TextView.OnEditorActionListener mSearchAction = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            keyword = view.getText().toString();
            if(keyword.length() > 0) {
                showProgress();

                // The search does not ask the server for matches: it restarts the full blocked
                // list and filters each page on the device in loadMoreUsers.
                mUserListQuery = SendBird.createBlockedUserListQuery();
                mUserListQuery.setLimit(30);
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();

                loadMoreUsers();
            }

            Helper.hideKeyboard((Activity) mContext);

            // Returning false leaves the editor action unconsumed, so the keyboard's default
            // handling still runs.
            return false;
        }
    };

    /**
     * Replaced by every search and reload; loadMoreUsers compares against it by identity to drop
     * pages from a query that has since been replaced.
     */
    private UserListQuery mUserListQuery;
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // After a one-second delay a reload starts; since onItemRefresh only starts an
            // asynchronous request, the swipe spinner is turned off right away rather than when
            // the page arrives.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                    if(mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the reverse slide in finish, so opening and closing animate in opposite
        // directions.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_block_list);
        mContext = this;

        InitUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is loaded here rather than in onCreate, so it is refetched each time the screen
        // returns to the foreground, including the first start.
        onItemRefresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home :
                onBackPressed();
                handled = true;
                break;
        }

        if(!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * setResult must run before super.finish for the result to reach the caller; clearing the
     * handler drops queued progress and empty-message updates so none run after the screen closes.
     */
    @Override
    public void finish() {
        if(bUpdateNeed) {
            Intent intent = getIntent();
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing at destroy time would leak its window, so it is dismissed first.
        if ((mProgressBar != null) && (mProgressBar.isShowing())) {
            mProgressBar.dismiss();
        }
        super.onDestroy();
    }

    private void InitUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_blocked_list));

        guiThreadHandler = new Handler();

        mEmptyMessage = (TextView)findViewById(R.id.empty_message);

        mListView = (ListView)findViewById(R.id.user_list);
        mAdapter = new SendBirdUserAdapter(mContext);
        mListView.setAdapter(mAdapter);
        // Tapping anywhere on a row opens the same unblock confirmation as the row's delete
        // button.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                unblockUser(position);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: with 30 rows, first visible 20 and 5 visible, 25 >= 24 triggers a load;
            // with an empty list, 0 >= 0 triggers one too.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page once the last visible row reaches 80% of the rows shown;
                // loadMoreUsers itself stops after the last page and while a page is loading.
                if (firstVisibleItem + visibleItemCount >= (int)(totalItemCount * 0.8F))
                    loadMoreUsers();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        mSearchBar = (EditText)findViewById(R.id.search_bar);
        mSearchBar.setOnEditorActionListener(mSearchAction);
        mSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        // Clears the search text, and reloads the unfiltered list only if a search had set
        // keyword; after that reload keyword is null, so a second press does nothing more.
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchBar.setText("");
                if(keyword != null)
                    onItemRefresh();
            }
        });
    }

    /**
     * Starts the unfiltered list over: a new query makes any page still pending for the old one be
     * ignored, and clearing keyword stops the nickname filter.
     */
    private void onItemRefresh() {
        mUserListQuery = SendBird.createBlockedUserListQuery();
        mUserListQuery.setLimit(30);
        keyword = null;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        Logger.W(Logger.getTag(), "Refresh........");
        loadMoreUsers();
    }

    private void loadMoreUsers() {
        // If current instance is loading older user list, prevent requesting duplicated user list.
        if (mUserListQuery == null || !mUserListQuery.hasNext() || mUserListQuery.isLoading()) {
            return;
        }

        // Retrieving the next users from the instance.
        // You can only request the specific size of users at a time.
        // The size limit can be set via UserListQuery.setLimit(int).
        final UserListQuery query = mUserListQuery;
        mUserListQuery.next(new UserListQuery.UserListQueryResultHandler() {
            @Override
            public void onResult(List<User> list, SendBirdException e) {
                // The progress dialog is hidden before the staleness check, so an answer to a
                // replaced query also dismisses it.
                hideProgress();

                // A search or refresh started meanwhile has cleared the list for its own query.
                if (query != mUserListQuery)
                    return;
                // On error the list is left as it was and the SendBird code and message are shown.
                if (e != null) {
                    Toast.makeText(mContext, e.getCode() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Filtering uses case-sensitive String.contains: with keyword "an", a page of
                // "Dana", "Bob" and "Anna" adds only "Dana", so a page can add fewer than 30 rows
                // or none.
                if(keyword == null)
                    mAdapter.addAll(list);
                else {
                    ArrayList<User> tmp = new ArrayList<User>();
                    for (User item : list) {
                        if(item.getNickname().contains(keyword))
                            tmp.add(item);
                    }
                    mAdapter.addAll(tmp);
                }

                Logger.W(Logger.getTag(), "Blocked List : " + mAdapter.getCount());

                mAdapter.notifyDataSetChanged();

                // The empty message reflects rows shown so far, so a search page with no matches
                // shows it even though later pages may still match.
                showEmptyMessage(mAdapter.getCount() == 0);
            }
        });
    }

    /**
     * Posts to the main thread because it is also called from network callbacks; the dialog is
     * created once and reused, and is not cancelable, so it stays until hideProgress runs.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }

                mProgressBar.show();
            }
        });
    }

    /**
     * Creates the dialog if needed so dismiss never runs on null; because posts run in order, a
     * show followed by a hide from the same thread ends with the dialog hidden.
     */
    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }

                mProgressBar.dismiss();
            }
        });
    }

    private void showEmptyMessage(final boolean isEmpty) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(isEmpty)
                    mEmptyMessage.setVisibility(View.VISIBLE);
                else
                    mEmptyMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Holds the loaded blocked users in list order, using the list position as the row id; each
     * row shows a thumbnail, the nickname and a delete button that starts unblocking.
     */
    public class SendBirdUserAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<User> mItemList;

        public SendBirdUserAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<User>();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public User getItem(int position) {
            return mItemList.get(position);
        }

        public void clear() {
            mItemList.clear();
        }

        /**
         * Removes the first element equal to the given user and reports whether one was found; the
         * caller must still notify the list.
         */
        public boolean remove(User user) {
            return mItemList.remove(user);
        }

        /**
         * Ids are positions, so after a removal every later row gets a new id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Notifies the list itself, so callers need no separate notify after appending.
         */
        public void addAll(Collection<User> users) {
            mItemList.addAll(users);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Child views are looked up only when a row is first inflated and kept in the view's
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user, parent, false);
                viewHolder.setView("img_thumbnail", convertView.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_username", convertView.findViewById(R.id.txt_username));
                viewHolder.setView("txt_host", convertView.findViewById(R.id.txt_host));
                viewHolder.setView("btn_add", convertView.findViewById(R.id.btn_add_friend));
                viewHolder.setView("btn_check", convertView.findViewById(R.id.btn_check));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));

                convertView.setTag(viewHolder);
            }

            User item_user = getItem(position);

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();

            Helper.displayUrlImage(
                    viewHolder.getView("img_thumbnail", ImageView.class),
                    item_user.getProfileUrl());

            viewHolder.getView("txt_username", TextView.class).setText(item_user.getNickname());
            // The row layout carries extra controls; this list hides all of them except the delete
            // button.
            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.VISIBLE);
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(View.GONE);

            // The user is stored on the button and its position looked up at click time, because a
            // recycled view, or rows removed after binding, make the bound position stale.
            viewHolder.getView("btn_delete", ImageButton.class).setTag(item_user);
            viewHolder.getView("btn_delete", ImageButton.class).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    User target = (User)view.getTag();
                    int position = mItemList.indexOf(target);
                    Logger.W(Logger.getTag(), "Clicked... " + target.getNickname() + ":::" + position);

                    // mContext is this activity (InitUI passes it), so the click is forwarded to
                    // unblockUser.
                    if(mContext instanceof BlockListActivity)
                        ((BlockListActivity)mContext).unblockUser(position);
                }
            });

            return convertView;
        }

        /**
         * Maps string keys to a row's child views; Hashtable rejects null values, so each id
         * looked up in getView must exist in the item layout.
         */
        private class ViewHolder {
            private Hashtable<String, View> holder;

            public ViewHolder() {
                holder = new Hashtable<String, View>();
            }

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }

            /**
             * Class.cast throws ClassCastException if the stored view is not of the requested
             * type, and returns null for a key never set.
             */
            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }
    }

    /**
     * The position must be a valid index, since the user is read immediately. A server failure
     * removes the row only with code 405; other codes leave it silently, and an unreadable error
     * body shows an unknown-error alert.
     */
    public void unblockUser(int position) {
        final User target = mAdapter.getItem(position);
        final String message = String.format(getString(R.string.dialog_unblock_format), target.getNickname());
        // After both asynchronous calls finish, the row is removed by its user, not by this
        // position, since a reload meanwhile may have moved or dropped it.

        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.dialog_title_unblock))
                .content(message)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        showProgress();

                        // The app server is told only after SendBird has unblocked; if SendBird
                        // fails, the progress is hidden and its message shown, and the server is
                        // not called.
                        SendBird.unblockUser(target, new SendBird.UserUnblockHandler() {
                            @Override
                            public void onUnblocked(SendBirdException e) {
                                if (e != null) {
                                    hideProgress();
                                    UIUtils.MakeAlert(mContext, e.getMessage());

                                } else {
                                    NetworkManager.getInstance().setFriendUnblockWithUserId(target.getUserId(), new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                            // The completion is posted through guiThreadHandler so
                                            // the adapter, toast and dialogs are touched on the
                                            // main thread whichever thread reports it.
                                            guiThreadHandler.post(new Runnable() {
                                                public void run() {
                                                    hideProgress();

                                                    if(!bSuccess) {
                                                        try {
                                                            Map<String, Object> resultMap = JsonHelper.toMap((JSONObject)result);
                                                            if(resultMap.containsKey("code")) {
                                                                int code = (int)resultMap.get("code");
                                                                // Only failure code 405 still drops the row; any
                                                                // other code leaves it in place without a message.
                                                                if(code == 405) {
                                                                    mAdapter.remove(target);
                                                                    mAdapter.notifyDataSetChanged();
                                                                }
                                                            }

                                                        } catch (JSONException exception) {
                                                            exception.printStackTrace();
                                                            UIUtils.MakeAlert(mContext, getString(R.string.error_unknown));
                                                        }

                                                    } else {
                                                        // On success the row is removed at once and the
                                                        // restore-friend dialog opens; whichever choice is
                                                        // made there ends in a full reload.
                                                        Toast.makeText(mContext, target.getNickname() + " " + getString(R.string.toast_is_unblocked),
                                                                Toast.LENGTH_SHORT).show();
                                                        mAdapter.remove(target);
                                                        mAdapter.notifyDataSetChanged();

                                                        if(target != null) {
                                                            OpenRestoreFriendDialog(target);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(getString(R.string.dialog_ok))
                .negativeText(getString(R.string.dialog_cancel))
                .show();
    }

    /**
     * Offers to re-add an unblocked user as a friend; every outcome, including declining, ends in
     * onItemRefresh. On confirm, the add-friend request is sent with the user's id under "userid".
     */
    public void OpenRestoreFriendDialog(final User user)
    {
        final String message = String.format(getString(R.string.dialog_restore_friend_format), user.getNickname());

        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.dialog_title_restore_friend))
                .content(message)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        showProgress();

                        // The request is started from a separate thread, and its completion is
                        // posted back to the main thread before any view or flag is touched.
                        new Thread() {
                            @Override
                            public void run() {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("userid", user.getUserId());
                                NetworkManager.getInstance().addFriendWithParameters(params, new NetworkManager.OnCompleteListener() {
                                    @Override
                                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                        guiThreadHandler.post(new Runnable() {
                                            public void run() {
                                                hideProgress();

                                                if (!bSuccess) {
                                                    Logger.W(Logger.getTag(), "Error...." + result);
                                                    try {
                                                        Map<String, Object> resultMap = JsonHelper.toMap((JSONObject) result);
                                                        int code = (int) resultMap.get("code");
                                                        // Code 400 falls through to the success path: for
                                                        // example 400 sets the update flags and shows the
                                                        // friend toast, while 500 shows a network alert and
                                                        // reloads without setting them.
                                                        if (code != 400) {
                                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                            onItemRefresh();
                                                            return;
                                                        }

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        UIUtils.MakeAlert(mContext, getString(R.string.error_unknown));
                                                        onItemRefresh();
                                                        return;
                                                    }
                                                }

                                                // Sets the static refresh flag in Constants and
                                                // bUpdateNeed, which makes finish return RESULT_OK.
                                                Constants.NEED_REFRESH_FRIEND = true;
                                                bUpdateNeed = true;

                                                Toast.makeText(mContext, user.getNickname() + " " + getString(R.string.toast_is_friend),
                                                        Toast.LENGTH_SHORT).show();
                                                onItemRefresh();
                                            }
                                        });
                                    }
                                });
                            }
                        }.start();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Declining still reloads so the list reflects the unblock just made.
                        onItemRefresh();
                    }
                })
                .positiveText(getString(R.string.dialog_ok))
                .negativeText(getString(R.string.dialog_cancel))
                .show();
    }
}
