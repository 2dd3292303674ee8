/*
 * Wraps android.util.Log so that W, D and E forward a tag and message only when isDebuggable
 * returns true. getTag builds a "[File.java:line]" tag for its caller from the current stack
 * trace.
 */
package utils;

import android.util.Log;

public class Logger {

    private static boolean isDebuggable ()
    {
        // Returns false as written, so all three wrappers skip their Log call.
        return false;
    }

    public static String getTag() {
        String tag = "";

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        // The caller of getTag is the frame right after it
        for (int i = 0; i < ste.length; i++) {
            // The frame after getTag's own frame is its caller, so a call from UIUtils yields the
            // file name and line of that calling statement; if no frame matches, the empty tag is
            // returned.
            if (ste[i].getMethodName().equals("getTag")) {
                tag = "[" + ste[i+1].getFileName() + ":" + ste[i+1].getLineNumber() + "]";
            }
        }

        return tag;
    }

    public static void W (String tagTitle, String message)
    {
        if (isDebuggable()) {
            Log.w(tagTitle, message);
        }
    }

    public static void D (String tagTitle, String message)
    {
        if (isDebuggable()) {
            Log.d(tagTitle, message);
        }
    }

    public static void E (String tagTitle, String message)
    {
        if (isDebuggable()) {
            Log.e(tagTitle, message);
        }
    }
}
