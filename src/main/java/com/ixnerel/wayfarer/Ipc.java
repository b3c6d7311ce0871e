/*
 * Receives messages from the page through a JavaScript bridge method and passes each non-null one
 * to Rust.ipc, together with the web view's id and the client's current URL.
 */
package com.ixnerel.wayfarer;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient client;

    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.client.currentUrl, message);
        }

    }

    public Ipc(RustWebView webView, RustWebViewClient client) {
        super();
        this.webView = webView;
        this.client = client;
    }
}
