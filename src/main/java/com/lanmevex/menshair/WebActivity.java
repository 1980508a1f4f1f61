/*
 * Opens a style page in a WebView, picked from a men's or a business URL list by two Intent
 * extras. One button sends the WebView back to the top page and the other closes this screen.
 * Every page load, including link clicks, goes through LoadingClient, which shows a loading dialog
 * while the page loads.
 */
package com.lanmevex.menshair;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

/** Webページ表示画面。
 */
public class WebActivity extends AppCompatActivity implements View.OnClickListener {

    /** メンズヘアースタイルのURL一覧。 */
    private  final static String[] mensUrls = new String[] {
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_71_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_26_sp.html",

            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_59_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_39_sp.html",

            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_16_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_72_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_48_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_43_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_82_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_73_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_34_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_83_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_92_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_54_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_37.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_81_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_36_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_10_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_11_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_45_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_12_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_17_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_14_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_79_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_65_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_24_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_19_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_70_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_54_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_18_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_19_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_20_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_47_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_14_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_24_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_12_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_87_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_104_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_98.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_56_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_49_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_89_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist5/stylist5_style_35_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_113_sp.html",
            "http://www.hairsalon.example/smp_html/index.html",
            "http://www.hairsalon.example/smp_html/index.html",
            "http://www.hairsalon.example/smp_html/index.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist6/stylist6_style_30_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_53_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_66_sp.html",
    };

    /** ビジネスヘアースタイルのURL一覧。 */
    private  final static String[] bizUrls = new String[] {
            "http://www.hairsalon.example/smp_html/index.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_17_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_44_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_28_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist2/stylist2_style_07_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_93_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_62_sp.html",
            "http://www.hairsalon.example/smp_html/index.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_11_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_53_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist5/stylist5_style_44_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist1/stylist1_style_100_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist4/stylist4_style_114_sp.html",
            "http://www.hairsalon.example/contents/hairstyle/stylist3/stylist3_style_59_sp.html",
    };

    // WebView
    private WebView webView;

    // トップページへ戻るボタン
    private ImageButton toTopButton;

    // アプリへ戻るボタン
    private ImageButton toAppButton;

    /**
     * Both buttons are routed here. The clicked view is compared by identity with the stored
     * buttons, and any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == toTopButton) {
            // Once pressed, the top button hides itself, and only onCreate shows it again, so it
            // stays hidden for the rest of this screen's life.
            toTopButton.setVisibility(View.INVISIBLE);
            webView.loadUrl("http://www.hairsalon.example/smp_html/index.html");
        }
        else if (v == toAppButton) {
            // Closes this screen. No WebView state is saved.
            this.finish();
        }
    }

    /**
     * The client is set before the first loadUrl so that the first page also gets the loading
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.WebView);
        toTopButton = findViewById(R.id.ToTopButton);
        toAppButton = findViewById(R.id.ToAppButton);

        // JavaScriptOn
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new LoadingClient(this));
        toTopButton.setOnClickListener(this);
        toAppButton.setOnClickListener(this);
        toTopButton.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        // A missing IsMens extra selects the men's list, and a missing Index selects the first
        // entry.
        boolean isMens = intent.getBooleanExtra("IsMens", true);
        int index = intent.getIntExtra("Index", 0);
        // Index must lie within the chosen array, or the lookup throws and the screen fails to
        // open. Example: IsMens false with Index 1 loads the second business entry.
        String url = isMens ? mensUrls[index] : bizUrls[index];
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
