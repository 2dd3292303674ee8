/*
 * Collects a title, an optional description, an optional passcode and a member cap, then asks
 * NetworkManager to create an open channel and hands the server's reply back to the caller.
 * Turning the passcode switch on launches PasscodeActivity for a result, and onActivityResult
 * either stores the returned encoded passcode and sets bPasscode or turns the switch back off. The
 * member cap comes from a string-array resource shown through the inner SpinnerAdapter, whose
 * highlighted row is synced to mMaxCount each time the spinner opens. The create request runs on a
 * worker thread, and the UI changes it causes are posted through guiThreadHandler to the thread
 * that ran onCreate.
 */
package com.dalsabex.skinseedmessenger.chats;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.sendbird.android.SendBird;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomSpinner;
import utils.Logger;

public class CreateOpenActivity extends AppCompatActivity {
    private Context mContext;

    private View mTopBarContainer;
    private TextView mTitle;

    private EditText mChatTitle;
    private EditText mChatDesc;
    private Switch mSwitchPasscode;
    private CustomSpinner mMaxMemberCount;
    private String[] mMemberList;
    /**
     * Value sent as "max"; the spinner's onItemSelected overwrites it with the parsed entry at the
     * chosen position.
     */
    private int mMaxCount = 10;
    /**
     * Encoded passcode returned by PasscodeActivity; it is sent only while bPasscode is true, and
     * both are cleared together.
     */
    private String mPasscode;
    private boolean bPasscode;

    private ProgressDialog mProgressBar;
    private Handler guiThreadHandler;

    /**
     * Request code that lets onActivityResult recognise the reply from the passcode screen
     * launched by the switch.
     */
    private static final int PASSCODE_RESULT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_open);

        mContext = this;
        // Created in onCreate, so it posts to the main thread; the worker thread and the network
        // callback reach the UI only through it.
        guiThreadHandler = new Handler();

        initUIComponents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.W(Logger.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);

        if(requestCode == PASSCODE_RESULT)
        {
            if(resultCode == RESULT_OK)
            {
                // Read from the extra that PasscodeActivity.encodeAndSetPasscode(true) puts on the
                // result intent.
                String passcode = data.getStringExtra(PasscodeActivity.PREF_PASSCODE_ENCODED);
                Logger.W(Logger.getTag(), "New Passcode Result : " + requestCode + ", " + resultCode);
                mPasscode = passcode;
                bPasscode = true;
            }
            else
            {
                // Any result other than RESULT_OK, such as closing the passcode screen, drops the
                // passcode and unchecks the switch; the listener then runs its unchecked branch,
                // finds bPasscode already false and does nothing more.
                mPasscode = null;
                bPasscode = false;
                mSwitchPasscode.setChecked(false);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Drops every pending post on the handler. When finish() runs from the success callback,
        // this can also drop the dismiss that hideProgress just posted, which is why onDestroy
        // dismisses the dialog itself.
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // Dismisses a dialog still on screen, covering the case where the posted dismiss was
        // removed in finish().
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }

        super.onDestroy();
    }

    private void initUIComponents() {

        mTopBarContainer = findViewById(R.id.top_bar_container);
        mTitle = (TextView) findViewById(R.id.txt_title);
        mTitle.setText(getString(R.string.title_create_open));

        mChatTitle = (EditText) findViewById(R.id.etxt_title);
        mChatDesc = (EditText) findViewById(R.id.etxt_desc);

        mSwitchPasscode = (Switch) findViewById(R.id.switch_passcode);
        // Checking the switch opens the passcode screen in new-passcode mode. Unchecking it only
        // discards a passcode that has already been received.
        mSwitchPasscode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true) {
                    Intent intent = new Intent(mContext, PasscodeActivity.class);
                    intent.putExtra(PasscodeActivity.PREF_PASSCODE_NEW, true);
                    startActivityForResult(intent, PASSCODE_RESULT);
                }
                else {
                    if(bPasscode)
                    {
                        bPasscode = false;
                        mPasscode = null;
                    }
                }
            }
        });

        findViewById(R.id.btn_max_member_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenMaxCountMemberDialog();
            }
        });

        mMaxMemberCount = (CustomSpinner) findViewById(R.id.txt_member_count);

        // Every entry must parse as an integer, because onItemSelected passes it to
        // Integer.parseInt and changeSpinnerSelectedValue compares it with
        // String.valueOf(mMaxCount).
        mMemberList = getResources().getStringArray(R.array.dialog_max_member_count_array);
        SpinnerAdapter adapter = new SpinnerAdapter(mContext, mMemberList);
        mMaxMemberCount.setAdapter(adapter);
        mMaxMemberCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // For example, with entries {"10","20"}, choosing position 1 sets mMaxCount to 20.
                mMaxCount = Integer.parseInt(mMemberList[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Opening the spinner highlights the row matching mMaxCount. Closing it clears the
        // selected state that getView left on the collapsed view.
        mMaxMemberCount.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                changeSpinnerSelectedValue();
            }

            @Override
            public void onSpinnerClosed() {
                hideSpinnerBackground();
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = mChatTitle.getText().toString();
                final String desc = mChatDesc.getText().toString();

                // Only an empty title is rejected, so a title made only of spaces is sent.
                if(title == null || title.length() == 0)
                {
                    UIUtils.MakeAlert(mContext, getString(R.string.create_open_room_error_empty_title));
                    return;
                }

                // showProgress posts its work, so the dialog appears after this click handler
                // returns.
                showProgress();

                // title and desc are captured as finals here. bPasscode, mPasscode and mMaxCount
                // are read from the fields when the thread runs.
                Thread task = new Thread()
                {
                    public void run()
                    {
                        // Request shape: "title", "operators" (a list holding only the current
                        // user's id) and "datas", which holds an optional "desc", an optional
                        // "password" and always "max".
                        HashMap<String, Object> params = new HashMap<>();

                        List<String> operators = new ArrayList<>();
                        operators.add(SendBird.getCurrentUser().getUserId());

                        params.put("title", title);
                        params.put("operators", operators);

                        Map<String,Object> data = new HashMap<>();
                        if(desc.length() > 0)
                        {
                            data.put("desc", desc);
                        }
                        if(bPasscode == true)
                        {
                            data.put("password", mPasscode);
                        }
                        data.put("max", mMaxCount);

                        params.put("datas", data);

                        NetworkManager.getInstance().addChannelWithParameters(params, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, final String cursor, final Object result) {

                                // The thread that runs this callback is not relied on, so hiding
                                // the progress dialog and showing any alert are posted to the main
                                // thread.
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();

                                        if(!bSuccess)
                                        {
                                            // On failure the result is cast to JSONObject and
                                            // passed to the network alert.
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                        }
                                        else
                                        {
                                            try {
                                                // On success the JSON reply is converted to a map
                                                // and copied into a HashMap, so it can travel as a
                                                // Serializable extra "DATA" on the launching intent
                                                // returned with RESULT_OK.
                                                Map<String, Object> info = new HashMap<>();
                                                info.putAll(JsonHelper.toMap((JSONObject)result));
                                                Intent intent = getIntent();
                                                intent.putExtra("DATA", (HashMap<String, Object>)info);

                                                setResult(RESULT_OK, intent);
                                                finish();

                                                // The success toast is requested after finish(). If
                                                // the JSON conversion throws, the screen stays open
                                                // and shows the failure toast instead.
                                                Toast.makeText(mContext, getString(R.string.toast_create_open_channel_success), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(mContext, getString(R.string.toast_create_open_channel_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                };

                task.start();
            }
        });
    }

    /**
     * Opens the spinner programmatically, which fires onSpinnerOpened and therefore
     * changeSpinnerSelectedValue.
     */
    private void OpenMaxCountMemberDialog(){
        mMaxMemberCount.performClick();
    }

    /**
     * Finds the entry whose text equals mMaxCount and marks it in the adapter. For example,
     * mMaxCount 20 with {"10","20"} gives idx 1. If nothing matches, the loop ends with idx equal
     * to the array length, a position getView never receives, so no row is highlighted.
     */
    private void changeSpinnerSelectedValue(){
        int idx = 0;
        int size = mMemberList.length;
        for (; idx < size; idx++) {
            String member = mMemberList[idx];
            if (member.contentEquals(String.valueOf(mMaxCount))) {
                break;
            }
        }

        ((SpinnerAdapter)mMaxMemberCount.getAdapter()).setSelectedIdx(idx);
    }

    /**
     * The casts assume row_textview places the view with id text directly inside a RelativeLayout.
     */
    private void hideSpinnerBackground() {
        RelativeLayout parent = (RelativeLayout) mMaxMemberCount.getSelectedView().findViewById(R.id.text).getParent();
        parent.setSelected(false);
    }

    /**
     * Supplies the rows for the spinner. mSelectedIdx starts at -1, so no row is highlighted until
     * setSelectedIdx is called.
     */
    public class SpinnerAdapter extends BaseAdapter{

        Context context;
        private String[] mItems;
        private LayoutInflater mInflater;
        private int mSelectedIdx;

        public SpinnerAdapter(Context context, String[] items) {
            this.context   = context;
            this.mItems  = items;
            mSelectedIdx = -1;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than the string at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedIdx(int idx)
        {
            mSelectedIdx = idx;
            // Rebinding the visible rows moves the highlight to the new index.
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            SpinnerAdapter.ListContent holder;
            // A new row is inflated only when there is no view to reuse, and its TextView is
            // cached in a ListContent tag.
            if (v == null) {

                mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = mInflater.inflate(R.layout.row_textview, null);

                holder = new ListContent();
                holder.text = (TextView) v.findViewById(R.id.text);
                v.setTag(holder);

            } else {
                holder = (SpinnerAdapter.ListContent) v.getTag();
            }

            holder.text.setText(mItems[position]);

            // Both branches set the selected state explicitly, because a reused view still carries
            // the state of the row it last showed.
            if (position == mSelectedIdx) {
                RelativeLayout row = (RelativeLayout)holder.text.getParent();
                row.setSelected(true);
                holder.text.setSelected(true);
            }
            else
            {
                RelativeLayout row = (RelativeLayout)holder.text.getParent();
                row.setSelected(false);
                holder.text.setSelected(false);
            }

            return v;
        }

        private class ListContent {

            TextView text;

        }
    }

    /**
     * Posting lets this be called from any thread. The dialog is created once, reused afterwards,
     * and cannot be cancelled while the request runs.
     */
    private void showProgress() {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                if (null == mProgressBar) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);

                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.show();
            }
        });
    }

    /**
     * Builds the dialog if none exists so the dismiss always has a target.
     */
    private void hideProgress() {
        guiThreadHandler.post(new Runnable() {
            public void run() {
                if (null == mProgressBar) {
                    mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
                    mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressBar.setCancelable(false);
                }
                mProgressBar.dismiss();
            }
        });
    }
}
