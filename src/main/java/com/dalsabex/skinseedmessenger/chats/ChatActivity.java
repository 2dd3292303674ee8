/*
 * Hosts a SendBird group chat. The activity reads the channel URL from its intent and places the
 * messaging fragment. It also owns the top bar, the room-settings round trip, the user profile
 * dialog, and the friend, favorite and block requests made through NetworkManager. The fragment
 * loads the channel on resume, keeps a channel handler while visible, pages older messages into
 * the adapter, and sends text and images, with images going through downsizing, upload, a
 * moderation check and a SendBird file message. Several values are shared across these classes:
 * the fragment's static avatar and name caches, its static leaving flag, and the joined channel
 * URL kept in Constants.
 */
package com.dalsabex.skinseedmessenger.chats;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.dalsabex.skinseedmessenger.settings.RoomSettingsActivity;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.PreviousMessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

/**
 * Activity side of the chat. It handles results from room settings and the profile dialog with its
 * network calls, and owns the blocking spinner that the fragment also uses through showProgress
 * and hideProgress.
 */
public class ChatActivity extends FragmentActivity {
    /**
     * Set to this activity in onCreate. It is the context for dialogs, toasts and alerts,
     * including the ones raised from callbacks posted back through guiThreadHandler.
     */
    private Context mContext;

    /**
     * Created in initFragment. The settings button reads the channel cover URL from it, so the
     * field must be set before that button can be clicked.
     */
    private SendBirdChatFragment mSendBirdMessagingFragment;

    /**
     * Top bar whose height resizeMenubar switches between 28 dp in landscape and 56 dp in
     * portrait.
     */
    private View mTopBarContainer;
    private View mSettingsContainer;
    /**
     * Kept as a field so the fragment can disable it through settingButtonEnable while the other
     * member is not a friend.
     */
    private View mBtnSetting;

    /**
     * The "channel_url" intent extra. It is used to leave the channel, to fill the settings intent
     * and, in onDestroy, to clear Constants.CURRENT_JOINED_CHANNEL_URL only while that still holds
     * this same URL.
     */
    private String mChannelUrl;

    /**
     * Bound to the main looper so worker threads and SendBird callbacks can post UI work here.
     * finish() drops everything still queued on it.
     */
    private Handler guiThreadHandler;

    /**
     * Created lazily by whichever of showProgress or hideProgress runs first on the main thread,
     * then reused for every later show and hide.
     */
    private ProgressDialog mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entering slide from the right is paired with the reverse slide set in finish().
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_chat);
        // The keyboard stays hidden when the screen opens, until the user taps the message field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = ChatActivity.this;
        // Created before initFragment so the handler exists before any callback can post to it.
        guiThreadHandler = new Handler(getMainLooper());

        // initFragment runs first so the fragment field is set before initUIComponents wires the
        // settings button that calls into it.
        initFragment();
        initUIComponents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets FragmentActivity route results of requests the fragment
        // started, the image picker and the invite list, to the fragment's own onActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
        // Only request 4000, room settings, is handled. The EXIT_ROOM extra decides the outcome.
        // LEAVE leaves the channel on SendBird and finishes with RESULT_OK; when the channel
        // cannot be fetched it shows the error and finishes without. NEW_CHAT finishes
        // without setting RESULT_OK. HIDE finishes with RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.RESULT_EXIT_SETTINGS) {
                if (data != null) {
                    String res = data.getStringExtra("EXIT_ROOM");
                    if (res != null) {
                        Logger.W(Logger.getTag(), "RESULT ::::: " + res);
                        // Set before any branch is taken. onActivityResult is delivered before
                        // onResume, so the fragment's onResume sees the flag and skips registering
                        // the handler and reloading the channel while this activity closes.
                        SendBirdChatFragment.isLeaving = true;
                        if (res.equals("LEAVE")) {
                            // Leaving needs a channel object, so the channel is fetched by URL
                            // first and left inside that callback; the activity stays open until
                            // SendBird answers.
                            GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
                                @Override
                                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                                    if (e != null) {
                                        Toast.makeText(ChatActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        finish();
                                        return;
                                    }
                                    groupChannel.leave(new GroupChannel.GroupChannelLeaveHandler() {
                                        @Override
                                        public void onResult(SendBirdException e) {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    });
                                }
                            });
                        } else if (res.equals("NEW_CHAT")) {
                            finish();
                        } else if (res.equals("HIDE")) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only below API 14 does the activity report its resume and pause to SendBird itself; this
        // is paired with the call in onPause.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SendBird.notifyActivityResumedForOldAndroids();
        }

        // An interstitial ad is tried on every resume, including returns from settings or the
        // image picker. It is tried only when the ratio configured for "private_chat" is positive
        // and AdsManager.checkRatio accepts it.
        double ratio = AdsManager.getInstance().getInterstitialRatio("private_chat");
        if (ratio > 0) {
            if (AdsManager.checkRatio(ratio)) {
                AdsManager.getInstance().showInterstitial();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SendBird.notifyActivityPausedForOldAndroids();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only for configuration changes the activity handles itself, where the
        // layout is not re-inflated, so the bar height is recomputed here.
        resizeMenubar();
    }

    /**
     * Converts dp to pixels with the display density: at density 2.0 the bar is 56 px in landscape
     * and 112 px in portrait. It also runs at the end of initUIComponents so the first layout
     * already matches the orientation.
     */
    private void resizeMenubar() {
        ViewGroup.LayoutParams lp = mTopBarContainer.getLayoutParams();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.height = (int) (28 * getResources().getDisplayMetrics().density);
        } else {
            lp.height = (int) (56 * getResources().getDisplayMetrics().density);
        }
        mTopBarContainer.setLayoutParams(lp);
    }

    @Override
    public void finish() {
        super.finish();
        // Setting the reverse slide right after super.finish() applies it to this closing
        // transition.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        // Clearing the queue stops already posted progress, dialog or toast work from running once
        // the activity is finishing.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Builds a new fragment on every onCreate; its constructor resets the static caches and the
     * leaving flag. The whole extras bundle becomes the fragment's arguments, from which
     * onCreateView reads "channel_url".
     */
    private void initFragment() {
        mSendBirdMessagingFragment = new SendBirdChatFragment();
        mChannelUrl = getIntent().getStringExtra("channel_url");
        mSendBirdMessagingFragment.setArguments(getIntent().getExtras()); // 인텐트로부터 넘어온 값(bundle)을 fragment로 전달

        // replace keeps a single chat fragment in the container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, mSendBirdMessagingFragment)
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Both of the first two permissions must be granted. A cancelled request yields empty
            // arrays and falls into the denied branch. Either way only a toast is shown; the
            // picker does not open here, so the upload button must be tapped again.
            case Helper.REQUEST_STORAGE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }

    private void initUIComponents() {
        mTopBarContainer = findViewById(R.id.top_bar_container);
        mSettingsContainer = findViewById(R.id.settings_container);
        mSettingsContainer.setVisibility(View.GONE);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing finishes with RESULT_OK, the same result the HIDE and LEAVE settings
                // outcomes produce.
                setResult(RESULT_OK);
                finish();
            }
        });
        mBtnSetting = findViewById(R.id.btn_settings);
        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings receives a raw HashMap under ROOM_INFO. CHANNEL_COVER_URL is null when
                // the fragment has no channel yet or the cover URL fails the fragment's host
                // check.
                HashMap datas = new HashMap();
                datas.put("CHANNEL_URL", mChannelUrl);
                datas.put("CHANNEL_TYPE", "group");
                datas.put("CHANNEL_COVER_URL", mSendBirdMessagingFragment.getChannelCoverUrl());
                Intent intent = new Intent(ChatActivity.this, RoomSettingsActivity.class);
                intent.putExtra("ROOM_INFO", datas);
                // Started for result so onActivityResult can act on the EXIT_ROOM value that
                // settings returns.
                startActivityForResult(intent, Constants.RESULT_EXIT_SETTINGS);
            }
        });

        resizeMenubar();
    }


    // 친구인지 아닌지
    // 친구가 아니면 버튼 비활성화.
    public void settingButtonEnable(boolean enable) {
        // Guards calls that arrive before initUIComponents has looked the button up.
        if (mBtnSetting != null) {
            mBtnSetting.setEnabled(enable);
        }
    }

    /**
     * Shows the blocking spinner, fetches the user by id on a worker thread, then opens the
     * profile dialog on the main thread. The adapter's left-avatar taps and the fragment's member
     * strip both call it through a cast of their context to ChatActivity.
     */
    private void openUserDialog(final String userid) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().getUserWithUserId(userid, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (bSuccess == false) {
                                    // On failure the result is treated as a JSON error body for
                                    // the network alert.
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    try {
                                        HashMap info = new HashMap();
                                        // The JSON is copied into a raw HashMap.
                                        // OpenUserInfoDialog reads userid, username and avatar.url
                                        // from it, plus the optional favorited, friend and blocked
                                        // flags.
                                        info.putAll(JsonHelper.toMap((JSONObject) result));
                                        ChatActivity.this.OpenUserInfoDialog(info);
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

    /**
     * Builds a 255 by 270 dp profile dialog whose buttons depend on the friendship, favorite and
     * block state. Views carry that state in their tags: the favorite button's tag is its current
     * favorited flag, and the block row's tag is its blocked flag. Each successful request flips
     * them.
     */
    private void OpenUserInfoDialog(HashMap info) {
        // A map without userid opens nothing.
        if (info == null || info.containsKey("userid") == false) {
            return;
        }

        // 타겟
        String userid = info.get("userid").toString();

        // 본인일 때는 무시.
        String MyId = SendBird.getCurrentUser().getUserId();
        // Tapping one's own avatar opens nothing. This requires SendBird to have a current user.
        if (userid.contentEquals(MyId)) {
            return;
        }


        final Dialog dialog = new Dialog(mContext);
        // requestFeature has to come before setContentView, or the platform throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_user_info, null));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // The window size is set after the content so these attributes override the size given by
        // the layout.
        wlp.width = ResolutionUtils.dpToPx(255);
        wlp.height = ResolutionUtils.dpToPx(270);

        window.setAttributes(wlp);
        dialog.setCancelable(true);


        Logger.W(Logger.getTag(), "Info : " + info);

        ImageView imageProfile = (ImageView) dialog.findViewById(R.id.img_profile);
        TextView textUsername = (TextView) dialog.findViewById(R.id.txt_username);
        ImageButton imageFavorite = (ImageButton) dialog.findViewById(R.id.img_favorite);
        ImageButton imageLink = (ImageButton) dialog.findViewById(R.id.img_link);

        LinearLayout chat = (LinearLayout) dialog.findViewById(R.id.btn_chat);
        LinearLayout add = (LinearLayout) dialog.findViewById(R.id.btn_add);
        LinearLayout block = (LinearLayout) dialog.findViewById(R.id.btn_block);
        LinearLayout report = (LinearLayout) dialog.findViewById(R.id.btn_report);


        // Expects avatar to be a nested map holding url, and expects username to be present; a
        // missing entry throws.
        Helper.displayUrlImage(imageProfile, ((Map) info.get("avatar")).get("url").toString());
        textUsername.setText(info.get("username").toString());

        // 좋아요
        boolean isFavorite = false;
        // Each flag defaults to false when its key is absent.
        if (info.containsKey("favorited")) {
            isFavorite = (Boolean) info.get("favorited");
        }
        imageFavorite.setSelected(isFavorite);
        imageFavorite.setTag(isFavorite);


        boolean isFriend = false;
        if (info.containsKey("friend")) {
            isFriend = (Boolean) info.get("friend");
        }
        // Friends get the chat and favorite buttons; everyone else gets an add button instead of
        // both.
        if (isFriend == true) {
            chat.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
            imageFavorite.setVisibility(View.VISIBLE);
        } else {
            chat.setVisibility(View.GONE);
            add.setVisibility(View.VISIBLE);
            imageFavorite.setVisibility(View.GONE);
        }


        boolean isBlocked = false;
        if (info.containsKey("blocked")) {
            isBlocked = (Boolean) info.get("blocked");
        }
        // Stored inverted because blockButtonUpdate flips the tag once. For a blocked user the tag
        // is set to false here, the row is drawn selected with the unblock label, and the tag ends
        // as true.
        block.setTag(!isBlocked);
        blockButtonUpdate(block);


        //button 에 공통 event handler 연결
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_chat) { // 채팅하기
                    Logger.W(Logger.getTag(), "Clicked chat");
                    dialog.dismiss();
                    // Opens or reuses a channel with just this user, then finishes the current
                    // chat.
                    newChatWithId(info.get("userid").toString());
                } else if (id == R.id.btn_add) { // 친구 추가
                    // 친구 추가 호출.
                    String userid = info.get("userid").toString();
                    addFriendWithUserId(userid, dialog);
                } else if (id == R.id.btn_block) { // 차단
                    // The tag holds the current blocked flag, so true here means this click
                    // unblocks.
                    boolean isBlocked = (Boolean) v.getTag();
                    blockUserWithId(isBlocked, info.get("userid").toString(), v);
                } else if (id == R.id.btn_report) { // 신고하기
                    String userid = info.get("userid").toString();
                    reportUserWithId(userid);
                } else if (id == R.id.img_favorite) { // 좋아요
                    // The tag holds the current favorited flag, so true here means this click
                    // removes the favorite.
                    boolean isFavorited = (Boolean) v.getTag();
                    favoriteWithId(isFavorited, info.get("userid").toString(), v);
                } else if (id == R.id.img_link) { // 스킨씨드
                    openSkinseed(info.get("userid").toString(), info.get("username").toString());
                    dialog.dismiss();
                } else if (id == R.id.img_btn_cancel) { // 창 닫기.
                    dialog.dismiss();
                }
            }
        };

        imageFavorite.setOnClickListener(clickListener);
        imageLink.setOnClickListener(clickListener);

        chat.setOnClickListener(clickListener);
        add.setOnClickListener(clickListener);
        block.setOnClickListener(clickListener);
        report.setOnClickListener(clickListener);

        // The cancel button shares the listener and only dismisses the dialog.
        dialog.findViewById(R.id.img_btn_cancel).setOnClickListener(clickListener);

        dialog.show();
    }


    /**
     * Sends the add-friend request off the main thread. On success the same dialog switches to the
     * friend layout, with chat and favorite shown and add hidden, matching what OpenUserInfoDialog
     * draws for a friend.
     */
    public void addFriendWithUserId(final String userId, final Dialog dialog) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap();
                params.put("userid", userId);

                NetworkManager.getInstance().addFriendWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (bSuccess == false) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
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
     * The true argument requests a distinct channel, so SendBird hands back the existing channel
     * with exactly these members instead of creating a duplicate.
     */
    private void newChatWithId(String userId) {
        ArrayList userIds = new ArrayList();
        userIds.add(userId);


        // create new channel
        GroupChannel.createChannelWithUserIds(userIds, true, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                // Posted to the main thread because both the alert and startActivity touch the UI.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            // Error.
                            UIUtils.MakeAlert(mContext, e.getMessage());
                            return;
                        }
                        Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                        // A fresh ChatActivity is opened for the returned URL and this one
                        // finishes, so the two chats do not stack.
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        intent.putExtra("channel_url", groupChannel.getUrl()); // 방 주소.

                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

    }


    /**
     * Passes the user id as a HashMap extra with type "user"; the adapter's content report uses
     * the same screen with type "content". A null id opens nothing.
     */
    private void reportUserWithId(String userId) {
        if (userId != null) {
            HashMap data = new HashMap();
            data.put("user_id", userId);

            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("EXTRA_TYPE", "user");
            intent.putExtra("EXTRA_DATA", data);
            startActivity(intent);
        }
    }


    /**
     * isFavorited is the button's state before the click: false calls the favorite endpoint and
     * true calls the unfavorite one. On success both branches flip the selection and tag, so false
     * becomes selected and tagged true. On failure the button is left as it was.
     */
    private void favoriteWithId(final boolean isFavorited, final String userId, final View button) {
        showProgress();
        new Thread() {
            @Override
            public void run() {

                if (isFavorited == false) {
                    NetworkManager.getInstance().setFriendFavoriteWithUserId(userId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (bSuccess == false) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                    } else {
                                        Toast.makeText(mContext, getString(R.string.toast_user_favorited), Toast.LENGTH_SHORT).show();
                                        button.setSelected(!isFavorited);
                                        button.setTag(isFavorited ? false : true);
                                    }
                                }
                            });
                        }
                    });

                } else {
                    NetworkManager.getInstance().setFriendUnfavoriteWithUserId(userId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                public void run() {
                                    hideProgress();
                                    if (bSuccess == false) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                    } else {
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
     * Finds the first installed package from a fixed list, checked in list order. It then asks
     * that package to show the tapped user's profile through an implicit intent whose action is
     * the package name plus ".PROFILE", with a custom MIME type.
     */
    private void openSkinseed(String userid, String username) {
        final String[] packageNames = {
                "com.dalsabex.skinseed",
                "com.dalsabex.skinseedforamazonfree",
                "com.dalsabex.skinseedforamazon.underground",
        };

        String actPackage = null;
        for (String packageName : packageNames) {
            if (Application.isPackageExisted(mContext, packageName) == true) {
                actPackage = packageName;
                break;
            }
        }


        if (actPackage != null) {

            try {
                Intent intent = new Intent();
                intent.setAction(actPackage + ".PROFILE");
                intent.putExtra("EXTRA_USER_ID", userid);
                intent.putExtra("EXTRA_USER_NAME", username);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                showNotFoundActivityDialog(true, actPackage);
            }

        } else {
            // Nothing from the list is installed, so the dialog offers the store page of the
            // default package.
            showNotFoundActivityDialog(false, null);
        }

    }


    /**
     * bOldVersion only picks the message text. OK opens the store for packageName, which
     * openMarket replaces with the first list entry when it is null.
     */
    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName) {
        String contentStr = getString(R.string.dialog_not_found_skinseed);
        if (bOldVersion == true) {
            contentStr = getString(R.string.dialog_old_version_skinseed);
        }

        new MaterialDialog.Builder(mContext)
                .content(contentStr)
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
                })
                .show();
    }


    /**
     * Picks the store by package name. Names containing "underground" open nothing. Names
     * containing "amazon" use the Amazon store scheme, with its web page as fallback. Any other
     * name uses the market scheme, with the Play Store web page as fallback. The "underground"
     * check must come first because that list entry also contains "amazon".
     */
    private void openMarket(String packageName) {
        String appPackageName = "com.dalsabex.skinseed";
        if (packageName != null) {
            appPackageName = packageName;
        }

        if (appPackageName.contains("underground")) {
        } else if (appPackageName.contains("amazon")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
            }
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }


    /**
     * isBlocked is the current state read from the block row's tag. Each direction takes two
     * steps: the SendBird block or unblock first, then the matching NetworkManager call. The
     * second step runs only after the first succeeds, and the row flips through blockButtonUpdate
     * only after both succeed.
     */
    private void blockUserWithId(final boolean isBlocked, final String userId, final View button) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                if (isBlocked == true) {
                    SendBird.unblockUserWithUserId(userId, new SendBird.UserUnblockHandler() {
                        @Override
                        public void onUnblocked(final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Error.
                                    if (e != null) {
                                        // A SendBird error ends the chain here, so the spinner is
                                        // hidden before returning.
                                        hideProgress();
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    }

                                    NetworkManager.getInstance().setFriendUnblockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if (bSuccess == false) {
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                    } else {
                                                        Toast.makeText(mContext, getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();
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
                } else {
                    SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                        @Override
                        public void onBlocked(User user, final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    // Error.
                                    if (e != null) {
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    }

                                    // Reached only after SendBird confirmed the block; the
                                    // NetworkManager result decides whether the row flips.
                                    NetworkManager.getInstance().setFriendBlockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if (bSuccess == false) {
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                    } else {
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
     * Reads the tag, styles every child of the row from it, then stores its negation, so each call
     * both redraws and flips. With tag true the children are unselected, show the block label, and
     * the tag becomes false. With tag false they are selected, show the unblock label, and the tag
     * becomes true. The view must be a LinearLayout carrying a Boolean tag.
     */
    private void blockButtonUpdate(View button) {
        LinearLayout layout = (LinearLayout) button;
        boolean isBlocked = (Boolean) button.getTag();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            view.setSelected(!isBlocked);
            if (view instanceof TextView) {
                if (isBlocked == false) {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_unblock));
                } else {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_block));
                }
            }
        }
        button.setTag(isBlocked ? false : true);
    }


    @Override
    public void onDestroy() {
        // Dismissing here keeps the progress dialog's window from outliving the activity.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }

        // Clears the joined channel URL set in initGroupChannel, marking that no channel is open,
        // unless another chat has stored its own URL since.
        if (Constants.CURRENT_JOINED_CHANNEL_URL.equals(mChannelUrl)) {
            Constants.CURRENT_JOINED_CHANNEL_URL = "";
        }
        super.onDestroy();
    }

    /**
     * May be called from any thread because it only posts to the main looper. The dialog cannot be
     * cancelled by the user, so every path that shows it has to reach hideProgress.
     */
    protected void showProgress() {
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
     * Also creates the dialog when none exists, so a hide that runs before any show does not
     * dereference null.
     */
    protected void hideProgress() {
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


    /**
     * Renders a channel's messages, plus one trailing typing row while someone is typing.
     * mItemList holds the oldest message first: loadPrevMessages prepends older pages with
     * insertMessage, and new messages go to the end through appendMessage. Callers must call
     * notifyDataSetChanged afterwards.
     */
    public static class SendBirdMessagingAdapter extends BaseAdapter {
        /**
         * These five ids are what getItemViewType returns; they must stay within 0 to 4 because
         * getViewTypeCount returns 5.
         */
        private static final int TYPE_UNSUPPORTED = 0;
        private static final int TYPE_USER_MESSAGE = 1;
        private static final int TYPE_ADMIN_MESSAGE = 2;
        private static final int TYPE_FILE_MESSAGE = 3;
        private static final int TYPE_TYPING_INDICATOR = 4;

        private final LayoutInflater mInflater;
        private final Context mContext;
        private final ArrayList<Object> mItemList;
        /**
         * Supplies the typing state, read receipts, the distinct flag and the channel URL used in
         * content reports.
         */
        private final GroupChannel mGroupChannel;


        public SendBirdMessagingAdapter(Context context, GroupChannel groupChannel) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            mGroupChannel = groupChannel;
        }

        @Override
        public int getCount() {
            // Adds one row while anyone is typing: 10 messages plus a typing member give 11 rows,
            // the last being the typing indicator.
            return mItemList.size() + (mGroupChannel.isTyping() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Positions past the messages return the typing members' nicknames as a list instead
            // of a message.
            if (position >= mItemList.size()) {
                List<User> members = mGroupChannel.getTypingMembers();
                List<String> names = new ArrayList<>();
                for (User member : members) {
                    names.add(member.getNickname());
                }
                return names;
            } else {
                return mItemList.get(position);
            }
        }

        public void delete(final Object object) {
            // Removes the first element equal to the given object.
            mItemList.remove(object);
        }

        public void clear() {
            mItemList.clear();
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids shift whenever older messages are prepended.
            return position;
        }

        public void insertMessage(BaseMessage message) {
            // Adds at index 0. Calling it for a page [c, b, a] in that order leaves a, b, c at the
            // front.
            mItemList.add(0, message);
        }

        public void appendMessage(BaseMessage message) {
            mItemList.add(message);
        }

        @Override
        public int getItemViewType(int position) {
            // Any class other than the three message types maps to TYPE_UNSUPPORTED and is drawn
            // as an empty view.
            if (position >= mItemList.size()) {
                return TYPE_TYPING_INDICATOR;
            } else {
                Object item = mItemList.get(position);
                if (item instanceof UserMessage) {
                    return TYPE_USER_MESSAGE;
                } else if (item instanceof FileMessage) {
                    return TYPE_FILE_MESSAGE;
                } else if (item instanceof AdminMessage) {
                    return TYPE_ADMIN_MESSAGE;
                } else {
                    return TYPE_UNSUPPORTED;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct type ids, 0 to 4, for ListView recycling to keep
            // separate pools.
            return 5;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final Object item = getItem(position);

            ViewHolder viewHolder = null;

            // A row inflated for another type is not reused, so each layout keeps exactly the
            // views its holder names.
            if (convertView == null || ((ViewHolder) convertView.getTag()).getViewType() != getItemViewType(position)) {

                viewHolder = new ViewHolder();
                viewHolder.setViewType(getItemViewType(position));

                switch (getItemViewType(position)) {
                    case TYPE_UNSUPPORTED:
                    case TYPE_TYPING_INDICATOR:
                        // Unsupported items and the typing row are plain empty views with nothing
                        // bound to them.
                        convertView = new View(mInflater.getContext());
                        convertView.setTag(viewHolder);
                        break;

                    case TYPE_USER_MESSAGE:
                        convertView = mInflater.inflate(R.layout.item_chat_message, parent, false);
                        viewHolder.setView("left_container", convertView.findViewById(R.id.left_container));
                        viewHolder.setView("left_thumbnail", (ImageView) convertView.findViewById(R.id.img_left_thumbnail));
                        viewHolder.setView("left_message", (TextView) convertView.findViewById(R.id.txt_left));
                        viewHolder.setView("left_name", (TextView) convertView.findViewById(R.id.txt_left_name));
                        viewHolder.setView("left_time", (TextView) convertView.findViewById(R.id.txt_left_time));

                        viewHolder.setView("right_container", convertView.findViewById(R.id.right_container));
                        viewHolder.setView("right_thumbnail", (ImageView) convertView.findViewById(R.id.img_right_thumbnail));
                        viewHolder.setView("right_message", (TextView) convertView.findViewById(R.id.txt_right));
                        viewHolder.setView("right_name", (TextView) convertView.findViewById(R.id.txt_right_name));
                        viewHolder.setView("right_time", (TextView) convertView.findViewById(R.id.txt_right_time));
                        viewHolder.setView("right_status", (TextView) convertView.findViewById(R.id.txt_right_status));

                        viewHolder.setView("date", (TextView) convertView.findViewById(R.id.txt_date_ext));

                        viewHolder.setView("space_left", convertView.findViewById(R.id.space_left));
                        viewHolder.setView("space", convertView.findViewById(R.id.space));

                        convertView.setTag(viewHolder);
                        break;

                    case TYPE_ADMIN_MESSAGE:
                        convertView = mInflater.inflate(R.layout.item_admin_message, parent, false);
                        viewHolder.setView("message", convertView.findViewById(R.id.txt_message));
                        convertView.setTag(viewHolder);
                        break;

                    case TYPE_FILE_MESSAGE:
                        convertView = mInflater.inflate(R.layout.item_chat_message_file, parent, false);
                        viewHolder.setView("left_container", convertView.findViewById(R.id.left_container));
                        viewHolder.setView("left_thumbnail", (ImageView) convertView.findViewById(R.id.img_left_thumbnail));
                        viewHolder.setView("left_image", (ImageView) convertView.findViewById(R.id.img_left));
                        viewHolder.setView("left_name", (TextView) convertView.findViewById(R.id.txt_left_name));
                        viewHolder.setView("left_time", (TextView) convertView.findViewById(R.id.txt_left_time));

                        viewHolder.setView("right_container", convertView.findViewById(R.id.right_container));
                        viewHolder.setView("right_thumbnail", (ImageView) convertView.findViewById(R.id.img_right_thumbnail));
                        viewHolder.setView("right_image", (ImageView) convertView.findViewById(R.id.img_right));
                        viewHolder.setView("right_name", (TextView) convertView.findViewById(R.id.txt_right_name));
                        viewHolder.setView("right_time", (TextView) convertView.findViewById(R.id.txt_right_time));
                        viewHolder.setView("right_status", (TextView) convertView.findViewById(R.id.txt_right_status));

                        viewHolder.setView("date", (TextView) convertView.findViewById(R.id.txt_date_ext));

                        viewHolder.setView("space_left", convertView.findViewById(R.id.space_left));
                        viewHolder.setView("space", convertView.findViewById(R.id.space));
                        convertView.setTag(viewHolder);
                        break;

                    default:
                        break;
                }
            }

            // Re-read from the tag so new and recycled rows both use the holder attached to
            // convertView.
            viewHolder = (ViewHolder) convertView.getTag();

            if (convertView != null) {
                // A new long-click listener is attached on every bind so a recycled row acts on
                // its current item. Returning false leaves the event unconsumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        actionLongPress(item);

                        return false;
                    }
                });
            }

            switch (getItemViewType(position)) {
                case TYPE_USER_MESSAGE:
                    final UserMessage message = (UserMessage) item;

                    // The neighbour times default to now; they only matter when the matching flag
                    // is cleared, and that branch also sets the neighbour's real time.
                    long currMilli = message.getCreatedAt();
                    long prevMilli = System.currentTimeMillis();
                    long nextMilli = System.currentTimeMillis();


                    // Despite their names, these flags are true when the sender differs or there
                    // is no neighbour. They are false when the neighbour is a user or file message
                    // from the same sender. An admin neighbour sets only the time and leaves its
                    // flag true.
                    boolean beforeEqualMember = true;
                    boolean afterEqualMeber = true;


                    // At position 0 there is no previous item and the flag stays true, so the gap
                    // above the first message is always shown.
                    if (position == 0) {
                        // 랜더링 UI 참조용.
                        prevMilli = currMilli;
                        currMilli = System.currentTimeMillis();
                    } else {
                        if (position - 1 >= 0) {
                            // 처음이 아니라면.

                            if (getItem(position - 1) instanceof UserMessage) {
                                // 일반 메세지.
                                prevMilli = ((UserMessage) getItem(position - 1)).getCreatedAt();
                                if (((UserMessage) getItem(position - 1)).getSender().getUserId().contentEquals(message.getSender().getUserId())) {
                                    // 같은 멤버
                                    beforeEqualMember = false;
                                }
                            } else if (getItem(position - 1) instanceof FileMessage) {
                                // 파일 메세지
                                prevMilli = ((FileMessage) getItem(position - 1)).getCreatedAt();
                                if (((FileMessage) getItem(position - 1)).getSender().getUserId().contentEquals(message.getSender().getUserId())) {
                                    // 같은 멤버
                                    beforeEqualMember = false;
                                }
                            } else if (getItem(position - 1) instanceof AdminMessage) {
                                // 초대 메세지
                                prevMilli = ((AdminMessage) getItem(position - 1)).getCreatedAt();
                            }
                        }
                    }

                    // Bounded by mItemList.size() so the typing row is never read as a next
                    // message.
                    if (position + 1 < mItemList.size()) {
                        if (getItem(position + 1) instanceof UserMessage) {
                            nextMilli = ((UserMessage) getItem(position + 1)).getCreatedAt();
                            if (((UserMessage) getItem(position + 1)).getSender().getUserId().contentEquals(message.getSender().getUserId())) {
                                afterEqualMeber = false;
                            }
                        } else if (getItem(position + 1) instanceof FileMessage) {
                            nextMilli = ((FileMessage) getItem(position + 1)).getCreatedAt();
                            if (((FileMessage) getItem(position + 1)).getSender().getUserId().contentEquals(message.getSender().getUserId())) {
                                afterEqualMeber = false;
                            }
                        } else if (getItem(position + 1) instanceof AdminMessage) {
                            nextMilli = ((AdminMessage) getItem(position + 1)).getCreatedAt();
                        }
                    }

                    // Own messages go on the right with a read-receipt status; other members'
                    // messages go on the left with an avatar and name.
                    boolean isCurrentUser = message.getSender().getUserId().equals(SendBird.getCurrentUser().getUserId());

					/* 보내는 사람이 현재 사용자일 경우 우측에 메시지 블록을 표시
                    보내는 사람이 현재 사용자가 아닐 경우 좌측에 메시지 블록을 표시 */
                    if (isCurrentUser) {
                        convertView.findViewById(R.id.left_container).setVisibility(View.GONE);
                        convertView.findViewById(R.id.right_container).setVisibility(View.VISIBLE);

                        Helper.displayUrlImage(viewHolder.getView("right_thumbnail", ImageView.class), message.getSender().getProfileUrl(), false);
                        viewHolder.getView("right_name", TextView.class).setText(message.getSender().getNickname());
                        viewHolder.getView("right_message", TextView.class).setText(message.getMessage());
                        viewHolder.getView("right_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, message.getCreatedAt()));
                        // The getReadReceipt value is shown as a count: 3 gives "Unread 3", 1
                        // gives "Unread", and 0 clears the label.
                        int unreadCount = mGroupChannel.getReadReceipt(message);
                        if (unreadCount > 1) {
                            viewHolder.getView("right_status", TextView.class).setText("Unread " + unreadCount);
                        } else if (unreadCount == 1) {
                            viewHolder.getView("right_status", TextView.class).setText("Unread");
                        } else {
                            viewHolder.getView("right_status", TextView.class).setText("");
                        }
                        // The gap above is dropped only for a same-sender message that
                        // isLessThenMinute places close to the previous one.
                        if (beforeEqualMember == false) {
                            if (Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                                convertView.findViewById(R.id.space).setVisibility(View.GONE);
                            } else {
                                convertView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                            }
                        } else {
                            convertView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                        }

                        if (afterEqualMeber == false) {
                            if (Helper.isLessThenMinute(nextMilli, currMilli, 1)) {
                                // INVISIBLE keeps the space of the time label, so rows of one run
                                // stay aligned.
                                viewHolder.getView("right_time", TextView.class).setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                        }
                    } else {
                        convertView.findViewById(R.id.left_container).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.right_container).setVisibility(View.GONE);


                        // The fragment's static cache is checked first; the sender's own profile
                        // URL is the fallback.
                        String profileUrl = SendBirdChatFragment.getAvatarUrl(message.getSender().getUserId());
                        if (profileUrl == null) {
                            profileUrl = message.getSender().getProfileUrl();
                        }

                        Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_thumbnail", ImageView.class),
                                profileUrl, R.drawable.defualt_image_small);
                        if (viewHolder.getView("left_thumbnail", ImageView.class) != null) {
                            // Tapping the avatar opens the profile dialog only when the adapter's
                            // context is a ChatActivity.
                            viewHolder.getView("left_thumbnail", ImageView.class).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mContext instanceof ChatActivity) {
                                        ((ChatActivity) mContext).openUserDialog(message.getSender().getUserId());
                                    }
                                }
                            });
                        }

                        viewHolder.getView("left_message", TextView.class).setText(message.getMessage());
                        viewHolder.getView("left_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, message.getCreatedAt()));

                        // Example: two messages in a row from one sender that pass the time check.
                        // The second loses its gap, avatar and name, and the first shows no time
                        // label.
                        if (beforeEqualMember == false) {
                            if (Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                                viewHolder.getView("space_left", View.class).setVisibility(View.GONE);
                                viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.GONE);
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                            } else {
                                viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                                viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);

                                // Names are hidden in distinct channels, so a chat created through
                                // newChatWithId shows avatars only.
                                if (mGroupChannel.isDistinct() == true) {
                                    viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                                } else {
                                    viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);

                            if (mGroupChannel.isDistinct() == true) {
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                            } else {
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                            }
                        }


                        // The thumbnail's parent must be a LinearLayout. Its top padding is 10 dp
                        // when the name is gone and 32 dp when the name above takes space.
                        if (viewHolder.getView("left_name", TextView.class).getVisibility() == View.GONE) {
                            LinearLayout layout = (LinearLayout) viewHolder.getView("left_thumbnail", ImageView.class).getParent();
                            layout.setPadding(0, ResolutionUtils.dpToPx(10), 0, 0);
                        } else {
                            LinearLayout layout = (LinearLayout) viewHolder.getView("left_thumbnail", ImageView.class).getParent();
                            layout.setPadding(0, ResolutionUtils.dpToPx(32), 0, 0);
                        }

                        // The cached member name wins over the nickname stored on the message's
                        // sender.
                        String nickname = SendBirdChatFragment.getName(message.getSender().getUserId());
                        if (nickname == null) {
                            nickname = message.getSender().getNickname();
                        }

                        viewHolder.getView("left_name", TextView.class).setText(nickname);

                        if (afterEqualMeber == false) {
                            if (Helper.isLessThenMinute(nextMilli, currMilli, 1)) {
                                viewHolder.getView("left_time", TextView.class).setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);
                        }

                    }
                    // The layout's date header is never shown for message rows.
                    viewHolder.getView("date", TextView.class).setVisibility(View.GONE);
                    break;

                case TYPE_FILE_MESSAGE:
                    final FileMessage fileLink = (FileMessage) item;

                    // Same neighbour logic as for user messages, now with fileLink as the current
                    // item.
                    currMilli = fileLink.getCreatedAt();
                    prevMilli = System.currentTimeMillis();
                    nextMilli = System.currentTimeMillis();


                    beforeEqualMember = true;
                    afterEqualMeber = true;


                    if (position == 0) {
                        // 랜더링 UI 참조용.
                        prevMilli = currMilli;
                        currMilli = System.currentTimeMillis();
                    } else {
                        if (position - 1 >= 0) {
                            // 처음이 아니라면.

                            if (getItem(position - 1) instanceof UserMessage) {
                                // 일반 메세지.
                                prevMilli = ((UserMessage) getItem(position - 1)).getCreatedAt();
                                if (((UserMessage) getItem(position - 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId())) {
                                    // 같은 멤버
                                    beforeEqualMember = false;
                                }
                            } else if (getItem(position - 1) instanceof FileMessage) {
                                // 파일 메세지
                                prevMilli = ((FileMessage) getItem(position - 1)).getCreatedAt();
                                if (((FileMessage) getItem(position - 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId())) {
                                    // 같은 멤버
                                    beforeEqualMember = false;
                                }
                            } else if (getItem(position - 1) instanceof AdminMessage) {
                                // 초대 메세지
                                prevMilli = ((AdminMessage) getItem(position - 1)).getCreatedAt();
                            }
                        }
                    }

                    if (position + 1 < mItemList.size()) {
                        if (getItem(position + 1) instanceof UserMessage) {
                            nextMilli = ((UserMessage) getItem(position + 1)).getCreatedAt();
                            if (((UserMessage) getItem(position + 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId())) {
                                afterEqualMeber = false;
                            }
                        } else if (getItem(position + 1) instanceof FileMessage) {
                            nextMilli = ((FileMessage) getItem(position + 1)).getCreatedAt();
                            if (((FileMessage) getItem(position + 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId())) {
                                afterEqualMeber = false;
                            }
                        } else if (getItem(position + 1) instanceof AdminMessage) {
                            nextMilli = ((AdminMessage) getItem(position + 1)).getCreatedAt();
                        }
                    }

                    isCurrentUser = fileLink.getSender().getUserId().equals(SendBird.getCurrentUser().getUserId());

                    if (isCurrentUser) {
                        // 우측.
                        convertView.findViewById(R.id.left_container).setVisibility(View.GONE);
                        convertView.findViewById(R.id.right_container).setVisibility(View.VISIBLE);

                        // 파일 정보.
                        Helper.displayUrlImage(viewHolder.getView("right_thumbnail", ImageView.class), fileLink.getSender().getProfileUrl(), false);
                        viewHolder.getView("right_name", TextView.class).setText(fileLink.getSender().getNickname());

                        // The progress drawable goes in first so a recycled row does not show its
                        // previous picture while the new one loads. Files whose type does not
                        // start with "image" show the error drawable instead.
                        viewHolder.getView("right_image", ImageView.class).setImageResource(R.drawable.progress_animation);
                        if (fileLink.getType().toLowerCase().startsWith("image")) {
                            Helper.displayUrlImageWithDefaultResId(viewHolder.getView("right_image", ImageView.class), fileLink.getUrl(), R.drawable.private_error);
                        } else {
                            viewHolder.getView("right_image", ImageView.class).setImageResource(R.drawable.private_error);
                        }

                        viewHolder.getView("right_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, fileLink.getCreatedAt()));

                        // Same receipt labels as text messages: 3 unread gives "Unread 3".
                        int unreadCount = mGroupChannel.getReadReceipt(fileLink);
                        if (unreadCount > 1) {
                            viewHolder.getView("right_status", TextView.class).setText("Unread " + unreadCount);
                        } else if (unreadCount == 1) {
                            viewHolder.getView("right_status", TextView.class).setText("Unread");
                        } else {
                            viewHolder.getView("right_status", TextView.class).setText("");
                        }
                        // popup.
                        viewHolder.getView("right_image").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openImage(fileLink.getSender().getProfileUrl(), fileLink.getSender().getNickname(), fileLink.getUrl());
                            }
                        });
                        // Returns true so a long press on the picture opens the options dialog
                        // once, and not a second time through the row listener.
                        viewHolder.getView("right_image").setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                actionLongPress(item);

                                return true;
                            }
                        });

                        if (beforeEqualMember == false) {
                            if (Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                                convertView.findViewById(R.id.space).setVisibility(View.GONE);
                            } else {
                                convertView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                            }
                        } else {
                            convertView.findViewById(R.id.space).setVisibility(View.VISIBLE);
                        }

                        if (afterEqualMeber == false) {
                            if (Helper.isLessThenMinute(nextMilli, currMilli, 1)) {
                                viewHolder.getView("right_time", TextView.class).setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 좌측.
                        convertView.findViewById(R.id.left_container).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.right_container).setVisibility(View.GONE);

                        // Left-side file rows use the same cached avatar and name lookups as text
                        // rows.
                        String profileUrl = SendBirdChatFragment.getAvatarUrl(fileLink.getSender().getUserId());
                        if (profileUrl == null) {
                            profileUrl = fileLink.getSender().getProfileUrl();
                        }

                        Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_thumbnail", ImageView.class),
                                profileUrl, R.drawable.defualt_image_small);
                        if (viewHolder.getView("left_thumbnail", ImageView.class) != null) {
                            viewHolder.getView("left_thumbnail", ImageView.class).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (mContext instanceof ChatActivity) {
                                        ((ChatActivity) mContext).openUserDialog(fileLink.getSender().getUserId());

                                    }
                                }
                            });
                        }

                        // Only image types load the URL; everything else shows the error drawable.
                        if (fileLink.getType().toLowerCase().startsWith("image")) {
                            Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_image", ImageView.class), fileLink.getUrl(), R.drawable.private_error);
                        } else {
                            viewHolder.getView("left_image", ImageView.class).setImageResource(R.drawable.private_error);
                        }

                        viewHolder.getView("left_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, fileLink.getCreatedAt()));

                        // popup.
                        viewHolder.getView("left_image").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openImage(fileLink.getSender().getProfileUrl(), fileLink.getSender().getNickname(), fileLink.getUrl());
                            }
                        });
                        viewHolder.getView("left_image").setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                actionLongPress(item);

                                return true;
                            }
                        });

                        // Same run merging as for text rows: a close same-sender predecessor hides
                        // the gap, avatar and name.
                        if (beforeEqualMember == false) {
                            if (Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                                viewHolder.getView("space_left", View.class).setVisibility(View.GONE);
                                viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.GONE);
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                            } else {
                                viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                                viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);

                                if (mGroupChannel.isDistinct() == true) {
                                    viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                                } else {
                                    viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);

                            if (mGroupChannel.isDistinct() == true) {
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                            } else {
                                viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                            }
                        }

                        // Same padding rule as for text rows: 10 dp without a name, 32 dp with
                        // one.
                        if (viewHolder.getView("left_name", TextView.class).getVisibility() == View.GONE) {
                            LinearLayout layout = (LinearLayout) viewHolder.getView("left_thumbnail", ImageView.class).getParent();
                            layout.setPadding(0, ResolutionUtils.dpToPx(10), 0, 0);
                        } else {
                            LinearLayout layout = (LinearLayout) viewHolder.getView("left_thumbnail", ImageView.class).getParent();
                            layout.setPadding(0, ResolutionUtils.dpToPx(32), 0, 0);
                        }

                        String nickname = SendBirdChatFragment.getName(fileLink.getSender().getUserId());
                        if (nickname == null) {
                            nickname = fileLink.getSender().getNickname();
                        }

                        viewHolder.getView("left_name", TextView.class).setText(nickname);

                        if (afterEqualMeber == false) {
                            if (Helper.isLessThenMinute(nextMilli, currMilli, 1)) {
                                viewHolder.getView("left_time", TextView.class).setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);
                            }
                        } else {
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);
                        }
                    }

                    viewHolder.getView("date", TextView.class).setVisibility(View.GONE);
                    break;

                case TYPE_TYPING_INDICATOR:
                    break;

                case TYPE_ADMIN_MESSAGE:
                    // When the admin data mentions DEACTIVATED, the text "left." in the message is
                    // replaced by the suspended wording. If data is null the call throws, the
                    // exception is caught, and the original text stays. The result is rendered as
                    // HTML.
                    AdminMessage adminMessage = (AdminMessage) item;
                    String admMsg = adminMessage.getMessage();
                    try {
                        if (adminMessage.getData().contains("DEACTIVATED")) {
                            admMsg = admMsg.replace("left.", mContext.getString(R.string.admin_msg_suspended));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder.getView("message", TextView.class).setText(Html.fromHtml(admMsg));
                    break;

                default:
                    break;
            }

            return convertView;
        }

        private View getPreviousView(int position) {
            View previousView = null;
            if (position != 0) {
                previousView = getView(position - 1, null, null);
            }
            return previousView;
        }

        /**
         * Maps short names to the subviews of one inflated row, and records the row type that
         * getView compares before reusing the row.
         */
        private class ViewHolder {
            private int type;
            private Hashtable<String, View> holder;

            public ViewHolder() {
                holder = new Hashtable<String, View>();
            }

            public int getViewType() {
                return this.type;
            }

            public void setViewType(int type) {
                this.type = type;
            }

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }


            /**
             * Casts the stored view to the requested class: a name that was never set returns
             * null, and a wrong class throws ClassCastException.
             */
            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }

        /**
         * Offers report and block for other members' messages, plus copy for text messages. Own
         * messages, admin messages and other items open nothing. Option positions are fixed: 0
         * reports, 1 blocks, any other position copies, so the order of the options array must
         * match.
         */
        private void actionLongPress(final Object item) {
            Logger.W(Logger.getTag(), "Event :: LongPressed :: " + item);

            String[] options;
            if (item instanceof UserMessage) {
                UserMessage msg = (UserMessage) item;
                // The sender is compared with SendBird's current user, so long-pressing your own
                // message does nothing.
                if (msg.getSender().getUserId().contentEquals(SendBird.getCurrentUser().getUserId())) {
                    // 본인 메세지는..
                    return;
                }
                String blockUser = mContext.getString(R.string.option_block_user_prefix) + " '" + msg.getSender().getNickname() + "'";
                options = new String[]{mContext.getString(R.string.option_report_content), blockUser, mContext.getString(R.string.option_copy_text)};
            } else if (item instanceof FileMessage) {
                FileMessage msg = (FileMessage) item;
                if (msg.getSender().getUserId().contentEquals(SendBird.getCurrentUser().getUserId())) {
                    // 본인 메세지는..
                    return;
                }
                String blockUser = mContext.getString(R.string.option_block_user_prefix) + " '" + msg.getSender().getNickname() + "'";
                options = new String[]{mContext.getString(R.string.option_report_content), blockUser};
            } else {
                return;
            }

            new MaterialDialog.Builder(mContext)
                    .items(options)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            Logger.W(Logger.getTag(), "Event :: Dialog Selection " + position + " :: " + text);

                            String userid = null;
                            String username = null;
                            String messageid = null;
                            String message = null;

                            if (item instanceof UserMessage) {
                                UserMessage msg = (UserMessage) item;

                                userid = msg.getSender().getUserId();
                                username = msg.getSender().getNickname();
                                messageid = String.valueOf(msg.getMessageId());
                                message = msg.getMessage();

                            } else if (item instanceof FileMessage) {
                                FileMessage msg = (FileMessage) item;

                                userid = msg.getSender().getUserId();
                                username = msg.getSender().getNickname();
                                messageid = String.valueOf(msg.getMessageId());
                            }

                            // Content reports go to ReportActivity with type "content", carrying
                            // the sender id, channel URL and message id.
                            if (position == 0) {
                                // 신고하기
                                HashMap data = new HashMap();
                                data.put("sender_id", userid);
                                data.put("channel_url", mGroupChannel.getUrl());
                                data.put("content_id", messageid);

                                Intent intent = new Intent(mContext, ReportActivity.class);
                                intent.putExtra("EXTRA_TYPE", "content");
                                intent.putExtra("EXTRA_DATA", data);
                                mContext.startActivity(intent);
                            } else if (position == 1) {
                                // 사용자 차단.
                                final String nickname = username;
                                // Blocking from here only calls SendBird. The profile dialog path
                                // also records the block through NetworkManager.
                                SendBird.blockUserWithUserId(userid, new SendBird.UserBlockHandler() {
                                    @Override
                                    public void onBlocked(User user, SendBirdException e) {
                                        if (e != null) {
                                            UIUtils.MakeAlert(mContext, e.getMessage());
                                            return;
                                        }
                                        if (nickname != null && nickname.length() > 0) {
                                            Toast.makeText(mContext, nickname + " " + mContext.getString(R.string.toast_is_blocked), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, mContext.getString(R.string.toast_is_blocked_short), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // 텍스트 복사
                                if (message != null && message.length() > 0) {
                                    // For file messages, message stays null and nothing is copied.
                                    // Below API 11 the older text clipboard is used; newer
                                    // versions store a plain-text clip.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(message);
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Skinseed Messenger", message);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                }
                            }
                        }
                    })
                    .show();
        }

        /**
         * Opens the full-screen photo viewer. The avatar and nickname are passed along with the
         * picture URL so the viewer can label it.
         */
        private void openImage(String profileUrl, String nickname, String imageUrl) {
            Intent i = new Intent(mContext, PhotoViewerActivity.class);
            i.putExtra("AVATAR_URL", profileUrl);
            i.putExtra("USERNAME", nickname);
            i.putExtra("PICTURE_URL", imageUrl);

            mContext.startActivity(i);
        }
    }


    /**
     * Owns the channel: it loads the channel on resume, listens for channel events while visible,
     * pages history into the adapter, and sends text and images. It reaches ChatActivity through
     * casts of getActivity() for the shared spinner and the settings button, so it must be hosted
     * by ChatActivity.
     */
    public static class SendBirdChatFragment extends Fragment {
        /**
         * Key under which the channel handler is added in onResume and removed in onPause.
         */
        private static final String identifier = "SendBirdGroupChat";
        /**
         * Request code for the gallery chooser, matched again in onActivityResult.
         */
        private static final int REQUEST_PICK_IMAGE = 100;


        private SendBirdMessagingAdapter mAdapter;
        private GroupChannel mGroupChannel;
        private String mChannelUrl;
        /**
         * Rebuilt on each refresh and kept between scrolls, so each load continues from the last
         * page it fetched.
         */
        private PreviousMessageListQuery mPrevMessageListQuery;

        // UI
        private ListView mListView;
        private ImageButton mBtnSend;
        private ImageButton mBtnUpload;
        private EditText mEtxtMessage;
        private ProgressBar mProgressBtnUpload;

        /**
         * Accept-or-block panel shown when the other member of a distinct channel is not a friend.
         */
        private View mNotFriendView;

        // member view.
        private View mMemberView;
        private Handler mAniHandler;
        /**
         * Posted on mAniHandler to hide the strip 3 seconds after it was last shown.
         */
        private Runnable mAniRunnable;

        // 멤버 아바타 / 이름 캐시.
        private static HashMap<String, String> mAvatarFactory;
        /**
         * Static so the adapter can read them through getAvatarUrl and getName without a fragment
         * reference. The constructor resets them, updateMemberFactory fills them, and onDestroy
         * clears and nulls them.
         */
        private static HashMap<String, String> mNameFactory;

        /**
         * Returns null when the cache was never built or the user is unknown; the adapter then
         * falls back to the message sender's own data.
         */
        public static String getAvatarUrl(String userid) {
            String profileUrl = null;
            if (mAvatarFactory != null) {
                if (mAvatarFactory.containsKey(userid)) {
                    profileUrl = mAvatarFactory.get(userid);
                }
            }
            return profileUrl;
        }

        public static String getName(String userid) {
            String name = null;
            if (mNameFactory != null) {
                if (mNameFactory.containsKey(userid)) {
                    name = mNameFactory.get(userid);
                }
            }
            return name;
        }


        private Handler guiThreadHandler;
        /**
         * True from launching the image picker until the fragment resumes. While it is set,
         * onPause keeps the channel handler and onResume skips reloading the channel.
         */
        private boolean mIsUploading;

        /**
         * Set by ChatActivity before it closes from settings; while it is true, onResume does
         * nothing. The constructor resets it.
         */
        public static boolean isLeaving = false;

        /**
         * Returns the cover URL only when it contains a fixed host fragment; otherwise it returns
         * null, also while the channel is not loaded.
         */
        public String getChannelCoverUrl() {
            String url = null;
            if (mGroupChannel != null) {
                if (mGroupChannel.getCoverUrl().contains("media-bucket.example")) {
                    url = mGroupChannel.getCoverUrl();
                }
            }
            return url;
        }

        /**
         * Each new instance replaces the static caches and clears the leaving flag, affecting any
         * other instance still alive.
         */
        public SendBirdChatFragment() {
            mAvatarFactory = new HashMap<>();
            mNameFactory = new HashMap<>();
            isLeaving = false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_chat_messages, container, false); // 화면 그리기
            // The channel URL comes from the arguments that ChatActivity copied from its intent.
            mChannelUrl = getArguments().getString("channel_url"); // 그룹채널 url.

            mAniHandler = new Handler();
            // Hides the member strip only if it is still shown when the delay ends.
            mAniRunnable = new Runnable() {
                @Override
                public void run() {
                    if ((boolean) mMemberView.getTag()) {
                        memberListShow(false);
                    }
                }
            };

            // Main-looper handler that carries SendBird and network callbacks back to the UI
            // thread.
            guiThreadHandler = new Handler(Looper.getMainLooper());

            initUIComponents(rootView);

            return rootView;
        }


        @Override
        public void onDestroy() {
            try {
                // The caches are static, so clearing them here also empties them for any other
                // instance. A second destroy finds them null, and the exception is logged.
                mAvatarFactory.clear();
                mAvatarFactory = null;

                mNameFactory.clear();
                mNameFactory = null;
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            super.onDestroy();
        }


        /**
         * Fetches the channel by URL with the spinner up, then works on the main thread. On error
         * it finishes; otherwise it marks the channel read, records it as the open channel, lowers
         * the stored unread total, builds a new adapter, and runs the dependent steps. The adapter
         * must exist before loadPrevMessages and updateMemberFactory, since both use it.
         */
        private void initGroupChannel() {
            ((ChatActivity) getActivity()).showProgress();
            GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached while the request ran; nothing
                            // is touched in that case.
                            if (getActivity() == null) {
                                return;
                            }
                            ((ChatActivity) getActivity()).hideProgress();
                            if (e != null) {
                                try {
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                } catch (NullPointerException npe) {
                                    e.printStackTrace();
                                }
                                getActivity().finish();
                                return;
                            }

                            mGroupChannel = groupChannel;
                            // Marking the channel read on open clears its unread state for this
                            // user on SendBird.
                            mGroupChannel.markAsRead();


                            // 읽지 않은 메세지 업데이트
                            Constants.CURRENT_JOINED_CHANNEL_URL = mGroupChannel.getUrl();
                            // The channel's unread messages are subtracted from the total kept in
                            // NetworkManager's user data: a stored 12 with 5 unread here becomes
                            // 7. An absent total counts as 0.
                            int unreadCount = 0;
                            if (NetworkManager.getInstance().getUserData("unread_count") != null) {
                                unreadCount = (int) NetworkManager.getInstance().getUserData("unread_count");
                            }
                            unreadCount = unreadCount - groupChannel.getUnreadMessageCount();
                            NetworkManager.getInstance().setUserData("unread_count", unreadCount);


                            // 어뎁터 초기화.
                            mAdapter = new SendBirdMessagingAdapter(getActivity(), mGroupChannel);
                            // A new adapter replaces any earlier one on each normal resume, and
                            // loadPrevMessages(true) then reloads the history from scratch.
                            mListView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();

                            Logger.W(Logger.getTag(), "Join.... " + groupChannel);

                            updateGroupChannelTitle();

                            // The member strip appears only for channels with more than two
                            // members, so three or more.
                            updateMemberListSet(mGroupChannel.getMemberCount() > 2);

                            loadPrevMessages(true);

                            updateMemberFactory();

                            // 친구 관계 체크.
                            CheckNotFriend();
                        }
                    });
                }
            });
        }


        /**
         * Re-creates the static maps if onDestroy nulled them, then stores every member's nickname
         * and profile URL keyed by user id, overwriting earlier entries. It redraws the adapter so
         * rows pick up the cached names.
         */
        private void updateMemberFactory() {
            if (mAvatarFactory == null) {
                mAvatarFactory = new HashMap<>();
            }
            if (mNameFactory == null) {
                mNameFactory = new HashMap<>();
            }

            List<User> members = mGroupChannel.getMembers();
            for (User user : members) {
                String userId = user.getUserId();
                String userName = user.getNickname();
                String userProfile = user.getProfileUrl();
                mAvatarFactory.put(userId, userProfile);
                mNameFactory.put(userId, userName);
            }

            mAdapter.notifyDataSetChanged();
        }

        /**
         * Passing false does nothing, so an existing strip stays. The first enabled call inflates
         * the strip into the chat frame, marks it shown and schedules its hide in 3 seconds. Later
         * calls only rebuild its contents.
         */
        private void updateMemberListSet(boolean enableList) {
            if (enableList == true) {
                if (mMemberView != null) {
                    refreshMemberList();
                } else {
                    mMemberView = getActivity().getLayoutInflater().inflate(R.layout.list_header_members, null, false);
                    FrameLayout layout = (FrameLayout) getView().findViewById(R.id.bg_chat_room);
                    layout.addView(mMemberView);

                    mMemberView.setTag(true);
                    mAniHandler.postDelayed(mAniRunnable, 3000);

                    refreshMemberList();
                }
            }
        }

        /**
         * Rebuilds the strip from scratch: one tappable avatar and name per member, each tagged
         * with its User, followed by a plus button that starts the invite flow. It does nothing
         * before the strip exists, which holds for channels never seen with more than two members.
         */
        private void refreshMemberList() {
            if (mMemberView != null) {
                Logger.W(Logger.getTag(), "Refresh m list " + mGroupChannel.getMemberCount());
                LinearLayout layout = (LinearLayout) mMemberView.findViewById(R.id.list_member);

                try {
                    if (layout.getChildCount() > 0) {
                        layout.removeAllViewsInLayout();
                    }

                    List<User> members = mGroupChannel.getMembers();
                    for (User user : members) {
                        View itemView = getActivity().getLayoutInflater().inflate(R.layout.item_user_small, null, false);
                        ImageView iv = (ImageView) itemView.findViewById(R.id.img_thumbnail);
                        TextView tv = (TextView) itemView.findViewById(R.id.txt_username);

                        Helper.displayUrlImage(iv, user.getProfileUrl());
                        tv.setText(user.getNickname());

                        itemView.setClickable(true);
                        itemView.setTag(user);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                User user = (User) view.getTag();
                                if (getActivity() instanceof ChatActivity) {
                                    ((ChatActivity) getActivity()).openUserDialog(user.getUserId());
                                }
                            }
                        });

                        layout.addView(itemView);
                    }

                    // The plus button is 35 dp square with a 4 dp left margin and side padding,
                    // and is tinted light teal through SRC_ATOP.
                    ImageButton ib = new ImageButton(getContext());
                    int px = ResolutionUtils.dpToPx(4);
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bg_rect_stroke);
                    ib.setBackgroundDrawable(drawable);
                    ib.setPadding(px, 0, px, 0);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResolutionUtils.dpToPx(35), ResolutionUtils.dpToPx(35));
                    params.setMargins(px, 0, 0, 0);
                    ib.setLayoutParams(params);
                    ib.setAdjustViewBounds(true);
                    ib.setColorFilter(ContextCompat.getColor(getContext(), R.color.light_teal), PorterDuff.Mode.SRC_ATOP);
                    ib.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.plus));
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inviteFriend();
                        }
                    });
                    layout.addView(ib);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        }

        // 친구 초대
        private void inviteFriend() {
            // Opens the user list in invite mode, excluding every current member id. INVITE is 1
            // for a channel with exactly two members and 2 otherwise. The chosen ids come back to
            // onActivityResult under user_ids.
            ArrayList mParticipantIds = new ArrayList();

            // get ids.
            List<User> members = mGroupChannel.getMembers();
            for (User user : members) {
                mParticipantIds.add(user.getUserId());
            }


            Intent intent = new Intent(getContext(), UserListActivity.class);
            intent.putExtra("VIEW_TYPE", 1);
            intent.putExtra("ADD_FRIEND", 0);
            intent.putExtra("INVITE", (mParticipantIds.size() == 2) ? 1 : 2);
            intent.putExtra("EXCEPT_IDS", mParticipantIds);
            startActivityForResult(intent, Constants.RESULT_CODE_INVITE_FRIEND);
        }


        /**
         * Slides the strip 48 dp vertically over 300 ms. Asking for the state it is already in
         * does nothing, except that a repeated show restarts the 3-second auto-hide. The tag is
         * updated before animating, so a call made during the animation sees the target state.
         */
        private void memberListShow(boolean bShow) {

            if (mMemberView != null) {
                if (((boolean) mMemberView.getTag()) == bShow) {
                    if (bShow) {
                        mAniHandler.removeCallbacks(mAniRunnable);
                        mAniHandler.postDelayed(mAniRunnable, 3000);
                    }
                    return;
                }

                // At density 2.0 this is 96 px, so showing animates from -96 to 0 and hiding from
                // 0 to -96.
                int posY = ResolutionUtils.dpToPx(48);

                Animation animation;
                if (bShow) {
                    animation = new TranslateAnimation(0, 0, -posY, 0);
                } else {
                    animation = new TranslateAnimation(0, 0, 0, -posY);
                }

                mMemberView.setTag(bShow);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A hidden strip becomes GONE only when the slide ends; a shown strip
                        // becomes VISIBLE as the slide starts, so both animations stay visible.
                        if (bShow == false) {
                            mMemberView.setVisibility(View.GONE);
                            animation.setFillAfter(false);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (bShow == true) {
                            mMemberView.setVisibility(View.VISIBLE);
                            animation.setFillAfter(true);
                        }
                    }
                });

                mMemberView.startAnimation(animation);

                if (bShow) {
                    mAniHandler.postDelayed(mAniRunnable, 3000);
                }
            }
        }

        /**
         * Builds the title from member names, then lets a title saved in preferences under
         * "CHANNEL_TITLES:" plus the channel URL win when that stored value is a String.
         */
        private void updateGroupChannelTitle() { // 상단의 유저 이름들 표시
            if (mGroupChannel == null) {
                Logger.W(Logger.getTag(), "Channel is Null....");
                return;
            }

            Logger.W(Logger.getTag(), "Channel : " + mGroupChannel.getUrl());

            String title = Helper.getDisplayMemberNames(mGroupChannel.getMembers(), true);

            // 사용자 변경 데이터 복구.
            try {
                SharedPreferences sp = Application.getAppContext().getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                Object obj = SPHelper.getValueFromPreference(sp, "CHANNEL_TITLES:" + mChannelUrl);
                if (obj != null && obj instanceof String) {
                    title = (String) obj;
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }

            ((TextView) getActivity().findViewById(R.id.txt_channel_name)).setText(title);
        }

        /**
         * While the image picker is open the handler stays registered, so messages that arrive
         * meanwhile still reach the adapter. Otherwise the handler is removed here and added again
         * in onResume. The member strip is hidden either way.
         */
        @Override
        public void onPause() {
            super.onPause();

            if (mIsUploading == false) {
                SendBird.removeChannelHandler(identifier);
            }

            memberListShow(false);
        }

        /**
         * Handles three cases. When leaving, it does nothing. When the app is not initialized, it
         * restarts the launch activity and finishes. Otherwise it registers the handler and
         * reloads the channel, unless it is returning from the image picker, in which case only
         * the upload flag and auto background detection are reset.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (isLeaving == false) {
                if (Constants.INITIALIZED == false) {
                    // CLEAR_TOP brings the launch activity back above existing ones, and the chat
                    // closes so it is not shown without setup.
                    Intent i = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                } else {
                    if (mIsUploading == false) {
                        /*
                         * This receives channel events. The given channel url marks that the event is
                         * occurred in that channel.
                         */
                        SendBird.addChannelHandler(identifier, new SendBird.ChannelHandler() {
                            // Events from other channels are ignored, and so are messages that
                            // arrive before the adapter exists.
                            @Override
                            public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                                //Receive channel messages.
                                if (baseChannel.getUrl().equals(mChannelUrl) &&
                                        mAdapter != null) {

                                    // 새로운 메세지 Read. (채팅방이 열려 있으므로)
                                    mGroupChannel.markAsRead();

                                    // The channel is open, so each incoming message is marked read
                                    // before it is appended at the bottom.
                                    mAdapter.appendMessage(baseMessage);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onReadReceiptUpdated(GroupChannel groupChannel) {
                                //Receive a channel read receipt.
                                try {
                                    if (groupChannel.getUrl().equals(mChannelUrl) &&
                                            mAdapter != null) {
                                        // Read receipt changes only need a redraw, since getView
                                        // asks the channel for the current count of each row.
                                        mAdapter.notifyDataSetChanged();
                                    }
                                } catch (NullPointerException npe) {
                                    // 아직 loading 되기 전이면 발생할 수 있음.
                                }
                            }

                            @Override
                            public void onTypingStatusUpdated(GroupChannel groupChannel) {
                                //Receive a typing indicator on a channel.
                                if (groupChannel.getUrl().equals(mChannelUrl)) {


                                }
                            }

                            @Override
                            public void onUserJoined(GroupChannel groupChannel, User user) {
                                //called when a new user joins a group channel.
                                if (groupChannel.getUrl().equals(mChannelUrl)) {
                                    // Join and leave events rebuild the member strip and the
                                    // title.
                                    refreshMemberList();
                                    updateGroupChannelTitle();
                                }
                            }

                            @Override
                            public void onUserLeft(GroupChannel groupChannel, User user) {
                                // Called when a user left a group channel.
                                if (groupChannel.getUrl().equals(mChannelUrl)) {
                                    refreshMemberList();
                                    updateGroupChannelTitle();
                                }
                            }
                        });

                        // Every normal resume fetches the channel again and reloads its history.
                        initGroupChannel();
                    } else {
                        mIsUploading = false;
                        // Turned back on here after the picker returns; it was turned off when the
                        // picker opened.
                        SendBird.setAutoBackgroundDetection(true);
                    }
                }
            }
        }


        private void initUIComponents(View rootView) {
            mListView = (ListView) rootView.findViewById(R.id.list);
            turnOffListViewDecoration(mListView);

            mBtnSend = (ImageButton) rootView.findViewById(R.id.btn_send); // 전송
            mBtnUpload = (ImageButton) rootView.findViewById(R.id.btn_upload); // 업로드 (사진)
            mProgressBtnUpload = (ProgressBar) rootView.findViewById(R.id.progress_btn_upload);
            mEtxtMessage = (EditText) rootView.findViewById(R.id.etxt_message);

            // Send starts disabled; the text watcher enables it once the field is non-empty.
            mBtnSend.setEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });

            // 차단 / 수락
            mNotFriendView = rootView.findViewById(R.id.not_friend_dialog);
            mNotFriendView.setVisibility(View.GONE);

            mBtnUpload.setOnClickListener(new View.OnClickListener() { // 사진 업로드 버튼
                @Override
                public void onClick(View v) {
                    // When the helper returns false, nothing opens here; ChatActivity's permission
                    // callback only reports the outcome.
                    if (Helper.requestReadWriteStoragePermissions(getActivity())) {
                        // Permission has already been granted
                        mIsUploading = true;

                        // Open gallery to select image.
                        Intent intent = new Intent();
                        // Any image type through GET_CONTENT, wrapped in a chooser; the result
                        // returns as REQUEST_PICK_IMAGE. The upload flag was raised before this so
                        // the onPause caused by the picker keeps the channel handler.
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_IMAGE);
                        // Turning off SendBird's auto background detection keeps the connection
                        // while the picker is in front; onResume turns it back on.
                        SendBird.setAutoBackgroundDetection(false);
                    }
                }
            });

            mEtxtMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the input hides the member strip; returning false lets the field
                    // still take focus.
                    memberListShow(false);
                    return false;
                }
            });

            mEtxtMessage.setOnKeyListener(new View.OnKeyListener() { // 메시지 전송
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter sends on key down, and both its down and up events are consumed, so no
                    // newline is ever inserted.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            send();
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Stops the full-screen extract editor from covering the chat in landscape.
            mEtxtMessage.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEtxtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace-only text enables the button as well; send() then ignores it.
                    mBtnSend.setEnabled(s.length() > 0);
                }
            });

            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the list hides the keyboard and shows the member strip, which
                    // restarts its auto-hide.
                    Helper.hideKeyboard(getActivity());
                    memberListShow(true);
                    return false;
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 스크롤이 멈췄을 때
                        // An older page is loaded only when scrolling stops with the first row
                        // fully at the top.
                        if (view.getFirstVisiblePosition() == 0 && view.getChildCount() > 0
                                && view.getChildAt(0).getTop() == 0) { // 맨 위에 있는 경우.
                            loadPrevMessages(false);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

        /**
         * Applies only to distinct channels. It takes the first member who is not the current user
         * and asks NetworkManager whether the two are friends. An explicit is_friend of false
         * shows the accept-or-block panel; a failed request or a missing key shows nothing.
         */
        private void CheckNotFriend() {
            if (mGroupChannel == null) {
                return;
            }

            if (mGroupChannel.isDistinct() == false) {
                return;
            }

            String userid = null;
            List<User> members = mGroupChannel.getMembers();
            for (User user : members) {
                if (SendBird.getCurrentUser().getUserId().contentEquals(user.getUserId()) == false) {
                    userid = user.getUserId();
                    break;
                }
            }

            if (userid != null) {
                ((ChatActivity) getActivity()).showProgress();
                final String userId = userid;
                new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().getIsFriendWithUserId(userId, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A detached fragment skips all UI work, including hiding
                                        // the spinner.
                                        if (getActivity() != null) {
                                            ((ChatActivity) getActivity()).hideProgress();
                                            if (bSuccess) {
                                                try {
                                                    Map<String, Object> res = JsonHelper.toMap((JSONObject) result);
                                                    if (res.containsKey("is_friend")) {
                                                        boolean isFriend = (boolean) res.get("is_friend");
                                                        if (isFriend == false) {
                                                            showNotFriendDialog(userId);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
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


        /**
         * Shows the panel and disables room settings. Accepting adds the friend, raises
         * Constants.NEED_REFRESH_FRIEND, re-enables settings and hides the panel. Blocking blocks
         * the user and hides the channel.
         */
        private void showNotFriendDialog(final String userId) {
            if (mNotFriendView != null) {
                mNotFriendView.setVisibility(View.VISIBLE);

                ((ChatActivity) getActivity()).settingButtonEnable(false);

                Button block = (Button) mNotFriendView.findViewById(R.id.btn_block);
                Button accept = (Button) mNotFriendView.findViewById(R.id.btn_accept);

                block.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        blockAndHideChannelWithUserId(userId);
                    }
                });

                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((ChatActivity) getActivity()).showProgress();
                        new Thread() {
                            @Override
                            public void run() {
                                HashMap params = new HashMap();
                                params.put("userid", userId);

                                NetworkManager.getInstance().addFriendWithParameters(params, new NetworkManager.OnCompleteListener() {
                                    @Override
                                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ChatActivity) getActivity()).hideProgress();
                                                if (bSuccess == false) {
                                                    UIUtils.MakeNetworkAlert(getContext(), (JSONObject) result);
                                                } else {

                                                    // Raised so friend lists kept elsewhere know to
                                                    // reload after this acceptance.
                                                    Constants.NEED_REFRESH_FRIEND = true;

                                                    Toast.makeText(getContext(), getString(R.string.added_friend_short), Toast.LENGTH_SHORT).show();
                                                    ((ChatActivity) getActivity()).settingButtonEnable(true);
                                                    mNotFriendView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }.start();
                    }
                });
            }
        }

        /**
         * Blocks the user on SendBird, then hides the channel. A hide error is only logged, and
         * the activity still finishes with RESULT_OK. A block error keeps the chat open and shows
         * a toast.
         */
        private void blockAndHideChannelWithUserId(String userId) {
            ((ChatActivity) getActivity()).showProgress();
            // 사용자 차단 (채널 숨기기)
            SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                @Override
                public void onBlocked(User user, final SendBirdException e) {
                    guiThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (e != null) {
                                Logger.W(Logger.getTag(), "Block user Failed...... " + e.getLocalizedMessage());
                                // Error.
                                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                ((ChatActivity) getActivity()).hideProgress();
                            } else {
                                // 채널 숨기기
                                mGroupChannel.hide(new GroupChannel.GroupChannelHideHandler() {
                                    @Override
                                    public void onResult(final SendBirdException e) {
                                        guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ChatActivity) getActivity()).hideProgress();
                                                if (e != null) {
                                                    Logger.W(Logger.getTag(), "Hide channel Failed...... " + e.getLocalizedMessage());
                                                }
                                                getActivity().setResult(RESULT_OK);
                                                getActivity().finish();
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


        /**
         * With refresh true it starts a new query and clears the adapter when results arrive; with
         * false it continues the current query. Calls made while a load runs, or after the last
         * page, are ignored.
         */
        private void loadPrevMessages(boolean refresh) { // 이전(과거) 메시지 가져오기
            if (mGroupChannel == null) {
                return;
            }

            if (refresh || mPrevMessageListQuery == null) { // 새로고침이거나 쿼리가 없으면
                mPrevMessageListQuery = mGroupChannel.createPreviousMessageListQuery(); // 그룹채널에서 레퍼런스를 가져옴
            }

            if (mPrevMessageListQuery.isLoading() == false && mPrevMessageListQuery.hasMore()) {
                // The page size comes from Constants.MAX_CHAT_MESSAGES_COUNT. Each returned
                // message is prepended in turn, so the last element of the returned list ends up
                // at the top of the adapter.
                mPrevMessageListQuery.load(Constants.MAX_CHAT_MESSAGES_COUNT, true, new PreviousMessageListQuery.MessageListQueryResult() { // 로딩 결과 받아옴
                    @Override
                    public void onResult(List<BaseMessage> list, SendBirdException e) { // 결과 => 메세지 리스트와 에러 메세지
                        if (e != null) {
                            try {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            } catch (NullPointerException npe) { // 예외 처리
                                e.printStackTrace();
                            }
                            return;
                        }

                        // Clearing waits for the result so the old rows stay visible during the
                        // load.
                        if (refresh) {
                            // 목록 초기화.
                            mAdapter.clear();
                        }

                        for (BaseMessage message : list) {
                            mAdapter.insertMessage(message);
                        }

                        mAdapter.notifyDataSetChanged();
                        // After prepending N messages, the row that was first sits at position N;
                        // selecting it keeps the view where the user was reading.
                        mListView.setSelection(list.size());
                    }
                });
            }
        }

        /**
         * Re-posts itself to the main thread when called from another thread, since upload
         * callbacks can arrive off it. The upload button becomes INVISIBLE, not GONE, so the
         * progress bar takes its place without shifting the input.
         */
        private void showUploadProgress(final boolean bShow) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUploadProgress(bShow);
                    }
                });
            } else {
                if (bShow) {
                    mBtnUpload.setEnabled(false);
                    mBtnUpload.setVisibility(View.INVISIBLE);
                    mProgressBtnUpload.setVisibility(View.VISIBLE);
                } else {
                    mBtnUpload.setEnabled(true);
                    mBtnUpload.setVisibility(View.VISIBLE);
                    mProgressBtnUpload.setVisibility(View.GONE);
                }
            }
        }

        private void turnOffListViewDecoration(ListView listView) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setHorizontalFadingEdgeEnabled(false);
            listView.setVerticalFadingEdgeEnabled(false);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(true);

            // A fully transparent selector, with alpha 0, so tapped rows show no highlight.
            listView.setSelector(new ColorDrawable(0x00FFFFFF));
            listView.setCacheColorHint(Color.TRANSPARENT);
        }

        private void invite(List userIds) {
            // Invites the chosen ids into this channel. On success it refreshes the member strip,
            // the title and the name and avatar caches, then shows a toast.
            mGroupChannel.inviteWithUserIds(userIds, new GroupChannel.GroupChannelInviteHandler() {
                @Override
                public void onResult(SendBirdException e) {
                    if (e != null) {
                        try {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException npe) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    refreshMemberList();
                    updateGroupChannelTitle();
                    updateMemberFactory();

                    Toast.makeText(getActivity(), getString(R.string.toast_user_invited), Toast.LENGTH_SHORT).show();
                }
            });
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                // A picked image is uploaded only when the result carries a content URI.
                if (requestCode == REQUEST_PICK_IMAGE) { // 100
                    // Get image uri.
                    if (data != null && data.getData() != null) {
                        upload(data.getData()); // 서버에 업로드
                    }
                } else if (requestCode == Constants.RESULT_CODE_INVITE_FRIEND) {
                    // invite user.
                    ArrayList userIds = (ArrayList) data.getSerializableExtra("user_ids");
                    invite(userIds);
                }
            }
        }


        /**
         * Trims first, so "  hi  " is sent as "hi" and a blank field does nothing. The field is
         * cleared right away without waiting; the message is appended to the adapter only once
         * SendBird confirms it.
         */
        private void send() { // 입력한 메세지 전송 후 입력창 초기화
            String message = mEtxtMessage.getText().toString();

            if (message.trim().length() == 0) {
                return;
            }
            // Remove whitespace from beginning and end of String.
            message = message.trim();


            // Send the message.
            mGroupChannel.sendUserMessage(message, new BaseChannel.SendUserMessageHandler() {
                @Override
                public void onSent(UserMessage userMessage, SendBirdException e) {
                    if (e != null) {
                        try {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException npe) {
                            // This is a case on that user trying to send message after finishing the activity.
                            // Just before a moment of change of activity.
                            // Quite good to ignore.
                        }
                        return;
                    }

                    mAdapter.appendMessage(userMessage);
                    mAdapter.notifyDataSetChanged();
                }
            });

            mEtxtMessage.setText(""); // Init to empty string.

            // In landscape the keyboard is hidden after each send.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Helper.hideKeyboard(getActivity());
            }
        }


        /**
         * Keeps the file unchanged when it is 64 pixels wide, 32 or 64 high, and either has alpha
         * or a PNG MIME type. Otherwise it scales so the longer side is 512 and re-encodes as JPEG
         * at quality 100 into the public Pictures directory: 1024x768 gives 512x384, 600x1200
         * gives 256x512, and a square gives 512x512. A NullPointerException, such as from a file
         * that does not decode, returns null.
         */
        private File downsizeImageWithFile(File orgFile, String mime) {
            File scaledFile = null;
            try {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap orgImage = BitmapFactory.decodeFile(orgFile.getAbsolutePath(), opt);
                if (orgImage.getWidth() == 64 && (orgImage.hasAlpha() == true || mime.toLowerCase().contains("png")) && (orgImage.getHeight() == 32 || orgImage.getHeight() == 64)) {
                    // 그대로 사용
                    scaledFile = orgFile;

                    Logger.W(Logger.getTag(), "Downsized......before " + orgImage.getWidth() + ", " + orgImage.getHeight() + " :: " + orgImage.hasAlpha() + " :: " + orgFile.getAbsolutePath());
                } else {
                    int width;
                    int height;
                    if (orgImage.getWidth() > orgImage.getHeight()) {
                        width = 512;
                        // Integer division truncates: 700x300 gives 512x219.
                        height = 512 * orgImage.getHeight() / orgImage.getWidth();
                    } else {
                        height = 512;
                        width = 512 * orgImage.getWidth() / orgImage.getHeight();
                    }

                    scaledFile = new Compressor.Builder(getContext())
                            .setMaxWidth(width)
                            .setMaxHeight(height)
                            .setQuality(100)
                            .setCompressFormat(format)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                            .build()
                            .compressToFile(orgFile);
                }
                Logger.W(Logger.getTag(), "Image Scaled... " + scaledFile.length() + " :: " + scaledFile.getAbsolutePath());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                return null;
            }

            return scaledFile;

        }

        /**
         * Every image that gets sent passes through here, even small ones. After downsizing, a
         * result larger than 2097152 bytes (2 MiB) or one without a path is refused; otherwise the
         * moderated upload starts.
         */
        private void sendAfterDownsize(File orgFile, String mime) {

            showUploadProgress(true);

            File compressedImage = downsizeImageWithFile(orgFile, mime);

            if (compressedImage == null) {
                showUploadProgress(false);
                UIUtils.MakeAlert(getContext(), getString(R.string.error_failed_to_downsizing));
            } else {
                // 변경된 url 로 업로드흐.
                Hashtable<String, Object> info = Helper.getFileInfo(getActivity(), Uri.fromFile(compressedImage));

                String path = (String) info.get("path");
                File file = new File(path);
                String name = file.getName();

                int size = (Integer) info.get("size");

                // Send image after resize.
                if (path == null || size > 2097152) {
                    showUploadProgress(false);
                    Toast.makeText(getActivity(), getString(R.string.error_failed_to_downsizing), Toast.LENGTH_LONG).show();
                } else {
                    // 노출 검사.
                    SendAfterCheckExplicit(path, mime, size);
                }
            }

        }

        /**
         * Chains four steps, each started from the previous callback. It uploads the file through
         * NetworkManager, reads the hosted URL from RESULT, asks for a moderation verdict on that
         * URL, and then sends a SendBird file message pointing at the URL. The last step runs only
         * when is_explicit is present and false. The failure branches turn the upload progress
         * off.
         */
        private void SendAfterCheckExplicit(String path, final String mime, final int size) {
            showUploadProgress(true);
            NetworkManager.getInstance().UploadFileForMessage(path, new NetworkManager.OnCompleteListener() {
                @Override
                public void onComplete(boolean bSuccess, String cursor, Object result) {

                    if (bSuccess == false) {
                        showUploadProgress(false);
                        Logger.W(Logger.getTag(), "Upload...Error " + bSuccess + " :: " + result);
                    } else {
                        Logger.W(Logger.getTag(), "Upload..." + bSuccess + " :: " + result);

                        String urlString = null;
                        try {
                            Map<String, Object> res = JsonHelper.toMap((JSONObject) result);
                            if (res.containsKey("RESULT")) {
                                urlString = (String) res.get("RESULT");
                            }
                        } catch (JSONException je) {
                            showUploadProgress(false);
                            Logger.W(Logger.getTag(), "Upload...Error " + bSuccess + " :: " + result);
                            je.printStackTrace();
                            return;
                        }

                        // Get url and hashname.
                        if (urlString == null) {
                            showUploadProgress(false);
                            Logger.W(Logger.getTag(), "Upload...Error Url is Null " + bSuccess + " :: " + urlString);
                        } else {

                            String url = urlString;
                            // The name is the last path segment up to its first dot: a URL ending
                            // in /a/abc123.jpg gives the filename /abc123.jpg and the name abc123.
                            // That name becomes the file message name and the hash saved with the
                            // message id.
                            String filename = url.substring(url.lastIndexOf("/"), url.length());
                            String name = filename.substring(0, filename.indexOf(".")).replaceAll("/", "");
                            Logger.W(Logger.getTag(), "Upload...FileName " + filename + " :: " + name);

                            HashMap params = new HashMap();
                            params.put("url", url);

                            NetworkManager.getInstance().getContentModerateResult(params, new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bSuccess, String cursor, final Object result) {
                                    if (bSuccess == false) {
                                        showUploadProgress(false);
                                        UIUtils.MakeNetworkAlert(getContext(), (JSONObject) result);

                                        Logger.W(Logger.getTag(), "Moderation Upload...Error " + bSuccess + " :: " + result);
                                    } else {
                                        Logger.W(Logger.getTag(), "Moderation Upload..." + bSuccess + " :: " + result);


                                        try {
                                            Map<String, Object> res = JsonHelper.toMap((JSONObject) result);
                                            // A missing is_explicit key counts as explicit and
                                            // shows the explicit alert.
                                            if (res.containsKey("is_explicit") && (boolean) res.get("is_explicit") == false) {

                                                // The file message carries the hosted URL, the
                                                // derived name, the picked MIME type and the size
                                                // checked before upload, with an empty data field.
                                                Logger.W(Logger.getTag(), "Send to Sendbird file message ..." + url + " :: " + name + " :: " + mime + " :: " + size);

                                                // Notify to sendbird.
                                                mGroupChannel.sendFileMessage(url, name, mime, size, "", new BaseChannel.SendFileMessageHandler() {
                                                    @Override
                                                    public void onSent(final FileMessage fileMessage, SendBirdException e) {
                                                        showUploadProgress(false);
                                                        if (e != null) {
                                                            try {
                                                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            } catch (NullPointerException npe) {
                                                                e.printStackTrace();
                                                            }
                                                            return;
                                                        }

                                                        final String messageId = String.valueOf(fileMessage.getMessageId());
                                                        final String hash = name;
                                                        // The link between message id and image name is
                                                        // saved through NetworkManager. Its result is only
                                                        // logged and does not hold back showing the message.
                                                        NetworkManager.getInstance().saveMessageIdWithImageHash(messageId, hash, mChannelUrl, new NetworkManager.OnCompleteListener() {
                                                            @Override
                                                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                                                Logger.W(Logger.getTag(), "Save Message ID :: " + bSuccess + " :: " + result);
                                                            }
                                                        });

                                                        mAdapter.appendMessage(fileMessage);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            } else {
                                                showUploadProgress(false);
                                                UIUtils.MakeExplicitAlert(getContext());
                                            }
                                        } catch (JSONException je) {
                                            showUploadProgress(false);
                                            je.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Reads path, MIME type and size for the picked URI through Helper.getFileInfo. Files over
         * 2097152 bytes ask for confirmation before downsizing; smaller ones go straight to
         * sendAfterDownsize. A missing entry raises NullPointerException, which is caught and
         * shown as a failure toast.
         */
        private void upload(Uri uri) { // 파일, 이미지 업로드
            try {
                Hashtable<String, Object> info = Helper.getFileInfo(getActivity(), uri);

                String path = (String) info.get("path");
                File file = new File(path);
                String name = file.getName();

                String mime = (String) info.get("mime");
                int size = (Integer) info.get("size");

                Bitmap myBitmap = BitmapFactory.decodeFile(path);


                if (path == null || file == null) {
                    Toast.makeText(getActivity(), getString(R.string.error_failed_to_import_image), Toast.LENGTH_LONG).show();
                } else {
                    // Large picks need the user's consent; cancelling the dialog sends nothing.
                    if (size > 2097152) {
                        Logger.W(Logger.getTag(), "Upload.... " + size + " :: " + file.length() + " :: " + mime + " :: " + file.getAbsolutePath());


                        new MaterialDialog.Builder(getContext())
                                .title(R.string.dialog_downsizing_title)
                                .content(R.string.dialog_downsizing_desc)
                                .positiveText(R.string.ok)
                                .positiveColorRes(R.color.warm_pink)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        sendAfterDownsize(file, mime);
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
                    } else {
                        sendAfterDownsize(file, mime);
                    }
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.toast_failed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
