/*
 * Downloads a URL into the disk cache folder and decodes it into a Bitmap, reusing a copy that
 * DiskCache still tracks. downloadFile streams the body into a .tmp file, renames it to the URL's
 * cache name and registers it. downloadImage decodes that file and raises inSampleSize after each
 * OutOfMemoryError. When an aspect ratio is given, resizeBitmap and padBitmap pad the result to
 * it, and scaleDownBitmap is the fallback when the padded bitmap cannot be allocated. The only
 * shared state is the single DiskCache held in the companion object.
 */
package com.minevel.internal.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import com.minevel.common.MinevelLogger
import java.io.File
import java.net.URL

@SuppressLint("Recycle")
internal class ImageCache {
    companion object {

        // private properties

        private var diskCache: DiskCache? = null
            get() = field ?: DiskCache().also {
                diskCache = it
                field = it
            }

        // private functions

        private fun scaleDownBitmap(source: Bitmap): Bitmap? {
            // Only used as a fallback on OutOfMemoryError.
            var width = source.width / 2
            var height = source.height / 2
            // Each OutOfMemoryError halves both sides, e.g. 4000x3000 tries 2000x1500, then
            // 1000x750; null comes back once a side reaches 0 or any other error occurs.
            while (width > 0 && height > 0) {
                try {
                    return Bitmap.createScaledBitmap(source, width, height, true)
                } catch (e: OutOfMemoryError) {
                    MinevelLogger.d("create in sample size bitmap need resize: %dx%d", width, height)
                    width /= 2
                    height /= 2
                } catch (e: Throwable) {
                    MinevelLogger.d(e, "create in sample size bitmap failed: %dx%d", width, height)
                    return null
                }
            }
            return null
        }

        private fun resizeBitmap(bitmap: Bitmap, aspectRatio: Float): Bitmap {
            var targetWidth = bitmap.width
            var targetHeight = bitmap.height
            MinevelLogger.d("start resize bitmap: %dx%d, %f", targetWidth, targetHeight, aspectRatio)
            // The float comparison is exact, and any mismatch pads rather than crops.
            if (targetWidth.toFloat() / targetHeight.toFloat() != aspectRatio) {
                // Only one side grows: a 400x300 bitmap with ratio 2.0 gives 300*2 = 600 > 400, so
                // 600x300; with ratio 1.0 the height becomes 400/1 = 400, so 400x400.
                if (targetHeight * aspectRatio > targetWidth) {
                    targetWidth = (targetHeight * aspectRatio).toInt()
                } else {
                    targetHeight = (targetWidth / aspectRatio).toInt()
                }
                return padBitmap(bitmap, targetWidth, targetHeight)
            }
            MinevelLogger.d("resize bitmap but same: %dx%d, %f", targetWidth, targetHeight, aspectRatio)
            return bitmap
        }

        private fun padBitmap(source: Bitmap, width: Int, height: Int): Bitmap {
            try {
                val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(target)
                // The source is centred: for 400x300 into 400x400, heightDiff is 100, so it is
                // drawn at y = 50 with transparent bands above and below.
                val widthDiff = if (source.width < width) { width - source.width } else { 0 }
                val heightDiff = if (source.height < height) { height - source.height } else { 0 }
                canvas.drawBitmap(source, widthDiff / 2f, heightDiff / 2f, null)
                return target
            } catch (e: OutOfMemoryError) {
                MinevelLogger.d("padding image need resize: %dx%d", width, height)
                val newBitmap = scaleDownBitmap(source)
                if (newBitmap == null) {
                    MinevelLogger.d("padding image failed")
                    // Returning the unpadded source means the caller gets a bitmap without the
                    // requested ratio.
                    return source
                }
                // The retry halves both the source and the target, so the result is about half the
                // requested size.
                return padBitmap(source = newBitmap, width = width / 2, height = height / 2)
            } catch (e: Throwable) {
                MinevelLogger.d(e, "padding image failed")
                return source
            }
        }

        // internal functions

        @JvmStatic
        @Synchronized internal fun downloadFile(context: Context, url: String): File? {
            // Declared outside the try so the catch can delete a partial download.
            var tempFile: File? = null
            try {
                // A hit returns the tracked file and skips the network.
                diskCache?.getCachedFile(context, url)?.also {
                    MinevelLogger.d("disk cache existed: %s, %s", it, url)
                    return it
                }
                // The .tmp suffix keeps DiskCache's folder scan from tracking a partial download.
                tempFile = File.createTempFile("download_", ".tmp", diskCache?.getDiskCacheDir(context))
                MinevelLogger.d("start download file: %s -> %s", url, tempFile)
                // Connect timeout is 15 s and read timeout 30 s; any I/O error lands in the catch
                // below, which deletes the temp file.
                URL(url).openConnection().apply { connectTimeout = 15000; readTimeout = 30000 }.getInputStream().use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }
                val cacheFile = diskCache?.getCacheFile(context, url)
                // Renaming within the same folder gives the bytes the URL's cache name before
                // addToCache, whose folder check then passes.
                if (tempFile.renameTo(cacheFile)) {
                    MinevelLogger.d("save download file: %s -> %s", tempFile, cacheFile)
                    diskCache?.addToCache(context, cacheFile!!)
                    // After a successful rename the temp path normally no longer exists, so this
                    // delete only runs if something is left behind.
                    if (tempFile?.exists() == true) {
                        if (tempFile.delete()) {
                            MinevelLogger.d("delete temp file: %s", tempFile)
                        } else {
                            MinevelLogger.d("delete temp file failed: %s", tempFile)
                        }
                    }
                    return cacheFile
                } else {
                    MinevelLogger.d("save download file failed: %s -> %s", tempFile, cacheFile)
                    if (tempFile?.exists() == true) {
                        if (tempFile.delete()) {
                            MinevelLogger.d("delete temp file: %s", tempFile)
                        } else {
                            MinevelLogger.d("delete temp file failed: %s", tempFile)
                        }
                    }
                    return null
                }
            } catch (e: Throwable) {
                MinevelLogger.d(e, "download file failed: %s", url)
                if (tempFile?.exists() == true) {
                    if (tempFile.delete()) {
                        MinevelLogger.d("delete temp file: %s", tempFile)
                    } else {
                        MinevelLogger.d("delete temp file failed: %s", tempFile)
                    }
                }
            }
            return null
        }

        /**
         * Without aspectRatio the decoded bitmap is returned unpadded, which is how loadImage
         * calls it.
         */
        @JvmStatic
        @Synchronized internal fun downloadImage(context: Context, url: String, aspectRatio: Float? = null): Bitmap? {
            MinevelLogger.d("start download image: %s", url)
            val cacheFile = downloadFile(context, url)
            if (cacheFile == null) {
                MinevelLogger.d("download image failed: %s", url)
                return null
            }
            // Sample sizes run 1, 2, 4 … 64, seven attempts that each reopen the file; size 2
            // decodes half the width and height.
            var inSampleSize = 1
            while (inSampleSize <= 64) {
                try {
                    // use is inline, so the return null inside exits downloadImage itself, and an
                    // undecodable file is not retried.
                    return cacheFile.inputStream().use { input ->
                        val options = BitmapFactory.Options().also {
                            it.inSampleSize = inSampleSize
                        }
                        val bitmap = BitmapFactory.decodeStream(input, null, options)
                        if (bitmap == null || bitmap.width == 0 || bitmap.height == 0) {
                            MinevelLogger.d("download image but invalid: %s", url)
                            return null
                        }
                        MinevelLogger.d("finish download image: %s", url)
                        if (aspectRatio != null) {
                            resizeBitmap(bitmap, aspectRatio)
                        } else {
                            bitmap
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    // Only out-of-memory moves on to the next sample size; any other error ends
                    // the call.
                    MinevelLogger.d("download image but need resizing: %d, %s", inSampleSize, url)
                } catch (e: Throwable) {
                    MinevelLogger.d(e, "download image failed: %s", url)
                    return null
                }
                inSampleSize *= 2
            }
            return null
        }

        // public functions

        @JvmStatic
        fun loadImage(context: Context, url: String): Bitmap? = downloadImage(context, url)
    }
}
