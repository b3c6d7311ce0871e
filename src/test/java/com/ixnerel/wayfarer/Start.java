/*
 * Builds MainActivity through Robolectric's full setup cycle from a launcher intent, then prints
 * the URL its web view last loaded, so a run shows the app coming up.
 */
package com.ixnerel.wayfarer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone does: the keystore is there, and the launcher intent brings up
 * MainActivity. Its name matches no test pattern, so only README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() {
        // The provider goes in before the activity is built, so the activity finds the keystore as
        // it would on a phone; install also empties any store left by an earlier run.
        AndroidKeyStoreProvider.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The web view is taken to be the first child of the content frame, so any other view
        // there fails the cast.
        WebView view = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Wayfarer started: " + activity.getClass().getSimpleName()
                + " shows its web view, which loaded " + shadowOf(view).getLastLoadedUrl());
    }
}
