/*
 * Handles the review dialog: the positive button opens the market URL from the string resources,
 * and any button marks the review as shown.
 */
package com.lanmevex.menshair;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class ReviewDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final SharedPreferences.Editor editor;

    ReviewDialogListener(MainActivity activity, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.editor = editor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.app_market_url)));
                activity.startActivity(intent);
                break;
        }

        // Written for every button, so the flag is saved even when the user declines; apply saves
        // asynchronously.
        this.editor.putBoolean(activity.getString(R.string.reviewWasShown), true);
        this.editor.apply();
    }
}
