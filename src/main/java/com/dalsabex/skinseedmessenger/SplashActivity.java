/*
 * Decides at launch whether a user id is already stored and either shows the login choices (email
 * sign-in, email sign-up, Facebook) or starts the chat login at once. onCreate initialises AWS
 * once per process, registers for push through Amazon ADM when its class is present and Firebase
 * otherwise, fetches remote configuration into shared preferences, and then builds the UI. goMain
 * runs the SendBird login on a worker thread, then loads the user's profile, syncs nickname,
 * avatar, device tokens and OneSignal parameters, and hands off to goToMainProcess. That method
 * opens either the recommend-user screen or MainActivity. Login failures offer retry (goMain
 * again) or sign-out, which resets NetworkManager and restarts this activity. Worker-thread
 * callbacks reach the views through guiThreadHandler.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.managers.SNSManager;
import com.dalsabex.skinseedmessenger.users.RecommendUserListActivity;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.dalsabex.skinseedmessenger.utils.UIUtils;
import com.amazon.device.messaging.ADM;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sendbird.android.SendBird;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class SplashActivity extends Activity {

    /**
     * Set to this activity in onCreate so anonymous callbacks can build dialogs and intents, where
     * `this` would be the inner class.
     */
    private Context mContext;

    /**
     * Created once in InitUI and registered on the Facebook button; onActivityResult feeds it
     * results for every request code other than 1 and 400 so mFacebookLoginCallback fires.
     */
    private CallbackManager mFacebookLoginCallbackManager;

    /**
     * Built with the no-argument constructor in InitUI, which runs on the main thread from
     * onCreate, so posted work runs on the main looper. It is null until InitUI runs; finish
     * clears its queue.
     */
    private Handler guiThreadHandler;
    /**
     * Worker started by each goMain call, replacing any earlier one; timeoutRunnable interrupts it
     * and sets it back to null.
     */
    private Thread loginThread;

    /**
     * Opens the stored "privacy_policy:url" in a browser; if that preference is missing or not a
     * String, the tap does nothing.
     */
    private View.OnClickListener mClickPrivacyPolicy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object obj = SPHelper.getValueFromPreference( getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE), "privacy_policy:url");
            if(obj != null && obj instanceof String) {
                String url = (String)obj;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        }
    };

    /**
     * When a login thread is recorded, interrupts it, clears the field so a second run does
     * nothing until goMain starts another, hides the progress bar, then offers retry or sign-out.
     * Interrupt only sets the thread's interrupt flag, so work already in progress is not forcibly
     * stopped.
     */
    final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(loginThread != null){
                loginThread.interrupt();
                loginThread = null;
                hideProgress();
                // Posting keeps dialog creation on the main thread whichever thread runs this
                // runnable.
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(mContext)
                                .content(R.string.error_failed_to_login_temp)
                                .positiveText(R.string.dialog_retry)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Retry restarts the whole chat login from the user data
                                        // already stored in NetworkManager.
                                        goMain();
                                        dialog.dismiss();
                                    }
                                })
                                .negativeText(R.string.dialog_sign_out)
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        sendbirdSignOut();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    };

    /**
     * Email sign-in and sign-up both open LoginActivity with request code 1; onActivityResult then
     * checks for a stored user id.
     */
    private View.OnClickListener mSignInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginWithEmail();
        }
    };

    private View.OnClickListener mSignUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            signUpWithEmail();
        }
    };

    /**
     * On success it hides the login options, shows progress and exchanges the Facebook result with
     * the backend on a new thread; cancel and error only log, so the options stay visible for
     * another try.
     */
    private FacebookCallback<LoginResult> mFacebookLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult) {
            Log.w("Login", "Facebook Login onSuccess");
            loginProcessing(true);
            // FacebookLoginProcess runs off the main thread; its completion is posted back through
            // guiThreadHandler because it touches views and dialogs.
            Thread thread = new Thread(){
                public void run(){
                    NetworkManager.getInstance().FacebookLoginProcess(loginResult, new NetworkManager.OnCompleteListener() {
                        @Override
                        public void onComplete(final boolean bSuccess, final String cursor, final Object result) {
                                    guiThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the Facebook session is logged out so the
                                            // next press starts a fresh login, the server's JSON
                                            // error is shown, and the login options come back.
                                            if(bSuccess == false) {
                                                LoginManager loginManager = LoginManager.getInstance();
                                                if(loginManager != null) {
                                                    loginManager.logOut();

                                                }
                                                UIUtils.MakeNetworkAlert(mContext, (JSONObject)result);
                                                loginProcessing(false);
                                            } else {

                                                // A JSONException while converting the response
                                                // stops here with an alert and restores the options
                                                // instead of continuing without user data.
                                                Map<String, Object> obj = null;
                                                try {
                                                    obj = JsonHelper.toMap((JSONObject) result);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    UIUtils.MakeAlert(mContext, e.getMessage());
                                                    loginProcessing(false);
                                                    return;
                                                }

                                                Logger.W(Logger.getTag(), "Result : " + result);
                                                if(obj == null) {
                                                    UIUtils.MakeAlert(mContext, "Failed to login..");
                                                    loginProcessing((false));
                                                } else {
                                                    // Saving first matters: goMain reads userid,
                                                    // username and avatar:url back from NetworkManager.
                                                    NetworkManager.getInstance().saveUserData(obj);
                                                    goMain();
                                                }
                                            }
                                        }
                                    });

                        }
                    });
                }
            };
            thread.start();

        }

        @Override
        public void onCancel() {
            Log.w("Login", "Facebook Login canceled");
        }

        @Override
        public void onError(FacebookException exception) {
            Log.w("Login", "Facebook Login error " + exception.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // InitConfigure runs before InitNotificationSettings so NetworkManager has had InitAWS
        // called before the token and configuration calls that follow.
        InitConfigure();
        InitNotificationSettings();
        // Seed a fixed test account for automated test builds
        if(BuildConfig.ROBOTEST && isValidId() == false) {
            // These writes happen before InitUI, whose isValidId check chooses between showing the
            // login options and calling goMain.
            NetworkManager.getInstance().setUserData("userid", "3e47dd9a-3887-7921-f759-b713126621fc");
            NetworkManager.getInstance().setUserData("username", "SampleUser");
            NetworkManager.getInstance().setUserData("avatar:url", "http://cdn.example/avatar/default-face.png");
            NetworkManager.getInstance().setUserData("shown_recommend", true);
            NetworkManager.getInstance().setUserData("email", "sample.user@mail.example");
        }
        InitUI();
    }

    @Override
    public void finish() {
        // A null token removes every pending callback and message, so runnables posted by worker
        // callbacks do not touch this activity after it finishes.
        super.finish();
        guiThreadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.W(Logger.getTag(), "Activity Result : " + requestCode + ", " + resultCode + ", " + data);
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 400) {
                Intent intent = new Intent(mContext, MainActivity.class);
                // Copying the launch intent's extras passes them on to MainActivity, the same as
                // in goToMainProcess.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                startActivity(intent);
                finish();
                return;
            }
            else if(requestCode == 1) {
                if(isValidId() == true) {
                    findViewById(R.id.layout_login_option).setVisibility(View.GONE);
                    goMain();
                }
            } else {
                if(mFacebookLoginCallbackManager != null) {
                    mFacebookLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
                    Logger.W(Logger.getTag(), "Login or logout.. " + resultCode +", " + requestCode +", " + data);
                }
            }

        }
    }

    private void InitConfigure() {
        // Constants.INITIALIZED is a static flag, so InitAWS runs once per process even when this
        // activity is recreated, for example by sendbirdSignOut.
        if(Constants.INITIALIZED == false) {
            NetworkManager.getInstance().InitAWS(this);

            Constants.INITIALIZED = true;
        }
    }

    private void InitNotificationSettings() {
        // Probes at runtime for the Amazon messaging class; on devices without it the exception
        // selects the Firebase branch, so the printed stack trace is expected there.
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            Constants.HAS_AMAZON_ADM = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Constants.HAS_AMAZON_ADM = false;
        }

        if (Constants.HAS_AMAZON_ADM) {
            final ADM adm = new ADM(this);
            String amazonToken = adm.getRegistrationId();
            // With no registration id yet, registration is started and the id is read again; if it
            // is still null, no pending id is handed to SNSManager here.
            if (adm.getRegistrationId() == null) {
                adm.startRegister();
                amazonToken = adm.getRegistrationId();
            }

            if (amazonToken != null) {
                SNSManager.getInstance().setPendingRegistrationId(amazonToken);
            }

            Logger.W(Logger.getTag(), "ADM Amazon Registration Id : " + amazonToken + " DeviceID : " + NetworkManager.getInstance().getDeviceToken());

        } else {
            // The Firebase token can be null; then neither the token update nor the subscription
            // to the topic named after the package happens here.
            String token = FirebaseInstanceId.getInstance().getToken();

            if (token != null) {
                NetworkManager.getInstance().UpdateFCMToken(token);

                FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
            }

            Logger.W(Logger.getTag(), "Firebase DeviceToken : " + token + " DeviceID : " + NetworkManager.getInstance().getDeviceToken());

        }

        // Runs for either push provider; the result is converted to a map and stored under
        // PREF_CONFIG. A JSONException skips the write, leaving any earlier stored config in
        // place.
        NetworkManager.getInstance().getConfigure(new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, String cursor, Object result) {
                Logger.W(Logger.getTag(), "Get Configure :: " + result);
                SharedPreferences sp = getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
                Map<String, Object> config = null;
                try {
                    config = JsonHelper.toMap((JSONObject)result);
                    SPHelper.putValueToPreference(sp, "PREF_CONFIG", config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void InitUI() {
        // requestWindowFeature must come before setContentView or Android throws, so window setup
        // precedes the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        guiThreadHandler = new Handler();
        setContentView(R.layout.activity_splash);

        LoginButton fbLogin = (LoginButton)findViewById(R.id.button_facebook);
        fbLogin.setReadPermissions("user_friends", "email", "public_profile");

        // Registering the callback manager lets onActivityResult route Facebook results to
        // mFacebookLoginCallback.
        if(mFacebookLoginCallbackManager == null) {
            mFacebookLoginCallbackManager = CallbackManager.Factory.create();
        }
        fbLogin.registerCallback(mFacebookLoginCallbackManager, mFacebookLoginCallback);

        findViewById(R.id.button_sign_in).setOnClickListener(mSignInListener);
        findViewById(R.id.button_sign_up).setOnClickListener(mSignUpListener);

        LinearLayout layoutLoginOptions = (LinearLayout)findViewById(R.id.layout_login_option);

        // With a stored id the options stay hidden and the chat login starts at once; otherwise
        // the user picks a login method.
        if(isValidId() == true) {
            layoutLoginOptions.setVisibility(View.GONE);
            goMain();
        } else {
            layoutLoginOptions.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.txt_privacy_policy).setOnClickListener(mClickPrivacyPolicy);
    }
    /**
     * Reads the identity on the calling thread, then runs the login chain on a new thread:
     * SendBirdLogin, then getMyInfos, saveUserData, profile sync, token sync, ADM endpoint and
     * OneSignal check, and finally goToMainProcess. Each failure alert offers retry, which calls
     * goMain again and starts a new thread.
     */
    private void goMain() {
        final String userId = (String)NetworkManager.getInstance().getUserData("userid");
        final String userName = (String)NetworkManager.getInstance().getUserData("username");
        final String profileUrl = (String)NetworkManager.getInstance().getUserData("avatar:url");

        showProgress();
        loginThread = new Thread(){
            @Override
            public void run() {
                Logger.W(Logger.getTag(), "Start.......................");
                NetworkManager.getInstance().SendBirdLogin(userId, userName, profileUrl, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, String cursor, Object result) {
                        Logger.W(Logger.getTag(), "Start.......................11111111" + result);
                        // The message shown is the result's "message" field when result is a
                        // JSONObject that has one, otherwise toast_failed_to_login; for
                        // {"message":"Invalid user"} the alert reads "Invalid user".
                        if(bSuccess == false) {
                            String errMsg = getString(R.string.toast_failed_to_login);
                            if( (result instanceof JSONObject) && (((JSONObject)result).has("message")) ) {

                                errMsg = ((JSONObject)result).optString("message", errMsg);
                            }

                            UIUtils.MakeAlertWithActions(mContext, errMsg, getString(R.string.dialog_retry), getString(R.string.dialog_sign_out),
                                    new UIUtils.AlertComplete() {
                                        @Override
                                        public void onComplete() {
                                            goMain();
                                        }
                                    }, new UIUtils.AlertComplete() {
                                        @Override
                                        public void onComplete() {
                                            sendbirdSignOut();
                                        }
                                    });
                            // hideProgress checks the current looper, so it works on whichever
                            // thread this callback arrives.
                            hideProgress();
                        } else {
                            NetworkManager.getInstance().getMyInfos(new NetworkManager.OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bSuccess, String cursor, Object result) {
                                    Logger.W(Logger.getTag(), "Start.......................222222 " + result);
                                    try {
                                        if (bSuccess == true) {
                                            Map<String, Object> loginInfo = JsonHelper.toMap((JSONObject)result);
                                            NetworkManager.getInstance().saveUserData(loginInfo);

                                            // Runs after saveUserData so the comparison uses the
                                            // freshly saved name and avatar.
                                            checkSendBirdNeedUpdate();
                                            // Defaults to sending the token; the checks below
                                            // clear it when there is nothing to send or the server
                                            // already holds it.
                                            boolean bNeedUpdateToken = true;

                                            Logger.W(Logger.getTag(), "Start.......................3333333 " + loginInfo.containsKey("device_tokens"));

                                            // Skip the server update when this device already has the current FCM token registered
                                            if(loginInfo.containsKey("device_tokens") == true) {
                                                Logger.W(Logger.getTag(), "Device Tokens..... " + loginInfo.get("device_tokens"));
                                                Map<String, Object> device_tokens = (Map<String, Object>)loginInfo.get("device_tokens");
                                                String deviceId = NetworkManager.getInstance().getDeviceToken();
                                                String token = FirebaseInstanceId.getInstance().getToken();

                                                if(deviceId == null || token == null) {
                                                    bNeedUpdateToken = false;
                                                } else if(deviceId != null && device_tokens.containsKey(deviceId)) {
                                                    Logger.W(Logger.getTag(), "Has Device Token..... " + device_tokens.get(deviceId));
                                                    String tokenList = device_tokens.get(deviceId).toString();
                                                    if(tokenList.contains(token) == true) {
                                                        bNeedUpdateToken = false;
                                                    }
                                                }
                                            }
                                            if(bNeedUpdateToken == true) {
                                                String deviceId = NetworkManager.getInstance().getDeviceToken();
                                                String token = FirebaseInstanceId.getInstance().getToken();
                                                Logger.W(Logger.getTag(), "Update Device Tokens..... " + deviceId + " :: " + token );
                                                NetworkManager.getInstance().UpdateFCMTokenToServer(deviceId, token);
                                            }

                                            {
                                                // ADM devices also refresh their SNS endpoint; the
                                                // OneSignal check gets the profile's "one_signal"
                                                // map, or null when the key is absent.
                                                if(Constants.HAS_AMAZON_ADM) {
                                                    SNSManager.getInstance().updateEndpoint();
                                                }
                                                {
                                                    Map<String, Object> oneSignalObj = null;
                                                    if (loginInfo.containsKey("one_signal")) {
                                                        oneSignalObj = (Map<String, Object>) loginInfo.get("one_signal");
                                                    }

                                                    NetworkManager.getInstance().checkAndUpdateWithOneSignalParams(oneSignalObj, new NetworkManager.OnCompleteListener() {
                                                        @Override
                                                        public void onComplete(boolean bSuccess, String cursor, Object result) {
                                                            // A OneSignal failure offers no retry: the alert's
                                                            // completion signs out.
                                                            if(bSuccess == false) {
                                                                UIUtils.MakeAlertWithCompletion(mContext, getString(R.string.toast_failed_to_login), new UIUtils.AlertComplete() {
                                                                    @Override
                                                                    public void onComplete() {
                                                                        sendbirdSignOut();
                                                                    }
                                                                });
                                                            } else {
                                                                // bSuccess is true in this branch, so this call
                                                                // never takes goToMainProcess's failure branch.
                                                                goToMainProcess(bSuccess);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        } else {
                                            String errMsg = getString(R.string.toast_failed_to_login);
                                            if( (result instanceof JSONObject) && (((JSONObject)result).has("message")) ) {

                                                errMsg = ((JSONObject)result).optString("message", errMsg);
                                            }
                                            UIUtils.MakeAlertWithActions(mContext, errMsg, getString(R.string.dialog_retry), getString(R.string.dialog_sign_out),
                                                    new UIUtils.AlertComplete() {
                                                        @Override
                                                        public void onComplete() {
                                                            goMain();
                                                        }
                                                    }, new UIUtils.AlertComplete() {
                                                        @Override
                                                        public void onComplete() {
                                                            sendbirdSignOut();
                                                        }
                                                    });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Logger.E(Logger.getTag(), e.getLocalizedMessage());
                                        String errMsg = getString(R.string.toast_failed_to_login);
                                        UIUtils.MakeAlertWithActions(mContext, errMsg, getString(R.string.dialog_retry), getString(R.string.dialog_sign_out),
                                                new UIUtils.AlertComplete() {
                                                    @Override
                                                    public void onComplete() {
                                                        goMain();
                                                    }
                                                }, new UIUtils.AlertComplete() {
                                                    @Override
                                                    public void onComplete() {
                                                        sendbirdSignOut();
                                                    }
                                                });
                                    }
                                }
                            });

                        }
                    }
                });
            }
        };

        loginThread.start();

    }

    /**
     * Posts to the main thread because it is called from a network callback. shown_recommend
     * decides the target: missing, non-Boolean or false opens the recommend screen with code 400,
     * whose RESULT_OK then opens MainActivity in onActivityResult; true opens MainActivity
     * directly. The seeded test account has true, so it goes straight to MainActivity.
     */
    private void goToMainProcess(final boolean bSuccess) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.W(Logger.getTag(), "check connection :: all success");
                if (bSuccess == true) {
                    boolean bShowRecommend = true;
                    Object obj = NetworkManager.getInstance().getUserData("shown_recommend");
                    if(obj != null && obj instanceof Boolean) {
                        if((Boolean)obj == false) {
                            bShowRecommend = true;
                        } else {
                            bShowRecommend = false;
                        }
                    }
                    if(bShowRecommend) {
                        Intent intent = new Intent(mContext, RecommendUserListActivity.class);
                        // This activity is not finished here, so it stays alive to receive the
                        // code 400 result.
                        startActivityForResult(intent, 400);
                    } else {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                    }
                } else {
                    UIUtils.MakeAlertWithCompletion(mContext, getString(R.string.toast_failed_to_login), new UIUtils.AlertComplete() {
                        @Override
                        public void onComplete() {
                            sendbirdSignOut();
                        }
                    });

                }
            }
        });
    }
    /**
     * Disconnects SendBird, then after 500 ms on the main thread clears NetworkManager state,
     * starts a fresh SplashActivity and finishes this one, so the launch checks run again from
     * onCreate.
     */
    private void sendbirdSignOut() {
        SendBird.disconnect(new SendBird.DisconnectHandler() {
            @Override
            public void onDisconnected() {
                guiThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().reset();

                        Intent intent = new Intent(mContext, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 500);

            }
        });
    }

    /**
     * Compares the stored username and avatar with SendBird's current nickname and profile URL and
     * sends an update only if either differs. contentEquals is case-sensitive, so a nickname that
     * differs only in case triggers an update. A null avatar is first replaced with the default
     * and saved.
     */
    private void checkSendBirdNeedUpdate() {
        String userName = (String)NetworkManager.getInstance().getUserData("username");
        String avatarUrl = (String)NetworkManager.getInstance().getUserData("avatar:url");


        String sbNickname = SendBird.getCurrentUser().getNickname();
        String profileurl = SendBird.getCurrentUser().getProfileUrl();

        try{
            if (avatarUrl == null) {
                avatarUrl = "http://cdn.example/avatar/default-face.png";
                NetworkManager.getInstance().setUserData("avatar:url", avatarUrl);
            }
            // A null username, nickname or profile URL makes this throw NullPointerException; the
            // catch below then skips the update silently.
            if(userName.contentEquals(sbNickname) == true && avatarUrl.contentEquals(profileurl) == true) {
                return;
            }

            Logger.W(Logger.getTag(), "DATA ::: [" + userName + "] " + avatarUrl + "\n[" + sbNickname + "] " + profileurl);

            NetworkManager.getInstance().SendBirdUpdateCurrentUser(userName, avatarUrl, new NetworkManager.OnCompleteListener() {
                @Override
                public void onComplete(boolean bSuccess, String cursor, Object result) {
                    if (bSuccess == false) {
                        Logger.E(Logger.getTag(), "Update sendbird user error...");
                    }

                }
            });
        } catch (NullPointerException ignored){

        }
    }

    /**
     * Views may only be touched on the main thread; from any other thread the change is posted, so
     * it takes effect later, in posting order.
     */
    private void showProgress() {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        } else {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
                }
            });
        }
    }
    private void hideProgress() {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.login_progress).setVisibility(View.GONE);
        } else {
            guiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.login_progress).setVisibility(View.GONE);
                }
            });
        }
    }
    /**
     * Any non-null user id counts as signed in, including an empty string.
     */
    private boolean isValidId() {
        String userId = NetworkManager.getInstance().getUserId();
        Logger.W(Logger.getTag(), "USERID : " + userId);
        if(userId != null) {
            return true;
        } else {
            return false;
        }
    }

    private void loginWithFacebook() {

    }

    /**
     * Always posts, even from the main thread, so the change runs after the current callback
     * returns. true hides the options and shows progress. false hides progress, logs out of
     * Facebook and shows the options again.
     */
    private void loginProcessing(final boolean bProcessing) {
        guiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(bProcessing) {
                    findViewById(R.id.layout_login_option).setVisibility(View.GONE);
                    showProgress();
                } else {
                    hideProgress();
                    LoginManager loginManager = LoginManager.getInstance();
                    if(loginManager != null) {
                        loginManager.logOut();
                    }
                    findViewById(R.id.layout_login_option).setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * LOGIN_TYPE 0 selects sign-in; sign-up passes LoginActivity.LOGIN_TYPE_SIGN_UP. Both share
     * request code 1, so onActivityResult treats them alike.
     */
    private void loginWithEmail() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LOGIN_TYPE", 0);
        startActivityForResult(intent, 1);
    }

    private void signUpWithEmail() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LOGIN_TYPE", LoginActivity.LOGIN_TYPE_SIGN_UP);
        startActivityForResult(intent, 1);
    }
}
