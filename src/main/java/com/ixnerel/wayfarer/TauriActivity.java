/*
 * Builds the single web view at creation: a RustWebView with id "main", a client that tracks its
 * URL, JavaScript turned on and an Ipc object bound to the same view and client under "ipc". It
 * then shows the view and loads the bundled start page. Back presses go to a BackDispatcher, whose
 * fallback is the plain Activity back.
 */
package com.ixnerel.wayfarer;

import android.app.Activity;
import android.os.Bundle;

import unnamed.BackDispatcher;

/**
 * The web view shell: the page fills the activity, and its messages go to the native core through
 * the "ipc" interface.
 */
public abstract class TauriActivity extends Activity {
    /** The start page, which the app ships as an asset. */
    static final String START_URL = "file:///android_asset/index.html";

    /**
     * super::onBackPressed binds to Activity's own back, so the fallback never re-enters this
     * class's override and cannot loop through the dispatcher.
     */
    private final BackDispatcher backDispatcher = new BackDispatcher(super::onBackPressed);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RustWebView view = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient(START_URL);
        view.setWebViewClient(client);
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new Ipc(view, client), "ipc");
        onWebViewCreate(view);
        setContentView(view);
        view.loadUrl(START_URL);
    }

    /** Called once the view exists, before it is shown and the start page loads. */
    public void onWebViewCreate(RustWebView view) {}

    public BackDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        // Every back press goes to the dispatcher, which runs the newest enabled callback, or the
        // Activity back when no callback is enabled.
        backDispatcher.onBackPressed();
    }
}
