package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.chats.CreateOpenActivity;
import com.dalsabex.skinseedmessenger.chats.OpenActivity;
import com.dalsabex.skinseedmessenger.managers.AdsManager;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.tabs.TabChatFragment;
import com.dalsabex.skinseedmessenger.tabs.TabFriendsFragment;
import com.dalsabex.skinseedmessenger.tabs.TabMeFragment;
import com.dalsabex.skinseedmessenger.tabs.TabOpenFragment;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.dalsabex.skinseedmessenger.utils.ActivityResultBus;
import com.dalsabex.skinseedmessenger.utils.ActivityResultEvent;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.NoneSwipableViewPager;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

/**
 * Hosts the four main tabs in a non-swipeable pager. It also runs the store version check, routes
 * notification deep links to a chat screen, and keeps the unread badges on tabs 1 and 2 up to
 * date.
 */
public class MainActivity extends AppCompatActivity {

    private Handler guiThreadHandler;

    private Context mContext;

    private int mSelectedTab;

    private View mPrevTab;

    private FloatingActionButton fab;

    private NoneSwipableViewPager mViewPager;

    private SmartTabLayout mViewPagerTab;

    private int selectedTabColor;
    private int unSelectedTabColor;

    /**
     * tabs(), tabIcons() and tabClasses() are parallel arrays indexed by page position. Code
     * elsewhere depends on this order: 1 is messages, 2 is community, and 3 is the tab with no add
     * button.
     */
    private static int[] tabs() {
        return new int[]{
                R.string.tab_main_3, // 0 - people
                R.string.tab_main_1, // 1 - messages
                R.string.tab_main_2, // 2 - community
                R.string.tab_main_4, // 3 - me
        };
    }

    private static int[] tabIcons() {
        return new int[]{
                R.drawable.tab_friends,
                R.drawable.tab_chat,
                R.drawable.tab_open,
                R.drawable.tab_me,
        };
    }

    private static Object[] tabClasses() {
        return new Object[]{
                TabFriendsFragment.class, //people
                TabChatFragment.class, //messages
                TabOpenFragment.class, //community
                TabMeFragment.class, //me
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        guiThreadHandler = new Handler(getMainLooper());

        InitConfigs();

        InitUI();
        // 버전 체크.. (the store page is fetched off the UI thread, where network access throws)
        new Thread() {
            @Override
            public void run() {
                checkVersion();
            }
        }.start();

        NetworkManager.getInstance().checkServer(mContext);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void checkVersion(){
        boolean isAmazon = false;

        // Packages whose name contains "amazon" skip the check completely.
        if (getPackageName().contains("amazon")) {
            isAmazon = true;
        }

        try {
            if (!isAmazon) {
                String[] versionInfo = getAppVersionInfo("https://play.google.com/store/apps/details?id=" + getPackageName());
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                // Any difference from the installed versionName triggers the dialog, including a
                // newer installed build. When getAppVersionInfo fails it returns null, and reading
                // .length ends in the NullPointerException handler below, so no dialog is shown.
                if (versionInfo.length >= 1 && !version
                        .contentEquals(versionInfo[0])) {
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return; // the screen closed while the store page was fetched
                            }
                            new MaterialDialog.Builder(mContext)
                                    .content(R.string.new_version_exist)
                                    .positiveColorRes(R.color.colorAccent)
                                    .positiveText("Update")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            try {
                                                // Tries the store app URI first and falls back to the web
                                                // page when no activity can handle it.
                                                if (getPackageName().contains("amazon")) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName())));
                                                }else{
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                                }
                                            } catch (ActivityNotFoundException anfe) {
                                                if (getPackageName().contains("amazon")) {
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
                                                }else{
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                                }
                                            }

                                            dialog.dismiss();
                                        }
                                    })
                                    .negativeColorRes(R.color.slate_two)
                                    .negativeText("Later")
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Fetches the Play listing page and returns {version, whatsNew}, or null on an I/O or XPath
     * error. version is the trimmed first child of the first softwareVersion node. whatsNew joins
     * the first child of each recent-change node, each followed by "\n"; for example, the nodes
     * "Fixes" and "New tab" give "Fixes\nNew tab\n".
     */
    public static String[] getAppVersionInfo(String playUrl) {
        String[] ss = null;

        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setAllowHtmlInsideAttributes(true);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        try {
            URL url = new URL(playUrl);
            URLConnection conn = url.openConnection();

            TagNode node;
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
                node = cleaner.clean(reader);
            }

            Object[] new_nodes = node.evaluateXPath("//*[@class='recent-change']");
            Object[] version_nodes = node.evaluateXPath("//*[@itemprop='softwareVersion']");

            String version = "";
            String whatsNew = "";

            for( Object new_node : new_nodes ) {
                TagNode info_node = (TagNode)new_node;
                whatsNew += info_node.getAllChildren().get(0).toString().trim() + "\n";
            }
            if( version_nodes.length > 0 ) {
                TagNode ver = (TagNode) version_nodes[0];
                version = ver.getAllChildren().get(0).toString().trim();
            }
            ss = new String[] { version, whatsNew };
        } catch (IOException |XPatherException e) {
            e.printStackTrace();
        }

        return ss;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(),"Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        // Every activity result is reposted on ActivityResultBus, and this activity acts on none
        // of them itself. That includes the request codes 1000–1002, 5002 and 5003 used here.
        ActivityResultBus.getInstance().postQueue(new ActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Receives broadcasts with the action "MAIN_ACTIVITY_RECEIVER" only while the activity is
     * resumed. The checks use contains, so one message can trigger both the badge refresh and the
     * channel update.
     */
    private  BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (intent.hasExtra("message")) {
                String message = intent.getStringExtra("message");

                Logger.W(Logger.getTag(),"Message Receiver :: " + message);

                if (message.contains("REFRESH_TAB_BADGE")) {
                    refreshBadge();
                }

                if (message.contains("UPDATE_CHANNEL")) {
                    String channelUrl = intent.getStringExtra("channel_url");
                    refreshWithChannelURL(channelUrl);
                }
            }
        }
    };

    private void refreshWithChannelURL(String channelUrl) {
        Logger.W(Logger.getTag(),"CHANNEL URL UPDATE :: " + channelUrl);

        // Only open-channel URLs refresh anything, and only through the community tab fragment at
        // position 2.
        if (channelUrl.contains("open")) {
            String tag = getFragmentTag(R.id.container, 2);
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof TabOpenFragment) {
                ((TabOpenFragment) fragment).checkAndRefresh(channelUrl);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mContext.unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 노티피케이션 메시지 리시버 등록...
        mContext.registerReceiver(mMessageReceiver, new IntentFilter("MAIN_ACTIVITY_RECEIVER"));

        // Redirects to the splash screen and finishes when the app has not been initialized. The
        // receiver is registered above before this early return so that onPause always has a
        // matching registration; unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered.
        if (!Constants.INITIALIZED) {
            Intent intent = new Intent(mContext, SplashActivity.class);
            startActivity(intent);
            finish();

            return;
        }else{
            if (mContext instanceof MainActivity) {
                ((MainActivity)mContext).refreshBadge();
            }
        }

        //======================================================================
        // 여기서부터는 push 통해서 들어왔슴
        boolean bFromNotification = getIntent().getBooleanExtra("direct_to_chat", false);
        if (bFromNotification) {
            // From Notification...
            Logger.W(Logger.getTag(),"OnVisible MainActivity.." + bFromNotification
                    + " :: " + getIntent().getBooleanExtra("direct_to_chat", false)
                    + " :: " + getIntent().getStringExtra("channel_url"));
            if (getIntent().getBooleanExtra("direct_to_chat", false) && getIntent().getStringExtra("channel_url") != null) {
                // The extras are removed before the chat opens so that a later onResume on the
                // same intent does not open the chat again.
                String moveChannelUrl = getIntent().getStringExtra("channel_url");
                getIntent().removeExtra("direct_to_chat");
                getIntent().removeExtra("channel_url");

                Logger.W(Logger.getTag(),"OnVisible MainActivity.. removed.." + getIntent().getStringExtra("channel_url"));
                // Group URLs switch to the messages tab and open URLs switch to the community tab.
                // Any other URL returns without opening a chat.
                if (moveChannelUrl.contains("group")) {
                    setPage(1);
                }else if (moveChannelUrl.contains("open")) {
                    setPage(2);
                }else {
                    return;
                }

                goDirectChatWithURL(moveChannelUrl);
            }
        }
    }

    private void goDirectChatWithURL(String channelUrl) {
        if (channelUrl != null && channelUrl.length() != 0) {

            Logger.W(Logger.getTag(),"OnVisible :: Activity.. Open " + this + " :: " + mContext + " :: ");

            try {
                Intent intent;
                int refreshCode = 0;

                // Open channels use request code 5003 and all other channels use 5002. A null or
                // empty URL shows the join error instead.
                if (channelUrl.contains("open")) {
                    intent = new Intent(this, OpenActivity.class);
                    refreshCode = Constants.RESULT_CODE_REFRESH_TAB_PUBLIC;
                }else {
                    intent = new Intent(this, ChatActivity.class);
                    refreshCode = Constants.RESULT_CODE_REFRESH_TAB_CHAT;
                }

                intent.putExtra("channel_url", channelUrl);
                startActivityForResult(intent, refreshCode);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }else {
            UIUtils.MakeAlert(mContext, getString(R.string.error_join));
        }
    }

    /**
     * This is called before InitUI in onCreate, so Fresco is initialized before any layout is
     * inflated.
     */
    private void InitConfigs() {
        Fresco.initialize(mContext);
        NetworkManager.getInstance().InitAWS(mContext);

        AdsManager.getInstance();
    }

    private void InitUI() {
        selectedTabColor = ContextCompat.getColor(mContext, R.color.seafoam_blue);
        unSelectedTabColor = ContextCompat.getColor(mContext, R.color.silver_six);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The request code depends on the tab: 1002 adds a friend, 1000 starts a chat and
                // 1001 creates an open channel. Tab 3 does nothing.
                if (mSelectedTab == 0) {
                    Intent intent = new Intent(mContext, UserListActivity.class);
                    intent.putExtra("ADD_FRIEND", 1);
                    startActivityForResult(intent, Constants.RESULT_CODE_NEW_FRIEND);
                } else if (mSelectedTab == 1) {
                    Intent intent = new Intent(mContext, UserListActivity.class);
                    intent.putExtra("VIEW_TYPE", 1);
                    startActivityForResult(intent, Constants.RESULT_CODE_NEW_CHAT);
                } else if (mSelectedTab == 2) {
                    Intent intent = new Intent(mContext, CreateOpenActivity.class);
                    startActivityForResult(intent, Constants.RESULT_CODE_NEW_OPEN);
                }
            }
        });

        mViewPager = (NoneSwipableViewPager) findViewById(R.id.container);
        mViewPagerTab = (SmartTabLayout) findViewById(R.id.tabs);

        final LayoutInflater inflater = LayoutInflater.from(mViewPagerTab.getContext());
        mViewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, final int position, PagerAdapter adapter) {
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.custom_tab_icon_and_text, container, false);

                TextView text = (TextView)layout.findViewById(R.id.custom_tab_text);
                text.setText(getString(tabs()[position]));

                ImageView icon = (ImageView) layout.findViewById(R.id.custom_tab_icon);
                icon.setImageDrawable(ContextCompat.getDrawable(mContext, tabIcons()[position]));

                TextView badge = (TextView)layout.findViewById(R.id.custom_tab_badge);

                // The badge counts come from cached user data, and a missing value counts as 0.
                // Only positions 1 and 2 ever show a badge.
                if( position == 1) {
                    int unreadCount = 0;
                    if (NetworkManager.getInstance().getUserData("unread_count") != null) {
                        unreadCount = (int) NetworkManager.getInstance().getUserData("unread_count");
                    }
                    if( unreadCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(String.valueOf(unreadCount));
                    }else{
                        badge.setVisibility(View.INVISIBLE);
                    }
                } else if (position == 2) {
                    int unreadCount = 0;
                    if (NetworkManager.getInstance().getUserData("new_message_channels") != null) {
                        unreadCount = (int) NetworkManager.getInstance().getUserData("new_message_channels");
                    }
                    if( unreadCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(String.valueOf(unreadCount));
                    }else{
                        badge.setVisibility(View.INVISIBLE);
                    }
                }else{
                    badge.setVisibility(View.INVISIBLE);
                }

                // Tab 0 is styled as selected when it is created, and mPrevTab records it so that
                // onPageSelected can remove that style when another page is chosen.
                if (position == 0) {
                    text.setTextColor(selectedTabColor);
                    text.setVisibility(View.VISIBLE);
                    icon.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_ATOP);

                    mPrevTab = layout;

                    getSupportActionBar().setTitle(getString(tabs()[position]));
                }else{
                    text.setTextColor(unSelectedTabColor);
                    text.setVisibility(View.GONE);
                    icon.setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_ATOP);
                }

                return layout;
            }
        });

        FragmentPagerItems pages = new FragmentPagerItems(mContext);

        int idx = 0;
        for (int titleResId : tabs()) {
            Bundle args = new Bundle();
            pages.add(FragmentPagerItem.of(getString(titleResId), (Class)tabClasses()[idx], args));

            idx++;
        }

        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pages);

        mViewPager.setAdapter(adapter);
        // Keeps all four tab fragments alive, so the tag lookups for positions 0 and 2 keep
        // finding them after the user moves to other tabs.
        mViewPager.setOffscreenPageLimit(tabs().length);

        mViewPagerTab.setViewPager(mViewPager);
        mViewPagerTab.setOnPageChangeListener(mPageChangeListener);

        final View activityRootView = findViewById(R.id.main_layout);

        // 화면 들어올리기..
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The keyboard check runs only on the messages and community tabs. On the other
                // tabs the button and tab bar are left as they are.
                if (mSelectedTab == 1 || mSelectedTab == 2) {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    activityRootView.getWindowVisibleDisplayFrame(r);

                    // Treats the part of the root view that is hidden from the visible window
                    // frame as the keyboard. For example, a 1920 px root with a visible frame 1100
                    // px tall gives a difference of 820 px. At density 3 the threshold is 600 px
                    // (200 dp), so the button is hidden.
                    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                    if (heightDiff > ResolutionUtils.dpToPx(200)) { // if more than 200dp, its probably a keyboard...
                        hideAddButton();
                    }else{
                        showAddButton();
                    }
                }
            }
        });

        // Opens on the messages tab. The page change moves the selected styling from tab 0 to tab
        // 1 through mPrevTab.
        setPage(1);
    }

    /**
     * Builds the tag that FragmentPagerAdapter gives each page fragment, so findFragmentByTag can
     * reach a tab fragment by position. It returns null if that page was never created, and
     * callers then skip the fragment through their instanceof checks.
     */
    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }


    /**
     * Jumps to the page without animation and does nothing before the pager exists. setPageChange
     * below uses the pager's default smooth scroll and has no null check.
     */
    public void setPage(final int page) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(page, false);
        }
    }

    public void showAddButton() {
        if (fab.getVisibility() != View.VISIBLE) {
            fab.setVisibility((mSelectedTab == 3 ? View.GONE : View.VISIBLE));
            // The tab bar is shown or hidden along with the add button, so it also disappears
            // while the keyboard is up.
            mViewPagerTab.setVisibility(fab.getVisibility());
        }
    }

    public void hideAddButton() {
        if (fab.getVisibility() == View.VISIBLE) {
            fab.setVisibility(View.GONE);
        }

        mViewPagerTab.setVisibility(fab.getVisibility());
    }

    /**
     * Records the flag so that leaving the tab turns off edit mode in the friends fragment. The
     * add button is hidden while editing.
     */
    public void setFriendInEditMode(boolean editmode) {
        bFriendInEditMode = editmode;

        if (editmode) {
            if (fab.getVisibility() == View.VISIBLE) {
                fab.setVisibility(View.GONE);
            }
        }else{
            if (fab.getVisibility() == View.GONE) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches fresh counts on a background thread and applies them on the main thread through
     * guiThreadHandler. If the request fails, the badges are left unchanged. A count that is not
     * an Integer is logged through the ClassCastException handler.
     */
    public void refreshBadge() {
        final TextView badge = (TextView)mViewPagerTab.getTabAt(1).findViewById(R.id.custom_tab_badge);
        final TextView unreadChannelbadge = (TextView)mViewPagerTab.getTabAt(2).findViewById(R.id.custom_tab_badge);

        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().getMyInfos(new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bSuccess) {
                                    try {
                                        Map<String, Object> info = JsonHelper.toMap((JSONObject)result);
                                        int badgeCount = (int)info.get("unread_count");
                                        if( badgeCount > 0) {
                                            badge.setVisibility(View.VISIBLE);
                                            badge.setText(String.valueOf(badgeCount));
                                        }else{
                                            badge.setVisibility(View.INVISIBLE);
                                        }

                                        int unreadChannelCount = (int)info.get("new_message_channels");
                                        if( unreadChannelCount > 0) {
                                            unreadChannelbadge.setVisibility(View.VISIBLE);
                                            unreadChannelbadge.setText(String.valueOf(unreadChannelCount));
                                        }else{
                                            unreadChannelbadge.setVisibility(View.INVISIBLE);
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    } catch (ClassCastException ce) {
                                        ce.printStackTrace();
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
     * Redraws the badges from the cached user data without any network call.
     */
    public void refreshBadgeCount() {
        final TextView badge = (TextView)mViewPagerTab.getTabAt(1).findViewById(R.id.custom_tab_badge);
        final TextView unreadChannelbadge = (TextView)mViewPagerTab.getTabAt(2).findViewById(R.id.custom_tab_badge);
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int badgeCount = (int)NetworkManager.getInstance().getUserData("unread_count");
                    if( badgeCount > 0) {
                        badge.setVisibility(View.VISIBLE);
                        badge.setText(String.valueOf(badgeCount));
                    }else{
                        badge.setVisibility(View.INVISIBLE);
                    }

                    int unreadChannelCount = (int)NetworkManager.getInstance().getUserData("new_message_channels");
                    if( unreadChannelCount > 0) {
                        unreadChannelbadge.setVisibility(View.VISIBLE);
                        unreadChannelbadge.setText(String.valueOf(unreadChannelCount));
                    }else{
                        unreadChannelbadge.setVisibility(View.INVISIBLE);
                    }
                } catch (ClassCastException | NullPointerException ce) {
                    ce.printStackTrace();
                }
            }
        });
    }

    public void setPageChange(int page) {
        mViewPager.setCurrentItem(page);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            if (mPrevTab != null) {
                TextView text = (TextView)mPrevTab.findViewById(R.id.custom_tab_text);
                ImageView icon = (ImageView) mPrevTab.findViewById(R.id.custom_tab_icon);
                text.setTextColor(unSelectedTabColor);
                text.setVisibility(View.GONE);
                icon.setColorFilter(unSelectedTabColor, PorterDuff.Mode.SRC_ATOP);
            }

            Logger.W(Logger.getTag(), "Page selected : " + position);

            // The same tab view is styled as selected and then stored as mPrevTab, so exactly one
            // tab shows its text at a time.
            TextView text = (TextView)mViewPagerTab.getTabAt(position).findViewById(R.id.custom_tab_text);
            ImageView icon = (ImageView)mViewPagerTab.getTabAt(position).findViewById(R.id.custom_tab_icon);
            text.setTextColor(selectedTabColor);
            text.setVisibility(View.VISIBLE);
            icon.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_ATOP);

            mPrevTab = mViewPagerTab.getTabAt(position);

            // The add button is hidden only on the "me" tab. Its icon matches the action the click
            // listener starts for that tab.
            fab.setVisibility((position == 3 ? View.GONE : View.VISIBLE));

            if (position == 0) {
                // Friends tab
                fab.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.create_friend));
            } else if (position == 1) {
                // chat
                fab.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.create_regularchat));
            } else if (position == 2) {
                // open
                fab.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.create_openchat));
            }

            // Show an interstitial ad at the configured ratio for tab changes
            double ratio = AdsManager.getInstance().getInterstitialRatio("tab");
            // An interstitial ad can appear on any page change. It is shown only when the "tab"
            // ratio is positive and AdsManager.checkRatio accepts it.
            if (ratio > 0 && AdsManager.checkRatio(ratio)) {
                AdsManager.getInstance().showInterstitial();
            }

            // mSelectedTab changes only here, after the new page is styled. The click listener,
            // the keyboard check and checkEditMode all read it.
            mSelectedTab = position;

            // edit mode off
            if (bFriendInEditMode) {
                bFriendInEditMode = false;

                String tag = getFragmentTag(R.id.container, 0);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment instanceof TabFriendsFragment) {
                    ((TabFriendsFragment)fragment).setEditMode(false);
                }
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Hides the keyboard whenever a page scroll starts, settles or ends.
            Helper.hideKeyboard((Activity) mContext);
        }
    };

    @Override
    public void onBackPressed() {
        // 현재 탭에 따른 에디트 모드 체크..
        if (!checkEditMode()) {
            // 2번 백버튼 종료...
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();

            } else {
                doubleBackToExitPressedOnce = true;

                Toast.makeText(mContext, getString(R.string.toast_alert_exit), Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }


    private boolean bFriendInEditMode;
    private boolean doubleBackToExitPressedOnce = false;

    /**
     * Returns true when the current tab was in edit mode and has just left it, which means this
     * back press is used up. Only the chat and friends tabs have an edit mode.
     */
    private boolean checkEditMode() {
        boolean bEditMode = false;

        String tag = getFragmentTag(R.id.container, mSelectedTab);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof TabChatFragment) {
            TabChatFragment tcf = (TabChatFragment)fragment;
            bEditMode = tcf.getEditMode();
            if (bEditMode) {
                tcf.setEditMode(false);
            }
        } else if (fragment instanceof TabFriendsFragment) {
            TabFriendsFragment tff = (TabFriendsFragment)fragment;
            bEditMode = tff.getEditMode();
            if (bEditMode) {
                tff.setEditMode(false);
            }
        }

        return bEditMode;
    }

    private static class NoPageTransformer implements ViewPager.PageTransformer {

        public void transformPage(final View view, final float position) {
            if(position < 0) {
                view.setScrollX((int) (view.getWidth() * position));
            } else if(position > 0) {
                view.setScrollX(-(int) (view.getWidth() * -position));
            } else {
                view.setScrollX(0);
            }
        }
    }


}
