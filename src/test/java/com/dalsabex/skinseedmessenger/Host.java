package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.dalsabex.skinseedmessenger.utils.Md5Utils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sendbird.android.ChatStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.HostTable;
import stubs.server.StandInServer;

/**
 * The host's part: what the phone and its network give the app. Starts the stand-in server, installs
 * the host table, gives the app the native library folder and the device id every phone has, and between two tests puts
 * the app's static fields back as a new process would have them (Robolectric keeps one class loader).
 */
public final class Host {
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private Host() {
    }

    /** Call first in each test (in @Before). */
    public static void boot() {
        AndroidKeyStoreProvider.install();
        HostTable.install(StandInServer.start());
        StandInServer.reset();
        ChatStore.reset();
        File libs = new File("target/native-empty");
        libs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        if (initialStatics.isEmpty()) {
            snapshotStatics();
        }
    }

    /** Call last in each test (in @After): the next test starts as a new process. */
    public static void shutDown() {
        // The app's worker threads still waiting on the server would post into the next test: let them end here.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("com.dalsabex.")));
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            try {
                e.getKey().set(null, e.getValue());
            } catch (IllegalAccessException ignored) {
            }
        }
        // Firebase's per-process state too: its app and the instance id store hold the first test's context.
        FirebaseApp.clearInstancesForTest();
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                try {
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * FCM has registered this install and handed it its token: firebase-iid keeps it in its store, where
     * FirebaseInstanceId.getToken() reads it, as on a phone once Play services answered.
     */
    public static void fcmToken(String token) {
        Context c = FirebaseApp.getInstance().getApplicationContext();
        try {
            String version = String.valueOf(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode);
            String entry = new JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString();
            c.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                    .putString("|T|" + c.getString(R.string.gcm_defaultSenderId) + "|*", entry).commit();
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void snapshotStatics() {
        File root = new File("target/classes/com/dalsabex/skinseedmessenger");
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File f : files) {
            String name = "com.dalsabex.skinseedmessenger." + root.toURI().relativize(f.toURI()).getPath()
                    .replace(".class", "").replace('/', '.');
            try {
                Class<?> c = Class.forName(name, true, Host.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$") && !f.getName().equals("R.class")) out.add(f);
        }
    }

    /**
     * A user the server knows (password "secret") and whom the app has stored as signed in, as a login
     * leaves it; shown_recommend set, so the splash goes straight to the main screen.
     */
    public static void signedIn(String userId, String username) {
        signedIn(userId, username, true);
    }

    /** As {@link #signedIn(String, String)}; shownRecommend false leaves the recommended users to be shown first. */
    public static void signedIn(String userId, String username, boolean shownRecommend) {
        StandInServer.addUser(userId, username, username + "@mail.example", Md5Utils.md5("secret" + "<PASSWORD_SALT>"));
        NetworkManager.OnCompleteListener save = (ok, cursor, result) -> {
            try {
                NetworkManager.getInstance().saveUserData(JsonHelper.toMap((JSONObject) result));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        };
        NetworkManager.getInstance().LoginWithEmail(username + "@mail.example", "secret", false, save);
        if (!shownRecommend) return;
        HashMap<String, Object> shown = new HashMap<>();
        shown.put("shown_recommend", true);
        NetworkManager.getInstance().updateUserWithParameters(shown, save);
    }

    /**
     * The Facebook app's part of a login: answers the login request {@code from} started (FacebookActivity, for
     * result) as the Facebook login screen does, granting what was asked with that access token for that user.
     */
    public static void facebookLogin(Activity from, String facebookId, String accessToken) throws Exception {
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        if (started == null || !FacebookActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("expected the Facebook login to start, got " + started);
        }
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        permissions.setAccessible(true);
        result.setAccessible(true);
        AccessToken token = new AccessToken(accessToken, FacebookSdk.getApplicationId(), facebookId, (Collection<String>) permissions.invoke(request),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 5184000000L), new Date(), null);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        Shadows.shadowOf(from).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** Starts the app from its launcher icon and returns the splash screen. */
    public static SplashActivity launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        return next(launch, SplashActivity.class);
    }

    /** Launches the app for a signed-in user and returns the main screen once the login chain reached it. */
    public static MainActivity launchToMain() {
        SplashActivity splash = launch();
        ShadowActivity shadow = Shadows.shadowOf(splash);
        if (!waitFor(() -> shadow.peekNextStartedActivity() != null)) {
            throw new AssertionError("the login chain started nothing");
        }
        return next(splash, MainActivity.class);
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
