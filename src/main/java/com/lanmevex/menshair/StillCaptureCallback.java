/*
 * Finishes a still capture once its result arrives: autofocus is cancelled, the controller's
 * layout listener is notified if one is set, and then camera.capturing is cleared.
 */
package com.lanmevex.menshair;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

class StillCaptureCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2Controller camera;

    StillCaptureCallback(Camera2Controller camera) {
        this.camera = camera;
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session,
                                    CaptureRequest request,
                                    CaptureResult partialResult) {
        Log.d("menshair.Camera2",
                "onCaptureProgressed(CP)");
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session,
                                   CaptureRequest request,
                                   TotalCaptureResult result) {

        Log.d("menshair.Camera2",
                "Capture done");


        this.camera.cancelAutoFocus();

        // If this listener is a StillModeListener, the call switches the activity to
        // Screen.CameraStill.
        if (camera.layoutListener != null) {
            camera.layoutListener.onLayoutChanged(camera);
        }

        // Cleared last, so capturing stays true while cancelAutoFocus and the layout listener run.
        camera.capturing = false;
    }
}
