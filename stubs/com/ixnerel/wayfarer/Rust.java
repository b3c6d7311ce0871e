package com.ixnerel.wayfarer;

import android.util.Log;

/**
 * Stand-in for the native core, which is written in Rust and not part of this repository. It
 * only logs what the page sent.
 */
public final class Rust {
    private Rust() {}

    public static void ipc(String webViewId, String url, String message) {
        Log.i("Rust", webViewId + " " + url + " " + message);
    }
}
