/*
 * Stand-in for an ad service's interstitial ad. No ad service is rebuilt here: show() only puts a
 * plain placeholder with the word "Ad" on the screen and loads nothing.
 */
package ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {

    public static void show(Context context) {
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextSize(48);
        placeholder.setGravity(Gravity.CENTER);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(placeholder);
        dialog.show();
    }
}
