/*
 * Shows a paged, searchable list of open chat channels. Pages come from NetworkManager, are held
 * as HashMaps in SendBirdOpenChannelAdapter, and can be sorted by creation time or by title. Each
 * load runs on a worker thread and posts its result to the UI thread through guiThreadHandler. The
 * fields isLoading and loadSerial let only the newest request apply, and frontCursor and
 * isEndOfChannels drive paging. Refresh, search, tab switch and resume all clear the cursor and
 * the list before calling loadNextChannels. Taps open a channel, with full-room and passcode
 * checks in scope 1. Long presses offer leave, delete or report. Results of started activities
 * arrive through onActivityResult or the ActivityResultBus subscriber.
 */
package com.dalsabex.skinseedmessenger.tabs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.chats.PasscodeActivity;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.utils.ActivityResultBus;
import com.dalsabex.skinseedmessenger.utils.ActivityResultEvent;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;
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

public class TabOpenFragment extends Fragment {

    /**
     * Key under which a SendBird channel handler is removed in onPause, so it must match the key
     * any handler was added with.
     */
    private final static String identifier = "TabOpenFragment";
    private Context mContext;
    /**
     * Otto subscriber object, registered on the shared ActivityResultBus only between onStart and
     * onStop. Events posted while the fragment is stopped are not received through it.
     */
    private Object mActivityResultSubscriber = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultEvent event) {
            int requestCode = event.getRequestCode();
            int resultCode = event.getResultCode();
            Intent data = event.getData();
            // Sends bus events through the same switch as results the framework delivers directly,
            // so both paths behave alike.
            onActivityResult(requestCode, resultCode, data);
        }
    };
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mEmptyMessage;
    private ProgressDialog mProgressBar;
    /**
     * Set only after InitUI and InitSort have built the views and mAdapter. checkAndRefresh,
     * onResume, setMenuVisibility and the scroll listener check it before touching them.
     */
    private boolean bInitialized;
    /**
     * Makes the first visible-menu refresh in setMenuVisibility happen once per fragment instance.
     */
    private boolean bInitLoaded;
    private OnFragmentInteractionListener mListener;
    /**
     * Guard against overlapping channel requests. It is set in loadNextChannels and cleared either
     * by the matching response or by any of the reset paths.
     */
    private boolean isLoading;
    // Counts the loads started. A response whose load is no longer the latest is ignored.
    private int loadSerial;
    /**
     * True once a page came back empty or without a next cursor. It stops scroll-triggered loads
     * and makes onResume keep the current list.
     */
    private boolean isEndOfChannels;
    /**
     * Search text last applied to the request. When null, no "keyword" parameter is sent, and an
     * empty string is still sent as-is.
     */
    private String keyword;
    /**
     * Paging cursor from the previous response, sent as "front_cursor". It is null for the first
     * page.
     */
    private String frontCursor;
    /**
     * 0 is the participants tab and 1 is the all-channels tab. It adds "all"=true to requests and
     * changes click and long-press handling.
     */
    private int selectedScopeIdx;

    private SendBirdOpenChannelAdapter mAdapter;
    private EditText mSearchBar;
    private Button mTabParticipants;
    private Button mTabAll;

    private View.OnClickListener mOnTabClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than mTabParticipants counts as the all tab, so only these two
            // buttons should share this listener.
            if (v == mTabParticipants) {
                tabSelected(0);
            } else {
                tabSelected(1);
            }
        }
    };

    private EditText.OnEditorActionListener mSearchAction = new EditText.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A submitted search restarts paging from page one with the new keyword. Clearing
            // isLoading lets the new load start even if one is in flight, and loadSerial then
            // drops the older reply.
            keyword = v.getText().toString();
            frontCursor = null;
            isEndOfChannels = false;
            isLoading = false;
            Logger.W(utils.Logger.getTag(), "Search  : "+keyword);
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            loadNextChannels();
            Helper.hideKeyboard(getActivity());
            mSearchBar.clearFocus();
            // Returning false leaves the editor action unconsumed, so the framework's default
            // handling still runs after the search starts.
            return false;
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The spinner appears at once, while the list reset itself waits for the delayed
            // runnable below.
            showProgress();
            // Posted with a 1000 ms delay on the refresh layout rather than guiThreadHandler.
            // Because of that, onDetach's removeCallbacksAndMessages does not cancel it.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    // A pull-to-refresh drops any search. The keyword is cleared here because
                    // onItemRefresh keeps it.
                    keyword = null; //초기화
                    mSearchBar.setText("");
                    mSearchBar.clearFocus();
                    Helper.hideKeyboard(getActivity());
                    onItemRefresh();
                    if(mContext instanceof MainActivity)
                        ((MainActivity) mContext).refreshBadge();
                }
            }, 1000);
        }
    };

    /**
     * Sort buttons in index order: 0 is recent and 1 is alphabetical. setSelectedSort relies on
     * this order to highlight the right one.
     */
    private ArrayList mSortViews;
    private int mSelectedSortIdx;
    private View mLoadMoreFooter;
    /**
     * Created in onViewCreated, which runs on the main thread, so runnables posted to it run on
     * the UI thread. Everything that touches views after a network reply goes through it.
     */
    private Handler guiThreadHandler;


    public TabOpenFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_open, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every helper that posts to this handler needs it to exist, so none of them may run
        // before the view is created.
        guiThreadHandler = new Handler();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered in onStart and removed in onStop, so each start pairs with exactly one stop.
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
        Logger.W(utils.Logger.getTag(), "Activity Result..."+data+", "+requestCode);

        // Cancelled or failed results are ignored. requestCode picks the action.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.RESULT_CODE_NEW_OPEN: //오픈챗채널 생성
                    try {
                        // "DATA" is expected to be a serialized HashMap with "channel_url". A null
                        // intent, a missing extra or a missing key all throw NullPointerException
                        // and end in the failure toast below.
                        HashMap info = (HashMap) data.getSerializableExtra("DATA");
                        Logger.W(utils.Logger.getTag(), "DATA " + info);
                        goOpenChannelWithUrl(info.get("channel_url").toString());
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, getString(R.string.toast_create_open_channel_failed), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.RESULT_CODE_CONFIRM_PASSCODE: //Passcode 입력
                    // Sent back by PasscodeActivity after a correct passcode. It carries the URL
                    // that was passed in as CHANNEL_URL from the item click.
                    String channelUrl = data.getStringExtra("CHANNEL_URL");
                    Logger.W(utils.Logger.getTag(), "Passcode Channel URL : " + channelUrl);
                    goOpenChannelWithUrl(channelUrl);
                    break;
                case Constants.RESULT_CODE_REFRESH_TAB_PUBLIC: //채팅을 나간경우
                    // The code used when OpenActivity is started from goOpenChannelWithUrl.
                    // Returning from a channel reloads the list from page one.
                    onItemRefresh();
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: InitUI creates mAdapter through InitComponent, the sort listeners use
        // mAdapter, and bInitialized is raised only after both are done.
        InitUI();
        InitSort(getView());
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
        // Discards pending progress, load-more and network-result runnables, so none of them touch
        // views after detach.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Dismisses a still-visible progress dialog so its window is not left attached when the
        // fragment goes away.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
        AdsManager.getInstance().destroyMoPubAdapter(mListView);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes by identifier, so only a handler added under "TabOpenFragment" is affected.
        SendBird.removeChannelHandler(identifier);
    }

    @Override
    public void onResume() {
        AdsManager.getInstance().loadMoPubAdapter(mListView);
        super.onResume();
        // bInitialized guards mAdapter, which exists only after onActivityCreated. Once the last
        // page has been reached, resuming keeps the current list. Otherwise it reloads from the
        // first page.
        if(bInitialized && !isEndOfChannels) {
            frontCursor = null;
            isLoading = false;
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            Logger.W(utils.Logger.getTag(),"InitTest Open Tab");
            loadNextChannels();
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // The first time the fragment's menu becomes visible after initialisation, it does one
        // full reload. Later visibility changes do nothing here.
        if(visible && bInitialized && !bInitLoaded) {
            bInitLoaded = true;
            onItemRefresh();
        }
    }

    /**
     * 아이템을 새로고침 합니다.
     */
    private void onItemRefresh() {
        Logger.W(utils.Logger.getTag(), "OpenChannel Refresh.......");
        // Restarts paging with an empty list but keeps keyword, so an active search is re-run from
        // page one. Clearing isLoading lets this load start at once, and loadSerial drops any
        // reply still in flight.
        frontCursor = null;
        isEndOfChannels = false;
        isLoading = false;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        loadNextChannels();
    }

    /**
     * 수신된 메시지가 현재 보여지는 목록에 표시되면 새로고침을 진행합니다.
     */
    public void checkAndRefresh(String channelUrl) {
        // Before onActivityCreated there is no adapter to scan, so calls that come in early are
        // ignored.
        if(!bInitialized)
            return;
        /**
         * 참가한 채널에 대해서만 새로고침을 진행한다.
         */
        if(selectedScopeIdx == 0) {

            // Every row whose "channel_url" equals channelUrl gets "has_new" set to true, and
            // getView then shows the new-message marker. In the all tab the list is left
            // untouched.
            for(int i=0; i < mAdapter.getCount(); i++) {
                if(mAdapter.getItem(i) instanceof HashMap) {
                    HashMap info = mAdapter.getItem(i);
                    String chUrl = String.valueOf(info.get("channel_url"));
                    if(chUrl.contentEquals(channelUrl)) {
                        Logger.W(utils.Logger.getTag(), "UPDATE_CHANNEL :: "+info);
                        // Changes the map held by the adapter in place. parsingItems stores
                        // copies, so the parsed JSON list is not changed.
                        info.put("has_new", true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    void InitUI() {
        // mContext is first set here, so dialogs, toasts and the progress dialog that use it rely
        // on onActivityCreated having run.
        mContext = getContext();
        if(getView() !=null) {
            mEmptyMessage = (TextView) getView().findViewById(R.id.empty_message);
            mEmptyMessage.setVisibility(View.GONE);

            mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refresh);
            mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

            mSearchBar = (EditText) getView().findViewById(R.id.search_bar);

            mSearchBar.setOnEditorActionListener(mSearchAction);
            // While the search bar has focus, the host activity's add button is hidden, and it is
            // shown again when focus leaves. Nothing happens if the host is not MainActivity.
            mSearchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.W(utils.Logger.getTag(), "Focus on...."+hasFocus+"...."+getActivity());
                    if(!hasFocus) {
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showAddButton();
                    }else {
                        if(getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).hideAddButton();
                    }
                }
            });


            getView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchBar.setText("");
                    Helper.hideKeyboard(getActivity());
                    mSearchBar.clearFocus();
                    Logger.W(utils.Logger.getTag(), "KEYWORD : "+keyword);
                    // Clears the box and reloads only if a keyword has been applied. A cancel with
                    // nothing searched just closes the keyboard.
                    if(keyword != null) {
                        onItemRefresh();
                    }
                }
            });


            mTabParticipants = (Button) getView().findViewById(R.id.btn_tab_participants);
            mTabAll = (Button) getView().findViewById(R.id.btn_tab_all);

            // Marks the participants tab as selected to match the default selectedScopeIdx of 0.
            mTabParticipants.setSelected(true);
            mTabParticipants.setOnClickListener(mOnTabClicked);
            mTabAll.setOnClickListener(mOnTabClicked);

            InitComponent(getView());
        }
    }

    void InitSort(View rootView) {
        // Both views are cast to LinearLayout here and in setSelectedSort, so the layout must give
        // these ids that type.
        mSortViews = new ArrayList();
        mSortViews.add(rootView.findViewById(R.id.btn_sort_recent));
        mSortViews.add(rootView.findViewById(R.id.btn_sort_alphabetical));

        for(Object obj : mSortViews) {
            ((LinearLayout)obj).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int sortIdx = 0;

                    // Picks the comparator by view id. Any other id keeps sortIdx 0 and highlights
                    // the recent button without sorting.
                    if(v.getId() == R.id.btn_sort_recent) {
                        sortIdx = 0;
                        mAdapter.setOrder(SendBirdOpenChannelAdapter.Order.Recent);
                    }else if(v.getId() == R.id.btn_sort_alphabetical) {
                        sortIdx = 1;
                        mAdapter.setOrder(SendBirdOpenChannelAdapter.Order.Alphabetical);
                    }

                    setSelectedSort(sortIdx);
                }
            });
        }

        // Highlights the recent button at start. The list itself is not sorted until a sort button
        // is pressed.
        setSelectedSort(0);
    }

    void setSelectedSort(int idx) {
        if(mSortViews != null) {
            // Example: with idx 1, the alphabetical view gets its ImageView children selected and
            // its TextView children coloured slate. The recent view gets them unselected and
            // cool_grey.
            mSelectedSortIdx = idx;

            int viewIdx = 0;
            for (Object obj : mSortViews) {
                LinearLayout selectedView = (LinearLayout) obj;

                if (mSelectedSortIdx == viewIdx) {

                    for (int i = 0; i < selectedView.getChildCount(); i++) {
                        View child = selectedView.getChildAt(i);
                        if (child instanceof ImageView) {
                            child.setSelected(true);
                        } else if (child instanceof TextView) {
                            ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.slate));
                        }
                    }
                } else {
                    for (int i = 0; i < selectedView.getChildCount(); i++) {
                        View child = selectedView.getChildAt(i);
                        if (child instanceof ImageView) {
                            child.setSelected(false);
                        } else if (child instanceof TextView) {
                            ((TextView) child).setTextColor(ContextCompat.getColor(getContext(), R.color.cool_grey));
                        }
                    }

                }

                viewIdx++;
            }
        }
    }

    private void tabSelected(int scopeIdx) {
        int idx = scopeIdx;
        selectedScopeIdx = idx;

        // Keeps the two buttons' selected states exclusive, matching scope 0 or 1.
        mTabParticipants.setSelected(idx == 0);
        mTabAll.setSelected(idx == 1);

        // Takes up text typed but not yet submitted. For example, typing "cat" and then switching
        // tabs searches "cat" in the new scope.
        if(keyword == null || keyword.length() == 0) {
            keyword = mSearchBar.getText().toString();
        }

        // With no search text this is a full reload from the first page. Otherwise the current
        // keyword is re-run under the new scope, also from the first page.
        if(keyword.length()==0) {
            onItemRefresh();
        }else {
            frontCursor = null;
            isEndOfChannels = false;
            isLoading = false;
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

            loadNextChannels();
        }

    }

    /**
     * 전달받은 채널 url로 채널에 접속을 시도한다.
     * @param channelUrl 채널 url
     */
    private void goOpenChannelWithUrl(String channelUrl) {
        // An empty or null URL shows the join error alert instead of opening a screen.
        if(channelUrl==null || channelUrl.length()==0) {
            UIUtils.MakeAlert(mContext, getString(R.string.error_join));
            return;
        }

        try {


            Intent intent = new Intent(getActivity(), OpenActivity.class);
            intent.putExtra("channel_url", channelUrl);
            // Started from the host activity, so the framework delivers the result to the
            // activity's onActivityResult, not straight to this fragment. A missing activity
            // throws NullPointerException, which is caught below.
            getActivity().startActivityForResult(intent, Constants.RESULT_CODE_REFRESH_TAB_PUBLIC);
        }catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    void InitComponent(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.channel_list);
        // On touch-down the keyboard is hidden and the search bar loses focus. Returning false
        // lets the list still scroll and handle clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Helper.hideKeyboard(getActivity());
                    mSearchBar.clearFocus();
                }
                return false;
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are read through the list's own adapter. In the ads branch below,
                // mAdapter is not set on the list here, and rows that are not HashMaps are
                // ignored.
                if(mListView.getAdapter().getItem(position) instanceof HashMap) {
                    Logger.W(utils.Logger.getTag(), "MoPub Event :: "+mListView.getAdapter().getItem(position));
                    HashMap channel = (HashMap) mListView.getAdapter().getItem(position);

                    // Extra checks apply only to channels in the all tab that the user has not
                    // joined. A missing or false "joined" both count as not joined.
                    if(selectedScopeIdx == 1 && (!channel.containsKey("joined") || !(boolean)channel.get("joined"))) { // Participant 탭에서는 분기처리 필요없음
                        // When "max" or "participants" is missing, the capacity check is skipped
                        // and the passcode check still runs.
                        if(!channel.containsKey("max") || !channel.containsKey("participants")) { //유효한 정보가 없는 경우임
                        }else    //최대 참가자 수에 도달했는지 여부 체크
                        if((int)channel.get("max") <= (int)channel.get("participants")) {
                            // Reached when the room is full. For example, max 10 with participants
                            // 10 gives 10 <= 10, so this dialog shows and the channel is not
                            // opened.
                            new MaterialDialog.Builder(mContext)
                                    .content(getString(R.string.error_over_max_participants))
                                    .positiveColorRes(R.color.slate)
                                    .positiveText(R.string.dialog_ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            return;
                        }

                        //비밀번호 체크
                        if(channel.containsKey("password")) {
                            // A channel with a "password" key goes through PasscodeActivity. It is
                            // started from the fragment, so RESULT_CODE_CONFIRM_PASSCODE comes
                            // back to this fragment's onActivityResult, which then opens the
                            // channel.
                            Intent intent = new Intent(mContext, PasscodeActivity.class);
                            intent.putExtra("PASSCODE_ENCODED", channel.get("password").toString());
                            intent.putExtra("CHANNEL_URL", channel.get("channel_url").toString());
                            startActivityForResult(intent, Constants.RESULT_CODE_CONFIRM_PASSCODE);
                            return;
                        }
                    }

                    // Joined channels and open, non-full channels without a password are opened
                    // directly.
                    goOpenChannelWithUrl(channel.get("channel_url").toString());

                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(bInitialized) {
                    // Pull-to-refresh is enabled only when the first row is fully at the top, so a
                    // downward swipe mid-list scrolls instead of refreshing.
                    if(view.getChildAt(0) != null) mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && view.getChildAt(0).getTop() >= 0);
                    // Loads the next page once the visible rows reach 80% of the total. For
                    // example, with 20 rows the threshold is (int)16.0 = 16, so first 10 plus 6
                    // visible triggers. An empty list gives 0 >= 0, and isLoading prevents
                    // duplicate requests.
                    if(firstVisibleItem + visibleItemCount >= (int) (totalItemCount * 0.8f) && !isEndOfChannels) { // scroll bottom reached!
                        showLoadMore();
                        loadNextChannels();
                    }
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press in the all tab offers only reporting. In the participants tab, leave
                // or delete is offered depending on operator status.
                if(mListView.getAdapter().getItem(position) instanceof HashMap) {
                    HashMap info = (HashMap) mListView.getAdapter().getItem(position);
                    Logger.W(utils.Logger.getTag(), "Mopub Debug :: "+info);

                    if(info.containsKey("channel_url")) {
                        String channel_url = info.get("channel_url").toString();

                        if(selectedScopeIdx == 1) { //신고란
                            openReportDialog(channel_url);
                        }else {
                            boolean isOperator = checkOperator(info);
                            OpenLongPressOptionDialog(isOperator, channel_url);
                        }


                        // Returns true only when a channel row was handled, which consumes the
                        // long press so no item click follows.
                        return true;
                    }
                }
                return false;
            }

        });

        // The adapter is built here, so every other use of mAdapter needs InitComponent to have
        // run first.
        mAdapter = new SendBirdOpenChannelAdapter(getActivity());

        //MoPub 광고 사용
        if(AdsManager.getInstance().getMoPubNativeEnableWithParam("public_chat")) {
            // With ads enabled, the list and mAdapter are handed to AdsManager instead of being
            // joined directly here.
            AdsManager.getInstance().createMoPubViewBinder(getActivity(), mListView, mAdapter, "chat");
        }else {
            //비사용중
            mListView.setAdapter(mAdapter);
        }


    }

    /**
     * 현재 채널의 참가자 리스트를 가져온다.
     */
    private void getOperatorList(final String channelUrl) {
        showProgress();
        new Thread(){
            @Override
            public void run() {

                NetworkManager.getInstance().getUsersWithChannelUrl(channelUrl, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                if (bSuccess) {
                                    try {
                                        List participants = JsonHelper.toList((JSONArray) result);
                                        openOperatorChangeDialog(participants);
                                    }catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                });

            }
        }.start();
    }


    private void openOperatorChangeDialog(List participants) {
        Logger.W(utils.Logger.getTag(), "Participants :::: "+participants);

        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_participants, null));
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ListView listView = (ListView) dialog.findViewById(R.id.list);
        final UsersAdapter adapter = new UsersAdapter(mContext);
        listView.setAdapter(adapter);
        adapter.setDialog(dialog);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap item = adapter.getItem(position);
                Logger.W(utils.Logger.getTag(), " Change Operator ... ::::"+item);

                dialog.dismiss();
            }
        });

        adapter.addAll(participants);
        adapter.notifyDataSetChanged();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);

        dialog.show();

    }

    /**
     * 현재 채널의 운영자 여부 점검
     * @param info 채널 정보
     * @return 오퍼레이터 여부 값
     */
    private boolean checkOperator(HashMap info) {
        //현재 유저가 오퍼레이터인지 체크한다.
        try {
            // Each operator's "user_id" is compared whole with the current user's id. A missing
            // "operators" key or no current user throws, is caught, and gives false.
            for(Object operator : (List) info.get("operators")) {
                // Example: if the current user's id is "u1" and any operator map has "user_id"
                // "u1", the result is true. Operators that are not maps are skipped.
                if(operator instanceof HashMap && SendBird.getCurrentUser().getUserId().equals(((HashMap) operator).get("user_id"))) {
                    return true;
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 오픈 채팅에서 신고 메시지박스 표시
     * @param channelUrl 신고하려는 채널 정보
     */
    private void openReportDialog(final String channelUrl) {
        // Report confirmation. The positive button opens ReportActivity with type "channel" and a
        // map holding only "channel_url".
        new MaterialDialog.Builder(getActivity())
                .title(null)
                .content(R.string.dialog_open_channel_report)
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.dialog_report)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A HashMap is Serializable, which lets it go through putExtra as
                        // EXTRA_DATA.
                        HashMap data = new HashMap();
                        data.put("channel_url", channelUrl);

                        Intent intent = new Intent(mContext, ReportActivity.class);
                        intent.putExtra("EXTRA_TYPE", "channel");
                        intent.putExtra("EXTRA_DATA", data);
                        mContext.startActivity(intent);
                        dialog.dismiss();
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

    /**
     * 오픈 채팅 항목 롱 클릭시 표시될 옵션 표시
     */
    private void OpenLongPressOptionDialog(final boolean isOperator, final String channelUrl) {
        if (channelUrl != null) {
            String[] items;

            // The first item is delete for operators and leave for others, and the second is
            // always report. onSelection depends on this order.
            if (isOperator) {
                items = new String[]{mContext.getString(R.string.dialog_delete), mContext.getString(R.string.dialog_report)};
            }else {
                items = new String[]{mContext.getString(R.string.dialog_leave), mContext.getString(R.string.dialog_report)};
            }

            new MaterialDialog.Builder(mContext).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {

                    // Position 0 opens a confirmation dialog rather than acting at once, and
                    // position 1 opens the report confirmation.
                    if (position == 0) {

                        //DELETE 부분
                        if (isOperator) {
                            openDeleteDialog(channelUrl);
                        }else {
                            openLeaveDialog(channelUrl);
                        }
                    }else if (position == 1) { //신고하기
                        openReportDialog(channelUrl);

                    }

                    // The badge refresh runs right after any option is picked, before the leave or
                    // delete confirmation and its network call have finished.
                    if(mContext != null) {
                        if(mContext instanceof MainActivity) {
                            ((MainActivity) mContext).refreshBadge();
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * 오픈 채팅방 삭제 확인 메시지박스 표시
     */
    private void openDeleteDialog(final String channelUrl) {
        new MaterialDialog.Builder(getActivity())
                .title(null)
                .content(R.string.dialog_open_channel_delete)
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.dialog_delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The dialog is dismissed right away while deletion continues on a worker
                        // thread with the progress spinner showing.
                        deleteChannelWithUrl(channelUrl);

                        dialog.dismiss();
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

    /**
     * 채널 나가기
     */
    private void openLeaveDialog(final String channelUrl) {
        new MaterialDialog.Builder(getActivity())
                .title(null)
                .content(R.string.dialog_open_channel_leave)
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.dialog_leave)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Leaving runs in the background. The row is removed only when the server
                        // reports success.
                        leaveChannelWithUrl(channelUrl);

                        dialog.dismiss();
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


    /**
     * 오픈채팅 채널을 나간다.
     */
    private void leaveChannelWithUrl(final String channelUrl) {
        final HashMap param = new HashMap();
        param.put("channel_url", channelUrl);
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // The callback may arrive off the UI thread, so all list and toast work is posted
                // to guiThreadHandler.
                NetworkManager.getInstance().leaveChannelWithParameters(param, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips UI work once the fragment is no longer added, because
                                // getActivity and getString need an attached fragment.
                                if(!isAdded()) return; // the screen has gone meanwhile
                                hideProgress();
                                if(bSuccess) {
                                    // Finds the row by URL in a copy of the item list. The index
                                    // counts every entry, map or not, until the match.
                                    int position = 0;
                                    ArrayList tmp = new ArrayList();
                                    tmp.addAll(mAdapter.mItemList); //모든 아이템을 가져온다.
                                    for(Object obj : tmp) {
                                        if(obj instanceof HashMap) {
                                            HashMap item = (HashMap) obj;
                                            if(item.containsKey("channel_url")) {
                                                String channel_url = item.get("channel_url").toString();
                                                if(channel_url.contentEquals(channelUrl)) {
                                                    break;
                                                }
                                            }
                                        }
                                        // If no row matches, position ends equal to the list size.
                                        // SendBirdOpenChannelAdapter.remove then returns null
                                        // without removing anything.
                                        position++;
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.toast_leave), Toast.LENGTH_SHORT).show();
                                    // Example: with rows A, B and C and channelUrl equal to B's,
                                    // the loop breaks at position 1 and only B is removed.
                                    mAdapter.remove(position);
                                    mAdapter.notifyDataSetChanged();

                                }else {
                                    /**
                                     * 서버에서 에러가 발생
                                     */
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);

                                }
                            }
                        });
                    }
                });

            }
        }.start();
    }

    /**
     * 특정 오픈채팅 채널을 삭제한다.(Operator 권한으로)
     */
    private void deleteChannelWithUrl(final String channelUrl) {
        final HashMap param = new HashMap();
        param.put("channel_url", channelUrl);
        showProgress();
        new Thread(){
            @Override
            public void run() {
                // The same flow as leaving, but with the delete call. It is offered only to users
                // that checkOperator found to be operators.
                NetworkManager.getInstance().deleteChannelWithUrl(channelUrl, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess,final String cursor, final Object result) {

                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!isAdded()) return; // the screen has gone meanwhile
                                hideProgress();
                                if(bSuccess) {
                                    // Uses the same index search as leaving. A URL not in the list
                                    // removes nothing.
                                    int position = 0;
                                    ArrayList tmp = new ArrayList();
                                    tmp.addAll(mAdapter.mItemList); //모든 아이템을 가져온다.
                                    for(Object obj : tmp) {
                                        if(obj instanceof HashMap) {
                                            HashMap item = (HashMap) obj;
                                            if(item.containsKey("channel_url")) {
                                                String channel_url = item.get("channel_url").toString();
                                                if(channel_url.contentEquals(channelUrl)) {
                                                    break;
                                                }
                                            }
                                        }
                                        position++;
                                    }

                                    Toast.makeText(getActivity(), getString(R.string.toast_room_delete), Toast.LENGTH_SHORT).show();
                                    mAdapter.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                }else {
                                    /**
                                     * 서버에서 에러가 발생
                                     */
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);

                                }
                            }
                        });

                    }
                });
            }
        }.start();

    }

    /**
     * Posted so it can be called from worker threads. The dialog is built once and reused, and it
     * cannot be cancelled by the user.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Built lazily because mContext is available only after InitUI.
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
                // Nothing happens while mLoadMoreFooter is null.
                if(mLoadMoreFooter!=null) mLoadMoreFooter.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoadMore() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mLoadMoreFooter != null)
                    mLoadMoreFooter.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void loadNextChannels() {
        // Allows only one channel request in flight. The flag is cleared on the UI thread inside
        // the completion callback, so scroll events that fire while a page is loading are dropped
        // rather than queued. A search, refresh, tab switch or resume clears it, so its load starts
        // and the older response is ignored.
        if (!isLoading) {
            isLoading = true;
        } else {
            return;
        }
        // Tags this request. The reply is applied only if no later load has started by the time it
        // reaches the UI thread.
        final int serial = ++loadSerial;
        showProgress();
        new Thread() {
            @Override
            public void run() {
                // Parameters are read from the fields when the worker runs. A keyword or cursor
                // change in the meantime is what gets sent.
                HashMap param = new HashMap();
                if(keyword != null) {
                    param.put("keyword", keyword);
                }
                if (frontCursor != null) {
                    param.put("front_cursor", frontCursor);
                }

                // Scope 1 sends "all"=true. Scope 0 sends no scope parameter.
                if(selectedScopeIdx == 1) {
                    param.put("all", true);
                }

                Logger.W(utils.Logger.getTag(), "Load Next Channels "+param);

                NetworkManager.getInstance().getChannelsWithParameters(param, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stale reply leaves isLoading alone, because the newer request
                                // still owns it.
                                if(serial != loadSerial) return;
                                isLoading = false;
                                hideProgress();
                                hideLoadMore();

                                // Stops the pull-to-refresh animation started in the delayed
                                // refresh runnable.
                                if(mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
                                // On failure the result is expected to be the server's JSONObject
                                // error for the alert. The empty message still reflects whatever
                                // rows exist.
                                if(!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                    if(mAdapter.getCount() == 0) {
                                        mEmptyMessage.setVisibility(View.VISIBLE);
                                    }else {
                                        mEmptyMessage.setVisibility(View.GONE);
                                    }
                                }else {
                                    try {
                                        // A success that is not a JSONArray adds nothing and
                                        // leaves the cursor and end flag unchanged.
                                        if(result instanceof JSONArray) {
                                            List datas = JsonHelper.toList((JSONArray) result);
                                            parsingItems(datas);

                                            // The end is reached on an empty page or a missing
                                            // next cursor. For example, 20 rows with cursor "c"
                                            // keep paging and the next request sends front_cursor
                                            // "c", while 20 rows with a null cursor end it.
                                            frontCursor = cursor;
                                            if (datas.size() == 0) {
                                                isEndOfChannels = true;
                                            } else {
                                                if (frontCursor == null) {
                                                    isEndOfChannels = true;
                                                }
                                            }

                                        }
                                        // Shown whenever the list is empty after a reply,
                                        // including an empty first page of a search.
                                        if(mAdapter.getCount() == 0) {
                                            mEmptyMessage.setVisibility(View.VISIBLE);
                                        }else {
                                            mEmptyMessage.setVisibility(View.GONE);
                                        }

                                    }catch (JSONException e) {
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

    /**
     * Keeps only map entries. Non-maps are dropped, and new rows are appended after the existing
     * ones in the order received.
     */
    private void parsingItems(List list) {
        ArrayList<HashMap> temp = new ArrayList();

        for(Object info : list) {
            if(info instanceof HashMap) {
                // Each row is a shallow copy, so later writes such as "has_new" change only the
                // adapter's map.
                HashMap item = new HashMap((HashMap) info);
                temp.add(item);
            }
        }

        mAdapter.addAll(temp);
        mAdapter.notifyDataSetChanged();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Lists user maps for a dialog. Each row shows the "avatar" URL image and the "username", with
     * every action button hidden.
     */
    private class UsersAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        private View mPrevSelected;
        private Dialog mDialog;

        public UsersAdapter (Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<HashMap>();
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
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

        public HashMap remove(int index) {
            return mItemList.remove(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        public void addAll(List<HashMap> users) {
            mItemList.addAll(users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are inflated once and then reused. Their child views are cached in a
            // ViewHolder stored as the row's tag.
            if(convertView==null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user, parent,false);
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

            // A missing "avatar" map or "url" throws NullPointerException, which is caught, so the
            // row is still shown without an image.
            try {
                String profileUrl = ((Map)item.get("avatar")).get("url").toString();
                Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            viewHolder.getView("txt_username", TextView.class).setText(String.valueOf(item.get("username")));
            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);

            viewHolder.getView("btn_delete",ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("img_favorite",ImageView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_add",ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_check",ImageButton.class).setVisibility(View.GONE);

            return convertView;
        }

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
            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }

    }

    /**
     * Holds channel maps in display order. The outer fragment also reads mItemList directly to
     * find rows to remove.
     */
    public static class SendBirdOpenChannelAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<HashMap> mItemList;
        /**
         * The favorite check in getView reads the "FAVORITE_CHANNELS" entry from these private
         * preferences.
         */
        private SharedPreferences sp;

        public SendBirdOpenChannelAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<HashMap>();
            sp = context.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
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

        public HashMap remove(int index) {
            // An index at or past the end returns null instead of throwing. The fragment relies on
            // this when a URL is not found.
            if(mItemList != null && index < mItemList.size()) {
                return mItemList.remove(index);
            }else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addAll(List<HashMap> channels) {
            mItemList.addAll(channels);
        }

        public void setOrder(Order order) {
            // An empty list returns early, and in that case notifyDataSetChanged is not called.
            if (mItemList == null || mItemList.size() == 0)
                return;

            // Favorite has no case, so choosing it only triggers notifyDataSetChanged, with no
            // reordering.
            switch (order) {
                case Recent:
                    Collections.sort(mItemList, new Comparator<HashMap>() {
                        @Override
                        public int compare(HashMap o1, HashMap o2) {
                            //default order : createdAt desc
                            int o2Date = 0;
                            int o1Date = 0;

                            try {
                                // A missing "created" counts as 0. A key present with a null value
                                // throws NullPointerException during unboxing, which is caught,
                                // and the pair then compares as equal.
                                o2Date = o2.containsKey("created") ? (int) o2.get("created") : 0;
                                o1Date = o1.containsKey("created") ? (int) o1.get("created") : 0;
                                // Newest first. For example, o1 created 100 and o2 created 200
                                // gives 200 - 100 = 100, which is positive, so o1 sorts after o2.
                                return o2Date - o1Date;
                            }catch (NullPointerException e) {
                            }

                            return 0;
                        }
                    });
                    break;
                case Alphabetical:
                    Collections.sort(mItemList, new Comparator<HashMap>() {
                        @Override
                        public int compare(HashMap o1, HashMap o2) {
                            //sort alphabetical order : name asc
                            String o2Val = o2.containsKey("title") ? (String) o2.get("title") : "";
                            // Case is ignored by lowercasing both titles, and a missing title
                            // sorts as "" ahead of every non-empty title. Example: "beta" vs
                            // "Alpha" compares "beta" with "alpha", which is positive, so Alpha
                            // comes first.
                            String o1Val = o1.containsKey("title") ? (String) o1.get("title") : "";
                            return o1Val.toLowerCase().compareTo(o2Val.toLowerCase());
                        }
                    });
                    break;
            }

            // Redraws the list in its new order after any sort.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_open, parent,false);
                viewHolder.setView("txt_topic", convertView.findViewById(R.id.txt_topic));
                viewHolder.setView("txt_member_count", convertView.findViewById(R.id.txt_member_count));
                viewHolder.setView("img_lock", convertView.findViewById(R.id.img_lock));
                viewHolder.setView("txt_date", convertView.findViewById(R.id.txt_date));
                viewHolder.setView("txt_desc", convertView.findViewById(R.id.txt_desc));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));
                viewHolder.setView("txt_new_message", convertView.findViewById(R.id.txt_new_message));
                convertView.setTag(viewHolder);
            }

            final Map item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.getView("txt_topic", TextView.class).setText(String.valueOf(item.get("title")));
            // Shows occupancy as "(participants/max)". For example, 3 and 10 give "(3/10)", and
            // missing keys print as null.
            String members = "("+item.get("participants")+"/"+item.get("max")+")";
            viewHolder.getView("txt_member_count", TextView.class).setText(members);

            // The lock icon marks any row whose map has a "password" key, the same test the item
            // click uses. INVISIBLE keeps its space so rows stay aligned.
            if(item.containsKey("password")) {
                viewHolder.getView("img_lock", ImageView.class).setVisibility(View.VISIBLE);
            }else {
                viewHolder.getView("img_lock", ImageView.class).setVisibility(View.INVISIBLE);
            }

            if(item.containsKey("desc") && item.get("desc").toString().length() > 0) {
                viewHolder.getView("txt_desc", TextView.class).setText(String.valueOf(item.get("desc")));
            }else {
                viewHolder.getView("txt_desc", TextView.class).setText("");
            }
            // "created" is in seconds and is multiplied by 1000L into milliseconds for the display
            // helper. For example, 60 becomes 60000.
            viewHolder.getView("txt_date", TextView.class).setText(Helper.getDisplayTimeOrDate(mContext, (int) item.get("created")*1000L));

            // The star shows when this channel URL is in the stored favorites array. A missing
            // "channel_url" throws here.
            boolean isFavorite = SPHelper.getValueExistFromPreferenceArray(sp, "FAVORITE_CHANNELS", item.get("channel_url").toString());
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(isFavorite ? View.VISIBLE : View.INVISIBLE);

            // Reset on every bind because row views are recycled. Without it, a reused row would
            // keep another channel's new-message marker.
            viewHolder.getView("txt_new_message", TextView.class).setVisibility(View.GONE);

            if(item.containsKey("has_new")) {
                viewHolder.getView("txt_new_message", TextView.class).setVisibility((boolean)item.get("has_new") ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }

        /**
         * Caches a row's child views by string key. The typed getView casts the view to the
         * requested class, for example TextView.class for "txt_topic".
         */
        private static class ViewHolder {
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
            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }

        /**
         * Sort choices for setOrder. Only Recent and Alphabetical actually reorder the list.
         */
        public enum Order {
            Recent,
            Alphabetical,
            Favorite,
        }
    }

}
