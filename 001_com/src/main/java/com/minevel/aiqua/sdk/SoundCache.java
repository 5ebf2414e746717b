/*
 * Downloads notification sound files once into a qgsdkres folder under the app's files directory
 * and serves them through a FileProvider content Uri. Each file is named after its URL with all
 * non-alphanumeric characters removed. downloadSound returns true for a cached or newly written
 * file and false when the download is empty. It throws IOException for a bad URL or directory or a
 * failed download, deleting any partial file. clearSoundCache deletes each file in the folder.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.minevel.common.MinevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SoundCache {

    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * Synchronized on the class, so two downloads never write the same file at once.
     */
    static synchronized boolean downloadSound(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }

        File file = new File(getSoundFilePath(context, url));
        // mkdir creates only the qgsdkres level, so the files directory above it must already
        // exist.
        if (file.getParentFile() == null || (!file.getParentFile().exists() && !file.getParentFile().mkdir())) {
            MinevelLogger.d("download sound but invalid directory: %s, %s", url, file);
            throw new IOException("Invalid directory: " + file);
        }
        if (file.exists()) {
            MinevelLogger.d("download sound (cached): %s, %s", url, file);
            return true;
        }
        boolean created = false;
        try (InputStream is = new ByteArrayInputStream(SdkUtils.downloadBytes(url))) {
            // The whole body is already in memory, so available() equals its byte count, and zero
            // means an empty download.
            if (is.available() == 0) {
                MinevelLogger.d("download sound but no data: %s", url);
                return false;
            }
            // createNewFile returns false if the file could not be created; created then stays
            // false and the IOException after this block is thrown.
            created = file.createNewFile();
            if (created) {
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int i = -1;
                    while ((i = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, i);
                    }
                    MinevelLogger.d("download sound success: %s, %s", url, file);
                }
            } else {
                MinevelLogger.d("download sound create file failed: %s, %s", url, file);
            }

        } catch (Throwable e) {
            MinevelLogger.d(e, "download sound failed: %s", url);
            // A partly written file is deleted so that the file.exists() check above does not
            // later report it as cached.
            try {
                if (file.exists()) {
                    if (file.delete()) {
                        MinevelLogger.d("delete file: %s", file);
                    } else {
                        MinevelLogger.d("delete file failed: %s", file);
                    }
                }
            } catch (Throwable ef) {
                MinevelLogger.d(ef, "delete file failed: %s", file);
            }
            throw new IOException(e);
        }
        // thrown after the stream is closed, outside the download failure handling
        if (!created) {
            throw new IOException("Download sound failed: " + url);
        }
        return true;
    }

    static String getSoundFilePath(Context context, String url) throws IOException {
        if (url == null || url.isEmpty() || url.contains(" ")) {
            throw new IOException("Invalid sound url: " + url);
        }
        String fileName = url.replaceAll("[^A-Za-z0-9]", "");
        File qgsdkres = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        return qgsdkres.getAbsolutePath() + File.separator + fileName;
    }

    static Uri getSoundUri(Context context, String soundPath) {
        File file = new File(soundPath);
        // The authority must match a FileProvider declared by the app, and the file must lie under
        // one of its configured paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".qgsdk.fileprovider", file);
    }

    public static void clearSoundCache(Context context) {
        File qgsdkres = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        String[] list = qgsdkres.list();
        // list() returns null when the folder does not exist, in which case there is nothing to
        // clear.
        if (list == null) { return; }
        for (String fileName : list) {
            File f = new File(qgsdkres.getAbsolutePath() + File.separator + fileName);
            try {
                if (f.delete()) {
                    MinevelLogger.d("clear sound cache: %s", fileName);
                } else {
                    MinevelLogger.d("clear sound cache failed: %s", fileName);
                }
            } catch (Throwable ef) {
                MinevelLogger.d(ef, "clear sound cache failed: %s", fileName);
            }
        }
    }
}
