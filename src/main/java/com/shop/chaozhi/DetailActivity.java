/*
 * Opens a url passed as an intent extra in a full-screen WebView with JavaScript, DOM storage and
 * the page's JS bridge turned on. show() puts the url into the intent, and onCreate reads it back.
 * Back walks the WebView's page history before leaving.
 */
package com.shop.chaozhi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.shop.chaozhi.view.BaseActivity;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

/**
 * Shows one web page with the page's JS bridge. Back steps back through the page history first,
 * then closes.
 */
public class DetailActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";
    /**
     * The name the page's JavaScript uses for the bridge, as in window.app.share(...).
     */
    private static final String JS_INTERFACE_NAME = "app";

    private WebView mWebView;

    static public void show(Context context, String url) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Starting an activity from a non-Activity context, such as the application, needs a new
        // task. An Activity context keeps the page in the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A missing or empty url closes the activity before any layout is set, which leaves
        // mWebView null; onBackPressed checks for that.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_detail);
        SystemBarManager.immersiveView(findViewById(R.id.detail_root));

        mWebView = findViewById(R.id.web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With a plain WebViewClient, links the page follows load in this WebView instead of a
        // browser, so canGoBack sees them.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new WebPageJsInterface(mWebView), JS_INTERFACE_NAME);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }

        super.onBackPressed();
    }
}
