/*
 * Tracks the URL of the page in the view: it holds the start URL until the first page starts, then
 * each page start overwrites it.
 */
package com.ixnerel.wayfarer;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the URL of the page showing, for the messages that page sends. */
public final class RustWebViewClient extends WebViewClient {
    /**
     * Volatile, so a URL written in onPageStarted on the UI thread is seen by readers on other
     * threads, such as JavaScript-interface calls, which Android runs off the UI thread.
     */
    public volatile String currentUrl;

    public RustWebViewClient(String startUrl) {
        this.currentUrl = startUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
    }
}
