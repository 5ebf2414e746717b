/*
 * Fetches a URL into a file cache and turns the cached file into a bitmap, optionally padded out
 * to a requested aspect ratio. downloadFile checks the shared DiskCache first; otherwise it
 * streams the URL into a temporary file in the cache folder and renames it to its cache name.
 * downloadImage decodes that file, retrying at coarser sample sizes when memory runs out, then
 * passes the result to resizeBitmap. Both public functions lock the companion object, so downloads
 * and decodes run one at a time; the nested downloadFile call re-enters the same lock.
 */
package com.minevel.internal.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.annotation.WorkerThread
import com.minevel.common.MinevelLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class DownloadUtil {
    companion object {

        private const val MAX_IN_SAMPLE_SIZE = 64

        /**
         * Created lazily and shared by every call; only reached through the synchronized getter
         * below.
         */
        private var diskCacheInstance: DiskCache? = null

        /**
         * The synchronized getter keeps two threads from each creating a DiskCache.
         */
        @get:Synchronized
        val diskCache: DiskCache
            get() {
                if (diskCacheInstance == null) {
                    diskCacheInstance = DiskCache()
                }
                return diskCacheInstance!!
            }

        @Synchronized
        @WorkerThread
        @JvmStatic
        fun downloadFile(context: Context, url: String): File? {
            var tempDownloadedFile: File? = null
            try {
                // A non-null result is used as-is, with no network access.
                var downloadedFile = diskCache.getDiskCacheFile(context, url)

                if (downloadedFile != null) {
                    MinevelLogger.d("disk cache existed: %s, %s", downloadedFile, url)
                    return downloadedFile
                }

                // create temp download file
                tempDownloadedFile = File.createTempFile("download_", ".tmp", diskCache.getCacheFolder(context))
                MinevelLogger.d("start download file: %s -> %s", url, tempDownloadedFile)

                // do download
                URL(url).openConnection().apply { connectTimeout = 30000; readTimeout = 30000 }.getInputStream().use { inputStream ->
                    FileOutputStream(tempDownloadedFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                // save to cache
                downloadedFile = diskCache.getCacheFile(context, url)
                // If the rename fails, control falls through to return null and the finally block
                // deletes the temporary file.
                if (tempDownloadedFile.renameTo(downloadedFile)) {
                    MinevelLogger.d("save download file: %s -> %s", tempDownloadedFile, downloadedFile)
                    diskCache.addDiskCache(context, downloadedFile)
                    return downloadedFile
                } else {
                    MinevelLogger.d("save download file failed: %s -> %s", tempDownloadedFile, downloadedFile)
                }
            } catch (e: Throwable) {
                MinevelLogger.d(e, "download file failed: %s", url)
            } finally {
                // After a successful rename the temporary path no longer exists, so only leftover
                // or failed downloads are deleted here.
                if (tempDownloadedFile != null && tempDownloadedFile.exists()) {
                    if (tempDownloadedFile.delete()) {
                        MinevelLogger.d("delete temp file: %s", tempDownloadedFile)
                    } else {
                        MinevelLogger.d("delete temp file failed: %s", tempDownloadedFile)
                    }
                }
            }
            return null
        }

        @Synchronized
        @WorkerThread
        @JvmStatic
        @JvmOverloads
        fun downloadImage(context: Context, url: String, aspectRatio: Float? = null): Bitmap? {
            MinevelLogger.d("start download image: %s", url)

            // download file
            val downloadedFile = downloadFile(context, url)
            if (downloadedFile == null) {
                MinevelLogger.d("download image failed: %s", url)
                return null
            }

            // convert to bitmap
            var inSampleSize = 1
            // Each pass opens a fresh stream and decodes at the current sample size.
            // OutOfMemoryError doubles the size and retries, for example 1, then 2, then 4, which
            // decodes at a quarter of the width and height. The loop stops after the pass at 64.
            while (inSampleSize <= MAX_IN_SAMPLE_SIZE) {
                try {
                    FileInputStream(downloadedFile).use { inputStream ->
                        val options = BitmapFactory.Options()
                        options.inSampleSize = inSampleSize
                        val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                        // A null or zero-sized bitmap is not retried; it reaches the break and the
                        // function returns null.
                        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) {
                            MinevelLogger.d("download image but invalid: %s", url)
                        } else {
                            MinevelLogger.d("finish download image: %s", url)
                            if (aspectRatio == null) {
                                // return original bitmap
                                return bitmap
                            }
                            // return resized bitmap
                            return resizeBitmap(bitmap, aspectRatio)
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    MinevelLogger.d("download image but need resizing: %d, %s", inSampleSize, url)
                    inSampleSize *= 2
                    continue
                } catch (e: Throwable) {
                    MinevelLogger.d(e, "download image failed: %s", url)
                }
                // Reached after an invalid decode or any error other than OutOfMemoryError.
                break
            }
            return null
        }

        private fun resizeBitmap(source: Bitmap, aspectRatio: Float): Bitmap {
            val width = source.width
            val height = source.height

            MinevelLogger.d("start resize bitmap: %dx%d, %f", width, height, aspectRatio)
            // The ratios are compared as exact floats, so only an exact match skips padding.
            if ((width.toFloat() / height) == aspectRatio) {
                MinevelLogger.d("resize bitmap but same: %dx%d, %f", width, height, aspectRatio)
                return source
            }

            val newWidth: Int
            val newHeight: Int
            // The canvas is widened or heightened, never shrunk. For example, 100x200 at ratio 1.0
            // gives 200 > 100, so the result is 200x200. For 200x100 at ratio 1.0, 100 > 200 is
            // false, so the width is kept and the height becomes 200.
            if (height * aspectRatio > width) {
                // keep height
                newWidth = (height * aspectRatio).toInt()
                newHeight = height
            } else {
                // keep width
                newWidth = width
                newHeight = (width / aspectRatio).toInt()
            }

            // create new bitmap without scaling
            return createPaddedBitmap(source, newWidth, newHeight)
        }

        private fun createPaddedBitmap(source: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
            try {
                // create new bitmap without scaling
                val newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)

                // draw source bitmap to the center of new bitmap
                val canvas = Canvas(newBitmap)

                var xOffset = 0
                var yOffset = 0
                // The offset is split evenly on both sides when drawing. For example, a 100-wide
                // source on a 200-wide canvas gets an offset of 100 and is drawn at x = 50,
                // leaving the rest of the canvas as it was created.
                if (source.width < newWidth) {
                    xOffset = newWidth - source.width
                }
                if (source.height < newHeight) {
                    yOffset = newHeight - source.height
                }

                canvas.drawBitmap(source, xOffset.toFloat() / 2, yOffset.toFloat() / 2, null)
                return newBitmap
            } catch (e: OutOfMemoryError) {
                MinevelLogger.d("padding image need resize: %dx%d", newWidth, newHeight)
                val newSource = createInSampleSizeBitmap(source)
                if (newSource == null) {
                    MinevelLogger.d("padding image failed")
                    return source
                } else {
                    return createPaddedBitmap(newSource, newWidth / 2, newHeight / 2)
                }
            } catch (e: Throwable) {
                MinevelLogger.d(e, "padding image failed")
                return source
            }
        }

        private fun createInSampleSizeBitmap(source: Bitmap): Bitmap? {
            // Halves repeatedly until scaling succeeds. Returns null once either side reaches 0
            // (for example, a 3x1 source gives 1x0 and skips the loop) or when a non-memory error
            // occurs.
            var newWidth = source.width / 2
            var newHeight = source.height / 2
            while (newWidth > 0 && newHeight > 0) {
                try {
                    return Bitmap.createScaledBitmap(source, newWidth, newHeight, true)
                } catch (e: OutOfMemoryError) {
                    MinevelLogger.d("create in sample size bitmap need resize: %dx%d", newWidth, newHeight)
                    newWidth /= 2
                    newHeight /= 2
                } catch (e: Throwable) {
                    MinevelLogger.d(e, "create in sample size bitmap failed: %dx%d", newWidth, newHeight)
                    break
                }
            }
            return null
        }
    }
}
