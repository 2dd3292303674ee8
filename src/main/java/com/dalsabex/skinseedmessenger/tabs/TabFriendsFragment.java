/*
 * Shows a friends list that loads page by page, can be searched, and offers per-user actions from
 * a popup dialog. Each load builds its request on a background thread, calls NetworkManager, and
 * posts the reply to the UI thread through guiThreadHandler. There the page is filtered and
 * sorted, appended to mItemList, and copied into FriendsAdapter. Favorites are requested first.
 * When the server answers with the cursor "continue", paging restarts for the remaining friends.
 * The fields frontCursor, bFavoriteQuery, isLoading, loadSerial and isEndOfFriends carry this
 * paging state between calls. InitUI must run in onActivityCreated before any refresh, because the
 * adapter is created there.
 */
package com.dalsabex.skinseedmessenger.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.utils.ActivityResultBus;
import com.dalsabex.skinseedmessenger.utils.ActivityResultEvent;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.squareup.otto.Subscribe;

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
 * Friends tab: lists friends and handles favorite, block, report and removal.
 */
public class TabFriendsFragment extends Fragment {
    /**
     * Receives the URI passed to onButtonPressed. It is cleared in onDetach, and onButtonPressed
     * does nothing while it is null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Static, so every instance of this fragment shares it. If it holds a user id when the info
     * dialog closes, that friend is removed on a background thread. It goes back to null only
     * after a successful removal, so after a failure the same id is tried again on the next dialog
     * close.
     */
    private static String mRemoveFriendIdWhenDialogClosed;
    /**
     * Key under which a SendBird channel handler is removed in onPause.
     */
    private static final String identifier = "TabFriendsFragment";

    // friend item list
    private ArrayList<HashMap> mItemList;
    /**
     * Hosts the friends adapter. It is also handed to AdsManager, which loads an ad adapter for it
     * in onResume and destroys it in onDestroy.
     */
    private ListView mListView;
    /**
     * Keeps its own list of rows. parsingItems and removeUserWithId rebuild it from mItemList each
     * time, so mItemList is the master list and the adapter is a copy of it.
     */
    private FriendsAdapter mAdapter;
    /**
     * Hidden in InitUI. checkEmpty later finds the same view by id again and toggles it.
     */
    private TextView mEmptyMessage;
    /**
     * showLoadMore and hideLoadMore touch this footer only when it is non-null.
     */
    private View mLoadMoreFooter;
    /**
     * Taken from getContext in InitUI. Dialogs, toasts and intents are built with it.
     */
    private Context mContext;
    /**
     * onScroll enables pull-to-refresh only at the top of the list, and each load response stops
     * its spinner.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onViewCreated with no looper argument, so it is bound to the main thread's
     * looper. Every network callback in this file posts its UI work through it, and onDetach drops
     * whatever is still queued.
     */
    private Handler guiThreadHandler;

    // Search
    private String keyword;
    /**
     * Cursor returned by the last successful page, sent as front_cursor. The value "continue" ends
     * the favorites phase. It is replaced with null and bFavoriteQuery is turned off, so the next
     * request starts the non-favorite friends from their first page.
     */
    private String frontCursor;
    /**
     * Submitting runs mSearchAction. setEditMode disables the bar while edit mode is on.
     */
    private EditText mSearchBar;
    /**
     * Created on first use by showProgress or hideProgress on the UI thread, and it cannot be
     * cancelled by the user. It is reused by every operation, so one hide dismisses it no matter
     * which call showed it.
     */
    private ProgressDialog mProgressBar;
    /**
     * Mirrors the adapter's edit flag. getEditMode reads it.
     */
    private boolean bEditMode;
    /**
     * Its tag holds the current edit state as a Boolean. Each click flips the tag, and setEditMode
     * keeps it in step.
     */
    private Button mEditButton;
    /**
     * True during the favorites phase, when favorite_query=true is sent. It is set back to true by
     * search, refresh and InitUI, and turned off once the server returns the cursor "continue".
     */
    private boolean bFavoriteQuery;
    private int selectedScopeIdx;

    /**
     * Makes sure setMenuVisibility triggers the initial refresh only once for this instance.
     */
    private boolean bInitLoaded;
    /**
     * Set right after InitUI. Until then onResume, setMenuVisibility and onScroll leave the list
     * alone, because the views and the adapter do not exist yet.
     */
    private boolean bInitialized;

    private boolean isLoading;
    /**
     * Counts the loads started. A response whose load is no longer the latest is ignored.
     */
    private int loadSerial;
    /**
     * Set when a page comes back empty or with a null cursor, which stops scroll-triggered loads.
     * Refresh and search clear it. The favorites-to-friends handover also clears it, so paging
     * goes on into the second phase.
     */
    private boolean isEndOfFriends;

    /**
     * TabFriendsFragment Subscriber.
     */
    private Object mActivityResultSubscriber = new Object() {
        // Otto calls this for each ActivityResultEvent posted while the subscriber is registered,
        // which is between onStart and onStop. The event is forwarded to onActivityResult, so a
        // result that arrives through the bus is handled the same way as one delivered directly.
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            final int requestCode = event.getRequestCode();
            final int resultCode = event.getResultCode();
            final Intent data = event.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * A new search resets the cursor, the end flag and both lists, then loads the first page for
     * the keyword; a page still in flight is ignored when it arrives.
     * Returning false lets the editor's default action handling continue.
     */
    private TextView.OnEditorActionListener mSearchAction = new TextView.OnEditorActionListener() {
        // actionId and event are never checked, so any editor action from the bar starts a search
        // with whatever text it holds.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            keyword = v.getText().toString();
            frontCursor = null;
            bFavoriteQuery = true;
            isEndOfFriends = false;
            isLoading = false;
            Logger.W(Logger.getTag(), "Search  : " + keyword);
            mItemList.clear();
            mAdapter.clear();
            loadNextFriends();
            //clear focus and soft keyboard hide
            Helper.hideKeyboard(getActivity());
            // Clearing focus also fires the focus listener from InitUI, which shows the host's add
            // button again.
            mSearchBar.clearFocus();
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must exist before any load, progress or toast call, since all of them post through it.
        // onViewCreated runs before onActivityCreated, where InitUI makes loads possible.
        guiThreadHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so bus results reach this fragment only while it
        // is started.
        ActivityResultBus.getInstance().register(mActivityResultSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityResultBus.getInstance().unregister(mActivityResultSubscriber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result..." + data + ", " + requestCode);
        // Only RESULT_OK together with RESULT_CODE_REFRESH_TAB_FRIEND reloads the list. Any other
        // request code or result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.RESULT_CODE_REFRESH_TAB_FRIEND:
                    onItemRefresh();
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // InitUI runs before bInitialized is set, so code guarded by that flag never sees null
        // views or a null adapter.
        InitUI();
        bInitialized = true;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Drops every pending runnable: progress changes, list updates and toasts queued by
        // network callbacks. None of them then run against a detached fragment.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Closes a spinner that is still showing, so the dialog does not outlive the fragment.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
        // Releases the ad adapter that onResume loaded for the same list.
        AdsManager.getInstance().destroyMoPubAdapter(mListView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        SendBird.removeChannelHandler(identifier);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume, on every resume, including the first one before the fragment
        // is initialized.
        AdsManager.getInstance().loadMoPubAdapter(mListView);
        super.onResume();
        // Nothing happens here until InitUI has run. A pending global refresh request wins, and
        // the flag is cleared after the reload starts. Otherwise a fully loaded list is only
        // redrawn, and an unfinished one is emptied and asked for its next page.
        if (bInitialized) {
            if (Constants.NEED_REFRESH_FRIEND) {
                Logger.W(Logger.getTag(), "Need Refresh Friend..");
                onItemRefresh();
                Constants.NEED_REFRESH_FRIEND = false;
            } else {
                if (isEndOfFriends) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (mAdapter != null) {
                        // Clearing the adapter does not lose rows already loaded. They stay in
                        // mItemList, and the next response rebuilds the adapter from mItemList
                        // plus the new page. If a load is already in flight, loadNextFriends drops
                        // this call, and the list stays blank until that earlier response rebuilds
                        // it.
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();

                        loadNextFriends();
                    }
                }
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Acts only on the first time the fragment becomes visible after initialization. Later
        // visibility changes do nothing here. If the fragment becomes visible before
        // onActivityCreated, this does not load, and the first load then comes from onResume
        // instead.
        if (visible && bInitialized && !bInitLoaded) {
            bInitLoaded = true;
            onItemRefresh();
        }
    }

    /**
     * Listener for interactions in this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Init UI components.
     */
    void InitUI() {
        mContext = this.getContext();
        // Without a root view nothing is bound and mAdapter stays unset.
        if (getView() != null) {
            mEmptyMessage = ((TextView) getView().findViewById(R.id.empty_message));
            mEmptyMessage.setVisibility(View.GONE);
            mSwipeRefreshLayout = ((SwipeRefreshLayout) getView().findViewById(R.id.refresh));
            mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
            mSearchBar = ((EditText) getView().findViewById(R.id.search_bar));
            mSearchBar.setOnEditorActionListener(mSearchAction);
            // Hides the host activity's add button while the search bar has focus and shows it
            // again when focus leaves. Hosts other than MainActivity are left alone.
            mSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.W(Logger.getTag(), "Focus on...." + hasFocus + "...." + getActivity());
                    if (!hasFocus) {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).showAddButton();
                        }
                    } else {
                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).hideAddButton();
                        }
                    }
                }
            });
            // Clears the text and hides the keyboard.
            getView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchBar.setText("");
                    Helper.hideKeyboard(getActivity());
                    mSearchBar.clearFocus();
                    // Reloads only if a keyword has been applied. After a refresh, keyword is
                    // null, so cancelling without a search just closes the keyboard.
                    if (keyword != null) {
                        onItemRefresh();
                    }
                }
            });

            InitActionBar(getView());

            // The first request after InitUI asks for favorites.
            bFavoriteQuery = true;
            // Creates mAdapter. It must run before onItemRefresh or setEditMode is called.
            InitComponent(getView());
        }
    }

    /**
     * Init Action bar.
     *
     * @param rootView
     */
    void InitActionBar(View rootView) {
        mEditButton = (Button) rootView.findViewById(R.id.btn_right);
        // Seeds the tag with Boolean false, because the click handler unboxes it and needs a
        // non-null value.
        mEditButton.setTag(false);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the adapter holds no rows.
                if (!(mAdapter != null && mAdapter.getCount() == 0)) {
                    boolean bEditMode = (boolean) v.getTag();
                    v.setTag(!bEditMode);
                    setEditMode(!bEditMode);
                }
            }
        });
    }

    /**
     * Init Components.
     *
     * @param rootView
     */
    @SuppressLint("ClickableViewAccessibility")
    void InitComponent(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.friend_list);
        // Only ACTION_DOWN hides the keyboard.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hide keyboard when list view touched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Helper.hideKeyboard(getActivity());
                    mSearchBar.clearFocus();
                }
                // Returning false leaves the event to the list, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the list's current adapter rather than mAdapter, and any
                // row that is not a HashMap is ignored.
                if (mListView.getAdapter().getItem(position) instanceof HashMap) {
                    Logger.W(Logger.getTag(), "MoPub Event :: " + mListView.getAdapter().getItem(position));
                    HashMap info = (HashMap) (mListView.getAdapter().getItem(position));
                    OpenFriendInfoDialog(info);
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Ignore
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (bInitialized) {
                    // Pull-to-refresh is enabled only when the first row is exactly at the top. A
                    // downward swipe in mid-list therefore scrolls instead of refreshing.
                    if (view.getChildAt(0) != null) {
                        mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
                    }

                    // Prefetch starts once the visible rows reach 80% of the total. With 20 rows
                    // the threshold is 16: a first visible row of 10 with 8 visible gives 18,
                    // which is at least 16, so the next page is requested. With 0 rows the
                    // threshold is 0 and every call qualifies.
                    int startScrollPosition = (int) (0.8f * totalItemCount);
                    if (firstVisibleItem + visibleItemCount >= startScrollPosition) {
                        // onScroll fires many times in a row. loadNextFriends drops calls while
                        // isLoading is set, so only one request runs, though the footer is asked
                        // to show each time.
                        if (!isEndOfFriends) {
                            showLoadMore();
                            loadNextFriends();
                        }
                    }
                }
            }
        });

        // Built with the host activity as context and this fragment as owner, so its delete button
        // can call back into removeFriendWithId.
        mAdapter = new FriendsAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner shows at once.
            showProgress();
            // After one second the refresh indicator is held on and the list reloaded. The load
            // response turns the indicator off again.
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
     * Builds the user info dialog and shows it.
     * Set data, listener, and request
     *
     * @param info user info which is displayed at dialog
     */
    @SuppressLint("InflateParams")
    private void OpenFriendInfoDialog(HashMap info) {
        // A null row opens nothing.
        if (info == null) {
            return;
        }

        final Dialog dialog = new Dialog(mContext);
        // requestFeature has to come before setContentView, because Android rejects window
        // features requested after content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(
                LayoutInflater.from(mContext).inflate(R.layout.dialog_user_info, null)
        );


        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Fixed dialog size of 255 by 270 dp, converted to pixels for the current screen density.
        wlp.width = ResolutionUtils.dpToPx(255);
        wlp.height = ResolutionUtils.dpToPx(270);
        window.setAttributes(wlp);

        dialog.setCancelable(true);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One listener serves every control in the dialog and dispatches on the clicked
                // view's id.
                switch (v.getId()) {
                    case R.id.btn_chat:
                        Logger.W(Logger.getTag(), "Clicked chat");
                        // The dialog is dismissed before the channel request, so its dismiss
                        // listener runs first.
                        dialog.dismiss();
                        newChatWithId(info.get("userid").toString());
                        break;

                    // Does nothing; the add row is hidden further down.
                    case R.id.btn_add:
                        break;

                    case R.id.btn_block:
                        // The block row's tag holds the user's current blocked state. See the
                        // trace where it is seeded.
                        boolean isBlocked = (boolean) v.getTag();
                        blockUserWithId(isBlocked, info.get("userid").toString(), v);
                        break;

                    case R.id.btn_report:
                        String userid = info.get("userid").toString();
                        reportUserWithId(userid);
                        break;

                    case R.id.img_favorite:
                        // The favorite button's tag holds the current favorite state.
                        // favoriteWithId flips it on success.
                        boolean isFavorited = (boolean) v.getTag();
                        favoriteWithId(isFavorited, info.get("userid").toString(), v);
                        break;

                    case R.id.img_link:
                    	// Opens this user's profile in an external companion app if one is
                    	// installed, otherwise offers a store page.
                    	openSkinseed(info.get("userid").toString(), info.get("username").toString());
                    
                    	// The dialog closes after the attempt even if a store prompt was shown
                    	// instead.
                    	dialog.dismiss();
                        break;
                        
                    case R.id.img_btn_cancel:
                        dialog.dismiss();
                        break;
                }
            }
        };

        Logger.W(Logger.getTag(), "Info : " + info);

        ImageView imageProfile = (ImageView) dialog.findViewById(R.id.img_profile);
        TextView textUsername = (TextView) dialog.findViewById(R.id.txt_username);

        ImageButton imageFavorite = (ImageButton) dialog.findViewById(R.id.img_favorite);
        ImageButton imageLink = (ImageButton) dialog.findViewById(R.id.img_link);
        
        LinearLayout chat = (LinearLayout) dialog.findViewById(R.id.btn_chat);
        LinearLayout add = (LinearLayout) dialog.findViewById(R.id.btn_add);
        LinearLayout block = (LinearLayout) dialog.findViewById(R.id.btn_block);
        LinearLayout report = (LinearLayout) dialog.findViewById(R.id.btn_report);

        // Requires an avatar map with a url entry in the row.
        Helper.displayUrlImage(imageProfile, ((Map) info.get("avatar")).get("url").toString());
        textUsername.setText(info.get("username").toString());

        boolean isFavorite;
        // A missing favorited key counts as not favorited.
        if (info.containsKey("favorited")) {
            isFavorite = (boolean) info.get("favorited");
        } else {
            isFavorite = false;
        }
        // Selected drives the icon's drawable state, and the tag is what the click handler reads
        // back.
        imageFavorite.setSelected(isFavorite);
        imageFavorite.setTag(isFavorite);

        // The add action does not apply to someone who is already a friend.
        add.setVisibility(View.GONE);

        // A missing blocked key counts as not blocked.
        boolean isBlocked;
        if (info.containsKey("blocked")) {
            isBlocked = (boolean) info.get("blocked");
        } else {
            isBlocked = false;
        }

        // The tag is seeded with the inverse because blockButtonUpdate flips it. For a user who is
        // not blocked the tag becomes true. blockButtonUpdate then deselects the children, shows
        // the block label and stores false, the real state. A click passes false, so the block
        // path runs, and on success the update selects the children, shows unblock and stores
        // true.
        block.setTag(!isBlocked);
        blockButtonUpdate(block);

        // Set OnClick listeners
        // View type
        imageFavorite.setOnClickListener(clickListener);
        imageLink.setOnClickListener(clickListener);
        
        // buttons
        chat.setOnClickListener(clickListener);
        add.setOnClickListener(clickListener);
        block.setOnClickListener(clickListener);
        report.setOnClickListener(clickListener);

        // The close button is looked up directly because it needs no field.
        dialog.findViewById(R.id.img_btn_cancel).setOnClickListener(clickListener);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every close, however the dialog was dismissed. It only acts when an id
                // is pending.
                if (mRemoveFriendIdWhenDialogClosed != null) {
                    // The removal is started off the main thread, and its result is posted back
                    // through guiThreadHandler.
                    new Thread() {
                        @Override
                        public void run() {
                            NetworkManager.getInstance().removeFriendWithUserId(
                                    mRemoveFriendIdWhenDialogClosed,
                                    new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // hideProgress dismisses the shared spinner whether
                                                    // or not this path showed it.
                                                    hideProgress();

                                                    if (!bSuccess) {
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                    } else {
                                                        onItemRefresh();
                                                        // Cleared only after success, so a failed removal
                                                        // stays pending for the next dialog.
                                                        mRemoveFriendIdWhenDialogClosed = null;
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    }.start();
                }
            }
        });

        // Shown only after every listener is attached.
        dialog.show();
    }


    /**
     * Getter of edit mode.
     *
     * @return editable state
     */
    public boolean getEditMode() {
        return bEditMode;
    }

    /**
     * Setter of edit mode.
     * <p>
     * When edit mode is changed, display of friends is changed.
     *
     * @param bEditMode editable state
     */
    public void setEditMode(boolean bEditMode) {
        // on edit mode things
        this.bEditMode = bEditMode;
        // The adapter redraws at once, showing or hiding each row's delete button.
        mAdapter.setEditMode(bEditMode);

        if (mEditButton != null) {
            // Keeps the button's tag in step when edit mode is changed from outside the button's
            // own click handler.
            mEditButton.setTag(bEditMode);
            if (bEditMode) {
                mEditButton.setText(getString(R.string.action_done));
            } else {
                mEditButton.setText(getString(R.string.action_edit));
            }
        }

        // No search can start while rows are being deleted.
        mSearchBar.setEnabled(!bEditMode);

        // Tells the host activity, when it is MainActivity, that the friends tab entered or left
        // edit mode.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setFriendInEditMode(bEditMode);
        }
    }

    private void reportUserWithId(String userId) {
        if (userId != null) {
            // A HashMap is Serializable, so it travels as a Serializable extra for the report
            // screen to read back.
            HashMap data = new HashMap();
            data.put("user_id", userId);
            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("EXTRA_TYPE", "user");
            intent.putExtra("EXTRA_DATA", data);
            mContext.startActivity(intent);
        }
    }

    private void newChatWithId(String userId) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(userId);
        // The true flag asks SendBird for a distinct channel, so an existing channel with the same
        // members is returned rather than a new one being created.
        GroupChannel.createChannelWithUserIds(ids, true, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                // The SendBird callback may arrive off the main thread, so the alert or navigation
                // is posted to the UI thread.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            UIUtils.MakeAlert(mContext, e.getMessage());
                        } else {
                            Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("channel_url", groupChannel.getUrl());
                            // Started through the activity, so the result with
                            // RESULT_CODE_REFRESH_TAB_CHAT goes to the activity rather than to
                            // this fragment.
                            getActivity().startActivityForResult(intent, Constants.RESULT_CODE_REFRESH_TAB_CHAT);

                            // Then asks the host to change to page 1.
                            if (mContext instanceof MainActivity) {
                                ((MainActivity) mContext).setPageChange(1);
                            }
                        }
                    }
                });
            }
        });
    }

    private void favoriteWithId(final boolean isFavorited, final String userId, final View button) {
        // Shows the spinner before the thread starts; every completion path below hides it.
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // isFavorited is the current state: false sends a favorite request, true sends an
                // unfavorite request.
                if (!isFavorited) {
                    NetworkManager.getInstance().setFriendFavoriteWithUserId(
                            userId, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(final boolean bSuccess, String cursor, final Object object) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reply can arrive after the fragment is detached.
                                            // Returning here skips getString and the list work,
                                            // which need an attached fragment.
                                            if (!isAdded()) {
                                                return; // the screen has gone meanwhile
                                            }
                                            hideProgress();
                                            if (!bSuccess) {
                                                UIUtils.MakeNetworkAlert(mContext, (JSONObject) object);
                                            } else {
                                                // Reloads so the row moves into or out of the
                                                // favorites group and its star updates.
                                                onItemRefresh();
                                                Toast.makeText(mContext, getString(R.string.toast_user_favorited), Toast.LENGTH_SHORT).show();
                                                // Flips the open dialog's button to the new state
                                                // and stores it in the tag, so a second click sends
                                                // the opposite request.
                                                button.setSelected(!isFavorited);
                                                button.setTag(!isFavorited);
                                            }

                                        }
                                    });
                            }
                        });
                } else {
                    NetworkManager.getInstance().setFriendUnfavoriteWithUserId(
                            userId, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(final boolean bSuccess, String cursor, final Object object) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded()) {
                                                return; // the screen has gone meanwhile
                                            }
                                            hideProgress();
                                            if (!bSuccess) {
                                                UIUtils.MakeNetworkAlert(mContext, (JSONObject) object);
                                            } else {
                                                onItemRefresh();
                                                Toast.makeText(mContext, getString(R.string.toast_user_unfavorited), Toast.LENGTH_SHORT).show();
                                                button.setSelected(!isFavorited);
                                                button.setTag(!isFavorited);
                                            }
                                        }
                                    });
                            }
                        });
                }
            }
        }.start();
    }

    private void openSkinseed(String userid, String username) {
    	// Candidate package names are tried in order, and the first one installed is used.
    	String[] packageNames = {
                "com.dalsabex.skinseed", "com.dalsabex.skinseedforamazonfree",
                "com.dalsabex.skinseedforamazon.underground"
        };
        
        String existPackageName = null;
        for (String packageName : packageNames) {
            if (Application.isPackageExisted(mContext, packageName)) {
                existPackageName = packageName;
                break;
            }
        }

        if (existPackageName != null) {
            try {
                Intent intent = new Intent();
                // An implicit intent: the action is the package name plus ".PROFILE", with a
                // custom MIME type and the user id, name and a view type as extras.
                intent.setAction(existPackageName + ".PROFILE");
            	intent.putExtra("EXTRA_USER_ID", userid);
            	intent.putExtra("EXTRA_USER_NAME", username);
            	intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                showNotFoundActivityDialog(true, existPackageName);
            }
        } else {
            // No candidate is installed, so the prompt offers the default package.
            showNotFoundActivityDialog(false, null);
        }
    }

    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName) {
        String message = getString(R.string.dialog_not_found_skinseed);

        // Only the message differs between the two cases; both dialogs offer the same store link.
        if (bOldVersion) {
            message = getString(R.string.dialog_old_version_skinseed);
        }

        new MaterialDialog.Builder(mContext)
                .content(message)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A null packageName makes openMarket fall back to its default package.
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
                })
                .show();
    }

    private void openMarket(String packageName) {
        // Default target when the caller passes null.
        String appPackageName = "com.dalsabex.skinseed";

        if (packageName != null) {
            appPackageName = packageName;
        }

        // Packages whose name contains "underground" get no store link, and the method returns
        // without starting anything.
        if (!appPackageName.contains("underground")) {
            // Names containing "amazon" try the Amazon Appstore app scheme first and fall back to
            // its web page when no app handles that scheme.
            if (appPackageName.contains("amazon")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
                }
            } else {
                // Every other name tries the Play Store app scheme and falls back to the Play web
                // page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        }
    }

    private void blockUserWithId(final boolean isBlocked, final String userId, final View button) {
        // Both paths below end in hideProgress, on failure and on success.
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // isBlocked is the current state. When it is true the user is unblocked in
                // SendBird first, and the server call is made only if SendBird succeeded.
                if (isBlocked) {
                    // Unblocking process
                    SendBird.unblockUserWithUserId(userId, new SendBird.UserUnblockHandler() {
                        @Override
                        public void onUnblocked(final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        // On the unblock path the spinner stays up through the
                                        // server call and is hidden only on an error here or after
                                        // the server replies.
                                        hideProgress();
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                    } else {
                                        NetworkManager.getInstance().setFriendUnblockWithUserId(
                                                userId, new NetworkManager.OnCompleteListener() {
                                                    @Override
                                                    public void onComplete(final boolean bSuccess, String cursor, final Object object) {
                                                        guiThreadHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isAdded()) {
                                                                    return; // the screen has gone meanwhile
                                                                }
                                                                hideProgress();
                                                                if (!bSuccess) {
                                                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) object);
                                                                } else {
                                                                    onItemRefresh();
                                                                    Toast.makeText(mContext, getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();
                                                                    // Flips the row's label, selection and tag to match
                                                                    // the new state.
                                                                    blockButtonUpdate(button);
                                                                }
                                                            }
                                                        });

                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Blocking process
                    SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                        @Override
                        public void onBlocked(User user, final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // On the block path the spinner is hidden as soon as SendBird
                                    // answers, before the server call, so no spinner shows while
                                    // the server request runs.
                                    hideProgress();
                                    if (e != null) {
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                    } else {
                                        NetworkManager.getInstance().setFriendBlockWithUserId(
                                                userId, new NetworkManager.OnCompleteListener() {
                                                    @Override
                                                    public void onComplete(final boolean bSuccess, String cursor, final Object object) {
                                                        guiThreadHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!isAdded()) {
                                                                    return; // the screen has gone meanwhile
                                                                }
                                                                hideProgress();
                                                                if (!bSuccess) {
                                                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) object);
                                                                } else {
                                                                    // After the reload, parsingItems drops rows flagged
                                                                    // blocked, so the user leaves the list if the server
                                                                    // now reports them blocked.
                                                                    onItemRefresh();
                                                                    Toast.makeText(mContext, getString(R.string.toast_user_blocked), Toast.LENGTH_SHORT).show();
                                                                    blockButtonUpdate(button);
                                                                }
                                                            }
                                                        });

                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }.start();
    }


    private void blockButtonUpdate(View button) {
        LinearLayout layout = (LinearLayout) button;
        // The tag must be a Boolean. Each call flips it, so calls must match real state changes or
        // the label and the next request will invert.
        boolean isBlocked = (boolean) button.getTag();
        View view;
        for (int i = 0; i < layout.getChildCount(); i++) {
            view = layout.getChildAt(i);
            // Every child is marked selected when the tag was false, which drives the row's
            // blocked look.
            view.setSelected(!isBlocked);
            if (view instanceof TextView) {
                if (!isBlocked) {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_unblock));
                } else {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_block));
                }
            }
        }

        button.setTag(!isBlocked);
    }

    /**
     * Resets every paging input: no keyword, no cursor, favorites phase first, not at end. It then
     * loads from the first page; a page still in flight is ignored when it arrives. The adapter
     * must already exist.
     */
    private void onItemRefresh() {
        keyword = null;
        frontCursor = null;
        bFavoriteQuery = true;

        // mItemList is created here or in parsingItems, whichever runs first.
        if (mItemList != null) {
            mItemList.clear();
        } else {
            mItemList = new ArrayList<>();
        }

        isEndOfFriends = false;
        isLoading = false;
        // The old rows vanish immediately, before the first page returns.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        loadNextFriends();
    }

    private void showProgress() {
        // Posted, so background threads can call it too. Because the same handler queues every
        // show and hide, they take effect in the order they were called.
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

    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Creates the dialog if none exists yet, so the dismiss below always has an object
                // to act on.
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.dismiss();
            }
        });
    }

    private void showLoadMore() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadMoreFooter != null) {
                    mLoadMoreFooter.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideLoadMore() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadMoreFooter != null) {
                    // INVISIBLE keeps the footer's space in the layout, unlike GONE.
                    mLoadMoreFooter.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void checkEmpty() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // By the time this runs the view may be gone, and then nothing is changed.
                if (getView() != null) {
                    // The message depends on mItemList, not the adapter, since the adapter is
                    // rebuilt from it.
                    if (mItemList.size() == 0) {
                        getView().findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.empty_message).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    // Load more friends function.
    private void loadNextFriends() {

        // isLoading is set here and cleared on the UI thread when the response arrives. Extra
        // calls from scroll events or onResume are dropped while a page is in flight. A search or
        // refresh clears it, so its load starts and the older response is ignored.
        if (!isLoading) {
            isLoading = true;
            // Each load takes a new serial. If load 3 is in flight and a search starts load 4,
            // load 3's reply returns early without touching isLoading, the cursor or the lists.
            final int serial = ++loadSerial;
            showProgress();
            // The request parameters are read and built on this background thread, and the reply
            // is handled on the UI thread.
            new Thread() {
                @Override
                public void run() {
                    HashMap param = new HashMap();
                    // Same handover as in the response handler, applied if the cursor still holds
                    // "continue" when a request is built.
                    if (frontCursor != null && frontCursor.contentEquals("continue")) {
                        frontCursor = null;
                        bFavoriteQuery = false;
                    }
                    // Example: just after a refresh, with no keyword and the favorites phase on,
                    // only favorite_query=true is sent. With the search text bob, keyword=bob is
                    // sent as well. After the handover nothing is sent, which asks for the first
                    // page of all other friends.
                    if (frontCursor != null) {
                        param.put("front_cursor", frontCursor);
                    }
                    if (keyword != null) {
                        param.put("keyword", keyword);
                    }
                    // The flag is sent only when true. When off, the key is omitted rather than
                    // sent as false.
                    if (bFavoriteQuery) {
                        param.put("favorite_query", bFavoriteQuery);
                    }
                    Logger.W(Logger.getTag(), "Load Next Friends " + param);
                    // The completion may arrive on any thread, so all handling is posted to
                    // guiThreadHandler.
                    NetworkManager.getInstance().getCurrentFriendsWithParameters(param, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final String cursor, final Object data) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A reply from a superseded load is dropped here. Its
                                    // isLoading was already cleared by the search or refresh that
                                    // started the newer load.
                                    if (serial != loadSerial) {
                                        return;
                                    }
                                    isLoading = false;

                                    hideProgress();
                                    hideLoadMore();

                                    // Turns off the pull-to-refresh indicator if this load came
                                    // from a swipe.
                                    if (mSwipeRefreshLayout.isRefreshing()) {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                    //Connection Failed UI MSG
                                    if (!bSuccess) {
                                        // On failure the payload is expected to be a JSONObject
                                        // describing the error, and paging state is left as it
                                        // was.
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) data);
                                    } else {
                                        try {
                                            // A successful reply that is not a JSONArray changes
                                            // no paging state and only updates the empty message.
                                            if (data instanceof JSONArray) {
                                                List datas = JsonHelper.toList((JSONArray) data);
                                                // The rows are merged before the cursor is stored.
                                                parsingItems(datas);
                                                frontCursor = cursor;

                                                // An empty page, or a non-empty page with no cursor,
                                                // marks the end of the current phase.
                                                if (datas.size() == 0) {
                                                    isEndOfFriends = true;
                                                } else {
                                                    if (cursor == null) {
                                                        // no more results check.
                                                        isEndOfFriends = true;
                                                    }
                                                }

                                                // Example: a favorites page of 3 rows with cursor
                                                // "continue". The 3 rows are appended, the cursor
                                                // becomes null, favorites are turned off and the end
                                                // flag is cleared. The next scroll or onResume then
                                                // loads page one of the other friends. An empty
                                                // favorites page with "continue" also clears the end
                                                // flag it just set.
                                                if (frontCursor != null && frontCursor.contentEquals("continue")) {
                                                    frontCursor = null;
                                                    bFavoriteQuery = false;
                                                    isEndOfFriends = false;
                                                }
                                            }

                                            // Runs after every successful reply, array or not.
                                            checkEmpty();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                        }
                    });
                }
            }.start();
        }
    }

    private void parsingItems(List list) {
        ArrayList tmp = new ArrayList();
        for (Object info : list) {
            // Entries that are not maps are skipped.
            if (info instanceof HashMap) {
                // Copied, so the header key is written into a new map rather than into the
                // converted source map.
                HashMap item = new HashMap((HashMap) info);
                // Rows flagged blocked never reach the list.
                if (item.containsKey("blocked") && (boolean) item.get("blocked")) {
                    continue;
                }
                // header is 1 for favorites and 0 otherwise. The adapter shows the friends header
                // on the first row where this drops from 1 to 0.
                if (item.containsKey("favorited") && (boolean) item.get("favorited")) {
                    item.put("header", 1);
                } else {
                    item.put("header", 0);
                }
                tmp.add(item);
            }
        }

        if (mItemList == null) {
            mItemList = new ArrayList<>();
        }

        // Only this page is sorted. Favorites stay first across the whole list because the
        // favorites phase is fetched before the others and pages are only appended.
        tmp = sortItems(tmp);

        mItemList.addAll(tmp);

        // The adapter is refilled from the whole of mItemList on each page, not just the new rows.
        mAdapter.clear();
        mAdapter.addAll(mItemList);
        mAdapter.notifyDataSetChanged();
    }

    // Favorited friends come first.
    private ArrayList sortItems(ArrayList itemList) {
        // Collections.sort is stable, so rows with the same favorite state keep the order the
        // server sent.
        Collections.sort(itemList, new Comparator<HashMap>() {
            @Override
            public int compare(HashMap o1, HashMap o2) {
                // Stays 0 when a favorited value is null, since unboxing throws and the catch
                // leaves the pair equal.
                int result = 0;
                try {
                    // If o1 is favorited and o2 is not, the result is 0 - 1 = -1, so o1 sorts
                    // first. Two favorites give 1 - 1 = 0.
                    result = ((o2.containsKey("favorited") ? ((boolean) o2.get("favorited")) : false) ? 1 : 0) -
                            ((o1.containsKey("favorited") ? ((boolean) o1.get("favorited")) : false) ? 1 : 0);
                } catch (NullPointerException e) {
                    // do nothing
                }
                return result;
            }
        });

        return itemList;
    }

    private void OpenRemoveFriendDialog(final String userid) {
        // A confirmation offering removal together with blocking, or cancel.
        new MaterialDialog.Builder(mContext)
                .title(mContext.getString(R.string.dialog_remove_friend_title))
                .content(mContext.getString(R.string.dialog_remove_friend_content))

                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.dialog_remove_with_block)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The dialog closes first, then the removal runs with blocking enabled.
                        removeFriendWithId(userid, true);
                    }
                })

                .negativeColorRes(R.color.slate)
                .negativeText(R.string.dialog_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void removeFriendWithId(final String userid, final boolean block) {
        // Every completion path below ends in hideProgress, directly or through removeUserWithId.
        showProgress();
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().removeFriendWithUserId(userid, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object object) {
                        if (!bSuccess) {
                            hideProgress();
                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) object);
                        } else {
                            // With block set, the SendBird block is attempted after the server
                            // removal succeeds. A block failure is only logged, and the row is
                            // still removed locally.
                            if (block) {
                                SendBird.blockUserWithUserId(userid, new SendBird.UserBlockHandler() {
                                    @Override
                                    public void onBlocked(User user, final SendBirdException e) {
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (e != null) {
                                                    Logger.W(Logger.getTag(), "Block user Failed...... " + e.getLocalizedMessage());
                                                }
                                                // The removal is applied locally whether or not the
                                                // block succeeded.
                                                removeUserWithId(userid);
                                            }
                                        });

                                    }
                                });
                            } else {
                                // The path used by the adapter's delete button, which passes
                                // false.
                                removeUserWithId(userid);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void removeUserWithId(final String userid) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A reply after detach changes nothing, since getString and the toast need an
                // attached fragment.
                if (!isAdded()) {
                    return; // the screen has gone meanwhile
                }
                // With no rows loaded only the spinner is hidden; no toast appears.
                if (mItemList == null || mItemList.size() == 0) {
                    hideProgress();
                } else {
                    // The loop walks a copy, so removing from mItemList inside it does not throw
                    // ConcurrentModificationException.
                    ArrayList list = new ArrayList();
                    list.addAll(mItemList);
                    for (Object info : list) {
                        if (info instanceof HashMap) {
                            HashMap item = (HashMap) info;
                            try {
                                // Every row whose userid matches is removed, duplicates included.
                                // No reload follows; only the local lists change.
                                if (item.get("userid").toString().contentEquals(userid)) {
                                    mItemList.remove(info);
                                }
                            } catch (NullPointerException e) {
                                // A row with no userid also throws here and is removed as well.
                                mItemList.remove(info);
                                Logger.W(Logger.getTag(), "INFO :: " + item);
                            }
                        }
                    }

                    // The adapter is rebuilt from the pruned master list.
                    mAdapter.clear();
                    mAdapter.addAll(mItemList);
                    mAdapter.notifyDataSetChanged();

                    Toast.makeText(mContext, getString(R.string.toast_removed), Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Adapter that holds user info
     */
    @SuppressLint("InflateParams")
    public static class FriendsAdapter extends BaseAdapter {

        /**
         * View types
         */
        private static final int TYPE_SECTION = 0;
        private static final int TYPE_ITEM = 1;

        /**
         * Set by the constructor. The delete listener uses it to reach removeFriendWithId.
         */
        Fragment fragment;
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * The adapter's own list, separate from the fragment's mItemList. addAll copies the row
         * references into it.
         */
        private final ArrayList<HashMap> mItemList;
        /**
         * Changed only through setEditMode, which redraws every row.
         */
        private boolean bEditMode;

        /**
         * Constructor
         *
         * @param context   current context
         * @param fragment  owning fragment
         */
        public FriendsAdapter(Context context, Fragment fragment) {
            mContext = context;
            // The inflater is taken from the context's system service.
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            this.fragment = fragment;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        /**
         * Clear item list
         */
        public void clear() {
            // Does not notify the list; callers call notifyDataSetChanged themselves. The same
            // holds for remove and addAll.
            mItemList.clear();
        }


        /**
         * Remove item from with index
         *
         * @param index index to remove
         * @return removed info
         */
        public HashMap remove(int index) {
            return mItemList.remove(index);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable when rows are removed.
            return position;
        }

        /**
         * Add all data from friend list
         *
         * @param friends list of data to add
         */
        public void addAll(List<HashMap> friends) {
            mItemList.addAll(friends);
        }

        public void setEditMode(boolean bEditMode) {
            this.bEditMode = bEditMode;
            // Redraws at once so delete buttons appear or disappear.
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_ITEM;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when none is recycled. Its child views are cached in the
            // ViewHolder stored as the row's tag.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user, parent, false);
                viewHolder.setView("txt_header", convertView.findViewById(R.id.txt_header));
                viewHolder.setView("img_thumbnail", convertView.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_username", convertView.findViewById(R.id.txt_username));
                viewHolder.setView("txt_host", convertView.findViewById(R.id.txt_host));
                viewHolder.setView("btn_add", convertView.findViewById(R.id.btn_add_friend));
                viewHolder.setView("btn_check", convertView.findViewById(R.id.btn_check));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));
                convertView.setTag(viewHolder);
            }

            final Map item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // A missing avatar map or url throws NullPointerException, which is caught and logged
            // so the row still binds.
            try {
                String profileUrl = ((Map) item.get("avatar")).get("url").toString();
                Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            viewHolder.getView("txt_username", TextView.class).setText(String.valueOf(item.get("username")));
            // Each optional part is reset on every bind, because a recycled row keeps whatever
            // state its last item set.
            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);

            boolean bFavorite = false;
            if (item.containsKey("favorited")) {
                bFavorite = (boolean) item.get("favorited");
            }
            // The star shows only for favorites. A missing favorited key counts as not favorited.
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(bFavorite ? View.VISIBLE : View.GONE);

            try {
                // For rows A and B favorited with header 1 and C and D not, with header 0: A gets
                // the favorites header because it is first, C gets the friends header because B is
                // 1 and C is 0, and B and D get none. If the first row is not a favorite, no
                // header shows. A missing header key throws on unboxing, and the catch hides the
                // header.
                if (position == 0 && bFavorite) {
                    viewHolder.getView("txt_header", TextView.class).setVisibility(View.VISIBLE);
                    viewHolder.getView("txt_header", TextView.class).setText(mContext.getString(R.string.header_favorite));
                } else if (position > 0 && (int) getItem(position - 1).get("header") == 1 && (int) item.get("header") == 0) {
                    viewHolder.getView("txt_header", TextView.class).setVisibility(View.VISIBLE);
                    viewHolder.getView("txt_header", TextView.class).setText(mContext.getString(R.string.header_friend));
                } else {
                    viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);
            }

            if (bEditMode) {
                // The row's map is stored in the button's tag so the shared listener knows which
                // friend to remove.
                viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.VISIBLE);
                viewHolder.getView("btn_delete", ImageButton.class).setTag(item);
                viewHolder.getView("btn_delete", ImageButton.class).setOnClickListener(mDeleteFriendClicked);
            } else {
                // The tag is cleared outside edit mode so a recycled button does not keep an old
                // row.
                viewHolder.getView("btn_delete", ImageButton.class).setTag(null);
                viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);
            }

            return convertView;
        }

        private View.OnClickListener mDeleteFriendClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reads the row map that getView stored in the tag. A null tag or a missing
                    // userid throws NullPointerException, which is caught and logged.
                    Map info = (Map) view.getTag();
                    Logger.W(Logger.getTag(), "OnClicked.. " + info);

                    String userid = info.get("userid").toString();

                    // Removes without blocking and without asking for confirmation.
                    if (fragment != null && fragment instanceof TabFriendsFragment) {
                        ((TabFriendsFragment) fragment).removeFriendWithId(userid, false);
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        };


        /**
         * ViewHolder pattern
         */
        private static class ViewHolder {

            /**
             * Child views of one row, keyed by the names used in getView.
             */
            private Hashtable<String, View> holder;

            /**
             * Constructor
             */
            @SuppressLint("UseSparseArrays")
            public ViewHolder() {
                holder = new Hashtable<>();
            }

            /**
             * Set view to holder
             *
             * @param key  key to access view
             * @param view view to put in
             */
            public void setView(String key, View view) {
                holder.put(key, view);
            }

            /**
             * Get view from holder
             *
             * @param key key to get view
             * @return view from holder
             */
            public View getView(String key) {
                // Returns null for a key that was never set.
                return holder.get(key);
            }

            /**
             * Get view from holder and cast it
             *
             * @param key  key to get view
             * @param type cast type. ex) TextView.class
             * @param <T>  target type
             * @return view
             */
            public <T> T getView(String key, Class<T> type) {
                // Class.cast throws ClassCastException when the stored view is not of the
                // requested type, and passes null through unchanged.
                return type.cast(getView(key));
            }
        }
    }

}
