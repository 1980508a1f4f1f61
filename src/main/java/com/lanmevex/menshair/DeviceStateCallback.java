package com.lanmevex.menshair;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;

/**
 * Continues setup once the device opens: builds the preview request and creates the capture
 * session.
 */
class DeviceStateCallback extends CameraDevice.StateCallback {
    final Camera2Controller owner;

    DeviceStateCallback(Camera2Controller controller) {
        owner = controller;
    }

    @Override
    public void onOpened(CameraDevice device) {
        Log.d("menshair.Camera2", "CameraDevice.StateCallback#onOpened");
        // Stored first so closeCamera() can close the device even if the rest of the setup stops
        // early.
        owner.cameraDevice = device;

        // Get surface
        SurfaceTexture texture = owner.textureView.getSurfaceTexture();
        if (texture == null) {
            Log.e("menshair.Camera2", "texture is null");
            return;
        }

        // We configured the size of default buffer to match camera preview size
        texture.setDefaultBufferSize(owner.imageHeight, owner.imageWidth);// Y <-> X
        Surface surface = new Surface(texture);

        try {
            // Create a preview request
            owner.requestBuilder = owner.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return;
        }
        // Preview requests target only the texture; captureStill targets the reader separately.
        owner.requestBuilder.addTarget(surface);

        try {
            // A session must list every surface any later request will target, so the reader's
            // surface is included here.
            owner.cameraDevice.createCaptureSession(Arrays.asList(surface, owner.imageReader.getSurface()), owner.sessionCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected(CameraDevice device) {
        Log.d("menshair.Camera2", "CameraDevice.StateCallback#onDisconnected");
        // A disconnected device closes the session, device and reader together.
        owner.closeCamera();
    }

    @Override
    public void onError(CameraDevice device, int error) {
        Log.d("menshair.Camera2", "CameraDevice.StateCallback#onError: error = " + error);
        // A failed device is closed with its session and reader, as on a disconnect. It is closed
        // itself too, since an open can fail before onOpened stores it.
        owner.closeCamera();
        device.close();
    }

    @Override
    public void onClosed(CameraDevice device) {
    }
}
