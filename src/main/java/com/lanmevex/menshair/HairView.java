/*
 * Draws a hair-style bitmap and keeps the transform and position of a second, check bitmap, which
 * a linked CheckView draws. A TwoFingerTouchListener feeds pointer-down, pointer-up and move
 * callbacks. A move translates and scales the layer that mode selects, and rotates it only when
 * that layer is the hair. Each layer has a base matrix and an origin, fixed whenever a pointer
 * goes down or up, and a draw matrix and position rebuilt from the base plus the gesture on each
 * move. onDraw computes the layout lazily while ready is set. setCheckView must run before any
 * load, tint or move, because each of these invalidates checkView.
 */
package com.lanmevex.menshair;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class HairView extends View implements TouchGestureListener {

    /** レイアウトの再計算が必要かどうかのフラグ。 **/
    private boolean ready = true;

    /** ヘアースタイル画像 **/
    private Bitmap hairBitmap;

    /** チェック画像 **/
    private Bitmap checkBitmap;

    /** チェック画像ビュー **/
    private CheckView checkView;

    /** アクティブレイヤー **/
    private ActiveLayer mode = ActiveLayer.Hair;

    /** タッチ時フラグ **/
    private boolean touching = false;

    /** ヘアースタイル描画用のペイント **/
    private Paint hairPaint = new Paint();

    /** ヘアースタイル色調変換用のペイント **/
    private Paint tintPaint = new Paint();

    /** チェック画像描画用のペイント **/
    private Paint checkPaint = new Paint();

    /** ヘアースタイル描画用のアフィン行列 **/
    private Matrix hairMatrix = new Matrix();

    /** ヘアースタイル変形中の基準アフィン行列（回転等まで）**/
    private Matrix hairBaseMatrix = new Matrix();

    /** ヘアースタイルの変形アフィン行列（回転等まで）**/
    private Matrix hairDrawMatrix = null;

    /** ヘアースタイル変形中の基準位置 **/
    private int[] hairOrigin = null;

    /** ヘアースタイルの現在位置 **/
    private int[] hairPosition = null;

    /** チェック画像変形中の基準アフィン行列 **/
    private Matrix checkBaseMatrix = new Matrix();

    /** チェック画像の変形アフィン行列（回転なし）**/
    private Matrix checkDrawMatrix = null;

    /** チェック画像変形中の基準位置 **/
    private int[] checkOrigin = null;

    /** チェック画像の現在位置 **/
    private int[] checkPosition = null;

    /** 二指タッチ処理のフェーズ **/
    private int touchPhase = 0;

    /** 画面タッチリスナー **/
    private TwoFingerTouchListener touchListener;

    /** チェック画像ビューの外部参照をセットする。 **/
    protected void setCheckView(CheckView view){
        checkView = view;
    }

    public HairView(Context context) {
        this(context, null);
    }

    public HairView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HairView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The listener drives the gesture callbacks below, and onPointerUp reads its state to tell
        // when no touch remains.
        touchListener = new TwoFingerTouchListener(this, this);
        this.setOnTouchListener(touchListener);
    }

    // ヘアースタイルのイメージ名を返す。
    static String styleImageName(Category category, int styleId, boolean style) {
        // styleId is zero-based and the name is one-based: Mens with styleId 0 gives m1 for the
        // style and m1check for the check image. A category other than Mens or Biz leaves the name
        // null.
        String imageName = null;
        switch (category) {
            case Mens :
                imageName = String.format(Locale.US,
                        style ? "m%d": "m%dcheck", styleId + 1);
                break;
            case Biz:
                imageName = String.format(Locale.US,
                        style ? "b%d" : "b%dcheck", styleId + 1);
                break;
        }
        return imageName;
    }

    /** ヘアースタイルとチェック画像のレイアウトを再設定する。
     * @return レイアウトを計算できた場合、true
     */
    private boolean updateLayout() {
        // Returns true only when the view has a size and both bitmaps exist, and then clears ready
        // so onDraw stops recomputing. A view with both sides 0, or a missing bitmap, keeps ready
        // set, so the next draw tries again.
        boolean rebuild = false;

        int width = getWidth();
        int height = getHeight();

        if (width == 0 && height == 0) {
            ready = true;
            // まだレイアウトされていない
        }
        else if (hairBitmap != null && checkBitmap != null) {
            int hairWidth = hairBitmap.getWidth();
            int hairHeight = hairBitmap.getHeight();

            // ヘアースタイルの初期位置
            hairBaseMatrix.reset();
            // Centers the bitmap on the origin and scales it to 80% of the view width, so a
            // 500-pixel bitmap in a 1000-pixel view gets scale 1.6. The draw matrix is reset to
            // this base, so every relayout drops any scale or rotation from gestures.
            hairBaseMatrix.postTranslate(- hairWidth / 2.0f, - hairHeight / 2.0f);
            float scale = width * 0.8f / hairWidth;
            hairBaseMatrix.postScale(scale, scale);


            hairDrawMatrix = new Matrix(hairBaseMatrix);
            // Origins and positions are created only on the first successful layout, so a new
            // style keeps the place the user moved the image to. The first place is 50% across and
            // 30% down.
            if (hairOrigin == null) {
                hairOrigin = new int[]{(int)(width * 0.5f), (int)(height * 0.3f)};
                hairPosition = new int[]{hairOrigin[0], hairOrigin[1]};
            }

            int checkWidth = checkBitmap.getWidth();
            int checkHeight = checkBitmap.getHeight();

            checkBaseMatrix.reset();
            checkBaseMatrix.postTranslate(- checkWidth / 2.0f, - checkHeight / 2.0f);
            float standardScale = width * 0.15f / checkBitmap.getWidth();
            checkBaseMatrix.postScale(standardScale, standardScale);

            checkDrawMatrix = new Matrix(checkBaseMatrix);
            if (checkOrigin == null) {
                // The check image is scaled to 15% of the view width, and this x origin puts its
                // left edge 5% in from the left. For a 1000-pixel view that is 50 plus half of
                // 150, which gives 125.
                checkOrigin = new int[]{
                        (int)(width * 0.05f + checkWidth * standardScale / 2),
                        (int)(height * 0.6f)};
                checkPosition = new int[]{checkOrigin[0], checkOrigin[1]};
            }
            ready = false;
            rebuild = true;
        }
        else ready = true;
        return rebuild;
    }

    /*  タッチ位置のヒットテスト。選択用途。
     * @param p タッチ座標。ヒットテスト実行時に画像座標に変換された結果が代入される。
     */
    private boolean hitTest(ActiveLayer layer, float[] p) {
        // Needs a finished layout, since it reads the draw matrices, positions and bitmaps; while
        // ready asks for a new layout nothing is hit. It maps p from view pixels to bitmap pixels
        // through the inverse of the drawn transform, then tests p against the bitmap bounds. If
        // the transform cannot be inverted, matrix stays identity and p is tested as given.
        if (ready)
            return false;
        boolean hit = true;

        Matrix matrix = new Matrix();
        switch (layer) {
            case Hair:
                Matrix hairMatrix = new Matrix(hairDrawMatrix);
                hairMatrix.postTranslate(hairPosition[0], hairPosition[1]);
                hairMatrix.invert(matrix);
                matrix.mapPoints(p);
                // The mapped point must fall in [0, width) by [0, height) of the bitmap. The test
                // runs in the image's own rotated frame, so a touch in the empty corners around a
                // rotated hair image misses.
                if (p[0] < 0 || p[1] < 0 || p[0] >= hairBitmap.getWidth() || p[1] >= hairBitmap.getHeight()) {
                    hit = false;
                }
                break;
            case Check:
                Matrix checkMatrix = new Matrix(checkDrawMatrix);
                checkMatrix.postTranslate(checkPosition[0], checkPosition[1]);
                checkMatrix.invert(matrix);
                matrix.mapPoints(p);
                if (p[0] < 0 || p[1] < 0 || p[0] >= checkBitmap.getWidth() || p[1] >= checkBitmap.getHeight()) {
                    hit = false;
                }
                break;
        }
        return hit;
    }

    // タッチ終了時、指の位置で編集対象を切り替える。
    private boolean switchModeAt(int[] points) {
        // Switches to the other layer only when both coordinate pairs in points (x0,y0 and x1,y1)
        // hit it; the active layer itself is not tested. p is reloaded before the second test
        // because hitTest overwrites it with bitmap coordinates. Returns whether the mode changed.
        boolean hit = false;
        float[] p = new float[2];
        switch (mode) {
            case Hair:
                p[0] = points[0];
                p[1] = points[1];
                if (hitTest(ActiveLayer.Check, p)) {
                    p[0] = points[2];
                    p[1] = points[3];
                    if (hitTest(ActiveLayer.Check, p)) {
                        mode = ActiveLayer.Check;
                        hit = true;
                    }
                }
                break;
            case Check:
                p[0] = points[0];
                p[1] = points[1];
                if (hitTest(ActiveLayer.Hair, p)) {
                    p[0] = points[2];
                    p[1] = points[3];
                    if (hitTest(ActiveLayer.Hair, p)) {
                        mode = ActiveLayer.Hair;
                        hit = true;
                    }
                }
                break;
        }
        return hit;
    }

    /** ヘアースタイルを読み込む。
     * @param category ヘアースタイルのカテゴリー
     * @param styleId ヘアースタイルの番号
     */
    private void loadStyle(Category category, int styleId) {

        Resources res = this.getResources();
        // Both references are cleared before decoding, so if a decode throws, no old image is left
        // paired with a new one.
        hairBitmap = null;
        checkBitmap = null;
        int resourceId = AppState.getDrawableId(styleImageName(category, styleId, true));
        BitmapFactory.Options hairOptions = new BitmapFactory.Options();
        // The hair image uses the shared sample size but never drops below half resolution, since
        // inSampleSize is capped at 2, while the check image takes the full sample size. A sample
        // size of 4 gives a half-size hair image and a quarter-size check image.
        hairOptions.inSampleSize = Math.min(AppState.getSampleSize(), 2);
        hairBitmap = BitmapFactory.decodeResource(res, resourceId, hairOptions);
        resourceId = AppState.getDrawableId(styleImageName(category, styleId, false));
        BitmapFactory.Options checkOptions = new BitmapFactory.Options();
        checkOptions.inSampleSize = AppState.getSampleSize();
        checkBitmap = BitmapFactory.decodeResource(res, resourceId, checkOptions);
        updateLayout();
        invalidate();
        checkView.invalidate();
    }

    /** ヘアースタイルを読み込む。メモリが足りない場合、警告を記録して読み込みを中止する。
     * @param category ヘアースタイルのカテゴリー
     * @param styleId ヘアースタイルの番号
     */
    private void safeLoadStyle(Category category, int styleId) {
        // On OutOfMemoryError the load is abandoned, not retried, and the raised sample size
        // applies to the next load. The bitmaps may be left null; ready makes onDraw lay out
        // again, so it draws nothing, and hitTest hits nothing.
        try {
            loadStyle(category, styleId);
        } catch (OutOfMemoryError e) {
            Log.w("menshair.HairView", e.toString());
            ready = true;

            AppState.increaseSampleSize();
        }
    }

    protected void applyTint(int value) {
        // Values from 49 to 51 form the neutral band and clear both filters. Only tintPaint ever
        // gets a filter, and onDraw paints it over the plain hair, so the tint works as an
        // overlay.
        if (value >= 49 && value <= 51) {
            hairPaint.setColorFilter(null);
            tintPaint.setColorFilter(null);
        }
        else {
            // The base writes the luminance 0.30R + 0.59G + 0.11B into red only, zeroes green and
            // blue, and keeps alpha.
            ColorMatrix baseTint = new ColorMatrix(new float[]{
                    0.30f, 0.59f, 0.11f, 0, 0,
                    0      , 0      , 0      , 0, 0,
                    0      , 0      , 0      , 0, 0,
                    0      , 0      , 0      , 1 ,0});
            if (value < 49) {
                float k;
                if (value < 10)
                    k = 0.8f;
                else if (value < 20)
                    k = 0.7f;
                else if (value < 30)
                    k = 0.6f;
                else if (value < 40)
                    k = 0.4f;
                else
                    k = 0.2f;
                // postConcat applies this matrix after the base, scaling the red luminance and the
                // alpha by k. The red overlay becomes more transparent as value nears 49; for
                // example, value 25 gives k 0.6.
                baseTint.postConcat(new ColorMatrix(new float[]{
                        k, 0, 0, 0, 0,
                        0, k, 0, 0, 0,
                        0, 0, k, 0, 0,
                        0, 0, 0, k, 0
                }));
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(baseTint);
                tintPaint.setColorFilter(filter);
            }
            else {
                float alpha;
                if (value < 60)
                    alpha = 0.2f;
                else if (value < 70)
                    alpha = 0.4f;
                else if (value < 80)
                    alpha = 0.6f;
                else if (value < 90)
                    alpha = 0.7f;
                else
                    alpha = 0.8f;
                // Spreads the luminance held in red over red, green and blue at a 0.6:0.4:0.2
                // ratio, and sets an alpha that rises with value; for example, value 75 gives
                // alpha 0.6.
                baseTint.postConcat(new ColorMatrix(new float[]{
                        0.6f / 0.43800002f, 0, 0, 0, 0,
                        0.4f / 0.43800002f, 0, 0, 0, 0,
                        0.2f / 0.43800002f, 0, 0, 0, 0,
                        0, 0, 0, alpha, 0
                }));
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(baseTint);
                tintPaint.setColorFilter(filter);
            }
        }
        invalidate();
        checkView.invalidate();
    }

    protected void applyOrientation(Orientation orientation) {
        // Nothing to keep: onGestureMove reads the scale mode from AppState.
    }

    /** ヘアースタイルチェンジ。
     * 状態に応じたスタイルを読み込み直す。
     */
    protected void reloadStyle(int sampleSize) {
        // Does nothing until both bitmaps have loaded. The argument goes unread: loadStyle takes
        // the new sample size from AppState and loads the stored selection for the current
        // category. loadStyle is called directly, so an OutOfMemoryError is not caught here.
        if (hairBitmap != null && checkBitmap != null) {
            Category category = AppState.getCategory();
            int styleId = AppState.getCategoryValue(category);
            loadStyle(category, styleId);
        }
    }

    /** カテゴリーごとのヘアースタイル選択に変更した場合、その変更を適用する。 */
    protected void applyStyle(Category category) {
        // Loads the style stored in AppState for the category; unlike reloadStyle, this path
        // catches a memory error.
        int styleId = AppState.getCategoryValue(category);
        safeLoadStyle(category, styleId);
    }

    /** カテゴリーごとのヘアースタイル選択に変更した場合、その変更を適用する。
     * @param category 選択オプションカテゴリー
     * @param styleId ヘアースタイルID
     */
    protected void applyStyleAt(Category category, int styleId) {
        safeLoadStyle(category, styleId);
    }

    @Override
    public void onGestureMove(TwoFingerTouchListener listener) {

        // Each move rebuilds the matrix from the base copied at the last pointer event, so gesture
        // values are totals since that event, not steps per event.
        int[] move = {0, 0};
        listener.getTranslation(move);
        float rotation = listener.getRotation();
        float scale = listener.getScale();

        Log.d("menshair.HairView", "Rotation: " + Float.toString(rotation) + ", Scale: " + Float.toString(scale));

        Matrix currentMatrix;
        switch (mode) {
            case Hair:
                currentMatrix = new Matrix(hairBaseMatrix);
                break;
            case Check:
                currentMatrix = new Matrix(checkBaseMatrix);
                break;
            default:
                return;
        }
        // A negative scale or rotation leaves that part out. Yoko stretches only x and Tate only
        // y; any other orientation scales both axes equally.
        if (scale >= 0) {
            float xs = 1;
            float ys = 1 ;
            switch (AppState.getOrientation()) {
                case Yoko:
                    xs = scale;
                    ys = 1;
                    break;
                case Tate:
                    xs = 1;
                    ys = scale;
                    break;
                default:
                    xs = scale;
                    ys = scale;
            }
            currentMatrix.postScale(xs, ys);
        }
        // The check layer is never rotated.
        if (rotation >= 0) {
            if (mode == ActiveLayer.Hair) {
                currentMatrix.postRotate(rotation);
            }
        }
        // The move is applied only to a touch that began over the active layer, or to any
        // two-finger touch; otherwise it only redraws. Example: origin (500, 300) with translation
        // (20, -10) gives position (520, 290).
        if (touching) {
            switch (mode) {
                case Hair:
                    hairDrawMatrix = currentMatrix;
                    hairPosition[0] = move[0] + hairOrigin[0];
                    hairPosition[1] = move[1] + hairOrigin[1];
                    break;
                case Check:
                    checkDrawMatrix = currentMatrix;
                    checkPosition[0] = move[0] + checkOrigin[0];
                    checkPosition[1] = move[1] + checkOrigin[1];
                    break;
            }
        }
        invalidate();
        checkView.invalidate();
    }

    @Override
    public void onPointerDown(TwoFingerTouchListener listener, int index) {

        // Commits the current draw state of both layers as their new base and origin, so the next
        // gesture continues from where the last one left the images. This needs a finished layout,
        // because it dereferences the positions and draw matrices.
        hairBaseMatrix = hairDrawMatrix;
        hairDrawMatrix = new Matrix(hairBaseMatrix);
        hairOrigin[0] = hairPosition[0];
        hairOrigin[1] = hairPosition[1];
        checkBaseMatrix = checkDrawMatrix;
        checkDrawMatrix = new Matrix(checkBaseMatrix);
        checkOrigin[0] = checkPosition[0];
        checkOrigin[1] = checkPosition[1];
        // touchPhase counts fingers: the first finger takes it from 0 to 1, and a pointer with
        // index 1 adds one, up to a cap of 2.
        if (index == 0 && touchPhase == 0) {
            touchPhase = 1;
        }
        else if (index == 1 && touchPhase < 2) {
            touchPhase += 1;
        }
        if (touchPhase == 1) {
            // 一本指では移動可能かの判定だけ行う。
            int[] points = new int[4];
            listener.getPointerCoords(0, points);
            float[] p = new float[]{points[0], points[1]};
            touching = hitTest(mode, p);
        }
        else {
            touching = true;
        }
    }

    @Override
    public void onPointerUp(TwoFingerTouchListener listener, int index) {

        // Commits both layers in the same way as onPointerDown, so each change in finger count
        // starts from a fresh base.
        hairBaseMatrix = hairDrawMatrix;
        hairDrawMatrix = new Matrix(hairBaseMatrix);
        hairOrigin[0] = hairPosition[0];
        hairOrigin[1] = hairPosition[1];
        checkBaseMatrix = checkDrawMatrix;
        checkDrawMatrix = new Matrix(checkBaseMatrix);
        checkOrigin[0] = checkPosition[0];
        checkOrigin[1] = checkPosition[1];
        // Once no touch remains, a single-finger touch counts as a tap that may switch the active
        // layer where it landed, and the phase resets. touching ends on every lift.
        if (listener.getState() == TouchPhase.None) {
            if (touchPhase == 1) {
                int[] points = new int[4];
                listener.getPointerCoords(0, points);
                switchModeAt(points);
            }
            touchPhase = 0;
        }
        touching = false;
    }

    // チェック画像を返す。（CheckView用）
    protected Bitmap getCheckBitmap() {
        // These getters return the live fields, not copies, so CheckView draws the state of the
        // latest move.
        return checkBitmap;
    }

    // チェック画像のPaintを返す。（CheckView用）
    protected Paint getCheckPaint() {
        return checkPaint;
    }

    // チェック画像の変形行列を返す。（CheckView用）
    protected Matrix getCheckTransform() {
        return checkDrawMatrix;
    }

    // チェック画像の現在位置を返す。（CheckView用）
    protected int[] getCheckPosition() {
        return checkPosition;
    }
        
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lays out first if needed. If that fails nothing is drawn, which also skips the matrix,
        // position and bitmap below while they are still null.
        if (ready) {
            if (!updateLayout()) return;
        }
        
        // ヘアースタイル画像の描画
        hairMatrix.set(hairDrawMatrix);
        hairMatrix.postTranslate(hairPosition[0], hairPosition[1]);
        // The hair is drawn twice with the same matrix: first plain, then through tintPaint, whose
        // filter from applyTint sits on top. With no filter set, the second pass just repeats the
        // image.
        canvas.drawBitmap(hairBitmap, hairMatrix, hairPaint);
        canvas.drawBitmap(hairBitmap, hairMatrix, tintPaint);
    }
}
