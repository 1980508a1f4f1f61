/*
 * Follows the results of the repeating request that startAutoFocus sends with the AF trigger. When
 * AF reports a locked state it moves the capture on: straight to captureStill if auto-exposure has
 * converged or reports no state, otherwise to startPrecapture. Any other state is logged, and the
 * next frame's result is checked again.
 */
package com.lanmevex.menshair;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

class FocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    final Camera2Controller owner;

    FocusCaptureCallback(Camera2Controller controller) {
        owner = controller;
    }

    @Override
    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
        // A frame without an AF state counts as not locked yet.
        switch (afState == null ? CaptureResult.CONTROL_AF_STATE_INACTIVE : afState) {
            // A failed focus lock also goes on, so a picture is taken even when unfocused.
            case CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED:
            case CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                Log.d("menshair.Camera2", "AF done");
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState == null || aeState == CameraMetadata.CONTROL_AE_STATE_CONVERGED)
                    owner.captureStill();
                else
                    owner.startPrecapture();
                break;
            default:
                Log.d("menshair.Camera2", "Unexpected AF State" + afState);
                break;
        }
    }

    @Override
    public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
        Log.d("menshair.Camera2", "onCaptureProgressed(AF)");
    }
}
