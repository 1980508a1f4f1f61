/*
 * Tracks up to two touch pointers on one view in two fixed slots and derives translation, pinch
 * scale and rotation from them. For each slot it keeps the position where tracking last started
 * and the current one. onTouch updates these from MotionEvents, then tells the
 * TouchGestureListener, which reads the values back through the getters during the callback.
 * Whenever a finger is added or lifted, every held slot's start is reset to its current position,
 * so the values measure only the motion since the set of fingers last changed.
 */
package com.lanmevex.menshair;

import android.view.MotionEvent;
import android.view.View;

public class TwoFingerTouchListener implements View.OnTouchListener {
    private View view;
    private TouchGestureListener listener;

    /**
     * Pointer ids held in slots 0 and 1; -1 marks an empty slot, since Android pointer ids are
     * never negative.
     */
    private int[] pointerIds;
    /**
     * Positions in view pixels, truncated to int; starts are rewritten only when fingers are added
     * or lifted, current values also on every move.
     */
    private int[] startXs;
    private int[] startYs;
    private int[] currXs;
    private int[] currYs;

    public TwoFingerTouchListener(View view, TouchGestureListener listener) {
        this.view = view;
        this.listener = listener;

        pointerIds = new int[]{-1, -1};

        startXs = new int[2];
        startYs = new int[2];
        currXs = new int[2];
        currYs = new int[2];
    }

    private float distance(float x, float y) {
        return (float) Math.hypot(x, y);
    }

    private float angle(float x, float y) {
        return (float) Math.atan2(y, x);
    }


    /**
     * Point1 arises when the slot 0 finger lifts while the slot 1 finger stays down.
     */
    public TouchPhase getState() {
        if (pointerIds[0] < 0 && pointerIds[1] < 0) {
            return TouchPhase.None;
        } else if (pointerIds[1] < 0) {
            return TouchPhase.Point0;
        } else if (pointerIds[0] < 0) {
            return TouchPhase.Point1;
        } else {
            return TouchPhase.Point0and1;
        }
    }


    // startX, startY, currX, currY
    public void getPointerCoords(int pointer, int[] dst) {
        // pointer is a slot index, 0 or 1, not a pointer id; dst must hold at least four ints.
        dst[0] = startXs[pointer];
        dst[1] = startYs[pointer];
        dst[2] = currXs[pointer];
        dst[3] = currYs[pointer];
    }


    // dx, dy
    public void getTranslation(int[] dst) {
        switch (getState()) {
            case None:
                dst[0] = dst[1] = 0;
                break;

            case Point0:
                dst[0] = currXs[0] - startXs[0];
                dst[1] = currYs[0] - startYs[0];
                break;

            case Point1:
                dst[0] = currXs[1] - startXs[1];
                dst[1] = currYs[1] - startYs[1];
                break;

            case Point0and1:
                // With two fingers the midpoint's movement is used; integer division truncates, so
                // xs of 10 and 21 give a midpoint of 15.
                int startMidX = (startXs[0] + startXs[1]) / 2;
                int startMidY = (startYs[0] + startYs[1]) / 2;
                int currMidX = (currXs[0] + currXs[1]) / 2;
                int currMidY = (currYs[0] + currYs[1]) / 2;
                dst[0] = currMidX - startMidX;
                dst[1] = currMidY - startMidY;
                break;
        }
    }


    // current / start distance, or -1
    public float getScale() {
        float dst = -1;

        if (getState() == TouchPhase.Point0and1) {

            // Example: fingers starting at (0,0) and (30,40) are 50 apart; moved to (0,0) and
            // (60,80) they are 100 apart, so the scale is 2.0.
            float distStart = distance(
                    startXs[1] - startXs[0], startYs[1] - startYs[0]);
            float distCurr = distance(
                    currXs[1] - currXs[0], currYs[1] - currYs[0]);

            // Two fingers that started on the same pixel would divide by zero, so -1 is returned
            // instead.
            if (distStart != 0) {
                dst = distCurr / distStart;
            }
        }

        return dst;
    }

    // [0 - 360] or [-1]
    public float getRotation() {
        float dst = -1;

        if (getState() == TouchPhase.Point0and1) {

            // A zero-length vector has no direction, so if either pair of points coincides the
            // result stays -1.
            if ((startXs[0] != startXs[1] || startYs[0] != startYs[1]) &&
                    (currXs[0] != currXs[1] || currYs[0] != currYs[1])) {

                float startAngle = angle(
                        startXs[1] - startXs[0], startYs[1] - startYs[0]);
                float currAngle = angle(
                        currXs[1] - currXs[0], currYs[1] - currYs[0]);

                // atan2 gives angles in (-pi, pi], so the difference lies in (-2pi, 2pi); Java's %
                // keeps the sign, and adding 2pi below maps it into [0, 2pi).
                double diff = (currAngle - startAngle) % (Math.PI * 2);

                if (diff < 0) {
                    diff += Math.PI * 2;
                }

                // Example: a vector turning from (10,0) to (0,10) gives 90. Screen y grows
                // downward, so growing angles mean clockwise motion on screen; the result is in
                // [0, 360) and never reaches 360.
                dst = (float) Math.toDegrees(diff);
            }
        }

        return dst;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        // Events for any other view are left unconsumed and change no state.
        if (v == view) {
            consumed = true;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointerIds[0] = event.getPointerId(event.getActionIndex());

                    currXs[0] = (int) event.getX(event.findPointerIndex(pointerIds[0]));
                    currYs[0] = (int) event.getY(event.findPointerIndex(pointerIds[0]));
                    startXs[0] = currXs[0];
                    startYs[0] = currYs[0];

                    // If slot 1 still holds an id from earlier, its position is refreshed and its
                    // start reset as well.
                    if (pointerIds[1] >= 0) {
                        currXs[1] = (int) event.getX(event.findPointerIndex(pointerIds[1]));
                        currYs[1] = (int) event.getY(event.findPointerIndex(pointerIds[1]));
                        startXs[1] = currXs[1];
                        startYs[1] = currYs[1];
                    }

                    if (listener != null) {
                        listener.onPointerDown(this, 0);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A later finger takes slot 1, so a third finger replaces the second. If slot 0
                    // was freed, the finger left in slot 1 moves to it first.
                    if (pointerIds[0] < 0)
                        pointerIds[0] = pointerIds[1];
                    pointerIds[1] = event.getPointerId(event.getActionIndex());

                    // Both slots get new starts here, so translation, scale and rotation begin
                    // again at 0, 1 and 0 when the second finger lands.
                    currXs[1] = (int) event.getX(event.findPointerIndex(pointerIds[1]));
                    currYs[1] = (int) event.getY(event.findPointerIndex(pointerIds[1]));
                    startXs[1] = currXs[1];
                    startYs[1] = currYs[1];

                    if (pointerIds[0] >= 0) {
                        currXs[0] = (int) event.getX(event.findPointerIndex(pointerIds[0]));
                        currYs[0] = (int) event.getY(event.findPointerIndex(pointerIds[0]));
                        startXs[0] = currXs[0];
                        startYs[0] = currYs[0];
                    }

                    if (listener != null) {
                        listener.onPointerDown(this, 1);
                    }
                    break;

                // Only current positions change on a move, so the values keep growing relative to
                // the starts.
                case MotionEvent.ACTION_MOVE:
                    if (pointerIds[0] >= 0) {
                        currXs[0] = (int) event.getX(event.findPointerIndex(pointerIds[0]));
                        currYs[0] = (int) event.getY(event.findPointerIndex(pointerIds[0]));
                    }

                    if (pointerIds[1] >= 0) {
                        currXs[1] = (int) event.getX(event.findPointerIndex(pointerIds[1]));
                        currYs[1] = (int) event.getY(event.findPointerIndex(pointerIds[1]));
                    }

                    if (listener != null) {
                        listener.onGestureMove(this);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    int upId = event.getPointerId(event.getActionIndex());

                    // An id held in neither slot, such as a finger replaced by a third one, clears
                    // nothing.
                    if (upId == pointerIds[0]) {
                        pointerIds[0] = -1;
                    } else if (upId == pointerIds[1]) {
                        pointerIds[1] = -1;
                    }

                    // The remaining finger's start is reset so the translation does not jump when
                    // the midpoint becomes a single point.
                    if (pointerIds[0] >= 0) {
                        currXs[0] = (int) event.getX(event.findPointerIndex(pointerIds[0]));
                        currYs[0] = (int) event.getY(event.findPointerIndex(pointerIds[0]));
                        startXs[0] = currXs[0];
                        startYs[0] = currYs[0];
                    }


                    if (pointerIds[1] >= 0) {
                        currXs[1] = (int) event.getX(event.findPointerIndex(pointerIds[1]));
                        currYs[1] = (int) event.getY(event.findPointerIndex(pointerIds[1]));
                        startXs[1] = currXs[1];
                        startYs[1] = currYs[1];
                    }

                    // Reports slot 1 whichever finger lifted; the listener can call getState to
                    // see which slot is now empty.
                    if (listener != null) {
                        listener.onPointerUp(this, 1);
                    }
                    break;

                // ACTION_UP clears the last held slot and reports slot 0.
                case MotionEvent.ACTION_UP:
                    upId = event.getPointerId(event.getActionIndex());

                    if (upId == pointerIds[0]) {
                        pointerIds[0] = -1;
                    } else if (upId == pointerIds[1]) {
                        pointerIds[1] = -1;
                    }

                    if (pointerIds[0] >= 0) {
                        currXs[0] = (int) event.getX(event.findPointerIndex(pointerIds[0]));
                        currYs[0] = (int) event.getY(event.findPointerIndex(pointerIds[0]));
                        startXs[0] = currXs[0];
                        startYs[0] = currYs[0];
                    }


                    if (pointerIds[1] >= 0) {
                        currXs[1] = (int) event.getX(event.findPointerIndex(pointerIds[1]));
                        currYs[1] = (int) event.getY(event.findPointerIndex(pointerIds[1]));
                        startXs[1] = currXs[1];
                        startYs[1] = currYs[1];
                    }


                    if (listener != null) {
                        listener.onPointerUp(this, 0);
                    }
                    break;

                // A cancel empties both slots without reading the event, then reports slot 1 and
                // then slot 0 as lifted.
                case MotionEvent.ACTION_CANCEL:
                    pointerIds[0] = -1;
                    pointerIds[1] = -1;

                    if (listener != null) {
                        listener.onPointerUp(this, 1);
                        listener.onPointerUp(this, 0);
                    }
                    break;
            }
        }
        return consumed;
    }
}
