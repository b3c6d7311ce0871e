/*
 * Starts MainActivity through Robolectric's full lifecycle after resetting the static fields of
 * LocalNet and Reminders, and finds the web view in the started activity.
 */
package com.ixnerel.wayfarer;

import android.content.Intent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the app as a fresh process would find it. Robolectric keeps static fields from one
 * test to the next, so the process-wide state is cleared first, and the keystore put in place.
 */
final class Apps {
    private Apps() {}

    static MainActivity launch() {
        // The default is a plain launcher start with no extras, so nothing is handed to the page
        // to open.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static MainActivity launch(Intent intent) {
        AndroidKeyStoreProvider.install();
        // The fields are named as strings, so a renamed field fails here at run time and not at
        // compile time.
        ReflectionHelpers.setStaticField(LocalNet.class, "watching", false);
        ReflectionHelpers.setStaticField(LocalNet.class, "wifi", null);
        ReflectionHelpers.setStaticField(Reminders.class, "context", null);
        ReflectionHelpers.setStaticField(Reminders.class, "activity", null);
        ReflectionHelpers.setStaticField(Reminders.class, "askedAt", 0L);
        // An empty string, not null, is the reset value for the pending open target.
        ReflectionHelpers.setStaticField(Reminders.class, "pendingOpen", "");
        // setup runs create, start, resume and the rest, so by the time it returns onCreate has
        // built the web view and loaded the start page.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static RustWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view is the first child of the content frame, where setContentView puts it.
        return (RustWebView) content.getChildAt(0);
    }
}
