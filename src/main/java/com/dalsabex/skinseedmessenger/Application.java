/*
 * Keeps the application context in a static field and starts the Facebook SDK, Firebase, activity
 * lifecycle tracking, SendBird and OneSignal, in that order, when the process starts. The
 * OneSignal callback passes the player id on to NetworkManager once it is known. The static
 * helpers report foreground state through MyLifecycleHandler and whether another package is
 * installed.
 */
package com.dalsabex.skinseedmessenger;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.onesignal.OSNotificationOpenedHandler;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.onesignal.OneSignal;
import com.sendbird.android.SendBird;

/**
 * Keeps the application context and starts the SDKs the app relies on.
 */
public class Application extends android.app.Application {

    /**
     * Set only in onCreate, so getAppContext returns null until the application object has been
     * created.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // What the libraries' init providers do on a phone, before anything uses them.
        FacebookSdk.sdkInitialize(mContext);
        FirebaseApp.initializeApp(mContext);

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        SendBird.init(Constants.SEND_BIRD_APP_ID, mContext);

        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OSNotificationOpenedHandler())
                .init();
        // OneSignal calls back with its user id, which is stored in NetworkManager as the player
        // id.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                NetworkManager.setOsPlayerId(userId);
            }
        });
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static boolean isApplicationInForeground() {
        return MyLifecycleHandler.isApplicationInForeground();
    }

    /**
     * Asking for package info with flags 0 succeeds only when the package is installed;
     * NameNotFoundException means it is not, so the result is false.
     */
    public static boolean isPackageExisted(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
