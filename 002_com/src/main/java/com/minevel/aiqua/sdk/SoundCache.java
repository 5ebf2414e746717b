/*
 * Downloads notification sounds into a private qgsdkres folder, one file per URL, and hands them
 * out as FileProvider content URIs. getCachePath maps a URL to its file path, and downloadSound
 * fills that path once, treating an existing file as a cache hit. getFileUri wraps a path for
 * sharing, and clearSoundCache empties the folder. Invalid URLs and I/O failures reach callers as
 * unchecked IOExceptions through sneakyThrow.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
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

public abstract class SoundCache {

    private static Map syncMap = Collections.synchronizedMap(new HashMap());

    /**
     * Synchronized on the class, so two calls cannot write the same file at once. Returns true for
     * a cached or newly written file and false when the download yields no bytes; every other
     * failure throws.
     */
    static synchronized boolean downloadSound(Context context, String url) {
        if (url == null || url.isEmpty() || url.contains(" "))
            throw sneakyThrow(new IOException("Invalid sound url: " + url));

        File file = new File(getCachePath(context, url));
        // mkdir creates only the qgsdkres level, so the app files directory must already exist.
        if (file.getParentFile() == null || (!file.getParentFile().exists() && !file.getParentFile().mkdir())) {
            MinevelLogger.d("download sound but invalid directory: %s, %s", url, file);
            throw sneakyThrow(new IOException("Invalid directory: " + file));
        }
        if (file.exists()) {
            MinevelLogger.d("download sound (cached): %s, %s", url, file);
            return true;
        }

        boolean created;
        try {
            byte[] data = AiquaSdk.downloadWithRetry(url);
            if (data.length == 0) {
                MinevelLogger.d("download sound but no data: %s", url);
                return false;
            }
            try (InputStream in = new ByteArrayInputStream(data)) {
                // createNewFile returns false when the file already exists, which leaves created
                // false.
                created = file.createNewFile();
                if (created) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        MinevelLogger.d("download sound success: %s, %s", url, file);
                    }
                } else {
                    MinevelLogger.d("download sound create file failed: %s, %s", url, file);
                }
            }
        } catch (Throwable e) {
            MinevelLogger.d(e, "download sound failed: %s", url);
            // A partly written file is removed so that the exists check cannot later report it as
            // a cache hit.
            try {
                if (file.exists()) {
                    if (file.delete()) {
                        MinevelLogger.d("delete file: %s", file);
                    } else {
                        MinevelLogger.d("delete file failed: %s", file);
                    }
                }
            } catch (Throwable be) {
                MinevelLogger.d(be, "delete file failed: %s", file);
            }
            throw sneakyThrow(new IOException(e));
        }
        // A file that could not be created is reported without the cleanup above
        if (!created) {
            throw sneakyThrow(new IOException("Download sound failed: " + url));
        }
        return true;
    }

    /**
     * The file name is the URL with every non-alphanumeric character removed, so x/y-1.mp3 becomes
     * xy1mp3; URLs that differ only in punctuation share one file.
     */
    static String getCachePath(Context context, String url) {
        if (url == null || url.isEmpty() || url.contains(" "))
            throw sneakyThrow(new IOException("Invalid sound url: " + url));

        String fileName = url.replaceAll("[^A-Za-z0-9]","");
        File dir = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    static Uri getFileUri(Context context, String path) {
        File file = new File(path);
        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".qgsdk.fileprovider", file);
    }

    public static void clearSoundCache(Context context) {
        File dir = new File(context.getFilesDir().getPath() + File.separator + "qgsdkres");
        // list returns null when the folder does not exist, and then nothing is deleted.
        String[] children = dir.list();
        if (children != null) {
            for (String path : children) {
                File file = new File(dir.getAbsolutePath() + File.separator + path);
                try {
                    if (file.delete()) {
                        MinevelLogger.d("clear sound cache: %s", path);
                    } else {
                        MinevelLogger.d("clear sound cache failed: %s", path);
                    }
                } catch (Throwable e) {
                    MinevelLogger.d(e, "clear sound cache failed: %s", path);
                }
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable propagates unchanged; the RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
