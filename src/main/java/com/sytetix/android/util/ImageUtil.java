/*
 * Image helpers for picking, decoding, resizing, rotating and styling pictures on Android.
 * Downsampling doubles a sample size until one side of the source fits the requested box.
 * decodeSampledBitmapFromPath applies that size while decoding, while decodeSampledBitmapFromUrl
 * decodes fully, scales, then clips the result through getRoundedCornerBitmap. Chat images go
 * through scaleAndRotateChatImage, which reads the EXIF rotation, shrinks and rotates the pixels,
 * and writes a JPEG into the cache directory under the source's file name. deleteScaledChatImage
 * later finds that file by computing the same location.
 */
package com.sytetix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.util.ExceptionUtil;
import com.sytetix.protocol.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

public class ImageUtil {
    private static Logger log = Logger.getLogger(ImageUtil.class.getName());

    public static final int REQUEST_IMAGE_CAPTURE = 10101;
    public static final int REQUEST_IMAGE_GALLERY = 10102;
    public static final int IMAGE_REQUEST_CODE = 10002;
    public static final int THUMB_RES = 240;
    /**
     * Bounding box for scaleDownChatImage, which scales by the smaller of 2048/width and
     * 1024/height.
     */
    public static final int IMAGE_RATIO_WIDTH = 2048;
    public static final int IMAGE_RATIO_HEIGHT = 1024;
    /**
     * An unrotated image is kept as is only when both sides are strictly below 2000, so a side of
     * exactly 2000 already triggers rescaling.
     */
    public static final int IMAGE_MAX_WIDTH = 2000;
    public static final int IMAGE_MAX_HEIGHT = 2000;

    /**
     * The picked item's uri comes back through the activity's onActivityResult under
     * IMAGE_REQUEST_CODE.
     */
    public static void showImageChooser(Activity activity) {
        Intent target = new Intent();
        target.setType("image/*");
        target.setAction(Intent.ACTION_PICK);
        Intent intent = Intent.createChooser(target, "Select Image");
        activity.startActivityForResult(intent, IMAGE_REQUEST_CODE);
    }

    /**
     * Returns the first row's file path and MIME type, keyed by the MediaStore column names, and a
     * null column gives a null map value. loadInBackground runs the query synchronously on the
     * calling thread.
     */
    public static Map<String, String> getImageData(Context context, Uri file) {
        Map<String,String> imageData = new HashMap<>();
        String[] proj = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE };
        CursorLoader loader = new CursorLoader(context, file, proj,null,null,null);
        Cursor cursor = loader.loadInBackground();
        try {
            cursor.moveToFirst();
            for(String datum : proj) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
                // expose the column.
                imageData.put(datum, cursor.getString(cursor.getColumnIndexOrThrow(datum)));
            }
        } finally {
            cursor.close();
        }
        return imageData;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw width and height of image
        return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }

    /**
     * Doubles the divisor while both sides divided by it still exceed the request, so the result
     * is the smallest power of two that brings at least one side within bounds. Example: 4000x3000
     * into 1000x1000 tries 1, then 2 (2000x1500, both too big), then 4 (750 fits), and returns 4.
     * One side fitting ends the loop even if the other still exceeds its request.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while(true) {
            if(height / inSampleSize > reqHeight) {
                if(width / inSampleSize > reqWidth) {
                    inSampleSize = inSampleSize * 2;
                    continue;
                }
            }
            break;
        }
        log.fine("Sampling at 1/" + inSampleSize + " to fit " + height + "x" + width + " image into " + reqWidth + "x" + reqHeight);
        return inSampleSize;
    }

    /**
     * Resamples to exactly dstWidth x dstHeight, so the aspect ratio is kept only if the caller's
     * sizes keep it.
     */
    public static Bitmap decodeAndResizeBitmapFromPath(String pathName, int dstWidth, int dstHeight) {
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, null);
        bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
        return bitmap;
    }

    /**
     * The first decode only fills outWidth and outHeight without allocating pixels, and the second
     * decodes at 1/inSampleSize per side, so at least one side ends up at or below the request.
     */
    public static Bitmap decodeSampledBitmapFromPath(String pathName, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
        }

    /**
     * Decodes the stream once at full size, divides both sides by the sample size from
     * calculateInSampleSize, then adds 10-pixel rounded corners and a border. Returns null when
     * the decoder cannot read the stream or on any IOException.
     */
    public static Bitmap decodeSampledBitmapFromUrl(String url, int reqWidth, int reqHeight) {
        Bitmap originalBitmap;
        BufferedInputStream input = null;

        try {
            URL downloadUrl = new URL(url);
            URLConnection urlConnection = downloadUrl.openConnection();
            urlConnection.setReadTimeout((int)Configuration.responseHttpMsTimeout);
            input = new BufferedInputStream(urlConnection.getInputStream());

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode the full image
            options.inJustDecodeBounds = false;
            originalBitmap = BitmapFactory.decodeStream(input, null, options);

            if (originalBitmap != null) {
                int sampleSize = calculateInSampleSize(originalBitmap.getWidth(), originalBitmap.getHeight(), reqWidth, reqHeight);
                originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                        (sampleSize > 1) ? originalBitmap.getWidth() / sampleSize : originalBitmap.getWidth(),
                        (sampleSize > 1) ? originalBitmap.getHeight() / sampleSize : originalBitmap.getHeight(),
                        false);

                if (originalBitmap != null) {
                    originalBitmap = ImageUtil.getRoundedCornerBitmap(originalBitmap, 10);
                    log.fine("Bitmap downloaded, downsampled and added border. New size: " +
                            originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                }
            }
        } catch (FileNotFoundException e) {
            // HttpURLConnection reports a missing resource (HTTP 404) as FileNotFoundException
            // from getInputStream. This clause and the timeout clause must precede the general
            // IOException clause, since both are subclasses of it.
            originalBitmap = null;
            log.warning("Could not find a file at " + url);
        } catch (SocketTimeoutException e) {
            originalBitmap = null;
            log.warning("Request " + url + " timed out.");
        } catch (IOException e) {
            originalBitmap = null;
            log.severe(ExceptionUtil.toString(e));
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.severe(ExceptionUtil.toString(e));
                }
            }
        }
        return originalBitmap;
    }

    public static String addSessionParamToUrl(String url, String sessionId) {
        return url + "?session=" + sessionId;
    }

    /**
     * Creates an empty file named JPEG_, then the timestamp, then a random part added by
     * createTempFile, ending in .jpg, so two calls in the same second still differ. Locale.US
     * keeps the timestamp digits ASCII under any device locale. If getExternalFilesDir returns
     * null, createTempFile uses the system temporary directory.
     */
    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                context.getExternalFilesDir(null)      /* directory */
        );
        }

	/**
	 * Returns a new bitmap clipped to a rounded rectangle with corner radius pixels, plus a
	 * 2-pixel gray outline, and leaves the input unchanged.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
	    Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(), 
	    		bitmap.getHeight(), 
	    		Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(roundedBitmap);
	    Paint paint = new Paint();
	    Paint paintStroke = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;
	 
	    paint.setAntiAlias(true);
	    paint.setColor(0xFFBDBCBC);
	    canvas.drawARGB(0, 0, 0, 0);
	    paintStroke.setStrokeWidth(2);
	    paintStroke.setStyle(Paint.Style.STROKE);
	    paintStroke.setColor(Color.GRAY);
	    paintStroke.setAntiAlias(true);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	
	    // SRC_IN keeps source pixels only where the destination is already opaque, so only the
	    // alpha of the mask drawn just before matters. The bitmap shows inside the rounded shape
	    // and the cleared corners stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    // This paint has no transfer mode, so the outline lies on top of the image. The stroke is
	    // centered on the bitmap's edge, so half of its width falls outside and is cut off.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paintStroke);
	    return roundedBitmap;
	}

    /**
     * Returns an empty string when the url has no extension, and null when MimeTypeMap does not
     * know the extension.
     */
    public static String getContentTypeFromUrl(String url) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!StringUtil.isNullOrEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Compares the text after the last dot, ignoring case. Without a dot the whole string is
     * compared, so a/photo.PNG passes and a/photo does not.
     */
    public static boolean isSupportedImage(String path) {
        String extension = path.substring(path.lastIndexOf('.')+1);
        return "JPG".equalsIgnoreCase(extension) || "JPEG".equalsIgnoreCase(extension) || "PNG".equalsIgnoreCase(extension);
    }

    /**
     * Uses the path's extension when MediaStore reports a path, and otherwise the MIME type, which
     * must equal image/jpeg or image/png exactly.
     */
    public static boolean isSupportedImage(Context context, Uri uri) {
        // get a string path for the image
        Map<String,String> imageData = ImageUtil.getImageData(context, uri);
        String tempPath = imageData.get(MediaStore.Images.Media.DATA);

        if (tempPath != null) {
            return isSupportedImage(tempPath);
        } else {
            tempPath = imageData.get(MediaStore.Images.Media.MIME_TYPE);
            return (tempPath != null) && (tempPath.equals("image/jpeg") || tempPath.equals("image/png"));
        }
    }

    /**
     * Returns a path to an upright image that fits the 2048x1024 box. It returns the original path
     * when no change is needed or when writing fails.
     */
    public static String scaleAndRotateChatImage(String path, Context context) {
        // Scale down the image if its size is bigger than the maximum
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int rotation = getRotation(path);

        if(width < IMAGE_MAX_WIDTH && height < IMAGE_MAX_HEIGHT && rotation == 0) {
            // The image already meets the resolution requirements and doesn't need rotation
            return path;
        }

        // Scaling uses the stored orientation before rotating: 4000x3000 with EXIF 90 scales by
        // min(0.512, 0.341) to 1365x1024, then turns to 1024x1365. Every image reaching this point
        // is scaled, so one that only needs rotating can grow, e.g. 1000x800 becomes 1280x1024.
        bitmap = scaleDownChatImage(bitmap, width, height);
        bitmap = rotateBitmap(bitmap, rotation);

        File tempFile = fetchChatTempFileLocation(path, context);

        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            // The output is JPEG even for a PNG source, and a later image with the same file name
            // overwrites it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            
            bitmap.recycle();
            return tempFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            log.severe(e.getMessage());
        } catch (IOException e) { 
            log.severe(e.getMessage());
        }
        // Return the non-scaled version
        return path;
    }

    /**
     * Returns src itself for 0 degrees and a new filtered bitmap otherwise; at 90 or 270 the width
     * and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degree) {
        // create new matrix object
        if(degree != 0) {
            Matrix matrix = new Matrix();
            // setup rotation degree
            matrix.postRotate(degree);
            // return new bitmap rotated using matrix
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        }
        return src;
    }

    /**
     * Only the three EXIF rotation flags give 90, 180 or 270. Normal, undefined, mirrored or
     * transposed flags and any read failure give 0.
     */
    public static int getRotation(String file) {
        int rotation = 0;

        try {
            // Read the rotation back from the file
            ExifInterface exif = new ExifInterface(file);
            int orientationFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientationFlag) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotation;
    }
    
    /**
     * Any angle other than 0, 90, 180 or 270 is logged and saved as normal orientation. The tag is
     * saved into the file in place, and failures are logged, not thrown.
     */
    public static void setRotation(String file, int rotation) {
        try {
            ExifInterface exif = new ExifInterface(file);
            int orientationFlag = ExifInterface.ORIENTATION_NORMAL;
            if(rotation == 0) {
                orientationFlag = ExifInterface.ORIENTATION_NORMAL;
            } else if(rotation == 90) {
                orientationFlag = ExifInterface.ORIENTATION_ROTATE_90;
            } else if(rotation == 180) {
                orientationFlag = ExifInterface.ORIENTATION_ROTATE_180;
            } else if(rotation == 270) {
                orientationFlag = ExifInterface.ORIENTATION_ROTATE_270;
            } else {
                log.warning("No orientation setting for " + rotation);
            }

            // Write the orientation flag back into the file
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationFlag));
            exif.saveAttributes();
        } catch (Exception e) {
            log.severe(e.getMessage());
        }
    }

    /**
     * Keeps the shape while fitting the box: 3000x1000 gives ratios 0.683 and 1.024, so 0.683 is
     * used and the result is 2048x683. A ratio above 1 enlarges the image.
     */
    private static Bitmap scaleDownChatImage (Bitmap bitmap, int width, int height) {
        // Calculate the ratio of the width and height
        float xRatio = IMAGE_RATIO_WIDTH / (float) width;
        float yRatio = IMAGE_RATIO_HEIGHT / (float) height;

        float ratio = Math.min(xRatio, yRatio);

        // Scale using the ratio just arrived at
        int scaledWidth = Math.round(ratio * width);
        int scaledHeight = Math.round(ratio * height);

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
    }
    
    /**
     * Resolves the cache file from the file name alone, so the source path or the path returned by
     * scaleAndRotateChatImage finds the same file. A missing file is not an error.
     */
    public static void deleteScaledChatImage(String path, Context context) {
        // Delete a temporarily scaled chat image
        File tempFile = fetchChatTempFileLocation(path, context);
        if(tempFile.exists()) {
            boolean wasSuccessful = tempFile.delete();
            if(!wasSuccessful) {
                log.severe("Failed to delete the temporary image.");
            }
        }
    }
    
    /**
     * Keeps the text from the last '/' inclusive, and new File(parent, name) still resolves it
     * inside parent. A path without '/' makes substring throw StringIndexOutOfBoundsException.
     */
    private static String fetchChatImageName(String path) {
        return path.substring(path.lastIndexOf('/'), path.length());
    }
    
    private static File fetchChatTempFileLocation(String path, Context context) {
        // Get a temporary name for the image in the cache directory
        String fileName = fetchChatImageName(path);

        return new File(context.getCacheDir(), fileName);
    }

    /**
     * The side that reaches the box first is pinned, so the image fits the box keeping its shape,
     * and a small image is scaled up. Example: 800x600 into 400x300 gives 400x300. A non-positive
     * max returns the bitmap unchanged.
     */
    public static Bitmap limitSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width;
        int height;
        if(maxHeight > 0 && maxWidth > 0) {
            float imageRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
            float maxRatio = (float)maxWidth / (float)maxHeight;

            // The image is proportionally narrower than the box, so the height is pinned: 400x800
            // into 400x300 gives ratio 0.5 and 150x300.
            if(imageRatio < maxRatio){
                width = (int) ((float)maxHeight * imageRatio);
                height = maxHeight;
            } else{
                width = maxWidth;
                // The cast truncates: 1000x333 into 400x300 gives 400 / 3.003 = 133.2, so the
                // height is 133.
                height = (int) ((float)maxWidth / imageRatio);
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }
    }
