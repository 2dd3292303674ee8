package utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies an asset to the same relative path under the app's files folder, so it can be read as
     * a plain file (decodeFile, uploads). Returns the file's path, or null when the copy fails.
     */
    public static String copyFileToPath(Context context, String assetPath) {
        File file = new File(context.getFilesDir(), assetPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();

        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
