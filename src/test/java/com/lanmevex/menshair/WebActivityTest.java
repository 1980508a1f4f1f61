/*
 * Robolectric tests start WebActivity from the intent MainActivity sends when its web button is
 * pressed, or with no extras, and read the WebView's shadow for the URL it loaded last. They call
 * the WebViewClient callbacks directly to check when the loading dialog opens and closes. They
 * also check the top and back buttons and the settings menu item.
 */
package com.lanmevex.menshair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The top page that the top button and the client's own loads are compared against.
     */
    private static final String TOP = "http://www.hairsalon.example/smp_html/index.html";

    private MainActivity main;

    /** The web page opens from the app, which has set up AppState. */
    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webViewOf(WebActivity activity) {
        return activity.findViewById(R.id.WebView);
    }

    @Test
    public void opensTheChosenBusinessStylePage() {
        main.findViewById(R.id.bizButton).performClick();
        ((LinearLayout) main.findViewById(R.id.bizIcons)).getChildAt(3).performClick();
        main.findViewById(R.id.webButton).performClick();
        // Robolectric records the intent instead of starting the activity, so the test builds
        // WebActivity from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The fourth business style maps to its stylist's page, and the WebView has JavaScript
        // turned on.
        assertEquals("http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_28_sp.html",
                shadowOf(webViewOf(web)).getLastLoadedUrl());
        assertTrue(webViewOf(web).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void withoutExtrasOpensTheFirstMensPage() {
        // Built with no intent extras, the activity falls back to the first men's style page.
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        assertEquals("http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_71_sp.html",
                shadowOf(webViewOf(web)).getLastLoadedUrl());
    }

    @Test
    public void buttonsGoToTheTopPageAndBackToTheApp() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        View toTop = web.findViewById(R.id.ToTopButton);
        assertEquals(View.VISIBLE, toTop.getVisibility());
        toTop.performClick();
        assertEquals(TOP, shadowOf(webViewOf(web)).getLastLoadedUrl());
        // The top button hides itself with INVISIBLE, which keeps its layout space, while the
        // activity keeps running.
        assertEquals(View.INVISIBLE, toTop.getVisibility());
        assertFalse(web.isFinishing());

        web.findViewById(R.id.ToAppButton).performClick();
        // The back button only finishes the activity, which returns to the app that started it.
        assertTrue(web.isFinishing());
    }

    @Test
    public void loadingDialogShowsWhileAPageLoads() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = webViewOf(web);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // The client returns true and loads the URL itself in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, TOP));
        assertEquals(TOP, shadowOf(view).getLastLoadedUrl());

        client.onPageStarted(view, TOP, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        assertTrue(loading.isShowing());
        // A second start while a dialog is showing creates no new dialog.
        client.onPageStarted(view, TOP, null);
        assertSame("no second dialog while one shows", loading, ShadowDialog.getLatestDialog());
        client.onPageFinished(view, TOP);
        assertFalse(loading.isShowing());

        // Once a dialog is dismissed, the next page start creates a new one.
        client.onPageStarted(view, TOP, null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(loading, again);
        // A load error also dismisses the dialog.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", TOP);
        assertFalse(again.isShowing());
    }

    @Test
    public void settingsItemIsConsumed() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // RoboMenu is a fake menu that the activity can inflate its options into.
        RoboMenu menu = new RoboMenu(web);
        assertTrue(web.onCreateOptionsMenu(menu));
        assertTrue(web.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
