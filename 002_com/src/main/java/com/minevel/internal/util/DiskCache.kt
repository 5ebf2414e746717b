/*
 * Keeps a size-bounded cache of files in one folder, indexed in memory by an LRU map from file
 * name to File, where each entry weighs its byte length. The index is built lazily on the first
 * lookup by scanning the folder oldest-first, so recently modified files end up most recently
 * used. Lookups refresh a file's modification time, which keeps recency across rebuilds. Removing
 * or evicting an entry deletes its file, and a failed trim marks the index for rebuilding on the
 * next lookup.
 */
package com.minevel.internal.util

import android.content.Context
import android.os.Environment
import androidx.collection.LruCache
import com.minevel.common.MinevelLogger
import java.io.File

class DiskCache {
    companion object

    /**
     * Total budget in bytes: 1024 * 1024 * 100 = 104,857,600.
     */
    private val maxSize = 1024 * 1024 * 100
    /**
     * Per-file cap equal to the total budget, so one file may fill the whole cache.
     */
    private val maxFileSize = 1024 * 1024 * 100

    private inner class FileLruCache(maxSize: Int) : LruCache<String, File>(maxSize) {
        /**
         * A missing file weighs 0; lengths fit in Int because putCacheFile rejects anything above
         * maxFileSize.
         */
        override fun sizeOf(key: String, value: File): Int {
            return if (value.exists()) {
                value.length().toInt()
            } else {
                0
            }
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: File, newValue: File?) {
            // Re-putting the same path keeps the file; eviction, removal or a different file under
            // the same key deletes the old file from disk.
            if (oldValue.path != newValue?.path) {
                if (oldValue.delete()) {
                    MinevelLogger.Loggers.d("remove disk cache (delete): %b, %s", evicted, oldValue)
                } else {
                    MinevelLogger.Loggers.d("remove disk cache (delete) failed: %b, %s", evicted, oldValue)
                }
            } else {
                MinevelLogger.Loggers.d("update disk cache: %b, %s", evicted, oldValue)
            }
        }

        /**
         * The superclass can throw when the recorded total no longer matches its entries, for
         * example if a file's length changed after insertion; for the live index this schedules a
         * rebuild instead of propagating.
         */
        override fun trimToSize(maxSize: Int) {
            try {
                super.trimToSize(maxSize)
            } catch (e: Throwable) {
                if (this == internalCache) {
                    MinevelLogger.Loggers.d(e, "trim to size failed (rebuild)")
                    needsRebuild = true
                } else {
                    MinevelLogger.Loggers.d(e, "trim to size failed")
                }
            }
        }
    }

    private var built = false
    private var needsRebuild = false
    private var internalCache = FileLruCache(maxSize)

    /**
     * A rebuild swaps in an empty index without deleting files, so the scan below re-adds them.
     */
    private fun buildDiskCache(context: Context) {
        if (needsRebuild) {
            MinevelLogger.Loggers.d("re-build disk cache")
            needsRebuild = false
            built = false
            internalCache = FileLruCache(maxSize)
        }
        if (built) {
            return
        }
        try {
            MinevelLogger.Loggers.d("start building disk cache")
            val cacheFiles = getCacheFolder(context).listFiles()
            if (cacheFiles != null) {
                // Temporary files are skipped; ascending modification order makes the newest files
                // most recently used, and overflow during the puts evicts and deletes the oldest.
                cacheFiles
                        .filterNot { it.name.endsWith(".tmp") }
                        .sortedBy { it.lastModified() }
                        .forEach {
                            if (it.exists() && it.length() > 0) {
                                // Re-enters a synchronized method on the same thread, applying the
                                // size and folder checks.
                                putCacheFile(context, it)
                            } else {
                                if (it.exists()) {
                                    if (it.delete()) {
                                        MinevelLogger.Loggers.d("delete invalid disk cache: %s", it)
                                    } else {
                                        MinevelLogger.Loggers.d("delete invalid disk cache failed: %s", it)
                                    }
                                }
                            }
                        }
            }
            // Set only if the scan completes, so a throwing scan is retried on the next lookup.
            built = true
            MinevelLogger.Loggers.d("finish building disk cache")
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "build disk cache failed")
        }
    }

    @Synchronized
    fun getCacheFileForUrl(context: Context, url: String): File? {
        // The key is the URL's hashCode as a decimal string, which may be negative, such as
        // "-12345".
        val cacheKey = getFileForUrl(context, url).name
        return getCachedFile(context, cacheKey)
    }

    @Synchronized
    fun getCachedFile(context: Context, cacheKey: String): File? {
        buildDiskCache(context)
        try {
            val cacheFile = internalCache[cacheKey]
            // Missing or empty files count as misses; removing them from the index also deletes
            // any remaining file.
            return if (cacheFile != null && cacheFile.exists() && cacheFile.length() != 0L) {
                // Touching the file lets a later rebuild order it as recently used.
                cacheFile.setLastModified(System.currentTimeMillis())
                cacheFile
            } else {
                internalCache.remove(cacheKey)
                null
            }
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "get disk cache failed: %s", cacheKey)
        }
        return null
    }

    @Synchronized
    fun putCacheFile(context: Context, file: File) {
        try {
            if (!file.exists()) {
                MinevelLogger.Loggers.d("add disk cache but file not existed: %s", file)
                return
            }

            val fileSize = file.length()
            if (fileSize > maxFileSize) {
                MinevelLogger.Loggers.d("add disk cache but size too large: %d/%d, %s", fileSize, maxFileSize, file)
                return
            }

            if (fileSize == 0L) {
                MinevelLogger.Loggers.d("add disk cache but invalid: %d, %s", fileSize, file)
                return
            }

            // Only files directly inside the cache folder are accepted, compared by path.
            if (file.parentFile != getCacheFolder(context)) {
                MinevelLogger.Loggers.d("add disk cache but invalid folder: %d, %s", fileSize, file)
                return
            }

            MinevelLogger.Loggers.d("add disk cache: %d, %s", fileSize, file)

            // May trim the index, deleting the least recently used files.
            internalCache.put(file.name, file)
        } catch (e: Throwable) {
            MinevelLogger.Loggers.d(e, "add disk cache failed: %s", file)
        }
    }

    @Synchronized
    fun getFileForUrl(context: Context, url: String): File {
        return File(getCacheFolder(context), url.hashCode().toString())
    }

    @Synchronized
    fun getCacheFolder(context: Context): File {
        // Uses external cache storage when it is mounted or not removable and available, otherwise
        // internal cache, so the folder can change between calls.
        val cachePath = if ((Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) && context.externalCacheDir != null) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
        val cacheFolder = File(cachePath + File.separator + "minevel_disk_cache")
        // The folder is returned even if creating it failed.
        return if (!cacheFolder.exists()) {
            if (cacheFolder.mkdirs()) {
                MinevelLogger.Loggers.d("create disk cache folder: %s", cacheFolder)
            } else {
                MinevelLogger.Loggers.d("create disk cache folder failed: %s", cacheFolder)
            }
            cacheFolder
        } else {
            cacheFolder
        }
    }
}
