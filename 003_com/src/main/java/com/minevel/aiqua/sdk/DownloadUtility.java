/*
 * Downloads images and sound files by URL and keeps local copies of them. Images are cached on
 * disk under the external cache directory when it can be used, or the internal one otherwise. Some
 * entry points also keep images in the shared static map, so later calls skip disk and network.
 * Sounds are stored under the app's files directory in "qgsdkres". Every cache file name is the
 * URL with all non-alphanumeric characters removed. Image decoding retries with a doubling
 * inSampleSize when it runs out of memory, and resize variants pad the result to a requested
 * aspect ratio.
 */
package com.minevel.aiqua.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;

import com.minevel.common.MinevelLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DownloadUtility {
    private static Map<String, Bitmap> cachedBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    // get cache directory, external if available
    // to set another location, modify here!
    private static File getDiskCacheDir(Context ctx, String uniqueName) {
        // External storage counts as usable when it is mounted, or when the primary external
        // storage is not removable, whatever its state.
        final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable();
        // getExternalCacheDir can still return null after the checks pass, so the internal cache
        // dir is the fallback.
        String cachePath = externalStorageAvailable &&
                ctx.getExternalCacheDir() != null ? ctx.getExternalCacheDir().getPath() : ctx.getCacheDir().getPath();

        // The directory is not created here; callers create it with mkdir before writing.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Shares the class lock with downloadImg and downloadSound, so it cannot run in the middle of
     * a cache write. It empties only the default "qgsdk" folder, so images cached under other
     * cacheDir names stay. A non-empty subdirectory fails to delete and is only logged.
     */
    private static synchronized void clearImgDiskCache(Context ctx) {
        File dir = getDiskCacheDir(ctx, "qgsdk");
        try {
            String files[] = dir.list();
            // list() returns null when the directory is missing or is not a directory, so there is
            // nothing to delete.
            if (files == null)
                return;
            for (String fileName : files) {
                File target = new File(dir.getAbsolutePath() + File.separator + fileName);
                try {
                    if (target.delete()) {
                        MinevelLogger.d("delete image cache: %s", target);
                    } else {
                        MinevelLogger.d("delete image cache failed: %s", target);
                    }
                } catch (Throwable e) {
                    MinevelLogger.d(e, "delete image cache failed: %s", target);
                }
            }
        } catch (Throwable e) {
            MinevelLogger.d(e, "delete image caches failed: %s", dir);
        }
    }

    static void clearImgCache(Context ctx) {
        // The memory cache is dropped by replacing the map. Bitmaps already handed to callers are
        // not recycled here.
        cachedBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        clearImgDiskCache(ctx);
    }

    /**
     * Any download failure, including an empty byte array, leaves as an IOException naming the
     * URL. The empty-data exception is thrown inside the try, so it is also caught and logged a
     * second time before being rethrown.
     */
    private static Bitmap fetchImageUrl(String img_url) throws IOException {
        byte[] bindata = null;
        try {
            bindata = Utility.download(img_url);
            if (bindata.length == 0) {
                MinevelLogger.d("download image but no data: %s", img_url);
                throw new IOException("Fetch image failed: " + img_url);
            }
        } catch (Throwable e) {
            MinevelLogger.d(e, "download image failed: %s", img_url);
            throw new IOException("Fetch image failed: " + img_url);
        }
        // retry decoding with a larger sample size on OOM
        int sample = 1;
        // Tries sample sizes 1, 2, 4, 8, 16, 32 and 64, seven attempts in all. After an OOM at 64
        // the sample becomes 128 and the loop exits to the final throw.
        while (sample <= 64) {
            // A fresh stream over the same bytes is opened on each attempt because decodeStream
            // consumes the one it reads.
            try (InputStream is = new ByteArrayInputStream(bindata)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                if (bitmap == null) {
                    MinevelLogger.d("download image decode failed (no bitmap): %s", img_url);
                    throw new IOException("Fetch image failed: " + img_url);
                } else if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                    MinevelLogger.d("download image decode failed (invalid size): %s", img_url);
                    throw new IOException("Fetch image failed: " + img_url);
                } else {
                    MinevelLogger.d("download image: %dx%d, %d, %s", bitmap.getWidth(), bitmap.getHeight(), sample, img_url);
                    return bitmap;
                }
            } catch (OutOfMemoryError e) {
                MinevelLogger.d(e, "download image decode OOM: %d", sample);
                sample *= 2;
            } catch (Throwable e) {
                // Non-OOM errors end the retries. This includes the IOExceptions thrown above for
                // a null or zero-sized bitmap, which are caught here instead of propagating
                // directly.
                MinevelLogger.d(e, "download image decode failed: %s", img_url);
                break;
            }
        }
        throw new IOException("Fetch image failed: " + img_url);
    }

    @Nullable
    public static synchronized Bitmap downloadImg(Context ctx, String imgUrl, String cacheDir) throws IOException {
        if (imgUrl == null || imgUrl.isEmpty() || imgUrl.contains(" ")) {
            throw new IOException("Invalid image url: " + imgUrl);
        }
        String fileName = imgUrl.replaceAll("[^A-Za-z0-9]", "");
        File dir = getDiskCacheDir(ctx, cacheDir);
        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
        // mkdir creates only the last path level. If the cache directory cannot be made, the image
        // is fetched and returned without caching.
        if (file.getParentFile() == null || !(file.getParentFile().exists() || file.getParentFile().mkdir())) {
            MinevelLogger.d("download image (not to cache): %s (%s)", imgUrl, file);
            return fetchImageUrl(imgUrl);
        }
        // Decodes the cached file with the same OOM retry as fetchImageUrl. An undecodable or
        // zero-sized file is deleted so that the next call downloads it again.
        if (file.exists()) {
            int sample = 1;
            while (sample <= 64) {
                try (InputStream is = new FileInputStream(file)) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
                    if (bitmap == null) {
                        MinevelLogger.d("download image (cached) decode failed (no bitmap): %s", imgUrl);
                        file.delete();
                        return null;
                    } else if (bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                        MinevelLogger.d("download image (cached) decode failed (invalid size): %s", imgUrl);
                        file.delete();
                        return null;
                    } else {
                        MinevelLogger.d("download image (cached): %dx%d, %d, %s", bitmap.getWidth(), bitmap.getHeight(), sample, imgUrl);
                        return bitmap;
                    }
                } catch (OutOfMemoryError e) {
                    MinevelLogger.d(e, "download image (cached) decode OOM: %d", sample);
                    sample *= 2;
                } catch (Throwable e) {
                    MinevelLogger.d(e, "download image (cached) decode failed: %s", imgUrl);
                    return null;
                }
            }
            // Reached only when decoding still runs out of memory at sample size 64.
            return null;
        }
        Bitmap fetched = fetchImageUrl(imgUrl);
        try {
            // createNewFile returns false if the file already exists or cannot be created. The
            // fetched bitmap is then returned without being written.
            if (file.createNewFile()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // The cache holds the decoded bitmap re-encoded as lossless PNG, not the
                    // original bytes, and it may have been downsampled. The quality argument has
                    // no effect for PNG.
                    if (fetched.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        MinevelLogger.d("download image update cache: %dx%d, %s -> %s", fetched.getWidth(), fetched.getHeight(), imgUrl, file);
                    } else {
                        MinevelLogger.d("download image update cache failed: %dx%d, %s -> %s", fetched.getWidth(), fetched.getHeight(), imgUrl, file);
                        file.delete();
                    }
                }
            } else {
                MinevelLogger.d("download image create cache failed: %s", file);
            }
            return fetched;
        } catch (Throwable e) {
            MinevelLogger.d(e, "download image update cache failed: %s", imgUrl);
            try {
                if (file.exists()) {
                    if (file.delete()) {
                        MinevelLogger.d("delete file: %s", file);
                    } else {
                        MinevelLogger.d("delete file failed: %s", file);
                    }
                }
            } catch (Throwable e2) {
                MinevelLogger.d(e2, "delete file failed: %s", file);
            }
            throw new IOException(e);
        }
    }

    @Nullable
    static Bitmap downloadImg(Context ctx, String imgUrl) throws IOException {
        return downloadImg(ctx, imgUrl, "qgsdk");
    }

    @Nullable
    public static Bitmap fetchImageFromFile(Context ctx, String imgUrl, String cacheDir) {
        File file = getImageFile(ctx, imgUrl, cacheDir);

        if (file != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                MinevelLogger.d("fetch image: %dx%d, %s -> %s", bitmap.getWidth(), bitmap.getHeight(), imgUrl, cacheDir);
                return bitmap;
            } catch (Throwable e) {
                MinevelLogger.d(e, "fetch image failed: %s -> %s", imgUrl, cacheDir);
            }
        } else {
            MinevelLogger.d("fetch image but invalid file: %s (%s)", imgUrl, file);
        }
        return null;
    }

    @Nullable
    public static File getImageFile(Context ctx, String imgUrl, String cacheDir) {
        String fileName = imgUrl.replaceAll("[^A-Za-z0-9]", "");
        File dir = getDiskCacheDir(ctx, cacheDir);
        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
        if (file.getParentFile() == null ||
                !(file.getParentFile().exists() || file.getParentFile().mkdir())) {
            return null;
        } else {
            return file;
        }
    }

    @Nullable
    static Bitmap downloadCacheImage(Context ctx, String imgUrl) throws IOException {
        Bitmap bitmap;
        if (cachedBitmaps.containsKey(imgUrl)) {
            MinevelLogger.d("download image with cache (memory cached): %s", imgUrl);
            bitmap = cachedBitmaps.get(imgUrl);
        } else {
            MinevelLogger.d("download image with cache (not memory cached): %s", imgUrl);
            bitmap = downloadImg(ctx, imgUrl);
            if (bitmap == null) {
                return null;
            }
            cachedBitmaps.put(imgUrl, bitmap);
        }
        return bitmap;
    }

    static Bitmap downloadResizeImage(Context ctx, String imgUrl, Float aspectRatio) throws Exception {
        // The key ignores which cache directory was used, so both overloads share entries for the
        // same URL and ratio.
        String key = imgUrl + aspectRatio;
        Bitmap bitmap;
        if (cachedBitmaps.containsKey(key)) {
            MinevelLogger.d("download image with cache (cached): %s, %s", imgUrl, aspectRatio);
            bitmap = cachedBitmaps.get(key);
        } else {
            MinevelLogger.d("download image with cache (not cached): %s, %s", imgUrl, aspectRatio);
            bitmap = downloadImg(ctx, imgUrl);
            if (bitmap == null) {
                return null;
            }
            // Padding happens before the map is filled, so the memory cache holds the padded image
            // while the disk cache holds the unpadded one.
            bitmap = sameResolution(bitmap, aspectRatio);
            cachedBitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Same as the overload above except that downloadImg reads from and writes to cacheDir instead
     * of "qgsdk".
     */
    static Bitmap downloadResizeImage(Context ctx, String imgUrl, Float aspectRatio, String cacheDir) throws Exception {
        String key = imgUrl + aspectRatio;
        Bitmap bitmap;
        if (cachedBitmaps.containsKey(key)) {
            MinevelLogger.d("download image with cache (cached): %s, %s, %s", imgUrl, aspectRatio, cacheDir);
            bitmap = cachedBitmaps.get(key);
        } else {
            MinevelLogger.d("download image with cache (not cached): %s, %s, %s", imgUrl, aspectRatio, cacheDir);
            bitmap = downloadImg(ctx, imgUrl, cacheDir);
            if (bitmap == null) {
                return null;
            }
            bitmap = sameResolution(bitmap, aspectRatio);
            cachedBitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Grows one side so the width/height ratio matches the request and never shrinks either side.
     * Example: 100x200 with ratio 1.5 gives 200*1.5=300 > 100, so the target is 300x200. A 400x200
     * image with ratio 1.0 gives 200 <= 400, so the target is 400x400.
     */
    private static Bitmap sameResolution(Bitmap img, float reqAspectRatio) {
        int imgHeight = img.getHeight();
        int imgWidth = img.getWidth();
        float presentAspectRatio = imgWidth / (float) imgHeight;

        MinevelLogger.d("Aspect ratios required: %f present: %f", reqAspectRatio, presentAspectRatio);
        MinevelLogger.d("image size: %dx%d", imgWidth, imgHeight);

        // The floats are compared exactly, so a nearly equal ratio still goes through padding,
        // with the computed side truncated to int.
        if (reqAspectRatio == presentAspectRatio) {
            return img;
        }

        int w, h;
        if (imgHeight * reqAspectRatio > imgWidth) {
            w = (int) (imgHeight * reqAspectRatio);
            h = imgHeight;
        } else {
            w = imgWidth;
            h = (int) (imgWidth / reqAspectRatio);
        }

        MinevelLogger.d("final size: %dx%d", w, h);
        return pad(img, w, h);
    }

    /**
     * Centers the image on a new ARGB_8888 bitmap of the requested size. Half the padding is used
     * as a float offset, so odd padding gives a half-pixel shift. A source larger than the target
     * gets zero padding and is drawn from the origin, clipped by the canvas.
     */
    private static Bitmap pad(Bitmap bitmap, int reqWidth, int reqHeight) {
        Bitmap paddedImage;
        try {
            paddedImage = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
            Canvas can = new Canvas(paddedImage);
            int padding_x = 0, padding_y = 0;
            if (bitmap.getWidth() < reqWidth) {
                padding_x = reqWidth - bitmap.getWidth();
            }
            if (bitmap.getHeight() < reqHeight) {
                padding_y = reqHeight - bitmap.getHeight();
            }
            can.drawBitmap(bitmap, padding_x / (float) 2, padding_y / (float) 2, null);
        } catch (OutOfMemoryError ome) {
            // On OOM, both the image and the target are halved and the call recurses, so the
            // result is smaller than requested. For example, a 400x400 target becomes 200x200.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            return pad(bitmap, reqWidth / 2, reqHeight / 2);
        }

        return paddedImage;
    }

    /**
     * Fits the image inside reqWidth x reqHeight while keeping its ratio, then pads to the full
     * size. Example: 300x600 into 200x200 gives w=300*200/600=100 and h=200, which fits, so the
     * result is 100x200 padded to 200x200.
     */
    private static Bitmap lessResolution(Bitmap img, int reqWidth, int reqHeight) {
        int imgHeight = img.getHeight();
        int imgWidth = img.getWidth();

        int w, h;
        if (imgHeight > imgWidth) {
            w = imgWidth * reqHeight / imgHeight;
            h = reqHeight;
            if (w > reqWidth) {
                w = reqWidth;
                h = imgHeight * reqWidth / imgWidth;
            }
        } else {
            w = reqWidth;
            h = imgHeight * reqWidth / imgWidth;
            if (h > reqHeight) {
                h = reqHeight;
                w = imgWidth * reqHeight / imgHeight;
            }
        }

        try {
            img = Bitmap.createScaledBitmap(img, w, h, true);
            // The second scaling caps each side at the original size, so the final image is never
            // larger than the source.
            w = Math.min(w, imgWidth);
            h = Math.min(h, imgHeight);
            img = Bitmap.createScaledBitmap(img, w, h, true);
        } catch (Error ex) {
            MinevelLogger.d(ex, "Error");
        }

        return pad(img, reqWidth, reqHeight);
    }

    /**
     * Returns true when the file already exists or was written, and false when the download is
     * empty. It throws for a bad URL, a directory that cannot be made, any other failure, or when
     * the file cannot be created. An existing file counts as success without any check of its
     * contents.
     */
    static synchronized boolean downloadSound(Context ctx, String soundUrl) throws IOException {
        if (soundUrl == null || soundUrl.isEmpty() || soundUrl.contains(" ")) {
            throw new IOException("Invalid sound url: " + soundUrl);
        }
        File file = new File(getSoundUriPath(ctx, soundUrl));
        if (file.getParentFile() == null || !(file.getParentFile().exists() || file.getParentFile().mkdir())) {
            MinevelLogger.d("download sound but invalid directory: %s, %s", soundUrl, file);
            throw new IOException("Invalid directory: " + file);
        }
        if (file.exists()) {
            MinevelLogger.d("download sound (cached): %s, %s", soundUrl, file);
            return true;
        }
        try {
            byte[] bindata = Utility.download(soundUrl);
            if (bindata.length == 0) {
                MinevelLogger.d("download sound but no data: %s", soundUrl);
                return false;
            }
            // Copies the downloaded bytes to the file in 8 KB chunks.
            try (InputStream is = new ByteArrayInputStream(bindata)) {
                if (file.createNewFile()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        byte[] data = new byte[8192];
                        int read;
                        while ((read = is.read(data)) != -1) {
                            out.write(data, 0, read);
                        }
                        MinevelLogger.d("download sound success: %s, %s", soundUrl, file);
                        return true;
                    }
                } else {
                    MinevelLogger.d("download sound create file failed: %s, %s", soundUrl, file);
                }
            }
        } catch (Throwable e) {
            MinevelLogger.d(e, "download sound failed: %s", soundUrl);
            try {
                if (file.exists()) {
                    if (file.delete()) {
                        MinevelLogger.d("delete file: %s", file);
                    } else {
                        MinevelLogger.d("delete file failed: %s", file);
                    }
                }
            } catch (Throwable e2) {
                MinevelLogger.d(e2, "delete file failed: %s", file);
            }
            throw new IOException(e);
        }

        // Reached when createNewFile returns false.
        throw new IOException("Download sound failed: " + soundUrl);
    }

    static String getSoundUriPath(Context ctx, String soundUrl) throws IOException {
        // Validates on its own, so callers that only need the path get the same rejection rules as
        // downloadSound.
        if (soundUrl == null || soundUrl.isEmpty() || soundUrl.contains(" ")) {
            throw new IOException("Invalid sound url: " + soundUrl);
        }
        String fileName = soundUrl.replaceAll("[^A-Za-z0-9]", "");
        File dir = new File(ctx.getFilesDir().getPath() + File.separator + "qgsdkres");
        return dir.getAbsolutePath() + File.separator + fileName;
    }

    static Uri getUriForFile(Context ctx, String soundUriPath) {
        File file = new File(soundUriPath);
        // The authority is the package name plus ".qgsdk.fileprovider", so it resolves only
        // against a provider registered under exactly that authority.
        return QGFileProvider.getUriForFile(ctx, ctx.getPackageName() + ".qgsdk.fileprovider", file);
    }

    /**
     * Removes only the direct entries of "qgsdkres". Each failure is logged and the loop moves on
     * to the next file.
     */
    public static void clearSoundCache(Context ctx) {
        File dir = new File(ctx.getFilesDir().getPath() + File.separator + "qgsdkres");
        String files[] = dir.list();
        if (files == null) {
            return;
        }

        for (String fileName : files) {
            File file = new File(dir.getAbsolutePath() + File.separator + fileName);
            try {
                if (file.delete()) {
                    MinevelLogger.d("clear sound cache: %s", fileName);
                } else {
                    MinevelLogger.d("clear sound cache failed: %s", fileName);
                }
            } catch (Throwable e) {
                MinevelLogger.d(e, "clear sound cache failed: %s", fileName);
            }
        }
    }

    static Bitmap getMemoryCachedImage(String key) {
        // Takes the same keys as the map above and returns null when there is no entry. It does
        // not fall back to disk or network.
        return cachedBitmaps.containsKey(key) ? cachedBitmaps.get(key) : null;
    }

}
