/*
 * Binds images to ImageViews asynchronously: DisplayImage records which path each view now wants,
 * answers from the memory cache when it can, and otherwise shows the stub and queues a load on the
 * shared three-thread pool. The worker decodes twice, first only the bounds to choose a
 * power-of-two sample size, then the scaled bitmap, caches successes and posts the result to the
 * main looper. Both the worker and the posted step recheck the view's wanted path, so a view
 * rebound to another path never gets a stale bitmap. Web images pass through a file cache named by
 * the URL's hash code.
 */
package com.ax.albumxpresslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// Loads album covers, previews and photographer pictures (from a file, an asset or the web) into
// ImageViews off the UI thread, scaled down to a given size and kept in a memory cache.
public class ImageLoader {

    /**
     * Outcome of loadImage; only BITMAP_LOADED results enter the memory cache and reach the view.
     */
    private static final int BITMAP_LOADED = 1;
    private static final int BITMAP_FAILED = 2;

    // Shared by every loader; daemon threads so an idle pool never holds the process open.
    private static final ExecutorService myExecutorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable theRunnable) {
            Thread lThread = new Thread(theRunnable, "ImageLoader");
            lThread.setDaemon(true);
            return lThread;
        }
    });
    private final Context myContext;
    private final int myLoadType;
    private final int mySize;
    private final int myStubResId;
    private final File myCacheFolder;
    /**
     * Sized in bytes: an eighth of the heap limit, each entry weighing its bitmap's byte count, so
     * a 256 MB limit allows 32 MB of bitmaps.
     */
    private final LruCache<String, DgImageInformation> myMemoryCache =
            new LruCache<String, DgImageInformation>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String theKey, DgImageInformation theValue) {
                    return theValue.bitmap.getByteCount();
                }
            };
    /**
     * Posting through this handler moves view updates onto the UI thread, since loads run on pool
     * threads.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded view drop out; synchronized because pool threads read it while the
     * UI thread writes it.
     */
    private final Map<ImageView, String> myImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context theContext, int theLoadType, int theSize, int theStubResId, String theCacheFolder) {
        myContext = theContext;
        myLoadType = theLoadType;
        mySize = theSize;
        myStubResId = theStubResId;
        myCacheFolder = new File(Environment.getExternalStorageDirectory(), theCacheFolder);
    }

    public void DisplayImage(final String thePathOrUrl, final ImageView theImageView) {
        // The latest call wins for a view: any earlier pending load for it is dropped by isWanted.
        myImageViews.put(theImageView, thePathOrUrl);
        DgImageInformation lCached = myMemoryCache.get(thePathOrUrl);
        if (lCached != null) {
            theImageView.setImageBitmap(lCached.bitmap);
            return;
        }
        theImageView.setImageResource(myStubResId);
        myExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Skips the work when the view was rebound while this task waited in the queue.
                if (!isWanted(thePathOrUrl, theImageView)) {
                    return;
                }
                final DgImageInformation lImageInformation = loadImage(thePathOrUrl);
                if (lImageInformation.bitmapStatus == BITMAP_LOADED) {
                    // Failures are not cached, so a later DisplayImage for the same path tries
                    // again.
                    myMemoryCache.put(thePathOrUrl, lImageInformation);
                }
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the view may have been rebound
                        // during the load.
                        if (!isWanted(thePathOrUrl, theImageView)) {
                            return;
                        }
                        if (lImageInformation.bitmapStatus == BITMAP_LOADED) {
                            theImageView.setImageBitmap(lImageInformation.bitmap);
                        } else {
                            theImageView.setImageResource(myStubResId);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        myMemoryCache.evictAll();
        File[] lFiles = myCacheFolder.listFiles();
        if (lFiles != null) {
            for (File lFile : lFiles) {
                lFile.delete();
            }
        }
    }

    public void clearSingleFile(String thePathOrUrl) {
        myMemoryCache.remove(thePathOrUrl);
        // Uses the same name as downloadToCache, so a web image is downloaded afresh next time.
        new File(myCacheFolder, String.valueOf(thePathOrUrl.hashCode())).delete();
    }

    private boolean isWanted(String thePathOrUrl, ImageView theImageView) {
        return thePathOrUrl.equals(myImageViews.get(theImageView));
    }

    private DgImageInformation loadImage(String thePathOrUrl) {
        DgImageInformation lImageInformation = new DgImageInformation();
        try {
            BitmapFactory.Options lOptions = new BitmapFactory.Options();
            lOptions.inJustDecodeBounds = true;
            decode(thePathOrUrl, lOptions);
            int lLargestSide = Math.max(lOptions.outWidth, lOptions.outHeight);
            int lSampleSize = 1;
            // Keeps halving while the result stays at least mySize: largest side 1000 and mySize
            // 200 give 2 (500), then 4 (250), and stop before 8 (125), so the decoded side never
            // drops below mySize.
            while (lLargestSide / (lSampleSize * 2) >= mySize) {
                lSampleSize *= 2;
            }
            lOptions = new BitmapFactory.Options();
            lOptions.inSampleSize = lSampleSize;
            lImageInformation.bitmap = decode(thePathOrUrl, lOptions);
        } catch (Exception e) {
            Log.e("ImageLoader", "Loading " + thePathOrUrl + " failed", e);
        }
        lImageInformation.bitmapStatus = lImageInformation.bitmap != null ? BITMAP_LOADED : BITMAP_FAILED;
        return lImageInformation;
    }

    private Bitmap decode(String thePathOrUrl, BitmapFactory.Options theOptions) throws Exception {
        // The load type fixed at construction picks the source; any other value treats
        // thePathOrUrl as a file path.
        if (myLoadType == AlbumMainActivity.IMAGE_LOAD_FROM_ASSET) {
            try (InputStream lInputStream = myContext.getAssets().open(thePathOrUrl)) {
                return BitmapFactory.decodeStream(lInputStream, null, theOptions);
            }
        }
        if (myLoadType == AlbumMainActivity.IMAGE_LOAD_FROM_WEB) {
            // Both decode passes read the same cached file, so one download serves the bounds and
            // the bitmap.
            return BitmapFactory.decodeFile(downloadToCache(thePathOrUrl).getAbsolutePath(), theOptions);
        }
        return BitmapFactory.decodeFile(thePathOrUrl, theOptions);
    }

    // Web images are kept in the cache folder under the hash of their URL.
    private File downloadToCache(String theUrl) throws Exception {
        File lFile = new File(myCacheFolder, String.valueOf(theUrl.hashCode()));
        if (lFile.exists()) {
            return lFile;
        }
        myCacheFolder.mkdirs();
        // Downloading into a .part file and renaming only after success keeps the exists check
        // from accepting a half-written image.
        File lPartFile = new File(myCacheFolder, lFile.getName() + ".part");
        if (!CommonUtils.downloadFile(theUrl, lPartFile.getPath())) {
            throw new IOException("Unable to download " + theUrl);
        }
        lPartFile.renameTo(lFile);
        return lFile;
    }
}
