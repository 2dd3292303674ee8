/*
 * Counts activity lifecycle callbacks in static counters so any code can ask whether the app is
 * visible or in the foreground. When an activity resumes or pauses while Constants.INITIALIZED is
 * still false, it also restarts the package's launch activity. The counters are static, so every
 * instance of this handler shares them.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import utils.Logger;

/**
 * This handler is called when activities life-cycle is changed
 * to handle activities' current lifecycle state
 *
 */
class MyLifecycleHandler implements android.app.Application.ActivityLifecycleCallbacks {

    // Four separate counters; resumed/paused tracks foreground, started/stopped tracks visibility.
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.D(Logger.getTag(), "application is visible destroyed");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The counters only grow. Foreground is read as resumed exceeding paused; for example, 3
        // resumes and 2 pauses gives true.
        ++resumed;
        Logger.D(Logger.getTag(), "application is in resumed: " + (resumed > paused));

        if ( !Constants.INITIALIZED) {
            // This fires on every resume for as long as INITIALIZED stays false, so some code must
            // set the flag or the launch activity is started again each time.
            Intent mStartActivity = Application.getAppContext().getPackageManager().getLaunchIntentForPackage(Application.getAppContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Application.getAppContext().startActivity(mStartActivity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Logger.D(Logger.getTag(), "application is in paused: " + (resumed > paused));

        if ( !Constants.INITIALIZED) {
            // A pause before initialization also triggers a restart, so a single transition
            // between activities can start the launch activity twice.
            Intent mStartActivity = Application.getAppContext().getPackageManager().getLaunchIntentForPackage(Application.getAppContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Application.getAppContext().startActivity(mStartActivity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Visibility uses the started and stopped pair rather than resumed and paused, so a paused
        // but still visible activity counts as visible.
        ++stopped;
        Logger.D(Logger.getTag(), "application is visible: " + (started > stopped));
    }

    // If true, the app is visible, otherwise it's in background.
    public static boolean isApplicationVisible() {
        // For example, 2 starts and 1 stop means one activity is still started, so this returns
        // true.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
}
