/*
 * Downloads a URL into an app cache folder and returns the stored file, or null if anything fails.
 * The file is named by the URL string's hashCode, so a later call with the same URL returns the
 * existing non-empty file without fetching again. getCacheFolder chooses the external cache
 * directory when it is usable and the internal one otherwise, then ensures a file_cache subfolder
 * exists. Every failure is logged rather than thrown.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import android.os.Environment
import com.minevel.common.MinevelLogger.Loggers
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class DownloadUtil {

    companion object {

        private const val FILE_CACHE_FOLDER_NAME = "file_cache"

        /**
         * Download the file from the given url and store it in the app's cache directory.
         */
        fun downloadFile(context: Context, url: String): File? = try {
            // The name is the decimal hashCode and may be negative, such as "-1234567". Two
            // different URLs with equal hashes share one file.
            val cachedFile = File(getCacheFolder(context), url.hashCode().toString())
            // A zero-length file counts as not cached and is fetched again.
            if (cachedFile.exists() && cachedFile.length() > 0) {
                Loggers.d("cache file existed: %s, %s", cachedFile, url)
                cachedFile
            } else {
                // A failed delete is only logged, because FileOutputStream truncates the existing
                // file anyway.
                if (cachedFile.exists()) {
                    if (cachedFile.delete()) {
                        Loggers.d("delete existed cache file: %s", cachedFile)
                    } else {
                        Loggers.d("delete existed cache file failed: %s", cachedFile)
                    }
                }
                try {
                    Loggers.d("start download file: %s -> %s", url, cachedFile)
                    // use closes both streams even when the copy throws.
                    URL(url).openStream().use { input ->
                        FileOutputStream(cachedFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    Loggers.d("save cache file: %s, %s", cachedFile, url)
                    cachedFile
                } catch (th: Throwable) {
                    Loggers.d(th, "save cache file failed: %s, %s", cachedFile, url)
                    // Removes a partly written file, which would otherwise be non-empty and
                    // returned as a valid cache hit next time.
                    cachedFile.delete()
                    null
                }
            }
        } catch (th: Throwable) {
            Loggers.d(th, "download file failed: %s", url)
            null
        }

        private fun getCacheFolder(context: Context): File {
            // External storage is tried when it is mounted or is not removable.
            val cachePath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
                || !Environment.isExternalStorageRemovable()
            ) {
                // externalCacheDir is null when shared storage is unavailable, so the internal
                // cache is used instead.
                if (context.externalCacheDir == null) {
                    context.cacheDir.path
                } else {
                    context.externalCacheDir!!.path
                }
            } else {
                context.cacheDir.path
            }
            val cacheFolder = File(cachePath + File.separator + FILE_CACHE_FOLDER_NAME)
            // A failed mkdirs is only logged. The later FileOutputStream then throws, and
            // downloadFile returns null.
            if (!cacheFolder.exists()) {
                if (cacheFolder.mkdirs()) {
                    Loggers.d("create cache folder: %s", cacheFolder)
                } else {
                    Loggers.d("create cache folder failed: %s", cacheFolder)
                }
            }
            return cacheFolder
        }
    }
}
