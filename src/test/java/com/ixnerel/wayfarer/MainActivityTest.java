/*
 * Checks MainActivity after launch: the web view's id, its ipc interface and start URL, and a
 * single network callback. It also covers back presses handed to the page, page messages logged
 * with the view id and URL, and edge-to-edge bars with the day or night scrim and content padded
 * by the bars.
 */
package com.ixnerel.wayfarer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Colors;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    @Test
    public void launchShowsThePageWithItsIpcAndWatchesWifi() {
        MainActivity activity = Apps.launch();

        RustWebView view = Apps.webView(activity);
        assertEquals("main", view.getWebViewId());
        assertTrue(shadowOf(view).getJavascriptInterface("ipc") instanceof Ipc);
        assertEquals(TauriActivity.START_URL, shadowOf(view).getLastLoadedUrl());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Only one callback, since Apps resets LocalNet's static state before each launch.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void backAsksThePageAndGoesOnUnlessItHandledIt() {
        MainActivity activity = Apps.launch();
        RustWebView view = Apps.webView(activity);

        activity.onBackPressed();
        // The first back press evaluates a script naming window.__wayfarerBack and waits for its
        // result.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.__wayfarerBack"));
        // Answering true means the page handled the back press, so the activity stays.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Any other answer lets the default back run, which finishes the activity.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMessagesReachTheCoreWithTheViewAndItsUrl() {
        RustWebView view = Apps.webView(Apps.launch());
        Ipc ipc = (Ipc) shadowOf(view).getJavascriptInterface("ipc");
        // Cleared so only the messages posted here are counted.
        ShadowLog.clear();

        ipc.postMessage("{\"cmd\":\"ping\"}");
        // A null message adds no log line; only the ping is logged.
        ipc.postMessage(null);

        assertEquals(1, ShadowLog.getLogsForTag("Rust").size());
        // The log line is the view id, the current URL and the raw message, separated by spaces;
        // the URL is still the start URL because no other page has started.
        assertEquals("main " + TauriActivity.START_URL + " {\"cmd\":\"ping\"}",
                ShadowLog.getLogsForTag("Rust").get(0).msg);
    }

    @Test
    public void windowIsEdgeToEdgeWithTheDayScrimAndTheContentPaddedByTheBars() {
        MainActivity activity = Apps.launch();
        Window window = activity.getWindow();
        // Read by reflection from a private field, since Window offers no getter for it.
        assertFalse(ReflectionHelpers.<Boolean>getField(window, "mDecorFitsSystemWindows"));
        assertEquals(Colors.LIGHT, window.getNavigationBarColor());
        // On the light theme the status bar is fully transparent (0) while the navigation bar
        // takes the light scrim.
        assertEquals(0, window.getStatusBarColor());

        View content = activity.findViewById(android.R.id.content);
        // Insets of 24 at the top and 48 at the bottom come back as padding of the same sizes
        // through the content's insets listener.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightTakesTheDarkScrim() {
        assertEquals(Colors.DARK, Apps.launch().getWindow().getNavigationBarColor());
    }
}
