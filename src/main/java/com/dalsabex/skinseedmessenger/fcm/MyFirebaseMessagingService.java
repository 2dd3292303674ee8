/*
 * Turns each incoming push message into a notification. The raw data map is passed to
 * Helper.generateNotificationMessage, and only a message whose "mute" entry is false and whose
 * public chat is not disabled reaches sendNotification. While the app is in the foreground,
 * sendNotification drops messages for the channel the user has open and messages whose channel URL
 * contains "open". Other messages become a notification that opens the splash screen or the main
 * screen, depending on Constants.INITIALIZED. On Android N and later it also carries a quick-reply
 * action.
 */
package com.dalsabex.skinseedmessenger.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;

import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.SplashActivity;
import com.dalsabex.skinseedmessenger.notification.NotificationReceiverActivity;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import utils.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Logger.W(Logger.getTag(), "Firebase Received : " + remoteMessage.getData());

        Logger.W(Logger.getTag(), "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.W(Logger.getTag(), "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.W(Logger.getTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Map<String, String> data = remoteMessage.getData();

        // Generate a human readable message
        Map message = Helper.generateNotificationMessage( data );

        // A message with no "mute" key gets no notification at all; the value must be a Boolean
        // for the cast to work.
        if(message.containsKey("mute")){
            if(!(Boolean)message.get("mute")){
                String sender_name = null;
                String body_msg = null;
                boolean silent_mode = false;
                // Never reassigned, so every notification is posted under id 0.
                int notification_id = 0;
                String channel_url = null;

                if(message.containsKey("message_from")) sender_name = (String)message.get("message_from");
                if(message.containsKey("message_body")) body_msg = (String)message.get("message_body");
                // Silent mode defaults to false, so a message without the key gets sound and
                // maximum priority.
                if(message.containsKey("silent_mode")) silent_mode = (boolean)message.get("silent_mode");

                if(message.containsKey("channel_url")) channel_url = (String)message.get("channel_url");

                boolean bDisablePublicChat = false;
                if(message.containsKey("public_chat_disable")) bDisablePublicChat = (boolean)message.get("public_chat_disable");

                // With public chat disabled, the message is dropped here even though it is not
                // muted.
                if(!bDisablePublicChat){
                    sendNotification(sender_name, body_msg, silent_mode, notification_id, channel_url);
                }
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String sender_name, String message, boolean silentMode, int notify_id, String channel_url) {
        Logger.W(Logger.getTag(), "Firebase : " + message + " : Notification Id :: " + notify_id + ", "+ Constants.INITIALIZED + " :: " + channel_url);

        // In the foreground, a message for the channel the user has joined right now is dropped,
        // since it is already shown on screen. An empty or null current channel skips this check.
        if(Application.isApplicationInForeground()){
            if((Constants.CURRENT_JOINED_CHANNEL_URL != null) && (Constants.CURRENT_JOINED_CHANNEL_URL.length() > 0)){
                if((channel_url != null) && channel_url.contentEquals(Constants.CURRENT_JOINED_CHANNEL_URL)){
                    Logger.W(Logger.getTag(), "Don't Push... " + channel_url);
                    return;
                }
            }
        }
        // A second foreground filter: any channel URL containing "open" is dropped. In the
        // background, both filters are skipped and the notification is always built.
        if(Application.isApplicationInForeground()){
            /* Don't Show Open Channel */
            if(channel_url != null && channel_url.contains("open")){
                Logger.W(Logger.getTag(), "Don't Push... app foreground " + channel_url);
                return;
            }
        }

        PendingIntent pendingIntent;
        Intent intent = null;

        // Open the splash screen until the app is initialized
        if(Constants.INITIALIZED == false){
            intent = new Intent(this, SplashActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // CLEAR_TOP brings an existing instance of the target activity forward, removing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // These extras let the opened screen go straight to the channel. Without a channel URL the
        // screen opens normally. Each notification replaces the last one, so its extras replace
        // those of the pending intent not yet tapped.
        if(channel_url != null){
            intent.putExtra("direct_to_chat", true);
            intent.putExtra("channel_url", channel_url);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String title = sender_name;

        // With no sender name, the app name from resources is used as the title.
        if(title == null) title = getString(R.string.notification_app_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_noti)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Inline replies from a notification need Android N (API 24) or later, so older devices
        // get only the tap action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Quick Reply
            String replyLabel = getString(R.string.reply);
            // The typed reply is stored under the key "quick_reply" in the results delivered to
            // the receiver activity.
            RemoteInput remoteInput = new RemoteInput.Builder("quick_reply")
                    .setLabel(replyLabel)
                    .build();

            Intent remoteIntent = new Intent(this, NotificationReceiverActivity.class);
            // The channel URL tells the receiver activity where to post the reply; it may be null
            // when the message had none.
            remoteIntent.putExtra("channel_url", channel_url);
            // Uses request code 0 like the tap intent, but it targets a different activity, so the
            // two pending intents stay separate.
            PendingIntent replyPendingIntent = PendingIntent.getActivity(this, 0, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Create the reply action and add the remote input.
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.airplane,
                            replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true)
                            .build();

            notificationBuilder.addAction(action);
        }

        // A silent notification keeps the builder's plain defaults, with no sound, vibration or
        // raised priority.
        if(!silentMode) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        // Build the notification and issue it with the notification manager.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notify_id, notificationBuilder.build());
    }
}
