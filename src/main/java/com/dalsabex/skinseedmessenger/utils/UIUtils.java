/*
 * Builds and shows Android dialogs from any thread. Each public method does nothing when the
 * context is null, except that the network variants with completion still run the callback.
 * Otherwise it casts the context to an Activity and builds the dialog on that Activity's UI
 * thread. Button presses reach the caller through AlertComplete callbacks. The network-error
 * methods take the text from the "message" field of a JSON error, use a fallback text when it is
 * missing, and pass it on to MakeAlert or MakeAlertWithCompletion. checkRatio gives a random
 * yes/no draw that the explicit-content dialog uses to pick one of its two animations.
 */
package com.dalsabex.skinseedmessenger.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalsabex.skinseedmessenger.R;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import utils.Logger;

/**
 * UI Utils class.
 */

public class UIUtils {

    /**
     * Callback run on the UI thread when a dialog button is pressed; the network variants also run
     * it directly when there is no context.
     */
    public interface AlertComplete {
        void onComplete();
    }

    /**
     * Shows the explicit-content dialog with a randomly chosen animation.
     * @param context
     */
    public static void MakeExplicitAlert(Context context) {
        // A non-null context must be an Activity, since it is cast both to reach the UI thread and
        // to get the layout inflater.
        if (context == null) return;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Dialog dialog = new Dialog(context);
                    // The no-title feature has to be requested before setContentView, because a
                    // window rejects feature requests once its content is set.
                    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_explicit, null));

                    GifImageView iv = dialog.findViewById(R.id.iv_explicit_animation);
                    // With a ratio of 0.50, checkRatio returns true for about half of all calls,
                    // so each animation is shown about half the time.
                    if (checkRatio(0.50)) {
                        iv.setImageResource(R.drawable.content_moderate_1);
                    } else {
                        iv.setImageResource(R.drawable.content_moderate_2);
                    }

                    // The layout supplies its own dismiss button, and its click listener closes
                    // the dialog.
                    dialog.findViewById(R.id.btn_explicit_dismiss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    Window window = dialog.getWindow();
                    WindowManager.LayoutParams wlp = window.getAttributes();

                    // Width is set after the content is attached, so the dialog sizes itself to
                    // the inflated layout instead of the window's default width.
                    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes(wlp) ;

                    dialog.show();

                } catch (WindowManager.BadTokenException e) {
                    // BadTokenException typically means the Activity is no longer running; the
                    // trace is printed and no dialog appears.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Draws a uniform number in [0, 100) and returns true when it is below ratio × 100. For
     * example, ratio 0.25 gives a limit of 25, so a draw of 24.9 returns true and a draw of 25.0
     * returns false. A ratio of 0 or less always returns false, and a ratio of 1 or more always
     * returns true.
     */
    public static boolean checkRatio(double ratio) {
        double limit = ratio * 100.0;
        double randomNumber;

        double minX = 0.0;
        double maxX = 100.0;

        Random rand = new Random(System.currentTimeMillis());
        randomNumber= minX + (maxX - minX) * rand.nextDouble();
        // Logger.W writes this line only when Logger's debug check passes.
        Logger.W(Logger.getTag(), "ADS :: Check " + randomNumber + ", " + limit);

        if (randomNumber < limit){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the message with two buttons, each running its own callback; an AlertDialog closes
     * itself on either press.
     */
    public static void MakeAlertWithActions(final Context context, final String message,
                                        final String positiveStr, final String negativeStr,
                                        final AlertComplete positiveComplete, final AlertComplete negativeComplete) {
        if (null == context) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    negativeComplete.onComplete();
                                }
                            })
                            .setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    positiveComplete.onComplete();
                                }
                            }).show();

                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The single button uses the platform's localized OK text, and complete runs only from that
     * button, not when the dialog is closed some other way.
     */
    public static void MakeAlertWithCompletion(final Context context, final String message, final AlertComplete complete) {
        if (null == context) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    complete.onComplete();
                            }
                        }).show();

                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as MakeAlertWithCompletion, except that the OK button only closes the dialog.
     */
    public static void MakeAlert(final Context context, final String message) {
        if (null == context) return;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();

                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Make Network Alerts.
     * @param context
     * @param error
     */
    public static void MakeNetworkAlert(Context context, JSONObject error) {
        // A null error, or one without a "message" field (getString then throws JSONException),
        // shows "Unknown error."; for example, {"message":"Timeout"} shows "Timeout".
        if (null != error) {
            Log.e("Error", "Error " + error.toString());
            try {
                MakeAlert(context, error.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
                MakeAlert(context, "Unknown error.");
            }

        } else {
            MakeAlert(context, "Unknown error.");
        }
    }

    /**
     * Make Network Alert with completion.
     * @param context
     * @param error
     * @param complete
     */
    public static void MakeNetworkAlertWithCompletion(Context context, JSONObject error, final AlertComplete complete) {
        // Running complete here, even though no dialog can be shown, lets the caller's follow-up
        // work go on.
        if (null == context) {
            complete.onComplete();
            return;
        }
        if (null != error) {
            Log.e("Error", "Error " + error.toString());
            try {
                MakeAlertWithCompletion(context, error.getString("message"), complete);
            } catch (JSONException e) {
                e.printStackTrace();
                MakeAlertWithCompletion(context, "Unknown error.", complete);
            }

        } else {
            MakeAlertWithCompletion(context, "Unknown error.", complete);
        }
    }

    /**
     * Make Network Alert with completion and default message.
     * @param context
     * @param error
     * @param defaultMessage
     * @param complete
     */
    public static void MakeNetworkAlertWithCompletion(Context context, JSONObject error, String defaultMessage, final AlertComplete complete) {
        // Same flow as the overload above, but the caller's defaultMessage replaces "Unknown
        // error." both when error is null and when it has no "message".
        if (null == context) {
            complete.onComplete();
            return;
        }
        if (null != error) {
            Log.e("Error", "Error " + error.toString());
            try {
                MakeAlertWithCompletion(context, error.getString("message"), complete);
            } catch (JSONException e) {
                e.printStackTrace();
                MakeAlertWithCompletion(context, defaultMessage, complete);
            }

        } else {
            MakeAlertWithCompletion(context, defaultMessage, complete);
        }
    }

    /**
     * Builds the dialog at once when the caller is already on the main looper, and otherwise posts
     * it to the Activity's UI thread, so successAlert always runs on the main thread.
     */
    public static void MakeSuccessAlert(final Context context, final String message) {
        if (context == null) {
            return;
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread
            successAlert(context, message);
        } else {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    successAlert(context, message);
                }
            });
        }
    }

    /**
     * The dialog has no buttons, so it stays open until it is cancelled.
     */
    private static void successAlert(final Context context, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .show();

        // new Handler() binds to the calling thread's Looper, which is always the main one here
        // because MakeSuccessAlert only calls this method on the main thread.
        final Handler handler  = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        handler.postDelayed(runnable, 500);
    }
}
