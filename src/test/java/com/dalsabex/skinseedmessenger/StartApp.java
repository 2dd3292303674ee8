/*
 * Runs the app's launcher activity under Robolectric with native graphics, so views really draw to
 * a bitmap. Host is booted before each test and shut down after it. The test creates the launcher,
 * gets from Host.next the SplashActivity it leads to, and renders that activity's window into a
 * PNG.
 */
package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start example: the stand-in server and host table, then the launcher activity as the
 * phone starts it. Each screen it opens is written as a PNG into target/screens/. Signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Before
    public void boot() {
        Host.boot();
    }

    /**
     * Runs even when the test fails, so Host state set up for one test is torn down before the
     * next.
     */
    @After
    public void shutDown() {
        Host.shutDown();
    }

    @Test
    public void start() throws IOException {
        // Only create() is driven, not start or resume.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        SplashActivity splash = Host.next(launch, SplashActivity.class);
        File png = screenshot(splash, "splash");
        System.out.println("Splash screen: " + png.getAbsolutePath());
    }

    /**
     * The decor view is measured at exactly 1080 by 1920 pixels and laid out before drawing;
     * without layout its views would have no size. A second screenshot with the same name
     * overwrites the first. The path is relative to the working directory.
     */
    static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        // PNG is lossless, so the quality value 100 has no effect. Try-with-resources closes the
        // stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
