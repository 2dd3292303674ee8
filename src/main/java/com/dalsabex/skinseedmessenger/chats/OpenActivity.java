/*
 * Shows one open chat channel. The activity loads shared colours, hosts the chat fragment, and
 * handles the top bar, the room-settings result and a per-user profile dialog with friend,
 * favourite, block, report and profile-link actions. The fragment joins on the app server through
 * NetworkManager and then through the SendBird SDK, listens for live channel events, pages history
 * into the adapter, and sends text and moderated images. The adapter draws user, file and admin
 * messages using the activity's static colours and operator id and the fragment's static name and
 * avatar maps. Results from worker threads are posted to the main thread before views change.
 */
package com.dalsabex.skinseedmessenger.chats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.PreviousMessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

/**
 * The activity owns the channel URL, the shared progress dialog and the main-thread Handler. The
 * nested fragment and adapter reach back into it through getActivity() and the adapter's Context,
 * and they read its static colour and channel fields directly.
 */
public class OpenActivity extends FragmentActivity {
    private SendBirdChatFragment mSendBirdMessagingFragment;

    /**
     * These are static so the nested adapter can read them without an instance. They are filled
     * from the join response and the entered channel, and read when the settings screen opens.
     * mChannelOperatorId stays null until the channel is entered, and also when the channel has no
     * operators.
     */
    private static String mChannelTitle;
    private static String mChannelDesc;
    private static String mChannelOperatorId;
    /**
     * Resolved from resources in onCreate and read by the fragment and adapter while they build
     * rows, so they hold no useful value until an OpenActivity has been created.
     */
    private static int bgColor, hostBubbleColor, hostTextColor, otherBubbleColor, otherTextColor, myBubbleColor, myTextColor;
    private View mSettingsContainer, mTopBarContainer;

    private Context mContext;
    private String mChannelUrl;

    /**
     * Created in onCreate on the main thread, so its posts run on the main looper. Every network
     * completion in the activity goes through it before touching views or finishing.
     */
    private Handler guiThreadHandler;

    /**
     * A single, lazily created spinner shared by every operation in the activity and by the
     * fragment's join. Only showProgress and hideProgress touch it.
     */
    private ProgressDialog mProgressBar;

    /**
     * Slides in from the right, inflates the layout and keeps the soft keyboard hidden on entry.
     * It then fills the colour statics before initFragment, so they are set before the fragment's
     * list builds any rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_open);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        bgColor = ContextCompat.getColor(this, R.color.gunmetal_two);
        hostBubbleColor = ContextCompat.getColor(this, R.color.yellowish);
        hostTextColor = ContextCompat.getColor(this, R.color.brownish_grey);

        otherBubbleColor = ContextCompat.getColor(this, R.color.white);
        otherTextColor = ContextCompat.getColor(this, R.color.brownish_grey);

        myBubbleColor = ContextCompat.getColor(this, R.color.robinsEggBlue);
        myTextColor = ContextCompat.getColor(this, R.color.gunmetal);

        mContext = this;

        // A no-argument Handler binds to the current thread's looper, which is the main one here
        // because onCreate runs on the UI thread.
        guiThreadHandler = new Handler();

        // initFragment assigns mSendBirdMessagingFragment and mChannelUrl, which the settings
        // button reads when clicked. The fragment transaction commits asynchronously, so the
        // fragment's own views appear only after onCreate returns.
        initFragment();

        initUIComponents();
    }

    /**
     * Acts only on a RoomSettingsActivity reply that comes back with RESULT_OK, data and an
     * EXIT_ROOM extra. DELETE finishes with RESULT_OK, LEAVE tells the server first and then
     * finishes with RESULT_OK, and NEW_CHAT finishes without setting a result. A null extra
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "Activity Result : "+requestCode+", "+resultCode+", "+data);

        if(resultCode == Activity.RESULT_OK && requestCode == Constants.RESULT_EXIT_SETTINGS && data != null){
            String exitAction = data.getStringExtra("EXIT_ROOM");
            Logger.W(Logger.getTag(),"RESULT ::::: "+exitAction);
            if(exitAction != null){
                // Set before any action because this callback runs before the fragment's onResume.
                // With the flag up, that onResume returns at once and does not register the
                // channel handler or reload history for a screen that is about to close.
                SendBirdChatFragment.isLeaving = true;

                if(exitAction.equals("DELETE")){
                    deleteRoom();
                }
                else if(exitAction.equals("LEAVE")){
                    leaveRoom();
                }
                else if(exitAction.equals("NEW_CHAT")){
                    finish();
                }
            }
        }
    }

    /**
     * Makes no network call here; it only reports RESULT_OK to the caller and closes the screen.
     */
    private void deleteRoom(){
        setResult(RESULT_OK);
        finish();
    }
    /**
     * Shows the spinner and sends channel_url to NetworkManager on a new thread. When the call
     * completes it hides the spinner and finishes with RESULT_OK. The success flag and result are
     * not inspected, so the screen closes whether or not the server accepted the leave.
     */
    private void leaveRoom(){
        showProgress();

        final HashMap param = new HashMap();
        param.put("channel_url", mChannelUrl);
        new Thread(){
            public void run(){
                NetworkManager.getInstance().leaveChannelWithParameters(param, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, String cursor, final Object result) {
                        // Whatever thread the completion arrives on, hiding the spinner and
                        // finishing are posted through guiThreadHandler to the main thread.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                });
            }
        }.start();
    }
    /**
     * On versions before Ice Cream Sandwich the SDK is told about resume and pause by hand, in
     * onResume and onPause. Every resume may also show an interstitial ad for the public_chat
     * placement.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            SendBird.notifyActivityResumedForOldAndroids();
        }

        // A ratio of zero or less turns the ad off for this screen; otherwise
        // AdsManager.checkRatio decides from the ratio whether this resume shows one. Returning
        // from the settings screen or the image picker also counts as a resume.
        double interstitialRatio = AdsManager.getInstance().getInterstitialRatio("public_chat");
        if(interstitialRatio > 0) {
            if(AdsManager.checkRatio(interstitialRatio)) {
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

    /**
     * When a configuration change is delivered here instead of recreating the activity, the top
     * bar is resized for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resizeMenubar();
    }
    /**
     * Sets the top bar to 28 dp in landscape and 56 dp otherwise, converting with the display
     * density and truncating. At density 1.5 that is 42 px or 84 px; at 2.75 it is 77 px or 154
     * px. mTopBarContainer must already be found, so the first call comes at the end of
     * initUIComponents.
     */
    private void resizeMenubar(){
        ViewGroup.LayoutParams lp = mTopBarContainer.getLayoutParams();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            lp.height = (int) (28 * getResources().getDisplayMetrics().density);
        else
            lp.height = (int) (56 * getResources().getDisplayMetrics().density);
        mTopBarContainer.setLayoutParams(lp);
    }
    /**
     * Every finish in this class goes through here, including the fragment's
     * getActivity().finish(). The reverse slide is applied after super.finish whichever path
     * closes the screen.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * Builds the chat fragment from the launching Intent. The whole extras bundle becomes its
     * arguments, and the fragment later reads channel_url from them in onCreateView. That is the
     * same key stored here in mChannelUrl for leaving and for the settings screen.
     */
    private void initFragment() {
        mSendBirdMessagingFragment = new SendBirdChatFragment();
        mChannelUrl = getIntent().getStringExtra("channel_url");
        mSendBirdMessagingFragment.setArguments(getIntent().getExtras());

        // replace rather than add, so fragment_container holds only this fragment. commit is
        // asynchronous, so the fragment is not yet attached when this method returns.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mSendBirdMessagingFragment)
                .commit();
    }

    /**
     * Answers Helper.REQUEST_STORAGE_PERMISSIONS by toasting the outcome; both of the first two
     * results must be granted. Nothing here opens the image picker. The fragment opens it only
     * when Helper.requestReadWriteStoragePermissions returns true, so after granting, the user
     * presses upload again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Helper.REQUEST_STORAGE_PERMISSIONS: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Finds the top bar, hides the settings container, wires the close and settings buttons and
     * sizes the top bar. Close finishes with RESULT_OK without any leave call.
     */
    private void initUIComponents() {
        mTopBarContainer = findViewById(R.id.top_bar_container);
        mSettingsContainer = findViewById(R.id.settings_container);
        mSettingsContainer.setVisibility(View.GONE);

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mOpenChannel is non-null only after the SDK has returned the channel during
                // enterChannel, so taps before then do nothing. The title and description come
                // from the join response, and the host id may still be null.
                if(mSendBirdMessagingFragment.getOpenChannel() != null){

                    HashMap datas = new HashMap();
                    datas.put("CHANNEL_URL", mChannelUrl);
                    datas.put("CHANNEL_TYPE", "open");
                    datas.put("CHANNEL_HOST_ID", mChannelOperatorId);
                    datas.put("CHANNEL_TITLE", mChannelTitle);
                    datas.put("CHANNEL_DESC", mChannelDesc);

                    Intent intent = new Intent(OpenActivity.this, RoomSettingsActivity.class);
                    // The HashMap travels as one Serializable extra under ROOM_INFO.
                    // onActivityResult matches the request code Constants.RESULT_EXIT_SETTINGS to
                    // read the EXIT_ROOM reply.
                    intent.putExtra("ROOM_INFO", datas);
                    startActivityForResult(intent, Constants.RESULT_EXIT_SETTINGS);
                }
            }
        });

        resizeMenubar();
    }

    /**
     * Called by the adapter when another user's avatar is tapped. It shows the spinner and fetches
     * the user on a new thread. Back on the main thread it either shows a network alert built from
     * the failed result, or converts the JSON to a HashMap and opens the profile dialog. A
     * JSONException is only logged, so the spinner closes and no dialog appears.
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
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                } else {
                                    try {
                                        HashMap info = new HashMap();
                                        info.putAll(JsonHelper.toMap((JSONObject) result));
                                        OpenUserInfoDialog(info);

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
     * Builds an untitled, cancelable dialog of 255 by 270 dp from a user map. The map must hold
     * userid, username and an avatar map with a url; favorited, friend and blocked are optional
     * booleans. It returns without showing anything when the map is null, has no userid, or
     * belongs to the signed-in user.
     */
    private void OpenUserInfoDialog(final HashMap info) {

        if(info == null || !info.containsKey("userid"))
            return;

        String userid = info.get("userid").toString();
        // Compares by content with the SDK's current user id, so the signed-in user never gets a
        // profile dialog of their own.
        if(userid.contentEquals(SendBird.getCurrentUser().getUserId())){
            return;
        }
        final Dialog dialog = new Dialog(mContext);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.dialog_user_info, null);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width  = ResolutionUtils.dpToPx(255);
        lp.height = ResolutionUtils.dpToPx(270);
        dialogWindow.setAttributes(lp);
        dialog.setCancelable(true);

        Logger.W(Logger.getTag(), "Info : "+info);

        ImageView imageProfile = (ImageView) dialog.findViewById(R.id.img_profile);

        TextView textUsername = (TextView) dialog.findViewById(R.id.txt_username);

        ImageButton imageFavorite = (ImageButton) dialog.findViewById(R.id.img_favorite);
        ImageButton imageLink = (ImageButton) dialog.findViewById(R.id.img_link);

        LinearLayout chat = (LinearLayout) dialog.findViewById(R.id.btn_chat);
        LinearLayout add = (LinearLayout) dialog.findViewById(R.id.btn_add);
        LinearLayout block = (LinearLayout) dialog.findViewById(R.id.btn_block);
        LinearLayout report = (LinearLayout) dialog.findViewById(R.id.btn_report);

        // Expects avatar to be a Map with a url entry, the same shape updateMemberFactory reads
        // for channel members.
        Helper.displayUrlImage(imageProfile, ((Map)info.get("avatar")).get("url").toString());


        textUsername.setText(info.get("username").toString());

        // Absent flags count as false. A user map holding only userid, username and avatar shows a
        // non-friend who is neither favourited nor blocked.
        boolean isFavorite = false;
        if(info.containsKey("favorited"))
            isFavorite = (boolean) info.get("favorited");

        imageFavorite.setSelected(isFavorite);
        imageFavorite.setTag(isFavorite);

        boolean isFriend = false;
        if(info.containsKey("friend"))
            isFriend = (boolean) info.get("friend");

        // Friends get the chat button and the favourite star; everyone else gets only the add
        // button. addFriendWithUserId switches the open dialog to the friend layout after a
        // successful add.
        if(isFriend){
            chat.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
            imageFavorite.setVisibility(View.VISIBLE);
        } else {
            chat.setVisibility(View.GONE);
            add.setVisibility(View.VISIBLE);
            imageFavorite.setVisibility(View.GONE);
        }

        boolean isBlocked = false;
        if(info.containsKey("blocked"))
            isBlocked = (boolean) info.get("blocked");

        // The block button's tag holds the blocked state, but blockButtonUpdate flips the tag it
        // reads and draws the flipped state, so the inverse is stored first. Trace for a blocked
        // user: the tag starts false, then blockButtonUpdate selects the children, shows the
        // unblock label and stores true, which matches isBlocked.
        block.setTag(!isBlocked);
        blockButtonUpdate(block);

        // One listener serves every button and picks the action by view id. It captures info, so
        // each action uses the userid the dialog was built for. Chat and the link button close the
        // dialog; add, block, favourite and report leave it open.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_chat) {
                    Logger.W(Logger.getTag(), "Clicked chat");
                    dialog.dismiss();
                    newChatWithId(info.get("userid").toString());
                } else if (id == R.id.btn_add) {

                    String userid = info.get("userid").toString();
                    addFriendWithUserId(userid, dialog);
                } else if (id == R.id.btn_block) {
                    // The tag read here is the current blocked state, kept in step by
                    // blockButtonUpdate: true sends an unblock, false sends a block.
                    boolean isBlocked = (boolean) v.getTag();
                    blockUserWithId(isBlocked, info.get("userid").toString(), v);
                } else if (id == R.id.btn_report) {
                    String userid = info.get("userid").toString();
                    reportUserWithId(userid);
                } else if (id == R.id.img_favorite) {

                    // The star's tag is the current favourite state. favoriteWithId flips it only
                    // after the server agrees, so a failed call leaves both star and tag
                    // unchanged.
                    boolean isFavorited = (boolean) v.getTag();

                    favoriteWithId(isFavorited, info.get("userid").toString(), v);
                } else if (id == R.id.img_link) {
                    openSkinseed(info.get("userid").toString(), info.get("username").toString());
                    dialog.dismiss();
                } else if (id == R.id.img_btn_cancel) {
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
        dialog.findViewById(R.id.img_btn_cancel).setOnClickListener(clickListener);

        dialog.show();
    }


    /**
     * Sends the add-friend request with the userid on a new thread. On success it sets
     * Constants.NEED_REFRESH_FRIEND, toasts, and turns the still-open dialog into the friend
     * layout by hiding add and showing chat and favourite. A failure shows a network alert and
     * leaves the dialog as it was.
     */
    public void addFriendWithUserId(final String userId, final Dialog dialog){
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
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                } else {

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
     * Asks the SDK for a group channel with this one user id and posts the result to the main
     * thread. An error shows an alert and keeps this screen. Success opens ChatActivity on the new
     * channel's URL and finishes this screen.
     */
    private void newChatWithId(final String userId){

        ArrayList<String> ids = new ArrayList<>();
        ids.add(userId);
        GroupChannel.createChannelWithUserIds(ids, true, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {    // Error.
                            UIUtils.MakeAlert(mContext, e.getMessage());
                            return;
                        } else {
                            Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());
                            Intent intent = new Intent(mContext, ChatActivity.class);
                            intent.putExtra("channel_url", groupChannel.getUrl());
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens ReportActivity with EXTRA_TYPE user and a map holding only user_id; a null id opens
     * nothing. The profile dialog stays open underneath.
     */
    private void reportUserWithId(String userId){

        if(userId != null){
            HashMap data = new HashMap();
            data.put("user_id", userId);

            Intent intent = new Intent(mContext, ReportActivity.class);
            intent.putExtra("EXTRA_TYPE", "user");
            intent.putExtra("EXTRA_DATA", data);
            startActivity(intent);
        }
    }


    /**
     * isFavorited is the state before the tap: false calls the favourite endpoint and true the
     * unfavourite one, each on a new thread with its own success toast. On success the button is
     * selected and tagged with the new state. For example, a star tagged false becomes selected
     * and tagged true after favouriting.
     */
    private void favoriteWithId(final boolean isFavorited, final String userId, final View button){
        showProgress();
        new Thread() {
            @Override
            public void run() {

                if(isFavorited == false){

                    NetworkManager.getInstance().setFriendFavoriteWithUserId(userId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!bSuccess) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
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
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!bSuccess) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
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
     * Finds the first installed package in a fixed list of three, checked in order, and asks it
     * through an implicit Intent to show this user's profile. If none is installed, a dialog
     * offers the store page. If one is installed but nothing answers the Intent, the dialog shows
     * the old-version message instead.
     */
    private void openSkinseed(String userid, String username){

        boolean bInstalled = false;
        String[] installedPackageNames = new String[] {"com.dalsabex.skinseed", "com.dalsabex.skinseedforamazonfree", "com.dalsabex.skinseedforamazon.underground"};
        String packageName = null;
        for(String name : installedPackageNames){
            if(Application.isPackageExisted(mContext, name)){
                bInstalled = true;
                packageName = name;
                break;
            }
        }

        if ( bInstalled && packageName != null)
        {
            try {
                Intent intent = new Intent();
                // The action is the found package name plus .PROFILE, and the MIME type is fixed,
                // so a receiving activity must match both. With only the second listed package
                // installed, for example, the action becomes that package name followed by
                // .PROFILE.
                intent.setAction(packageName+".PROFILE");
                intent.putExtra("EXTRA_USER_ID", userid);
                intent.putExtra("EXTRA_USER_NAME", username);
                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                // Reached when the package exists but no activity matches the action and type.
                // That is why bOldVersion is true here and the store is opened for this same
                // package.
                showNotFoundActivityDialog(true, packageName);
            }
        }
        else {
            showNotFoundActivityDialog(false, null);
        }
    }

    /**
     * Shows the not-found or the old-version message. OK opens the store for packageName, which is
     * null when nothing was installed; Cancel only closes the dialog.
     */
    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName){

        String message = getString(R.string.dialog_not_found_skinseed);
        if(bOldVersion)
            message = getString(R.string.dialog_old_version_skinseed);

        new MaterialDialog.Builder(mContext)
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
                .onNegative(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Opens the store listing for packageName, falling back to the first package of openSkinseed's
     * list when it is null. Names containing amazon use the amzn scheme and other names the market
     * scheme. Each falls back to a web URL when no app handles the scheme.
     */
    private void openMarket(String packageName){

        String appPackageName = "com.dalsabex.skinseed";

        if(packageName != null)
            appPackageName = packageName;

        // Checked before the amazon test, so a name containing both words opens nothing; the third
        // listed package contains both.
        if(appPackageName.contains("underground"))
            return;

        if(appPackageName.contains("amazon")) {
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
     * isBlocked is the state before the tap. Unblocking asks the SDK first and tells the app
     * server only after the SDK succeeds; blocking does the same with the block calls. Each SDK
     * result is posted to the main thread, where the server call is made, and the server result is
     * posted again before the toast and blockButtonUpdate flip the button.
     */
    private void blockUserWithId(final boolean isBlocked, final String userId, final View button){

        showProgress();
        new Thread() {
            @Override
            public void run() {
                if (isBlocked)
                {
                    SendBird.unblockUserWithUserId(userId, new SendBird.UserUnblockHandler() {
                        @Override
                        public void onUnblocked(final SendBirdException e) {

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {    // Error.
                                        hideProgress();
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    } else {

                                        NetworkManager.getInstance().setFriendUnblockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                            @Override
                                            public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgress();
                                                        if (!bSuccess) {
                                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                                        } else {
                                                            Toast.makeText(mContext, getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();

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
                else
                {
                    // Block
                    SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                        @Override
                        public void onBlocked(User user, final SendBirdException e) {

                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The block path hides the spinner as soon as the SDK answers
                                    // and again when the server answers. The unblock path hides it
                                    // only on an SDK error or after the server call.
                                    hideProgress();
                                    if (e != null) {    // Error.
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                        return;
                                    } else {

                                        NetworkManager.getInstance().setFriendBlockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                            @Override
                                            public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgress();
                                                        if (!bSuccess) {
                                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                                        } else {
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

    /**
     * Treats the tag as the state being left and draws the other one. Each child is selected when
     * the new state is blocked, TextView children read unblock when blocked and block otherwise,
     * and the new state is stored as the tag. For example, tag true gives unselected children, the
     * block label and tag false. The View must be a LinearLayout with a Boolean tag.
     */
    private void blockButtonUpdate(View button){

        LinearLayout layout = (LinearLayout) button;

        boolean isBlocked = (boolean) button.getTag();
        for(int i = 0; i < layout.getChildCount(); i++){
            View view = layout.getChildAt(i);
            view.setSelected(!isBlocked);

            if (view instanceof TextView) {
                if (!isBlocked)
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_unblock));
                else
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_block));
            }
        }
        button.setTag(isBlocked ? false : true);
    }

    /**
     * Dismisses the spinner before super.onDestroy, because a dialog still showing when its
     * activity is destroyed leaks its window.
     */
    @Override
    public void onDestroy() {
        if(mProgressBar != null && mProgressBar.isShowing()){
            mProgressBar.dismiss();
        }

        // Clears the URL the adapter published as the currently joined channel, unless another
        // chat has stored its own URL since.
        if(Constants.CURRENT_JOINED_CHANNEL_URL.equals(mChannelUrl))
            Constants.CURRENT_JOINED_CHANNEL_URL = "";

        super.onDestroy();
    }


    //  Progress bar
    private void showProgress(){

        // Posted rather than run directly, so it may be called from any thread; the fragment's
        // join callback, for instance, calls hideProgress off the main thread. Posts run in order,
        // so a show followed by a hide always ends hidden.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Created on first use with the MyTheme style and made non-cancelable, so Back
                // cannot close it while a request is running.
                if(mProgressBar == null){
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.show();
            }
        });
    }
    private void hideProgress(){

        // Mirrors showProgress and also creates the dialog if needed. A hide that arrives before
        // any show simply dismisses a dialog that was never shown.
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mProgressBar == null){
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.dismiss();
            }
        });
    }


    /**
     * Chat body for one open channel. It joins through enterChannel once the activity exists,
     * keeps an SDK channel handler registered while resumed, loads history pages into
     * SendBirdChatAdapter, and sends text and image messages. The static name and avatar maps and
     * the isLeaving flag are shared with the adapter and the activity.
     */
    public static class SendBirdChatFragment extends Fragment {
        /**
         * Looks up the avatar URL loaded by updateMemberFactory. Null means the map is gone, the
         * user is not loaded yet, or the user was stored without an avatar; the adapter then uses
         * the sender's SDK profile URL.
         */
        public static String getAvatarUrl(String userid){
            if(mAvatarFactory != null && mAvatarFactory.containsKey(userid)){
                return mAvatarFactory.get(userid);
            }
            return null;
        }

        /**
         * The same lookup for the server username; null makes the adapter show the SDK nickname
         * instead.
         */
        public static String getName(String userid){
            if(mNameFactory != null && mNameFactory.containsKey(userid)){
                return mNameFactory.get(userid);
            }
            return null;
        }

        /**
         * The key under which the channel handler is added in onResume and removed in onPause.
         */
        private static final String identifier = "SendBirdOpenChat";
        /**
         * Request code for the image picker started from the upload button and matched in
         * onActivityResult.
         */
        private static final int REQUEST_PICK_IMAGE = 100;


        /**
         * Static, so the adapter's static lookups can reach them; both are keyed by user id. The
         * constructor replaces them, onDestroy clears and nulls them, and updateMemberFactory
         * recreates them when null.
         */
        private static HashMap<String, String> mAvatarFactory;
        private static HashMap<String, String> mNameFactory;
        private OpenChannel mOpenChannel;
        private PreviousMessageListQuery mPrevMessageListQuery;
        private String mChannelUrl;
        private ListView mListView;
        private SendBirdChatAdapter mAdapter;
        private ImageButton mBtnSend, mBtnUpload;
        private ProgressBar mProgressBtnUpload;
        private EditText mEtxtMessage;
        /**
         * The join thread, kept so onDestroy can interrupt it if it is still running.
         */
        private Thread mNetworkThread;

        /**
         * True from the moment the image picker is launched until the next onResume. While it is
         * set, onPause keeps the channel handler registered and onResume skips the reload.
         */
        private boolean mIsUploading;


        /**
         * Bound to the main looper explicitly, so SDK and NetworkManager callbacks can post view
         * work from any thread.
         */
        private Handler guiThreadHandler = new Handler(Looper.getMainLooper());

        /**
         * Static, and set by the activity before it finishes after a settings result. The
         * constructor resets it, so a new chat screen starts with it cleared.
         */
        public static boolean isLeaving = false;

        /**
         * Non-null once OpenChannel.getChannel has succeeded during the join; the activity checks
         * it before opening the settings screen.
         */
        public OpenChannel getOpenChannel(){
            return mOpenChannel;
        }

        /**
         * Fetches the channel's members from the app server on a new thread. On success it fills
         * the name and avatar maps on the main thread and redraws the list, so rows switch from
         * SDK nicknames to server names. A failed call leaves the maps as they were, and the fetch
         * runs again after every history load.
         */
        private void updateMemberFactory(){

            if(mOpenChannel == null)
                return;

            new Thread(){
                public void run(){
                    NetworkManager.getInstance().getUsersWithChannelUrl(mOpenChannel.getUrl(), new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                            if(bSuccess){
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // onDestroy may already have nulled the maps, so they are
                                        // recreated before use.
                                        if(mAvatarFactory == null)
                                            mAvatarFactory = new HashMap<>();

                                        if(mNameFactory == null)
                                            mNameFactory = new HashMap<>();

                                        try {
                                            if (result instanceof JSONArray) {
                                                List datas = JsonHelper.toList((JSONArray) result);
                                                for (Object info : datas) {
                                                    if (info instanceof HashMap) {
                                                        // Only HashMap entries are read. A member without an
                                                        // avatar throws a NullPointerException inside the
                                                        // inner try, which stores a null avatar;
                                                        // getAvatarUrl then returns null and the adapter
                                                        // falls back to the SDK profile.
                                                        HashMap item = new HashMap((HashMap) info);

                                                        String userId = item.get("userid").toString();
                                                        String userName = item.get("username").toString();
                                                        String userProfile = null;
                                                        try {
                                                            userProfile = ((Map) item.get("avatar")).get("url").toString();
                                                        } catch (NullPointerException e){
                                                            e.printStackTrace();
                                                        }
                                                        // Duplicate user ids overwrite earlier entries, so
                                                        // the last record in the array wins.
                                                        mAvatarFactory.put(userId, userProfile);
                                                        mNameFactory.put(userId, userName);
                                                    }
                                                }
                                                // Reached only when the result was a JSONArray; any
                                                // other result shape changes nothing.
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            }
                        }
                    });
                }
            }.start();
        }

        /**
         * Replaces the static maps with empty ones and clears isLeaving, so each new fragment
         * starts without the previous chat's members or leave flag.
         */
        public SendBirdChatFragment() {
            mAvatarFactory = new HashMap<>();
            mNameFactory = new HashMap<>();
            isLeaving = false;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_chat_messages, container, false);

            // channel_url comes from the activity's extras, passed as arguments in initFragment.
            mChannelUrl = getArguments().getString("channel_url");

            return rootView;
        }


        /**
         * Views and adapter are set up before enterChannel, because the join callbacks load
         * history into mAdapter and position mListView.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            initUIComponents(getView());

            enterChannel(mChannelUrl);
        }

        /**
         * The handler stays registered while an image is being picked, so messages that arrive
         * meanwhile still reach the adapter.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (!mIsUploading) {
                SendBird.removeChannelHandler(identifier);
            }
        }


        /**
         * Returns at once when the activity is closing after a settings result. If
         * Constants.INITIALIZED is false, it relaunches the app's launch activity with CLEAR_TOP
         * and finishes. Otherwise it registers the channel handler and reloads history from
         * scratch; when coming back from the image picker it only clears mIsUploading and restores
         * auto background detection.
         */
        @Override
        public void onResume() {
            super.onResume();

            if(isLeaving)
                return;

            if (!Constants.INITIALIZED) {
                Intent i = getActivity().getBaseContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();
            } else {
                if (!mIsUploading) {
                    SendBird.addChannelHandler(identifier, new SendBird.ChannelHandler() {
                        @Override
                        public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {

                            // Events from every channel arrive here, so each callback first
                            // compares the channel URL with this screen's.
                            if (baseChannel.getUrl().equals(mChannelUrl)) {
                                mAdapter.appendMessage(baseMessage);
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onUserBanned(OpenChannel channel, User user) {

                            // Only a ban of the signed-in user in this channel has an effect: a
                            // dialog whose OK closes the screen. Bans of other users are ignored.
                            if(channel.getUrl().contentEquals(mChannelUrl)) {
                                if (user.getUserId().contentEquals(SendBird.getCurrentUser().getUserId())) {
                                    MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                                            .content(R.string.toast_hav_been_banned)
                                            .positiveText(R.string.dialog_ok)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    dialog.dismiss();
                                                    getActivity().finish();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }

                        @Override
                        public void onMessageDeleted(BaseChannel channel, long msgId) {
                            if(channel.getUrl().equals(mChannelUrl)){
                                boolean deleteMsg = false;
                                // A linear search by message id. Only the first match is removed,
                                // and the list redraws only if something was removed.
                                for(int i = 0 ; i < mAdapter.getCount() ; i ++){
                                    BaseMessage msg = (BaseMessage)mAdapter.getItem(i);
                                    if(msg.getMessageId() == msgId){
                                        mAdapter.delete(msg);
                                        deleteMsg = true;
                                        break;
                                    }
                                }
                                if(deleteMsg){
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
                            // Deletion of this channel shows a dialog whose OK closes the screen.
                            if(channelUrl.equals(mChannelUrl)){
                                MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                                        .content(R.string.toast_room_delete)
                                        .positiveText(R.string.dialog_ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                                getActivity().finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });

                    // On the first resume mOpenChannel is still null because the join is
                    // asynchronous, so this call returns at once and the enter callback loads
                    // instead. Later resumes reload the newest page and drop any older pages
                    // already scrolled in.
                    loadPrevMessages(true);
                } else {
                    // Back from the picker: the handler was never removed, so nothing is reloaded.
                    // Auto background detection, turned off before the picker opened, is turned
                    // back on.
                    mIsUploading = false;
                    SendBird.setAutoBackgroundDetection(true);
                }
            }
        }

        @Override
        public void onDestroy() {

            // Interrupting only sets the thread's interrupt flag, so the NetworkManager call
            // inside may still complete. Its callback checks getActivity() before touching the UI.
            if (mNetworkThread != null && mNetworkThread.isAlive()) {
                mNetworkThread.interrupt();
                Logger.W(Logger.getTag(), "THREAD INTERRUPT.....");
            }

            // The NullPointerException catch covers maps that are already null.
            try {
                mAvatarFactory.clear();
                mAvatarFactory = null;
                mNameFactory.clear();
                mNameFactory = null;
            } catch (NullPointerException npe){
                npe.printStackTrace();
            }

            // Leaves the SDK channel without observing the result; nothing happens if the join
            // never got the channel.
            exitChannel();

            super.onDestroy();
        }

        /**
         * Loads one page of MAX_CHAT_MESSAGES_COUNT older messages. refresh true starts a new
         * query and empties the adapter when the page arrives; false continues the current query
         * from where it stopped. It does nothing without a channel, while a page is loading, or
         * when the query reports no more messages.
         */
        private void loadPrevMessages(final boolean refresh) {
            if (mOpenChannel == null) {
                return;
            }

            if (refresh || mPrevMessageListQuery == null) {
                mPrevMessageListQuery = mOpenChannel.createPreviousMessageListQuery();
            }

            if (mPrevMessageListQuery.isLoading() || !mPrevMessageListQuery.hasMore()) {
                return;
            }

            // The true flag asks for newest-first order, which the insert-at-front loop below
            // turns back into oldest-first.
            mPrevMessageListQuery.load(Constants.MAX_CHAT_MESSAGES_COUNT, true, new PreviousMessageListQuery.MessageListQueryResult() {
                @Override
                public void onResult(final List<BaseMessage> list, SendBirdException e) {
                    if (e != null) {    // Error.
                        // Toast.makeText throws a NullPointerException when getActivity() is null
                        // after the fragment detaches; the catch logs the error instead.
                        try {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException npe){
                            e.printStackTrace();
                        }
                        return;
                    }

                    // The adapter is cleared inside the callback rather than before the request,
                    // so the old rows stay visible until the new page arrives.
                    if (refresh) {
                        mAdapter.clear();
                    }

                    // Trace: a page arriving as 7, 6, 5 (newest first) over an adapter holding 8,
                    // 9. Inserting each at index 0 gives 5, 6, 7, 8, 9.
                    for (BaseMessage message : list) {
                        mAdapter.insertMessage(message);
                    }
                    mAdapter.notifyDataSetChanged();
                    // Selecting index list.size() keeps the reader's place when paging. After
                    // three older messages are prepended, row 3 is the row that was on top before.
                    mListView.setSelection(list.size());

                    Logger.W(Logger.getTag(), "OPENCHANNEL ::: Load..messages....");

                    // Members are fetched again after every page, so rows from newly loaded
                    // senders get server names and avatars.
                    updateMemberFactory();

                }
            });

        }

        /**
         * Joins in two stages: the app server's join endpoint on a new thread, then
         * OpenChannel.getChannel and enter through the SDK. The channel title, description and
         * unread count come from the server reply. The operator id, title bar text and first
         * history load follow a successful SDK enter, and any failure shows an alert that closes
         * the screen.
         */
        private void enterChannel(final String channelUrl) {

            final HashMap params = new HashMap();

            ((OpenActivity)getActivity()).showProgress();
            params.put("channel_url", channelUrl);

            mNetworkThread = new Thread() {
                @Override
                public void run() {
                    NetworkManager.getInstance().joinChannelWithParameters(params, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, String cursor, final Object result) {

                            // If the fragment has been detached by the time the server answers,
                            // the whole result is dropped, including the SDK stages.
                            if(getActivity() != null){
                                ((OpenActivity)getActivity()).hideProgress();
                                if (bSuccess) {

                                    try {
                                        Map<String, Object> info = JsonHelper.toMap((JSONObject) result);
                                        Map channel = (Map) info.get("channel");
                                        Logger.W(Logger.getTag(), "CHANNEL INFO :::: "+channel);
                                        // title must be present in the reply's channel map, while
                                        // desc falls back to an empty string. Both go to the
                                        // activity's statics for the settings screen.
                                        mChannelTitle = channel.get("title").toString();
                                        mChannelDesc = channel.containsKey("desc") ? channel.get("desc").toString() : "";

                                        // When the server reports new messages in this channel and
                                        // a count is stored, the count of channels with new
                                        // messages drops by one, e.g. from 3 to 2. The count must
                                        // be stored as an Integer for the cast.
                                        if(info.containsKey("new_message") && info.get("new_message") instanceof Boolean){
                                            boolean bExistNewMessage = (boolean) info.get("new_message");
                                            if (bExistNewMessage && NetworkManager.getInstance().getUserData("new_message_channels") != null) {
                                                int count = (int) NetworkManager.getInstance().getUserData("new_message_channels");
                                                NetworkManager.getInstance().setUserData("new_message_channels", --count);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A parse error is only logged; the SDK stages below still
                                        // run.
                                        e.printStackTrace();
                                    }


                                    // The getChannel error path alerts directly from the SDK
                                    // callback; the enter result is posted to the main thread
                                    // before any view changes.
                                    OpenChannel.getChannel(channelUrl, new OpenChannel.OpenChannelGetHandler() {
                                        @Override
                                        public void onResult(OpenChannel openChannel, SendBirdException e) {
                                            if (e != null) {    // Error.
                                                if (getActivity() != null) {
                                                    UIUtils.MakeAlertWithCompletion(getContext(), getString(R.string.error_join), new UIUtils.AlertComplete() {
                                                        @Override
                                                        public void onComplete() {
                                                            getActivity().finish();
                                                        }
                                                    });
                                                }
                                                return;
                                            }

                                            // Assigned before enter, so the settings button and
                                            // send work even if enter then fails; an enter failure
                                            // closes the screen anyway.
                                            mOpenChannel = openChannel;
                                            openChannel.enter(new OpenChannel.OpenChannelEnterHandler() {
                                                @Override
                                                public void onResult(final SendBirdException e) {

                                                    guiThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (e != null) {    // Error.
                                                                UIUtils.MakeAlertWithCompletion(getContext(), getString(R.string.error_join), new UIUtils.AlertComplete() {
                                                                    @Override
                                                                    public void onComplete() {
                                                                        getActivity().finish();
                                                                    }
                                                                });
                                                                return;
                                                            }

                                                            // The first operator is treated as the room host.
                                                            // Its messages get the host colours and the admin
                                                            // suffix, and its id is passed to the settings
                                                            // screen. With no operators the id is cleared.
                                                            if(mOpenChannel.getOperators().size() > 0)
                                                                mChannelOperatorId = mOpenChannel.getOperators().get(0).getUserId();
                                                            else
                                                                mChannelOperatorId = null;
                                                            // The channel name is rendered as HTML. From Android
                                                            // N the overload with a mode flag is used; older
                                                            // versions use the single-argument form. The catch
                                                            // covers a title view that is no longer there.
                                                            try {
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                    ((TextView) getActivity().findViewById(R.id.txt_channel_name)).setText(Html.fromHtml(openChannel.getName(), Html.FROM_HTML_MODE_LEGACY));
                                                                } else {
                                                                    ((TextView) getActivity().findViewById(R.id.txt_channel_name)).setText(Html.fromHtml(openChannel.getName()));
                                                                }
                                                            } catch (NullPointerException npe){
                                                                npe.printStackTrace();
                                                            }
                                                            // History loads only now that the SDK enter has
                                                            // succeeded, since loadPrevMessages does nothing
                                                            // while mOpenChannel is null.
                                                            loadPrevMessages(true);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    // Server join failure: the alert is built from the failed JSON
                                    // result and the join error text, and closing it finishes the
                                    // screen.
                                    UIUtils.MakeNetworkAlertWithCompletion(getContext(), (JSONObject)result, getString(R.string.error_join), new UIUtils.AlertComplete() {
                                        @Override
                                        public void onComplete() {
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            };

            mNetworkThread.start();
        }

        private void exitChannel() {
            if (mOpenChannel != null) {
                mOpenChannel.exit(null);
            }
        }

        /**
         * Builds the adapter and list, then wires send, upload, keyboard, scroll-to-load and
         * long-press handling.
         */
        private void initUIComponents(View rootView) {
            // The adapter gets the activity as its Context, which lets its avatar taps call back
            // into OpenActivity.openUserDialog.
            mAdapter = new SendBirdChatAdapter(getActivity());
            mAdapter.setChannelUrl(mChannelUrl);

            mListView = (ListView) rootView.findViewById(R.id.list);
            turnOffListViewDecoration(mListView);
            mListView.setAdapter(mAdapter);

            // Reads OpenActivity.bgColor, which the activity's onCreate set before this view
            // existed.
            rootView.findViewById(R.id.bg_chat_room).setBackgroundColor(OpenActivity.bgColor);

            mBtnSend = (ImageButton) rootView.findViewById(R.id.btn_send);
            mBtnUpload = (ImageButton) rootView.findViewById(R.id.btn_upload);
            mProgressBtnUpload = (ProgressBar) rootView.findViewById(R.id.progress_btn_upload);
            mEtxtMessage = (EditText) rootView.findViewById(R.id.etxt_message);

            // Starts disabled; the text watcher enables it whenever the field is not empty.
            mBtnSend.setEnabled(false);
            mBtnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
            mBtnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only when Helper reports the storage permissions as held.
                    // mIsUploading is raised first, so the onPause caused by the picker keeps the
                    // channel handler registered.
                    if(Helper.requestReadWriteStoragePermissions(getActivity())) {
                        mIsUploading = true;
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_IMAGE);
                        // Auto background detection is turned off so the SDK does not treat
                        // leaving for the picker as the app going to the background. onResume
                        // turns it back on when mIsUploading is set.
                        SendBird.setAutoBackgroundDetection(false);
                    }
                }
            });

            mEtxtMessage.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Enter sends on key-down only, but both down and up are reported as handled,
                    // so the key never reaches the EditText and no newline is inserted.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            send();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
            mEtxtMessage.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEtxtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // Whitespace-only text enables the button, but send ignores text that is blank
                    // after trimming.
                    mBtnSend.setEnabled(s.length() > 0);
                }
            });

            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the list closes the keyboard; returning false lets the list
                    // still scroll and handle clicks.
                    Helper.hideKeyboard(getActivity());
                    return false;
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Loads the next older page only once scrolling stops with the first row
                        // fully at the top, that is, position 0 with its top edge at 0.
                        if (view.getFirstVisiblePosition() == 0 && view.getChildCount() > 0 && view.getChildAt(0).getTop() == 0) {
                            loadPrevMessages(false);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                    // A list-level long-press menu with a single block option. Rows also carry
                    // their own long-click listener, set by the adapter.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Select")
                            .setItems(new String[] {"Block User"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    switch (i) {
                                        case 0: {
                                            BaseMessage selectedMsg = (BaseMessage) mAdapter.getItem(position);
                                            User target = null;

                                            // Admin messages have no sender to block, so the toast
                                            // ends the case. User and file messages block their
                                            // sender through the SDK, with a toast for the result.
                                            if (selectedMsg instanceof AdminMessage) {
                                                Toast.makeText(getActivity(), "Admin message can not be deleted.", Toast.LENGTH_SHORT).show();
                                                break;
                                            } else if (selectedMsg instanceof UserMessage) {
                                                target = ((UserMessage) selectedMsg).getSender();
                                            } else if (selectedMsg instanceof FileMessage) {
                                                target = ((FileMessage) selectedMsg).getSender();
                                            }

                                            SendBird.blockUser(target, new SendBird.UserBlockHandler() {
                                                @Override
                                                public void onBlocked(User user, SendBirdException e) {
                                                    if (e != null) {    // Error.
                                                        try {
                                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        } catch (NullPointerException npe){
                                                            e.printStackTrace();
                                                        }
                                                        return;
                                                    }
                                                    Toast.makeText(getActivity(), user.getNickname() + " is " + "blocked.", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create().show();

                    return true;
                }
            });
        }

        /**
         * Swaps the upload button for a spinner and back. It is called from upload callbacks that
         * may run off the main thread, and in that case it re-posts itself to the main looper.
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
                    // INVISIBLE keeps the button's space in the layout while the spinner is shown.
                    mBtnUpload.setVisibility(View.INVISIBLE);
                    mProgressBtnUpload.setVisibility(View.VISIBLE);
                } else {
                    mBtnUpload.setEnabled(true);
                    mBtnUpload.setVisibility(View.VISIBLE);
                    mProgressBtnUpload.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Strips dividers, fading edges, the horizontal scroll bar and the pressed highlight from
         * the chat list, keeping only the vertical scroll bar.
         */
        private void turnOffListViewDecoration(ListView listView) {
            listView.setDivider(null);
            listView.setDividerHeight(0);
            listView.setHorizontalFadingEdgeEnabled(false);
            listView.setVerticalFadingEdgeEnabled(false);
            listView.setHorizontalScrollBarEnabled(false);
            listView.setVerticalScrollBarEnabled(true);
            listView.setSelector(new ColorDrawable(0x00ffffff));
            listView.setCacheColorHint(Color.TRANSPARENT);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful pick with a content Uri starts the upload. Cancelling the picker
            // does nothing here, and onResume still clears mIsUploading.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
                upload(data.getData());
            }
        }

        /**
         * Sends the trimmed text through the SDK. Blank text or a missing channel returns before
         * anything changes. Otherwise the field is cleared right after the send is issued, and the
         * message appears in the list only when the SDK confirms it.
         */
        private void send() {
            String message = mEtxtMessage.getText().toString();

            if (message.trim().length() == 0) {
                return;
            }

            if (mOpenChannel == null) {
                return;
            }

            message = message.trim();
            mOpenChannel.sendUserMessage(message, new BaseChannel.SendUserMessageHandler() {
                @Override
                public void onSent(UserMessage userMessage, SendBirdException e) {
                    if (e != null) {    // Error.
                        try {
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (NullPointerException npe){
                            e.printStackTrace();
                        }
                        return;
                    }

                    mAdapter.appendMessage(userMessage);
                    mAdapter.notifyDataSetChanged();
                }
            });

            mEtxtMessage.setText("");
            // In landscape the keyboard is closed after sending.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                Helper.hideKeyboard(getActivity());
        }

        /**
         * Returns a file ready to upload: skin-sized images unchanged, anything else rescaled to
         * at most 512 px on its longer side and written as a 100-quality JPEG into the public
         * Pictures directory. It returns null when BitmapFactory cannot decode the file, because
         * the null bitmap ends in the caught NullPointerException.
         */
        private File downsizeImageWithFile(File orgFile, String mime){

            try {
                Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap orgImage = BitmapFactory.decodeFile(orgFile.getAbsolutePath(), options);
                // Because of short-circuiting, mime is examined only when the width is 64 and the
                // image has no alpha.
                File resized = orgFile;
                // Skin-sized images (64x32 or 64x64 with transparency or png) are kept as they are
                if(orgImage.getWidth() == 64 && (orgImage.hasAlpha() || mime.toLowerCase().contains("png"))
                        && (orgImage.getHeight() == 32 || orgImage.getHeight() == 64)) {
                    Logger.W(Logger.getTag(), "Downsized......before " + orgImage.getWidth() + ", " + orgImage.getHeight() + " :: " + orgImage.hasAlpha() + " :: " + orgFile.getAbsolutePath());
                }
                else {
                    int reqWidth, reqHeight;
                    // Keeps the aspect ratio in integer arithmetic with the longer side at 512.
                    // For example, 1920 by 1080 gives 512 by 288, and 1000 by 3000 gives 170 by
                    // 512. A square image takes the else branch and is capped at 512 by 512.
                    if(orgImage.getWidth() > orgImage.getHeight()) {
                        reqWidth = 512;
                        reqHeight = orgImage.getHeight() * reqWidth / orgImage.getWidth();
                    }
                    else{
                        reqHeight = 512;
                        reqWidth = orgImage.getWidth() * reqHeight / orgImage.getHeight();
                    }
                    // The returned File is Compressor's output, not orgFile.
                    resized = new Compressor.Builder(getContext())
                            .setMaxWidth(reqWidth)
                            .setMaxHeight(reqHeight)
                            .setQuality(100)
                            .setCompressFormat(mFormat)
                            .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                            .build()
                            .compressToFile(orgFile);
                }
                Logger.W(Logger.getTag(), "Image Scaled... " + resized.length() + " :: " + resized.getAbsolutePath());
                return resized;
            } catch (NullPointerException npe){
                npe.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the calling thread, which is the main thread when called from upload or its
         * dialog. It shows the upload spinner, downsizes, then checks the result again through
         * Helper.getFileInfo before handing path, mime and size to the upload step.
         */
        private void sendAfterDownsize(final File orgFile, final String mime){
            showUploadProgress(true);
            File resized = downsizeImageWithFile(orgFile, mime);
            if(resized == null){
                showUploadProgress(false);
                UIUtils.MakeAlert(getContext(), getString(R.string.error_failed_to_downsizing));
            } else {
                Hashtable<String, Object> info = Helper.getFileInfo(getActivity(), Uri.fromFile(resized));
                String path = (String) info.get("path");
                File file = new File(path);
                String name = file.getName();
                int size = (int) info.get("size");
                // 2097152 bytes is 2 MiB, the same cap that upload applies. A result still over
                // it, such as a 3 MB file after resizing, is refused with a toast.
                if (path == null || size > 2097152) {
                    showUploadProgress(false);
                    Toast.makeText(getActivity(), getString(R.string.error_failed_to_downsizing), Toast.LENGTH_LONG).show();
                } else {
                    SendAfterCheckExplicit(path, mime, size);
                }
            }
        }

        /**
         * Three network steps, each continuing only on success: upload the file, check the
         * returned URL with the moderation endpoint, then send an SDK file message that carries
         * that URL. Every failure or refusal turns the upload spinner off; on success it is turned
         * off when the SDK answers.
         */
        private void SendAfterCheckExplicit(final String path, final String mime, final int size){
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
                            Map<String, Object> res = JsonHelper.toMap((JSONObject)result);
                            // The uploaded file's URL is read from the RESULT entry; a reply
                            // without it is logged and stops here.
                            if(res.containsKey("RESULT"))
                                urlString = (String)res.get("RESULT");
                        } catch (JSONException je){
                            showUploadProgress(false);
                            Logger.W(Logger.getTag(), "Upload...Error " + bSuccess + " :: " + result);
                            je.printStackTrace();
                            return;
                        }

                        if(urlString == null){
                            showUploadProgress(false);
                            Logger.W(Logger.getTag(), "Upload...Error Url is Null " + bSuccess + " :: " + urlString);
                            return;
                        }

                        final String url = urlString;
                        // The name is the last path segment up to its first dot, without slashes.
                        // A URL ending in /abc.jpg gives filename /abc.jpg and name abc. That name
                        // is both the message's file name and the hash saved with the message id.
                        String filename = url.substring(url.lastIndexOf("/"), url.length());
                        final String name = filename.substring(0, filename.indexOf(".")).replaceAll("/", "");

                        Logger.W(Logger.getTag(), "Upload...FileName " + filename + " :: " + name);

                        HashMap params = new HashMap();
                        params.put("url", url);
                        NetworkManager.getInstance().getContentModerateResult(params, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                if (bSuccess == false) {
                                    showUploadProgress(false);
                                    UIUtils.MakeNetworkAlert(getContext(), (JSONObject)result);
                                    Logger.W(Logger.getTag(), "Moderation Upload...Error " + bSuccess + " :: " + result);
                                } else {
                                    Logger.W(Logger.getTag(), "Moderation Upload..." + bSuccess + " :: " + result);
                                    try {
                                        Map<String, Object> res = JsonHelper.toMap((JSONObject)result);
                                        // Sends only when is_explicit is present and false. A
                                        // missing key is treated like true and shows the
                                        // explicit-content alert.
                                        if(res.containsKey("is_explicit") && (boolean)res.get("is_explicit") == false) {
                                            // Uses the uploaded URL rather than the local file,
                                            // together with the size measured before upload and an
                                            // empty data string.
                                            mOpenChannel.sendFileMessage(url, name, mime, size, "", new BaseChannel.SendFileMessageHandler() {
                                                @Override
                                                public void onSent(FileMessage fileMessage, SendBirdException e) {
                                                    showUploadProgress(false);
                                                    if (e != null) {    // Error.
                                                        try {
                                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                                        } catch (NullPointerException npe){
                                                            e.printStackTrace();
                                                        }
                                                        return;
                                                    }

                                                    String messageId = String.valueOf(fileMessage.getMessageId());
                                                    String hash = name;
                                                    // Records the new message id against the image hash
                                                    // and channel URL on the server. Its result is only
                                                    // logged and does not affect the list.
                                                    NetworkManager.getInstance().saveMessageIdWithImageHash(messageId, hash, mChannelUrl, new NetworkManager.OnCompleteListener() {
                                                        @Override
                                                        public void onComplete(boolean bSuccess, String cursor, Object result) {
                                                            Logger.W(Logger.getTag(), "Save Message ID :: "+bSuccess+" :: "+result);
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
                                    } catch (JSONException je){
                                        showUploadProgress(false);
                                        je.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        /**
         * Entry point after a successful pick. It reads path, mime and size for the Uri. No path
         * shows an import error; a size over 2 MiB first asks the user to agree to downsizing;
         * anything else goes straight to sendAfterDownsize, which rescales it too unless it is
         * skin-sized.
         */
        private void upload(final Uri uri) {

            try {
                Hashtable<String, Object> info = Helper.getFileInfo(getActivity(), uri);
                String path = (String) info.get("path");
                File file = new File(path);

                String name = file.getName();
                String mime = (String) info.get("mime");
                // A missing size entry fails the unboxing here and lands in the
                // NullPointerException catch below, which shows the generic failure toast.
                int size = (int) info.get("size");

                if(path == null){
                    Toast.makeText(getActivity(), getString(R.string.error_failed_to_import_image), Toast.LENGTH_LONG).show();

                }
                else if (size > 2097152) {

                    Logger.W(Logger.getTag(), "Upload.... "+size+" :: "+file.length()+" :: "+mime +" :: "+ file.getAbsolutePath());
                    // Cancelling this dialog drops the image, and nothing is uploaded.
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
                }
                else {
                    sendAfterDownsize(file, mime);
                }
            } catch (NullPointerException npe){
                npe.printStackTrace();
                Toast.makeText(getActivity(), getString(R.string.toast_failed), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Keeps messages in display order with the oldest at index 0: history pages are inserted at
     * the front, and live or sent messages are appended at the end. Each row is drawn by message
     * type; bubble layouts inflate both sides and show only the sender's side.
     */
    public static class SendBirdChatAdapter extends BaseAdapter {
        /**
         * Values 0 to 3 are the view types; getViewTypeCount must stay 4 to cover all of them.
         */
        private static final int TYPE_UNSUPPORTED = 0;
        private static final int TYPE_USER_MESSAGE = 1;
        private static final int TYPE_FILE_MESSAGE = 2;
        private static final int TYPE_ADMIN_MESSAGE = 3;

        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * Holds Objects, but only BaseMessage values are added. Anything that is not a user, file
         * or admin message draws as an empty View.
         */
        private final ArrayList<Object> mItemList;
        private String mChannelUrl;

        public SendBirdChatAdapter(Context context) {
            this.mContext = context;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mItemList = new ArrayList<>();
        }

        /**
         * Also records the URL in Constants.CURRENT_JOINED_CHANNEL_URL; the activity resets it to
         * an empty string in onDestroy while it still holds this URL.
         */
        public void setChannelUrl(String channelUrl) {
            mChannelUrl = channelUrl;
            Constants.CURRENT_JOINED_CHANNEL_URL = mChannelUrl;
        }
        /**
         * Removes by equals, so onMessageDeleted's search hands in the exact message object to
         * remove.
         */
        public void delete(Object message){
            mItemList.remove(message);
        }
        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        public void clear() {
            mItemList.clear();
        }

        /**
         * The position doubles as the id, so ids shift whenever a page is inserted at the front.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        public void insertMessage(BaseMessage message) {
            mItemList.add(0, message);
        }

        public void appendMessage(BaseMessage message) {
            mItemList.add(message);
        }

        /**
         * Checked in this order: user, file, admin, otherwise unsupported.
         */
        @Override
        public int getItemViewType(int position) {
            Object item = mItemList.get(position);

            return item instanceof UserMessage ? TYPE_USER_MESSAGE : item instanceof FileMessage ? TYPE_FILE_MESSAGE : item instanceof AdminMessage ? TYPE_ADMIN_MESSAGE : TYPE_UNSUPPORTED;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Builds or reuses a row, attaches the long-press menu, then binds by type. Binding
         * chooses the side by sender, takes names and avatars from the fragment's maps with SDK
         * fallbacks, applies host colouring, and groups consecutive messages from one sender.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Object item = getItem(position);
            ViewHolder viewHolder;

            // A recycled view is reused only when its holder records the same type as this row;
            // otherwise a new row is inflated.
            if (convertView == null || ((ViewHolder)convertView.getTag()).getViewType() != getItemViewType(position)) {
                viewHolder = new ViewHolder();
                viewHolder.setViewType(getItemViewType(position));

                switch (getItemViewType(position)) {
                    case TYPE_UNSUPPORTED: {
                        // Unsupported messages get an empty placeholder View, so the list still
                        // has a row at this position.
                        convertView = new View(mInflater.getContext());
                        convertView.setTag(viewHolder);
                        break;
                    }
                    case TYPE_USER_MESSAGE: {
                        convertView = mInflater.inflate(R.layout.item_chat_message, parent, false);
                        View leftBubble = convertView.findViewById(R.id.bubble_left);
                        // Both bubbles are tinted at inflate time. The left bubble is tinted again
                        // on every bind, because host and non-host rows share recycled views.
                        leftBubble.getBackground().setColorFilter(OpenActivity.otherBubbleColor, PorterDuff.Mode.SRC_ATOP);
                        viewHolder.setView("left_bubble", leftBubble);
                        convertView.findViewById(R.id.bubble_right).getBackground().setColorFilter(OpenActivity.myBubbleColor, PorterDuff.Mode.SRC_ATOP);
                        View leftContainer = convertView.findViewById(R.id.left_container);
                        viewHolder.setView("left_container", leftContainer);
                        ImageView leftThumbnail = (ImageView) convertView.findViewById(R.id.img_left_thumbnail);
                        viewHolder.setView("left_thumbnail", leftThumbnail);
                        TextView leftMessage = (TextView) convertView.findViewById(R.id.txt_left);
                        leftMessage.setTextColor(OpenActivity.otherTextColor);
                        viewHolder.setView("left_message", leftMessage);
                        TextView leftName = (TextView) convertView.findViewById(R.id.txt_left_name);
                        leftName.setTextColor(OpenActivity.otherTextColor);
                        viewHolder.setView("left_name", leftName);
                        TextView leftTime = (TextView) convertView.findViewById(R.id.txt_left_time);
                        viewHolder.setView("left_time", leftTime);
                        View rightContainer = convertView.findViewById(R.id.right_container);
                        viewHolder.setView("right_container", rightContainer);
                        ImageView rightThumbnail = (ImageView) convertView.findViewById(R.id.img_right_thumbnail);
                        viewHolder.setView("right_thumbnail", rightThumbnail);
                        TextView rightMessage = (TextView) convertView.findViewById(R.id.txt_right);
                        rightMessage.setTextColor(OpenActivity.myTextColor);
                        viewHolder.setView("right_message", rightMessage);
                        TextView rightName = (TextView) convertView.findViewById(R.id.txt_right_name);
                        viewHolder.setView("right_name", rightName);
                        TextView rightTime = (TextView) convertView.findViewById(R.id.txt_right_time);
                        viewHolder.setView("right_time", rightTime);
                        TextView rightStatus = (TextView) convertView.findViewById(R.id.txt_right_status);
                        viewHolder.setView("right_status", rightStatus);
                        TextView date = (TextView) convertView.findViewById(R.id.txt_date_ext);
                        viewHolder.setView("date", date);
                        View spaceLeft = convertView.findViewById(R.id.space_left);
                        viewHolder.setView("space_left", spaceLeft);
                        View space = convertView.findViewById(R.id.space);
                        viewHolder.setView("space", space);
                        convertView.setTag(viewHolder);
                        break;
                    }
                    case TYPE_FILE_MESSAGE: {
                        convertView = mInflater.inflate(R.layout.item_chat_message_file, parent, false);
                        View leftContainer = convertView.findViewById(R.id.left_container);
                        viewHolder.setView("left_container", leftContainer);
                        ImageView leftThumbnail = (ImageView) convertView.findViewById(R.id.img_left_thumbnail);
                        viewHolder.setView("left_thumbnail", leftThumbnail);
                        ImageView leftImage = (ImageView) convertView.findViewById(R.id.img_left);
                        viewHolder.setView("left_image", leftImage);
                        TextView leftName = (TextView) convertView.findViewById(R.id.txt_left_name);
                        leftName.setTextColor(OpenActivity.otherTextColor);
                        viewHolder.setView("left_name", leftName);
                        TextView leftTime = (TextView) convertView.findViewById(R.id.txt_left_time);
                        viewHolder.setView("left_time", leftTime);
                        View rightContainer = convertView.findViewById(R.id.right_container);
                        viewHolder.setView("right_container", rightContainer);
                        ImageView rightThumbnail = (ImageView) convertView.findViewById(R.id.img_right_thumbnail);
                        viewHolder.setView("right_thumbnail", rightThumbnail);
                        ImageView rightImage = (ImageView) convertView.findViewById(R.id.img_right);
                        viewHolder.setView("right_image", rightImage);
                        TextView rightName = (TextView) convertView.findViewById(R.id.txt_right_name);
                        viewHolder.setView("right_name", rightName);
                        TextView rightTime = (TextView) convertView.findViewById(R.id.txt_right_time);
                        viewHolder.setView("right_time", rightTime);
                        TextView rightStatus = (TextView) convertView.findViewById(R.id.txt_right_status);
                        viewHolder.setView("right_status", rightStatus);
                        TextView date = (TextView) convertView.findViewById(R.id.txt_date_ext);
                        viewHolder.setView("date", date);
                        View spaceLeft = convertView.findViewById(R.id.space_left);
                        viewHolder.setView("space_left", spaceLeft);
                        View space = convertView.findViewById(R.id.space);
                        viewHolder.setView("space", space);
                        convertView.setTag(viewHolder);
                        break;
                    }
                    case TYPE_ADMIN_MESSAGE: {
                        convertView = mInflater.inflate(R.layout.item_admin_message, parent, false);
                        viewHolder.setView("message", convertView.findViewById(R.id.txt_message));
                        convertView.setTag(viewHolder);
                        break;
                    }
                }
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if(convertView != null)
            {
                // The listener captures this row's item, so it is set again on every bind to
                // follow recycling. Returning false reports the long click as not consumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        actionLongPress(item);
                        return false;
                    }
                });
            }

            switch (getItemViewType(position)) {
                case TYPE_USER_MESSAGE: {
                    final UserMessage message = (UserMessage)item;
                    // Grouping inputs: prevMilli and isDifferentUser describe the row above, and
                    // nextMilli and isDifferentNextUser the row below. A missing or admin
                    // neighbour leaves its flag true, so the default time of now has no effect on
                    // that side.
                    long currMilli = message.getCreatedAt();
                    long prevMilli = System.currentTimeMillis();
                    long nextMilli = System.currentTimeMillis();
                    boolean isDifferentUser = true, isDifferentNextUser = true;
                    // For the first row the times are swapped: prevMilli takes the message time
                    // and currMilli the current time. isDifferentUser stays true there, so only
                    // the comparison with the next row uses that current time.
                    if(position == 0){
                        prevMilli = currMilli;
                        currMilli = System.currentTimeMillis();
                    }
                    else{
                        // Always true inside this else, since position is at least 1 here.
                        if(position - 1 >= 0) {
                            if(getItem(position - 1) instanceof UserMessage){
                                prevMilli = ((UserMessage)getItem(position - 1)).getCreatedAt();
                                if(((UserMessage) getItem(position - 1)).getSender().getUserId().contentEquals(message.getSender().getUserId()))
                                    isDifferentUser = false;
                            }
                            else if(getItem(position - 1) instanceof FileMessage){
                                prevMilli = ((FileMessage)getItem(position - 1)).getCreatedAt();
                                if(((FileMessage) getItem(position - 1)).getSender().getUserId().contentEquals(message.getSender().getUserId()))
                                    isDifferentUser = false;
                            }
                            else if(getItem(position - 1) instanceof AdminMessage) {
                                prevMilli = ((AdminMessage) getItem(position - 1)).getCreatedAt();
                            }
                        }
                    }
                    // A neighbour counts as the same user only when it is a user or file message
                    // whose sender id matches by content.
                    if(position + 1 < mItemList.size()){
                        if(getItem(position + 1) instanceof UserMessage){
                            nextMilli = ((UserMessage) getItem(position + 1)).getCreatedAt();
                            if(((UserMessage) getItem(position + 1)).getSender().getUserId().contentEquals(message.getSender().getUserId()))
                                isDifferentNextUser = false;
                        }
                        else if(getItem(position + 1) instanceof FileMessage){
                            nextMilli = ((FileMessage) getItem(position + 1)).getCreatedAt();
                            if(((FileMessage) getItem(position + 1)).getSender().getUserId().contentEquals(message.getSender().getUserId()))
                                isDifferentNextUser = false;
                        }
                        else if(getItem(position + 1) instanceof AdminMessage){
                            nextMilli = ((AdminMessage)getItem(position + 1)).getCreatedAt();
                        }
                    }
                    // Own messages are matched on the signed-in user's id and drawn on the right
                    // with the SDK profile picture and nickname, never with the member maps.
                    if (message.getSender().getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                        viewHolder.getView("left_container", View.class).setVisibility(View.GONE);
                        viewHolder.getView("right_container", View.class).setVisibility(View.VISIBLE);
                        Helper.displayUrlImage(viewHolder.getView("right_thumbnail", ImageView.class), message.getSender().getProfileUrl(), false);
                        viewHolder.getView("right_name", TextView.class).setText(message.getSender().getNickname());
                        viewHolder.getView("right_message", TextView.class).setText(message.getMessage());
                        viewHolder.getView("right_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, message.getCreatedAt()));
                        // When the row above has the same sender and passes
                        // Helper.isLessThenMinute's one-minute test, the gap above is removed so
                        // the bubbles stack.
                        if(isDifferentUser == false && Helper.isLessThenMinute(currMilli, prevMilli, 1))
                            viewHolder.getView("space", View.class).setVisibility(View.GONE);
                        else
                            viewHolder.getView("space", View.class).setVisibility(View.VISIBLE);
                        // When the row below has the same sender and is within one minute, the
                        // time is hidden but keeps its space, so only the last message of a run
                        // shows its time.
                        if(isDifferentNextUser == false && Helper.isLessThenMinute(nextMilli, currMilli, 1))
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.INVISIBLE);
                        else
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                    } else {

                        // Messages from the operator id stored by enterChannel get the host
                        // bubble, name and text colours. All other messages are reset to the
                        // normal colours, which undoes host colouring left on a recycled row. The
                        // name text takes the bubble colour, not the text colour.
                        if (OpenActivity.mChannelOperatorId != null && message.getSender().getUserId().contentEquals(OpenActivity.mChannelOperatorId)) {

                            viewHolder.getView("left_bubble", View.class).getBackground().setColorFilter(OpenActivity.hostBubbleColor, PorterDuff.Mode.SRC_ATOP);
                            viewHolder.getView("left_name", TextView.class).setTextColor(OpenActivity.hostBubbleColor);
                            viewHolder.getView("left_message", TextView.class).setTextColor(OpenActivity.hostTextColor);

                        } else {
                            viewHolder.getView("left_bubble", View.class).getBackground().setColorFilter(OpenActivity.otherBubbleColor, PorterDuff.Mode.SRC_ATOP);
                            viewHolder.getView("left_name", TextView.class).setTextColor(OpenActivity.otherBubbleColor);
                            viewHolder.getView("left_message", TextView.class).setTextColor(OpenActivity.otherTextColor);
                        }

                        viewHolder.getView("left_container", View.class).setVisibility(View.VISIBLE);
                        viewHolder.getView("right_container", View.class).setVisibility(View.GONE);
                        // The server avatar comes first, then the SDK profile URL, and Helper is
                        // also given a default drawable.
                        String profileUrl = SendBirdChatFragment.getAvatarUrl(message.getSender().getUserId());
                        if(profileUrl == null){
                            profileUrl = message.getSender().getProfileUrl();
                        }
                        Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_thumbnail", ImageView.class), profileUrl, R.drawable.defualt_image_small);
                        if(viewHolder.getView("left_thumbnail", ImageView.class) != null){

                            // The tap opens the profile dialog only when the adapter's Context is
                            // an OpenActivity, which is the case when the fragment built the
                            // adapter.
                            viewHolder.getView("left_thumbnail", ImageView.class).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(SendBirdChatAdapter.this.mContext instanceof OpenActivity) {
                                        ((OpenActivity)SendBirdChatAdapter.this.mContext).openUserDialog(message.getSender().getUserId());
                                    }
                                }
                            });
                        }
                        String nickname = SendBirdChatFragment.getName(message.getSender().getUserId());
                        if(nickname == null){
                            nickname = message.getSender().getNickname();
                        }
                        viewHolder.getView("left_name", TextView.class).setText(nickname);
                        // Operator rows append the ADMIN marker to whichever name was chosen.
                        if (OpenActivity.mChannelOperatorId != null && message.getSender().getUserId().contentEquals(OpenActivity.mChannelOperatorId)) {
                            viewHolder.getView("left_name", TextView.class).setText(nickname+" (ADMIN)");
                        }

                        viewHolder.getView("left_message", TextView.class).setText(message.getMessage());
                        viewHolder.getView("left_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, message.getCreatedAt()));
                        // For other users' messages, a run also hides the avatar, name and left
                        // spacer on the later rows, so only the first message of a run shows who
                        // sent it.
                        if(isDifferentUser == false && Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                            viewHolder.getView("space_left", View.class).setVisibility(View.GONE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.GONE);
                            viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                        }
                        else {
                            viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                        }
                        if(isDifferentNextUser == false && Helper.isLessThenMinute(nextMilli, currMilli, 1))
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.INVISIBLE);
                        else {
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);
                        }
                    }
                    // The date view is hidden on every user and file row.
                    viewHolder.getView("date", TextView.class).setVisibility(View.GONE);
                    break;
                }
                case TYPE_FILE_MESSAGE: {
                    final FileMessage fileLink = (FileMessage)item;
                    long currMilli = fileLink.getCreatedAt();
                    long prevMilli = System.currentTimeMillis();
                    long nextMilli = System.currentTimeMillis();
                    boolean isDifferentUser = true, isDifferentNextUser = true;
                    if(position == 0){
                        prevMilli = currMilli;
                        currMilli = System.currentTimeMillis();
                    }
                    else{
                        if(position - 1 >= 0) {
                            if(getItem(position - 1) instanceof UserMessage){
                                prevMilli = ((UserMessage)getItem(position - 1)).getCreatedAt();
                                if(((UserMessage) getItem(position - 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId()))
                                    isDifferentUser = false;
                            }
                            else if(getItem(position - 1) instanceof FileMessage){
                                prevMilli = ((FileMessage)getItem(position - 1)).getCreatedAt();
                                if(((FileMessage) getItem(position - 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId()))
                                    isDifferentUser = false;
                            }
                            else if(getItem(position - 1) instanceof AdminMessage){
                                prevMilli = ((AdminMessage)getItem(position - 1)).getCreatedAt();
                            }
                        }
                    }
                    if(position + 1 < mItemList.size()){
                        if(getItem(position + 1) instanceof UserMessage){
                            nextMilli = ((UserMessage) getItem(position + 1)).getCreatedAt();
                            if(((UserMessage) getItem(position + 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId()))
                                isDifferentNextUser = false;
                        }
                        else if(getItem(position + 1) instanceof FileMessage){
                            nextMilli = ((FileMessage) getItem(position + 1)).getCreatedAt();
                            if(((FileMessage) getItem(position + 1)).getSender().getUserId().contentEquals(fileLink.getSender().getUserId()))
                                isDifferentNextUser = false;
                        }
                        else if(getItem(position + 1) instanceof AdminMessage){
                            nextMilli = ((AdminMessage)getItem(position + 1)).getCreatedAt();
                        }
                    }
                    if (fileLink.getSender().getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                        viewHolder.getView("left_container", View.class).setVisibility(View.GONE);
                        viewHolder.getView("right_container", View.class).setVisibility(View.VISIBLE);
                        Helper.displayUrlImage(viewHolder.getView("right_thumbnail", ImageView.class), fileLink.getSender().getProfileUrl(), false);
                        viewHolder.getView("right_name", TextView.class).setText(fileLink.getSender().getNickname());
                        // Only file types starting with image load a picture; any other file type
                        // shows the public_error drawable instead.
                        if(fileLink.getType().toLowerCase().startsWith("image")){
                            Helper.displayUrlImageWithDefaultResId(viewHolder.getView("right_image", ImageView.class), fileLink.getUrl(), R.drawable.public_error);
                        } else {
                            viewHolder.getView("right_image", ImageView.class).setImageResource(R.drawable.public_error);
                        }
                        viewHolder.getView("right_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, fileLink.getCreatedAt()));
                        if(isDifferentUser == false && Helper.isLessThenMinute(currMilli, prevMilli, 1))
                            viewHolder.getView("space", View.class).setVisibility(View.GONE);
                        else
                            viewHolder.getView("space", View.class).setVisibility(View.VISIBLE);
                        if(isDifferentNextUser == false && Helper.isLessThenMinute(nextMilli, currMilli, 1))
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.INVISIBLE);
                        else {
                            viewHolder.getView("right_time", TextView.class).setVisibility(View.VISIBLE);
                        }


                        // Tapping the picture opens PhotoViewerActivity with the sender's SDK
                        // profile URL and nickname, not the server names from the maps.
                        viewHolder.getView("right_image").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openImage(fileLink.getSender().getProfileUrl(), fileLink.getSender().getNickname(), fileLink.getUrl());
                            }
                        });

                        // A long press on the picture opens the same menu as the row and returns
                        // true, marking the long click as consumed.
                        viewHolder.getView("right_image").setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                actionLongPress(item);
                                return true;
                            }
                        });
                    } else {
                        viewHolder.getView("left_container", View.class).setVisibility(View.VISIBLE);
                        viewHolder.getView("right_container", View.class).setVisibility(View.GONE);
                        String profileUrl = SendBirdChatFragment.getAvatarUrl(fileLink.getSender().getUserId());
                        if(profileUrl == null){
                            profileUrl = fileLink.getSender().getProfileUrl();
                        }

                        Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_thumbnail", ImageView.class), profileUrl, R.drawable.defualt_image_small);
                        if(viewHolder.getView("left_thumbnail", ImageView.class) != null){

                            viewHolder.getView("left_thumbnail", ImageView.class).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if(SendBirdChatAdapter.this.mContext instanceof OpenActivity) {
                                        ((OpenActivity)SendBirdChatAdapter.this.mContext).openUserDialog(fileLink.getSender().getUserId());
                                    }
                                }
                            });
                        }

                        String nickname = SendBirdChatFragment.getName(fileLink.getSender().getUserId());
                        if(nickname == null){
                            nickname = fileLink.getSender().getNickname();
                        }
                        viewHolder.getView("left_name", TextView.class).setText(nickname);

                        if(fileLink.getType().toLowerCase().startsWith("image")){
                            Helper.displayUrlImageWithDefaultResId(viewHolder.getView("left_image", ImageView.class), fileLink.getUrl(), R.drawable.public_error);
                        } else {
                            viewHolder.getView("left_image", ImageView.class).setImageResource(R.drawable.public_error);
                        }
                        viewHolder.getView("left_time", TextView.class).setText(Helper.getDisplayDateTime(mContext, fileLink.getCreatedAt()));
                        if(isDifferentUser == false && Helper.isLessThenMinute(currMilli, prevMilli, 1)) {
                            viewHolder.getView("space_left", View.class).setVisibility(View.GONE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.GONE);
                            viewHolder.getView("left_name", TextView.class).setVisibility(View.GONE);
                        }
                        else {
                            viewHolder.getView("space_left", View.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_thumbnail", ImageView.class).setVisibility(View.VISIBLE);
                            viewHolder.getView("left_name", TextView.class).setVisibility(View.VISIBLE);
                        }
                        if(isDifferentNextUser == false && Helper.isLessThenMinute(nextMilli, currMilli, 1))
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.INVISIBLE);
                        else
                            viewHolder.getView("left_time", TextView.class).setVisibility(View.VISIBLE);


                        viewHolder.getView("left_image").setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openImage(fileLink.getSender().getProfileUrl(), fileLink.getSender().getNickname(), fileLink.getUrl());
                            }
                        });

                        viewHolder.getView("left_image").setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                actionLongPress(item);
                                return true;
                            }
                        });
                    }
                    viewHolder.getView("date", TextView.class).setVisibility(View.GONE);
                    break;
                }
                case TYPE_ADMIN_MESSAGE: {
                    AdminMessage adminMessage = ((AdminMessage)item);

                    String admMsg = adminMessage.getMessage();

                    try {
                        // When an admin message's data contains DEACTIVATED, the text left. is
                        // replaced with the suspended-account string. Any exception, such as
                        // missing data, leaves the text unchanged.
                        if(adminMessage.getData().contains("DEACTIVATED")){

                            admMsg = admMsg.replace("left.", mContext.getString(R.string.admin_msg_suspended));

                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The admin text is rendered as HTML with the single-argument fromHtml on
                    // every version.
                    viewHolder.getView("message", TextView.class).setText(Html.fromHtml(admMsg));
                    break;
                }
            }

            return convertView;
        }


        /**
         * Long-press menu for other users' messages. User messages offer report, block and copy;
         * file messages offer report and block. Own messages, admin messages and unsupported items
         * show nothing.
         */
        private void actionLongPress(final Object item){

            Logger.W(Logger.getTag(), "Event :: LongPressed :: "+item);

            String[] options = null;

            if (item instanceof UserMessage) {
                UserMessage msg = (UserMessage) item;
                // Own messages return before any menu is built, so users cannot report or block
                // themselves here.
                if(msg.getSender().getUserId().contentEquals(SendBird.getCurrentUser().getUserId()))
                    return;
                String blockUser = mContext.getString(R.string.option_block_user_prefix)+" '"+msg.getSender().getNickname()+"'";
                options = new String[]{
                        mContext.getString(R.string.option_report_content),
                        blockUser,
                        mContext.getString(R.string.option_copy_text)
                };
            }
            else if(item instanceof FileMessage) {
                FileMessage fileLink = (FileMessage) item;
                if(fileLink.getSender().getUserId().contentEquals(SendBird.getCurrentUser().getUserId()))
                    return;
                String blockUser = mContext.getString(R.string.option_block_user_prefix)+" '"+fileLink.getSender().getNickname()+"'";
                options = new String[]{
                        mContext.getString(R.string.option_report_content),
                        blockUser
                };
            }
            else
                return;

            // The chosen index maps by position: 0 reports, 1 blocks, anything else copies, and
            // copy exists only for user messages. For a file message, message stays null, so the
            // copy branch does nothing.
            new MaterialDialog.Builder(mContext)
                    .items(options)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            Logger.W(Logger.getTag(), "Event :: Dialog Selection "+which+" :: "+text);

                            String userid = null, username = null, messageid = null, message = null;

                            if(item instanceof UserMessage) {
                                UserMessage msg = (UserMessage) item;

                                userid = msg.getSender().getUserId();
                                username = msg.getSender().getNickname();
                                messageid = String.valueOf(msg.getMessageId());
                                message = msg.getMessage();

                            }
                            else if(item instanceof FileMessage){

                                FileMessage msg = (FileMessage) item;

                                userid = msg.getSender().getUserId();
                                username = msg.getSender().getNickname();
                                messageid = String.valueOf(msg.getMessageId());
                            }


                            // Reports the message as content, with the sender id, this channel's
                            // URL and the message id as a string.
                            if (which == 0) {


                                HashMap data = new HashMap();
                                data.put("sender_id", userid);
                                data.put("channel_url", mChannelUrl);
                                data.put("content_id", messageid);


                                Intent intent = new Intent(mContext, ReportActivity.class);
                                intent.putExtra("EXTRA_TYPE", "content");
                                intent.putExtra("EXTRA_DATA", data);
                                mContext.startActivity(intent);

                            } else if (which == 1) {
                                final String nickname = username;
                                // Blocks through the SDK only, with no app server call, unlike the
                                // profile dialog's block button. An error shows an alert; success
                                // toasts with the nickname when there is one.
                                SendBird.blockUserWithUserId(userid, new SendBird.UserBlockHandler() {
                                    @Override
                                    public void onBlocked(User target, SendBirdException e) {
                                        if (e != null) {    // Error.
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
                                if(message != null && message.length() > 0){
                                    // Before Honeycomb the legacy text ClipboardManager is used;
                                    // later versions set a plain-text ClipData with a fixed label.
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
         * The sender's SDK profile URL and nickname are passed as extras alongside the picture
         * URL.
         */
        private void openImage(String profileUrl, String nickname, String imageUrl){
            Intent intent = new Intent(mContext, PhotoViewerActivity.class);
            intent.putExtra("AVATAR_URL", profileUrl);
            intent.putExtra("USERNAME", nickname);
            intent.putExtra("PICTURE_URL", imageUrl);
            mContext.startActivity(intent);
        }

        /**
         * Per-row cache of child views keyed by strings. It also records the view type the row was
         * built for, which getView compares before reusing a row.
         */
        private class ViewHolder {
            private int type;
            public int getViewType() { return type; }
            public void setViewType(int type) { this.type = type; }

            private Hashtable<String, View> holder = new Hashtable<>();
            public void setView(String k, View v) { holder.put(k, v); }
            public View getView(String k) { return holder.get(k); }
            /**
             * Casts with Class.cast: an absent key gives null, and a view of the wrong class
             * throws ClassCastException. Keys differ by row type; file rows have no left_message,
             * for example.
             */
            public <T> T getView(String k, Class<T> type) { return type.cast(getView(k)); }
        }
    }
}
