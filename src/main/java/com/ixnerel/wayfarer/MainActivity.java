/*
 * Styles the system bars edge to edge before the activity's normal setup, then connects the
 * activity to LocalNet and Reminders. The launch intent and any later intent from onNewIntent both
 * go to Reminders.opened, and every permission result goes to Reminders.answered. Once the web
 * view exists it is handed to LocalNet, and back presses are offered first to a script hook in the
 * page.
 */
package com.ixnerel.wayfarer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import unnamed.BackCallback;
import unnamed.BarMode;
import unnamed.BarStyle;
import unnamed.Colors;
import unnamed.EdgeStrategy;
import unnamed.EdgeStrategy26;
import unnamed.EdgeStrategy28;
import unnamed.EdgeStrategy29;
import unnamed.EdgeStrategy30;
import unnamed.EdgeStrategyBase;
import unnamed.Helpers;
import unnamed.JsResultHandler;
import unnamed.ViewHelper;

public final class MainActivity extends TauriActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        BarStyle statusStyle = new BarStyle(0, 0, BarMode.DEFAULT);
        BarStyle navStyle = new BarStyle(Colors.LIGHT, Colors.DARK, BarMode.DEFAULT);

        View decorView = getWindow().getDecorView();

        BarMode mode = BarMode.DEFAULT;

        // Both flags come from the same DEFAULT mode and the same resources, so the status and
        // navigation bars always agree on night mode.
        boolean isStatusSystemInDarkTheme = mode.isNight(decorView.getResources());

        boolean isNavigationSystemInDarkTheme = mode.isNight(decorView.getResources());

        EdgeStrategy strategy;
        // Picks the newest strategy the device supports; e.g. API 29 gets EdgeStrategy29, and API
        // 25 falls through to EdgeStrategyBase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            strategy = new EdgeStrategy30();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            strategy = new EdgeStrategy29();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            strategy = new EdgeStrategy28();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            strategy = new EdgeStrategy26();
        } else {
            strategy = new EdgeStrategyBase();
        }

        strategy.enable(statusStyle, navStyle, getWindow(), decorView, isStatusSystemInDarkTheme, isNavigationSystemInDarkTheme);

        strategy.configure(getWindow());

        super.onCreate(savedInstanceState);
        // attach also registers the Wi-Fi callback, at most once per process, and gives LocalNet
        // the context that granted reads.
        LocalNet.INSTANCE.attach(this);
        Reminders.INSTANCE.attach(this);
        Reminders.INSTANCE.opened(this.getIntent());

        View content = findViewById(android.R.id.content);
        ViewHelper.setOnApplyWindowInsetsListener(content, new Helpers(13));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Reminders.INSTANCE.opened(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards only the request code, whichever request this result answers, including
        // LocalNet's permission request.
        Reminders.INSTANCE.answered(requestCode);
    }

    @Override
    public final void onWebViewCreate(final RustWebView view) {
        LocalNet.INSTANCE.attachWebView(view);
        // Back presses go to the page first; it reports whether it handled them.
        BackCallback callback = new BackCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // !! turns the hook's return value into a boolean, and a missing hook or a thrown
                // error gives false, so the script always yields true or false.
                String script = "(function(){try{return !!(window.__wayfarerBack && window.__wayfarerBack());}catch(e){return false;}})()";
                JsResultHandler handler = new JsResultHandler(this, MainActivity.this);
                // The answer arrives later in the handler, which receives this callback and the
                // activity.
                view.evaluateJavascript(script, handler);
            }
        };
        // Registering with the activity as lifecycle owner ties the callback to the activity's
        // lifecycle.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public static final int K = 0;
}
