/*
 * A WebView that carries a fixed string id from construction; TauriActivity creates it with
 * "main", and the tests read the id back through getWebViewId.
 */
package com.ixnerel.wayfarer;

import android.content.Context;
import android.webkit.WebView;

/** The page's web view, known to the native core by its id. */
public final class RustWebView extends WebView {
    private final String id;

    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
    }

    public String getWebViewId() {
        return id;
    }
}
