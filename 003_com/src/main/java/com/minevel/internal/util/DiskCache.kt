/*
 * Keeps a byte-bounded LRU index of the files in one cache folder, and deletes a file from disk
 * when its entry is evicted or removed. The index is built lazily on the first lookup from the
 * folder's files, ordered by last-modified time. Each hit updates that time, so the order carries
 * over when the index is rebuilt. Files join only through addDiskCache, keyed by file name, and
 * getCacheFile names a URL's file by its hashCode. Every public method is synchronized on the
 * instance.
 */
package com.minevel.internal.util

import android.content.Context
import android.os.Environment
import androidx.annotation.WorkerThread
import androidx.collection.LruCache
import com.minevel.common.MinevelLogger
import java.io.File
import java.util.IdentityHashMap

class DiskCache {

    companion object {
        const val TEMP_FILE_NAME_PREFIX = "download_"
        const val TEMP_FILE_NAME_SUFFIX = ".tmp"

        /**
         * Both limits are in bytes: 100 * 1024 * 1024 = 104,857,600, which still fits in Int.
         */
        const val DEFAULT_MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024

        const val DEFAULT_MAX_SINGLE_CACHE_FILE_SIZE = 100 * 1024 * 1024

        private const val FILE_CACHE_FOLDER_NAME = "minevel_disk_cache"
    }

    /**
     * Entries are sized by file length, so maxSize is a byte budget.
     */
    private inner class LruDiskCache(maxSize: Int) : LruCache<String, File>(maxSize) {

        /**
         * Keyed by object identity so each put File keeps the length it had when added, even if
         * the file later grows or vanishes; otherwise removal would subtract a different amount
         * and the base class's running total would drift.
         */
        private val recordedSizes = IdentityHashMap<File, Int>()

        /**
         * A file missing when added counts as 0. The size is recorded when the entry is added, so
         * removal subtracts the same amount.
         */
        override fun sizeOf(key: String, value: File): Int = recordedSizes.getOrPut(value) {
            if (value.exists()) {
                value.length().toInt()
            } else {
                0
            }
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: File, newValue: File?) {
            // LruCache.put sizes the new value before subtracting the old one, so when the same
            // File object is put again its recorded size must stay for that subtraction.
            if (oldValue !== newValue) {
                recordedSizes.remove(oldValue)
            }
            // A new File with the same path, as when a rewritten file is added again, only
            // replaces the entry; the file on disk is deleted only when the path differs or there
            // is no new value.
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

        override fun trimToSize(maxSize: Int) {
            try {
                super.trimToSize(maxSize)
            } catch (t: Throwable) {
                // The LruCache base throws when its size total goes wrong. Only the live cache is
                // flagged, so that the next lookup reloads it from the folder.
                if (this == diskCache) {
                    MinevelLogger.d(t, "trim to size failed (rebuild)")
                    rebuildDiskCache = true
                } else {
                    MinevelLogger.d(t, "trim to size failed")
                }
            }
        }
    }

    var maxDiskCacheSize = DEFAULT_MAX_DISK_CACHE_SIZE
        private set
    var maxSingleCacheFileSize = DEFAULT_MAX_SINGLE_CACHE_FILE_SIZE
        private set

    private var diskCacheReady = false
    private var rebuildDiskCache = false

    /**
     * clearDiskCache and prepareDiskCache replace this object instead of emptying it, so dropped
     * entries get no entryRemoved call and their files are not deleted through it.
     */
    private var diskCache: LruDiskCache = LruDiskCache(maxDiskCacheSize)

    @WorkerThread
    @Synchronized
    fun updateDiskCacheSize(maxDiskCacheSize: Int, maxSingleCacheFileSize: Int) {
        try {
            MinevelLogger.d(
                "update disk cache size: %d, %d -> %d, %d",
                this.maxDiskCacheSize, this.maxSingleCacheFileSize, maxDiskCacheSize, maxSingleCacheFileSize
            )

            this.maxDiskCacheSize = maxDiskCacheSize
            this.maxSingleCacheFileSize = maxSingleCacheFileSize

            // Shrinking evicts the oldest entries at once and deletes their files; the single-file
            // limit applies only to later adds.
            diskCache.resize(maxDiskCacheSize)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "update disk cache size failed")
        }
    }

    @WorkerThread
    @Synchronized
    fun getDiskCacheFile(context: Context, url: String): File? {
        // Only the name is used, e.g. a URL whose hashCode is -42 looks up key "-42".
        val key = getCacheFile(context, url).name
        return getDiskCacheFileByKey(context, key)
    }

    @WorkerThread
    @Synchronized
    fun getDiskCacheFileByKey(context: Context, cacheKey: String): File? {
        prepareDiskCache(context)

        return try {
            // An entry whose file is gone or empty is removed, and entryRemoved then tries to
            // delete what is left of it.
            diskCache[cacheKey]?.takeIf {
                if (it.exists() && it.length() != 0L) {
                    true
                } else {
                    diskCache.remove(cacheKey)
                    false
                }
            }?.also {
                // use last modified time as LRU
                it.setLastModified(System.currentTimeMillis())
            }
        } catch (t: Throwable) {
            MinevelLogger.d(t, "get disk cache failed: %s", cacheKey)
            null
        }
    }

    @WorkerThread
    @Synchronized
    fun addDiskCache(context: Context, file: File) {
        try {
            if (!file.exists()) {
                MinevelLogger.d("add disk cache but file not existed: %s", file)
                return
            }

            val fileSize = file.length()
            // With the default limit a 150 MiB file is refused; it stays on disk but is never
            // indexed, so it is never evicted.
            if (fileSize > maxSingleCacheFileSize) {
                MinevelLogger.d(
                    "add disk cache but size too large: %d/%d, %s",
                    fileSize, maxSingleCacheFileSize, file
                )
                return
            }

            if (fileSize == 0L) {
                MinevelLogger.d("add disk cache but invalid: %d, %s", fileSize, file)
                return
            }

            // Compared by path, so files in subfolders, or paths written another way, are refused.
            if (file.parentFile != getCacheFolder(context)) {
                MinevelLogger.d("add disk cache but invalid folder: %d, %s", fileSize, file)
                return
            }

            MinevelLogger.d("add disk cache: %d, %s", fileSize, file)

            // If the total then exceeds maxDiskCacheSize, the oldest entries are evicted and
            // deleted; one file near the limit can push out all others.
            diskCache.put(file.name, file)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "add disk cache failed: %s", file)
        }
    }

    @WorkerThread
    @Synchronized
    fun removeDiskCache(file: File): Boolean {
        try {
            // Removal deletes the file via entryRemoved; a file that is not indexed is left alone
            // and false is returned.
            if (diskCache.remove(file.name) != null) {
                return true
            }

            MinevelLogger.d("remove disk cache but not existed: %s", file)
        } catch (t: Throwable) {
            MinevelLogger.d(t, "remove disk cache failed: %s", file)
        }
        return false
    }

    @WorkerThread
    @Synchronized
    fun getCacheFile(context: Context, url: String): File {
        // URLs with equal hashCode share one file.
        return File(getCacheFolder(context), url.hashCode().toString())
    }

    @WorkerThread
    @Synchronized
    fun getCacheFolder(context: Context): File {
        val isExternalMemoryAvailable =
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()
        val cachePath = if (isExternalMemoryAvailable && context.externalCacheDir != null) {
            context.externalCacheDir!!.path
        } else {
            context.cacheDir.path
        }
        val folder = File(cachePath + File.separator + FILE_CACHE_FOLDER_NAME)
        if (!folder.exists()) {
            if (folder.mkdirs()) {
                MinevelLogger.d("create disk cache folder: %s", folder)
            } else {
                MinevelLogger.d("create disk cache folder failed: %s", folder)
            }
        }
        return folder
    }

    @WorkerThread
    @Synchronized
    fun clearDiskCache(context: Context) {
        MinevelLogger.d("clear disk cache")

        getCacheFolder(context).listFiles()?.forEach {
            it.delete()
        }

        // Marked ready with an empty index so the next lookup does not rescan the folder.
        diskCacheReady = true
        diskCache = LruDiskCache(maxDiskCacheSize)
    }

    private fun prepareDiskCache(context: Context) {
        // Set only by a failed trimToSize on the live index.
        if (rebuildDiskCache) {
            MinevelLogger.d("re-build disk cache")

            rebuildDiskCache = false
            diskCacheReady = false
            diskCache = LruDiskCache(maxDiskCacheSize)
        }

        if (diskCacheReady) return

        try {
            MinevelLogger.d("start building disk cache")

            val sortedFiles = getCacheFolder(context).listFiles()
                ?.filter {
                    !it.name.endsWith(TEMP_FILE_NAME_SUFFIX) // skip temp files
                }
                ?.sortedBy {
                    // Oldest first, so each put leaves the newest as most recently used and
                    // overflow evicts the oldest.
                    it.lastModified() // sort by LRU
                }
            sortedFiles?.forEach {
                if (!it.exists() || it.length() <= 0L) {
                    if (it.exists()) {
                        if (it.delete()) {
                            MinevelLogger.d("delete invalid disk cache: %s", it)
                        } else {
                            MinevelLogger.d("delete invalid disk cache failed: %s", it)
                        }
                    }
                    return@forEach
                }

                // Puts can evict and delete older files while building.
                addDiskCache(context, it)
            }

            // On an exception this is not reached, so the next lookup scans again; re-putting
            // paths already indexed does not delete their files.
            diskCacheReady = true

            MinevelLogger.d("finish building disk cache")
        } catch (t: Throwable) {
            MinevelLogger.d(t, "build disk cache failed")
        }
    }
}
