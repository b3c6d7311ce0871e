package com.ixnerel.wayfarer;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps b, the URL of the page showing, for the messages that page sends. */
public final class RustWebViewClient extends WebViewClient {
    public volatile String b;

    public RustWebViewClient(String startUrl) {
        this.b = startUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        b = url;
    }
}
