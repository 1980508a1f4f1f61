package com.lanmevex.menshair;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Scales a bitmap by separate x and y factors. A negative factor mirrors the bitmap on that axis.
 */
class BitmapRotator {

    static Bitmap scaleAndFlip(Bitmap bitmap, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
