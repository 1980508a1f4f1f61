/*
 * Robolectric tests drive MainActivity through clicks and hand-built touch events, then check what
 * the hair and check views draw. They render each view into a recording canvas and compare the
 * resource id, bitmap size and on-screen rectangle of the bitmap drawn last. MemoryShadow lets a
 * test make the next resource decode fail with OutOfMemoryError. Its flag is static and shared
 * across tests, so start() clears it before each activity is built. The last two tests check the
 * review prompt, the stored answer and the ad dialog that replaces the prompt afterwards.
 */
package com.lanmevex.menshair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/**
 * Registering MemoryShadow here routes every BitmapFactory.decodeResource call made during these
 * tests through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.MemoryShadow.class)
public class MainActivityTest {

    /** The device's part: the next resource decode runs out of memory while outOfMemory is set. */
    @Implements(BitmapFactory.class)
    public static class MemoryShadow extends ShadowBitmapFactory {
        /**
         * Static because the shadow's methods are static and the flag must be set from a test
         * before the activity decodes anything.
         */
        static boolean outOfMemory;

        @Implementation
        protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
            if (outOfMemory) {
                // The flag is cleared before throwing, so exactly one decode fails and any later
                // decode, such as a retry, goes through.
                outOfMemory = false;
                throw new OutOfMemoryError();
            }
            // Otherwise Robolectric's own shadow decodes the resource; its result is what
            // resourceOf reads the resource id from.
            return ShadowBitmapFactory.decodeResource(res, id, options);
        }
    }

    /** A canvas that keeps the last bitmap drawn, its paint and the screen rectangle it covers. */
    static class Drawn extends Canvas {
        /**
         * The fields are overwritten on each matrix drawBitmap, so after view.draw they hold the
         * last bitmap drawn, and bitmap stays null if the view drew none.
         */
        Bitmap bitmap;
        Paint paint;
        final RectF bounds = new RectF();

        /**
         * A new canvas on each call keeps a previous draw from leaking into the result.
         */
        static Drawn of(View view) {
            Drawn canvas = new Drawn();
            view.draw(canvas);
            return canvas;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            this.bitmap = bitmap;
            this.paint = paint;
            // The bitmap's own rectangle is mapped through the draw matrix to get its screen area;
            // for example, an 80x80 bitmap scaled by 2 and moved by (10, 5) gives (10, 5, 170,
            // 165).
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(bounds);
        }
    }

    private MainActivity activity;
    private HairView hairView;
    private CheckView checkView;
    private LinearLayout mensIcons;
    private LinearLayout bizIcons;

    @Before
    public void start() {
        MemoryShadow.outOfMemory = false;
        // setup() takes the activity through create, start and resume, so views are inflated and
        // the permission request has already been made.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        hairView = activity.findViewById(R.id.hairView);
        checkView = activity.findViewById(R.id.checkView);
        mensIcons = activity.findViewById(R.id.mensIcons);
        bizIcons = activity.findViewById(R.id.bizIcons);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static int resourceOf(Bitmap bitmap) {
        return shadowOf(bitmap).getCreatedFromResId();
    }

    /**
     * xy is a flat list of x, y pairs, and pointer i gets id i, so a new finger placed first
     * reuses id 0.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edge flags, source and flags are all zero and
        // precision is 1, so only the action and the pointers carry information.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger from (x, y) moved by (dx, dy) and lifted. */
    private void drag(float x, float y, float dx, float dy) {
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    /** Two fingers on a diagonal, moved apart to twice their distance, then lifted. */
    private void pinchOut(float x, float y) {
        // Shifting index 1 into the action marks the second pointer, not the first, as the one
        // going down or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The fingers start 20 apart on each axis and the move spreads them to 40, so a scaled
        // axis doubles and an unscaled one keeps ratio 1.
        hairView.dispatchTouchEvent(touch(secondDown, x, y, x + 20, y + 20));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + 40, y + 40));
        hairView.dispatchTouchEvent(touch(secondUp, x, y, x + 40, y + 40));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void startShowsFirstMensStyle() {
        assertEquals(R.drawable.m1, resourceOf(Drawn.of(hairView).bitmap));
        assertEquals(R.drawable.m1check, resourceOf(Drawn.of(checkView).bitmap));
        // One icon button per style is expected: fifty for men's styles and fourteen for business
        // styles.
        assertEquals(50, mensIcons.getChildCount());
        assertEquals(14, bizIcons.getChildCount());
        assertTrue(mensIcons.getChildAt(0).isSelected());
        assertTrue(activity.findViewById(R.id.mensButton).isSelected());
        assertFalse(activity.findViewById(R.id.bizButton).isSelected());
        assertTrue(activity.findViewById(R.id.tateYokoButton).isSelected());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void styleIconsAndCategoriesLoadTheirStyles() {
        // Icons are zero-based while drawables are numbered from one, so child 2 loads m3.
        mensIcons.getChildAt(2).performClick();
        assertEquals(R.drawable.m3, resourceOf(Drawn.of(hairView).bitmap));
        assertTrue(mensIcons.getChildAt(2).isSelected());
        assertFalse(mensIcons.getChildAt(0).isSelected());

        click(R.id.bizButton);
        // A category is switched by hiding or showing the parent container of its icon row.
        assertEquals(View.GONE, ((View) mensIcons.getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) bizIcons.getParent()).getVisibility());
        assertTrue(activity.findViewById(R.id.bizButton).isSelected());
        // No business style has been chosen yet, so the first one, b1, loads.
        assertEquals(R.drawable.b1, resourceOf(Drawn.of(hairView).bitmap));

        bizIcons.getChildAt(3).performClick();
        assertEquals(R.drawable.b4, resourceOf(Drawn.of(hairView).bitmap));
        assertEquals(R.drawable.b4check, resourceOf(Drawn.of(checkView).bitmap));
        assertTrue(bizIcons.getChildAt(3).isSelected());

        click(R.id.mensButton);
        // Going back restores m3, so each category keeps its own choice.
        assertEquals("the stored men's style", R.drawable.m3, resourceOf(Drawn.of(hairView).bitmap));
        assertEquals(View.VISIBLE, ((View) mensIcons.getParent()).getVisibility());
    }

    @Test
    public void scaleModeDecidesWhichAxesAPinchScales() {
        // Buttons and expected width and height ratios pair by index: tate scales only height,
        // yoko only width, and tateYoko both.
        int[] buttons = {R.id.tateButton, R.id.yokoButton, R.id.tateYokoButton};
        float[][] expected = {{1, 2}, {2, 1}, {2, 2}};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertTrue(activity.findViewById(buttons[i]).isSelected());
            // Bounds are measured again on each pass, so each ratio covers one pinch, not the
            // total.
            RectF before = new RectF(Drawn.of(hairView).bounds);
            // Starting 20 left of and above the center puts the spread fingers at -20 and +20
            // around it.
            pinchOut(before.centerX() - 20, before.centerY() - 20);
            RectF after = Drawn.of(hairView).bounds;
            assertEquals(expected[i][0], after.width() / before.width(), 0.01);
            assertEquals(expected[i][1], after.height() / before.height(), 0.01);
        }
        // Selecting one mode deselects the others.
        assertFalse(activity.findViewById(R.id.tateButton).isSelected());

        // The first finger lifts and a new one joins while the second stays: the two still pinch.
        RectF before = new RectF(Drawn.of(hairView).bounds);
        float x = before.centerX(), y = before.centerY();
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 20, y + 20));
        // ACTION_POINTER_UP without a shifted index lifts pointer 0, and the next
        // ACTION_POINTER_DOWN puts a new finger at index 0.
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, x, y, x + 20, y + 20));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, x, y, x + 20, y + 20));
        hairView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 20, y - 20, x + 20, y + 20));
        // tateYoko is still selected after the loop, and the fingers go from 20 to 40 apart on
        // each axis, so the width doubles only if the view pairs the new finger with the one that
        // stayed.
        assertEquals(2, Drawn.of(hairView).bounds.width() / before.width(), 0.01);
    }

    @Test
    public void tintSliderSetsAndClearsTheTintAndRedraws() {
        SeekBar tint = activity.findViewById(R.id.tintBar);
        // 50 is the slider's starting and neutral position.
        assertEquals(50, tint.getProgress());

        // Clearing the flag first means wasInvalidated reports only what the next setProgress
        // caused.
        shadowOf(hairView).clearWasInvalidated();
        tint.setProgress(10);
        assertTrue(shadowOf(hairView).wasInvalidated());
        assertNotNull(Drawn.of(hairView).paint.getColorFilter());

        tint.setProgress(80);
        // Values below and above the neutral 50 both leave a color filter on the paint.
        assertNotNull(Drawn.of(hairView).paint.getColorFilter());

        shadowOf(hairView).clearWasInvalidated();
        tint.setProgress(50);
        assertTrue("the neutral tint is redrawn", shadowOf(hairView).wasInvalidated());
        assertNull(Drawn.of(hairView).paint.getColorFilter());
    }

    @Test
    public void gesturesMoveTheActiveLayerAndATapSwitchesIt() {
        RectF hair = new RectF(Drawn.of(hairView).bounds);
        // Starting at the hair's center puts the touch on the hair, and its bounds shift by
        // exactly the drag with no scaling.
        drag(hair.centerX(), hair.centerY(), 15, 10);
        hair.offset(15, 10);
        assertEquals(hair, Drawn.of(hairView).bounds);

        RectF check = new RectF(Drawn.of(checkView).bounds);
        // All touches go to hairView, and a zero-length drag at the check's center acts as a tap
        // that makes the check the layer later drags move.
        drag(check.centerX(), check.centerY(), 0, 0);
        drag(check.centerX(), check.centerY(), 8, 6);
        check.offset(8, 6);
        assertEquals(check, Drawn.of(checkView).bounds);
        assertEquals("the hair stays", hair, Drawn.of(hairView).bounds);

        // A tap at the hair's center makes the hair the moving layer again.
        drag(hair.centerX(), hair.centerY(), 0, 0);
        drag(hair.centerX(), hair.centerY(), -5, 5);
        hair.offset(-5, 5);
        assertEquals(hair, Drawn.of(hairView).bounds);
        assertEquals("the check stays", check, Drawn.of(checkView).bounds);
    }

    @Test
    public void lowMemoryRebuildsIconsAndStyleAtTheNextSampleSize() {
        // The second business icon is clicked before switching categories, so the test can check
        // the selection survives the rebuild.
        bizIcons.getChildAt(1).performClick();
        click(R.id.bizButton);
        // Raising the sample size from 1 to 2 returns true and rebuilds the icons and the current
        // style from their resources.
        assertTrue(AppState.increaseSampleSize());
        assertEquals(2, AppState.getSampleSize());
        assertEquals(50, mensIcons.getChildCount());
        // The icon bitmap is read through the ImageButton's BitmapDrawable.
        Bitmap icon = ((BitmapDrawable) ((ImageButton) mensIcons.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, icon.getWidth());
        assertTrue(bizIcons.getChildAt(1).isSelected());
        Bitmap hair = Drawn.of(hairView).bitmap;
        assertEquals(R.drawable.b2, resourceOf(hair));
        assertEquals(40, hair.getWidth());

        // A load that runs out of memory raises the sample size, and the view then draws nothing
        // and takes touches without a style.
        MemoryShadow.outOfMemory = true;
        bizIcons.getChildAt(2).performClick();
        assertEquals(3, AppState.getSampleSize());
        assertNull(Drawn.of(hairView).bitmap);
        // With no style loaded, the drag must simply not throw; the test passes by finishing.
        drag(100, 100, 5, 5);
    }

    @Test
    public void reviewIsAskedUntilAnsweredThenAnAdShows() {
        // The review has not been answered yet, so the first call shows the review AlertDialog.
        activity.showReviewOrAd();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(review.isShowing());
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so work posted by the button click runs before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The intent's data is the market address taken from the app_market_url string resource.
        assertEquals(Uri.parse(activity.getString(R.string.app_market_url)), market.getData());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.reviewWasShown), false));

        // With the answer stored, the call shows a plain Dialog, the ad, and opens no second
        // review prompt.
        activity.showReviewOrAd();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertFalse(ad instanceof AlertDialog);
        assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reviewDeclinedIsStoredWithoutOpeningTheMarket() {
        activity.showReviewOrAd();
        // The negative button declines the review.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every started intent is drained, and none may be an ACTION_VIEW.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_VIEW, started.getAction());
        // Declining also stores the flag, so the review is not asked again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.reviewWasShown), false));
    }
}
