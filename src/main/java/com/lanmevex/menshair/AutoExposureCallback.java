package com.lanmevex.menshair;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

/**
 * Starts the still capture once the precapture metering result arrives. Any other AE state is only
 * logged and no capture follows.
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

        // A missing AE state counts as done, so devices that report none still capture. Null is
        // tested first, so the else branch never calls toString on null.
        if (aeState == null ||
                aeState == CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED ||
                aeState == CameraMetadata.CONTROL_AE_STATE_PRECAPTURE) {
            Log.d("menshair.Camera2",
                    "AE done");
            this.camera.captureStill();
        } else {
            Log.d("menshair.Camera2",
                    "Unexpected AE State" + aeState.toString());
        }
    }
}
