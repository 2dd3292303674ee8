package com.dalsabex.skinseedmessenger.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class BitmapUtils {

    private static final int TITLE_IMAGE_SIZE = 128;
    private static final int TITLE_IMAGE_MAX_COUNT = 10;

    public static byte[] convertBitmapToBytesLoseless(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Writes a PNG to cacheDir/dir/name, replacing any file of that name. Returns its path, or null
     * when writing fails.
     */
    public static String saveBitmapInDiskCache(Context context, String dir, String name, Bitmap bitmap) {
        return save(new File(new File(context.getCacheDir(), dir), name), bitmap, true);
    }

    /**
     * Writes a PNG to filesDir/dir/name. Without bOverwrite an existing file is kept (names are
     * content hashes) and its path returned. Returns null when writing fails.
     */
    public static String saveBitmapInFiles(Context context, String dir, String name, Bitmap bitmap, boolean bOverwrite) {
        return save(new File(new File(context.getFilesDir(), dir), name), bitmap, bOverwrite);
    }

    private static String save(File file, Bitmap bitmap, boolean bOverwrite) {
        if (bitmap == null) return null;
        if (!bOverwrite && file.exists()) return file.getAbsolutePath();

        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Group cover: the first ten avatars in a square grid on white, e.g. 2 side by side, 3 or 4 as
     * 2x2, 5 to 9 as 3x3, 10 as 4 columns. Avatars that fail to load leave their cell empty. The
     * avatars are pixel faces, so they are scaled without smoothing. Callers on the UI thread wait
     * while the avatars are read on a worker thread.
     */
    public static Bitmap makeTitleImage(List<String> avatarUrls) {
        final List<String> urls = new ArrayList<>();
        if (avatarUrls != null) {
            urls.addAll(avatarUrls.subList(0, Math.min(avatarUrls.size(), TITLE_IMAGE_MAX_COUNT)));
        }

        Callable<List<Bitmap>> load = () -> {
            List<Bitmap> bitmaps = new ArrayList<>();
            for (String url : urls) bitmaps.add(Helper.loadBitmap(url));
            return bitmaps;
        };
        List<Bitmap> avatars;
        try {
            avatars = Looper.myLooper() == Looper.getMainLooper()
                    ? Helper.sLoader.submit(load).get() : load.call();
        } catch (Exception e) {
            e.printStackTrace();
            avatars = new ArrayList<>();
        }

        Bitmap image = Bitmap.createBitmap(TITLE_IMAGE_SIZE, TITLE_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);

        int count = avatars.size();
        if (count == 0) return image;
        int cols = (int) Math.ceil(Math.sqrt(count));
        int rows = (count + cols - 1) / cols;
        int cell = TITLE_IMAGE_SIZE / cols;
        int top = (TITLE_IMAGE_SIZE - rows * cell) / 2;
        int left = (TITLE_IMAGE_SIZE - cols * cell) / 2;

        for (int i = 0; i < count; i++) {
            Bitmap avatar = avatars.get(i);
            if (avatar == null) continue;
            int x = left + (i % cols) * cell;
            int y = top + (i / cols) * cell;
            canvas.drawBitmap(avatar, null, new Rect(x, y, x + cell, y + cell), null);
        }
        return image;
    }
}
