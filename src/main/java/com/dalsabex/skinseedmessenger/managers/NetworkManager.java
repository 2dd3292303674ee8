/*
 * Wraps a messenger REST API, S3 media uploads and the SendBird connection behind one lazily
 * created singleton that reports results through OnCompleteListener. Public endpoint methods build
 * a URL under mBaseURL and pass it to GetData (a GET with a query string) or SendData (a JSON body
 * for POST and PUT, no body for DELETE). Both sign base-URL requests with a timestamp and a
 * Native.instance().CreateToken value, then turn the {success, cursor, data|error} reply into one
 * listener call. Session values (user id, device token, player id, FCM token) live in the
 * NETWORK_PREF preferences and are cached in static fields until reset() clears them. Media
 * uploads run InitAWS, setupAWS, RequestUploader (through the synchronous SyncData),
 * RefreshProvider and UploadMedia, in that order. GetData and SendData block the calling thread
 * and call the listener on it before they return.
 */
package com.dalsabex.skinseedmessenger.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Native;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.utils.BitmapUtils;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.model.ExpiredTokenException;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class NetworkManager {
    /**
     * Every session value below is a key in the single preferences file named by PREF_NETWORK.
     * reset() wipes that whole file, which also removes anything written through setUserData or
     * saveUserData, and only the player id is written back afterwards.
     */
    private static final String PREF_NETWORK = "NETWORK_PREF";
    private static final String PREF_DEVICE_TOKEN = "PREF_DEVICE_TOKEN";
    private static final String PREF_ENDPOINT_ARN = "PREF_ENDPOINT_ARN";
    private static final String PREF_PENDING_REGISTRATION_ID = "PREF_REGISTRATION_ID_PENDING";
    private static final String PREF_REGISTRATION_ID = "PREF_REGISTRATION_ID";
    private static final String PREF_FCM_TOKEN = "PREF_FCM_TOKEN";
    private static final String PREF_OS_PLAYER_ID = "PREF_OS_PLAYER_ID";

    /**
     * Only requests whose URL starts with this prefix get timestamp and token headers in SyncData,
     * SendData and GetData, so the prefix test decides which calls are signed.
     */
    private static final String mBaseURL = "https://messenger-api.example/3";

    /**
     * URLs built from this and from mUploaderURL fail the startsWith(getBaseURL()) test in the
     * request helpers, so they carry no timestamp or token headers.
     */
    private static final String mSearchBaseURL = "https://search-api.example/3/skins/search";
    /**
     * Public URLs of uploaded objects are this prefix plus "/" plus the object key, e.g.
     * "<prefix>/faces/<hash>.png". updateUserProfileWithFilePath rebuilds the same faces URL to
     * request moderation.
     */
    private static final String mUploadPrefixURL = "http://s3.amazonaws.com/skinseed";
    private static final String mUploaderURL = "https://uploader.example/5";

    /**
     * Set once, by the constructor or by InitAWS, and then kept. Most methods dereference it
     * without a null check, so an instance must exist before static helpers such as getDeviceToken
     * run.
     */
    private static Context mContext;
    /**
     * Cache for getDeviceToken. setDeviceToken replaces it, and reset() leaves it in place.
     */
    private static String mDeviceToken;
    /**
     * Cached copy of the "userid" preference. Once it is non-null it is not reread until reset()
     * sets it back to null.
     */
    private static String mUserId;
    /**
     * Filled lazily by getOsPlayerId. setOsPlayerId does not update it, and reset() does not clear
     * it.
     */
    private static String mOSPlayerId;
    /**
     * Built once by getUserAgent and cleared by reset().
     */
    private static String mUserAgent;
    private static NetworkManager ourInstance;

    /**
     * Created by RefreshProvider and null until then. UploadMedia hands it to each
     * TransferManager.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    OnCompleteListener mOnCompleteListener;

    /**
     * Filled only by RequestUploader from the uploader response and mirrored into AWSProvider.
     * InitAWS starts the setup chain only while both this field and uploadIdentityToken are null,
     * and RefreshProvider reloads both from AWSProvider when it renews expired credentials.
     */
    private String uploadIdentityId;
    private String uploadIdentityToken;
    /**
     * Counts failed identity requests in setupAWS. InitAWS resets it, and so does the third
     * consecutive failure.
     */
    private int retryCount;

    /**
     * Filled by SetUserAgent and combined by getUserAgent into the User-Agent header.
     */
    public static String bundleName;
    public static String bundleVersion;
    public static String model;
    public static String osName;
    public static String osVersion;
    public static String packageName;


    /**
     * Creates the shared instance on first use. Each call also installs a permitAll StrictMode
     * policy. setThreadPolicy applies only to the current thread, so network calls made on the
     * main thread depend on that thread having called getInstance.
     */
    public static NetworkManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new NetworkManager();
        }

        /**
         * Permit to access internet in main thread.
         */
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return ourInstance;
    }

    /**
     * Private, so the instance comes only from getInstance. It keeps an mContext that InitAWS may
     * already have set, and otherwise takes the application context, which getDeviceToken,
     * getUserId and the request helpers read afterwards.
     */
    private NetworkManager() {
        if (mContext == null)
            mContext = Application.getAppContext();

        Logger.W(Logger.getTag(), "Application Context " + mContext);
    }

    private String getBaseURL() {
        return mBaseURL;
    }

    public void checkServer(Context cxt) {
    }

    private String getSearchBaseURL() {
        return mSearchBaseURL;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID string. SendData and GetData send it as the vendorid
     * header, and getDeviceToken uses it to reject a stored token that equals it.
     */
    public static String getVendorId() {
        return Settings.Secure.getString(Application.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Loads only while the cache is empty. It reads preferences first and, when no token is
     * stored, generates and stores one through setDeviceToken; a stored value identical to the
     * ANDROID_ID is then replaced by a newly generated token. Once cached, later calls return the
     * field without reading preferences, which is why reset() still sees the old token.
     */
    public static String getDeviceToken() {
        if (mDeviceToken == null) {
            mDeviceToken = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE)
                    .getString(PREF_DEVICE_TOKEN, null);
            if (mDeviceToken == null) {
                setDeviceToken(Application.getAppContext());
            }

            String vendorId = NetworkManager.getVendorId();

            if (vendorId.contentEquals(mDeviceToken)) {
                setDeviceToken(Application.getAppContext());
            }
        }
        return mDeviceToken;
    }

    /**
     * Generates a token with Helper.generateDeviceUUIDWithPackage and persists it with commit,
     * which writes synchronously before returning. It also updates the cache, so getDeviceToken
     * returns the token without another read.
     */
    public static void setDeviceToken(Context context) {
        String deviceToken = Helper.generateDeviceUUIDWithPackage(context);

        SharedPreferences sp = context.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        sp.edit().putString(PREF_DEVICE_TOKEN, deviceToken).commit();

        mDeviceToken = deviceToken;
    }

    /**
     * A null id is logged and ignored, so the stored value is kept. Only the preference is
     * written, not mOSPlayerId, so once the cache holds a non-empty id getOsPlayerId keeps
     * returning that id.
     */
    public static void setOsPlayerId(String playerId) {
        if (playerId == null) {
            Logger.W(Logger.getTag(), "OSDebug] Os PlayerID is null.. " + playerId);
            return;
        }

        SharedPreferences sp = Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        sp.edit().putString(PREF_OS_PLAYER_ID, playerId).commit();
    }

    /**
     * Rereads the preference while the cache is null or empty, so the result stays null until
     * setOsPlayerId has stored a value.
     */
    public static String getOsPlayerId() {
        if (mOSPlayerId == null || mOSPlayerId.length() == 0) {
            mOSPlayerId = Application.getAppContext().getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE)
                    .getString(PREF_OS_PLAYER_ID, null);
        }
        return mOSPlayerId;
    }

    /**
     * Treats osParams as a map from device token to player id; its values must be Strings because
     * of the cast. When the entry for this device equals the local player id, the listener gets
     * success with no request. Otherwise, if both ids are non-empty, it PUTs update_to_messenger,
     * which updateUserWithParameters expands with device_token and os_playerid. If either id is
     * missing it reports success without a request. Example: {"abc": "p1"} with device "abc" and
     * player "p2" sends os_playerid "p2".
     */
    public void checkAndUpdateWithOneSignalParams(Map osParams, OnCompleteListener completion) {
        String deviceToken = getDeviceToken();
        String playerId = getOsPlayerId();

        if (osParams != null &&
                deviceToken != null &&
                osParams.containsKey(deviceToken) &&
                playerId != null &&
                ((String)(osParams.get(deviceToken))).contentEquals(playerId)) {

            Logger.W(Logger.getTag(), "No need to sync.. [" + deviceToken + "] [" + playerId + "] "
                    + osParams);

            completion.onComplete(true, null, null);
        }
        else {
            HashMap params = new HashMap();
            params.put("update_to_messenger", true);

            if (deviceToken != null && deviceToken.length() > 0 && playerId != null && playerId.length() > 0) {
                updateUserWithParameters(params, completion);
            }
            else {
                completion.onComplete(true, null, null);
            }
        }
    }

    /**
     * When offline it calls completion with a code-0 error and returns false, so callers must
     * return at once and not call the listener again.
     */
    private boolean checkNetworkConnection(OnCompleteListener completion){
        // Check Internet Connect and call completion
        if (!isOnline(mContext)) {
            completion.onComplete(false, null, makeError(0, "Connect : Network is unreachable"));
            return false;
        }

        return true;
    }

    /**
     * Uri.encode percent-encodes reserved characters such as '/', '?' and '&', so pass a single
     * path or query component, not a whole URL.
     */
    public String encodeURL(String urlString) {
        return Uri.encode(urlString);
    }

    private void SetUserAgent(Context context) {
        bundleName = context.getString(R.string.app_name);

        try {
            packageName = context.getPackageName();
            Logger.W(Logger.getTag(), "PackageName :: " + packageName);
            bundleVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName + "." + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        model = getDeviceName();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Prefixes the manufacturer unless the model already starts with it; the check is
     * case-sensitive. Manufacturer "acme" with model "X1" gives "Acme X1", and model "acme X1"
     * also gives "Acme X1" without doubling the manufacturer.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged. Null or empty input
     * yields an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public String getUserAgent() {
        if (mUserAgent == null || mUserAgent.length() == 0) {
            if (mContext == null)
                return null;

            if (mUserAgent == null) {
                if (bundleName == null || bundleVersion == null || model == null || osName == null || osVersion == null)
                    SetUserAgent(mContext);
                mUserAgent = bundleName + "/" + bundleVersion + " (" + model + "; " + osName + " " + osVersion + "; " + packageName + ")";
            }
        }
        return mUserAgent;
    }

    /**
     * A network that is still connecting counts as online, so a request that passes this check can
     * still fail with an IOException, which the helpers report as a plain failure.
     * getActiveNetworkInfo returns null when there is no active network.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Builds key=value pairs joined by '&' and URL-encodes both sides with form encoding.
     * Non-String keys are skipped, and non-String values go through String.valueOf, so a null
     * value is sent as "null". Pair order follows HashMap iteration, not insertion: {"q": "a b",
     * "limit": 20} yields "q=a+b&limit=20" or the reverse. An empty map yields an empty string.
     */
    private String queryString(HashMap hashMap) {
        String queryString = "";

        try {
            for(Object key : hashMap.keySet()) {
                if(key instanceof String ) {
                    String value;

                    if(hashMap.get(key) instanceof String)
                        value = (String)hashMap.get(key);
                    else
                        value = String.valueOf(hashMap.get(key));
                    queryString += "&" + URLEncoder.encode( key == null ? "" : key.toString(), "UTF-8") + "=" + URLEncoder.encode( value == null ? "" : value, "UTF-8");
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Drops the '&' placed before the first pair, so "&q=a" becomes "q=a".
        if (queryString.startsWith("&")) {
            queryString = queryString.substring(1, queryString.length());
        }

        return queryString;
    }

    /**
     * Synchronous POST-style call that returns the parsed response body instead of calling a
     * listener. It returns null when the status is neither 200 nor 301, when the body is not a
     * JSON object, or on any caught I/O failure. Unlike SendData it does not check connectivity
     * and sends no userid or vendorid headers. RequestUploader, its caller in this class, reads
     * the success field itself.
     */
    private JSONObject SyncData(final JSONObject data,
                                        final String method, final String urlSting) {
        JSONObject responseJSON = null;

        try {
            URL url = new URL(urlSting);

            String bodyString = data.toString();

            Logger.D(Logger.getTag(), "Sync BODY " + bodyString +
                    "LENGTH : " + bodyString.length() + ", " + bodyString.getBytes("UTF-8").length +
                    " :: UserAgent :: " + getUserAgent());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only connecting is bounded, by 10 seconds; reading uses the connection's default
            // read timeout.
            conn.setConnectTimeout(10000);

            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", getUserAgent());

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", Integer.toString(bodyString.getBytes("UTF-8").length));

            // Only mBaseURL requests are signed. The token is built from the URL path without its
            // query, the timestamp in whole seconds, the method, and the user id when logged in,
            // in that order. A POST to <base>/users?x=1 at 1234567890123 ms signs "/3/users",
            // "1234567890" and "POST". The same timestamp goes out as a header, so this recipe
            // must stay identical in SyncData, SendData and GetData.
            if (urlSting.startsWith(getBaseURL())) {
                String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000 );
                String urlPath = url.getPath();
                String token;

                if (getUserId() != null) {
                    String userid = getUserId();
                    token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                            method, userid});
                }
                else {
                    token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                            method});
                }

                conn.setRequestProperty("timestamp", timestamp);
                conn.setRequestProperty("token", token);
            }

            // The body is written before getResponseCode, which sends the request and blocks until
            // the status line arrives.
            OutputStream os = conn.getOutputStream();
            os.write(bodyString.getBytes("UTF-8"));
            os.flush();

            // A 301 reaches this switch only when the connection did not follow the redirect
            // itself; its body is then parsed as if it were a 200 response.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK:
                    int nLength;
                    byte[] byteBuffer = new byte[1024];
                    ByteArrayOutputStream responseByte = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    while ((nLength = bis.read(byteBuffer)) > 0) {
                        responseByte.write(byteBuffer, 0, nLength);
                    }

                    // new String without a charset uses the platform default, which is UTF-8 on
                    // Android and matches the UTF-8 request body.
                    String responseMsg = new String(responseByte.toByteArray());
                    responseJSON = new JSONObject(responseMsg);
                    Logger.D(Logger.getTag(), "Sync Response : " + responseJSON);

                    break;
                // Other statuses only log the error body and leave responseJSON null. When there
                // is no error stream, the reader throws and the NullPointerException catch below
                // handles it.
                default: {
                    InputStream is = null;
                    is = conn.getErrorStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
                    String str;
                    String errmsg = "";
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Logger.D(Logger.getTag(), "FAIL : " + errmsg);
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A failure without an error body has no error stream.
            e.printStackTrace();
        }

        return responseJSON;
    }

    /**
     * Main path for POST, PUT and DELETE. When offline it reports a code-0 error without
     * connecting. Otherwise it adds the userid, timestamp/token and vendorid headers that apply,
     * sends a JSON body only for POST or PUT with non-null data, and maps the reply. success true
     * gives (true, cursor, data), success false gives (false, cursor, error object), and any other
     * status or caught exception gives (false, null, null).
     */
    private void SendData(final JSONObject data,
                                final String method, final String urlSting, final OnCompleteListener completion) {
        // Check Internet Connect and call completion
        if (!isOnline(mContext)) {
            completion.onComplete(false, null, makeError(0, "Not reachable connection.."));
        }
        else {
            try {
                URL url = new URL(urlSting);

                String bodyString = null;
                if (data != null) {
                    bodyString = data.toString();
                    Logger.D(Logger.getTag(), "BODY " +
                            "LENGTH : " + bodyString.length() + ", " + bodyString.getBytes("UTF-8").length);
                }

                HttpURLConnection
                        conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setRequestMethod(method);
                Logger.D(Logger.getTag(), method + "] URL : " + urlSting);

                // Sent as a header whenever a user id is known, in addition to being part of the
                // token for mBaseURL requests.
                if (getUserId() != null) {
                    conn.setRequestProperty("userid", getUserId());
                }

                // Same token recipe as SyncData: path, timestamp in seconds, method, then the user
                // id when logged in.
                if (urlSting.startsWith(getBaseURL())) {
                    String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                    String urlPath = url.getPath();
                    String token;

                    if (getUserId() != null) {
                        String userid = getUserId();
                        token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                                method, userid});
                    }
                    else {
                        token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                                method});
                    }

                    conn.setRequestProperty("timestamp", timestamp);
                    conn.setRequestProperty("token", token);
                }

                if (getVendorId() != null) {
                    conn.setRequestProperty("vendorid", getVendorId());
                }

                // DELETE requests carry no body here, so Logout and deleteDeviceToken put their
                // values in the query string. This branch also sets no User-Agent header.
                if (method.equalsIgnoreCase("DELETE")) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                else if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")) {
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("User-Agent", getUserAgent());

                    // PUT calls with null data, such as the friend block and favorite calls, still
                    // enable output but send no bytes and no Content-Type.
                    if (bodyString != null) {
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Content-Length", Integer.toString(bodyString.getBytes("UTF-8").length));
                        OutputStream os = conn.getOutputStream();
                        os.write(bodyString.getBytes("UTF-8"));
                        os.flush();
                    }
                }

                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_OK:
                        int nLength;

                        ByteArrayOutputStream responseByte = new ByteArrayOutputStream();
                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                        byte[] byteBuffer = new byte[1024];


                        try {
                            while ((nLength = bis.read(byteBuffer)) > 0) {
                                responseByte.write(byteBuffer, 0, nLength);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            completion.onComplete(false, null, null);
                            break;
                        }

                        String responseMsg = new String(responseByte.toByteArray());
                        JSONObject responseJSON = new JSONObject(responseMsg);

                        Logger.D(Logger.getTag(), "Response : " + responseJSON);

                        // cursor is null when the response has no cursor field; the listener
                        // receives it unchanged.
                        String cursor = responseJSON.optString("cursor", null);
                        // A missing or non-boolean success field counts as failure. The listener
                        // then gets the error value, which optJSONObject returns as null when it
                        // is absent or not an object.
                        boolean success = responseJSON.optBoolean("success");

                        if (success)
                            completion.onComplete(true, cursor, responseJSON.opt("data"));
                        else
                            completion.onComplete(false, cursor, responseJSON.optJSONObject("error"));

                        break;
                    // Any status other than 200 or 301 reports (false, null, null). The error body
                    // is only logged, and a missing error stream is handled by the
                    // NullPointerException catch.
                    default: {
                        InputStream is = null;

                        try {
                            is = conn.getErrorStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                            String str;
                            String errmsg = "";
                            while ((str = br.readLine()) != null) {
                                errmsg += str;
                            }
                            Logger.D(Logger.getTag(), "FAIL : " + errmsg);
                        }
                        catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        completion.onComplete(false, null, null);
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            } catch (IOException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            }
        }
    }

    /**
     * GET counterpart of SendData, with the same offline check and the same reply mapping.
     * parameters becomes the query string. Callers that put a query into urlString themselves,
     * such as getRecommendUserList and getAvatarWithSearch, pass null, because a non-empty map is
     * appended after another '?'. Unlike SendData, it always sets User-Agent.
     */
    private void GetData(String urlString, HashMap parameters, final OnCompleteListener completion) {
        // Check Internet Connect and call completion
        if (!isOnline(mContext)) {
            completion.onComplete(false, null, makeError(0, "Connect : Network is unreachable"));
        } else {

            if (parameters == null)
                parameters = new HashMap();

            String queryString = queryString(parameters);

            if (queryString != null && queryString.length() > 0) {
                urlString = urlString + "?" + queryString;
            }

            Logger.D(Logger.getTag(), "GetData URL : " + urlString);

            try {
                URL url = new URL(urlString);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                // Signed with the literal method "GET". url.getPath() drops the query, so the
                // token does not depend on the parameters.
                if (urlString.startsWith(getBaseURL())) {
                    String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
                    String urlPath = url.getPath();
                    String token;

                    if (getUserId() != null) {
                        String userid = getUserId();
                        token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                                "GET", userid});
                    }
                    else {
                        token = Native.instance().CreateToken(new String[]{urlPath, timestamp,
                                "GET"});
                    }

                    conn.setRequestProperty("timestamp", timestamp);
                    conn.setRequestProperty("token", token);
                }

                if (getVendorId() != null) {
                    conn.setRequestProperty("vendorid", getVendorId());
                }

                conn.setDoInput(true);

                if (getUserId() != null) {
                    Log.w("UserID", "USER ID : " + getUserId());
                    conn.setRequestProperty("userid", getUserId());
                }

                conn.setRequestProperty("User-Agent", getUserAgent());

                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_OK:
                        int nLength;
                        byte[] byteBuffer = new byte[1024];
                        ByteArrayOutputStream responseByte = new ByteArrayOutputStream();
                        BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                        while ((nLength = bis.read(byteBuffer)) > 0) {
                            responseByte.write(byteBuffer, 0, nLength);
                        }

                        String responseMsg = new String(responseByte.toByteArray());
                        JSONObject responseJSON = new JSONObject(responseMsg);
                        Logger.D(Logger.getTag(), "Response : " + responseJSON);

                        String cursor = responseJSON.optString("cursor", null);
                        boolean success = responseJSON.optBoolean("success");

                        if (success)
                            completion.onComplete(true, cursor, responseJSON.opt("data"));
                        else
                            completion.onComplete(false, cursor, responseJSON.optJSONObject("error"));

                        break;
                    default: {
                        InputStream is = null;
                        // This text is kept only when getErrorStream returns null. The
                        // InputStreamReader constructor then throws before errmsg is reset to
                        // empty, so the log shows "Unknown.. ".
                        String errmsg = "Unknown.. ";

                        try {
                            is = conn.getErrorStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                            String str;
                            errmsg = "";
                            while ((str = br.readLine()) != null) {
                                errmsg += str;
                            }
                        }
                        catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        Logger.D(Logger.getTag(), "FAIL : " + errmsg);
                        completion.onComplete(false, null, null);
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            } catch (IOException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
                completion.onComplete(false, null, null);
            }
        }
    }

    /**
     * Login state is only the presence of a stored user id; nothing here checks the session with
     * the server.
     */
    public boolean isValidLogin() {
        return getUserId() != null;
    }

    /**
     * Reads the "userid" preference only while the cache is null, so once loaded the value stays
     * until reset() clears it, even if the preference changes. Returns null when there is no
     * context.
     */
    public String getUserId() {
        if (mUserId == null && mContext != null) {
            mUserId = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE).getString("userid", null);
        }

        return mUserId;
    }

    /**
     * Values go through SPHelper into the same preferences file as the session keys, so reset()
     * erases them as well.
     */
    public Object getUserData(String key) {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        return SPHelper.getValueFromPreference(sp, key);
    }

    public void setUserData(String key, Object value) {
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        SPHelper.putValueToPreference(sp, key, value);
    }

    /**
     * Writes each entry with SPHelper and ignores a null map or a missing context. A "userid"
     * entry stored here becomes the session user id only on a getUserId call made while mUserId is
     * still null.
     */
    public void saveUserData(Map<String, Object> userdata) {
        if (mContext == null || userdata == null)
            return;

        SharedPreferences sp = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);

        for (String key : userdata.keySet()) {
            Object data = userdata.get(key);
            SPHelper.putValueToPreference(sp, key, data);
        }

    }

    /**
     * Entry point for upload setup. It caches in mUserId the user id that RequestUploader needs,
     * and starts setupAWS with a fresh retry count only while no identity has been fetched. When
     * an identity is already held it does nothing, leaving renewal to the RefreshProvider call in
     * UploadMedia. The work is synchronous and can include network calls and sleeps.
     */
    public void InitAWS(Context context) {
        Logger.W(Logger.getTag(), "Init AWS " + uploadIdentityId + " :: " + uploadIdentityToken);

        if (mContext == null) {
            mContext = context;
        }

        if (mUserId == null) {
            mUserId = getUserId();
        }

        if (uploadIdentityId == null && uploadIdentityToken == null) {
            retryCount = 0;
            setupAWS(context);
        }
    }

    /**
     * Returns at once when offline. With an identity held, it builds or renews the provider.
     * Otherwise it requests an identity: on success it recurses into the first branch, and on
     * failure it waits one second and retries. Starting from retryCount 0: fail, sleep, 1; fail,
     * sleep, 2; fail, reset to 0 and stop. That is at most three requests and two sleeps. JSON
     * errors are only printed.
     */
    public void setupAWS(Context context) {
        if (isOnline(context) == false) {
            return;
        }

        if (uploadIdentityId != null && uploadIdentityToken != null) {
            // setup AWS
            RefreshProvider();
        }
        else {
            try {
                Map<String, Object> result = RequestUploader();
                if (result != null) {
                    setupAWS(context);
                } else {
                    try {
                        if (retryCount >= 2) {
                            retryCount = 0;
                        } else {
                            Thread.sleep(1000);
                            retryCount++;
                            setupAWS(context);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On first use it creates the Cognito provider with AWSProvider as the identity provider and
     * the two role ARNs. It hands AWSProvider the identity from RequestUploader, which is null if
     * that call never succeeded, then refreshes. Refresh failures are only printed, so the
     * provider can exist without credentials. Later calls refresh only when a recorded expiration
     * time has passed; with no expiration recorded they do nothing.
     */
    public void RefreshProvider() {
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    Application.getAppContext(),
                    AWSProvider.getInstance(),
                    "arn:aws:iam::AWS_ACCOUNT_ID:role/Cognito_SkinseedMessengerUnauth_Role", // unauthentication role
                    "arn:aws:iam::AWS_ACCOUNT_ID:role/Cognito_SkinseedMessengerAuth_Role"); // authentication role

            AWSProvider.getInstance().SetToken(uploadIdentityToken);
            AWSProvider.getInstance().SetIdentityID(uploadIdentityId);

            try {
                credentialsProvider.refresh();
            } catch (AmazonServiceException e) {
                e.printStackTrace();
            } catch (AmazonClientException e) {
                e.printStackTrace();
            }

            Logger.W(Logger.getTag(), "ADM AWS inited Expired at :: " + credentialsProvider.getSessionCredentitalsExpiration());
        }
        else if (credentialsProvider.getSessionCredentitalsExpiration() != null &&
                credentialsProvider.getSessionCredentitalsExpiration().getTime() < System.currentTimeMillis()) {
            try {
                // Copies the identity back from AWSProvider so the fields match what the provider
                // uses for the refresh.
                uploadIdentityToken = AWSProvider.getInstance().getToken();
                uploadIdentityId = AWSProvider.getInstance().getIdentityId();
                credentialsProvider.refresh();
            } catch (ExpiredTokenException expired) {
                expired.printStackTrace();
                // Token expired process
                credentialsProvider = null;
                RefreshProvider();
            }
        }
    }

    /**
     * Null until RefreshProvider has run.
     */
    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Stores and sends the token only when it differs from the stored one: stored "t1" with new
     * "t1" does nothing, while new "t2" is saved and sent. If the application context is
     * unavailable, the catch sends the token without storing it, and sp stays null so the block
     * below is skipped.
     */
    public void UpdateFCMToken(String token) {
        Logger.W(Logger.getTag(), "UpdateFCMToken.. " + token);
        Context applicationContext = null;
        SharedPreferences sp = null;

        try {
            applicationContext = Application.getAppContext();
            sp = applicationContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();

            getInstance();
            UpdateFCMTokenToServer(getDeviceToken(), token);
        }

        if (sp != null) {
            String oldFCM = sp.getString(PREF_FCM_TOKEN, null);

            if (oldFCM == null || !oldFCM.contentEquals(token)) {
                sp.edit().putString(PREF_FCM_TOKEN, token).commit();

                getInstance();
                UpdateFCMTokenToServer(getDeviceToken(), token);
            }
        }
    }

    /**
     * Does nothing when no user is logged in. The token saved by UpdateFCMToken then stays stored,
     * so the same token is not resent later; the login calls send the current FCM token
     * themselves. The request runs on a new thread, where SendData blocks and then calls the
     * listener. The listener keeps the stored token on success and removes it on failure, so the
     * next UpdateFCMToken call with that token sends it again.
     */
    public void UpdateFCMTokenToServer(final String deviceToken, final String token) {
        if (isValidLogin() == false) {
            return;
        }

        Logger.W(Logger.getTag(), "Update FCM TO Server.. " + token);

        // update_to_messenger makes updateUserWithParameters set device_token again from
        // getDeviceToken and add os_playerid when it is known.
        final HashMap params = new HashMap();
        params.put("update_to_messenger", true);
        params.put("device_token", deviceToken);
        params.put("fcm_token", token);

        new Thread() {
            @Override
            public void run() {
                getInstance().updateUserWithParameters(params, new NetworkManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, String cursor, Object result) {
                        Logger.W(Logger.getTag(), "Store Endpoint " + params + " ::::: " + result);

                        SharedPreferences sp;
                        if (bSuccess == false) {
                            sp = Application.getAppContext()
                                    .getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
                            sp.edit().remove(PREF_FCM_TOKEN).commit();
                        } else {
                            sp = Application.getAppContext()
                                    .getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
                            sp.edit().putString(PREF_FCM_TOKEN, token).commit();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Fetches an upload identity synchronously. It reads the mUserId field itself, not getUserId,
     * and InitAWS fills that field first; an empty id returns null without a request. The token
     * covers the user id, timestamp, "request" and "identity", in that order, and travels in the
     * JSON body, because the uploader URL is outside mBaseURL and SyncData adds no signing headers
     * for it.
     */
    public Map<String, Object> RequestUploader() throws JSONException {
        Map result = null;

        if (mUserId == null || mUserId.length() == 0) {
            return null;
        }

        String timestamp = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
        String urlString = mUploaderURL + "/request/identity";
        String token = Native.instance().CreateToken(new String[]{mUserId,
                timestamp, "request", "identity"});

        HashMap<String, String> newParameters = new HashMap<>();

        newParameters.put("userid", mUserId);
        newParameters.put("token", token);
        newParameters.put("timestamp", timestamp);

        JSONObject jsonParams = new JSONObject(newParameters);

        JSONObject response = SyncData(jsonParams, "POST", urlString);

        if (response != null && response.optBoolean("success")) {
            result = JsonHelper.toMap(response.optJSONObject("data"));
            Logger.D(Logger.getTag(), "JSON TO MAP : " + result.keySet());

            // data must contain both identity_id and token, since toString is called on each. They
            // are stored in the fields and in AWSProvider, and the whole map is returned.
            uploadIdentityId = result.get("identity_id").toString();
            uploadIdentityToken = result.get("token").toString();
            Logger.D(Logger.getTag(), "ID : " + uploadIdentityId);

            AWSProvider.getInstance().SetToken(uploadIdentityToken);
            AWSProvider.getInstance().SetIdentityID(uploadIdentityId);
        }

        return result;
    }

    /**
     * Builds the {message, code} object that local failures pass as the listener result: code 0
     * for no connection, 400 for argument and upload failures, and SendBird's own code for its
     * errors. Returns null only if building the object throws.
     */
    private JSONObject makeError(int code, String message) {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("message", message);
            object.put("code", code);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }

        return object;
    }

    public void getConfigure(final OnCompleteListener completion) {
        String urlString = getBaseURL() + "/configure";

        GetData(urlString, null, completion);
    }

    /**
     * Checks connectivity and the required arguments, reporting each failure through the listener,
     * then POSTs the hashed password to a path built from the raw username. The username is not
     * encoded, so callers must pass a value that is valid in a path. The hash suffix matches the
     * one in LoginWithEmail, so both must change together.
     */
    public void findEmailWithUsername(String username, String password, final OnCompleteListener completion) {

        if (checkNetworkConnection(completion) == false)
            return;

        if (username == null) {
            // Async Callback with Error 'Empty Username'
            completion.onComplete(false, null, makeError(400, "Empty username"));
            return;
        }

        if (password == null) {
            // Async Callback with Error 'Empty Password'
            completion.onComplete(false, null, makeError(400, "Empty password"));
            return;
        }

        String urlString = getBaseURL()+"/username/" + username;
        HashMap<String, Object> parameters = new HashMap<>();

        // The password is sent as a salted MD5 hash
        String md5pwd = Md5Utils.md5(password + "<PASSWORD_SALT>");
        parameters.put("password", md5pwd);


        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Creates or opens a session at /user/session, with bSignUp sent as the signup field. The
     * email is trimmed but the password is hashed as given, and a null email throws. device_token
     * is added only when known, fcm_token only together with it, and os_playerid only when known.
     */
    public void LoginWithEmail(String email, String password, boolean bSignUp, final OnCompleteListener completion) {

        // Check Internet Connect and call completion
        if (checkNetworkConnection(completion) == false)
            return;

        HashMap<String, Object> parameters = new HashMap<>();
        String urlString = getBaseURL() + "/user/session";

        parameters.put("signup", bSignUp);
        parameters.put("email", email.trim());

        String deviceToken = NetworkManager.getDeviceToken();
        if (deviceToken != null && deviceToken.length() > 0) {
            parameters.put("device_token", deviceToken);

            // FirebaseInstanceId.getToken returns null until a token has been generated; fcm_token
            // is then left out.
            String fcm_token = FirebaseInstanceId.getInstance().getToken();
            Logger.W(Logger.getTag(), "deviceToken ::: " + deviceToken + " :: " + fcm_token);
            if (fcm_token != null)
                parameters.put("fcm_token", fcm_token);
        }

        String playerId = NetworkManager.getOsPlayerId();
        if (playerId != null && playerId.length() > 0) {
            parameters.put("os_playerid", playerId);
        }

        // The password is sent as a salted MD5 hash
        String md5pwd = Md5Utils.md5(password + "<PASSWORD_SALT>");
        parameters.put("password", md5pwd);


        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * With a login result carrying both a user id and a token, it logs in at once, taking the
     * expiry from the current access token in whole seconds. Otherwise it creates a
     * ProfileTracker, which starts tracking on construction, logs in when a non-null profile
     * arrives, and then stops tracking; if no profile change comes, the listener is never called.
     * A null result logs out of Facebook and reports a 400 error.
     */
    public void FacebookLoginProcess(LoginResult loginResult, final OnCompleteListener completion) {
        if (loginResult != null) {
            if (loginResult.getAccessToken().getUserId() != null &&
                    loginResult.getAccessToken().getToken() != null) {

                String facebookId = loginResult.getAccessToken().getUserId();
                String accessToken = loginResult.getAccessToken().getToken();
                // getTime() / 1000 is long division done before widening to double, so
                // milliseconds are dropped: 1234567890999 becomes 1234567890.0.
                double timestamp = AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;

                Logger.W(Logger.getTag(), "Login Success.. with facebook  : " +
                        facebookId + ", " +
                        timestamp);

                NetworkManager.getInstance().LoginWithFacebook(
                        facebookId,
                        accessToken,
                        timestamp,
                        completion
                );
            }
            else {
                // Not Installed facebook on device.
                new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

                        if (currentProfile != null) {
                            String facebookId = currentProfile.getId();
                            String accessToken = AccessToken.getCurrentAccessToken().getToken();
                            double timestamp =
                                    AccessToken.getCurrentAccessToken().getExpires().getTime() / 1000;

                            Logger.W(Logger.getTag(), "Not installed facebook app Login Success.. with facebook  : " +
                                    facebookId + ", " +
                                    timestamp);

                            NetworkManager.getInstance().LoginWithFacebook(
                                    facebookId,
                                    accessToken,
                                    timestamp,
                                    completion
                            );
                            stopTracking();
                        }
                    }
                };
            }

        }
        else {
            // Failed to Facebook Login.

            // Logout
            LoginManager fbLoginManager = LoginManager.getInstance();
            if (fbLoginManager != null)
                fbLoginManager.logOut();

            completion.onComplete(false, null, makeError(400, "Failed to facebook login."));
            return;
        }
    }

    /**
     * Uses the same session endpoint as LoginWithEmail. The Facebook user id, access token and
     * expiry in seconds replace email, password and signup, and the same optional device, FCM and
     * player fields are added.
     */
    public void LoginWithFacebook(String fbUserId, String fbAccessToken, double fbExpireAt, final OnCompleteListener completion) {

        if (checkNetworkConnection(completion) == false)
            return;

        HashMap<String, Object> parameters = new HashMap<>();

        String urlString = getBaseURL() + "/user/session";

        parameters.put("userid", fbUserId);
        parameters.put("access_token", fbAccessToken);
        parameters.put("expires_at", fbExpireAt);

        String deviceToken = NetworkManager.getDeviceToken();
        if (deviceToken != null && deviceToken.length() > 0) {
            parameters.put("device_token", deviceToken);

            String fcm_token = FirebaseInstanceId.getInstance().getToken();
            if (fcm_token != null)
                parameters.put("fcm_token", fcm_token);
        }

        String playerId = NetworkManager.getOsPlayerId();
        if (playerId != null && playerId.length() > 0) {
            parameters.put("os_playerid", playerId);
        }

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Ends the server session for this device and leaves local state alone, which is reset()'s
     * job. SendData sends no body for DELETE, so device_token and os_playerid go into the encoded
     * query string, e.g. ?device_token=abc&os_playerid=p1 in HashMap order.
     */
    public void Logout(OnCompleteListener completion) {
        if (checkNetworkConnection(completion) == false)
            return;

        if (getUserId() == null) {
            completion.onComplete(false, null, makeError(400, "Unauthorized"));
            return;
        }

        String urlString = getBaseURL()+"/user/" + getUserId() + "/session";

        HashMap<String, String> params = new HashMap<>();
        String deviceToken = NetworkManager.getDeviceToken();
        String playerId = NetworkManager.getOsPlayerId();

        if (deviceToken != null && deviceToken.length() > 0) {
            params.put("device_token", deviceToken);
        }

        if (playerId != null && playerId.length() > 0) {
            params.put("os_playerid", playerId);
        }

        String queryString = queryString(params);

        if (queryString != null && queryString.length() > 0) {
            urlString = urlString + "?" + queryString;
        }

        Logger.W(Logger.getTag(), "Logout ::: " + queryString);

        SendData(null, "DELETE", urlString, completion);
    }

    /**
     * DELETE of this device's session whose result is discarded. A null token, no connection or no
     * user id returns without a request, and an empty listener receives the result. The token is
     * appended without URL encoding, unlike Logout's query.
     */
    public void deleteDeviceToken(String deviceToken) {

        if (deviceToken == null)
            return;

        Logger.W(Logger.getTag(), "Delete Device Token...... " + deviceToken);

        // The result of this request is ignored
        OnCompleteListener ignoreResult = new OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, String cursor, Object result) {
            }
        };

        if (!checkNetworkConnection(ignoreResult))
            return;

        if (getUserId() == null)
            return;

        String urlString = getBaseURL()+"/user/" + getUserId() + "/session";
        if (deviceToken != null)
            urlString = urlString + "?device_token=" + deviceToken;

        SendData(null, "DELETE", urlString, ignoreResult);
    }

    /**
     * Logs out of Facebook if a token exists, wipes both preference files, clears the cached user
     * id and user agent, and resets SNSManager. The player id is read before the wipe and written
     * back after it, so it survives. mDeviceToken is not cleared, so the later getDeviceToken
     * returns the cached token without writing it back to the wiped preferences; only an empty
     * cache makes it generate and store a token.
     */
    public void reset() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }

        String playerId = getOsPlayerId();

        SharedPreferences sp = mContext.getSharedPreferences(PREF_NETWORK, Context.MODE_PRIVATE);
        SPHelper.resetPreference(sp);
        mUserId = null;
        mUserAgent = null;

        SNSManager.getInstance().resetSns();

        sp = mContext.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE);
        SPHelper.resetPreference(sp);

        mDeviceToken = getDeviceToken();
        setOsPlayerId(playerId);
    }

    /**
     * POSTs the trimmed email to /user/reset; a null email throws.
     */
    public void ForgotPassword(String email, final OnCompleteListener completion) {

        if (checkNetworkConnection(completion) == false)
            return;

        HashMap<String, Object> parameters = new HashMap<>();
        String urlString = getBaseURL() + "/user/reset";

        parameters.put("email", email.trim());

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Checks only the local user id; GetData then adds the userid header and signs with it.
     */
    public void getMyInfos(final OnCompleteListener completion) {
        if(getUserId() == null) {
            // Async Callback with Error. 'UnAuthorized'
            completion.onComplete(false, null, makeError(400, "Unauthorized"));
            return;
        }

        String urlString = getBaseURL()+"/users/me";

        GetData(urlString, null, completion);
    }

    /**
     * Mutates the caller's map. The check uses containsKey, so even {"update_to_messenger": false}
     * gets device_token and os_playerid added, and the flag itself is sent too. Other keys pass
     * through unchanged; update_to_skinseed from the avatar flow adds nothing. The map is PUT to
     * /user/<user id>, and without a user id a 400 error is reported locally.
     */
    public void updateUserWithParameters(HashMap parameters, OnCompleteListener completion) {
        if (getUserId() == null) {
            // Async Callback with Error 'UnAuthorized'
            completion.onComplete(false, null, makeError(400, "Unauthorized"));
            return;
        }

        if (parameters.containsKey("update_to_messenger")) {
            String deviceToken = NetworkManager.getDeviceToken();
            if (deviceToken != null && deviceToken.length() > 0) {
                parameters.put("device_token", deviceToken);
            }

            String playerId = NetworkManager.getOsPlayerId();
            if (playerId != null && playerId.length() > 0) {
                parameters.put("os_playerid", playerId);
            }
        }

        String urlString = getBaseURL()+"/user/" + getUserId();

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "PUT", urlString, completion);
    }

    /**
     * Null ids are rejected locally; other ids go into the path as given.
     */
    public void getUserWithUserId(String userId, OnCompleteListener completion) {
        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL()+"/users/" + userId;

        GetData(urlString, null, completion);
    }

    /**
     * parameters may be null; GetData turns it into the query string.
     */
    public void getUsersWithParameters(HashMap parameters, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/users";

        GetData(urlString, parameters, completion);
    }

    public void getChannelsWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/channels";

        GetData(urlString, parameters, completion);
    }

    /**
     * The channel add, update, join and leave calls POST the caller's map as the JSON body. new
     * JSONObject(Map) requires String keys.
     */
    public void addChannelWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/channels/add";

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    public void updateChannelWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/channels/update";

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    public void joinChannelWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/channels/join";

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    public void leaveChannelWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/channels/leave";

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * channelUrl goes into the path unencoded, and DELETE sends no body.
     */
    public void deleteChannelWithUrl(String channelUrl, OnCompleteListener completion) {
        if (channelUrl == null) {
            completion.onComplete(false, null, makeError(400, "Cannot delete channel. Empty channel"));
            return;
        }

        String urlString = getBaseURL() + "/channels/" + channelUrl;

        SendData(null, "DELETE", urlString, completion);
    }

    /**
     * PUTs the map as the body to /channels/kick/<channelUrl> after rejecting a null channel
     * locally.
     */
    public void kickUserWithChannelUrl(String channelUrl, HashMap parameters, OnCompleteListener completion) {
        if (channelUrl == null) {
            completion.onComplete(false, null, makeError(400, "Cannot Ban/Unban user. Empty channel"));
            return;
        }

        String urlString = getBaseURL() + "/channels/kick/" + channelUrl;

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "PUT", urlString, completion);
    }

    public void getIsFriendWithUserId(String userid, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/friend/" + userid;

        GetData(urlString, null, completion);
    }

    /**
     * A non-null cursor is appended unencoded as front_cursor, which is why GetData receives null
     * parameters here.
     */
    public void getRecommendUserList(String cursor, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/friends/recommend";
        if (cursor != null)
            urlString += "?front_cursor=" + cursor;

        GetData(urlString, null, completion);
    }

    public void addFriendWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/friends/add";

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    public void removeFriendWithUserId(String userId, OnCompleteListener completion) {
        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL()+"/friends/" + userId;

        SendData(null, "DELETE", urlString, completion);
    }

    public void getCurrentFriendsWithParameters(HashMap parameters, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/friends";

        GetData(urlString, parameters, completion);
    }

    /**
     * Block, unblock, favorite and unfavorite each PUT with no body to a path ending in the user
     * id, and reject null ids locally.
     */
    public void setFriendBlockWithUserId(String userId, OnCompleteListener completion) {

        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL() + "/friends/block/" + userId;

        SendData(null, "PUT", urlString, completion);
    }

    public void setFriendUnblockWithUserId(String userId, OnCompleteListener completion) {

        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL() + "/friends/unblock/" + userId;

        SendData(null, "PUT", urlString, completion);
    }

    public void setFriendFavoriteWithUserId(String userId, OnCompleteListener completion) {

        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL() + "/friends/favorite/" + userId;

        SendData(null, "PUT", urlString, completion);
    }

    public void setFriendUnfavoriteWithUserId(String userId, OnCompleteListener completion) {

        if (userId == null) {
            completion.onComplete(false, null, makeError(400, "Empty User Id"));
            return;
        }

        String urlString = getBaseURL() +
                "/friends/unfavorite/" + userId;

        SendData(null, "PUT", urlString, completion);
    }

    public void getUsersWithChannelUrl(String channelUrl, OnCompleteListener completion) {

        String urlString = getBaseURL() +
                "/channels/" + channelUrl + "/users";

        GetData(urlString, null, completion);
    }

    public void getChatUsersWithChannelUrl(String channelUrl, OnCompleteListener completion) {

        String urlString = getBaseURL() + "/chat/" + channelUrl + "/users";

        GetData(urlString, null, completion);
    }

    /**
     * The search URL lies outside mBaseURL, so the request is unsigned, but it still carries the
     * vendorid, userid and User-Agent headers. A null or empty key searches with no k parameter,
     * and an encoding failure also leaves it out.
     */
    public void getAvatarWithSearch(String key, OnCompleteListener completion) {

        String urlString = getSearchBaseURL();

        if (key != null && key.length() > 0) {
            try {
                urlString += "?k=" + URLEncoder.encode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        GetData(urlString, null, completion);
    }

    /**
     * Avatar update flow. It hashes the decoded image and asks getAvatarInfo whether the server
     * knows that hash, uploading to faces/<hash>.png only when count is 0. It then requests
     * moderation of that public URL and updates the profile only when moderation returns
     * is_explicit false. Every failure shown ends in the listener with bSuccess false. An explicit
     * result, or one without is_explicit, is reported as success with the moderation result and no
     * profile change, so callers must inspect the result.
     */
    public void updateUserProfileWithFilePath(final String path, final OnCompleteListener completion) {
        final Bitmap shareImage = BitmapFactory.decodeFile(path);
        if (shareImage == null) {
            completion.onComplete(false, null, makeError(400, "Image is null"));
            return;
        }

        // The hash comes from BitmapUtils' lossless bytes of the decoded bitmap, not from the
        // file's bytes as in UploadFileForMessage. The same value names the upload key and the
        // avatar field.
        byte[] byteArray = BitmapUtils.convertBitmapToBytesLoseless(shareImage);
        final String imageHash = Md5Utils.md5(byteArray);

        getAvatarInfo(imageHash, new OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, String cursor, final Object result) {
                if (bSuccess == false) {
                    completion.onComplete(bSuccess, cursor, result);
                }
                else {
                    // The success result is cast to JSONObject, so /avatar/<hash> must return an
                    // object in data. A missing count is read as 0 and leads to an upload.
                    int count = ((JSONObject)result).optInt("count", 0);

                    if (count > 0){
                        HashMap params = new HashMap();
                        params.put("url", mUploadPrefixURL + "/faces/" + imageHash + ".png");

                        getContentModerateResult(params, new OnCompleteListener() {
                            @Override
                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                if (bSuccess == false) {
                                    completion.onComplete(false, null, result);
                                }
                                else {
                                    try {
                                        Logger.W(Logger.getTag(), "Content Moderate Result " + result);
                                        Map<String, Object> res =
                                                JsonHelper.toMap(((JSONObject) result));

                                        // Only an explicit false passes. is_explicit must be a
                                        // Boolean for the cast.
                                        if (res.containsKey("is_explicit") == true &&
                                                ((boolean)res.get("is_explicit")) == false) {
                                            HashMap params = new HashMap();
                                            params.put("update_to_skinseed", true);
                                            params.put("avatar", imageHash);

                                            // avatar_size is the decoded width in pixels, e.g. 64
                                            // for a 64x64 image. update_to_skinseed is not
                                            // update_to_messenger, so updateUserWithParameters
                                            // adds no device fields.
                                            if (shareImage.getWidth() > 0) {
                                                params.put("avatar_size", shareImage.getWidth());
                                            }
                                            updateUserWithParameters(params, completion);
                                        }
                                        else {
                                            completion.onComplete(bSuccess, cursor, result);
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                        completion.onComplete(false, null, makeError(400, "Failed to upload"));
                                    }
                                }
                            }
                        });
                    }
                    else {
                        try {
                            // For the "faces" prefix UploadMedia keeps the .png extension, so the
                            // uploaded object sits at the same URL that is then sent for
                            // moderation.
                            UploadMedia(path, "faces", imageHash, new OnCompleteListener() {
                                @Override
                                public void onComplete(boolean bSuccess, String cursor, Object result) {
                                    if (bSuccess == false) {
                                        completion.onComplete(bSuccess, cursor, result);
                                    }
                                    else {
                                        HashMap params = new HashMap();
                                        params.put("url", mUploadPrefixURL + "/faces/" + imageHash + ".png");

                                        getContentModerateResult(params, new OnCompleteListener() {
                                            @Override
                                            public void onComplete(boolean bSuccess, String cursor, Object result) {
                                                if (bSuccess == false) {
                                                    completion.onComplete(false, null, result);
                                                }
                                                else {
                                                    Logger.W(Logger.getTag(), "Content Moderate Result After Upload " + result);

                                                    try {
                                                        Map<String, Object> res =
                                                                JsonHelper.toMap(((JSONObject) result));

                                                        if (res.containsKey("is_explicit") == true &&
                                                                ((boolean)res.get("is_explicit")) == false) {

                                                            HashMap params = new HashMap();
                                                            params.put("update_to_skinseed", true);
                                                            params.put("avatar", imageHash);

                                                            if (shareImage.getWidth() > 0) {
                                                                params.put("avatar_size", shareImage.getWidth());
                                                            }

                                                            updateUserWithParameters(params, completion);
                                                        }
                                                        else {
                                                            completion.onComplete(bSuccess, cursor, result);
                                                        }
                                                    } catch (JSONException je) {
                                                        je.printStackTrace();
                                                        completion.onComplete(false, null, makeError(400, "Failed to upload"));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.onComplete(false, null, makeError(400, "Failed to upload"));
                        }
                    }
                }
            }
        });
    }

    /**
     * GETs /avatar/<hash>. updateUserProfileWithFilePath reads count from the data to decide
     * whether to upload.
     */
    public void getAvatarInfo(String hash, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/avatar/" + hash;

        GetData(urlString, null, completion);
    }

    /**
     * Uses the name up to its first dot as the key, so "photo.v2.jpg" uploads to faces/photo.png;
     * a name without a dot is used whole. UploadMedia's own checks and callbacks then apply.
     */
    public void uploadImage(String filePath, String fileName, OnCompleteListener completion) {
        String s ;
        if (fileName.contains(".")) {
            s = fileName.substring(0, fileName.indexOf("."));
        }
        else {
            s = fileName;
        }

        try {
            UploadMedia(filePath, "faces", s, completion);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null, makeError(400, "Failed to Upload image"));
        }
    }

    /**
     * Names the upload by the MD5 of the file's bytes, which are read wholly into memory. A
     * missing file, a read error, running out of memory or an empty file each end in a 400 error.
     * Otherwise the file goes to the messages prefix, where UploadMedia chooses between .png and
     * .jpeg.
     */
    public void UploadFileForMessage(String path, OnCompleteListener completion) {

        File file = new File(path);
        if (file.exists() == false) {
            completion.onComplete(false, null, makeError(400, "Failed to Upload File." + path));
        }
        else {

            String imageHash = null;

            try {

                byte[] bytes = readFile(file);

                if (bytes != null && bytes.length > 0) {
                    imageHash = Md5Utils.md5(bytes);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                completion.onComplete(false, null, makeError(400, "Failed to Upload File. IOException"));
                return;
            }
            catch (OutOfMemoryError oome) {
                oome.printStackTrace();
                completion.onComplete(false, null, makeError(400, "Failed to Upload File. OOM.."));
                return;
            }


            if (imageHash == null) {
                completion.onComplete(false, null, makeError(400, "Failed to Upload File. null Hash.."));
            }
            else {
                try {
                    UploadMedia(path, "messages", imageHash, completion);
                } catch (JSONException e) {
                    e.printStackTrace();
                    completion.onComplete(false, null, makeError(400, "Failed to Upload File."));
                }
            }
        }
    }

    /**
     * Reads the whole file into one array. Lengths that do not fit an int, from 2^31 bytes up,
     * fail with an IOException because the cast changes the value. The finally block closes the
     * file on every path.
     */
    private byte[] readFile(File file) throws IOException, OutOfMemoryError{
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Uploads filePath under <bucketPrefix>/<fileName><ext> with public-read access and blocks
     * until the transfer ends. Success arrives from the progress listener as {"RESULT": <prefix
     * URL>/<key>}, and S3 or client errors give (false, null, null). An empty path returns without
     * calling the listener, and an interrupted wait only prints. A new TransferManager is built
     * for each upload and shut down afterwards.
     */
    private void UploadMedia(final String filePath, String bucketPrefix, final String fileName, final OnCompleteListener completion) throws JSONException {

        // Without a provider it runs the synchronous setup chain first, which also fills mUserId
        // for the check below.
        if (credentialsProvider == null) {
            // need to setup credential provider
            InitAWS(mContext);
        }

        if (mUserId == null || mUserId.length() == 0) {
            completion.onComplete(false, null, makeError(400, "User id is null"));
            return;
        }

        if (filePath == null || filePath.length() == 0)
            return;

        String ext = ".png";

        // Only the messages prefix decodes the file; faces uploads keep .png.
        if (bucketPrefix.contentEquals("messages")) {
            Bitmap orgImage = BitmapFactory.decodeFile(filePath);
            if (orgImage == null) {
                completion.onComplete(false, null, makeError(400, "Failed to Upload File. Not an image"));
                return;
            }
            Logger.W(Logger.getTag(), "UPLOAD : " + filePath + " :: " + orgImage.hasAlpha());
            // .png is kept only for images 64 wide with alpha and 32 or 64 high; anything else is
            // keyed .jpeg, e.g. an opaque 64x64 image or any 128-wide one. Only the key name
            // changes, and the file's bytes are uploaded unchanged.
            if (orgImage.getWidth() != 64 || orgImage.hasAlpha() != true ||
                    (orgImage.getHeight() != 32 && orgImage.getHeight() != 64)) {
                ext = ".jpeg";
            }
        }

        final String key = bucketPrefix + "/" + fileName + ext;
        final String BucketName = "skinseed";

        Logger.D(Logger.getTag(), "BucketName : " + BucketName + ", KEY : " + key + ", FilePath : " + filePath);

        // Renews expired credentials before the upload. It also creates the provider if setup
        // could not, e.g. when offline, in which case the provider holds no identity.
        RefreshProvider();

        try {
            PutObjectRequest req = new PutObjectRequest(BucketName, key, new File(filePath));
            req.setCannedAcl(CannedAccessControlList.PublicRead);
            TransferManager transferManager = new TransferManager(credentialsProvider);
            Upload upload = transferManager.upload(req);
            // Only the completed event calls the listener; failures surface as exceptions from
            // waitForCompletion below.
            upload.addProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                        String url = mUploadPrefixURL + "/" + key;
                        HashMap<String, String> resultMap = new HashMap<>();
                        resultMap.put("RESULT", url);

                        JSONObject result = new JSONObject(resultMap);
                        Logger.D(Logger.getTag(), "Upload Complete " + result);
                        completion.onComplete(true, null, result);
                    }
                }
            });

            // Blocks the calling thread until the transfer ends. shutdownNow in finally releases
            // the per-upload manager even when the wait throws.
            try {
                upload.waitForCompletion();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                transferManager.shutdownNow();
            }
        } catch (AmazonS3Exception amazonS3Exception) {
            amazonS3Exception.printStackTrace();
            completion.onComplete(false, null, null);
        } catch (AmazonClientException amazonClientException) {
            amazonClientException.printStackTrace();
            completion.onComplete(false, null, null);
        }
    }

    /**
     * Both arguments are required. The message is trimmed before it is POSTed to
     * /message/<channelUrl>/send.
     */
    public void sendMessageWithChannelUrl(String channelUrl, String message, OnCompleteListener completion) {

        if (channelUrl == null || message == null) {
            completion.onComplete(false, null, makeError(400, "Error on send message."));
            return;
        }

        HashMap<String, Object> parameters = new HashMap<>();

        String urlString = getBaseURL() + "/message/" + channelUrl + "/send";

        parameters.put("message", message.trim());

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Marks the channel as read with a PUT that has no body.
     */
    public void readMessageWithChannelUrl(String channelUrl, OnCompleteListener completion) {
        if (channelUrl == null) {
            completion.onComplete(false, null, makeError(400, "Error on mark as read."));
            return;
        }

        String urlString = getBaseURL() + "/message/" + channelUrl + "/mark_as_read";

        SendData(null, "PUT", urlString, completion);
    }

    /**
     * POSTs the map, e.g. {"url": "<prefix URL>/faces/<hash>.png"}; the avatar flow expects
     * is_explicit in the result data.
     */
    public void getContentModerateResult(Map params, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/content/moderation";

        JSONObject jsonParams = new JSONObject(params);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Sends message_id, hash and channel_url together as one JSON object.
     */
    public void saveMessageIdWithImageHash(String messageId, String hash, String channelUrl, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/content/messageid/save";

        HashMap param = new HashMap();
        param.put("message_id", messageId);
        param.put("hash", hash);
        param.put("channel_url", channelUrl);

        JSONObject jsonParams = new JSONObject(param);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * type goes into the path unencoded, and params becomes the JSON body.
     */
    public void sendReportWithType(String type, Map params, OnCompleteListener completion) {
        String urlString = getBaseURL() + "/report/" + type;

        JSONObject jsonParams = new JSONObject(params);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Connects to SendBird as userId. On error the listener gets SendBird's code and message. On
     * success it first starts an asynchronous refresh of any Facebook access token. It then
     * reports success directly when the nickname and profile URL already match, and otherwise
     * updates them first. The listener runs from SendBird's callback, not before this method
     * returns.
     */
    public void SendBirdLogin(String userId, final String userName, final String profileUrl, final OnCompleteListener completion) {
        SendBird.connect(userId, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User user, SendBirdException e) {
                if (e != null) {
                    completion.onComplete(false, null, makeError(e.getCode(), e.getLocalizedMessage()));
                }
                else {
                    // SendBird is successfully logged in
                    if (AccessToken.getCurrentAccessToken() != null) {
                        AccessToken.refreshCurrentAccessTokenAsync();
                    }

                    if (user.getNickname().contentEquals(userName) &&
                            user.getProfileUrl().contentEquals(profileUrl)) {

                        completion.onComplete(true, null, null);
                    }
                    else {
                        Logger.W(Logger.getTag(), "SendBird Update ] " + userName + " : " + profileUrl
                        + " OLD : " + user.getNickname() + " : " + user.getProfileUrl());
                        SendBirdUpdateCurrentUser(userName, profileUrl, completion);
                    }
                }
            }
        });
    }

    /**
     * Sets the SendBird nickname and profile URL and maps the outcome onto the listener the same
     * way SendBirdLogin does.
     */
    public void SendBirdUpdateCurrentUser(final String userName, final String profileUrl, final OnCompleteListener completion) {
        SendBird.updateCurrentUserInfo(userName, profileUrl, new SendBird.UserInfoUpdateHandler() {
            @Override
            public void onUpdated(SendBirdException e) {
                Logger.W(Logger.getTag(), "SendBird Update ] " + userName + " : " + profileUrl);
                if (e != null) {
                    completion.onComplete(false, null, makeError(e.getCode(), e.getLocalizedMessage()));
                }
                else {
                    completion.onComplete(true, null, null);
                }
            }
        });
    }

    /**
     * Callback type shared by the methods above. cursor is the response's cursor or null. result
     * is the data value on server success, the error object on server failure, a makeError object
     * for local checks, {"RESULT": url} after an upload, or null for HTTP, parse and transport
     * failures.
     */
    public interface OnCompleteListener {
        void onComplete(boolean bSuccess, String cursor, Object result);
    }
}
