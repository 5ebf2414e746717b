package com.minevel.internal.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import com.minevel.common.MinevelLogger
import com.minevel.common.ssl.SslSocketProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

abstract class ImageCache {
    companion object {
        private var diskCacheInstance: DiskCache? = null

        val diskCache: DiskCache
            /**
             * Lazily creates one shared DiskCache. Synchronized so concurrent first calls don't
             * create two.
             */
            @Synchronized get() {
                if (diskCacheInstance == null) {
                    diskCacheInstance = DiskCache()
                }
                return diskCacheInstance!!
            }

        /**
         * Downloads a file from the given URL and caches it.
         *
         * @param context The context to use.
         * @param url The URL to download from.
         * @return The downloaded file, or null if download fails.
         */
        @JvmStatic
        @Synchronized
        fun downloadFile(context: Context, url: String): File? {
            // Declared outside the try so that finally can delete a leftover temp file on every
            // exit path. After a successful rename the temp path no longer exists, so finally
            // skips the delete.
            var tempFile: File? = null
            try {
                // Check if file is already cached
                val cachedFile = diskCache.getCacheFileForUrl(context, url)
                if (cachedFile != null) {
                    MinevelLogger.Loggers.d("disk cache existed: %s, %s", cachedFile, url)
                    return cachedFile
                }

                // Download to temporary file
                tempFile = File.createTempFile("download_", ".tmp", diskCache.getCacheFolder(context))
                MinevelLogger.Loggers.d("start download file: %s -> %s", url, tempFile)

                var shouldUseCustomSSL = false

                // Retry logic for SSL exceptions
                while (true) {
                    // Each pass opens a fresh connection, so the retry picks up the custom socket
                    // factory.
                    val connection: URLConnection = openConnection2(url, shouldUseCustomSSL)
                    try {
                        connection.connect()

                        // FileOutputStream truncates the temp file, so partial data from a failed
                        // first attempt is overwritten on retry.
                        connection.inputStream.use { input ->
                            FileOutputStream(tempFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        if (connection is HttpURLConnection) {
                            connection.disconnect()
                        }
                        break
                    } catch (e: Throwable) {
                        if (connection is HttpURLConnection) {
                            connection.disconnect()
                        }
                        // Retries at most once, only for errors that SslSocketProvider flags, and
                        // only on API 25 (N_MR1) and below. A second failure is rethrown here and
                        // turned into a null return by the outer catch.
                        if (SslSocketProvider.shouldRetryWithSsl(e) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 && !shouldUseCustomSSL) {
                            MinevelLogger.Loggers.d(
                                e,
                                "Retry download file with SSL fix: %s",
                                url
                            )
                            shouldUseCustomSSL = true
                        } else {
                            throw e
                        }
                    }
                }

                // Move to final cache location
                val targetFile = diskCache.getFileForUrl(context, url)
                // If the rename fails, null is returned and the temp file is removed in finally.
                if (tempFile.renameTo(targetFile)) {
                    MinevelLogger.Loggers.d("save download file: %s -> %s", tempFile, targetFile)
                    diskCache.putCacheFile(context, targetFile)
                    return targetFile
                } else {
                    MinevelLogger.Loggers.d("save download file failed: %s -> %s", tempFile, targetFile)
                    return null
                }
            } catch (e: Throwable) {
                MinevelLogger.Loggers.d(e, "download file failed: %s", url)
                return null
            } finally {
                // Clean up temp file
                tempFile?.takeIf { it.exists() }?.let { file ->
                    if (file.delete()) {
                        MinevelLogger.Loggers.d("delete temp file: %s", file)
                    } else {
                        MinevelLogger.Loggers.d("delete temp file failed: %s", file)
                    }
                }
            }
        }

        /**
         * Downloads an image from the given URL and optionally resizes it to match the specified aspect ratio.
         *
         * @param context The context to use.
         * @param url The URL to download the image from.
         * @param aspectRatio Optional parameter to resize the image to match the aspect ratio (width/height).
         * @return The downloaded and potentially resized Bitmap, or null if download fails.
         */
        @JvmStatic
        @Synchronized
        fun downloadImage(context: Context, url: String, aspectRatio: Float? = null): Bitmap? {
            MinevelLogger.Loggers.d("start download image: %s", url)

            // Download the file
            val file = downloadFile(context, url)
            if (file == null) {
                MinevelLogger.Loggers.d("download image failed: %s", url)
                return null
            }

            // Try progressively smaller sample sizes if OutOfMemoryError occurs
            for (inSampleSize in generateSequence(1) { it * 2 }.takeWhile { it <= 64 }) {
                try {
                    // A new stream is opened on each attempt, because the failed decode has
                    // already consumed the previous one.
                    FileInputStream(file).use { stream ->
                        val opts = BitmapFactory.Options().apply {
                            this.inSampleSize = inSampleSize
                        }

                        val bitmap = BitmapFactory.decodeStream(stream, null, opts)

                        // Validate bitmap
                        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) {
                            MinevelLogger.Loggers.d("download image but invalid: %s", url)
                            return null
                        }

                        MinevelLogger.Loggers.d("finish download image: %s", url)

                        // Resize if aspect ratio is provided
                        return if (aspectRatio != null) {
                            resizeBitmap(bitmap, aspectRatio)
                        } else {
                            bitmap
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    MinevelLogger.Loggers.d(
                        "download image but need resizing: %d, %s",
                        inSampleSize,
                        url
                    )
                    // Continue to next iteration with larger sample size
                } catch (e: Throwable) {
                    MinevelLogger.Loggers.d(e, "download image failed: %s", url)
                    return null
                }
            }

            // If we couldn't decode at any sample size, return null
            return null
        }

        /**
         * Downloads an image from the given URL without resizing it.
         *
         * @param context The context to use for file operations
         * @param url The URL of the image to retrieve
         * @return The decoded bitmap, or null if retrieval fails
         */
        @JvmStatic
        @Synchronized
        fun getImage(context: Context, url: String): Bitmap? {
            // Same as downloadImage with no aspect ratio, so the bitmap is never padded.
            return downloadImage(context, url)
        }

        private fun resizeBitmap(bitmap: Bitmap, aspectRatio: Float): Bitmap {
            var width = bitmap.width
            var height = bitmap.height
            MinevelLogger.Loggers.d("start resize bitmap: %dx%d, %f", width, height, aspectRatio)

            // Check if aspect ratio already matches
            if (width.toFloat() / height.toFloat() == aspectRatio) {
                MinevelLogger.Loggers.d("resize bitmap but same: %dx%d, %f", width, height, aspectRatio)
                return bitmap
            }

            // Calculate the target dimensions
            if (height * aspectRatio > width) {
                // Image is taller than required aspect ratio, need to pad horizontally
                width = (height * aspectRatio).toInt()
            } else {
                // Image is wider than required aspect ratio, need to pad vertically
                height = (width / aspectRatio).toInt()
            }

            return padBitmap(bitmap, width, height)
        }

        private fun padBitmap(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
            return try {
                val newImage = Bitmap.createBitmap(
                    targetWidth,
                    targetHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(newImage)

                // Calculate padding
                val paddingX = if (source.width < targetWidth) {
                    targetWidth - source.width
                } else {
                    0
                }

                val paddingY = if (source.height < targetHeight) {
                    targetHeight - source.height
                } else {
                    0
                }

                // Draw source centered in new dimensions
                canvas.drawBitmap(source, paddingX / 2f, paddingY / 2f, null)

                newImage
            } catch (e: OutOfMemoryError) {
                // Try again with a scaled down source
                MinevelLogger.Loggers.d("padding image need resize: %dx%d", targetWidth, targetHeight)

                val scaledDownBitmap = scaleDown(source)
                if (scaledDownBitmap != null) {
                    // Retry padding with smaller target dimensions
                    padBitmap(scaledDownBitmap, targetWidth / 2, targetHeight / 2)
                } else {
                    MinevelLogger.Loggers.d("padding image failed")
                    // Falls back to the unpadded original, so callers may get a bitmap that
                    // doesn't match the requested ratio.
                    source
                }
            } catch (e: Throwable) {
                // Return original bitmap if padding fails
                MinevelLogger.Loggers.d(e, "padding image failed")
                source
            }
        }

        /**
         * Scales down a bitmap, halving its dimensions until scaling succeeds.
         *
         * @param bitmap The original bitmap
         * @return The scaled down bitmap, or null if scaling fails
         */
        private fun scaleDown(bitmap: Bitmap): Bitmap? {
            // Starts at half size. A source 1 pixel wide or tall becomes 0 here, and null is
            // returned without any attempt.
            var currentWidth = bitmap.width / 2
            var currentHeight = bitmap.height / 2

            while (currentWidth > 0 && currentHeight > 0) {
                try {
                    return Bitmap.createScaledBitmap(bitmap, currentWidth, currentHeight, true)
                } catch (e: OutOfMemoryError) {
                    // Try with even smaller dimensions
                    MinevelLogger.Loggers.d(
                        "create in sample size bitmap need resize: %dx%d",
                        currentWidth,
                        currentHeight
                    )
                    currentWidth /= 2
                    currentHeight /= 2
                } catch (e: Throwable) {
                    // Return null if scaling fails
                    MinevelLogger.Loggers.d(
                        e,
                        "create in sample size bitmap failed: %dx%d",
                        currentWidth,
                        currentHeight
                    )
                    return null
                }
            }

            return null
        }

        private fun openConnection2(url: String, shouldUseCustomSSL: Boolean): URLConnection {
            val urlConnection = URL(url).openConnection().apply {
                if (this is HttpURLConnection) {
                    // 30-second connect and read timeouts, applied only to HTTP and HTTPS
                    // connections.
                    connectTimeout = 30000
                    readTimeout = 30000
                }
            }

            // Apply SSL fix if needed
            if (shouldUseCustomSSL) {
                // For non-HTTPS connections the cast yields null and nothing is set. If creating
                // the factory fails, the connection proceeds with the default factory.
                try {
                    (urlConnection as? HttpsURLConnection)?.sslSocketFactory =
                        SslSocketProvider.createSocketFactory()
                    MinevelLogger.Loggers.d("Custom SSL Socket Factory set for HTTPS connection")
                } catch (e: Exception) {
                    MinevelLogger.Loggers.d(e, "Failed to set SSL Socket Factory")
                }
            }

            return urlConnection
        }
    }
}
