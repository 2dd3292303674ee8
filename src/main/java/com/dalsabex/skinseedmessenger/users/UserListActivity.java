/*
 * Shows a paged, searchable list of users from the app's server, in either friends or all-users
 * mode, and lets the user pick people for a chat, add friends, or act on one user through a popup.
 * onCreate reads the intent extras that choose the mode, and initUIComponents sets up titles,
 * buttons and list listeners. loadNextUsers builds the query on a worker thread, and loadUsers
 * posts each page back to the main thread. There parsingItems filters and sorts the page into
 * mItemList and refills UsersAdapter. Paging state is shared through frontCursor, bFavoriteQuery,
 * isLoading and isEndOfFriends, and a search or refresh resets it before loading again. Chosen
 * results go back to the caller via setResult as a channel URL or a list of user ids.
 */
package com.dalsabex.skinseedmessenger.users;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.utils.BitmapUtils;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

/**
 * Callers that set INTENT_INVITE above zero must also pass INTENT_EXCEPT_IDS, because onCreate
 * copies that list with addAll and no null check. All network callbacks post their UI work through
 * guiThreadHandler, so list and view state is changed on the main thread.
 */
public class UserListActivity extends AppCompatActivity {

    /**
     * Int extra. 0 or a missing value selects ViewType.ALL, and any other value selects
     * ViewType.FRIENDS.
     */
    public static final String INTENT_VIEW_TYPE = "VIEW_TYPE";
    /**
     * Int extra. Only the value 1 turns on add-friend mode. That mode drops rows already marked as
     * friends, shows per-row add buttons instead of checkboxes, and hides chat and favorite in the
     * user popup.
     */
    public static final String INTENT_ADD_FRIEND = "ADD_FRIEND";
    /**
     * Int extra kept in mInviteMode. Any value above 0 enables selection. Values 0 and 1 make
     * inviteChannel create a channel, and higher values make it return the chosen ids to the
     * caller.
     */
    public static final String INTENT_INVITE = "INVITE";
    /**
     * Serializable list of user id strings. Rows whose "userid" appears in it are skipped by
     * parsingItems.
     */
    public static final String INTENT_EXCEPT_IDS = "EXCEPT_IDS";

    /**
     * ALL pages through recommended users, or searches users by name. FRIENDS pages the friend
     * list, favorites first.
     */
    private enum ViewType { ALL, FRIENDS };

    private View mTopBarContainer;
    private TextView mTitle;
    private EditText mSearchBar;
    private ListView mListView;
    private UsersAdapter mAdapter;
    private Context mContext;
    private Handler guiThreadHandler;
    private ViewType mViewType;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Strip above the list that names the checked users. updateCheckedUser slides the list down by
     * its height while anything is selected.
     */
    private TextView mCheckedUser;
    private TextView mEmptyMessage;
    private ProgressDialog mProgressBar;
    private boolean bAddFriend;
    /**
     * Raw INTENT_INVITE value. bInvite is simply whether it is above zero.
     */
    private int mInviteMode;
    private boolean bInvite;
    /**
     * mExceptIds is only created in invite mode and stays null otherwise. mSelectedIds and
     * mSelectedUrls are rebuilt in selection order by updateCheckedUser and are read when creating
     * or inviting.
     */
    private ArrayList mExceptIds, mSelectedIds, mSelectedUrls;
    /**
     * True while friend mode is still in the favorites phase. loadNextUsers sends favorite_query
     * only while it is true.
     */
    private boolean bFavoriteQuery;
    /**
     * Current search text. It is reused for every later page until a new search or a refresh
     * replaces it.
     */
    private String keyword;
    /**
     * Server paging cursor taken from the last page. null asks for the first page, and in friend
     * mode the value "continue" marks the end of the favorites phase.
     */
    private String frontCursor;
    /**
     * Every filtered row loaded so far, across pages. It is null until the first page is parsed or
     * a refresh runs, and the adapter is refilled from it after each page.
     */
    private ArrayList<HashMap> mItemList;
    /**
     * Guards against overlapping requests when scroll events fire repeatedly. loadUsers clears it
     * on both success and failure.
     */
    private boolean isLoading;
    /**
     * Set in either view type once a page comes back empty or without a cursor. It stops
     * scroll-triggered loads and the reload in onResume.
     */
    private boolean isEndOfFriends;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        {
            // The extra defaults to 0 when missing, so an intent without it opens the all-users
            // mode.
            int value = getIntent().getIntExtra(INTENT_VIEW_TYPE, 0);
            if(value == 0)
                mViewType = ViewType.ALL;
            else
                mViewType = ViewType.FRIENDS;
        }
        {
            int value = getIntent().getIntExtra(INTENT_ADD_FRIEND, 0);
            bAddFriend = (value == 1);
        }
        {
            mInviteMode = getIntent().getIntExtra(INTENT_INVITE, 0);
            bInvite = (mInviteMode > 0);
        }
        {
            if(bInvite) {
                // Copies the caller's list into a fresh ArrayList, so later indexOf lookups work
                // on this activity's own list.
                mExceptIds = new ArrayList();
                mExceptIds.addAll((ArrayList)getIntent().getSerializableExtra(INTENT_EXCEPT_IDS));
                Logger.W(Logger.getTag(), "EXCEPT : " + mExceptIds);
            }
        }

        // Created on the main thread, so every runnable posted from network or worker callbacks
        // runs on the UI thread.
        guiThreadHandler = new Handler();
        // Paging always starts in the favorites phase. This only affects requests in friend mode.
        bFavoriteQuery = true;

        initUIComponents();
    }

    @Override
    public void finish() {
        super.finish();
        // Drops runnables already queued on the handler, so pending progress or result updates do
        // not run after the activity closes.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A search restarts paging from a null cursor in the favorites phase, with the end flag
     * cleared. Returning false lets the editor's default action handling continue.
     */
    private TextView.OnEditorActionListener mSearchAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            // The keyword is stored in the field because the worker thread in loadNextUsers, and
            // every later page, read it from there.
            keyword = textView.getText().toString();
            frontCursor = null;
            isEndOfFriends = false;
            Logger.W(Logger.getTag(), "Search  : " + keyword);
            showProgress();
            // Still null when no page has arrived yet, e.g. after a failed first load.
            if(mItemList != null)
                mItemList.clear();
            // The adapter is emptied too, because parsingItems refills it from mItemList and the
            // rows of the old query would otherwise remain visible.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            // A new search in friend mode starts again from the favorites phase.
            bFavoriteQuery = true;
            loadNextUsers();
            Helper.hideKeyboard((Activity)mContext);
            // Returning false lets the editor's default IME action handling continue.
            return false;
        }
    };

    @Override
    public void onResume() {
        // Hooks the ad adapter to the list each time the screen resumes. onDestroy detaches it
        // again.
        AdsManager.getInstance().loadMoPubAdapter(mListView);
        super.onResume();
        // Also triggers the first load after onCreate. Later resumes clear the adapter and fetch
        // the next page from frontCursor. Because mItemList keeps its rows, parsingItems refills
        // the adapter with the earlier rows plus the new page.
        if (isEndOfFriends == false) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            loadNextUsers();
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismisses the spinner if it is still showing, so its window is not left attached to the
        // destroyed activity.
        if(mProgressBar != null && mProgressBar.isShowing())
            mProgressBar.dismiss();

        AdsManager.getInstance().destroyMoPubAdapter(mListView);
        super.onDestroy();
    }
    /**
     * Must run after onCreate has read the intent extras, because titles, hints, button labels and
     * the adapter's row type all depend on mViewType, bInvite, bAddFriend and mExceptIds.
     */
    private void initUIComponents() {
        mTopBarContainer = findViewById(R.id.top_bar_container);
        mTitle = (TextView) findViewById(R.id.txt_title);
        mSearchBar = (EditText) findViewById(R.id.search_bar);
        // Friend mode shows the invite title or the new-chat title. All-users mode distinguishes
        // only between add-friend and the plain friend list.
        if(mViewType == ViewType.FRIENDS) {
            if(bInvite)
                mTitle.setText(getString(R.string.title_invite));
            else
                mTitle.setText(getString(R.string.title_new_chat));
            mSearchBar.setHint(getString(R.string.search_bar_hint_find_friend));
        }else{
            if(bAddFriend) {
                mTitle.setText(getString(R.string.title_add_new_friend));
                mSearchBar.setHint(getString(R.string.search_bar_hint_find_user));
            }else {
                mTitle.setText(getString(R.string.title_friend));
                mSearchBar.setHint(getString(R.string.search_bar_hint_find_friend));
            }
        }

        mSearchBar.setOnEditorActionListener(mSearchAction);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button does a full reset: it clears the search text, drops every
                // loaded row and loads from the first page.
                onItemRefresh();
            }
        });
        mCheckedUser = (TextView) findViewById(R.id.txt_selected);
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The right-hand button appears when selecting people for a chat. Its label reads "create"
        // when there is no exclusion list, or when the list holds exactly one id, and "invite"
        // otherwise.
        if(bInvite || mViewType == ViewType.FRIENDS) {
            Button button = (Button) findViewById(R.id.btn_right);
            button.setVisibility(View.VISIBLE);
            if(mExceptIds == null || mExceptIds.size() == 1)
                button.setText(getString(R.string.right_button_create));
            else
                button.setText(getString(R.string.right_button_invite));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap with nothing selected does nothing. inviteChannel is reached only with
                    // at least one id.
                    if(mSelectedIds != null && mSelectedIds.size() > 0)
                        inviteChannel();
                }
            });
        }else{
            findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        }
        mEmptyMessage = (TextView) findViewById(R.id.empty_message);
        mEmptyMessage.setVisibility(View.GONE);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);


        mListView = (ListView) findViewById(R.id.user_list);
        mAdapter = new UsersAdapter(mContext);

        // Row type 0 shows an add button on each row. Type 1 shows a checkbox, which feeds the
        // selection used by the right-hand button.
        if(bAddFriend)
            mAdapter.setViewType(0);
        else
            mAdapter.setViewType(1);

        // With native ads enabled for the "user" placement, AdsManager attaches the list through
        // mAdapter. Otherwise the plain adapter is set directly.
        if(AdsManager.getInstance().getMoPubNativeEnableWithParam("user"))
            AdsManager.getInstance().createMoPubViewBinder(this, mListView, mAdapter, "user");
        else
            mListView.setAdapter(mAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads through the list's own adapter rather than mAdapter, so positions match
                // whatever adapter is attached. Only HashMap entries are user rows and open the
                // popup.
                Object info = mListView.getAdapter().getItem(position);
                if(info instanceof HashMap) {
                    Logger.W(Logger.getTag(), "MoPub Event :: " + mListView.getAdapter().getItem(position));
                    OpenUserInfoDialog((HashMap) info);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row is at position 0 and its top
                // edge is not scrolled above the list. This keeps a downward swipe in mid-list
                // scrolling instead of refreshing.
                if (view.getChildAt(0) != null) {
                    mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
                }

                // Prefetches when the last visible row reaches 80% of the total. For example, with
                // 20 rows the threshold is 16, so first 10 plus 6 visible triggers a load. With 0
                // rows the test is 0 >= 0, and isLoading stops repeats while that request runs.
                if (firstVisibleItem + visibleItemCount >= (int)(totalItemCount * 0.8F)) {
                    if(isEndOfFriends == false)
                        loadNextUsers();
                }
            }
        });
    }

    /**
     * Shows an alert when nothing is selected. One selected id creates a channel at once with the
     * second argument true. Two or more first build and upload a cover image, then create the
     * group in makeGroupRoomWithConvertedURl.
     */
    private void createNewChat() {
        if (mSelectedIds == null || mSelectedIds.size() == 0) {
            UIUtils.MakeAlert(mContext, getString(R.string.error_create_chat_empty_selection));
        } else {
            boolean isSingle = false;
            if (mSelectedIds.size() == 1)
                isSingle = true;

            if (isSingle) {
                GroupChannel.createChannelWithUserIds(mSelectedIds, isSingle, new GroupChannel.GroupChannelCreateHandler() {
                    @Override
                    public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On an SDK error the alert is shown and the activity stays open,
                                // so the selection can be retried.
                                if (e != null) {
                                    UIUtils.MakeAlert(mContext, e.getMessage());
                                    return;
                                }
                                Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                                // The launching intent is reused as the result, and the caller
                                // reads "channel_url" from it.
                                Intent intent = getIntent();
                                intent.putExtra("channel_url", groupChannel.getUrl());
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    }
                });
            } else {
                // The spinner shown here is hidden on every exit path: upload failure, a reply
                // without "RESULT", a JSON error, or the channel callback in
                // makeGroupRoomWithConvertedURl.
                showProgress();
                new Thread(){
                    public void run(){
                        // Composes one title bitmap from the selected avatar URLs, then hashes its
                        // losslessly encoded bytes with MD5 and writes it to the disk cache. All
                        // of this runs on this worker thread, not the UI thread.
                        Bitmap bmp = BitmapUtils.makeTitleImage(mSelectedUrls);

                        final String mhash = Md5Utils.md5(BitmapUtils.convertBitmapToBytesLoseless(bmp));
                        final String image = BitmapUtils.saveBitmapInDiskCache(mContext, "Cover", "temp.png", bmp);

                        NetworkManager.getInstance().uploadImage(image, mhash, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                if(bSuccess == false) {
                                    hideProgress();
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                }else{
                                    try {
                                        Map info = JsonHelper.toMap((JSONObject)result);
                                        // The server returns the hosted image URL under "RESULT".
                                        // That URL becomes the new channel's cover.
                                        if(info.containsKey("RESULT")) {
                                            String imageUrl = info.get("RESULT").toString();
                                            makeGroupRoomWithConvertedURl(imageUrl, mSelectedIds);
                                        }else{
                                            hideProgress();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        hideProgress();
                                    }
                                }
                            }
                        });
                    }
                }.start();
            }
        }
    }

    /**
     * Creates the group channel with the uploaded image URL as its cover and with null for the
     * other two optional arguments. The second argument is true only for a single id, so with two
     * ids it is false. The resulting URL goes back to the caller just as in createNewChat.
     */
    private void makeGroupRoomWithConvertedURl(String url, List userids)
    {
        GroupChannel.createChannelWithUserIds(userids, userids.size() == 1, null, url, null, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (e != null) {
                            UIUtils.MakeAlert(mContext, e.getMessage());
                            return;
                        }
                        Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                        Intent intent = getIntent();
                        intent.putExtra("channel_url", groupChannel.getUrl());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Modes 0 and 1 create a channel here. Any higher mode just returns the selected ids under
     * "user_ids", leaving channel handling to the caller.
     */
    private void inviteChannel() {
        if(mInviteMode == 0 || mInviteMode == 1){
            createNewChat();
        }else {
            Logger.W(Logger.getTag(), ".....Invite ::: " + mSelectedIds.size());
            Intent intent = getIntent();
            intent.putExtra("user_ids", mSelectedIds);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Opens nothing for a null map, a map without "userid", or the signed-in user's own row. The
     * row must also hold an "avatar" map with "url" and a "username", since these are read without
     * checks.
     */
    private void OpenUserInfoDialog(final HashMap info)
    {
        if(info != null && info.containsKey("userid")) {
            final String userid = info.get("userid").toString();
            if(userid.contentEquals(SendBird.getCurrentUser().getUserId()))
                return;

            final Dialog dialog = new Dialog(mContext);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            LayoutInflater li = LayoutInflater.from(mContext);
            dialog.setContentView(li.inflate(R.layout.dialog_user_info, null));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Fixed 255 by 270 dp popup, converted to pixels for the current screen density.
            wlp.width = ResolutionUtils.dpToPx(255);
            wlp.height = ResolutionUtils.dpToPx(270);
            window.setAttributes(wlp);
            dialog.setCancelable(true);


            final ImageView imageProfile = (ImageView)dialog.findViewById(R.id.img_profile);
            final TextView textUsername = (TextView)dialog.findViewById(R.id.txt_username);
            final ImageButton imageFavorite = (ImageButton)dialog.findViewById(R.id.img_favorite);
            final ImageButton imageLink = (ImageButton)dialog.findViewById(R.id.img_link);
            final LinearLayout chat = (LinearLayout)dialog.findViewById(R.id.btn_chat);
            final LinearLayout add = (LinearLayout)dialog.findViewById(R.id.btn_add);
            final LinearLayout block = (LinearLayout)dialog.findViewById(R.id.btn_block);
            final LinearLayout report = (LinearLayout)dialog.findViewById(R.id.btn_report);


            {
                String thumbnail = ((Map)info.get("avatar")).get("url").toString();
                Helper.displayUrlImage(imageProfile, thumbnail);

                String name = info.get("username").toString();
                textUsername.setText(name);

                boolean isFavorite = false;
                if(info.containsKey("favorited"))
                    isFavorite = (boolean)info.get("favorited");

                // The favorite state is kept both as the selected look and as the view tag. The
                // click handler reads the tag to decide between favoriting and unfavoriting.
                imageFavorite.setSelected(isFavorite);
                imageFavorite.setTag(isFavorite);

                // In friend mode the add action is hidden. In all-users mode chat and add are
                // swapped by the row's "friend" flag, where a missing key counts as not a friend.
                if(mViewType == ViewType.FRIENDS){ // from Friend list
                    add.setVisibility(View.GONE);
                }else {
                    boolean isFriend = false;
                    if(info.containsKey("friend"))
                        isFriend = (boolean)info.get("friend");
                    if(isFriend) {
                        chat.setVisibility(View.VISIBLE);
                        add.setVisibility(View.GONE);
                    }else {
                        chat.setVisibility(View.GONE);
                        add.setVisibility(View.VISIBLE);
                    }
                }

                boolean isBlock = false;
                if(info.containsKey("blocked"))
                    isBlock = (boolean)info.get("blocked");
                // The tag is set to the opposite of the real state because blockButtonUpdate
                // paints from the tag and then flips it back. A blocked user thus ends with tag
                // true and an "unblock" label.
                block.setTag(!isBlock);
                blockButtonUpdate(block);
            }

            // Click Handling..
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if(id == R.id.btn_chat) {
                        Logger.W(Logger.getTag(), "Clicked chat");
                        dialog.dismiss();
                        String user_id = info.get("userid").toString();
                        newChatWithId(user_id);
                    }else if(id == R.id.btn_add) {
                        String user_id = info.get("userid").toString();
                        addFriendWithUserId(user_id, dialog);
                    }else if(id == R.id.btn_block) {
                        boolean isBlocked = (boolean) v.getTag();
                        String user_id = info.get("userid").toString();
                        blockUserWithId(isBlocked, user_id, v);
                    }else if(id == R.id.btn_report) {
                        String user_id = info.get("userid").toString();
                        reportUserWithId(user_id);
                    }else if(id == R.id.img_favorite) {
                        boolean isfavorited = (boolean) v.getTag();
                        String user_id = info.get("userid").toString();
                        favoriteWithId(isfavorited, user_id, v);
                    }else if(id == R.id.img_link) {
                        openSkinseed(info.get("userid").toString(), info.get("username").toString());
                        dialog.dismiss();
                    }else if(id == R.id.img_btn_cancel) {
                        dialog.dismiss();
                    }
                }
            };

            imageFavorite.setOnClickListener(listener);
            imageLink.setOnClickListener(listener);
            chat.setOnClickListener(listener);
            add.setOnClickListener(listener);
            block.setOnClickListener(listener);
            report.setOnClickListener(listener);

            dialog.findViewById(R.id.img_btn_cancel).setOnClickListener(listener);
            // Add-friend mode hides chat and favorite. The dialog variant of addFriendWithUserId
            // shows them again once the add succeeds.
            if(bAddFriend) {
                chat.setVisibility(View.GONE);
                imageFavorite.setVisibility(View.GONE);
            }

            dialog.show();
        }
    }

    /**
     * Popup variant of adding a friend. It sends the request from a worker thread, and on success
     * drops that user's row from both lists. It also sets the shared Constants.NEED_REFRESH_FRIEND
     * flag and turns the popup's add button into chat and favorite.
     */
    public void addFriendWithUserId(final String userId, final Dialog dialog)
    {
        showProgress();
        new Thread(){
            public void run() {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("userid", userId);

                NetworkManager.getInstance().addFriendWithParameters(param, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (bSuccess == false) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    // The removal goes through the adapter, so the same map also
                                    // leaves the activity's mItemList and is not restored by the
                                    // next parsingItems refill.
                                    mAdapter.removeWithId(userId);
                                    mAdapter.notifyDataSetChanged();

                                    Constants.NEED_REFRESH_FRIEND = true;
                                    Toast.makeText(mContext, getString(R.string.added_friend_short), Toast.LENGTH_SHORT).show();
                                    dialog.findViewById(R.id.btn_add).setVisibility(View.GONE);
                                    dialog.findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
                                    dialog.findViewById(R.id.img_favorite).setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * Opens a one-to-one channel with the tapped user, with the second argument true, and returns
     * its URL to the caller the same way createNewChat does.
     */
    private void newChatWithId(String userId) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(userId);
        GroupChannel.createChannelWithUserIds(list, true, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            UIUtils.MakeAlert(mContext, e.getMessage());
                            return;
                        }
                        Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                        Intent intent = getIntent();
                        intent.putExtra("channel_url", groupChannel.getUrl());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Starts ReportActivity with type "user" and a map holding only "user_id". A null id opens
     * nothing.
     */
    private void reportUserWithId(String userId) {
        if(userId == null)
            return;

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("user_id", userId);

        Intent intent = new Intent(mContext, ReportActivity.class);
        intent.putExtra("EXTRA_TYPE", "user");
        intent.putExtra("EXTRA_DATA", data);
        startActivity(intent);
    }


    /**
     * isFavorited is the state before the tap. false calls the favorite endpoint and true calls
     * unfavorite. Only on success are the button's selected look and tag flipped, so a failed call
     * leaves the old state in place.
     */
    private void favoriteWithId(final boolean isFavorited, final String user_id, final View button) {
        showProgress();
        new Thread(){
            public void run() {
                if(isFavorited == false){
                    NetworkManager.getInstance().setFriendFavoriteWithUserId(user_id, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if(bSuccess == false)
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                    else {
                                        Toast.makeText(mContext, getString(R.string.toast_user_favorited), Toast.LENGTH_SHORT).show();
                                        button.setSelected(!isFavorited);
                                        // Equivalent to !isFavorited. The tag stays in step with
                                        // the selected state set just above.
                                        button.setTag(isFavorited ? false : true);
                                    }
                                }
                            });

                        }
                    });
                }else{
                    NetworkManager.getInstance().setFriendUnfavoriteWithUserId(user_id, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if(bSuccess == false)
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                    else{
                                        Toast.makeText(mContext, getString(R.string.toast_user_unfavorited), Toast.LENGTH_SHORT).show();
                                        button.setSelected(!isFavorited);
                                        button.setTag(isFavorited ? false : true);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }


    /**
     * Looks for the companion app by checking three package names in order and using the first
     * that is installed. It sends an implicit intent with action "<package>.PROFILE" and a custom
     * MIME type. If no activity answers, the installed build counts as outdated; if none is
     * installed, the not-found message is shown.
     */
    private void openSkinseed(String userid, String name) {
        String packages[] = {"com.dalsabex.skinseed",
                "com.dalsabex.skinseedforamazonfree",
                "com.dalsabex.skinseedforamazon.underground"};
        String existed = null;
        for (String str : packages) {
            if (Application.isPackageExisted(mContext, str)) {
                existed = str;
                break;
            }
        }

        if (existed != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(existed + ".PROFILE");
                intent.putExtra("EXTRA_USER_ID", userid);
                intent.putExtra("EXTRA_USER_NAME", name);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                showNotFoundActivityDialog(true, existed);
            }
        } else {
            showNotFoundActivityDialog(false, null);
        }
    }

    /**
     * The message depends on bOldVersion. OK sends the user to that package's store page, and a
     * null package falls back to the default one in openMarket.
     */
    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName) {

        String message = getString(R.string.dialog_not_found_skinseed);
        if(bOldVersion)
            message = getString(R.string.dialog_old_version_skinseed);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openMarket(packageName);
                        dialog.dismiss();
                    }
                })
                .negativeColorRes(R.color.warm_pink)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void openMarket(String packageName) {
        String appPackageName = "com.dalsabex.skinseed";
        if(packageName != null)
            appPackageName = packageName;
        if(!appPackageName.contains("underground")){
            if(appPackageName.contains("amazon")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
                }
            }else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        }
    }


    /**
     * isBlocked is the current state read from the button tag. The SendBird block list is changed
     * first, and the app server only after the SDK succeeds. An SDK error ends the flow with an
     * alert, and the server call is skipped.
     */
    private void blockUserWithId(final boolean isBlocked, final String user_id, final View button) {
        showProgress();
        new Thread(){
            public void run() {
                if(isBlocked){
                    SendBird.unblockUserWithUserId(user_id, new SendBird.UserUnblockHandler() {
                        @Override
                        public void onUnblocked(final SendBirdException e) {

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        hideProgress();
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    }
                                    NetworkManager.getInstance().setFriendUnblockWithUserId(user_id, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if(bSuccess == false)
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                                    else {
                                                        Toast.makeText(mContext, getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();
                                                        // Repaints the button and flips its tag, so the next
                                                        // tap performs the opposite action.
                                                        blockButtonUpdate(button);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }else{
                    SendBird.blockUserWithUserId(user_id, new SendBird.UserBlockHandler() {
                        @Override
                        public void onBlocked(User user, final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (e != null) {
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    }
                                    NetworkManager.getInstance().setFriendBlockWithUserId(user_id, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if(bSuccess == false)
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                                    else{
                                                        Toast.makeText(mContext, getString(R.string.toast_user_blocked), Toast.LENGTH_SHORT).show();
                                                        blockButtonUpdate(button);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * A tag of false paints the children selected with the "unblock" label, meaning blocked. A tag
     * of true paints the "block" label. The tag is then inverted so it holds the current blocked
     * state. For example, tag false paints "unblock" and leaves tag true, and the next tap
     * unblocks.
     */
    private void blockButtonUpdate(View button)
    {
        LinearLayout container = (LinearLayout)button;
        boolean isBlock = (boolean)button.getTag();

        for(int i = 0; i < container.getChildCount(); i ++){
            View child = container.getChildAt(i);
            child.setSelected(!isBlock);

            if(child instanceof TextView) {
                if(!isBlock){
                    ((TextView) child).setText(getString(R.string.dialog_btn_txt_unblock));
                }else{
                    ((TextView) child).setText(getString(R.string.dialog_btn_txt_block));
                }
            }
        }
        button.setTag(isBlock ? false : true);
    }

    /**
     * Called by the adapter with its live selection list after each check toggle. An empty list
     * slides the list back up and clears the label and both id and URL lists. Otherwise the label
     * and both lists are rebuilt from scratch in selection order.
     */
    public void updateCheckedUser(List items)
    {
        if(items.size() == 0) {
            mSwipeRefreshLayout.animate().translationY(0);
            mCheckedUser.setText("");
            if(mSelectedIds != null)
                mSelectedIds.clear();
            if(mSelectedUrls != null)
                mSelectedUrls.clear();
        }else {

            mSwipeRefreshLayout.animate().translationY(mCheckedUser.getHeight());
            String names = "";
            // Up to three users are named. For example, "alpha" and "beta" build "alpha, beta, "
            // and the last two characters are cut, giving "alpha, beta". Four or more show a
            // count, such as "4 " plus the postfix string.
            if(items.size() <= 3) {
                for(Object obj : items) {
                    if (obj instanceof HashMap) {
                        HashMap info = (HashMap) obj;
                        String name = info.get("username").toString();
                        names += (name + ", ");
                    }
                }

                names = names.substring(0, names.length()-2);
            }else{
                names = items.size() + " " + getString(R.string.user_selected_postfix);
            }

            mCheckedUser.setText(names);

            mSelectedIds = new ArrayList();
            mSelectedUrls = new ArrayList();
            for(Object obj : items) {
                if (obj instanceof HashMap) {
                    HashMap info = (HashMap) obj;
                    String userid = info.get("userid").toString();
                    mSelectedIds.add(userid);

                    // Avatar URLs are collected in the same order as the ids. createNewChat passes
                    // them to BitmapUtils.makeTitleImage for the group cover.
                    String thumbnail = ((Map)info.get("avatar")).get("url").toString();
                    mSelectedUrls.add(thumbnail);
                }
            }
        }

    }


    /**
     * Row-button variant of adding a friend. It has the same request and list removal as the popup
     * variant, but confirms with a toast naming the user and has no dialog to update.
     */
    public void addFriendWithUserId(final String userId, final String username, final int position)
    {
        showProgress();
        new Thread(){
            public void run() {
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("userid", userId);

                NetworkManager.getInstance().addFriendWithParameters(param, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (bSuccess == false) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    mAdapter.removeWithId(userId);
                                    mAdapter.notifyDataSetChanged();

                                    Constants.NEED_REFRESH_FRIEND = true;
                                    Toast.makeText(mContext, username + " " + getString(R.string.added_friend), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }



    /**
     * Returns at once while a request is in flight. Otherwise it marks loading, shows the spinner,
     * and builds and sends the request on a worker thread, with loadUsers handling every reply.
     */
    private void loadNextUsers()
    {
        if(isLoading)
            return;

        isLoading = true;
        showProgress();
        new Thread(){
            @Override
            public void run(){
                HashMap<String, Object> param = new HashMap();

                if(mViewType == ViewType.FRIENDS) {
                    // A "continue" cursor means the favorites are exhausted. Paging restarts from
                    // no cursor with favorite_query left out, so the next request lists the
                    // remaining friends.
                    if(frontCursor != null && frontCursor.contentEquals("continue")){
                        //End of favorite
                        frontCursor = null;
                        bFavoriteQuery = false;
                    }
                    if(bFavoriteQuery == true)
                        param.put("favorite_query", bFavoriteQuery);
                }
                // The friends call filters by "keyword" and the all-users search by "username".
                // With no keyword, the all-users mode pages through the recommend list with the
                // cursor alone.
                if(keyword != null && keyword.length() > 0) {
                    if(mViewType == ViewType.FRIENDS)
                        param.put("keyword", keyword);
                    else
                        param.put("username", keyword);
                }
                if(frontCursor != null)
                    param.put("front_cursor", frontCursor);
                Logger.W(Logger.getTag(), "Load Next Users " + param + "[" + mViewType + "]" + param);

                // Friend mode always uses the friends endpoint. All-users mode searches by
                // username when there is a keyword, and otherwise pages the recommend list with
                // only the cursor.
                if(mViewType == ViewType.FRIENDS) {
                    NetworkManager.getInstance().getCurrentFriendsWithParameters(param, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, String cursor, Object result) {
                            loadUsers(bSuccess, cursor, result);
                        }
                    });
                } else {
                    if(keyword != null && keyword.length() > 0) {
                        NetworkManager.getInstance().getUsersWithParameters(param, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                loadUsers(bSuccess, cursor, result);
                            }
                        });
                    }else {
                        NetworkManager.getInstance().getRecommendUserList(frontCursor, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                loadUsers(bSuccess, cursor, result);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the main thread via the handler. isLoading is cleared before anything else, so a
     * failed request still lets the next scroll or refresh load again.
     */
    private void loadUsers(final boolean bSuccess, final String cursor, final Object result)
    {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                hideProgress();
                if(mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);
                if(bSuccess == false){
                    UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                }else {
                    try {
                        // A success result that is not a JSONArray adds no rows and leaves the
                        // cursor and end flag untouched.
                        if (result instanceof JSONArray) {
                            List infos = JsonHelper.toList((JSONArray) result);
                            parsingItems(infos);

                            // Loading ends when a page comes back empty or without a next cursor.
                            // For example, 12 rows with cursor null set isEndOfFriends, which
                            // stops further loads.
                            frontCursor = cursor;
                            if(infos.size() == 0) {
                                isEndOfFriends = true;
                            }
                            else{
                                if(cursor == null)
                                    isEndOfFriends = true;
                            }

                            // Friend mode's favorites phase ends here. For example, 5 favorites
                            // returned with cursor "continue" clear the cursor, turn off
                            // favorite_query and undo the end flag, so the next load fetches the
                            // rest.
                            if(mViewType == ViewType.FRIENDS && frontCursor != null && frontCursor.contentEquals("continue")) {
                                frontCursor = null;
                                bFavoriteQuery = false;
                                isEndOfFriends = false;
                            }
                        }
                        // Shows the empty-state text when the filtered list across all pages has
                        // no rows.
                        if(mItemList.size() == 0)
                            mEmptyMessage.setVisibility(View.VISIBLE);
                        else
                            mEmptyMessage.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the visible rows from one page. Each map is copied before "header" is added, and
     * blocked users, excluded ids and, in add-friend mode, existing friends are skipped. The page
     * is then sorted and appended, and the adapter is refilled from the whole mItemList.
     */
    private void parsingItems(List list) {

        ArrayList tmp = new ArrayList();
        for(Object obj : list) {
            if(obj instanceof HashMap) {
                HashMap info = new HashMap((HashMap) obj);
                if(info.containsKey("blocked") && (boolean)info.get("blocked") == true)
                    continue;
                if(mExceptIds != null) {
                    // The exclusion list is compared against the row's "userid" as a string, so
                    // ids must be strings in both places for a match.
                    int idx = mExceptIds.indexOf(info.get("userid").toString());
                    if(idx >= 0)
                        continue;
                }
                if(bAddFriend && info.containsKey("friend") && (boolean)info.get("friend") == true)
                    continue;

                // Favorite
                if(info.containsKey("favorited") && (boolean)info.get("favorited") == true)
                    info.put("header", 1);
                else
                    info.put("header", 0);

                tmp.add(info);
            }
        }

        if(mItemList == null)
            mItemList = new ArrayList();

        // Only the new page is sorted. Rows from earlier pages keep their place, so favorites come
        // first within each page, not across the whole list.
        tmp = sortItems(tmp);
        mItemList.addAll(tmp);
        // Clearing and refilling from mItemList, instead of appending only the page, keeps the
        // adapter in step with rows that removeWithId has taken out of mItemList.
        mAdapter.clear();
        mAdapter.addAll(mItemList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Puts favorited rows before others. compare returns val2 minus val1, so a favorited f1
     * against a plain f2 gives 0 - 1 = -1 and f1 sorts first. Collections.sort is stable, so the
     * server order is kept within each group.
     */
    private ArrayList sortItems(ArrayList itemList) {
        Collections.sort(itemList, new Comparator<HashMap> () {
            @Override
            public int compare(HashMap f1, HashMap f2) {
                try {

                    boolean val2 = false;
                    if(f2.containsKey("favorited"))
                        val2 = (boolean)f2.get("favorited");
                    boolean val1 = false;
                    if(f1.containsKey("favorited"))
                        val1 = (boolean)f1.get("favorited");
                    return (val2 ? 1 : 0) - (val1 ? 1 : 0);
                }catch (NullPointerException e) {
                    return 0;
                }
            }
        });

        return itemList;
    }
    /**
     * Swipe refresh waits 1000 ms, shows the refresh spinner again and then resets and reloads the
     * list. loadUsers stops that spinner when the reply arrives.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onItemRefresh();
                }
            }, 1000);
        }
    };

    /**
     * Resets all paging and search state to match a fresh open: no keyword, no cursor, not at the
     * end, favorites phase first. mItemList is kept non-null so the empty-state size check in
     * loadUsers works even after a failed load.
     */
    private void onItemRefresh() {

        if(mItemList != null)
            mItemList.clear();
        else
            mItemList = new ArrayList();

        mSearchBar.setText("");
        keyword = null;
        frontCursor = null;
        isEndOfFriends = false;
        bFavoriteQuery = true;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        loadNextUsers();
    }

    /**
     * Posted to the main thread, so worker threads and network callbacks can call it. It lazily
     * creates one non-cancelable spinner dialog and reuses it.
     */
    private void showProgress(){
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.show();
            }
        });
    }
    /**
     * Also posted, so a hide issued after a show runs after it. Shows and hides are not counted,
     * so one hide dismisses the spinner however many shows came before it.
     */
    private void hideProgress(){
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.dismiss();
            }
        });
    }



    /**
     * Adapter with its own row list, filled by the activity through clear and addAll. It also
     * holds the checked rows in mSelectedList. Row buttons call back into the activity through the
     * context given to the constructor.
     */
    private class UsersAdapter extends BaseAdapter {
        private final ArrayList<HashMap> mItemList;
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * 0 shows add buttons for non-friends. Any other value shows checkboxes.
         */
        private int mUserViewType;
        /**
         * Holds the checked row maps themselves. HashMap equality compares content, so contains
         * and remove match a row with the same entries even after the adapter is refilled.
         */
        private ArrayList mSelectedList;

        public UsersAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<HashMap>();
            mSelectedList = new ArrayList();
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is clickable, so the list's item click listener fires for all positions.
            return true;
        }

        public void setViewType(int type)
        {
            mUserViewType = type;
        }
        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        public void clear() {
            mItemList.clear();
        }

        public HashMap remove(int index)
        {
            return mItemList.remove(index);
        }

        /**
         * Removes only the first row with a matching id, from the adapter's own list and from the
         * activity's list that parsingItems rebuilds it from. It iterates a copy so the removal
         * does not break the loop.
         */
        public void removeWithId(String userId)
        {
            if(userId == null)
                return;

            ArrayList tmp = new ArrayList<>();
            tmp.addAll(mItemList);
            for(Object item : tmp) {
                if(item instanceof HashMap == false)
                    continue;
                HashMap info = (HashMap)item;
                if(info.containsKey("userid") == false)
                    continue;
                // Row ids must be String values here, because this cast is unchecked against other
                // types.
                String id = (String)info.get("userid");
                if(id.contentEquals(userId)) {
                    mItemList.remove(item);
                    UserListActivity.this.mItemList.remove(item);
                    break;
                }
            }
            // The activity also notifies after calling this, so the list is redrawn twice.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, not stable ids, so they shift when rows are removed.
            return position;
        }

        public void addAll(List<HashMap> users) {
            // Appends without clearing. parsingItems calls clear first, so each refill replaces
            // the rows.
            mItemList.addAll(users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and caches the child views only for new rows. Recycled rows reuse the
            // holder stored in the view tag.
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

            final Map info = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // A row without "avatar" or "url" throws NPE here. That is caught and logged, so the
            // recycled image view keeps whatever it showed before.
            try {
                String thumbnail = ((Map)info.get("avatar")).get("url").toString();
                // Loading Profile Image
                Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), thumbnail);
            }catch (NullPointerException e){
                e.printStackTrace();
            }

            // String.valueOf shows the text "null" when the map has no "username".
            viewHolder.getView("txt_username", TextView.class).setText(String.valueOf(info.get("username")));

            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);


            // Add-button mode hides the button for existing friends with INVISIBLE, which keeps
            // the row layout aligned. The checkbox is fully removed.
            if(mUserViewType == 0) {

                boolean isFriend = false;
                if(info.containsKey("friend"))
                    isFriend = (boolean)info.get("friend");
                if(isFriend) {
                    viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.INVISIBLE);
                }else {
                    viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.VISIBLE);
                }
                viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
            }else {
                viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
                viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.VISIBLE);
            }

            viewHolder.getView("btn_add", ImageButton.class).setOnClickListener(mAddClicked);
            viewHolder.getView("btn_check", ImageButton.class).setOnClickListener(mCheckClicked);

            // The shared listeners read these tags. The add button gets the row position, used to
            // index the adapter list, and the checkbox gets the row map, which is added to or
            // removed from mSelectedList.
            viewHolder.getView("btn_add", ImageButton.class).setTag(position);
            viewHolder.getView("btn_check", ImageButton.class).setTag(info);

            // The checked look is restored from mSelectedList on every bind, because recycled
            // views would otherwise keep another row's state.
            boolean bSelected = mSelectedList.contains(info);
            viewHolder.getView("btn_check", ImageButton.class).setSelected(bSelected);

            boolean bFavorite = false;
            if(info.containsKey("favorited"))
                bFavorite = (boolean)info.get("favorited");
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(bFavorite ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Once 10 entries are selected, a tap on an unchecked row only shows the limit alert and
         * leaves the check and the selection list unchanged. Otherwise the check and the selection
         * toggle together.
         */
        private View.OnClickListener mCheckClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Constants.MAX_CHAT_USER caps the selection. A tap that would exceed it only
                // shows the alert, while unchecking is always allowed.
                if(mSelectedList.size() >= Constants.MAX_CHAT_USER && !view.isSelected()) {
                    UIUtils.MakeAlert(mContext, mContext.getString(R.string.error_create_chat_max_selection));
                }else {
                    view.setSelected(!view.isSelected());
                    if (view.isSelected())
                        mSelectedList.add(view.getTag());
                    else
                        mSelectedList.remove(view.getTag());

                    Logger.W(Logger.getTag(), "Checker... " + view.isSelected() + " : " +
                            mSelectedList.size() + ", " + mContext);

                    // The context is the activity in this file, so the label and selected id lists
                    // update on every toggle.
                    if(mContext instanceof UserListActivity) {
                        ((UserListActivity) mContext).updateCheckedUser(mSelectedList);
                    }
                }
            }
        };

        private View.OnClickListener mAddClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the row position set in getView, used as an index into the adapter's
                // list. The add request runs only if the row has both "userid" and "username".
                int index = (Integer)view.getTag();
                HashMap info = mItemList.get(index);
                if(info != null && info.containsKey("userid") && info.containsKey("username")) {
                    String userId = info.get("userid").toString();
                    String username = info.get("username").toString();

                    if (mContext instanceof UserListActivity)
                        ((UserListActivity) mContext).addFriendWithUserId(userId, username, index);
                }
            }
        };

        /**
         * Stores a row's child views under string keys. The typed getView uses Class.cast, so
         * asking for the wrong view type throws ClassCastException, and an unknown key returns
         * null.
         */
        private class ViewHolder {
            private Hashtable<String, View> holder = new Hashtable<>();

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }

            public <T> T getView(String k, Class<T> type){
                return type.cast(getView(k));
            }
        }
    }
}
