/*
 * Callbacks from TwoFingerTouchListener; index is the tracked slot, 0 or 1.
 */
package com.lanmevex.menshair;

public interface TouchGestureListener {
    void onPointerDown(TwoFingerTouchListener listener, int index);

    void onGestureMove(TwoFingerTouchListener listener);

    void onPointerUp(TwoFingerTouchListener listener, int index);
}
