/*
 * Tests chat notifications from both push paths. FCM messages go to MyFirebaseMessagingService and
 * OneSignal payloads go to OSNotificationExtenderService, each wrapping the chat SDK payload that
 * sendbird builds. The helpers clear every notification before a push and then read id 0, so a
 * null result means the app chose not to notify. Tests then follow the tap intent into the chat,
 * the OneSignal open handler, the quick-reply action and the FCM token upload. boot signs in u1
 * (alice), adds u2 (bob) and creates the group chat between them that most pushes target.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalsabex.skinseedmessenger.chats.ChatActivity;
import com.dalsabex.skinseedmessenger.fcm.MyFirebaseMessagingService;
import com.dalsabex.skinseedmessenger.managers.NetworkManager;
import com.dalsabex.skinseedmessenger.notification.NotificationReceiverActivity;
import com.dalsabex.skinseedmessenger.onesignal.OSNotificationExtenderService;
import com.dalsabex.skinseedmessenger.onesignal.OSNotificationOpenedHandler;
import com.dalsabex.skinseedmessenger.utils.SPHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.sendbird.android.ChatStore;
import com.sendbird.android.UserMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import stubs.server.StandInServer;

import static com.dalsabex.skinseedmessenger.MeProfileTest.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat pushes by FCM and OneSignal, the tap, the quick reply and the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * URL of the u1–u2 group channel, created anew in boot.
     */
    private String group;

    @Before
    public void boot() {
        Host.boot();
        Host.signedIn("u1", "alice");
        StandInServer.addUser("u2", "bob", "bob@mail.example", "x");
        group = ChatStore.createGroupChannel(Arrays.asList("u1", "u2"), true, null, null, null).getUrl();
    }

    @After
    public void shutDown() {
        Host.shutDown();
    }

    /** The chat SDK's push for a message, as its "sendbird" payload. */
    static JSONObject sendbird(String from, String text, String channelUrl) throws Exception {
        // Carries type MESG, the text, the sender's id and name, and the target channel URL, which
        // the app's services read to build or suppress a notification.
        return new JSONObject().put("type", "MESG").put("message", text).put("sender", new JSONObject().put("id", from).put("name", from))
                .put("channel", new JSONObject().put("channel_url", channelUrl).put("name", ""));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A chat push as FCM hands it to the app's messaging service; the notification it left, or null. */
    static Notification fcm(String from, String text, String channelUrl) throws Exception {
        // Clearing first means getNotification(0) below can only see what this push posted.
        notifications().cancelAll();
        Bundle data = new Bundle();
        // Only the sendbird entry carries the chat message; the other keys give the RemoteMessage
        // a sender and a unique message id.
        data.putString("from", "1234567890");
        data.putString("google.message_id", "0:" + UUID.randomUUID());
        data.putString("message", from + ": " + text);
        data.putString("sendbird", sendbird(from, text, channelUrl).toString());
        // The service is created and called directly rather than through a real FCM delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Reads the notification posted with id 0, or null when the push was suppressed.
        return shadowOf(notifications()).getNotification(0);
    }

    static Intent tap(Notification n) {
        // The intent saved in the notification's content PendingIntent, which is what a tap would
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void fcmPushShowsTheMessageTapOpensTheChatAndForegroundRulesApply() throws Exception {
        // A second group that includes u3, for pushes that must still show while another chat is
        // open.
        String other = ChatStore.createGroupChannel(Arrays.asList("u1", "u2", "u3"), false, null, null, null).getUrl();
        fcm("bob", "earlier", other); // not tapped: the next push replaces it
        Notification n = fcm("bob", "hello", group);
        assertEquals("bob", shadowOf(n).getContentTitle());
        assertEquals("hello", shadowOf(n).getContentText());
        // DEFAULT_ALL makes sound, vibration and lights follow the system defaults.
        assertEquals(Notification.DEFAULT_ALL, n.defaults);

        // The tap starts SplashActivity, which leads through MainActivity into the chat for the
        // pushed channel.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap(n)).setup().get();
        assertTrue(Host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        MainActivity main = Host.next(splash, MainActivity.class);
        ChatActivity chat = Host.next(main, ChatActivity.class);
        assertEquals(group, chat.getIntent().getStringExtra("channel_url"));
        // The chat records itself as the open channel, and the suppression checks below depend on
        // that.
        assertTrue(Host.waitFor(() -> group.equals(Constants.CURRENT_JOINED_CHANNEL_URL)));

        // These are suppressed: a push for the chat on screen, one for an open channel, and one
        // for a channel in MUTE_CHANNELS; a push for another group still shows.
        assertNull(fcm("bob", "in the open chat", group));
        assertNotNull(fcm("bob", "elsewhere", other));
        assertNull(fcm("bob", "public", ChatStore.createOpenChannel("Lobby", Arrays.asList("u2"), null)));
        ArrayList<String> muted = new ArrayList<>(Arrays.asList(other));
        // MUTE_CHANNELS is stored as a list of channel URLs in the app's preferences file.
        SPHelper.putValueToPreference(main.getSharedPreferences("PREF_SKINSEED_MESSENGER", Context.MODE_PRIVATE), "MUTE_CHANNELS", muted);
        assertNull(fcm("bob", "muted", other));
    }

    /** OneSignal's push data for a chat message: the chat SDK's payload under additionalData. */
    private static JSONObject additionalData(String from, String text, String channelUrl) throws Exception {
        // Nests the chat SDK payload under payload.sendbird, the shape the extender service reads.
        return new JSONObject().put("payload", new JSONObject().put("sendbird", sendbird(from, text, channelUrl)));
    }

    /** The push as OneSignal hands it to the app's extender service; the notification it left, or null. */
    private static Notification oneSignal(JSONObject additionalData) throws Exception {
        notifications().cancelAll();
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).put("a", additionalData);
        // The payload goes in as JSON strings inside json_payload, with a fresh random UUID per
        // push and a timestamp in seconds.
        Intent work = new Intent().putExtra("json_payload", new JSONObject().put("custom", custom.toString()).put("alert", "new message").toString())
                .putExtra("timestamp", System.currentTimeMillis() / 1000);
        // startCommand runs the service's work; the wait below holds until it stops itself, and
        // only then is the notification checked.
        OSNotificationExtenderService service = Robolectric.buildService(OSNotificationExtenderService.class, work).create().startCommand(0, 1).get();
        assertTrue(Host.waitFor(() -> shadowOf(service).isStoppedBySelf()));
        return shadowOf(notifications()).getNotification(0);
    }

    @Test
    public void oneSignalPushIsShownByTheAppAndOpeningItGoesToTheChat() throws Exception {
        // An earlier push for another group, which the next one replaces under id 0.
        oneSignal(additionalData("bob", "earlier", ChatStore.createGroupChannel(Arrays.asList("u1", "u2", "u3"), false, null, null, null).getUrl()));
        Notification n = oneSignal(additionalData("bob", "hi there", group));
        assertEquals("bob", shadowOf(n).getContentTitle());
        assertEquals("hi there", shadowOf(n).getContentText());
        assertEquals(group, tap(n).getStringExtra("channel_url"));

        // With the app in the foreground at MainActivity, a push for an open channel shows
        // nothing.
        Host.launchToMain();
        assertNull(oneSignal(additionalData("bob", "public", ChatStore.createOpenChannel("Lobby", Arrays.asList("u2"), null))));
        // Builds the open result by hand with an Opened action, the way OneSignal reports a tap.
        OSNotificationOpenResult opened = new OSNotificationOpenResult();
        opened.notification = new OSNotification();
        opened.notification.payload = new OSNotificationPayload();
        opened.notification.payload.additionalData = additionalData("bob", "hi there", group);
        opened.action = new OSNotificationAction();
        opened.action.type = OSNotificationAction.ActionType.Opened;
        new OSNotificationOpenedHandler().notificationOpened(opened);
        // The handler starts MainActivity with the channel URL and direct_to_chat set.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(group, main.getStringExtra("channel_url"));
        assertTrue(main.getBooleanExtra("direct_to_chat", false));
    }

    @Test
    public void quickReplyFromTheNotificationPostsTheMessage() throws Exception {
        Notification n = fcm("bob", "coming?", group);
        // The first action is the quick reply; its saved intent gets the typed text attached as
        // RemoteInput results under quick_reply.
        Notification.Action reply = n.actions[0];
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("quick_reply", "on my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);

        // Creating NotificationReceiverActivity with that intent sends the reply as u1 and then
        // clears the notification.
        Robolectric.buildActivity(NotificationReceiverActivity.class, intent).create();
        assertTrue(Host.waitFor(() -> ChatStore.getGroupChannel(group).getLastMessage() instanceof UserMessage));
        UserMessage sent = (UserMessage) ChatStore.getGroupChannel(group).getLastMessage();
        assertEquals("on my way", sent.getMessage());
        assertEquals("u1", sent.getSender().getUserId());
        assertTrue(Host.waitFor(() -> shadowOf(notifications()).size() == 0));
    }

    @Test
    public void fcmTokenReachesTheServer() {
        NetworkManager.getInstance().UpdateFCMToken("fcm-token-0"); // the first token, none stored yet
        // server("u1") is the user's record on StandInServer; the token must show up in its
        // device_tokens.
        assertTrue(Host.waitFor(() -> server("u1").optJSONObject("device_tokens").toString().contains("fcm-token-0")));
        // A changed token reaches the server on the next launch to MainActivity.
        Host.fcmToken("fcm-token-1");
        Host.launchToMain();
        assertTrue(Host.waitFor(() -> server("u1").optJSONObject("device_tokens").toString().contains("fcm-token-1")));
    }
}
