/*
 * Draws the check image, whose bitmap, paint, transform and position all live in a linked
 * HairView, so this view holds no image state of its own. setHairView must be called to link it.
 * Until then, and until HairView has laid out, onDraw draws nothing.
 */
package com.lanmevex.menshair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * HairViewが持つチェック画像を描画するAndroidUI部品。
 */
public class CheckView extends View {

    /** チェック画像の取得元となるビュー **/
    private HairView hairView;

    /** チェック画像の描画用アフィン行列 **/
    private Matrix matrix = new Matrix();

    /** チェック画像の取得元ビューの外部参照をセットする。 **/
    protected void setHairView(HairView view){
        hairView = view;
    }

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hairView != null) {
            Bitmap checkImage = hairView.getCheckBitmap();
            Paint checkPaint = hairView.getCheckPaint();
            Matrix checkMatrix = hairView.getCheckTransform();
            int[] checkPosition = hairView.getCheckPosition();
            if (checkImage != null && checkPaint != null
                    && checkMatrix != null && checkPosition != null) {
                // Copies HairView's transform into the local matrix so that adding the position
                // does not change the shared one. The translation is applied after the transform,
                // which centers the bitmap on the origin, so the position becomes the image
                // center.
                matrix.set(checkMatrix);
                matrix.postTranslate(checkPosition[0], checkPosition[1]);
                canvas.drawBitmap(checkImage, matrix, checkPaint);
            }
        }
    }
}
