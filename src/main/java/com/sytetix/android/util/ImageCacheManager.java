/*
 * Loads remote images into ImageViews through two in-memory LRU caches sized in kilobytes, a disk
 * cache written only for user thumbnails, and background BitmapWorkerTasks keyed by URL. A load
 * request first checks the memory cache for its CacheType. On a miss it shows a default image and
 * either joins a running task for the same URL or starts a new one on the thread pool. Each task
 * tries the disk cache, then decodes from the URL, fills the caches, and on the main thread sets
 * the bitmap on each queued view whose URL tag still matches. The constructor registers the shared
 * instance that getInstance() returns.
 */
package com.sytetix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.sytetix.android.lib.R;
import com.sytetix.protocol.util.StringUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class ImageCacheManager {
    private static Logger log = Logger.getLogger(ImageCacheManager.class.getName());
    /**
     * 50 * 1024 * 1024 = 52,428,800, passed as the disk cache's size argument.
     */
    private static final int DISK_IMAGECACHE_BYTES_SIZE = 1024*1024*50;
    private static final int CACHE_FRACTION_USAGE = 8;

    public static final int NO_RESOURCE = 0;
    /**
     * Fixed per-cache size in KB (4 MB), used on the devices the constructor checks instead of a
     * share of the heap.
     */
    private static final int CACHE_IMAGE_KB_SIZE = 4096;

    private DiskLruBitmapCache thumbDiskCache;
    private LruCache<String, Bitmap> thumbMemoryCache;
    private LruCache<String, Bitmap> largeMemoryCache;
    /**
     * Maps each URL to the task downloading it. A soft reference lets an unreachable task be
     * collected; the lookup then yields null and a new task is started.
     */
    private Map<String, SoftReference<BitmapWorkerTask>> runningTasks;
    private static ImageCacheManager sInstance;

    public ImageCacheManager(Context context) {
        // Only the first construction sets up the caches and becomes sInstance. Later
        // constructions return at once with all fields null, so the working object is the one
        // getInstance() returns.
        if (ImageCacheManager.getInstance() != null) {
            return;
        }
        int downloadSizeCacheKBytes;
        if (SystemUtil.isSpectralink() || SystemUtil.isMc40()){
            downloadSizeCacheKBytes = CACHE_IMAGE_KB_SIZE;
        } else {
            //Use 1/8th of the available memory for this memory cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // With a 256 MB heap, maxMemory is 262,144 KB and each of the two memory caches gets
            // 32,768 KB; since both get that size, together they may hold a quarter of the heap.
            downloadSizeCacheKBytes = maxMemory / CACHE_FRACTION_USAGE;
        }
        thumbMemoryCache = new BitmapCache(downloadSizeCacheKBytes);
        largeMemoryCache = new BitmapCache(downloadSizeCacheKBytes);
        thumbDiskCache =  new DiskLruBitmapCache(context, DISK_IMAGECACHE_BYTES_SIZE, 0);
        runningTasks = new ConcurrentHashMap<String, SoftReference<BitmapWorkerTask>>();
        sInstance = this;
        log.info("Created sInstance " + sInstance);
    }

    public static ImageCacheManager getInstance() {
        return sInstance;
    }

    /**
     * Counts entries in KB so that the limit matches the KB sizes from the constructor. A 500x500
     * ARGB_8888 bitmap is 1,000,000 bytes and counts as 976; one under 1024 bytes counts as 0.
     */
    private class BitmapCache extends LruCache<String, Bitmap> {
        public BitmapCache(int maxSize) {
            super(maxSize);
        }
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    }

    public void loadThumbBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId,
                                ImageDownloadListener listener) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight,
                defaultImageResId, CacheType.USER_THUMBNAIL, listener);
    }

    /**
     * SMALL shares the thumbnail memory cache with USER_THUMBNAIL, but its bitmaps are never
     * written to disk.
     */
    public void loadInMemoryThumbBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId,
                                ImageDownloadListener listener) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight,
                defaultImageResId, CacheType.SMALL, listener);
    }

    public void loadThumbBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight, defaultImageResId, CacheType.USER_THUMBNAIL, null);
    }

    /**
     * With downloadBitmap false, a memory miss only shows the default image, and no disk lookup or
     * download happens.
     */
    public void loadThumbBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId, boolean downloadBitmap){
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight, defaultImageResId, CacheType.USER_THUMBNAIL, null, downloadBitmap);
    }

    public void loadLargeBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId,
                                ImageDownloadListener listener) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight,
                defaultImageResId, CacheType.LARGE, listener);
    }

    public void loadLargeBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight, int defaultImageResId) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight, defaultImageResId, CacheType.LARGE, null);
    }

    private void loadBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight,
                            int defaultImageResId, CacheType cacheType, ImageDownloadListener listener) {
        loadBitmap(context, requestURL, imageView, reqWidth, reqHeight, defaultImageResId, cacheType, listener, true);
    }

    // loads from the memory cache; on a miss, downloads only when downloadIfMISS is set
    private void loadBitmap(Context context, String requestURL, ImageView imageView, int reqWidth, int reqHeight,
                            int defaultImageResId, CacheType cacheType, ImageDownloadListener listener, boolean downloadIfMISS) {
        // This check also removes the view from the queues of tasks loading a different URL. If a
        // live task is already loading this same URL into this view, nothing more is done.
        if (imageViewUrlPairTaskExists(imageView, requestURL)) {
            return;
        }

        //tag the view with its URL to ensure view is recycled properly
        imageView.setTag(R.id.TAG_URL_PHOTO, requestURL);
        // BitmapWorkerTask.onPostExecute compares this tag with its own URL, so a task for the
        // view's previous URL that finishes later leaves the view alone. A null URL skips the
        // cache lookup.
        Bitmap bitmap = requestURL == null ? null : getBitmapFromMemCache(requestURL, cacheType);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            if (listener != null) {
                listener.onImageDownloadFinished(imageView);
            }
        } else if (downloadIfMISS) {
            // The placeholder shows while the download runs, and it stays if the URL is null or
            // empty.
            if (defaultImageResId != NO_RESOURCE){
                imageView.setImageResource(defaultImageResId);
            }
            if (StringUtil.isNullOrEmpty(requestURL)){
                return;
            }
            //Reuse a running task for the same URL, if there is one
            BitmapWorkerTask bitmapWorker = null;
            // If the soft reference was cleared or the task is cancelled, a new task replaces the
            // map entry. Otherwise the view joins the existing task's queue, and the listener
            // passed here is not attached to it.
            if (runningTasks.containsKey(requestURL)) {
                bitmapWorker = this.runningTasks.get(requestURL).get();
            }
            if (bitmapWorker != null && !bitmapWorker.isCancelled()) {
                bitmapWorker.addImageViewReference(imageView);
            } else {
                bitmapWorker = new BitmapWorkerTask(imageView, requestURL, reqWidth, reqHeight, cacheType, listener);
                this.runningTasks.put(requestURL, new SoftReference<BitmapWorkerTask>(bitmapWorker));
                // THREAD_POOL_EXECUTOR runs downloads in parallel rather than on AsyncTask's
                // default serial executor.
                bitmapWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            // not downloading: show the default image
            imageView.setImageResource(defaultImageResId);
        }
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap, CacheType cacheType) {
        // Skips the put when the key is already cached, so an existing entry is not replaced or
        // re-sized.
        if (getBitmapFromMemCache(key, cacheType) == null) {
            switch(cacheType){
                case USER_THUMBNAIL:
                case SMALL:
                    thumbMemoryCache.put(key, bitmap);
                    break;
                case LARGE:
                    largeMemoryCache.put(key, bitmap);
                    break;
                default:
                    throw new RuntimeException("Invalid cache type");
            }
        }
    }

    /**
     * Only USER_THUMBNAIL bitmaps are written to disk; SMALL and LARGE stay in memory only.
     */
    private void addBitmapToDiskCache(String key, Bitmap bitmap, CacheType cacheType) {
        if (bitmap != null){
            switch (cacheType){
                case USER_THUMBNAIL:
                    thumbDiskCache.put(key, bitmap);
                    break;
                case SMALL:
                case LARGE:
                    break;
                default:
                    throw new RuntimeException("Invalid cache type");
            }
        }
    }

    /**
     * USER_THUMBNAIL and SMALL read the same cache, so a bitmap stored under one type is found
     * under the other for the same URL.
     */
    public Bitmap getBitmapFromMemCache(String key, CacheType cacheType) {
        switch(cacheType){
            case USER_THUMBNAIL:
            case SMALL:
                return thumbMemoryCache.get(key);
            case LARGE:
                return largeMemoryCache.get(key);
            default:
                throw new RuntimeException("Invalid cache type");
        }
    }

    public void clearThumbDiskCache(){
        thumbDiskCache.clearCache();
    }

    /**
     * Returns true if a running task is already loading the URL into the ImageView
     */
    private boolean imageViewUrlPairTaskExists(ImageView imageView, String URL) {
        boolean exists = false;
        // Scans every task rather than only the URL's entry, and does not stop at a match, because
        // each task's check also removes this view from tasks for other URLs.
        for(SoftReference<BitmapWorkerTask> taskReference: this.runningTasks.values() ) {
            BitmapWorkerTask bitmapWorkerTask = taskReference.get();
            if (bitmapWorkerTask != null && !bitmapWorkerTask.isCancelled()
                    && bitmapWorkerTask.imageViewAlreadyDownloadingURL(imageView, URL)) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * cancel(false) lets a running download finish, and its bitmap still reaches the caches.
     * AsyncTask then calls onCancelled instead of onPostExecute, so no view is updated and the
     * task's map entry stays until loadBitmap replaces it for the same URL.
     */
    public void cancelRunningTasks() {
        for(SoftReference<BitmapWorkerTask> taskReference: this.runningTasks.values() ) {
            BitmapWorkerTask bitmapWorkerTask = taskReference.get();
            if (bitmapWorkerTask != null) {
                bitmapWorkerTask.cancel(false);
            }
        }
    }

    /**
     * Downloads one URL once and delivers the result to every ImageView queued on it. Views are
     * held through soft references, so the queue alone does not stop them from being collected.
     */
    class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        List<Object> objList = Collections.synchronizedList(new ArrayList<Object>());

        private Bitmap bitmap;
        private String url;
        private ConcurrentLinkedQueue<SoftReference<ImageView>> imageQueue;
        private SoftReference<ImageDownloadListener> mDownloadListenerRef;
        private int mReqWidth;
        private int mReqHeight;
        private CacheType mCacheType;

        public BitmapWorkerTask(ImageView iv, String url, int reqWidth, int reqHeight, CacheType cacheType,
                                ImageDownloadListener listener) {
            this.url = url;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
            mCacheType = cacheType;
            imageQueue = new ConcurrentLinkedQueue<SoftReference<ImageView>>();

            if (listener != null){
                // Only the listener of the request that created the task is kept. It is held
                // through a soft reference, so it may be cleared before the result arrives.
                mDownloadListenerRef = new SoftReference<ImageDownloadListener>(listener);
            }
            addImageViewReference(iv);
        }

        public void addImageViewReference(ImageView imageView) {
            SoftReference<ImageView> reference = new SoftReference<ImageView>(imageView);
            this.imageQueue.add(reference);
        }

        /**
         * Compares views by identity. A queued view that now wants a different URL is removed, so
         * this task will not update it.
         */
        public boolean imageViewAlreadyDownloadingURL(ImageView imageView, String URL) {
            Iterator<SoftReference<ImageView>> iterator = this.imageQueue.iterator();
            while(iterator.hasNext()) {
                SoftReference<ImageView> imageViewRef = iterator.next();
                if (imageViewRef.get() == imageView) {
                    if (this.url.equals(URL)) {
                        return true;
                    } else {
                        iterator.remove();
                    }
                }
            }
            return false;
        }

        public String getUrl() {
            return this.url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The disk cache is checked for every cache type except LARGE, keyed only by URL.
            bitmap = mCacheType == CacheType.LARGE ? null : thumbDiskCache.getBitmap(url);
            boolean isDiskCache = true;
            if (bitmap == null) {
                isDiskCache = false;
                // A null result from decoding counts as a failure; it reaches onPostExecute, which
                // then reports an error to the listener.
                bitmap = ImageUtil.decodeSampledBitmapFromUrl(url, mReqWidth, mReqHeight);
            }

            if (bitmap != null) {
                // Bitmaps that were just read from disk go into memory but are not written back to
                // disk.
                addBitmapToMemoryCache(url, bitmap, mCacheType);
                if (!isDiskCache){
                    addBitmapToDiskCache(url, bitmap, mCacheType);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Removing the entry first means that any later request for this URL starts a fresh
            // task.
            runningTasks.remove(url);
            if (isCancelled()) { return ;}

            Iterator<SoftReference<ImageView>> iterator = this.imageQueue.iterator();
            while(iterator.hasNext()){
                SoftReference<ImageView> imageViewSoftReference = iterator.next();

                ImageView imageView = imageViewSoftReference.get();
                if (imageView != null) {
                    Object tag = imageView.getTag(R.id.TAG_URL_PHOTO);
                    // Views retagged for another URL since they were queued are skipped. A null
                    // bitmap leaves the placeholder in place and reports an error.
                    if (url.equals(tag)) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        if (mDownloadListenerRef != null){
                            ImageDownloadListener listener = mDownloadListenerRef.get();
                            if (listener != null){
                                if (bitmap != null){
                                    listener.onImageDownloadFinished(imageView);
                                } else {
                                    listener.onImageDownloadError(imageView);
                                }
                            }
                        }
                    }
                }
                // Each reference is removed once handled, so the queue is empty when the loop
                // ends.
                iterator.remove();
            }
        }
    }

    public interface ImageDownloadListener {
        void onImageDownloadFinished(ImageView imageView);
        void onImageDownloadError(ImageView imageView);
    }

    //Cache Types define different targets
    private enum CacheType {
        LARGE, SMALL, USER_THUMBNAIL
    }
}
