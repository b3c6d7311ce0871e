package com.ixnerel.wayfarer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    @Test
    public void launchShowsThePageWithItsIpcAndWatchesWifi() {
        MainActivity activity = Apps.launch();

        RustWebView view = Apps.webView(activity);
        assertEquals("main", view.getId_2());
        assertTrue(shadowOf(view).getJavascriptInterface("ipc") instanceof Ipc);
        assertEquals(TauriActivity.START_URL, shadowOf(view).getLastLoadedUrl());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }
}
