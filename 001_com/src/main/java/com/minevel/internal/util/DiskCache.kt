/*
 * Keeps a size-bounded record of files in one cache folder and deletes each file from disk when
 * the LRU drops it. The first lookup through getFileByKey scans the folder. The scan skips .tmp
 * files, deletes empty ones and inserts the rest oldest-modified first, so the newest end up most
 * recently used. addToCache registers a file after checking its size and folder, and the inner
 * DiskLruCache ties eviction to deletion. A failed trim sets needRebuild, so the next lookup
 * discards the map and scans the folder again.
 */
package com.minevel.internal.util

import android.content.Context
import android.os.Environment
import androidx.collection.LruCache
import com.minevel.common.MinevelLogger
import java.io.File
import kotlin.comparisons.compareValues

/**
 * Tracks files in the minevel_disk_cache folder as an LRU keyed by file name and weighted by byte
 * length. A file is deleted when its entry is evicted or removed.
 */
internal class DiskCache {

    // private propertes

    private var cacheSize = 100 * 1024 * 1024 // 100 MB
    /**
     * Files longer than this are refused by addToCache and stay on disk untracked.
     */
    private var maxFileSize = 100 * 1024 * 1024 // 100 MB
    /**
     * Set only after a scan finishes without throwing, so a failed scan is retried on the next
     * lookup.
     */
    private var built = false
    /**
     * Set by DiskLruCache.trimToSize on failure and checked first by buildDiskCache.
     */
    private var needRebuild = false
    /**
     * Replaced by a fresh instance on rebuild, which is why DiskLruCache compares itself against
     * owner.lruCache.
     */
    private var lruCache = DiskLruCache(cacheSize)

    // private functions

    private fun buildDiskCache(context: Context) {
        // Dropping the old map deletes no files; the scan below re-adds those still on disk.
        if (needRebuild) {
            MinevelLogger.d("re-build disk cache")
            needRebuild = false
            built = false
            lruCache = DiskLruCache(cacheSize)
        }
        if (built) {
            return
        }
        try {
            MinevelLogger.d("start building disk cache")
            val files = getDiskCacheDir(context).listFiles()
            if (files != null) {
                // Skipping .tmp names keeps in-progress downloads from ImageCache out of the map,
                // so eviction never deletes them.
                val validFiles = files.filter { file -> !file.name.endsWith(".tmp") }
                // Ascending mtime inserts the oldest file first, making it the first evicted; if
                // the folder holds 120 MB, each put trims and the oldest files are deleted until
                // at most 100 MB remain.
                for (file in validFiles.sortedWith(LastModifiedComparator())) {
                    when {
                        file.exists() && file.length() > 0 -> {
                            addToCache(context, file)
                        }
                        // Zero-length files are removed rather than cached, since getFileByKey
                        // would reject them anyway.
                        file.exists() -> {
                            if (file.delete()) {
                                MinevelLogger.d("delete invalid disk cache: %s", file)
                            } else {
                                MinevelLogger.d("delete invalid disk cache failed: %s", file)
                            }
                        }
                    }
                }
            }
            built = true
            MinevelLogger.d("finish building disk cache")
        } catch (e: Throwable) {
            MinevelLogger.d(e, "build disk cache failed")
        }
    }

    // internal functions

    @Synchronized internal fun getCachedFile(context: Context, url: String): File? =
        getFileByKey(context, getCacheFile(context, url).name)

    @Synchronized internal fun getFileByKey(context: Context, cacheKey: String): File? {
        buildDiskCache(context)
        try {
            // The get also marks the entry as most recently used.
            val file = lruCache[cacheKey]
            if (file == null || !file.exists() || file.length() == 0L) {
                // Removing the key fires entryRemoved, which tries to delete the file.
                lruCache.remove(cacheKey)
                return null
            }
            // Touching mtime keeps the scan order in step with use if the folder is scanned again
            // after a rebuild.
            file.setLastModified(System.currentTimeMillis())
            return file
        } catch (e: Throwable) {
            MinevelLogger.d(e, "get disk cache failed: %s", cacheKey)
        }
        return null
    }

    @Synchronized internal fun addToCache(context: Context, file: File) {
        try {
            if (file.exists()) {
                val fileLength = file.length()
                when {
                    fileLength > maxFileSize -> {
                        MinevelLogger.d("add disk cache but size too large: %d/%d, %s", fileLength, maxFileSize, file)
                    }
                    fileLength == 0L -> {
                        MinevelLogger.d("add disk cache but invalid: %d, %s", fileLength, file)
                    }
                    // File equality compares paths, so only files directly inside the cache folder
                    // are accepted.
                    file.parentFile != getDiskCacheDir(context) -> {
                        MinevelLogger.d("add disk cache but invalid folder: %d, %s", fileLength, file)
                    }
                    else -> {
                        MinevelLogger.d("add disk cache: %d, %s", fileLength, file)
                        // Putting the same name again passes the same path to entryRemoved, so the
                        // file is kept; otherwise the LRU trims at once and deletes the oldest
                        // files over budget.
                        lruCache.put(file.name, file)
                    }
                }
            } else {
                MinevelLogger.d("add disk cache but file not existed: %s", file)
            }
        } catch (e: Throwable) {
            MinevelLogger.d(e, "add disk cache failed: %s", file)
        }
    }

    /**
     * The name is the decimal hashCode of the URL and can carry a minus sign, e.g. "-1523".
     */
    @Synchronized internal fun getCacheFile(context: Context, url: String): File =
        File(getDiskCacheDir(context), "${url.hashCode()}")

    @Synchronized internal fun getDiskCacheDir(context: Context): File {
        // External cache is used when mounted or not removable, and a null externalCacheDir falls
        // back to the internal cacheDir.
        val folderPath = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
            context.externalCacheDir?.path ?: context.cacheDir.path
        } else {
            context.cacheDir.path
        }
        val file = File(folderPath + File.separator + "minevel_disk_cache")
        // A failed mkdirs is only logged; the path is returned either way.
        if (!file.exists()) {
            if (file.mkdirs()) {
                MinevelLogger.d("create disk cache folder: %s", file)
            } else {
                MinevelLogger.d("create disk cache folder failed: %s", file)
            }
        }
        return file
    }

    // Subclass

    private class LastModifiedComparator: Comparator<File> {
        override fun compare(f1: File, f2: File): Int = compareValues(f1.lastModified(), f2.lastModified())
    }

    /**
     * Inner, so trimToSize can reach the outer lruCache and needRebuild.
     */
    private inner class DiskLruCache(maxSize: Int) : LruCache<String, File>(maxSize) {

        private val owner: DiskCache = this@DiskCache

        /**
         * Weight is the byte length, so maxSize is a byte budget; a missing file weighs 0.
         */
        override fun sizeOf(key: String, value: File): Int = fileSize(key, value)

        private fun fileSize(key: String, value: File): Int =
            if (value.exists()) { value.length().toInt() } else { 0 }

        /**
         * A different path, or a null newValue on eviction or removal, means the old file leaves
         * the cache and is deleted from disk.
         */
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: File, newValue: File?) {
            if (oldValue.path != newValue?.path) {
                if (oldValue.delete()) {
                    MinevelLogger.d("remove disk cache (delete): %b, %s", evicted, oldValue)
                } else {
                    MinevelLogger.d("remove disk cache (delete) failed: %b, %s", evicted, oldValue)
                }
            } else {
                MinevelLogger.d("update disk cache: %b, %s", evicted, oldValue)
            }
        }

        /**
         * LruCache throws IllegalStateException when sizeOf results become inconsistent, for
         * example when a tracked file's length changed after insertion. The error is swallowed,
         * and a rebuild is scheduled only if this is still the live instance.
         */
        override fun trimToSize(maxSize: Int) {
            try {
                super.trimToSize(maxSize)
            } catch (e: Throwable) {
                if (this == owner.lruCache) {
                    MinevelLogger.d(e, "trim to size failed (rebuild)")
                    owner.needRebuild = true
                } else {
                    MinevelLogger.d(e, "trim to size failed")
                }
            }
        }
    }
}
