/*
 * Ties Camera1Controller's camera to its SurfaceView. The first surfaceChanged opens the camera
 * and later ones restart its preview, surfaceCreated keeps the screen on and attaches the holder,
 * and surfaceDestroyed releases the camera.
 */
package com.lanmevex.menshair;

import android.util.Log;
import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final Camera1Controller owner;

    PreviewSurfaceCallback(Camera1Controller controller) {
        owner = controller;
    }

    @Override
    public void surfaceChanged (SurfaceHolder holder, int format, int width, int height) {
        Log.d("menshair.Camera1", "SurfaceHolder.Callback#surfaceChanged");
        if (owner.camera == null) {
            // Camera is not open yet: set it up now.
            owner.openCamera();
        }
        else {
            // Restart the preview on the changed surface.
            owner.camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("menshair.Camera1", "SurfaceHolder.Callback#surfaceCreated");
        // The screen stays on while this surface is shown.
        holder.setKeepScreenOn(true);
        try {
            owner.camera.setPreviewDisplay(holder);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed (SurfaceHolder holder) {
        Log.d("menshair.Camera1", "SurfaceHolder.Callback#surfaceDestroyed");
        owner.closeCamera();
    }
}
