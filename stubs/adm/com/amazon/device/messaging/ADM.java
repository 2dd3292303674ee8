// Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADM (not served by any registry).
// Registration completes later on the main looper and keeps the id in the app's preferences.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class ADM {
    private static final String KEY = "registration_id";
    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString(KEY, null);
    }

    public void startRegister() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getRegistrationId() == null) {
                    prefs.edit().putString(KEY, "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "")).apply();
                }
            }
        });
    }
}
