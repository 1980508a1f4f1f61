/*
 * Shows a cancelable loading dialog over a WebActivity from the start of each page load until the
 * page finishes or fails, and keeps link navigation inside the same WebView. At most one dialog is
 * held at a time: showLoading keeps a dialog that is still showing, and hideLoading dismisses and
 * forgets it, so the next page start builds a new one.
 */
package com.lanmevex.menshair;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Webサーバーロード中の画面表示
// 遷移ごとに遷移先をロードする。
public class LoadingClient extends WebViewClient {

    // 親アクティビティ
    private WebActivity activity;

    // ローディングダイアログ
    private ProgressDialog loadingDialog;

    public LoadingClient(WebActivity activity) {
        this.activity = activity;
    }

    private void showLoading() {
        // A dialog the user cancelled is no longer showing, so a new one replaces it.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(AppState.getStringById(R.string.loading_lczd));
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 遷移先URLを同じビューで読み込む。
        view.loadUrl(url);
        // Returning true tells the WebView the navigation was handled here, after the load was
        // started in the same view.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // ページロード開始時にロード中を表示する。
        showLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // ページロード終了時にロード中を解除する。
        hideLoading();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        hideLoading();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        hideLoading();
    }



}
