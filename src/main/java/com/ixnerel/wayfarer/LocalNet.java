/*
 * Tracks Wi-Fi networks, including ones without internet access, binds the whole process to the
 * last one reported as available and asks the attached page to resync through a script hook.
 * attach stores a weak activity reference and the application context and registers the network
 * callback once; attachWebView supplies the view that syncSoon uses. ask and granted handle a
 * local-network runtime permission and treat devices below API level 37 as already granted. All
 * state is static and volatile, and both the UI thread and the network callback read and write it.
 */
package com.ixnerel.wayfarer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class LocalNet {
    public static final LocalNet INSTANCE = new LocalNet();
    /**
     * Held weakly so that the singleton does not keep a finished activity alive.
     */
    private static volatile WeakReference<Activity> activity;
    private static volatile Context context;
    private static volatile boolean watching;
    static volatile Network wifi;
    private static volatile WeakReference<WebView> webView;
    private static final String PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK";
    /**
     * Request code for the permission request made by ask; the activity gets it back in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST = 4781;

    private LocalNet() {}

    public final void attach(Activity activity) {
        LocalNet.activity = new WeakReference<>(activity);
        context = activity.getApplicationContext();
        watchWifi(activity.getApplicationContext());
    }

    public final void attachWebView(WebView webView) {
        LocalNet.webView = new WeakReference<>(webView);
    }

    /**
     * Returns at once when the permission is already granted and does nothing when no live
     * activity is attached; runOnUiThread lets callers on any thread use it.
     */
    public static final void ask() {
        if (granted()) {
            return;
        }

        WeakReference<Activity> ref = activity;
        if (ref != null) {
            Activity current = ref.get();
            if (current != null) {
                current.runOnUiThread(() -> {
                    current.requestPermissions(new String[] { PERMISSION }, REQUEST);
                });
            }
        }
    }

    public static final boolean granted() {
        if (Build.VERSION.SDK_INT < 37) {
            return true;
        } else {
            Context ctx = context;
            // Before attach runs, context is null, so on API 37 and above the permission reads as
            // not granted.
            if (ctx == null) {
                return false;
            } else {
                return ctx.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    final void syncSoon() {
        // Does nothing until attachWebView has run, or once the view has been collected.
        WeakReference<WebView> ref = webView;
        if (ref != null) {
            WebView view = ref.get();
            if (view == null) {
                return;
            }

            // post moves the call onto the view's UI thread, where evaluateJavascript has to run;
            // the network callback calls this method from another thread.
            view.post(() -> {
                // The && guard turns this into a no-op when the page has not defined the hook.
                view.evaluateJavascript("window.__wayfarerWifi && window.__wayfarerWifi()", null);
            });
        }
    }

    private final void watchWifi(Context ctx) {
        // Stops a second callback from being registered when attach runs again, for example after
        // the activity is recreated.
        if (watching) {
            return;
        }

        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm != null) {
            // Wi-Fi networks, including ones without internet access.
            NetworkRequest request = (new NetworkRequest.Builder())
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            try {
                cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public final void onAvailable(Network n) {
                        LocalNet.wifi = n;
                        // Each newly available Wi-Fi network replaces the previous binding, so
                        // when two appear, the one reported last wins.
                        cm.bindProcessToNetwork(n);
                        INSTANCE.syncSoon();
                    }

                    @Override
                    public final void onLost(Network n) {
                        // Only the network held in wifi is cleared; losing any other network
                        // leaves the binding as it is.
                        if (Objects.equals(LocalNet.wifi, n)) {
                            LocalNet.wifi = null;
                            cm.bindProcessToNetwork(null);
                        }
                    }
                });
                // Set only after registration succeeds, so a failed attempt is tried again on the
                // next attach.
                watching = true;
            } catch (RuntimeException e) {
            }
        }
    }
}
