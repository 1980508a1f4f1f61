/*
 * Decodes each image from the reader's first plane as encoded image bytes, scales it to fit
 * stillView, and shows it there.
 */
package com.lanmevex.menshair;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.widget.ImageView;

import java.nio.ByteBuffer;

class PreviewImageListener implements ImageReader.OnImageAvailableListener {
    final Camera2Controller camera;

    PreviewImageListener(Camera2Controller camera) {
        this.camera = camera;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireNextImage();
        ByteBuffer imageBuf = image.getPlanes()[0].getBuffer();

        byte[] bytes = new byte[imageBuf.remaining()];
        imageBuf.get(bytes);

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        float sx = (float) camera.stillView.getWidth() / bitmap.getWidth();
        float sy = (float) camera.stillView.getHeight() / bitmap.getHeight();
        // The smaller factor keeps the whole image inside the view: a 4000x3000 bitmap in a
        // 1080x1920 view gives sx 0.27 and sy 0.64, so 0.27 is used.
        float scale = Math.min(sx, sy);
        float flipX = camera.frontFacing ? -1.0F : 1.0F;

        Bitmap shownBitmap = BitmapRotator.scaleAndFlip(bitmap, flipX * scale, scale);

        // The image is closed once its bytes are copied, which returns its buffer to the reader.
        image.close();

        camera.stillView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        camera.stillView.setImageBitmap(shownBitmap);
    }
}
