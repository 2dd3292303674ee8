/*
 * Reads an address or user name and a password, and either signs up or signs in depending on an
 * intent extra. Each network call runs on a new background thread. Each result is posted back to
 * the UI thread through guiThreadHandler before views or dialogs are touched. A user name is first
 * turned into an e-mail by the server and then signed in like an address. On success the returned
 * JSON is saved through NetworkManager.saveUserData before the activity finishes with RESULT_OK.
 */
package com.dalsabex.skinseedmessenger;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * E-mail sign in (LOGIN_TYPE 0, also with a user name) and sign up (LOGIN_TYPE 1). The user is
 * saved and RESULT_OK returned; SplashActivity then runs the login chain.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Intent extra key; any value other than LOGIN_TYPE_SIGN_UP, including a missing extra (read
     * as 0), means sign in.
     */
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    public static final int LOGIN_TYPE_SIGN_UP = 1;

    private Context mContext;

    /**
     * Created on the UI thread in onCreate, so runnables posted to it from network callbacks run
     * on that thread.
     */
    private Handler guiThreadHandler;

    private ProgressDialog mProgressBar;

    private boolean bSignUp;

    private EditText mETxtEmail;
    private EditText mETxtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mContext = this;
        guiThreadHandler = new Handler();
        // For example an extra of 1 gives sign up; no extra gives 0 and so sign in.
        bSignUp = getIntent().getIntExtra(LOGIN_TYPE, 0) == LOGIN_TYPE_SIGN_UP;

        InitUI();
    }

    @Override
    public void onDestroy() {
        // Removes result runnables still queued, so none shows alerts or calls finish after
        // destruction, and dismisses the dialog before the window goes.
        guiThreadHandler.removeCallbacksAndMessages(null);
        hideProgress();
        super.onDestroy();
    }

    private void InitUI() {
        // The same string serves as both the screen title and the button label.
        int title = bSignUp ? R.string.login_title_sign_up : R.string.login_title_sign_in;
        ((TextView) findViewById(R.id.text_title)).setText(title);

        mETxtEmail = (EditText) findViewById(R.id.edit_email);
        // The sign-in hint offers a user name because login() accepts one when no '@' is present.
        mETxtEmail.setHint(bSignUp ? R.string.login_hint_email : R.string.login_hint_email_or_username);
        mETxtPassword = (EditText) findViewById(R.id.edit_password);
        mETxtPassword.setHint(R.string.login_hint_password);

        Button login = (Button) findViewById(R.id.button_login);
        login.setText(title);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // Only signing in offers the password reset.
        TextView forgot = (TextView) findViewById(R.id.button_forgot_password);
        forgot.setText(R.string.login_forgot_password);
        forgot.setVisibility(bSignUp ? View.GONE : View.VISIBLE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });
    }

    private void login() {
        // The address is trimmed but the password is not, so spaces inside or around a password
        // are sent as typed.
        final String email = mETxtEmail.getText().toString().trim();
        final String password = mETxtPassword.getText().toString();

        // Checked after trimming, so an address of only spaces counts as empty and no request is
        // made.
        if (email.length() == 0 || password.length() == 0) {
            Toast.makeText(mContext, getString(R.string.login_error_empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog cannot be cancelled, so no second request can start until the callback hides
        // it.
        showProgress();
        new Thread() {
            @Override
            public void run() {
                if (bSignUp || email.contains("@")) {
                    NetworkManager.getInstance().LoginWithEmail(email, password, bSignUp, mLoginComplete);
                    return;
                }
                // A user name: the server answers with its e-mail, which then signs in.
                NetworkManager.getInstance().findEmailWithUsername(email, password, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, String cursor, Object result) {
                        if (bSuccess) {
                            // The looked-up account is always signed in, never signed up;
                            // optString gives an empty string if the answer has no "email" key.
                            NetworkManager.getInstance().LoginWithEmail(((JSONObject) result).optString("email"), password, false, mLoginComplete);
                        } else {
                            // A failed lookup is reported through the same listener, so it shows
                            // the same network alert as a failed sign in.
                            mLoginComplete.onComplete(false, cursor, result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Shared by both paths; NetworkManager may call it off the UI thread, so all work is posted to
     * guiThreadHandler.
     */
    private final NetworkManager.OnCompleteListener mLoginComplete = new NetworkManager.OnCompleteListener() {
        @Override
        public void onComplete(final boolean bSuccess, String cursor, final Object result) {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (!bSuccess) {
                        // On failure the result is cast to JSONObject and handed to the network
                        // alert.
                        UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                        return;
                    }
                    try {
                        // If the JSON cannot be turned into a map, an alert shows and the activity
                        // stays open without a result.
                        NetworkManager.getInstance().saveUserData(JsonHelper.toMap((JSONObject) result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        UIUtils.MakeAlert(mContext, e.getMessage());
                        return;
                    }
                    // RESULT_OK is set only after the user data has been saved.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    };

    private void forgotPassword() {
        // Only the e-mail field is read and no '@' check is made, so whatever is typed is sent as
        // the address.
        final String email = mETxtEmail.getText().toString().trim();

        if (email.length() == 0) {
            Toast.makeText(mContext, getString(R.string.login_error_empty_email), Toast.LENGTH_SHORT).show();
            return;
        }

        showProgress();
        new Thread() {
            @Override
            public void run() {
                NetworkManager.getInstance().ForgotPassword(email, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                        guiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (!bSuccess) {
                                    UIUtils.MakeNetworkAlert(mContext, (JSONObject) result);
                                } else {
                                    // The confirmation names the trimmed address that was sent.
                                    UIUtils.MakeAlert(mContext, String.format(getString(R.string.login_forgot_password_sent_format), email));
                                }
                            }
                        });
                    }
                });
            }
        }.start();
    }

    private void showProgress() {
        // Created once and reused for every later request.
        if (mProgressBar == null) {
            mProgressBar = new ProgressDialog(mContext, R.style.MyTheme);
            mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressBar.setCancelable(false);
        }
        mProgressBar.show();
    }

    private void hideProgress() {
        // The isShowing check makes a call with no dialog shown do nothing.
        if (mProgressBar != null && mProgressBar.isShowing()) {
            mProgressBar.dismiss();
        }
    }
}
