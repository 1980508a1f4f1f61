/*
 * Starts Camera2Controller.openCamera when the TextureView's surface becomes available, which is
 * the point where openCamera's availability check passes; size changes and frame updates are only
 * logged or ignored.
 */
package com.lanmevex.menshair;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

class TextureListener implements TextureView.SurfaceTextureListener {
    final Camera2Controller owner;

    TextureListener(Camera2Controller controller) {
        owner = controller;
    }

    @Override
    public void onSurfaceTextureAvailable (SurfaceTexture surface, int width, int height) {
        Log.d("menshair.Camera2", "SurfaceTextureListener#onSurfaceTextureAvailable");
        owner.openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged (SurfaceTexture surface, int width, int height) {
        Log.d("menshair.Camera2", "SurfaceTextureListener#onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed (SurfaceTexture surface) {
        Log.d("menshair.Camera2", "SurfaceTextureListener#onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated (SurfaceTexture surface) {}
}
