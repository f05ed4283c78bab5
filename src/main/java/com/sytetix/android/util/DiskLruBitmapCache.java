/*
 * Stores bitmaps as PNG files in a DiskLruCache on external storage, keyed by a hash of the
 * caller's string. The constructor picks the directory by OS level and opens the cache. If opening
 * fails, diskCache stays null, and put, getBitmap and clearCache then do nothing or return null.
 * put writes through an Editor and then commits or aborts, and getBitmap decodes from a Snapshot
 * that it always closes. clearCache deletes the cache contents and reopens an empty cache with the
 * same settings.
 */
package com.sytetix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Saves Bitmap objects to a temporary disk cache.
 */
public class DiskLruBitmapCache {
	
	private static Logger log = Logger.getLogger(DiskLruBitmapCache.class.getName());
		
	public static String CACHE_FOLDER = "SytetixThumbnails" + File.separator + "cache";
	/**
	 * Each entry holds a single value, which is written and read at index 0.
	 */
	private static final int VALUE_COUNT = 1;
	private static final int IO_BUFFER_SIZE = 8*1024;

	private DiskLruCache diskCache;
	private File diskCacheDir;
	private int appVersion;
	private int cacheSize;


	/**
	 * cacheSize is the maximum total bytes DiskLruCache keeps before evicting least recently used
	 * entries. A different appVersion makes the library discard the entries already on disk.
	 */
	public DiskLruBitmapCache(Context context, int cacheSize, int appVersion) {
		try {
			this.cacheSize = cacheSize;
			if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.Q)) {
				// On Android 10 and later, the app-specific external directory is used; the
				// leading separator still resolves inside that directory.
				diskCacheDir = DeviceFileUtil.getExternalAppStorageFile(context, File.separator+CACHE_FOLDER);
				log.info("Using OS 10+ scoped storage directory "+diskCacheDir.getAbsolutePath());
			} else {
				diskCacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + CACHE_FOLDER);
				log.info("Using legacy external storage directory "+diskCacheDir.getAbsolutePath());
			}
			diskCache = DiskLruCache.open(diskCacheDir, appVersion, VALUE_COUNT, cacheSize);
			this.appVersion = appVersion;
		} catch (IOException e) {
			log.severe(e.getMessage());
		}		
	}

	/**
	 * Write a Bitmap to the cache file
	 * @param editor from the disk cache
	 * @param bitmap to write to file
	 * @return true if successful
	 * @throws IOException if there is a problem writing to the file
	 */
	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
	    OutputStream out = null;
	    try {
	        out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
	        // PNG is lossless, so the quality argument 100 has no effect. compress returns false
	        // when the bitmap could not be written, and put then aborts the edit.
	        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    } finally {
	        if (out != null) {
	            out.close();
	        }
	    }
	}
	
	public void put(String key, Bitmap bitmap) {
		if (diskCache == null) {
			return;
		}
		key = generateKey(key);
	    DiskLruCache.Editor editor = null;
	    try {
	        // edit returns null while another edit of the same key is in progress, and this put is
	        // then dropped.
	        editor = diskCache.edit(key);
	        if (editor == null) {
	            return;
	        }
	        if (writeBitmapToFile(bitmap, editor)) {
	            diskCache.flush();
	            editor.commit();
	        } else {
	            editor.abort();
	        }
	    } catch (IOException e) {
	        log.severe(e.getMessage());
	        try {
	            if (editor != null) {
	                editor.abort();
	            }
	        } catch (IOException ignored) {
	        }
	    }
	}
	
	public Bitmap getBitmap(String key) {
		if (diskCache == null) {
			return null;
		}
		key = generateKey(key);
	    Bitmap bitmap = null;
	    DiskLruCache.Snapshot snapshot = null;
	    try {
	        snapshot = diskCache.get(key);
	        // A null snapshot means no readable entry exists for the key.
	        if (snapshot == null) {
	            return null;
	        }
	        final InputStream in = snapshot.getInputStream(0);
	        if (in != null) {
	            final BufferedInputStream buffIn = new BufferedInputStream(in, IO_BUFFER_SIZE);
	            bitmap = BitmapFactory.decodeStream(buffIn);
	        }   
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    } finally {
	        if (snapshot != null) {
	            snapshot.close();
	        }
	    }

	    return bitmap;
	}
	
	public void clearCache() {
		if (diskCache == null) {
			return;
		}
	    try {
	        synchronized (diskCache) {
				diskCache.delete();
				// Reopening with the stored settings leaves an empty, usable cache; appVersion
				// here is the value saved by the constructor.
				diskCache = DiskLruCache.open(diskCacheDir, appVersion, VALUE_COUNT, cacheSize);
			}
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Keys become the decimal hashCode of the caller's string, giving DiskLruCache a name made of
	 * digits and an optional minus sign. Two strings with equal hash codes share one entry.
	 */
	private String generateKey(String key) {
		return String.valueOf(key.hashCode());
	}
}
