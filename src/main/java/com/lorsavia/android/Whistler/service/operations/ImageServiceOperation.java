package com.lorsavia.android.Whistler.service.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.Whistler.service.ImageServiceDelegate;
import com.lorsavia.android.Whistler.service.LorsaviaService;
import com.lorsavia.android.Whistler.service.handlers.ImageServiceHandler;
import com.lorsavia.android.Whistler.service.handlers.LorsaviaServiceHandler;
import com.lorsavia.android.Whistler.util.LogWrapper;
import com.lorsavia.android.Whistler.widgets.WSCompoundImageView;
import com.lorsavia.android.Whistler.widgets.WSImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.http.client.methods.HttpPost;

/**
 * Loads one image by its URL: the file is fetched once over the service's shared client and kept
 * on disk under getCacheFileName(url), the decoded bitmap is kept in a memory cache, and the
 * result goes to the operation's ImageServiceHandler.
 */
public class ImageServiceOperation extends ServiceOperationImpl {
    private static final String TAG = "ImageServiceOperation";

    private static final String USE_IMAGE_CACHE_KEY = "com.lorsavia.use.image.cache";

    /**
     * Largest image size any view asks for, set once from the screen size; 0 until then.
     */
    public static int IMAGE_WIDTH_LIMIT = 0;
    public static int IMAGE_HEIGHT_LIMIT = 0;

    /**
     * One bitmap per URL, the last one decoded; callers compare its size with the size they need.
     */
    private static final ImageCache<String, Bitmap> imageCache = new ImageCache<String, Bitmap>();

    /**
     * The bitmap is decoded to fit within these bounds; 0 means no limit.
     */
    public int imageMaxWidth;
    public int imageMaxHeight;

    /**
     * When set, the decoded bitmap goes into the memory cache, and the view is told to keep it.
     */
    public boolean useImageCache = true;

    public ImageServiceOperation(LorsaviaService service, String url, ImageServiceHandler handler) {
        super(service, url, getCacheFileName(url), handler);
    }

    /**
     * The view may be null, as for the Downloader, which only fills the disk cache.
     */
    public static ImageServiceOperation createImageOperation(WSImageView view, LorsaviaService service,
            String url, ImageServiceDelegate delegate) {
        ImageServiceHandler handler = view != null ? new ImageServiceHandler(view, delegate)
                : new ImageServiceHandler(delegate);
        return new ImageServiceOperation(service, url, handler);
    }

    /**
     * One operation per URL, in the order of the URLs; the caller gives them a shared handler.
     */
    public static ArrayList<ImageServiceOperation> createCompoundImageOperations(WSCompoundImageView view,
            LorsaviaService service, ArrayList<String> urls, ImageServiceDelegate delegate) {
        ArrayList<ImageServiceOperation> operations = new ArrayList<ImageServiceOperation>();
        for (String url : urls) {
            operations.add(createImageOperation(view, service, url, delegate));
        }
        return operations;
    }

    /**
     * The disk cache is keyed by the URL alone, so any size of the image is read from one file.
     */
    public static String getCacheFileName(String url) {
        return getCacheFileName(url, "");
    }

    public static Bitmap getImageFromCache(String url, LorsaviaService service, int maxWidth, int maxHeight) {
        synchronized (imageCache) {
            // The size arguments and the service are not used; the cached bitmap is returned
            // whatever its size.
            return imageCache.get(url);
        }
    }

    /**
     * True only if the memory cache still holds this very bitmap for the URL.
     */
    public static boolean isImageInCache(String url, LorsaviaService service, Bitmap bitmap, int maxWidth, int maxHeight) {
        synchronized (imageCache) {
            // The check is by identity, so an equal bitmap decoded again does not count.
            return bitmap != null && imageCache.get(url, false) == bitmap;
        }
    }

    public static void removeImageFromCache(String url, LorsaviaService service, int maxWidth, int maxHeight) {
        synchronized (imageCache) {
            imageCache.remove(url);
        }
    }

    public static void clearImageCache() {
        synchronized (imageCache) {
            imageCache.clear();
        }
    }

    /**
     * Reads the image from the disk cache, or downloads it there first, and reports the result.
     * With returnData off only the file is checked, not decoded, and the status is still sent.
     */
    public void run() {
        try {
            // Returning here still runs the finally block, so the service hears that the operation
            // ended, though no result is sent.
            if (cancelled) {
                return;
            }
            boolean loaded = false;
            Bitmap bitmap = null;
            String error = null;
            try {
                // With readFromCache off the image is always downloaded again. The old file stays
                // unless the new download is an image.
                if (!readFromCache || !new File(cacheFile).exists()) {
                    downloadToCache();
                }
                if (returnData) {
                    bitmap = decodeImage(cacheFile, imageMaxWidth, imageMaxHeight);
                    loaded = bitmap != null;
                } else {
                    // Only the bounds are read, so no bitmap memory is used.
                    loaded = isImageFile(cacheFile);
                }
                if (!loaded) {
                    error = "Could not decode image " + url;
                }
            } catch (Exception e) {
                LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
                error = e.getMessage();
            } catch (OutOfMemoryError e) {
                LogWrapper.e(TAG, "Out of memory decoding " + url);
                error = e.getMessage();
            }
            // Only a bitmap that decoded is cached, and it replaces any earlier bitmap for the
            // URL.
            if (bitmap != null && useImageCache) {
                synchronized (imageCache) {
                    imageCache.put(url, bitmap);
                }
            }
            // A result is sent on failure as well, with ERROR status and the message.
            sendResult(loaded, bitmap, error);
        } finally {
            // The service is told of the end on every path, including cancel and failure.
            if (lorsaviaService != null) {
                lorsaviaService.operationEnded(this);
            }
        }
    }

    /**
     * Streams the response to a temp file and moves it to the cache file only once it holds an
     * image, so an error page or a broken transfer never stands in the cache.
     */
    private void downloadToCache() throws Exception {
        InputStream is = getInputStream(url);
        if (is == null) {
            throw new IOException("Error getting input stream for " + url);
        }
        String tempFile = getTempFileName(cacheFile);
        try {
            // closes the stream, so the connection goes back to the pool
            writeStreamToFile(is, tempFile);
            if (!isImageFile(tempFile)) {
                throw new IOException("Response is not an image: " + url);
            }
            // renameTo can fail, for instance across file systems, so the file is copied instead.
            if (!new File(tempFile).renameTo(new File(cacheFile))) {
                copyFile(tempFile, cacheFile);
            }
        } finally {
            // The temp file is deleted on every path; after a rename it no longer exists and
            // delete does nothing.
            new File(tempFile).delete();
        }
    }

    private void sendResult(boolean loaded, Bitmap bitmap, String error) {
        // stopOperation clears the handler from another thread
        LorsaviaServiceHandler resultHandler = handler;
        if (resultHandler == null) {
            return;
        }
        Message message = new Message();
        message.what = IMAGE_HANDLER_ID;
        Bundle bundle = new Bundle();
        bundle.putString(LorsaviaServiceHandler.URL_MESSAGE_KEY, url);
        bundle.putInt(LorsaviaServiceHandler.STATUS_MESSAGE_KEY,
                loaded ? LorsaviaServiceHandler.SUCCESS : LorsaviaServiceHandler.ERROR);
        // The bitmap is put in the message only when the data was asked for.
        if (returnData && bitmap != null) {
            bundle.putParcelable(LorsaviaServiceHandler.PAYLOAD_MESSAGE_KEY, bitmap);
        }
        if (error != null) {
            bundle.putString(LorsaviaServiceHandler.ERROR_MESSAGE_KEY, error);
        }
        bundle.putBoolean(USE_IMAGE_CACHE_KEY, useImageCache);
        message.setData(bundle);
        resultHandler.sendMessage(message);
    }

    private static boolean isImageFile(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // A file that does not decode leaves the size at -1 or 0.
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Scale that fits width x height within maxWidth x maxHeight, never above 1; a limit of 0 or
     * less does not count.
     */
    private static float getFitScale(int width, int height, int maxWidth, int maxHeight) {
        // The scale is never above 1, so images are never enlarged. For example, 2000x1000 within
        // 500x500 gives min(1, 0.25, 0.5) = 0.25, that is 500x250.
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / width);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / height);
        }
        return scale;
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the image at least as big as
     * the fitted size, then scales it down to that size.
     */
    private static Bitmap decodeImage(String fileName, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scale = getFitScale(options.outWidth, options.outHeight, maxWidth, maxHeight);
        // A size of at least 1 keeps tiny images from rounding to nothing.
        int targetWidth = Math.max(1, Math.round(options.outWidth * scale));
        int targetHeight = Math.max(1, Math.round(options.outHeight * scale));
        int sampleSize = 1;
        // For example, 2000x1000 with target 600x300 stops at sample size 2, because 2000/4 = 500
        // is below 600. The image decodes at 1000x500 and is then scaled to 600x300.
        while (options.outWidth / (sampleSize * 2) >= targetWidth
                && options.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        // The options are fresh, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
        if (bitmap != null && (bitmap.getWidth() > targetWidth || bitmap.getHeight() > targetHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // createScaledBitmap can return the source itself; the source is recycled only when a
            // new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Puts the images side by side in list order, as the pages of a spread, scaled together to fit
     * within totalWidth x totalHeight. Returns null when an image is missing or memory runs out.
     */
    public static Bitmap combineImages(List<Bitmap> images, int totalWidth, int totalHeight) {
        if (images == null || images.isEmpty()) {
            return null;
        }
        int width = 0;
        int height = 0;
        for (Bitmap image : images) {
            // A recycled bitmap cannot be drawn, so the whole spread fails.
            if (image == null || image.isRecycled()) {
                return null;
            }
            width += image.getWidth();
            height = Math.max(height, image.getHeight());
        }
        try {
            // For example, two 400x600 pages within 400x300 give a width of 800 and a height of
            // 600. The scale is 0.5, so the result is 400x300 and each page is 200x300.
            float scale = getFitScale(width, height, totalWidth, totalHeight);
            int combinedHeight = Math.max(1, Math.round(height * scale));
            Bitmap combined = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), combinedHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(combined);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            float left = 0;
            for (Bitmap image : images) {
                float right = left + image.getWidth() * scale;
                // Pages shorter than the tallest are centred vertically.
                float top = (combinedHeight - image.getHeight() * scale) / 2;
                canvas.drawBitmap(image, null, new RectF(left, top, right, top + image.getHeight() * scale), paint);
                // The left edge adds up in floats, so rounding leaves no gaps between pages.
                left = right;
            }
            return combined;
        } catch (OutOfMemoryError e) {
            LogWrapper.e(TAG, "Out of memory combining images");
            return null;
        }
    }

    /**
     * Images are kept on disk as they come, without encryption.
     */
    protected Cipher getEncryptCipher() {
        return null;
    }

    protected Cipher getDecryptCipher() {
        return null;
    }

    /**
     * Images are fetched with GET only.
     */
    protected HttpPost getPostRequest() {
        return null;
    }
}
