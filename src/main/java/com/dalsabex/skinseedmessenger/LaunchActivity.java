/*
 * Entry activity that shows a layout, starts SplashActivity and then finishes itself, so it does
 * not remain on the back stack.
 */
package com.dalsabex.skinseedmessenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * LaunchActivity
 * invoking SplashActivity as first activity in Launch mode
 *
 */
public class LaunchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_launch);

            // Invoking SplashActivity when launching application
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        } catch (OutOfMemoryError e) {
            // If inflating the layout runs out of memory, a garbage collection is requested and
            // SplashActivity is still started, so the launch carries on without this screen.
            System.gc();

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }

        // Runs on both paths, so this activity never survives its own onCreate.
        finish();
    }
}
