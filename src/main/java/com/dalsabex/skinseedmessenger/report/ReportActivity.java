/*
 * Collects a contact and a description for a report, merges them into the data the caller passed
 * in, and submits the result through NetworkManager.sendReportWithType. The caller supplies
 * EXTRA_TYPE and a HashMap under EXTRA_DATA; without a type the screen shows an error and
 * finishes. On send, a spinner appears and the request starts on a background thread. Its callback
 * is posted to the main-thread handler, which hides the spinner and then either shows a network
 * alert or shows a success toast and closes the screen.
 */
package com.dalsabex.skinseedmessenger.report;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.UIUtils;

import java.util.HashMap;

import org.json.JSONObject;

import utils.Logger;

public class ReportActivity extends Activity {
    /**
     * Intent extra keys: EXTRA_TYPE holds the report type string, and EXTRA_DATA holds a
     * Serializable HashMap that is copied into mReportData.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_DATA = "EXTRA_DATA";

    private Context mContext;

    private ProgressDialog mProgressBar;

    private Handler guiThreadHandler;

    private String mReportType;
    /**
     * Raw map holding the caller's EXTRA_DATA entries plus "contact" and "desc", which are added
     * on send; this map is what gets submitted.
     */
    private HashMap mReportData;

    private EditText mEtContact;
    private EditText mEtDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mContext = this;

        guiThreadHandler = new Handler(getMainLooper());

        InitUI();

        InitData();
    }

    private void InitUI() {
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_done).setOnClickListener(mClickReportSend);

        mEtContact = findViewById(R.id.et_contact);
        mEtDesc = findViewById(R.id.et_message);
    }

    private void InitData() {
        mReportType = getIntent().getStringExtra(EXTRA_TYPE);
        mReportData = new HashMap();
        // Entries are copied into a fresh map, so the later contact and desc puts go into that map
        // rather than into the object the intent returned.
        mReportData.putAll((HashMap)getIntent().getSerializableExtra(EXTRA_DATA));
        // The type is checked after the data copy; a missing type shows a toast and closes the
        // screen.
        if( mReportType == null ) {
            Toast.makeText(mContext, getString(R.string.error_failed_to_report_load_data), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private View.OnClickListener mClickReportSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setReportData returns false, after showing a toast, when the contact field is empty;
            // the description may be empty.
            boolean bSet = setReportData();
            if( bSet == true ) {
                showProgress();
                Logger.W(Logger.getTag(), "Report :: " + mReportType + " :: " + mReportData);

                // The network call starts on a new thread. Its callback may arrive on any thread,
                // so all UI work is posted to guiThreadHandler.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().sendReportWithType(mReportType, mReportData, new NetworkManager.OnCompleteListener() {
                            @Override
                            public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                                guiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        if ( bSuccess == false ) {
                                            // On failure, result is cast to JSONObject for the
                                            // alert. The screen stays open so the user can send
                                            // again.
                                            UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                        } else {
                                            Toast.makeText(mContext, getString(R.string.report_succeed), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    }
                };

                thread.start();
            }
        }
    };

    /**
     * Fills in the report fields before a send. For example, contact "a@b" with an empty
     * description puts contact "a@b" and desc "" into the map and returns true, while an empty
     * contact puts nothing and returns false.
     */
    private boolean setReportData() {
        boolean bSet = false;

        if( mReportData == null ) {
            Toast.makeText(mContext, getString(R.string.error_failed_to_report_empty_contact), Toast.LENGTH_SHORT).show();
        } else if ( mEtContact.getText().length() == 0 ) {
            Toast.makeText(mContext, getString(R.string.error_failed_to_report_empty_contact), Toast.LENGTH_SHORT).show();
        } else {
            mReportData.put("contact", mEtContact.getText().toString());
            mReportData.put("desc", mEtDesc.getText().toString());

            bSet = true;
        }

        return bSet;
    }

    /**
     * Creates the non-cancelable spinner on first use and reuses it for later sends. Posting to
     * the handler makes sure the dialog is touched only on the main thread.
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
     * Mirrors showProgress, so it still works if it runs before the dialog exists; dismiss also
     * runs on the main thread.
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
