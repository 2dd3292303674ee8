package com.dalsabex.skinseedmessenger.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.LruCache;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalsabex.skinseedmessenger.Application;
import com.dalsabex.skinseedmessenger.Constants;
import com.dalsabex.skinseedmessenger.MainActivity;
import com.dalsabex.skinseedmessenger.R;
import com.dalsabex.skinseedmessenger.SplashActivity;
import com.dalsabex.skinseedmessenger.notification.NotificationReceiverActivity;
import com.sendbird.android.SendBird;
import com.sendbird.android.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.Logger;

public class Helper {

    public interface OnCompleteListener {
        void onComplete(boolean bSuccess, Object result);
    }

    public static final int REQUEST_STORAGE_PERMISSIONS = 100;

    static final ExecutorService sLoader = Executors.newFixedThreadPool(4);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Remote images only; local files such as Avatar/temp.png are rewritten under the same name.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * The latest request per view. A recycled row that was bound again drops the older result.
     */
    private static final WeakHashMap<ImageView, Object> sRequests = new WeakHashMap<>();

    private static final int MODE_PLAIN = 0, MODE_RENDER = 1, MODE_FACE = 2;

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void displayUrlImage(ImageView view, String url) {
        displayUrlImage(view, url, true);
    }

    /**
     * bProgress shows the progress image while loading; without it the old image stays until the
     * new one is there.
     */
    public static void displayUrlImage(ImageView view, String url, boolean bProgress) {
        displayUrlImage(view, url, bProgress, false, false, null);
    }

    /**
     * bPixelated scales without smoothing (small images always are: avatars are 8x8 faces).
     * bRender shows a skin texture as the front and back preview drawn by SkinUtils; any other
     * image is shown as it is. The listener gets the shown Bitmap on the UI thread, or false.
     */
    public static void displayUrlImage(ImageView view, String url, boolean bProgress, boolean bPixelated,
                                       boolean bRender, OnCompleteListener listener) {
        load(view, url, bProgress, bPixelated, bRender ? MODE_RENDER : MODE_PLAIN, 0, listener);
    }

    /**
     * Shows resId when there is no url or the image cannot be loaded.
     */
    public static void displayUrlImageWithDefaultResId(ImageView view, String url, int resId) {
        load(view, url, true, false, MODE_PLAIN, resId, null);
    }

    /**
     * Shows the 8x8 face of the skin at url (SkinUtils.MakeAvatarImage). The listener gets that face
     * Bitmap; an image that is not a skin fails.
     */
    public static void displayUrlImageFace(ImageView view, String url, OnCompleteListener listener) {
        load(view, url, false, true, MODE_FACE, 0, listener);
    }

    private static void load(final ImageView view, final String url, final boolean bProgress, final boolean bPixelated,
                             final int mode, final int errorResId, final OnCompleteListener listener) {
        if (view == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            sMainHandler.post(() -> load(view, url, bProgress, bPixelated, mode, errorResId, listener));
            return;
        }
        final Object request = new Object();
        sRequests.put(view, request);
        Bitmap cached = mode == MODE_PLAIN && url != null ? sCache.get(url) : null;
        if (cached != null) {
            show(view, cached, bPixelated, errorResId, listener);
            return;
        }
        if (bProgress) view.setImageResource(R.drawable.progress_animation);

        sLoader.execute(() -> {
            Bitmap bitmap = loadBitmap(url);
            if (bitmap != null && mode != MODE_PLAIN) {
                boolean bSkin = bitmap.getWidth() == 64 && (bitmap.getHeight() == 64 || bitmap.getHeight() == 32);
                if (mode == MODE_FACE) {
                    bitmap = bSkin ? SkinUtils.MakeAvatarImage(bitmap) : null;
                } else if (bSkin) {
                    // Slim (3 px) arms leave the last columns of the right arm texture empty.
                    boolean bSlim = bitmap.getHeight() == 64 && Color.alpha(bitmap.getPixel(54, 20)) == 0;
                    bitmap = SkinUtils.MakeThumbnailImage(bitmap, bSlim ? "ALEX" : "STEVE", true, true);
                }
            }
            final Bitmap result = bitmap;
            sMainHandler.post(() -> {
                if (sRequests.get(view) == request) show(view, result, bPixelated, errorResId, listener);
            });
        });
    }

    private static void show(ImageView view, Bitmap bitmap, boolean bPixelated, int errorResId, OnCompleteListener listener) {
        sRequests.remove(view);
        if (bitmap == null) {
            if (errorResId != 0) view.setImageResource(errorResId);
        } else {
            BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
            if (bPixelated || (bitmap.getWidth() <= 64 && bitmap.getHeight() <= 64)) drawable.setFilterBitmap(false);
            view.setImageDrawable(drawable);
        }
        if (listener != null) listener.onComplete(bitmap != null, bitmap);
    }

    /**
     * Reads an http(s) URL, a file:// Uri or a file path. Blocks; null on failure.
     */
    static Bitmap loadBitmap(String src) {
        if (src == null || src.length() == 0) return null;
        boolean bRemote = src.startsWith("http://") || src.startsWith("https://");
        Bitmap bitmap = bRemote ? sCache.get(src) : null;
        if (bitmap != null) return bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try {
            if (bRemote) {
                byte[] bytes = readUrl(src);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (bitmap != null) sCache.put(src, bitmap);
            } else {
                bitmap = BitmapFactory.decodeFile(src.startsWith("file://") ? Uri.parse(src).getPath() : src, options);
            }
        } catch (IOException | RuntimeException e) {
            Logger.W(Logger.getTag(), "Image load failed " + src + " : " + e);
        }
        return bitmap;
    }

    private static byte[] readUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(connection.getInputStream(), out);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
        }
    }

    /**
     * Saves the file at url as fileName in the app's Pictures folder (no storage permission needed)
     * on a worker thread, then tells the user where it went. Throws when the folder cannot be made.
     */
    public static void downloadUrl(final String url, final String fileName, Context context) throws IOException {
        final Context appContext = context.getApplicationContext();
        File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = new File(appContext.getFilesDir(), Environment.DIRECTORY_PICTURES);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);

        final File file = new File(dir, fileName);
        sLoader.execute(() -> {
            String message;
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(readUrl(url));
                message = appContext.getString(R.string.toast_picture_saved_format, file.getAbsolutePath());
            } catch (IOException e) {
                file.delete();
                message = appContext.getString(R.string.toast_picture_save_failed);
            }
            final String text = message;
            sMainHandler.post(() -> Toast.makeText(appContext, text, Toast.LENGTH_LONG).show());
        });
    }

    /**
     * True when READ and WRITE external storage are granted. Otherwise asks for both (request code
     * 100) and returns false; the user then repeats the action.
     */
    public static boolean requestReadWriteStoragePermissions(Activity activity) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * "path" (a readable file; content Uris are copied into the cache under their display name),
     * "mime" and "size" (Integer bytes). Null when the Uri cannot be read.
     */
    public static Hashtable<String, Object> getFileInfo(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        try {
            File file;
            String mime = null;
            if ("content".equals(uri.getScheme())) {
                String name = null;
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                if (name == null) name = "file_" + System.currentTimeMillis();
                File dir = new File(context.getCacheDir(), "Picked");
                dir.mkdirs();
                file = new File(dir, new File(name).getName());
                try (OutputStream out = new FileOutputStream(file)) {
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    if (in == null) return null;
                    copy(in, out);
                }
                mime = context.getContentResolver().getType(uri);
            } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else {
                return null;
            }
            if (!file.isFile()) return null;

            if (mime == null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                mime = options.outMimeType;
            }
            if (mime == null) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            }

            Hashtable<String, Object> info = new Hashtable<>();
            info.put("path", file.getAbsolutePath());
            info.put("mime", mime != null ? mime : "application/octet-stream");
            info.put("size", (int) file.length());
            return info;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The time for today's messages, otherwise the date and time, in the user's locale and 12/24h
     * setting.
     */
    public static String getDisplayDateTime(Context context, long millis) {
        String time = DateFormat.getTimeFormat(context).format(new Date(millis));
        if (DateUtils.isToday(millis)) return time;
        return DateFormat.getDateFormat(context).format(new Date(millis)) + " " + time;
    }

    /**
     * The time for today, otherwise only the date.
     */
    public static String getDisplayTimeOrDate(Context context, long millis) {
        Date date = new Date(millis);
        return DateUtils.isToday(millis) ? DateFormat.getTimeFormat(context).format(date)
                : DateFormat.getDateFormat(context).format(date);
    }

    /**
     * True when the two times are less than the given number of minutes apart, in either order.
     */
    public static boolean isLessThenMinute(long later, long earlier, int minutes) {
        return Math.abs(later - earlier) < minutes * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Nicknames joined with ", ". bExceptMe leaves out the current user.
     */
    public static String getDisplayMemberNames(List<User> members, boolean bExceptMe) {
        StringBuilder names = new StringBuilder();
        if (members == null) return "";
        for (User user : members) {
            if (bExceptMe && isMe(user.getUserId())) continue;
            if (names.length() > 0) names.append(", ");
            names.append(user.getNickname());
        }
        return names.toString();
    }

    /**
     * As getDisplayMemberNames, for participant maps ("userid", "username").
     */
    public static String getDisplayMemberNamesWithMap(List members, boolean bExceptMe) {
        StringBuilder names = new StringBuilder();
        if (members == null) return "";
        for (Object item : members) {
            if (!(item instanceof Map)) continue;
            Map member = (Map) item;
            if (bExceptMe && isMe(String.valueOf(member.get("userid")))) continue;
            if (member.get("username") == null) continue;
            if (names.length() > 0) names.append(", ");
            names.append(member.get("username"));
        }
        return names.toString();
    }

    /**
     * The avatar url of the first other participant, else of the first participant with one; null
     * when there is none.
     */
    public static String getDisplayCoverImageUrlWithMap(List members) {
        String cover = null;
        if (members == null) return null;
        for (Object item : members) {
            if (!(item instanceof Map) || !(((Map) item).get("avatar") instanceof Map)) continue;
            Object url = ((Map) ((Map) item).get("avatar")).get("url");
            if (url == null) continue;
            if (!isMe(String.valueOf(((Map) item).get("userid")))) return url.toString();
            if (cover == null) cover = url.toString();
        }
        return cover;
    }

    private static boolean isMe(String userId) {
        User me = SendBird.getCurrentUser();
        return me != null && me.getUserId().equals(userId);
    }

    /**
     * Reads a chat push: the FCM data map (its "sendbird" entry is a JSON string) or the "sendbird"
     * object itself (OneSignal). "mute" is always present; the notification settings decide the
     * rest: silent mode, message preview (off hides the text) and public (open) chat pushes.
     */
    public static Map generateNotificationMessage(Map data) {
        Map sendbird = data != null ? data : new HashMap();
        Object payload = sendbird.get("sendbird");
        try {
            if (payload instanceof String) sendbird = JsonHelper.toMap(new JSONObject((String) payload));
            else if (payload instanceof Map) sendbird = (Map) payload;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String channelUrl = null;
        if (sendbird.get("channel") instanceof Map) {
            Object url = ((Map) sendbird.get("channel")).get("channel_url");
            if (url != null) channelUrl = url.toString();
        }
        if (channelUrl == null && sendbird.get("channel_url") != null) channelUrl = sendbird.get("channel_url").toString();
        Object from = sendbird.get("sender") instanceof Map ? ((Map) sendbird.get("sender")).get("name") : null;
        Object body = sendbird.get("message") != null ? sendbird.get("message") : (data != null ? data.get("message") : null);

        SharedPreferences sp = Application.getAppContext() == null ? null
                : Application.getAppContext().getSharedPreferences(Constants.PREF_FILE_NAME, Context.MODE_PRIVATE);
        boolean bMute = sp != null && channelUrl != null
                && SPHelper.getValueExistFromPreferenceArray(sp, Constants.PREF_MUTE_CHANNEL, channelUrl);
        boolean bOpenChannel = channelUrl != null && channelUrl.contains("open");

        HashMap<String, Object> message = new HashMap<>();
        message.put("mute", bMute);
        if (from != null) message.put("message_from", from.toString());
        if (body != null) message.put("message_body", getPrefBoolean(sp, Constants.PREF_PREVIEW_MESSAGE, true) ? body.toString() : Application.getAppContext().getString(R.string.notification_new_message));
        message.put("silent_mode", getPrefBoolean(sp, Constants.PREF_SILENT_MODE, false));
        if (channelUrl != null) message.put("channel_url", channelUrl);
        message.put("public_chat_disable", bOpenChannel && !getPrefBoolean(sp, Constants.PREF_PUBLIC_CHAT_NOTIFICATION, true));
        return message;
    }

    private static boolean getPrefBoolean(SharedPreferences sp, String key, boolean defaultValue) {
        Object value = sp == null ? null : SPHelper.getValueFromPreference(sp, key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * Same notification as MyFirebaseMessagingService shows: not for the joined channel or any open
     * channel while the app is in front; tap opens the chat; quick reply on N and later; silent
     * messages without sound, vibration or lights.
     */
    public static void sendNotification(Context context, String from, String body, boolean silentMode, int notifyId, String channelUrl) {
        if (Application.isApplicationInForeground() && channelUrl != null) {
            if (Constants.CURRENT_JOINED_CHANNEL_URL != null && Constants.CURRENT_JOINED_CHANNEL_URL.length() > 0
                    && channelUrl.contentEquals(Constants.CURRENT_JOINED_CHANNEL_URL)) return;
            if (channelUrl.contains("open")) return;
        }

        Intent intent = new Intent(context, Constants.INITIALIZED ? MainActivity.class : SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (channelUrl != null) {
            intent.putExtra("direct_to_chat", true);
            intent.putExtra("channel_url", channelUrl);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_noti)
                .setContentTitle(from != null ? from : context.getString(R.string.notification_app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String replyLabel = context.getString(R.string.reply);
            RemoteInput remoteInput = new RemoteInput.Builder("quick_reply").setLabel(replyLabel).build();
            Intent remoteIntent = new Intent(context, NotificationReceiverActivity.class);
            remoteIntent.putExtra("channel_url", channelUrl);
            PendingIntent replyPendingIntent = PendingIntent.getActivity(context, 0, remoteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.airplane, replyLabel, replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build());
        }

        if (!silentMode) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * A UUID made from ANDROID_ID and the package name: stable for the install, never ANDROID_ID
     * itself. Without an ANDROID_ID it is random; NetworkManager stores it once made.
     */
    public static String generateDeviceUUIDWithPackage(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) return UUID.randomUUID().toString();
        return UUID.nameUUIDFromBytes((androidId + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
