/*
 * Stores the configured session in the controller and starts the repeating preview through it.
 */
package com.lanmevex.menshair;

import android.hardware.camera2.CameraCaptureSession;
import android.util.Log;

class SessionStateCallback extends CameraCaptureSession.StateCallback {
    final Camera2Controller owner;

    SessionStateCallback(Camera2Controller controller) {
        owner = controller;
    }

    @Override
    public void onConfigured(CameraCaptureSession session) {
        Log.d("menshair.Camera2", "CameraCaptureSession.StateCallback#onConfigured");
        // Must come before startContinuousPreview, which sends through owner.captureSession.
        owner.captureSession = session;

        owner.startContinuousPreview();
    }

    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        Log.d("menshair.Camera2", "CameraCaptureSession.StateCallback#onConfigureFailed");
    }
}
