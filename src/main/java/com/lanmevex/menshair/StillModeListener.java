/*
 * Layout listener that switches the activity to the CameraStill picture mode, ignoring the layout
 * passed in.
 */
package com.lanmevex.menshair;

class StillModeListener implements LayoutListener {
    final MainActivity activity;

    StillModeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChanged(AspectFitLayout camera) {
        activity.changePictureMode(Screen.CameraStill);
    }
}
