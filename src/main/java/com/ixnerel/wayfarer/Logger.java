/*
 * Companion.a joins its group names with "/" through TextUtils.join and returns early when it is
 * given none.
 */
package com.ixnerel.wayfarer;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static void a(String... groups) {
            if (groups.length == 0) return;
            TextUtils.join("/", groups);
        }
    }
}
