/*
 * Runs a camera through the camera2 API for a portrait screen. openCamera picks a camera by
 * facing, chooses a preview size near the sensor array's aspect ratio and a JPEG size of the same
 * ratio, sizes the TextureView and still ImageView, prepares an ImageReader and asks CameraManager
 * to open the device. Package-private fields are shared with the callback classes in this package,
 * which read the sizes, textureView and imageReader and call the start and capture methods.
 * openCamera needs an available texture and must set the sizes before DeviceStateCallback reads
 * them to size the buffer. FocusCaptureCallback chooses between captureStill and startPrecapture
 * once focus locks.
 */
package com.lanmevex.menshair;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Camera2 version of the controller. openCamera only requests the device. DeviceStateCallback
 * and SessionStateCallback then fill cameraDevice, requestBuilder and captureSession. A capture
 * runs takePicture, then autofocus or precapture, then captureStill into imageReader.
 */
public class Camera2Controller extends AspectFitLayout {
    /**
     * Read by DeviceStateCallback for its SurfaceTexture, and by openCamera, which waits until it
     * is available.
     */
    TextureView textureView;
    private TextureView.SurfaceTextureListener textureListener = new TextureListener(this);

    /**
     * Set by DeviceStateCallback.onOpened; null again after closeCamera.
     */
    CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private CameraDevice.StateCallback deviceCallback = new DeviceStateCallback(this);

    /**
     * Preview request built by DeviceStateCallback that targets only the texture surface; the AF
     * and AE trigger methods change it and send it again.
     */
    CaptureRequest.Builder requestBuilder;
    /**
     * Set by SessionStateCallback.onConfigured; every request method here sends through it.
     */
    CameraCaptureSession captureSession;
    CameraCaptureSession.StateCallback sessionCallback = new SessionStateCallback(this);

    /**
     * Receives the JPEG still; created on each open at the picture size and closed by closeCamera.
     */
    ImageReader imageReader;

    /**
     * Chosen in openCamera from the lens's minimum focus distance; decides whether takePicture
     * starts with autofocus or with precapture.
     */
    private boolean autoFocusSupported;
    private CameraCaptureSession.CaptureCallback afCallback = new FocusCaptureCallback(this);
    private CameraCaptureSession.CaptureCallback aeCallback = new AutoExposureCallback(this);
    private CameraCaptureSession.CaptureCallback stillCaptureCallback = new StillCaptureCallback(this);

    public ImageReader.OnImageAvailableListener imageListener = new PreviewImageListener(this);

    public Camera2Controller(Display display, FrameLayout container, CameraManager manager, TextureView textureView, ImageView stillView) {
        super(display, container, stillView);
        cameraManager = manager;
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(textureListener);
        autoFocusSupported = false;
        imageReader = null;
    }

    /**
     * Returns the id of the n-th matching camera counting from 0, with n counting down only on
     * matches; the back choice accepts any camera that does not face front.
     */
    private String findCameraId(boolean front, int n) throws CameraAccessException {
        String[] idList = cameraManager.getCameraIdList();
        for (String id : idList) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (front && facing == CameraMetadata.LENS_FACING_FRONT)
                if (n-- == 0)
                    return id;
            if (!front && facing != CameraMetadata.LENS_FACING_FRONT)
                if (n-- == 0)
                    return id;
        }
        // With no match the first listed camera is used; null comes back only when no camera is
        // listed.
        return idList.length > 0 ? idList[0] : null;
    }

    // Drop preview sizes whose aspect ratio matches no picture size.
    private void filterSizes(Size[] pvSizes, Size[] pcSizes) {
        // Arrays cannot shrink, so rejected entries are set to null in the caller's array, and
        // openCamera skips nulls afterwards.
        for (int i = pvSizes.length; i > 0; i--) {
            Size pv = pvSizes[i - 1];
            int j = pcSizes.length;
            for ( ; j > 0; j--) {
                Size pc = pcSizes[j - 1];
                if (pv.getWidth() * pc.getHeight() == pv.getHeight() * pc.getWidth())
                    break;
            }
            if (j == 0) {
                Log.d("menshair.Camera2", String.format("Delete preview size: w=%d, h=%d", pv.getWidth(), pv.getHeight()));
                pvSizes[i - 1] = null;
            }
        }
        for (Size size : pvSizes) {
            if (size != null)
                Log.d("menshair.Camera2", String.format("Ideal Preview size: w=%d, h=%d", size.getWidth(), size.getHeight()));
        }
    }

    /**
     * Sends the shared preview request as a repeating request with no result callback, using
     * continuous-picture AF, auto-flash AE and auto white balance; SessionStateCallback calls this
     * once the session is configured.
     */
    final void startContinuousPreview() {
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);

            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startAutoFocus() {
        Log.d("menshair.Camera2", "AF start");
        try {
            // The trigger sits in the repeating request, so each preview frame carries it and
            // afCallback sees every result until FocusCaptureCallback finds AF locked.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.setRepeatingRequest(requestBuilder.build(), afCallback, null);
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    final void startPrecapture() {
        Log.d("menshair.Camera2", "AE start");
        try {
            // One capture carries the precapture trigger and its result goes to aeCallback; this
            // runs from takePicture when autofocus is unsupported, or from FocusCaptureCallback
            // when exposure has not converged.
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureSession.capture(requestBuilder.build(), aeCallback, null);
        }
        catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The still uses its own template and targets only imageReader. JPEG_ORIENTATION takes the
     * sensor's orientation, which rotates the JPEG to portrait.
     */
    final void captureStill() {
        Log.d("menshair.Camera2", "Capture start");
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The reader's surface was passed to createCaptureSession in DeviceStateCallback, so
            // it is a valid target in this session.
            captureBuilder.addTarget(imageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    cameraManager.getCameraCharacteristics(cameraDevice.getId()).get(CameraCharacteristics.SENSOR_ORIENTATION));

            // Stop continuous preview
            captureSession.stopRepeating();

            // The JPEG itself arrives through imageReader's listener; the capture result goes to
            // stillCaptureCallback.
            captureSession.capture(captureBuilder.build(), stillCaptureCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    final void cancelAutoFocus() {
        try {
            // A single capture carrying the cancel trigger releases a focus lock made by
            // startAutoFocus.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int openCamera() {
        // Until the texture is available this returns -1; TextureListener calls again once it is.
        if (! textureView.isAvailable()) {
            Log.d("menshair.Camera2", "Surface of TextureView is not available yet.");
            return -1;
        }

        // Releases the session, device and reader of any earlier open before a new one starts.
        closeCamera();

        // Get display size
        Point point = new Point();
        display.getSize(point);
        Log.d("menshair.Camera2", String.format("Display size: w=%d, h=%d", point.x, point.y));

        // Open camera
        try {
            String id = findCameraId(frontFacing, 0);
            if (id == null) {
                Log.e("menshair.Camera2", "Camera not found: " + (frontFacing ? "front" : "back"));
                return -1;
            }

            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // Autofocus counts as supported unless the lens reports a minimum focus distance of 0
            // or less; a missing value counts as supported.
            if (minFocusDistance != null && minFocusDistance <= 0)
                autoFocusSupported = false;
            else
                autoFocusSupported = true;

            // Get aspect ratio of sensor array
            Rect arraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // Sensor ratio as landscape width over height; e.g. a 4000x3000 array gives 1.333.
            float arrayRatio = (float)arraySize.width() / (float)arraySize.height();
            Log.d("menshair.Camera2", "Array Size" + arraySize.toString());

            // Get available preview sizes and picture sizes
            StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] previewSizes = configurationMap.getOutputSizes(SurfaceTexture.class);
            Size[] pictureSizes = configurationMap.getOutputSizes(ImageFormat.JPEG);
            for (Size size : previewSizes)
                Log.d("menshair.Camera2", String.format("Preview size: w=%d, h=%d", size.getWidth(), size.getHeight()));
            for (Size size : pictureSizes)
                Log.d("menshair.Camera2", String.format("Picture size: w=%d, h=%d", size.getWidth(), size.getHeight()));
            // previewSizes is changed in place: rejected sizes become null.
            filterSizes(previewSizes, pictureSizes);

            // Get the preview size whose aspect ratio is closest to that of the sensor array
            boolean noIdealSize = false;
            Size bestPreviewSize = null;
            float bestRatioDiff = 0;
            int i = 0;
            // Finds the first size that survived the filter; reaching the end means every entry
            // was nulled.
            while (i < previewSizes.length  &&  previewSizes[i] == null)
                i++;
            if (i == previewSizes.length) {
                Log.w("menshair.Camera2", "No ideal preview size was found.");
                noIdealSize = true;
                // Asks the map for the preview sizes again, to choose among them without the ratio
                // filter.
                previewSizes = configurationMap.getOutputSizes(SurfaceTexture.class);
            }
            for (Size size : previewSizes) {
                if (size == null)
                    continue;

                // Calculate absolute different of aspect ratio
                float ratioDiff = Math.abs((float)size.getWidth() / (float)size.getHeight() - arrayRatio);

                // A size equal to the sensor array is taken at once. Otherwise prefer the
                // closest ratio, and among nearly equal ratios the larger height.
                if (size.getWidth() == arraySize.width()  &&  size.getHeight() == arraySize.height()) {
                    if (bestRatioDiff == 0)
                        bestPreviewSize = size;
                    else if (ratioDiff < bestRatioDiff)
                        bestPreviewSize = size;
                    // The scan stops at a size equal to the sensor array even when a closer
                    // earlier size is kept, so later sizes are never compared.
                    break;
                }
                // Same tie rule as the camera1 controller but written with a product: with a best
                // gap of 0.100, a taller size whose gap is at most 0.101 replaces it.
                if (bestPreviewSize == null || ratioDiff < bestRatioDiff ||
                        (ratioDiff <= bestRatioDiff * 1.01 && size.getHeight() > bestPreviewSize.getHeight())) {
                    bestPreviewSize = size;
                    bestRatioDiff = ratioDiff;
                }
            }

            Log.d("menshair.Camera2", String.format("Best preview size: w=%d, h=%d", bestPreviewSize.getWidth(), bestPreviewSize.getHeight()));

            // TextureView takes width x height in landscape. But the screen footprint is
            // height x width as portrait when the screen is locked.
            imageWidth = bestPreviewSize.getHeight();
            imageHeight = bestPreviewSize.getWidth();
            // Without a ratio-matched preview, the picture takes the preview's portrait size.
            if (noIdealSize) {
                pictureWidth = imageWidth;
                pictureHeight = imageHeight;
            }
            else {
                // Get the ideal picture size
                int maxSize = 0;
                Size bestPictureSize = null;
                for (Size size : pictureSizes) {
                    // Keeps JPEG sizes with the same ratio as the chosen preview, whose height and
                    // width sit in imageWidth and imageHeight, and picks the widest.
                    if (size.getWidth() * imageWidth != size.getHeight() * imageHeight)
                        continue;
                    if (size.getWidth() > maxSize) {
                        maxSize = size.getWidth();
                        bestPictureSize = size;
                    }
                }
                Log.d("menshair.Camera2", String.format("Best picture size: w=%d, h=%d", bestPictureSize.getWidth(), bestPictureSize.getHeight()));

                // TextureView takes width x height in landscape. But the screen footprint is
                // height x width as portrait when the screen is locked.
                pictureWidth = bestPictureSize.getHeight();
                pictureHeight = bestPictureSize.getWidth();
            }

            // Setup textureView and stillView
            FrameLayout.LayoutParams layout = computeLayoutParams();
            textureView.setLayoutParams(layout);
            stillView.setLayoutParams(layout);

            // Setup imageReader for taking a picture
            imageReader = ImageReader.newInstance(pictureHeight, pictureWidth, ImageFormat.JPEG, 1);// Y <-> X
            // A null handler delivers images on the calling thread's looper.
            imageReader.setOnImageAvailableListener(imageListener, null);

            // Open device
            cameraManager.openCamera(id, deviceCallback, null);
        }
        catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a missing camera permission; either failure returns -1.
            e.printStackTrace();
            return -1;
        }

        // 0 means only that the open was requested; the device arrives later in
        // DeviceStateCallback.onOpened.
        return 0;
    }

    @Override
    public void closeCamera() {
        // Closes the session first, then the device, then the reader; each field is nulled so
        // repeated calls do nothing, which openCamera and DeviceStateCallback's disconnect and
        // error paths rely on.
        if (null != captureSession) {
            captureSession.close();
            captureSession = null;
        }
        if (null != cameraDevice) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void takePicture() {
        // capturing is set at once, so later calls do nothing until it is cleared.
        if (! capturing) {
            capturing = true;
            if (autoFocusSupported)
                startAutoFocus();
            else
                startPrecapture();
        }
    }
}
