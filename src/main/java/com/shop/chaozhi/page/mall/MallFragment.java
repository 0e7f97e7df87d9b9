/*
 * Loads the site's mall page into a WebView once the tab's view is built, with JavaScript and DOM
 * storage on and the root padded for the system bar. The full url comes from
 * RetrofitUtils.getPageFullUrl applied to the mall path. onBackPressed returns true when it used
 * Back to step back in the page history, and false to let the host handle it.
 */
package com.shop.chaozhi.page.mall;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.shop.chaozhi.R;
import com.shop.chaozhi.api.RetrofitUtils;
import com.shop.chaozhi.view.BaseFragment;
import com.shop.chaozhi.view.systemBarTint.SystemBarManager;

/**
 * Mall tab: the site's mall page in a WebView. Back steps back through the page history first.
 */
public class MallFragment extends BaseFragment {
    private static final String MALL_PATH = "/mall";

    private WebView mWebView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_mall, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SystemBarManager.immersiveView(view.findViewById(R.id.mall_root));
        mWebView = view.findViewById(R.id.web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Followed links stay in this WebView, so they build the history that onBackPressed walks.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(RetrofitUtils.getPageFullUrl(MALL_PATH));
    }

    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
