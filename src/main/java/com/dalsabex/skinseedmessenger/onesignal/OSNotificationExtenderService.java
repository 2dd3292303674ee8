/*
 * Intercepts each incoming OneSignal push and converts the "sendbird" object nested under
 * "payload" into a map with JsonHelper. Helper.generateNotificationMessage then turns that map
 * into notification fields. A local notification is shown through Helper.sendNotification only
 * when those fields have mute set to false and public_chat_disable is not true. Returning true
 * suppresses OneSignal's own display in every case, so the only notification the user sees is the
 * one built here.
 */
package com.dalsabex.skinseedmessenger.onesignal;

import com.dalsabex.skinseedmessenger.utils.Helper;
import com.dalsabex.skinseedmessenger.utils.JsonHelper;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger;

public class OSNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        final JSONObject data = receivedResult.payload.additionalData;
        // optJSONObject returns null when "payload" is missing or is not an object; in that case
        // nothing is shown.
        JSONObject payload = data.optJSONObject("payload");
        if (payload != null) {
            JSONObject sendbird = payload.optJSONObject("sendbird");
            Logger.W(Logger.getTag(), "OSDebug] Notification displayed with id: " + sendbird);
            try {
                Map<String, Object> mapSendbird = JsonHelper.toMap(sendbird);

                Map notification = Helper.generateNotificationMessage(mapSendbird);

                Logger.W(Logger.getTag(), "OSDebug] Notification " + notification);
                // A notification is shown only when "mute" is present and false, so a missing key
                // counts as muted. The cast unboxes, so the stored value must be a Boolean.
                if ( notification.containsKey("mute") && (Boolean) notification.get("mute") == false ) {
                    String messageFrom = null;
                    String messageBody = null;
                    boolean bSilentMode = false;
                    // Always 0 here; the reply activity cancels id 0 after it sends a reply.
                    int notificationId = 0;
                    String channelUrl = null;
                    if (notification.containsKey("message_from")) {
                        messageFrom = (String) notification.get("message_from");
                    }
                    if (notification.containsKey("message_body")) {
                        messageBody = (String) notification.get("message_body");
                    }
                    if (notification.containsKey("silent_mode")) {
                        bSilentMode = (boolean) notification.get("silent_mode");
                    }
                    if (notification.containsKey("channel_url")) {
                        channelUrl = (String) notification.get("channel_url");
                    }
                    boolean bDisablePublicChat = false;
                    if (notification.containsKey("public_chat_disable")) {
                        bDisablePublicChat = (boolean) notification.get("public_chat_disable");
                    }

                    // When public_chat_disable is true, the notification is dropped even though it
                    // is not muted.
                    if (!bDisablePublicChat) {
                        Helper.sendNotification(OSNotificationExtenderService.this, messageFrom, messageBody, bSilentMode, notificationId, channelUrl);
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        //Return true to stop the notification from displaying.
        return true;
    }
}
