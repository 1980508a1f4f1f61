/*
 * Runs MainActivity under Robolectric with shadows that play the camera device, so the tests drive
 * both camera paths through the activity's own buttons. The shadows share static state.
 * SessionShadow records each request and callback. ReaderShadow and CameraShadow return a JPEG
 * that the test sets. DeviceShadow can refuse requests, and ManagerShadow refuses to open a camera
 * without CAMERA. Before each test, startWithCameras resets that state and registers two cameras,
 * then start builds the activity and fires the texture's availability by hand. Tests then complete
 * the last recorded request with chosen autofocus and exposure states and check which request the
 * controller sends next.
 */
package com.lanmevex.menshair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.DeviceShadow.class, CameraTest.SessionShadow.class, CameraTest.ReaderShadow.class,
        CameraTest.ManagerShadow.class, CameraTest.CameraShadow.class})
public class CameraTest {
    /** HAL_PIXEL_FORMAT_BLOB: the format that getOutputSizes(ImageFormat.JPEG) reads. */
    private static final int BLOB = 0x21;

    /**
     * The device's part: a session created without a handler reports on the calling looper, and
     * requests are refused while refuseRequests is set.
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class DeviceShadow extends ShadowCameraDeviceImpl {
        /**
         * Static so a test can set it without reaching the shadow instance. startWithCameras
         * resets it to false before each test.
         */
        static boolean refuseRequests;

        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template) {
            // The controller sees the checked CameraAccessException that a device raises with
            // CAMERA_ERROR.
            if (refuseRequests)
                CameraTest.<RuntimeException>raise(new CameraAccessException(CameraAccessException.CAMERA_ERROR));
            return super.createCaptureRequest(template);
        }

        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // With the current looper as a fallback, session callbacks run when a test idles that
            // looper instead of needing a handler from the caller.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The device's part: a session that keeps the requests and callbacks it is sent. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class SessionShadow extends ShadowCameraCaptureSessionImpl {
        /**
         * These are parallel lists: callbacks[i] was sent with requests[i], and complete pairs the
         * last entry of each.
         */
        static final List<CaptureRequest> requests = new ArrayList<>();
        static final List<CameraCaptureSession.CaptureCallback> callbacks = new ArrayList<>();

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            requests.add(request);
            callbacks.add(callback);
            return 1;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // A single capture is recorded like a repeating request, so precapture triggers and
            // still requests also show up in requests.
            return setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {}
    }

    /** The device's part: the reader hands out the JPEG image that the test sets. */
    @Implements(ImageReader.class)
    public static class ReaderShadow extends ShadowImageReader {
        /**
         * Returned on every acquire until a test replaces it. Set it before firing
         * onImageAvailable.
         */
        static Image next;

        @Implementation
        protected Image acquireNextImage() {
            return next;
        }
    }

    /** The device's part: like a phone's camera service, it refuses to open a camera without CAMERA. */
    @Implements(CameraManager.class)
    public static class ManagerShadow extends ShadowCameraManager {
        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor,
                                                         int uid, int oomScoreOffset, int rotationOverride) {
            // Checks the permission at each open, so denying it and then granting it within one
            // test changes the outcome.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("CAMERA not granted");
            return super.openCameraDeviceUserAsync(id, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    /** The device's part for the old Camera API: a photo hands out the JPEG that the test sets. */
    @Implements(Camera.class)
    public static class CameraShadow extends ShadowCamera {
        /**
         * Set before pressing the shutter. It is handed unchanged to the JPEG callback.
         */
        static byte[] picture;

        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, synchronously. The shutter and raw callbacks are
            // never called.
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /** Throws e, checked or not, where the shadowed method may not declare it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        // The cast to E is unchecked and erased, so the caller fixes E as RuntimeException and
        // needs no throws clause, yet the real checked exception is thrown.
        throw (E) e;
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as JPEG. The tests check only its
        // dimensions after decoding.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    private static Image jpegImage(byte[] bytes) {
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            // A new wrapper on each call, so every read of the buffer starts at position 0.
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
        };
        // Reports JPEG with one plane. Every other property is 0 and close does nothing, so the
        // same Image can be handed out more than once.
        return new Image() {
            @Override public int getFormat() { return ImageFormat.JPEG; }
            @Override public int getWidth() { return 0; }
            @Override public int getHeight() { return 0; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() {}
        };
    }

    // Describes one camera: a 4000x3000 sensor, two JPEG (BLOB) sizes, and two sizes added without
    // a format. The facing decides the sensor orientation.
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // A front camera reports 270 and a back camera 90. camera2PhotoShowsMirroredStill expects
        // the front value on the still request.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, facing == CameraMetadata.LENS_FACING_FRONT ? 270 : 90);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // 1280x720 matches no JPEG ratio and is dropped; 1440x1080 has the sensor's 4:3.
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1440, 1080))
                        .addOutputSize(BLOB, new Size(2000, 1500))
                        .addOutputSize(BLOB, new Size(4000, 3000)).build());
        return characteristics;
    }

    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    // Taken from the texture listener's owner, so the tests reach the same Camera2Controller that
    // the activity built.
    private Camera2Controller controller;
    private ImageView stillView;

    /** Starts the app with a back camera "0" and a front camera "1", CAMERA granted. */
    @Before
    public void startWithCameras() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the first texture availability can open a
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK));
        // Back is "0" and front is "1". The tests expect the front camera to open first.
        shadowOf(manager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT));
        // The shadows' static state outlives each test, so it is reset here before the next
        // activity starts.
        SessionShadow.requests.clear();
        SessionShadow.callbacks.clear();
        DeviceShadow.refuseRequests = false;
        start();
    }

    /** Builds MainActivity and makes its texture available. */
    private void start() {
        // setup runs the activity through create, start, resume and becoming visible, so onResume
        // has already run.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        stillView = activity.findViewById(R.id.stillView);
        TextureView textureView = activity.findViewById(R.id.textureView);
        controller = ((TextureListener) textureView.getSurfaceTextureListener()).owner;
        SurfaceTexture texture = new SurfaceTexture(0);
        textureView.setSurfaceTexture(texture);
        // The texture is attached and its availability fired by hand with a 320x240 size. This is
        // what opens the camera before the first layout.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 240);
        // Runs the camera-open and session callbacks that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TotalCaptureResult result(int afState, int aeState) {
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState).set(CaptureResult.CONTROL_AE_STATE, aeState).build();
    }

    /** Plays the device: the last request sent completes with the given result. */
    private void complete(TotalCaptureResult result) {
        // Completes the newest request through the callback sent with it, which is how the
        // controller's state machine is moved one frame on.
        last(SessionShadow.callbacks).onCaptureCompleted(controller.captureSession, last(SessionShadow.requests), result);
    }

    @Test
    public void camera2PreviewOpensFrontCameraSizedToFit() {
        // The controller starts on the front camera, which is registered as "1".
        assertEquals("1", controller.cameraDevice.getId());
        // The 4:3 preview fills the container's height, its width follows the ratio.
        int height = activity.findViewById(R.id.container).getHeight();
        ViewGroup.LayoutParams params = controller.textureView.getLayoutParams();
        assertEquals(height, params.height);
        // A tolerance of 2 allows for integer rounding. For example, a height of 640 gives a width
        // of 480.
        assertEquals(height * 3 / 4, params.width, 2);
        // The still view shares the preview's layout params, so a photo sits exactly over the
        // preview.
        assertSame(params, stillView.getLayoutParams());
        // The reader takes the largest JPEG size, 4000x3000, rather than 2000x1500.
        assertEquals(4000, controller.imageReader.getWidth());
        assertEquals(3000, controller.imageReader.getHeight());
        // Only the repeating preview request has been sent so far.
        assertEquals(1, SessionShadow.requests.size());
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                (int) SessionShadow.requests.get(0).get(CaptureRequest.CONTROL_AF_MODE));

        activityController.pause();
        // Pausing releases both the device and the session.
        assertNull(controller.cameraDevice);
        assertNull(controller.captureSession);

        // A refused preview request stops the setup: no session, and pause still closes the device.
        DeviceShadow.refuseRequests = true;
        activityController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The device opens before the preview request fails, so the device is set while the
        // session stays null.
        assertNotNull(controller.cameraDevice);
        assertNull(controller.captureSession);
        activityController.pause();
        assertNull(controller.cameraDevice);
    }

    @Test
    public void camera2PhotoShowsMirroredStill() throws IOException {
        activity.findViewById(R.id.shutterButton).performClick();
        // The flag is set as soon as the shutter is pressed, before any frame arrives.
        assertTrue(controller.capturing);
        // Focus locked and exposure converged on the first frame lead straight to the still
        // request, with no precapture step.
        complete(result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals("the front sensor's orientation", 270, (int) last(SessionShadow.requests).get(CaptureRequest.JPEG_ORIENTATION));
        // Kept here because the still's completion arrives through this callback, not through
        // later ones.
        CameraCaptureSession.CaptureCallback stillCallback = last(SessionShadow.callbacks);

        ReaderShadow.next = jpegImage(jpeg(400, 300));
        // Fires the reader listener by hand with a 400x300 JPEG waiting in ReaderShadow.
        controller.imageListener.onImageAvailable(controller.imageReader);
        Bitmap shown = ((BitmapDrawable) stillView.getDrawable()).getBitmap();
        // The bitmap is scaled to the still view's width.
        assertEquals(stillView.getWidth(), shown.getWidth());
        float[] values = new float[9];
        // Robolectric records the matrix a bitmap was created from, so the test can check the
        // scale signs.
        shadowOf(shown).getCreatedFromMatrix().getValues(values);
        assertTrue("mirrored left to right", values[Matrix.MSCALE_X] < 0);
        // A negative x factor with a positive y factor mirrors the image left to right only.
        assertTrue("not upside down", values[Matrix.MSCALE_Y] > 0);

        // Completing the still request ends the capture and leaves the still in front.
        stillCallback.onCaptureCompleted(controller.captureSession, last(SessionShadow.requests),
                result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals(View.VISIBLE, stillView.getVisibility());
        assertFalse(controller.capturing);
    }

    @Test
    public void camera2CaptureWaitsForFocusThenExposure() {
        activity.findViewById(R.id.shutterButton).performClick();
        int sent = SessionShadow.requests.size();
        activity.findViewById(R.id.shutterButton).performClick();
        // While capturing is set, a second press adds no request.
        assertEquals("a second shutter waits for the first photo", sent, SessionShadow.requests.size());

        // An active scan, or a frame with no AF state, sends nothing new.
        complete(result(CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertEquals("still focusing", sent, SessionShadow.requests.size());
        complete(TotalCaptureResultBuilder.newBuilder().build());
        assertEquals("a frame without AF state", sent, SessionShadow.requests.size());

        // NOT_FOCUSED_LOCKED also ends the focus wait. Exposure that is still searching then gets
        // a precapture START trigger.
        complete(result(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals(CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START,
                (int) last(SessionShadow.requests).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        sent = SessionShadow.requests.size();

        // After the trigger, a frame whose exposure is still searching sends nothing.
        complete(result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING));
        assertEquals("exposure not ready", sent, SessionShadow.requests.size());
        complete(result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_PRECAPTURE));
        assertEquals("metering runs: one more frame is watched, not triggered again",
                CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                (int) last(SessionShadow.requests).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        // Once exposure has converged, the still request goes out, and it is the one that carries
        // JPEG_ORIENTATION.
        complete(result(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED));
        assertNotNull("converged: the still", last(SessionShadow.requests).get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void switchOpensBackCamera() {
        activity.findViewById(R.id.switchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isFrontFacing());
        // After the switch the back camera "0" is the open device.
        assertEquals("0", controller.cameraDevice.getId());
    }

    @Test
    public void retakeReturnsToCameraWithReloadDialogThenReview() {
        // Calls the listener directly so that the still view is in front, as it would be after a
        // photo.
        controller.layoutListener.onLayoutChanged(controller);
        assertEquals(View.VISIBLE, stillView.getVisibility());

        activity.findViewById(R.id.shutterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, stillView.getVisibility());
        // One preview request comes from start and a second from the reopened camera.
        assertEquals("the camera reopened", 2, SessionShadow.requests.size());
        AlertDialog reload = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reload_message), shadowOf(reload).getMessage());

        // The test's preferences hold no review flag, so OK leads to the review dialog rather than
        // an ad.
        reload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.review_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void albumPhotoShowsOnAlbumStillAndCancelChangesNothing() throws IOException {
        activity.findViewById(R.id.albumButton).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(ImageSource.Album.ordinal(), picker.requestCode);

        // A cancelled pick leaves the still view hidden.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, stillView.getVisibility());

        Uri photo = Uri.parse("content://media/external/images/media/1");
        // The content resolver returns this 300x400 JPEG for the photo URI.
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg(300, 400)));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(View.VISIBLE, stillView.getVisibility());
        // A width of 300 matches the JPEG, so the decode here kept its full size.
        assertEquals(300, ((BitmapDrawable) stillView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withoutCameraPermissionStartRunsAndResumeOpensOnceGranted() {
        Application app = RuntimeEnvironment.getApplication();
        // start builds a second activity, now without CAMERA, so ManagerShadow would refuse any
        // open.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start();
        assertNull(controller.cameraDevice);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The container is now laid out, so onResume itself reopens the front camera.
        activityController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", controller.cameraDevice.getId());
    }

    @Test
    public void camera1StartsFromMainActivityShowsRotatedPhotoAndSwitches() throws IOException {
        // Forcing the version to 19 sends MainActivity to the Camera1Controller branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers the back camera as id 0 and the front camera as id 1 for the old Camera API.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        stillView = activity.findViewById(R.id.stillView);
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // The controller is reached through the surface callback it registered.
        Camera1Controller camera1 = ((PreviewSurfaceCallback) holder.getCallbacks().iterator().next()).owner;

        // The surface's first change opens the camera.
        holder.emitSurfaceChanged(0, 320, 240);
        // The front camera, id 1, opens first on this path as well.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Of the camera's 4:3 sizes the taller preview and the widest picture are taken.
        Camera.Parameters params = camera1.camera.getParameters();
        assertEquals(640, params.getPreviewSize().width);
        assertEquals(800, params.getPictureSize().width);
        // A quarter turn for the display, as the front sensor is set up here.
        assertEquals(90, shadowOf(camera1.camera).getDisplayOrientation());
        assertTrue(shadowOf(camera1.camera).isPreviewing());

        // The picture is 400x300 and the still comes out as 300x400, so the photo is shown turned
        // a quarter turn.
        CameraShadow.picture = jpeg(400, 300);
        activity.findViewById(R.id.shutterButton).performClick();
        // The photo is taken only once autofocus reports success. The shadow then calls the JPEG
        // callback at once.
        shadowOf(camera1.camera).invokeAutoFocusCallback(true, camera1.camera);
        Bitmap shown = ((BitmapDrawable) stillView.getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        assertEquals(View.VISIBLE, stillView.getVisibility());

        activity.findViewById(R.id.switchButton).performClick();
        // Switching reopens the back camera, id 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers use it only after at least one request has been
        // recorded.
        return list.get(list.size() - 1);
    }
}
