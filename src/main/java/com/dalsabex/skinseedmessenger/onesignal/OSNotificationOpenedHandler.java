/*
 * Handles a tap on a OneSignal notification by routing the user into the app. It decodes the same
 * payload.sendbird object as the extender service. If Constants.INITIALIZED is true, it opens
 * MainActivity and adds direct_to_chat and channel_url extras when the message names a channel.
 * With no additional data, no payload, a JSON error or an uninitialized app, it falls through and
 * starts LaunchActivity. The action type is only logged.
 */
package com.dalsabex.skinseedmessenger.onesignal;

import android.content.Intent;

import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.LaunchActivity;
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class OSNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    /**
     * Called when a notification is opened. Opens the main screen (and the chat, if the
     * notification names a channel) when the app is initialized, otherwise starts the launch screen.
     *
     * @param result The opened notification and the action taken on it
     */
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        // Used only in the log line below; every action type takes the same route.
        OSNotificationAction.ActionType actionType = result.action.type;

        JSONObject data = result.notification.payload.additionalData;
        // additionalData is null when the push carried no custom data; that case goes straight to
        // the launch screen.
        if (data != null) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload != null) {
                JSONObject sendbird = payload.optJSONObject("sendbird");
                try {
                    Map<String, Object> mapSendBird = JsonHelper.toMap(sendbird);
                    Map notification = Helper.generateNotificationMessage(mapSendBird);
                    Logger.W(Logger.getTag(), "OSDebug] Open Handler " + actionType + " :: " + notification);

                    Logger.W(Logger.getTag(), "OSDebug] IS Initialized " + Constants.INITIALIZED);
                    if ( Constants.INITIALIZED ) {
                        String channelUrl = null;
                        if (notification.containsKey("channel_url")) {
                            channelUrl = (String) notification.get("channel_url");
                        }
                        Intent intent = new Intent(Application.getAppContext(), MainActivity.class);
                        // NEW_TASK is required because the application context, not an activity,
                        // starts this activity. CLEAR_TOP brings an existing MainActivity forward
                        // and removes the activities above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if ( channelUrl != null ) {
                            intent.putExtra("direct_to_chat", true);
                            intent.putExtra("channel_url", channelUrl);
                        }
                        Application.getAppContext().startActivity(intent);
                        // Returning here skips the LaunchActivity fallback below.
                        return;
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        Intent intent = new Intent(Application.getAppContext(), LaunchActivity.class);
        // TASK_ON_HOME makes Back from the launch screen return to the home screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        Application.getAppContext().startActivity(intent);
    }
}
