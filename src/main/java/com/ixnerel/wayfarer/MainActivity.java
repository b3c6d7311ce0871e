package com.ixnerel.wayfarer;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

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

    /**
     * Edge-to-edge window setup runs before super.onCreate, and the components attach after it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        BarStyle statusStyle = new BarStyle(0, 0, BarMode.DEFAULT);
        int lightColor = Colors.LIGHT;
        int darkColor = Colors.DARK;
        BarStyle navStyle = new BarStyle(lightColor, darkColor, BarMode.DEFAULT);

        View decorView = getWindow().getDecorView();

        BarMode mode = BarMode.DEFAULT;

        Resources resources = decorView.getResources();
        boolean isStatusSystemInDarkTheme = (Boolean) mode.isNight(resources);

        resources = decorView.getResources();
        boolean isNavigationSystemInDarkTheme = (Boolean) mode.isNight(resources);

        EdgeStrategy strategy;
        // The newest matching window strategy is picked by API level, falling back to a base one
        // below 26.
        if (Build.VERSION.SDK_INT >= 30) {
            strategy = new EdgeStrategy30();
        } else if (Build.VERSION.SDK_INT >= 29) {
            strategy = new EdgeStrategy29();
        } else if (Build.VERSION.SDK_INT >= 28) {
            strategy = new EdgeStrategy28();
        } else if (Build.VERSION.SDK_INT >= 26) {
            strategy = new EdgeStrategy26();
        } else {
            strategy = new EdgeStrategyBase();
        }

        Window window = getWindow();
        strategy.enable(statusStyle, navStyle, window, decorView, isStatusSystemInDarkTheme, isNavigationSystemInDarkTheme);

        window = getWindow();
        strategy.configure(window);

        super.onCreate(savedInstanceState);
        LocalNet.INSTANCE.attach(this);
        Reminders.INSTANCE.attach(this);
        // The launching intent is handled here and later ones in onNewIntent, both through opened.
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
        // Every permission result goes to Reminders with its request code, whichever part asked.
        Reminders.INSTANCE.answered(requestCode);
    }

    @Override
    public final void onWebViewCreate(final RustWebView view) {
        LocalNet.INSTANCE.attachWebView(view);
        // Back presses go to the page first; it reports whether it handled them.
        BackCallback b = new BackCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Returns true only when the page hook exists and reports it handled the press. A
                // thrown error counts as not handled.
                String script = "(function(){try{return !!(window.__wayfarerBack && window.__wayfarerBack());}catch(e){return false;}})()";
                JsResultHandler handler = new JsResultHandler(this, MainActivity.this);
                // The result arrives later, so the handler makes the decision once the script
                // returns.
                view.evaluateJavascript(script, handler);
            }
        };
        // Registered with this activity as owner, so it is dropped when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, b);
    }

    public static final int K = 0;
}
