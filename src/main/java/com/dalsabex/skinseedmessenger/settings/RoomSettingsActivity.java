/*
 * Shows and edits the settings of one chat channel, group or open, described by a serializable map
 * that the caller passes under ROOM_INFO. onCreate copies that map into fields, and InitUI wires
 * the views and reads the saved favorite, mute, title and cover values from the
 * "PREF_SKINSEED_MESSENGER" preferences. Participants, and for the open-channel host also banned
 * users, are then fetched into the nested UsersAdapter. Network work runs on background threads or
 * SDK callbacks and posts its UI changes through guiThreadHandler, so InitUI must create that
 * handler before any of it starts. Every path that ends the screen goes through exitRoom, which
 * returns a code in the "EXIT_ROOM" extra.
 */
package com.dalsabex.skinseedmessenger.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.report.ReportActivity;
import com.dalsabex.skinseedmessenger.users.CustomUserListActivity;
import com.dalsabex.skinseedmessenger.users.UserListActivity;
import com.dalsabex.skinseedmessenger.utils.BitmapUtils;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.dalsabex.skinseedmessenger.utils.ResolutionUtils;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.OpenChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserListQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class RoomSettingsActivity extends AppCompatActivity {

    /**
     * Keys of the ROOM_INFO map. CHANNEL_TYPE selects the room type, CHANNEL_URL names the
     * channel, the host id, title and description are read only for open channels, and the cover
     * url is read only for group channels.
     */
    public final static String ROOM_INFO = "ROOM_INFO";
    public final static String CHANNEL_URL = "CHANNEL_URL";
    public final static String CHANNEL_TYPE = "CHANNEL_TYPE";
    public final static String CHANNEL_TITLE = "CHANNEL_TITLE";
    public final static String CHANNEL_DESC = "CHANNEL_DESC";
    public final static String CHANNEL_HOST_ID = "CHANNEL_HOST_ID";
    public final static String CHANNEL_COVER_URL = "CHANNEL_COVER_URL";
    /**
     * Static so that the static nested UsersAdapter can read it in getView. It is assigned only
     * when the map holds CHANNEL_TYPE, so a map without that key leaves whatever value an earlier
     * instance in the same process set, or null.
     */
    private static RoomType mRoomType;

    private Context mContext;

    private View mLayoutTop;
    private View mLayoutMiddle;
    private View mLayoutBottom;

    private ImageView mImgRoom;
    private TextView mTxtRoomTitle;
    private TextView mTxtRoomDesc;
    private Button mBtnRoomChangeImage;
    private ImageButton mBtnRoomChangeTitle;
    private ImageButton mBtnRoomChangeDesc;

    private ImageButton mImgFavorite;
    private ImageButton mImgNotification;

    private ListView mListView;

    private LinearLayout mInviteFriend;
    protected Handler guiThreadHandler;
    protected String mChannelUrl;
    /**
     * Ids of every loaded participant, the current user included, rebuilt by parsingItems.
     * inviteFriend passes it as the exclusion list and uses its size to pick the invite mode, so
     * it is only filled once a participant load has finished.
     */
    private ArrayList mParticipantIds;
    /**
     * Avatar urls of every loaded participant except the current user, rebuilt by parsingItems and
     * fed to BitmapUtils.makeTitleImage when a generated cover is chosen.
     */
    private ArrayList mParticipantUrls;
    /**
     * mFooterBlock is a row inside footer. footer itself is the list footer that is detached while
     * ban mode is on and attached again when it ends.
     */
    private View mFooterBlock;
    private View footer;
    private UsersAdapter mAdapter;

    private View mDeleteRoom;
    private View mLeaveRoom;

    private String mChannelTitle;
    private String mChannelDesc;
    private String mChannelHostId;
    private String mChannelCoverUrl;
    /**
     * True only for an open channel whose host id equals the current user's id. InitUI sets it,
     * and onCreate reads it right after InitUI returns to choose how the lists are loaded.
     */
    private boolean mChannelHost;

    /**
     * Paged query over the open channel's banned users, replaced each time loadBannedUser runs
     * with bInit set.
     */
    private UserListQuery mBannedListQuery;
    /**
     * Fetched once by InitBannedUser and null until that fetch succeeds. loadBannedUser treats
     * null as "fetch the channel first".
     */
    private OpenChannel mChannelOpen;

    // Channel type
    private enum RoomType {
        GROUP, OPEN;
    }
    private ProgressDialog mProgressBar;
    /**
     * Set while a participant fetch is running so that loadParticipants drops overlapping calls.
     * It is cleared on the GUI thread when the response arrives, whether the fetch succeeded or
     * failed.
     */
    private boolean bLoading;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_room_settings);

        // The caller must supply ROOM_INFO as a HashMap, because the map is used below without a
        // null check.
        Map<String, Object> map = (HashMap<String, Object>) getIntent().getSerializableExtra(ROOM_INFO);

        // The type text is compared in lower case, so "group" and "GROUP" both select GROUP, and
        // any other value selects OPEN.
        if (map.containsKey(CHANNEL_TYPE)) {
            String type = map.get(CHANNEL_TYPE).toString();
            if (type.toLowerCase().contentEquals("group")) {
                mRoomType = RoomType.GROUP;
            } else {
                mRoomType = RoomType.OPEN;
            }
        }

        if (map.containsKey(CHANNEL_URL)) {
            mChannelUrl = (String) map.get(CHANNEL_URL);
        }

        // The branch runs on mRoomType as it stands after the check above. Open channels take
        // their host id, title and description from the caller. Group channels take only a cover
        // url here, because their title is read later from local preferences.
        if (mRoomType == RoomType.OPEN) {
            mChannelHostId = (String) map.get(CHANNEL_HOST_ID);
            mChannelTitle = (String) map.get(CHANNEL_TITLE);
            mChannelDesc = (String) map.get(CHANNEL_DESC);
        } else {
            mChannelCoverUrl = (String) map.get(CHANNEL_COVER_URL);
        }

        // mContext must be assigned before InitUI, which builds the adapter and the dialogs with
        // it.
        mContext = this;
        InitUI();

        // For the open-channel host the participant list is loaded from InitBannedUser once the
        // channel object is fetched (mChannelHost is set in InitUI); everyone else loads it here.
        if (mRoomType == RoomType.OPEN && mChannelHost) {
            InitBannedUser();
        } else {
            loadParticipants();
        }
    }

    /**
     * Request code of the image chooser, whose result is handled by updateCoverImage.
     * REQUEST_CHANGE_OPERATOR below is the request code used for CustomUserListActivity.
     */
    private static final int REQUEST_PICK_IMAGE = 100;
    private static final int REQUEST_CHANGE_OPERATOR = 200;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != RESULT_OK) {
            // Nothing
        } else {
            // A picked image must come back with a data uri. A result without one falls through to
            // the other checks and does nothing.
            if (requestCode == REQUEST_PICK_IMAGE && intent != null && intent.getData() != null) {
                Uri imageUri = intent.getData();
                updateCoverImage(imageUri);
            } else if (requestCode == REQUEST_CHANGE_OPERATOR) {
                exitRoom("LEAVE");
            } else if (requestCode == Constants.RESULT_CODE_INVITE_FRIEND) {
                // The invite screen returns the chosen ids under "user_ids". The intent is used
                // without a null check here, so an OK result must carry one.
                List userIds = (List) intent.getSerializableExtra("user_ids");
                invite(userIds);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mRoomType == RoomType.OPEN) {
            getMenuInflater().inflate(R.menu.menu_room_settings, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_ban) {
            // The mode is read from the item's current title. A title equal to the action_ban
            // string means ban mode is being entered, and the title is flipped so that the next
            // tap leaves it.
            String title = item.getTitle().toString();
            boolean bBanMode = title.contentEquals(getString(R.string.action_ban));
            if (bBanMode) {
                item.setTitle(R.string.action_done);
            } else {
                item.setTitle(R.string.action_ban);
            }

            if (bBanMode) {
                // Entering ban mode slides the middle layout up by the top layout's height and
                // hides the top at the end. It also slides the bottom layout down out of view and
                // removes the footer, so that only participant rows remain and can be banned.
                Logger.W(Logger.getTag(), "00:::::: " + mListView.getY());
                animationWithView(mLayoutMiddle,
                        0,
                        -mLayoutTop.getHeight(),
                        false,
                        mLayoutTop);

                animationWithView(mLayoutBottom,
                        0,
                        mLayoutBottom.getHeight(),
                        false,
                        null);

                mListView.removeFooterView(footer);
            } else {
                // Leaving ban mode runs the same slides in reverse and adds the footer back.
                animationWithView(mLayoutMiddle,
                        -mLayoutTop.getHeight(),
                        0,
                        true,
                        mLayoutTop);

                animationWithView(mLayoutBottom,
                        mLayoutBottom.getHeight(),
                        0,
                        true,
                        null);

                mListView.addFooterView(footer);
            }

            // In ban mode the adapter counts only participant rows, so the banned rows disappear
            // from the list until ban mode is turned off.
            mAdapter.setBanMode(bBanMode);
            mAdapter.notifyDataSetChanged();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Slides view vertically from `from` to `to` pixels over 200 ms. When actionView is given it
     * is shown at the start and ends VISIBLE or GONE according to isShow. When the middle layout
     * has slid up by exactly the top layout's height, making the top GONE lets the layout pass put
     * the middle layout at the position where the animation ended.
     */
    private void animationWithView(View view, int from, int to,
                                   final boolean isShow, final View actionView) {
        Animation animation = new TranslateAnimation(0,
                0,
                from,
                to);

        // Without an actionView, nothing in the layout changes at the end, so fillAfter decides
        // whether the view keeps its end offset. It is kept only when isShow is true.
        if (actionView == null) {
            animation.setFillAfter(isShow);
        }

        animation.setDuration(200);       // ms
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (actionView != null) {
                    actionView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (actionView != null) {
                    if (isShow) {
                        actionView.setVisibility(View.VISIBLE);
                    } else {
                        actionView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing
            }
        });

        view.startAnimation(animation);
    }

    /**
     * Stores a picked picture as the group cover on the device only. The uri is resolved to a file
     * path, the file is decoded, and images larger than 128 pixels on either side are resized and
     * saved again. The resulting path is kept under "CHANNEL_IMAGES:" plus the channel url, the
     * same key that InitUI reads back.
     */
    private void updateCoverImage(Uri imageUri) {
        Map<String, Object> map = Helper.getFileInfo(mContext, imageUri);
        // A null info map from Helper.getFileInfo gives a null path, which is reported below as a
        // failure because no bitmap is decoded.
        String filePath = map == null ? null : (String) map.get("path");
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        // Limit Cover..
        if (bitmap == null) {
            filePath = null;
        } else if (bitmap.getWidth() > 128 || bitmap.getHeight() > 128) {
            bitmap = BitmapUtils.getResizedBitmap(bitmap, 128, 128);
            byte[] bytes = BitmapUtils.convertBitmapToBytesLoseless(bitmap);
            // The md5 of the resized bitmap's bytes names the saved file, so the same resized
            // picture is always written under the same file name.
            String hashFilename = Md5Utils.md5(bytes);
            filePath = BitmapUtils.saveBitmapInFiles(mContext, "Avatar", hashFilename, bitmap, false);
        }

        // A null path means the picture could not be read or the resized copy could not be saved;
        // nothing is stored and the old cover stays.
        if (filePath == null) {
            Toast.makeText(mContext, getString(R.string.error_change_cover_image), Toast.LENGTH_LONG).show();
        } else {
            // The value stored here is a local file path. The generated-cover option stores an
            // uploaded url under the same key, and both are shown through Helper.displayUrlImage.
            SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
            SPHelper.putValueToPreference(prefs, "CHANNEL_IMAGES:" + mChannelUrl, filePath);
            mImgRoom.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        // The exit transition mirrors the one set in onCreate.
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        // Drops any UI updates that network callbacks have posted but that have not run yet, so
        // they do not touch views after the screen is finished.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }

        super.onDestroy();
    }

    private void InitUI() {
        // A Handler created here on the main thread posts to the main looper. Every background
        // callback in this class reaches the views through it.
        guiThreadHandler = new Handler();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mLayoutTop = findViewById(R.id.layout_top);
        mLayoutBottom = findViewById(R.id.layout_bottom);
        mLayoutMiddle = findViewById(R.id.layout_middle);

        // Open channels show no cover image (it is hidden further down), so their top area is
        // fixed at 110 dp converted to pixels.
        if (mRoomType == RoomType.OPEN) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayoutTop.getLayoutParams();
            params.height = ResolutionUtils.dpToPx(110);
            mLayoutTop.setLayoutParams(params);
        }

        mImgRoom = (ImageView) findViewById(R.id.img_room_thumbnail);
        mTxtRoomTitle = (TextView) findViewById(R.id.txt_room_title);
        mBtnRoomChangeImage = (Button) findViewById(R.id.btn_room_thumbnail);
        mBtnRoomChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenChangeRoomImageDialog();
            }
        });

        // The cover and title edit buttons start hidden. Group channels show them after the
        // participant load and the distinct check, and the open-channel host gets the title button
        // in the OPEN branch below.
        mBtnRoomChangeImage.setVisibility(View.GONE);

        mBtnRoomChangeTitle = (ImageButton) findViewById(R.id.btn_room_title);
        mBtnRoomChangeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenChangeRoomTitleDialog(true);
            }
        });

        mBtnRoomChangeTitle.setVisibility(View.GONE);

        mTxtRoomDesc = (TextView) findViewById(R.id.txt_room_desc);
        mBtnRoomChangeDesc = (ImageButton) findViewById(R.id.btn_room_desc);
        mBtnRoomChangeDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenChangeRoomTitleDialog(false);
            }
        });

        ((RelativeLayout) mBtnRoomChangeDesc.getParent()).setVisibility(View.GONE);

        mImgFavorite = (ImageButton) findViewById(R.id.img_favorite);
        mImgNotification = (ImageButton) findViewById(R.id.img_notification);
        mImgFavorite.setOnClickListener(mFavoriteClicked);
        mImgNotification.setOnClickListener(mNotificationClicked);

        mListView = (ListView) findViewById(R.id.list_member);
        mAdapter = new UsersAdapter(mContext);
        // Only open channels carry a host id. The adapter uses it to colour the host's row and
        // show the host label.
        if (mChannelHostId != null) {
            mAdapter.setChannelHostId(mChannelHostId);
        }

        footer = getLayoutInflater().inflate(R.layout.list_footer_room_settings, null, false);
        mFooterBlock = footer.findViewById(R.id.footer_block);
        // The block row stays hidden until a group with two members, or a distinct group, is
        // detected in updateComponentWithParticipants.
        mFooterBlock.setVisibility(View.GONE);
        mFooterBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Look for participants.. except me
                String userId = null;
                // Takes the first participant row whose id is not the current user's. In a
                // two-member room this is the other member, who is then blocked, removed from
                // friends, and the channel is hidden.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getItem(i) instanceof HashMap) {
                        HashMap map = (HashMap) mAdapter.getItem(i);
                        if (map.get("userid") instanceof String) {
                            String uid = (String) map.get("userid");
                            if (!uid.contentEquals(SendBird.getCurrentUser().getUserId())) {
                                userId = uid;
                                break;
                            }
                        }
                    }
                }

                if (userId != null) {
                    blockUserWithId(userId, true);
                }
            }
        });

        View footer_report = footer.findViewById(R.id.footer_report);
        // The report entry is looked up on the footer and may be missing from it, hence the null
        // check. It opens the report screen with type "channel" and the channel url.
        if (footer_report != null) {
            footer_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mChannelUrl != null) {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("channel_url", mChannelUrl);
                        Intent reportIntent = new Intent(mContext, ReportActivity.class);
                        reportIntent.putExtra("EXTRA_TYPE", "channel");
                        reportIntent.putExtra("EXTRA_DATA", data);
                        mContext.startActivity(reportIntent);
                    }
                }
            });
        }

        // For group channels leaving only confirms and returns the LEAVE code. An open-channel
        // host with other people still listed must first pick a new operator, and everyone else
        // confirms and leaves.
        mLeaveRoom = findViewById(R.id.footer_leave);
        mLeaveRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRoomType == RoomType.GROUP) {
                    new MaterialDialog.Builder(mContext)
                            .title(R.string.action_leave)
                            .content(R.string.dialog_open_channel_leave)
                            .positiveColorRes(R.color.warm_pink)
                            .positiveText(R.string.dialog_leave)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    exitRoom("LEAVE");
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
                } else {
                    if (checkOperator()) {
                        OpenChangeOperatorDialog();
                    } else {
                        new MaterialDialog.Builder(mContext)
                                .title(R.string.action_leave)
                                .content(R.string.dialog_open_channel_leave)
                                .positiveColorRes(R.color.warm_pink)
                                .positiveText(R.string.dialog_leave)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        exitRoom("LEAVE");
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
                }
            }
        });

        // Hidden at first. Open channels show it in the OPEN branch below, and groups show it
        // after their participants load, unless the group is distinct or has two members.
        mLeaveRoom.setVisibility(View.GONE);

        mDeleteRoom = findViewById(R.id.footer_delete);
        mDeleteRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only for the host. Group channels have no host id, so for them this does
                // nothing, and the button is hidden in the group branch anyway.
                if (mChannelHostId != null) {
                    if (SendBird.getCurrentUser().getUserId().equals(mChannelHostId)) {
                        openDeleteDialog();
                    }
                }
            }
        });

        mListView.addFooterView(footer);
        mListView.setAdapter(mAdapter);
        // Tapping another participant opens their profile dialog. Rows holding banned User objects
        // are not maps and are ignored, and so is the current user's own row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mAdapter.getItem(position) instanceof HashMap) {
                    HashMap map = (HashMap) mAdapter.getItem(position);
                    if (!map.get("userid").toString().contentEquals(SendBird.getCurrentUser().getUserId())) {
                        OpenUserInfoDialog(map);
                    }
                }
            }
        });

        mInviteFriend = (LinearLayout) findViewById(R.id.btn_invite);
        mInviteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriend();
            }
        });

        SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
        // The favorite button is selected when the channel url is in the FAVORITE_CHANNELS
        // preference array.
        boolean isFavoriteChannel = SPHelper.getValueExistFromPreferenceArray(prefs, "FAVORITE_CHANNELS", mChannelUrl);
        mImgFavorite.setSelected(isFavoriteChannel);

        boolean isMuteChannel = SPHelper.getValueExistFromPreferenceArray(prefs, "MUTE_CHANNELS", mChannelUrl);
        // Selected on the notification button means notifications are on, which is the opposite of
        // the url being listed in MUTE_CHANNELS.
        mImgNotification.setSelected(!isMuteChannel);

        if (mRoomType == RoomType.OPEN) {
            mImgRoom.setVisibility(View.GONE);
            mFooterBlock.setVisibility(View.GONE);
            mInviteFriend.setVisibility(View.GONE);
            ((RelativeLayout)mBtnRoomChangeDesc.getParent()).setVisibility(View.VISIBLE);

            // Only the host gets the title and description edit buttons. Other members see the
            // text only.
            if (mChannelHostId != null && mChannelHostId.equals(SendBird.getCurrentUser().getUserId())) {
                mBtnRoomChangeTitle.setVisibility(View.VISIBLE);
                mBtnRoomChangeDesc.setVisibility(View.VISIBLE);
            } else {
                mBtnRoomChangeTitle.setVisibility(View.GONE);
                mBtnRoomChangeDesc.setVisibility(View.GONE);
            }

            mTxtRoomTitle.setText(mChannelTitle);

            // A null or empty description shows the room_setting_empty_desc placeholder text
            // instead.
            if (mChannelDesc == null || mChannelDesc.length() == 0) {
                mTxtRoomDesc.setText(getString(R.string.room_setting_empty_desc));
            } else {
                mTxtRoomDesc.setText(mChannelDesc);
            }

            // Computed here because onCreate decides between InitBannedUser and loadParticipants
            // from this flag as soon as InitUI returns.
            mChannelHost = false;
            if (mChannelHostId != null) {
                if (SendBird.getCurrentUser() != null &&
                        SendBird.getCurrentUser().getUserId().contentEquals(mChannelHostId)) {
                    mChannelHost = true;
                }
            }

            Logger.W(Logger.getTag(), "OpenChannel Host : " + mChannelHost);

            // Only the host may delete an open channel. The leave entry is shown to everyone in an
            // open channel.
            if (!mChannelHost) {
                mDeleteRoom.setVisibility(View.GONE);
            }

            mLeaveRoom.setVisibility(View.VISIBLE);
        } else {
            // Group titles are stored only on this device. Leaving the text empty lets
            // updateComponentWithParticipants fill it with member names later.
            Object titleProps = SPHelper.getValueFromPreference(prefs, "CHANNEL_TITLES:" + mChannelUrl);
            if (titleProps != null && titleProps instanceof String) {
                mTxtRoomTitle.setText(titleProps.toString());
            } else {
                mTxtRoomTitle.setText("");
            }

            Object imageProps = SPHelper.getValueFromPreference(prefs, "CHANNEL_IMAGES:" + mChannelUrl);
            // Cover priority is the saved local value first, then the url given by the caller,
            // then a progress placeholder. The selected flag marks the placeholder, and
            // updateComponentWithParticipants replaces a selected image with a cover built from
            // the members.
            if (imageProps == null) {
                // No image.. Display provided url..
                if (mChannelCoverUrl != null) {
                    Helper.displayUrlImage(mImgRoom, mChannelCoverUrl);
                    mImgRoom.setSelected(false);
                } else {
                    mImgRoom.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.progress_animation));
                    mImgRoom.setSelected(true);
                }
            } else {
                String imageUrl = (String) imageProps;
                Helper.displayUrlImage(mImgRoom, imageUrl);
                mImgRoom.setSelected(false);
            }

            // Group channels are never deleted from this screen.
            mDeleteRoom.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the current user is the host and the adapter holds more than one row. For
     * example, host plus one other gives a count of 2 and forces an operator handover, while a
     * host alone gives 1 and leaves directly. Outside ban mode the count also includes banned
     * rows.
     */
    private boolean checkOperator() {
        if (mChannelHostId != null) {
            if (mChannelHostId.contentEquals(SendBird.getCurrentUser().getUserId())) {
                if (mAdapter.getCount() > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Confirmation step before deleteOpenChannel, which runs only when the positive button is
     * chosen.
     */
    private void openDeleteDialog() {
        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.action_leave))
                .content(getString(R.string.dialog_open_channel_delete))
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.action_delete)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteOpenChannel();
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
     * Asks the server to delete the channel on a background thread, then posts the outcome to the
     * GUI thread. Failure shows the server's JSON error, and success toasts and finishes with the
     * DELETE code.
     */
    private void deleteOpenChannel() {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().deleteChannelWithUrl(mChannelUrl, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    Toast.makeText(mContext, getString(R.string.room_delete), Toast.LENGTH_SHORT).show();
                                    exitRoom("DELETE");
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    /**
     * The new-operator picker receives every row the adapter currently holds as EXTRA_LIST. An OK
     * result is handled in onActivityResult, where this user then leaves.
     */
    private void OpenChangeOperatorDialog() {
        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.dialog_change_operator_title))
                .content(getString(R.string.dialog_change_operator_content))
                .negativeColorRes(R.color.slate)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ArrayList list = new ArrayList<>();
                        // Outside ban mode getCount includes banned users, so they are part of the
                        // list handed to the picker as well.
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            list.add(mAdapter.getItem(i));
                        }

                        Logger.W(Logger.getTag(), "Custom User :: " + list);
                        Intent intent = new Intent(mContext, CustomUserListActivity.class);
                        intent.putExtra("EXTRA_TITLE", getString(R.string.dialog_change_operator_title));
                        intent.putExtra("EXTRA_LIST", list);
                        intent.putExtra("EXTRA_CHANNEL_URL", mChannelUrl);
                        startActivityForResult(intent, REQUEST_CHANGE_OPERATOR);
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
     * Opens the user list in invite mode. INVITE is 1 when exactly two participants are loaded and
     * 2 otherwise, for example a three-person group sends 2. Existing members are passed as
     * EXCEPT_IDS so they are not offered.
     */
    private void inviteFriend() {
        Intent intent = new Intent(mContext, UserListActivity.class);
        intent.putExtra("VIEW_TYPE", 1);
        intent.putExtra("ADD_FRIEND", 0);
        intent.putExtra("INVITE", mParticipantIds.size() == 2 ? 1 : 2);
        intent.putExtra("EXCEPT_IDS", mParticipantIds);
        startActivityForResult(intent, Constants.RESULT_CODE_INVITE_FRIEND);
    }

    /**
     * A null or empty selection is ignored. Otherwise the group channel is fetched, the ids are
     * invited, and on success the participant list is reloaded. Errors from either step are
     * toasted as "code:message".
     */
    private void invite(final List userIds) {
        if (userIds == null || userIds.size() == 0) {
            // Nothing
        } else {
            GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                    if (e != null) {
                        Toast.makeText(mContext, e.getCode() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    groupChannel.inviteWithUserIds(userIds, new GroupChannel.GroupChannelInviteHandler() {
                        @Override
                        public void onResult(SendBirdException e) {
                            if (e != null) {
                                Toast.makeText(mContext, e.getCode() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                loadParticipants();
                                Toast.makeText(mContext, getString(R.string.toast_user_invited), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Hides the group channel through the SDK and then finishes with the HIDE code. Errors are
     * only logged and leave the screen open. It runs after blocking the other member of a
     * two-person room.
     */
    private void hideChannel() {
        if (mChannelUrl == null) {
            Logger.W(Logger.getTag(), "Channel URL is Null");
        } else {
            GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(GroupChannel groupChannel, SendBirdException e) {
                    if (e != null) {
                        Logger.W(Logger.getTag(), "Error on hide channel.." + e.getMessage());
                        return;
                    }
                    groupChannel.hide(new GroupChannel.GroupChannelHideHandler() {
                        @Override
                        public void onResult(final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        Logger.W(Logger.getTag(), "Error on hide channel.." + e.getMessage());
                                    } else {
                                        exitRoom("HIDE");
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Blocks the user in the SDK, then removes them from friends on the server, then hides the
     * channel. isFriend is only written to the log. Progress is hidden after the SDK step and
     * again after the server step.
     */
    private void blockUserWithId(final String userId, final boolean isFriend) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                    @Override
                    public void onBlocked(User user, final SendBirdException e) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                if (e != null) {
                                    UIUtils.MakeAlert(mContext, e.getMessage());
                                } else {
                                    Logger.W(Logger.getTag(), "Block..... and remove from friend :: " +
                                            isFriend + " :: " + userId);

                                    NetworkManager.getInstance().removeFriendWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if (!bSuccess) {
                                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                    } else {
                                                        Toast.makeText(mContext, getString(R.string.toast_user_blocked), Toast.LENGTH_SHORT).show();
                                                        hideChannel();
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
        }.start();
    }

    /**
     * Reuses the launching intent, so the caller gets its own extras back plus EXIT_ROOM. The
     * codes set in this class are LEAVE, DELETE, HIDE and NEW_CHAT.
     */
    @SuppressWarnings("unchecked")
    private void exitRoom(String result) {
        Intent intent = getIntent();
        intent.putExtra("EXIT_ROOM", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Offers two ways to change the group cover. Choice 0 opens an image chooser, whose result
     * goes to updateCoverImage. Choice 1 builds a picture from the other members' avatars, uploads
     * it, and stores the returned url as the cover.
     */
    private void OpenChangeRoomImageDialog() {
        new MaterialDialog.Builder(mContext)
                .title(R.string.dialog_change_cover)
                .items(R.array.dialog_change_room_image_array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence s) {
                        if (position == 0) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_PICK_IMAGE);

                        } else if (position == 1) {
                            // For update Cover Image..
                            final Bitmap image = BitmapUtils.makeTitleImage(mParticipantUrls);

                            byte[] bytes = BitmapUtils.convertBitmapToBytesLoseless(image);
                            final String hashFilename = Md5Utils.md5(bytes);

                            showProgress();
                            new Thread() {
                                @Override
                                public void run() {
                                    // The file is always written as "temp.png" in the disk cache,
                                    // and the md5 computed above is passed to the upload as the
                                    // name.
                                    final String filePath = BitmapUtils.saveBitmapInDiskCache(mContext, "Cover", "temp.png", image);
                                    NetworkManager.getInstance().uploadImage(filePath, hashFilename, new NetworkManager.OnCompleteListener() {
                                        @Override
                                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                            // The failure branch runs directly in the upload
                                            // callback. hideProgress posts itself to the GUI
                                            // thread, so it may be called from there.
                                            if (!bSuccess) {
                                                hideProgress();
                                                UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                            } else {
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            hideProgress();
                                                            Map<String, Object> map = JsonHelper.toMap((JSONObject) result);
                                                            // Only a response map with a "RESULT" entry changes
                                                            // the cover. That url is shown and saved under the
                                                            // same per-channel key used for picked images.
                                                            if (map.containsKey("RESULT")) {
                                                                final String url = map.get("RESULT").toString();

                                                                SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                                                                Helper.displayUrlImage(mImgRoom, url);
                                                                SPHelper.putValueToPreference(prefs, "CHANNEL_IMAGES:" + mChannelUrl, url);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            hideProgress();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }.start();
                        }

                        // The list dialog closes for either choice, while the chooser or the
                        // upload carries on.
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Edits the title when isTitle is true and the description otherwise. The current text is
     * given as the input hint, not as prefilled text. Titles allow up to 20 characters in a group
     * and 30 in an open channel, and descriptions allow up to 50.
     */
    private void OpenChangeRoomTitleDialog(final boolean isTitle) {
        String dialogTitle = getString(R.string.dialog_title_edit_room_title);
        String hintMessage = mTxtRoomTitle.getText().toString();

        if (!isTitle) {
            dialogTitle = getString(R.string.dialog_title_edit_room_desc);
            hintMessage = mTxtRoomDesc.getText().toString();
        }

        new MaterialDialog.Builder(mContext)
                .title(dialogTitle)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(0, isTitle ? (mRoomType == RoomType.GROUP ? 20 : 30) : 50)
                .input(hintMessage, null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String value = input.toString();
                        // An empty input is dropped, so a title or description can never be
                        // cleared to nothing from here.
                        if (value.length() == 0) {
                            // No title is invalid..
                        } else {
                            updateValue(value, isTitle);
                        }
                    }
                })
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .show();
    }

    /**
     * Group channels keep the value only as a local title under "CHANNEL_TITLES:" plus the url,
     * and isTitle is not consulted for them. Open channels send either "title" or "desc" with the
     * channel url to the server and update the text only after success.
     */
    private void updateValue(final String value, final boolean isTitle) {
        Logger.W(Logger.getTag(), "Update value : " + value);
        if (value.length() == 0) {
            // No title is invalid..
        } else {
            if (mRoomType == RoomType.GROUP) {
                SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                SPHelper.putValueToPreference(prefs, "CHANNEL_TITLES:" + mChannelUrl, value);
                mTxtRoomTitle.setText(value);
            } else {
                // Send Update..
                final HashMap params = new HashMap<>();
                if (isTitle) {
                    params.put("title", value);
                } else {
                    params.put("desc", value);
                }

                params.put("channel_url", mChannelUrl);

                showProgress();
                new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().updateChannelWithParameters(params, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        if (!bSuccess) {
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        } else {
                                            if (isTitle) {
                                                mTxtRoomTitle.setText(value);
                                            } else {
                                                mTxtRoomDesc.setText(value);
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
    }

    /**
     * Shows a profile dialog for a participant map taken from the list. Missing info, a map
     * without "userid", or the current user's own id shows nothing. The map must also hold
     * "username" and an "avatar" map with "url", which are used here without checks.
     */
    @SuppressWarnings("deprecation")
    private void OpenUserInfoDialog(final HashMap info) {
        if (info == null) {
            return;
        }

        if (!info.containsKey("userid")) {
            return;
        }

        String userid = info.get("userid").toString();
        if (!userid.contentEquals(SendBird.getCurrentUser().getUserId())) {
            final Dialog dialog = new Dialog(mContext);
            // The title feature must be requested before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_user_info, null));

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The dialog window is fixed at 255 by 270 dp, converted to pixels.
            wlp.width = ResolutionUtils.dpToPx(255);
            wlp.height = ResolutionUtils.dpToPx(270);

            window.setAttributes(wlp);
            dialog.setCancelable(true);

            Logger.W(Logger.getTag(), "Info : " + info);

            final ImageView imageProfile = (ImageView) dialog.findViewById(R.id.img_profile);
            TextView textUsername = (TextView) dialog.findViewById(R.id.txt_username);
            ImageButton imageFavorite = (ImageButton) dialog.findViewById(R.id.img_favorite);
            ImageButton imageLink = (ImageButton) dialog.findViewById(R.id.img_link);
            LinearLayout chat = (LinearLayout) dialog.findViewById(R.id.btn_chat);
            LinearLayout add = (LinearLayout) dialog.findViewById(R.id.btn_add);
            LinearLayout block = (LinearLayout) dialog.findViewById(R.id.btn_block);
            LinearLayout report = (LinearLayout) dialog.findViewById(R.id.btn_report);

            Helper.displayUrlImage(imageProfile, ((Map<String, Object>) info.get("avatar")).get("url").toString());

            textUsername.setText(info.get("username").toString());

            boolean isFavorite = false;
            if (info.containsKey("favorited")) {
                // The optional flags "favorited", "friend" and "blocked" default to false when
                // absent.
                isFavorite = (boolean) info.get("favorited");
            }

            imageFavorite.setSelected(isFavorite);
            // The tag carries the current favorite state to the click handler, which passes it to
            // favoriteWithId.
            imageFavorite.setTag(isFavorite);

            boolean isFriend = false;
            if (info.containsKey("friend")) {
                isFriend = (boolean) info.get("friend");
            }

            // Friends get a chat button, and non-friends get an add button instead.
            if (isFriend) {
                chat.setVisibility(View.VISIBLE);
                add.setVisibility(View.GONE);
            } else {
                chat.setVisibility(View.GONE);
                add.setVisibility(View.VISIBLE);
            }

            boolean isBlocked = false;
            if (info.containsKey("blocked")) {
                isBlocked = (boolean) info.get("blocked");
            }

            // The tag is set to the opposite state because blockButtonUpdate flips it back while
            // styling. For example, blocked=true sets the tag to false, the update then shows
            // "unblock" and leaves the tag true, which matches the blocked state.
            block.setTag(!isBlocked);
            blockButtonUpdate(block);

            // One listener serves every button in the dialog and dispatches on the clicked view's
            // id.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.btn_chat) {
                        Logger.W(Logger.getTag(), "Clicked chat");
                        dialog.dismiss();
                        newChatWithId(info.get("userid").toString());
                    } else if (id == R.id.btn_add) {
                        String userId = info.get("userid").toString();
                        addFriendWithUserId(userId, dialog);
                    } else if (id == R.id.btn_block) {
                        boolean isBlocked = (boolean) v.getTag();
                        // The tag is the current blocked state. true asks the overload to unblock,
                        // and false asks it to block.
                        blockUserWithId(isBlocked, info.get("userid").toString(), v);
                    } else if (id == R.id.btn_report) {
                        String userId = info.get("userid").toString();
                        reportUserWithId(userId);
                    } else if (id == R.id.img_favorite) {
                        boolean isFavorite = (boolean) v.getTag();
                        favoriteWithId(isFavorite, info.get("userid").toString(), v);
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
    }

    /**
     * Public because UsersAdapter rows call it with a null dialog. On success it sets
     * Constants.NEED_REFRESH_FRIEND, and with a dialog it swaps the add button for chat and shows
     * the favorite button.
     */
    public void addFriendWithUserId(final String userId, final Dialog dialog) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                HashMap params = new HashMap<>();
                params.put("userid", userId);
                NetworkManager.getInstance().addFriendWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    Constants.NEED_REFRESH_FRIEND = true;
                                    Toast.makeText(mContext, getString(R.string.added_friend_short), Toast.LENGTH_SHORT).show();
                                    // A participant row passes no dialog: its list is reloaded.
                                    if (dialog == null) {
                                        loadParticipants();
                                        return;
                                    }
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
     * The true flag asks the SDK for a distinct channel with that single user. On success the chat
     * opens and this screen finishes with NEW_CHAT, and on error an alert shows the SDK message.
     */
    private void newChatWithId(String userId) {
        ArrayList<String> ids = new ArrayList<>();
        ids.add(userId);

        GroupChannel.createChannelWithUserIds(ids, true, new GroupChannel.GroupChannelCreateHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            UIUtils.MakeAlert(mContext, e.getMessage());
                        } else {
                            Logger.W(Logger.getTag(), "channel.. created.." + groupChannel.getUrl());

                            Intent intent = new Intent(mContext, ChatActivity.class);
                            intent.putExtra("channel_url", groupChannel.getUrl());
                            startActivity(intent);

                            exitRoom("NEW_CHAT");
                        }
                    }
                });
            }
        });
    }

    /**
     * A null id does nothing. Otherwise the report screen opens with type "user" and the id.
     */
    private void reportUserWithId(String userId) {
        if (userId != null) {
            HashMap<String, String> data = new HashMap<>();
            data.put("user_id", userId);
            Intent reportIntent = new Intent(mContext, ReportActivity.class);
            reportIntent.putExtra("EXTRA_TYPE", "user");
            reportIntent.putExtra("EXTRA_DATA", data);
            startActivity(reportIntent);
        }
    }

    /**
     * isFavorited is the state before the tap. false sends a favorite request and true sends an
     * unfavorite request. On success the button's selected state and tag flip to the new state,
     * for example false becomes true, and participants reload so the star on the row follows.
     */
    private void favoriteWithId(final boolean isFavorited, final String userId, final View button) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                if (!isFavorited) {
                    NetworkManager.getInstance().setFriendFavoriteWithUserId(userId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!bSuccess) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                    } else {
                                        Toast.makeText(mContext, getString(R.string.toast_user_favorited), Toast.LENGTH_SHORT).show();
                                        button.setSelected(!isFavorited);
                                        button.setTag(isFavorited ? false : true);
                                        loadParticipants();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    NetworkManager.getInstance().setFriendUnfavoriteWithUserId(userId, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (!bSuccess) {
                                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                    } else {
                                        Toast.makeText(mContext, getString(R.string.toast_user_unfavorited), Toast.LENGTH_SHORT).show();
                                        button.setSelected(!isFavorited);
                                        button.setTag(isFavorited ? false : true);
                                        loadParticipants();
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
     * Looks for the three listed packages in order and uses the first one installed. A profile
     * intent is sent with action "<package>.PROFILE" and the user extras. If nothing answers that
     * action, the old-version dialog names that package, and if no package is installed a generic
     * dialog with no package is shown.
     */
    private void openSkinseed(String userid, String username) {
        String[] packages = {
                "com.dalsabex.skinseed",
                "com.dalsabex.skinseedforamazonfree",
                "com.dalsabex.skinseedforamazon.underground" };

        String activity = null;
        for (String eachPackage : packages) {
            if (Application.isPackageExisted(mContext, eachPackage)) {
                activity = eachPackage;
                break;
            }
        }

        if (activity != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(activity + ".PROFILE");
                intent.putExtra("EXTRA_USER_ID", userid);
                intent.putExtra("EXTRA_USER_NAME", username);

                intent.putExtra("EXTRA_VIEW_TYPE", "VIEW_TYPE_PROFILE");
                // The intent carries an explicit MIME type in addition to the action.
                intent.setType("application/skinseed");
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
                showNotFoundActivityDialog(true, activity);
            }
        } else {
            showNotFoundActivityDialog(false, null);
        }
    }

    /**
     * bOldVersion only switches the message text. Confirming passes packageName, which may be
     * null, on to openMarket.
     */
    private void showNotFoundActivityDialog(boolean bOldVersion, final String packageName) {
        String message = getString(R.string.dialog_not_found_skinseed);
        if (bOldVersion) {
            message = getString(R.string.dialog_old_version_skinseed);
        }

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
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * A null name falls back to the first listed package. Names containing "underground" open
     * nothing. Names containing "amazon" try the amzn: store scheme and fall back to a web page,
     * and all others try the market: scheme and fall back to a web page.
     */
    private void openMarket(String packageName) {
        String appPackageName = "com.dalsabex.skinseed";
        if (packageName != null) {
            appPackageName = packageName;
        }

        if (!appPackageName.contains("underground")) {
            if (appPackageName.contains("amazon")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName)));
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        }
    }

    /**
     * Two steps, first in the SDK and then on the server, both posted back to the GUI thread. On
     * full success the dialog button is toggled through blockButtonUpdate and participants reload.
     * In the unblock path progress is hidden on error or at the end, and in the block path it is
     * hidden after each step.
     */
    private void blockUserWithId(final boolean isBlocked, final String userId, final View button) {
        showProgress();
        new Thread() {
            @Override
            public void run() {
                if (isBlocked) {
                    SendBird.unblockUserWithUserId(userId, new SendBird.UserUnblockHandler() {
                        @Override
                        public void onUnblocked(final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        hideProgress();
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                    } else {
                                        NetworkManager.getInstance().setFriendUnblockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                            @Override
                                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgress();
                                                        if (!bSuccess) {
                                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                        } else {
                                                            Toast.makeText(mContext, getString(R.string.toast_user_unblocked), Toast.LENGTH_SHORT).show();
                                                            blockButtonUpdate(button);
                                                            loadParticipants();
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
                    SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
                        @Override
                        public void onBlocked(User user, final SendBirdException e) {
                            guiThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if (e != null) {
                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                    } else {
                                        NetworkManager.getInstance().setFriendBlockWithUserId(userId, new NetworkManager.OnCompleteListener() {
                                            @Override
                                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                                guiThreadHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideProgress();
                                                        if (!bSuccess) {
                                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                                        } else {
                                                            Toast.makeText(mContext, getString(R.string.toast_user_blocked), Toast.LENGTH_SHORT).show();
                                                            blockButtonUpdate(button);
                                                            loadParticipants();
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
     * Reads the tag as the state before the action and styles for the state after it. For example,
     * after a block succeeds, tag false turns the children selected, sets the label to "unblock",
     * and stores true.
     */
    private void blockButtonUpdate(View button) {
        LinearLayout layout = (LinearLayout) button;
        boolean isBlocked = (boolean) button.getTag();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            view.setSelected(!isBlocked);
            if (view instanceof TextView) {
                if (!isBlocked) {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_unblock));
                } else {
                    ((TextView) view).setText(getString(R.string.dialog_btn_txt_block));
                }
            }
        }

        button.setTag(isBlocked ? false : true);
    }

    /**
     * Favorite status for the channel lives only in preferences. Adding passes a one-element list
     * under FAVORITE_CHANNELS, and removing deletes the url by value. The selection flips after
     * either change.
     */
    private View.OnClickListener mFavoriteClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
            if (!v.isSelected()) {
                ArrayList list = new ArrayList<>();
                list.add(mChannelUrl);
                SPHelper.putValueToPreference(prefs, "FAVORITE_CHANNELS", list);
            } else {
                SPHelper.removeValueFromPreferenceArray(prefs, "FAVORITE_CHANNELS", mChannelUrl);
            }

            v.setSelected(!v.isSelected());
        }
    };

    /**
     * Group channels first change the push setting in the SDK and update MUTE_CHANNELS only after
     * it succeeds. Open channels change only the local list. For example, tapping while on sends
     * push off, adds the url to MUTE_CHANNELS, and unselects the button.
     */
    private View.OnClickListener mNotificationClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // currentPushStatus : true ---> Notified..
            final boolean bPushOn = view.isSelected();
            if (mRoomType == RoomType.GROUP) {
                showProgress();
                new Thread() {
                    @Override
                    public void run() {
                        GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
                            @Override
                            public void onResult(GroupChannel groupChannel, final SendBirdException e) {
                                if (e != null) {
                                    hideProgress();
                                    UIUtils.MakeAlert(mContext, e.getMessage());
                                } else {
                                    groupChannel.setPushPreference(!bPushOn, new GroupChannel.GroupChannelSetPushPreferenceHandler() {
                                        @Override
                                        public void onResult(final SendBirdException e) {
                                            guiThreadHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hideProgress();
                                                    if (e != null) {
                                                        UIUtils.MakeAlert(mContext, e.getMessage());
                                                    } else {
                                                        SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                                                        if (bPushOn) {
                                                            ArrayList list = new ArrayList<>();
                                                            list.add(mChannelUrl);
                                                            SPHelper.putValueToPreference(prefs, "MUTE_CHANNELS", list);
                                                        } else {
                                                            SPHelper.removeValueFromPreferenceArray(prefs, "MUTE_CHANNELS", mChannelUrl);
                                                        }

                                                        view.setSelected(!bPushOn);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }.start();
            } else {
                SharedPreferences prefs = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                if (bPushOn) {
                    ArrayList list = new ArrayList<>();
                    list.add(mChannelUrl);
                    SPHelper.putValueToPreference(prefs, "MUTE_CHANNELS", list);
                } else {
                    SPHelper.removeValueFromPreferenceArray(prefs, "MUTE_CHANNELS", mChannelUrl);
                }

                view.setSelected(!bPushOn);
            }
        }
    };

    /**
     * Caches a row's child views by string key so getView does not repeat findViewById for
     * recycled rows. The typed getView casts with Class.cast, which throws ClassCastException when
     * the stored view is of another type.
     */
    private static class ViewHolder {
        private Hashtable<String, View> holder = new Hashtable<>();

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
     * Holds participant maps followed by banned User objects, reached through one position range.
     * With 3 participants and 2 banned, the count is 5 and position 3 is banned index 0, while ban
     * mode counts only 3. Being static, it reaches the activity only by casting mContext.
     */
    public static class UsersAdapter extends BaseAdapter {

        private final Context mContext;
        private final ArrayList<HashMap> mItemList;
        private final ArrayList<User> mItemListBanned;
        private final LayoutInflater mInflater;

        /**
         * mSelectedList gathers maps ticked with the check button. mUserViewType 0, its default,
         * shows add-friend buttons, and any other value shows check buttons.
         */
        private ArrayList mSelectedList;
        private String mChannelHostId;
        private int mUserViewType;
        private boolean mBanMode;

        public UsersAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
            mItemListBanned = new ArrayList<>();
            mSelectedList = new ArrayList<>();
        }

        public void setBanMode(boolean banMode) {
            mBanMode = banMode;
        }

        public void setChannelHostId(String hostId) {
            mChannelHostId = hostId;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        public void setViewType(int viewType) {
            mUserViewType = viewType;
        }

        @Override
        public int getCount() {
            // Ban mode hides banned rows by shortening the count, so positions past the
            // participants are never asked for in that mode.
            return mBanMode ? mItemList.size() : mItemList.size() + mItemListBanned.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= mItemList.size() ?
                    mItemListBanned.get(position - mItemList.size()) :
                    mItemList.get(position);
        }

        /**
         * Clears participants only. loadParticipants uses this, so banned rows stay listed while
         * participants reload.
         */
        public void clear() {
            mItemList.clear();
        }

        public void clearBanned() {
            mItemListBanned.clear();
        }

        public void clearAll() {
            clear();
            clearBanned();
        }

        public HashMap remove(int i) {
            return mItemList.remove(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void addAll(List<HashMap> userList) {
            mItemList.addAll(userList);
        }

        public void addBannedAll(List<User> userList) {
            mItemListBanned.addAll(userList);
        }

        public User removeBanned(int i) {
            return mItemListBanned.remove(i);
        }

        /**
         * Each recycled row is reset for every view it may show, because the same row layout
         * serves participant maps and banned users in either order.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user_setting, parent, false);

                viewHolder.setView("img_thumbnail", convertView.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_username", convertView.findViewById(R.id.txt_username));
                viewHolder.setView("txt_host", convertView.findViewById(R.id.txt_host));
                viewHolder.setView("btn_add", convertView.findViewById(R.id.btn_add_friend));
                viewHolder.setView("btn_check", convertView.findViewById(R.id.btn_check));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));
                viewHolder.setView("txt_header", convertView.findViewById(R.id.txt_header));

                viewHolder.setView("btn_ban", convertView.findViewById(R.id.btn_ban));
                viewHolder.setView("btn_unban", convertView.findViewById(R.id.btn_unban));

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The delete button is never shown in this list.
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);

            if (getItem(position) instanceof HashMap) {
                Map<String, Object> user = (Map) getItem(position);
                try {
                    // A missing avatar map or url raises NullPointerException, which is caught so
                    // the row still renders without a picture.
                    String profileUrl = ((Map<String, Object>) user.get("avatar")).get("url").toString();
                    Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                boolean isMe = (user.get("userid").toString().contentEquals(SendBird.getCurrentUser().getUserId()));
                String username = String.valueOf(user.get("username"));
                if (isMe) {
                    username += " (Me)";
                }
                viewHolder.getView("txt_username", TextView.class).setText(username);

                boolean isHost = false;
                // Host styling applies only to open channels. In group channels isHost stays
                // false, so the host label is always hidden there.
                if (mRoomType == RoomType.OPEN) {
                    if (mChannelHostId != null) {
                        isHost = user.get("userid").toString().contentEquals(mChannelHostId);
                    }

                    if (isHost) {
                        viewHolder.getView("txt_username", TextView.class).setTextColor(
                                ContextCompat.getColor(mContext, R.color.light_teal));
                    } else {
                        viewHolder.getView("txt_username", TextView.class).setTextColor(
                                ContextCompat.getColor(mContext, R.color.slate));
                    }
                }

                viewHolder.getView("txt_host", TextView.class).setVisibility(isHost ? View.VISIBLE : View.GONE);
                // Own row has no add or check button. Otherwise view type 0 keeps the add button's
                // space for friends (INVISIBLE) so rows line up, and other view types show the
                // check button.
                if (isMe) {
                    viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
                    viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
                } else if (mUserViewType == 0) {
                    boolean isFriend = false;
                    if (user.containsKey("friend")) {
                        isFriend = (boolean) user.get("friend");
                    }

                    if (isFriend) {
                        viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.VISIBLE);
                    }
                    viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
                } else {
                    viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
                    viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.VISIBLE);
                }

                viewHolder.getView("btn_add", ImageButton.class).setOnClickListener(mAddClicked);
                viewHolder.getView("btn_check", ImageButton.class).setOnClickListener(mCheckClicked);

                // The tags hand the row's map to the shared click listeners, because one listener
                // instance serves every row.
                viewHolder.getView("btn_add", ImageButton.class).setTag(user);
                viewHolder.getView("btn_check", ImageButton.class).setTag(user);

                boolean bFavorite = false;
                if (user.containsKey("favorited")) {
                    bFavorite = (boolean) user.get("favorited");
                }

                viewHolder.getView("img_favorite", ImageView.class).setVisibility(bFavorite ? View.VISIBLE : View.GONE);
                viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);

                // In ban mode every other participant gets a ban button in place of the add
                // button. Own row never does.
                if (mBanMode && !isMe) {
                    viewHolder.getView("btn_ban", Button.class).setVisibility(View.VISIBLE);
                    viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
                    viewHolder.getView("btn_ban", Button.class).setTag(user);
                    viewHolder.getView("btn_ban", Button.class).setOnClickListener(mBanClicked);
                } else {
                    viewHolder.getView("btn_ban", Button.class).setVisibility(View.GONE);
                }

                // Participant rows never show unban. It is reset here because the row view may
                // have held a banned user before.
                viewHolder.getView("btn_unban", ImageButton.class).setVisibility(View.GONE);

            } else if (getItem(position) instanceof User) {
                User user = (User) getItem(position);

                viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
                viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
                viewHolder.getView("img_favorite", ImageView.class).setVisibility(View.GONE);
                viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);

                viewHolder.getView("btn_ban", Button.class).setVisibility(View.GONE);
                try {
                    // The "banned" header appears only on the first banned row, recognised by a
                    // participant map at the previous position. With no participants, position 0
                    // gets no header.
                    if (position > 0 && getItem(position - 1) instanceof HashMap) {
                        viewHolder.getView("txt_header", TextView.class).setVisibility(View.VISIBLE);
                        viewHolder.getView("txt_header", TextView.class).setText(mContext.getString(R.string.header_banned));
                    } else {
                        viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);
                    }
                } catch (NullPointerException e) {
                    viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);
                }

                try {
                    String profileUrl = user.getProfileUrl();
                    Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                String username = user.getNickname();
                // Own id shown among banned users still gets the " (Me)" suffix.
                boolean isMe = user.getUserId().contentEquals(SendBird.getCurrentUser().getUserId());
                if (isMe) {
                    username += " (Me)";
                }

                viewHolder.getView("txt_username", TextView.class).setText(username);

                viewHolder.getView("btn_unban", ImageButton.class).setVisibility(View.VISIBLE);
                viewHolder.getView("btn_unban", ImageButton.class).setOnClickListener(mUnbanClicked);
                viewHolder.getView("btn_unban", ImageButton.class).setTag(user);
            }

            return convertView;
        }

        /**
         * Toggles the check and adds or removes the tagged map. Removal matches by map equality,
         * so only an equal entry is taken out.
         */
        private View.OnClickListener mCheckClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    mSelectedList.add(v.getTag());
                } else {
                    mSelectedList.remove(v.getTag());
                }

                Logger.W(Logger.getTag(), "Checker... " + v.isSelected() + " : " + mSelectedList.size() + ", " + mContext);
            }
        };

        /**
         * Requires "userid" and "username" in the tagged map. The activity is passed a null
         * dialog, which makes it reload the list after adding.
         */
        private View.OnClickListener mAddClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressWarnings("unchecked")
                Map<String, Object> user = (HashMap<String, Object>) v.getTag();
                if (user.containsKey("userid") && user.containsKey("username")) {
                    String userId = user.get("userid").toString();
                    String userName = user.get("username").toString();

                    if (mContext instanceof RoomSettingsActivity) {
                        ((RoomSettingsActivity) mContext).addFriendWithUserId(userId, null);
                    }
                }
            }
        };

        /**
         * Confirms, then asks banAction to ban the tagged user. The channel url is read straight
         * from the activity field, which the nested class can reach.
         */
        private View.OnClickListener mBanClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> user = (HashMap<String, Object>) view.getTag();
                if (user.containsKey("userid") && user.containsKey("username")) {
                    if (mContext instanceof RoomSettingsActivity) {
                        Logger.W(Logger.getTag(), "BAN] ban " + user.get("username") + " :: " + user.get("userid"));
                        final String userId = user.get("userid").toString();
                        final String username = user.get("username").toString();
                        final String channelUrl = ((RoomSettingsActivity) mContext).mChannelUrl;

                        String title = String.format(mContext.getString(R.string.dialog_ban_title_format), username);

                        new MaterialDialog.Builder(mContext)
                                .title(title)
                                .content(R.string.dialog_ban_desc)
                                .positiveText(R.string.action_ban)
                                .positiveColorRes(R.color.warm_pink)
                                .negativeText(R.string.cancel)
                                .negativeColorRes(R.color.cool_blue)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        banAction(channelUrl, userId, true);
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        };

        /**
         * Confirms, then asks banAction to unban the tagged banned User.
         */
        private View.OnClickListener mUnbanClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final User user = (User) view.getTag();
                if (mContext instanceof RoomSettingsActivity) {
                    Logger.W(Logger.getTag(), "BAN] Unban " + user.getNickname() + " :: " + user.getUserId());
                    final String userId = user.getUserId();
                    final String username = user.getNickname();
                    final String channelUrl = ((RoomSettingsActivity) mContext).mChannelUrl;

                    String title = String.format(mContext.getString(R.string.dialog_unban_title_format), username);

                    new MaterialDialog.Builder(mContext)
                            .title(title)
                            .content(R.string.dialog_unban_desc)
                            .positiveText(R.string.action_unban)
                            .positiveColorRes(R.color.warm_pink)
                            .negativeText(R.string.cancel)
                            .negativeColorRes(R.color.cool_blue)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    banAction(channelUrl, userId, false);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        };

        /**
         * Sends a kick request with a "ban" flag on a background thread. On success a ban removes
         * the participant row and reloads the banned list from its first page, and an unban
         * removes the banned row. For example, banning B among [A, B, C] stops the search at index
         * 1 and removes it.
         */
        private void banAction(final String channelUrl, final String userId, final boolean ban) {
            if (mContext instanceof RoomSettingsActivity) {
                final RoomSettingsActivity activity = ((RoomSettingsActivity) mContext);
                activity.showProgress();
                new Thread() {
                    @Override
                    public void run() {
                        HashMap params = new HashMap<>();
                        params.put("userid", userId);
                        params.put("ban", ban);

                        NetworkManager.getInstance().kickUserWithChannelUrl(channelUrl, params, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                // The failure branch runs in the network callback, and
                                // hideProgress posts itself to the GUI thread.
                                if (!bSuccess) {
                                    activity.hideProgress();
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    if (mContext instanceof RoomSettingsActivity) {
                                        activity.guiThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ban) {
                                                    int idx = 0;
                                                    for (Object obj : mItemList) {
                                                        if (obj instanceof HashMap) {
                                                            HashMap map = (HashMap) obj;
                                                            if (map.get("userid").toString().contentEquals(userId)) {
                                                                break;
                                                            }
                                                        }
                                                        idx++;
                                                    }
                                                    remove(idx);
                                                    activity.loadBannedUser(true, true);
                                                } else {
                                                    int idx = 0;
                                                    for (Object obj : mItemListBanned) {
                                                        if (obj instanceof User) {
                                                            User user = (User) obj;
                                                            if (user.getUserId().contentEquals(userId)) {
                                                                break;
                                                            }
                                                        }
                                                        idx++;
                                                    }
                                                    removeBanned(idx);
                                                }

                                                notifyDataSetChanged();
                                                activity.hideProgress();
                                            }
                                        });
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
     * Fetches the open channel once for the host. Success stores it and loads participants plus
     * the first banned page, and failure only toasts. Once mChannelOpen is set, further calls do
     * nothing.
     */
    private void InitBannedUser() {
        if (mRoomType == RoomType.OPEN && mChannelHost) {
            if (mChannelOpen == null) {
                Logger.W(Logger.getTag(), "BAN] Open Channel Load..");
                OpenChannel.getChannel(mChannelUrl, new OpenChannel.OpenChannelGetHandler() {
                    @Override
                    public void onResult(OpenChannel openChannel, SendBirdException e) {
                        if (e != null) {
                            Toast.makeText(mContext, "Cannot load banned list.", Toast.LENGTH_SHORT).show();
                        } else {
                            mChannelOpen = openChannel;
                            Logger.W(Logger.getTag(), "BAN] Open Channel Loaded..");
                            loadParticipants();
                            loadBannedUser(true, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * bInit starts a new query with 50 users per page, whose first page replaces the banned list.
     * Pages are requested only when no request is running and more remain. Later pages are added
     * to the banned list, and bRefresh also redraws.
     */
    private void loadBannedUser(final boolean bInit, final boolean bRefresh) {
        if (mRoomType == RoomType.OPEN && mChannelHost) {
            // Without the channel object, loading is handed to InitBannedUser, which calls back
            // here with bInit and bRefresh once the fetch succeeds.
            if (mChannelOpen == null) {
                InitBannedUser();
            } else {
                if (bInit) {
                    mBannedListQuery = mChannelOpen.createBannedUserListQuery();
                    mBannedListQuery.setLimit(50);
                }

                // Skips the request while a page is loading or after the last page. A call with
                // bInit false needs a query created by an earlier bInit call.
                if (!mBannedListQuery.isLoading() && mBannedListQuery.hasNext()) {
                    mBannedListQuery.next(new UserListQuery.UserListQueryResultHandler() {
                        @Override
                        public void onResult(List<User> users, SendBirdException e) {
                            if (e != null) {
                                UIUtils.MakeAlert(mContext, e.getLocalizedMessage());
                            } else {
                                Logger.W(Logger.getTag(), "BAN] loaded banned user " + users.size());
                                if (mAdapter != null) {
                                    if (bInit) {
                                        mAdapter.clearBanned();
                                    }
                                    mAdapter.addBannedAll(users);
                                }

                                if (bRefresh) {
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears participant rows at once, then fetches the group or open user list on a background
     * thread. A JSONArray result goes through JsonHelper.toList into parsingItems, and any other
     * successful result is ignored. Calls made while a fetch runs are dropped by bLoading, not
     * queued.
     */
    private void loadParticipants() {
        if (!bLoading) {
            if (mAdapter != null) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
            }

            showProgress();
            bLoading = true;
            new Thread() {
                @Override
                public void run() {
                    if (mRoomType == RoomType.GROUP) {
                        NetworkManager.getInstance().getChatUsersWithChannelUrl(mChannelUrl, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The group path hides progress before parsing, while the
                                        // open path below hides it after parsing or on failure.
                                        hideProgress();
                                        bLoading = false;
                                        if (!bSuccess) {
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        } else {
                                            try {
                                                if (result instanceof JSONArray) {
                                                    parsingItems(JsonHelper.toList((JSONArray) result));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        NetworkManager.getInstance().getUsersWithChannelUrl(mChannelUrl, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bLoading = false;
                                        if (!bSuccess) {
                                            hideProgress();
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        } else {
                                            try {
                                                if (result instanceof JSONArray) {
                                                    parsingItems(JsonHelper.toList((JSONArray) result));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            hideProgress();
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Copies each map row and rebuilds both id and avatar lists from scratch. For example, me plus
     * A and B gives 3 ids and 2 urls. A row whose avatar is not a map is still listed, and only
     * its url is skipped.
     */
    @SuppressWarnings("unchecked")
    private void parsingItems(List items) {
        mParticipantIds = new ArrayList<>();
        mParticipantUrls = new ArrayList<>();
        ArrayList<HashMap> users = new ArrayList<>();
        for (Object returnItem : items) {
            if (returnItem instanceof HashMap) {
                HashMap returnMap = new HashMap((HashMap) returnItem);
                users.add(returnMap);
                mParticipantIds.add(returnMap.get("userid").toString());
                try {
                    if (!returnMap.get("userid").toString().contentEquals(SendBird.getCurrentUser().getUserId())) {
                        mParticipantUrls.add(((Map<String, Object>) returnMap.get("avatar")).get("url").toString());
                    }
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }
        }

        // Runs before the rows reach the adapter. It sees only the new batch, and it decides the
        // group controls from that batch's size.
        updateComponentWithParticipants(users);

        mAdapter.addAll(users);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Group channels only. An empty title becomes the member names, and a placeholder cover
     * becomes one derived from the members. Two members show the block row and hide editing and
     * leave, other counts do the opposite, and then the distinct check may override that result.
     */
    private void updateComponentWithParticipants(List items) {
        if (mRoomType == RoomType.GROUP) {
            if (mTxtRoomTitle.getText().length() == 0) {
                mTxtRoomTitle.setText(Helper.getDisplayMemberNamesWithMap(items, false));
            }

            if (mImgRoom.isSelected()) {
                String imgUrl = Helper.getDisplayCoverImageUrlWithMap(items);
                Helper.displayUrlImage(mImgRoom, imgUrl);
            }

            if (items.size() == 2) {
                mFooterBlock.setVisibility(View.VISIBLE);
                mBtnRoomChangeImage.setVisibility(View.GONE);
                mBtnRoomChangeTitle.setVisibility(View.GONE);
                mLeaveRoom.setVisibility(View.GONE);
            } else {
                mFooterBlock.setVisibility(View.GONE);
                mBtnRoomChangeImage.setVisibility(View.VISIBLE);
                mBtnRoomChangeTitle.setVisibility(View.VISIBLE);
                mLeaveRoom.setVisibility(View.VISIBLE);
            }

            checkDistinctAndUpdateComponent();
        }
    }

    /**
     * A distinct channel gets the same controls as a two-member room, whatever its size. An error
     * leaves the count-based state from updateComponentWithParticipants in place.
     */
    private void checkDistinctAndUpdateComponent() {
        GroupChannel.getChannel(mChannelUrl, new GroupChannel.GroupChannelGetHandler() {
            @Override
            public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (groupChannel.isDistinct()) {
                                mFooterBlock.setVisibility(View.VISIBLE);
                                mBtnRoomChangeImage.setVisibility(View.GONE);
                                mBtnRoomChangeTitle.setVisibility(View.GONE);
                                mLeaveRoom.setVisibility(View.GONE);
                            } else {
                                mFooterBlock.setVisibility(View.GONE);
                                mBtnRoomChangeImage.setVisibility(View.VISIBLE);
                                mBtnRoomChangeTitle.setVisibility(View.VISIBLE);
                                mLeaveRoom.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted so background threads may call it. The single dialog is created lazily and reused,
     * and because the handler runs posts in order, a show followed by a hide from one thread ends
     * hidden.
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
     * Also creates the dialog when absent, so a hide that runs before any show finds a dialog to
     * dismiss.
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
}
