package com.dalsabex.skinseedmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sendbird.android.ChatStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.HostTable;
import stubs.server.StandInServer;

/**
 * The host's part: what the phone and its network give the app. Starts the stand-in server, installs
 * the host table, gives the app the native library folder every phone has, and between two tests puts
 * the app's static fields back as a new process would have them (Robolectric keeps one class loader).
 */
public final class Host {
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private Host() {
    }

    /** Call first in each test (in @Before). */
    public static void boot() {
        HostTable.install(StandInServer.start());
        StandInServer.reset();
        ChatStore.reset();
        File libs = new File("target/native-empty");
        libs.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libs.getAbsolutePath();
        if (initialStatics.isEmpty()) {
            snapshotStatics();
        }
    }

    /** Call last in each test (in @After): the next test starts as a new process. */
    public static void shutDown() {
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            try {
                e.getKey().set(null, e.getValue());
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    private static void snapshotStatics() {
        File root = new File("target/classes/com/dalsabex/skinseedmessenger");
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File f : files) {
            String name = "com.dalsabex.skinseedmessenger." + root.toURI().relativize(f.toURI()).getPath()
                    .replace(".class", "").replace('/', '.');
            try {
                Class<?> c = Class.forName(name, true, Host.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$") && !f.getName().equals("R.class")) out.add(f);
        }
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
