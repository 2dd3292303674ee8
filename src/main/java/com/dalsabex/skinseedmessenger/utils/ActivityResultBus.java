package com.dalsabex.skinseedmessenger.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Process-wide bus that hands activity results to the fragments that registered for them.
 */
public class ActivityResultBus extends Bus {

    private static ActivityResultBus instance;

    public static synchronized ActivityResultBus getInstance() {
        if (instance == null) instance = new ActivityResultBus();
        return instance;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts on the main looper after the current message, so subscribers registered in onStart of
     * a fragment that is coming back still receive the result.
     */
    public void postQueue(final Object event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }
}
