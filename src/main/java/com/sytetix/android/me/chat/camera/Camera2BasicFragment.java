/*
 * Shows a live preview of one camera, takes a single JPEG and lets the user keep it or try again.
 * On resume a background thread is started and the camera opened once the TextureView has a
 * surface; `setUpCameraOutputs` picks the camera and sizes, `stateCallback` builds a session with
 * the preview surface and the `ImageReader` surface, and the preview repeats until a capture. The
 * captured image arrives on the background thread, is written to the photo file, and the result is
 * posted to the UI thread. `onPause` closes the camera before stopping the thread, and
 * `showingPhoto` keeps `onResume` from reopening the camera while a photo is shown.
 */
package com.sytetix.android.me.chat.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The in-app camera of CameraActivity (camera2): a preview of the back camera, and after a photo
 * is taken, the photo with Retake and Use Photo. The JPEG is written to the file set with
 * setPhotoFile; photoWasAccepted tells CameraActivity whether the user chose to use it.
 */
public class Camera2BasicFragment extends Fragment implements View.OnClickListener {
    private static Logger log = Logger.getLogger(Camera2BasicFragment.class.getName());

    /** Largest preview asked of the camera; bigger sizes cost memory without showing more. */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Where the JPEG is written when a capture completes; `retake` deletes it again.
     */
    private File photoFile;
    /**
     * Set only by the Use Photo button, just before the activity finishes.
     */
    private boolean photoAccepted = false;
    /**
     * True from `showPhoto` until `retake`; while it holds, `onResume` starts the thread but
     * leaves the camera closed.
     */
    private boolean showingPhoto = false;

    private AutoFitTextureView textureView;
    private ImageView photoPreview;
    private View cancelButton;
    private View captureButton;
    private View retakeButton;
    private View acceptButton;

    /**
     * Camera choice and sizes, filled by `setUpCameraOutputs` each time the camera is opened.
     */
    private String cameraId;
    private boolean frontFacing;
    private int sensorOrientation;
    private Size previewSize;
    private ImageReader imageReader;
    /**
     * The device and session are set by the background-thread callbacks and cleared by
     * `closeCamera`; `takePicture` does nothing while either is null.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    /** Cleared on pause, so a camera that finishes opening after that is closed at once. */
    private volatile boolean cameraWanted;

    /**
     * A new thread is made on each resume and stopped on pause; the camera callbacks and the image
     * listener are all handed this handler.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public static Camera2BasicFragment newInstance() {
        return new Camera2BasicFragment();
    }

    public void setPhotoFile(File photoFile) {
        this.photoFile = photoFile;
    }

    public boolean photoWasAccepted() {
        return photoAccepted;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = (AutoFitTextureView) view.findViewById(R.id.camera_texture);
        photoPreview = (ImageView) view.findViewById(R.id.camera_photo_preview);
        cancelButton = view.findViewById(R.id.camera_cancel_button);
        captureButton = view.findViewById(R.id.camera_capture_button);
        retakeButton = view.findViewById(R.id.camera_retake_button);
        acceptButton = view.findViewById(R.id.camera_accept_button);
        cancelButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        startBackgroundThread();
        // The photo on screen stays; the camera is reopened only by Retake.
        if (showingPhoto) {
            return;
        }
        // After a pause the view keeps its surface, so the camera can open at once; on first start
        // the listener opens it when the surface appears.
        if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // The camera is closed first, while the thread its callbacks run on is still alive.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.camera_capture_button) {
            takePicture();
        } else if (id == R.id.camera_retake_button) {
            retake();
        } else if (id == R.id.camera_accept_button) {
            // Set before `finish` so CameraActivity reads true once this screen closes; Cancel
            // finishes with it still false.
            photoAccepted = true;
            getActivity().finish();
        } else if (id == R.id.camera_cancel_button) {
            getActivity().finish();
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // The view changed size, so the preview has to be scaled and turned again for the new
            // dimensions.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // A pause came while the camera was opening; the device is closed here instead of
            // being kept.
            if (!cameraWanted) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The camera was taken away from this app; with the device null, taps on capture do
            // nothing.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            log.severe("Camera error " + error);
            camera.close();
            cameraDevice = null;
            finishWithError();
        }
    };

    /**
     * Writes the JPEG the capture produced to the photo file, then shows it.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // The reader holds at most one image, so it must be closed (the finally below) before
            // another capture can deliver.
            Image image = reader.acquireNextImage();
            boolean saved = false;
            try {
                // A JPEG image has a single plane whose buffer holds the whole compressed file.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                FileOutputStream output = new FileOutputStream(photoFile);
                try {
                    output.write(bytes);
                    saved = true;
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                log.severe("Unable to save the photo to " + photoFile + " e: " + e.getMessage());
            } finally {
                image.close();
            }
            final boolean photoSaved = saved;
            // The fragment may have been detached while the file was written; then there is no
            // screen to update.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (photoSaved) {
                            showPhoto();
                        } else {
                            finishWithError();
                        }
                    }
                });
            }
        }
    };

    private void openCamera(int width, int height) {
        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Set before opening so `onOpened` keeps the device; `closeCamera` clears it.
        cameraWanted = true;
        try {
            if (!setUpCameraOutputs(manager)) {
                log.severe("No camera to take a photo with");
                finishWithError();
                return;
            }
            configureTransform(width, height);
            // The result arrives in `stateCallback` on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            log.severe("Unable to open the camera e: " + e.getMessage());
            finishWithError();
        } catch (SecurityException e) {
            // BaseChatActivity asks for the camera permission first; it can be taken away since.
            DialogUtil.showCameraPermissionWarning(activity);
            activity.finish();
        }
    }

    /**
     * Picks the back camera (else the first one), the largest JPEG size it takes, and the largest
     * preview size of the same shape.
     *
     * @return false when the device has no usable camera
     */
    private boolean setUpCameraOutputs(CameraManager manager) throws CameraAccessException {
        // The first camera with stream sizes is taken, and replaced by a back camera as soon as
        // one is found; e.g. ids "1" (front) then "0" (back) end with "0" and the loop stops
        // there.
        cameraId = null;
        StreamConfigurationMap map = null;
        CameraCharacteristics characteristics = null;
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
            StreamConfigurationMap candidateMap = candidate.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (candidateMap == null) {
                continue;
            }
            Integer facing = candidate.get(CameraCharacteristics.LENS_FACING);
            boolean back = facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
            if (cameraId == null || back) {
                cameraId = id;
                characteristics = candidate;
                map = candidateMap;
                frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            }
            if (back) {
                break;
            }
        }
        if (cameraId == null) {
            return false;
        }
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation counts as 0, i.e. no turn.
        sensorOrientation = orientation == null ? 0 : orientation;

        Size largest = largestSize(map.getOutputSizes(ImageFormat.JPEG), Integer.MAX_VALUE, Integer.MAX_VALUE, null);
        // Only one image is buffered, enough for the single capture taken at a time.
        imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
        imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);

        Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        // For example a JPEG size of 4032x3024 (4:3) with preview sizes 1920x1080, 1440x1080 and
        // 1280x960 gives 1440x1080, the largest 4:3 size within 1920x1080.
        previewSize = largestSize(previewSizes, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, largest);
        if (previewSize == null) {
            // When no preview size has the JPEG's shape, the largest within the bounds is used; if
            // even that fails, the first size the camera lists.
            previewSize = largestSize(previewSizes, MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, null);
        }
        if (previewSize == null) {
            previewSize = previewSizes[0];
        }
        // The sensor is landscape; the screen shows the preview turned when the sensor and the
        // display are a quarter turn apart.
        if (isQuarterTurn()) {
            textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
        } else {
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
        }
        return true;
    }

    /**
     * The largest size within maxWidth by maxHeight, of the same shape as aspect when it is given.
     */
    private static Size largestSize(Size[] sizes, int maxWidth, int maxHeight, Size aspect) {
        // Null when no size passes the bounds and shape checks.
        Size result = null;
        for (Size size : sizes) {
            if (size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
                continue;
            }
            // Same shape is tested by cross-multiplying, e.g. 1440x1080 against 4032x3024:
            // 1440*3024 = 1080*4032; long avoids int overflow.
            if (aspect != null && (long) size.getWidth() * aspect.getHeight() != (long) size.getHeight() * aspect.getWidth()) {
                continue;
            }
            // Largest means largest area, so of two sizes with the same shape the bigger one wins.
            if (result == null || (long) size.getWidth() * size.getHeight() > (long) result.getWidth() * result.getHeight()) {
                result = size;
            }
        }
        return result;
    }

    private int getDisplayRotationDegrees() {
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private boolean isQuarterTurn() {
        // E.g. a sensor at 90 with the display at 0 gives (90-0+360)%180 = 90, a quarter turn, so
        // the view takes portrait proportions; with the display at 90 it gives 0.
        return (sensorOrientation - getDisplayRotationDegrees() + 360) % 180 != 0;
    }

    /**
     * The preview buffer comes in the sensor's landscape shape; in a landscape display rotation
     * it is turned and scaled to fill the view.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        // Before `setUpCameraOutputs` has run, or after the fragment is detached, the transform is
        // left unchanged.
        if (previewSize == null || activity == null) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The buffer rectangle has the preview's width and height swapped to match the turned
            // display, centred on the view.
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger of the two ratios fills the view and crops the overflow; e.g. a 1920x1080
            // view with a 1440x1080 preview gives max(1.0, 1.333) = 1.333.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so this turns by -90 or +90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    private void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer gets the chosen preview size rather than the view's, and
            // `configureTransform` scales it to the view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The reader's surface has to be one of the session's outputs, or `takePicture` could
            // not target it.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have been closed while the session was being
                            // configured.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            log.severe("Unable to configure the camera preview");
                            finishWithError();
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            log.severe("Unable to start the camera preview e: " + e.getMessage());
            finishWithError();
        }
    }

    private void startPreview() {
        try {
            // Repeating the preview request keeps frames coming until `takePicture` stops it.
            captureSession.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            log.severe("Unable to start the camera preview e: " + e.getMessage());
            finishWithError();
        }
    }

    private void takePicture() {
        if (cameraDevice == null || captureSession == null) {
            return;
        }
        // Stops a second tap from starting another capture; `retake` enables it again, and so does
        // a failure below.
        captureButton.setEnabled(false);
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The photo is turned to stand the way the device is held (a front camera is mirrored,
            // so it turns the other way).
            int degrees = getDisplayRotationDegrees();
            // E.g. a back camera with the sensor at 90 and the display at 0 gives 90; a front
            // camera with the sensor at 270 and the display at 90 gives (270+90)%360 = 0.
            int jpegOrientation = frontFacing ? (sensorOrientation + degrees) % 360 : (sensorOrientation - degrees + 360) % 360;
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation);
            // Stopping the preview leaves its last frame on screen while the still is taken.
            captureSession.stopRepeating();
            // The JPEG reaches `onImageAvailableListener`, which writes it and posts `showPhoto`
            // or `finishWithError`.
            captureSession.capture(captureBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            log.severe("Unable to take the photo e: " + e.getMessage());
            captureButton.setEnabled(true);
        }
    }

    private void showPhoto() {
        // Runs on the UI thread, posted after the file was written.
        showingPhoto = true;
        String path = photoFile.getAbsolutePath();
        // The preview is still hidden (no size of its own); it is shown in the space around it.
        View frame = (View) photoPreview.getParent();
        Bitmap photo = ImageUtil.decodeSampledBitmapFromPath(path, frame.getWidth(), frame.getHeight());
        if (photo != null) {
            // The decoded bitmap is turned by the angle `ImageUtil.getRotation` reads for the
            // file, so it shows as it will be sent.
            photo = ImageUtil.rotateBitmap(photo, ImageUtil.getRotation(path));
        }
        photoPreview.setImageBitmap(photo);
        photoPreview.setVisibility(View.VISIBLE);
        captureButton.setVisibility(View.GONE);
        retakeButton.setVisibility(View.VISIBLE);
        acceptButton.setVisibility(View.VISIBLE);
    }

    private void retake() {
        showingPhoto = false;
        // Retake drops the photo taken, so only an accepted photo is left in the file.
        if (!photoFile.delete()) {
            log.warning("Unable to delete the photo " + photoFile);
        }
        photoPreview.setImageDrawable(null);
        photoPreview.setVisibility(View.GONE);
        retakeButton.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        captureButton.setEnabled(true);
        // The session is still open when Retake follows a capture directly; after a pause it was
        // closed, so the camera is opened again, waiting for the surface if there is none yet.
        if (captureSession != null) {
            startPreview();
        } else if (textureView.isAvailable()) {
            openCamera(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    private void closeCamera() {
        // Cleared first so an `onOpened` still on the way closes its device rather than keeping
        // it.
        cameraWanted = false;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            // Nulled so the next `openCamera` builds a fresh reader in `setUpCameraOutputs`.
            imageReader.close();
            imageReader = null;
        }
    }

    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // `quitSafely` lets messages already queued run, and `join` waits for them, so no camera
        // callback runs after the handler is cleared.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            log.warning("Interrupted while stopping the camera thread");
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Closes the camera screen without a photo; the chat is told it was cancelled.
     */
    private void finishWithError() {
        Activity activity = getActivity();
        if (activity != null) {
            // Called from the background thread as well, so `finish` is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is read again because the fragment may have been detached, or
                    // the activity already finishing, by the time this runs.
                    Activity current = getActivity();
                    if (current != null && !current.isFinishing()) {
                        current.finish();
                    }
                }
            });
        }
    }
}
