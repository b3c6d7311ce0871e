/*
 * Two ARGB constants: a mostly opaque white with alpha 0xe6, and a half-transparent dark grey with
 * alpha 0x80.
 */
package unnamed;

import android.graphics.Color;

/**
 * Translucent navigation-bar scrims, so the bar's buttons stay readable over the page.
 */
public final class Colors {
    public static final int LIGHT = Color.argb(0xe6, 0xff, 0xff, 0xff);
    public static final int DARK = Color.argb(0x80, 0x1b, 0x1b, 0x1b);

    private Colors() {}
}
