/*
 * Receives capture results for an auto-exposure request and decides from the reported AE state
 * when to call camera.captureStill. It changes the trigger field of the shared
 * camera.requestBuilder in place, so later builds from that builder carry the change too.
 */
package com.lanmevex.menshair;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

/**
 * Starts the still capture once precapture metering has ended. While metering runs, one more frame
 * is watched. Any other AE state is only logged and no capture follows.
 */
class AutoExposureCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2Controller camera;

    AutoExposureCallback(Camera2Controller camera) {
        this.camera = camera;
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
        Log.d("menshair.Camera2",
                "onCaptureProgressed(AE)");
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {

        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

        // A missing AE state is treated like a finished one, so a device that does not report it
        // still gets a capture.
        if (aeState == null ||
                aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED ||
                aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED) {
            Log.d("menshair.Camera2",
                    "AE done");
            this.camera.captureStill();
        } else if (aeState == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE) {
            // The next frame carries no trigger, so metering is not started again.
            camera.requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            try {
                // Passing this as the callback brings the next result back here, so frames are
                // resubmitted until the state leaves PRECAPTURE.
                session.capture(camera.requestBuilder.build(), this, null);
            } catch (CameraAccessException e) {
                // On failure the trace is printed and no still capture follows.
                e.printStackTrace();
            }
        } else {
            Log.d("menshair.Camera2",
                    "Unexpected AE State" + aeState.toString());
        }
    }
}
