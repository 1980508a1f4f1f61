/*
 * Dialog button handler that calls showReviewOrAd on the activity, whichever button was pressed.
 */
package com.lanmevex.menshair;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ReloadClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showReviewOrAd();
    }
}
