/*
 * Receives the intent fired by a notification's inline reply action, pulls out the typed text and
 * the channel URL, and hands both to NetworkManager to post. The activity finishes itself inside
 * onCreate. The send result is posted back to the main thread, where it is logged and notification
 * id 0 is cancelled.
 */
package com.dalsabex.skinseedmessenger.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.RemoteInput;

import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;

import utils.Logger;

public class NotificationReceiverActivity extends Activity {

    // Closes right away; the quick reply is sent in the background
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_receiver);

        // The "channel_url" extra names the channel the reply goes to; it is null if the intent
        // lacks it and is passed on unchanged.
        String channelUrl = getIntent().getStringExtra("channel_url");
        String message = getMessageText(getIntent());

        // Built on the main looper before finish() so that the send callback, which may arrive on
        // another thread, can clear the notification on the UI thread.
        final Handler guiHandler = new Handler(getMainLooper());

        finish();

        NetworkManager.getInstance().sendMessageWithChannelUrl(channelUrl, message, new NetworkManager.OnCompleteListener() {
            @Override
            public void onComplete(final boolean bSuccess, String cursor, final Object result) {
                guiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.W(Logger.getTag(), "Reply :::: Notification..... :: " + bSuccess + " :: " + result);
                        clearNotification();
                    }
                });
            }
        });
    }

    /**
     * Reads the "quick_reply" text from the RemoteInput results; returns null when the intent
     * carries no remote input or that key is absent.
     */
    private String getMessageText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        String message = null;
        if (remoteInput != null) {
            Logger.W(Logger.getTag(), "Reply :::: " + remoteInput.getCharSequence("quick_reply") + ", " + intent.getStringExtra("channel_url"));

            if (remoteInput.getCharSequence("quick_reply") != null) {
                message =  remoteInput.getCharSequence("quick_reply").toString();
            }
        }
        return message;
    }

    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 matches the notificationId of 0 that the extender service passes to
        // Helper.sendNotification.
        notificationManager.cancel(0);
    }
}
