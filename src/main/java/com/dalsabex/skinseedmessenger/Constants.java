/*
 * Holds the shared string keys, request codes, limits and exit-room reasons used across the app,
 * plus a few mutable static flags that act as process-wide state. INITIALIZED is one of these
 * flags: MyLifecycleHandler reads it on every activity resume and pause to decide whether to
 * relaunch the app.
 */
package com.dalsabex.skinseedmessenger;

/**
 * Static str or flag
 */
public class Constants {

    public static final String DEFAULT_AVATAR_URL = "http://assets.example/app/avatar/default-face.png";
    public static final String SEND_BIRD_APP_ID = "YOUR_SENDBIRD_APP_ID";

    // SharedPreference Constants
    public static final String PREF_FILE_NAME = "PREF_SKINSEED_MESSENGER";
    /**
     * Each preference key must stay unique, because two settings stored under the same key string
     * in one preference file would overwrite each other.
     */
    public static final String PREF_CHANNEL_TITLE = "CHANNEL_TITLES";
    public static final String PREF_CHANNEL_IMAGE = "CHANNEL_IMAGES";
    public static final String PREF_MUTE_CHANNEL = "MUTE_CHANNELS";
    public static final String PREF_FAVORITE_CHANNEL = "FAVORITE_CHANNELS";
    public static final String PREF_PREVIEW_MESSAGE = "PREVIEW_MESSAGE";
    public static final String PREF_CHANNEL_ID = "CHANNEL_ID";
    public static final String PREF_PUBLIC_CHAT_NOTIFICATION = "PREF_PUBLIC_CHAT_NOTIFICATION";
    public static final String PREF_CONFIG = "PREF_CONFIG";
    public static final String PREF_SILENT_MODE = "SILENT_MODE";

    public static final int MAX_CHAT_COUNT = 30;
    public static final int MAX_CHAT_USER = 10;
    public static final int MAX_CHAT_MESSAGES_COUNT = 30;

    // onActivityResult requestCodes
    public static final int RESULT_CODE_NEW_CHAT = 1000;
    /**
     * Request codes are grouped by thousands per feature. They must stay distinct so that code
     * comparing a returned requestCode can tell the cases apart.
     */
    public static final int RESULT_CODE_NEW_OPEN = 1001;
    public static final int RESULT_CODE_NEW_FRIEND = 1002;
    public static final int RESULT_CODE_NEW_PASSCODE = 2000;
    public static final int RESULT_CODE_CONFIRM_PASSCODE = 2001;
    public static final int RESULT_CODE_INVITE_FRIEND = 3000;
    public static final int RESULT_EXIT_SETTINGS = 4000;

    /**
     * The refresh codes form one block, 5000 to 5004, with a general refresh and one code per tab.
     */
    public static final int RESULT_CODE_REFRESH = 5000;
    public static final int RESULT_CODE_REFRESH_TAB_FRIEND = 5001;
    public static final int RESULT_CODE_REFRESH_TAB_CHAT = 5002;
    public static final int RESULT_CODE_REFRESH_TAB_PUBLIC = 5003;
    public static final int RESULT_CODE_REFRESH_TAB_ME = 5004;

    // User Exit Room Action
    public static final String EXIT_ROOM_REASON = "EXIT_ROOM";
    /**
     * These reason values are plain strings, so any comparison with them must match the spelling
     * exactly.
     */
    public static final String EXIT_ROOM_REASON_LEAVE = "LEAVE";
    public static final String EXIT_ROOM_REASON_HIDE = "HIDE";
    public static final String EXIT_ROOM_REASON_NEW_CHAT = "NEW_CHAT";
    public static final String EXIT_ROOM_REASON_DELETE = "DELETE";

    // Initialization check if jumped
    public static boolean INITIALIZED = false;

    /**
     * These flags are not final, so any class can change them. They reset to their declared values
     * only when the class is loaded again in a new process.
     */
    public static boolean HAS_AMAZON_ADM = false;

    // Variables for Amazon feature
    public static boolean AMAZON_FEATURE = false;
    public static boolean NEED_REFRESH_FRIEND = false;

    public static String CURRENT_JOINED_CHANNEL_URL = "";

}
