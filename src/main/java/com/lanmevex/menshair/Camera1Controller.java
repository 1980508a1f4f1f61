/*
 * Runs the legacy android.hardware.Camera API for a portrait screen. openCamera picks a camera of
 * the wanted facing, chooses a preview size whose aspect ratio also exists among picture sizes and
 * is closest to the screen's, sizes the SurfaceView and still ImageView alike, and starts the
 * preview. PreviewSurfaceCallback shares the camera field and uses it to open the camera on
 * surfaceChanged and close it when the surface is destroyed. A capture runs takePicture, then
 * onAutoFocus when the focus mode allows, then onPictureTaken, which rotates the JPEG upright and
 * shows it; the capturing flag keeps captures from overlapping.
 */
package com.lanmevex.menshair;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

public class Camera1Controller extends AspectFitLayout implements Camera.AutoFocusCallback, Camera.PictureCallback {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Built during field initialisation with this controller, so the callback can reach camera,
     * openCamera and closeCamera.
     */
    private SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);
    /**
     * Package-private so PreviewSurfaceCallback can test it; null means no camera is held, and
     * closeCamera restores that after release.
     */
    Camera camera;

    public Camera1Controller(Display display, FrameLayout container, SurfaceView surfaceView, ImageView stillView) {
        super(display, container, stillView);

        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView.getHolder();
        // From here surface events decide when openCamera and closeCamera run; the constructor
        // itself opens nothing.
        surfaceHolder.addCallback(surfaceCallback);
        camera = null;
    }

    /**
     * Returns the index of the n-th camera (counting from 0) that faces the wanted way; n counts
     * down only on matching cameras, so front with n = 1 picks the second front camera seen.
     */
    @SuppressWarnings("deprecation")
    private int findCameraId(boolean front, int n) {
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (front && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                if (n-- == 0)
                    return i;
            if (!front && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                if (n-- == 0)
                    return i;
        }
        // When no camera faces that way, camera 0 is used anyway; -1 comes back only on a device
        // with no cameras.
        return numCameras > 0 ? 0 : -1;
    }

    // Drop preview sizes whose aspect ratio matches no supported picture size.
    @SuppressWarnings("deprecation")
    private List<Camera.Size> filterPreviewSizes(Camera camera) {
        Camera.Parameters par = camera.getParameters();
        List<Camera.Size> pvSizes = par.getSupportedPreviewSizes();
        List<Camera.Size> pcSizes = par.getSupportedPictureSizes();
        for (Camera.Size size : pvSizes)
            Log.d("menshair.Camera1", String.format("Preview size: w=%d, h=%d", size.width, size.height));
        for (Camera.Size size : pcSizes)
            Log.d("menshair.Camera1", String.format("Picture size: w=%d, h=%d", size.width, size.height));

        // Walks backwards so removing entry i-1 never shifts an entry still to be visited.
        for (int i = pvSizes.size(); i > 0; i--) {
            Camera.Size pv = pvSizes.get(i - 1);
            int j = pcSizes.size();
            for ( ; j > 0; j--) {
                Camera.Size pc = pcSizes.get(j - 1);
                // Cross-multiplication tests equal ratios in whole numbers, e.g. 1280x720 against
                // 1920x1080: 1280*1080 = 720*1920 = 1382400, so that preview size is kept.
                if (pv.width * pc.height == pv.height * pc.width)
                    break;
            }
            // j is 0 only when the inner loop ran out without a break, meaning no picture size
            // shared the ratio.
            if (j == 0) {
                Log.d("menshair.Camera1", String.format("Delete preview size: w=%d, h=%d", pv.width, pv.height));
                pvSizes.remove(i - 1);
            }
        }
        if (pvSizes.isEmpty()) {
            Log.w("menshair.Camera1", "No ideal preview size was found.");
        }
        else {
            for (Camera.Size size : pvSizes)
                Log.d("menshair.Camera1", String.format("Ideal Preview size: w=%d, h=%d", size.width, size.height));
        }
        // May be empty; openCamera then falls back to the unfiltered preview sizes.
        return pvSizes;
    }

    /**
     * Opens the camera chosen by frontFacing (true = front) and starts the preview. Returns 0 on
     * success, or -1 when no camera is found or the preview display cannot be set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int openCamera() {
        Log.d("menshair.Camera1", "openCamera");

        // Always asks for the first camera of the chosen facing.
        int cameraId = findCameraId(frontFacing, 0);
        if (cameraId < 0) {
            Log.e("menshair.Camera1", "Camera not found: " + (frontFacing ? "front" : "back"));
            return -1;
        }

        // Any camera held from an earlier open is stopped and released before Camera.open claims a
        // new one.
        closeCamera();

        // Get screen size
        Point point = new Point();
        display.getSize(point);
        // Height over width gives the portrait screen's long-to-short ratio, comparable with the
        // landscape width/height of preview sizes; a 1080x1920 screen gives 1.777..., matching a
        // 1920x1080 preview.
        float screenRatio = (float)point.y / (float)point.x;
        Log.d("menshair.Camera1", String.format("Display size: w=%d, h=%d", point.x, point.y));

        // Open the camera
        camera = Camera.open(cameraId);
        Camera.Parameters params = camera.getParameters();

        // Optimize preview size
        boolean noIdealSize = false;
        List<Camera.Size> previewSizes = filterPreviewSizes(camera);
        if (previewSizes.isEmpty()) {
            previewSizes = params.getSupportedPreviewSizes();
            noIdealSize = true;
        }

        Camera.Size bestPreviewSize = null;
        float bestRatioDiff = 0;
        for (Camera.Size previewSize : previewSizes) {
            // Calculate absolute different
            float ratioDiff = Math.abs((float)previewSize.width / (float)previewSize.height - screenRatio);
            // The first size is taken, then any size with a smaller ratio gap; a size whose gap is
            // under 1.01 times the best gap also wins if it is taller, so gaps of 0.100 and 0.1005
            // count as a tie and the larger height is kept.
            if (bestPreviewSize == null || ratioDiff < bestRatioDiff ||
                (ratioDiff / bestRatioDiff < 1.01 && previewSize.height > bestPreviewSize.height)) {
                bestPreviewSize = previewSize;
                bestRatioDiff = ratioDiff;
            }
        }

        Log.d("menshair.Camera1", String.format("Best preview size: w=%d, h=%d", bestPreviewSize.width, bestPreviewSize.height));

        // Preview of camera takes width x height in landscape. But the screen
        // footprint is height x width as portrait when the screen is locked.
        imageWidth = bestPreviewSize.height;
        imageHeight = bestPreviewSize.width;
        // pictureWidth/pictureHeight hold the picture size in portrait order. Without a
        // ratio-matched preview, the picture falls back to the preview size.
        if (noIdealSize) {
            pictureWidth = imageWidth;
            pictureHeight = imageHeight;
        }
        else {
            // Optimize picture size
            int maxSize = 0;
            Camera.Size bestPictureSize = null;
            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            for (Camera.Size pictureSize : pictureSizes) {
                // Keeps picture sizes with the same ratio as the chosen preview (imageWidth and
                // imageHeight hold the preview's height and width) and picks the widest; a match
                // is expected because the preview passed filterPreviewSizes against the supported
                // picture sizes.
                if (pictureSize.width * imageWidth != pictureSize.height * imageHeight)
                    continue;
                if (pictureSize.width > maxSize) {
                    maxSize = pictureSize.width;
                    bestPictureSize = pictureSize;
                }
            }
            Log.d("menshair.Camera1", String.format("Best picture size: w=%d, h=%d", bestPictureSize.width, bestPictureSize.height));
            pictureWidth = bestPictureSize.height;
            pictureHeight = bestPictureSize.width;
        }

        // Update size parameters
        params.setPreviewSize(imageHeight, imageWidth);
        // Both setters take the landscape width first, so the portrait fields go back swapped;
        // imageWidth 1080 and imageHeight 1920 ask for a 1920x1080 preview.
        params.setPictureSize(pictureHeight, pictureWidth);
        // The sizes take effect only once the edited Parameters are written back.
        camera.setParameters(params);

        // Turns the landscape sensor image 90 degrees so the preview stands upright on the
        // portrait screen; onPictureTaken turns the still to match.
        camera.setDisplayOrientation(90);

        // Setup surface view and image view
        FrameLayout.LayoutParams layout = computeLayoutParams();
        // Both views get the same layout, so the still shown later covers the preview exactly.
        surfaceView.setLayoutParams(layout);
        stillView.setLayoutParams(layout);

        // Start the camera preview
        try {
            camera.setPreviewDisplay(surfaceHolder);
        }
        catch (Exception e){
            e.printStackTrace();
            return -1;
        }
        camera.startPreview();

        return 0;
    }

    @Override
    public void closeCamera() {
        Log.d("menshair.Camera1", "closeCamera");
        // The null check makes repeated calls harmless, which openCamera and surfaceDestroyed both
        // rely on.
        if (null != camera) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Starts one capture. capturing blocks further requests until onPictureTaken clears it. The
     * listed focus modes go through autofocus first; any other mode shoots at once.
     */
    @SuppressWarnings("all")
    @Override
    public void takePicture() {
        // Only these focus modes go through autoFocus before the shot.
        final String[] haveFocusModes = {Camera.Parameters.FOCUS_MODE_AUTO,
                                         Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                                         Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO};

        // capturing is set before any camera call starts, so a second tap during focusing is
        // ignored.
        if (! capturing) {
            capturing = true;
            String focusMode = camera.getParameters().getFocusMode();
            Log.d("menshair.Camera1", "Camera focus mode: " + focusMode);
            if (Arrays.asList(haveFocusModes).contains(focusMode)) {
                Log.d("menshair.Camera1", "Start auto focusing.");
                // The result goes to onAutoFocus on this object, which then takes the picture.
                camera.autoFocus(this);
            }
            else {
                Log.d("menshair.Camera1", "Current focus mode does not support AutoFocus. Take a picture now.");
                camera.takePicture(null, null, this);
            }
        }
    }

    /**
     * The success flag is not read: the picture is taken whether or not focus locked.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d("menshair.Camera1", "Auto focusing done. Take a picture.");
        camera.autoFocus(null);
        // Shutter and raw callbacks are null; only the JPEG reaches onPictureTaken on this object.
        camera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data == null)
            return;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Sample size 1 decodes the JPEG at full resolution.
        opts.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        Matrix matrix = new Matrix();
        // Matrix steps apply in order: the front still is rotated 270 degrees and then flipped
        // left to right so it looks mirrored like a front preview; the back still is rotated 90
        // degrees, as setDisplayOrientation(90) did for the preview.
        if (frontFacing) {
            matrix.postRotate(270);
            matrix.postScale(-1, 1);
        }
        else
            matrix.postRotate(90);
        // The rotated copy has width and height swapped, e.g. a 1920x1080 JPEG becomes 1080x1920;
        // filtering smooths the transform.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // CENTER_CROP fills the view while keeping the aspect ratio, cropping any overflow.
        stillView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        stillView.setImageBitmap(rotated);
        // The listener is told only after the new still is in the view.
        if (layoutListener != null)
            layoutListener.onLayoutChanged(this);

        // Clearing the flag lets the next takePicture() start another capture.
        capturing = false;
    }
}
