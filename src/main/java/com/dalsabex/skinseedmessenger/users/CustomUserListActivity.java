/*
 * Lets the user pick one participant of a channel and asks the server, through NetworkManager, to
 * set that user as the channel's operator. onCreate reads the channel URL and the serialized
 * participant list from the intent, and InitUI filters that list into UsersAdapter. A row click
 * opens OpenChangeOperatorDialog, and its positive button calls changeOperator. changeOperator
 * sends the request from a new thread and posts the outcome back through guiThreadHandler. The
 * progress dialog is shared state: showProgress creates it lazily, and hideProgress and onDestroy
 * dismiss it.
 */
package com.dalsabex.skinseedmessenger.users;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import utils.Logger;

/**
 * Picks the participant who becomes the open channel's host before the current host leaves.
 * RESULT_OK is returned only after the server has handed the operator status over.
 */
public class CustomUserListActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * Created in onCreate on the main thread, so every runnable posted to it runs on the UI
     * thread; finish() clears its queue.
     */
    private Handler guiThreadHandler;
    /**
     * Built on the first showProgress call and reused for later requests.
     */
    private ProgressDialog mProgressBar;
    private ListView mListView;
    private UsersAdapter mAdapter;
    /**
     * Sent as "channel_url" in the update request; it is null when the extra is absent.
     */
    private String mChannelUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the reverse slide animation set in finish().
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_custom_user_list);
        mContext = this;
        guiThreadHandler = new Handler();

        mChannelUrl = getIntent().getStringExtra("EXTRA_CHANNEL_URL");

        // A missing EXTRA_LIST gives null, which InitUI treats as an empty list.
        InitUI(getIntent().getStringExtra("EXTRA_TITLE"), (List) getIntent().getSerializableExtra("EXTRA_LIST"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        // Drops any still-queued posts, such as a pending hideProgress, so none of them touch the
        // finishing screen.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // The queued hide may have been dropped by finish(), so a dialog still showing is
        // dismissed here before the window goes away.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Only participant maps of other users are offered; banned rows (User objects) and the
     * current user are left out.
     */
    private void InitUI(String title, List list) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no signed-in user, myId is null; equals(null) is then false, so every row that has
        // a userid is kept.
        String myId = SendBird.getCurrentUser() == null ? null : SendBird.getCurrentUser().getUserId();
        ArrayList<HashMap> users = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                // Rows without a "userid" are skipped. toString lets non-string ids compare, e.g.
                // a Long 42 matches myId "42".
                if (item instanceof HashMap && ((HashMap) item).get("userid") != null
                        && !((HashMap) item).get("userid").toString().equals(myId)) {
                    users.add((HashMap) item);
                }
            }
        }

        // Shows the empty message when nothing survives the filter, e.g. a list that holds only
        // the current user.
        findViewById(R.id.empty_message).setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);

        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new UsersAdapter(mContext);
        mAdapter.addAll(users);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps the filtered list in order, so position maps straight to the
                // tapped participant's map.
                OpenChangeOperatorDialog(mAdapter.getItem(position));
            }
        });
    }

    /**
     * Confirming dismisses the dialog and then starts the change; cancelling only dismisses. A
     * missing "username" is shown as "null" because of String.valueOf.
     */
    private void OpenChangeOperatorDialog(final HashMap user) {
        new MaterialDialog.Builder(mContext)
                .title(getString(R.string.dialog_change_operator_title))
                .content(String.format(getString(R.string.dialog_change_operator_format), String.valueOf(user.get("username"))))
                .positiveColorRes(R.color.warm_pink)
                .positiveText(R.string.dialog_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The InitUI filter guarantees "userid" is non-null here.
                        changeOperator(user.get("userid").toString());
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
     * The chosen user becomes the channel's only operator. On failure the server's error is
     * shown and the screen stays open.
     */
    private void changeOperator(final String userId) {
        // The request body for user "u1" is {channel_url=<mChannelUrl>, operators=[u1]}: a
        // one-element operator list.
        final HashMap params = new HashMap<>();
        ArrayList<String> operators = new ArrayList<>();
        operators.add(userId);
        params.put("channel_url", mChannelUrl);
        params.put("operators", operators);
        Logger.W(Logger.getTag(), "Change operator : " + params);

        // The show is posted, so the spinner appears once the current click handling has returned.
        showProgress();
        // Keeps the network call off the UI thread.
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().updateChannelWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                        // onComplete may arrive on any thread, so the dialog and result handling
                        // are moved back to the UI thread.
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!bSuccess) {
                                    // On failure, result is treated as the server's JSON error
                                    // object.
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    // Set before finish() so that the calling screen receives
                                    // RESULT_OK in its onActivityResult.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar == null) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so Back cannot hide the spinner while the request is still
                    // running.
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
                // Guards the case where no show has ever created the dialog.
                if (mProgressBar != null) {
                    mProgressBar.dismiss();
                }
            }
        });
    }

    /**
     * Participant maps: "userid", "username", "avatar" {"url"}, "favorited".
     */
    public static class UsersAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        /**
         * The adapter's own list; addAll appends to it rather than replacing it, so adding the
         * same users twice shows them twice.
         */
        private final ArrayList<HashMap> mItemList;

        public UsersAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public HashMap getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        public void addAll(List<HashMap> users) {
            mItemList.addAll(users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are inflated and looked up only once per row view; recycled views get their
            // holder back from the tag.
            if (convertView == null) {
                ViewHolder viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_user, parent, false);
                viewHolder.setView("img_thumbnail", convertView.findViewById(R.id.img_thumbnail));
                viewHolder.setView("txt_username", convertView.findViewById(R.id.txt_username));
                viewHolder.setView("txt_header", convertView.findViewById(R.id.txt_header));
                viewHolder.setView("txt_host", convertView.findViewById(R.id.txt_host));
                viewHolder.setView("btn_add", convertView.findViewById(R.id.btn_add_friend));
                viewHolder.setView("btn_check", convertView.findViewById(R.id.btn_check));
                viewHolder.setView("btn_delete", convertView.findViewById(R.id.btn_delete));
                viewHolder.setView("img_favorite", convertView.findViewById(R.id.img_favorite));
                convertView.setTag(viewHolder);
            }

            Map item = getItem(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // A missing "avatar" map or "url" throws NullPointerException, which is caught so that
            // the name and the other views still bind.
            try {
                String profileUrl = ((Map) item.get("avatar")).get("url").toString();
                Helper.displayUrlImage(viewHolder.getView("img_thumbnail", ImageView.class), profileUrl);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            viewHolder.getView("txt_username", TextView.class).setText(String.valueOf(item.get("username")));

            // The star shows only for a Boolean true; a missing value or a String "true" hides it.
            boolean bFavorite = item.get("favorited") instanceof Boolean && (boolean) item.get("favorited");
            viewHolder.getView("img_favorite", ImageView.class).setVisibility(bFavorite ? View.VISIBLE : View.GONE);
            // This screen only picks a user, so the header, host label and all action buttons of
            // the shared row layout stay hidden.
            viewHolder.getView("txt_header", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("txt_host", TextView.class).setVisibility(View.GONE);
            viewHolder.getView("btn_add", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_check", ImageButton.class).setVisibility(View.GONE);
            viewHolder.getView("btn_delete", ImageButton.class).setVisibility(View.GONE);

            return convertView;
        }

        private static class ViewHolder {
            /**
             * Maps string keys to the row's child views; an unknown key returns null.
             */
            private Hashtable<String, View> holder = new Hashtable<>();

            public void setView(String k, View v) {
                holder.put(k, v);
            }

            public View getView(String k) {
                return holder.get(k);
            }

            /**
             * Casts to the requested type; a key bound to a view of another type throws
             * ClassCastException.
             */
            public <T> T getView(String k, Class<T> type) {
                return type.cast(getView(k));
            }
        }
    }
}
