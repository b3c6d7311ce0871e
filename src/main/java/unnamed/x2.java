package unnamed;

import android.util.Log;

/** The app's log. */
public final class x2 {
    private x2() {}

    public static void h(String message) {
        Log.w("Wayfarer", message);
    }
}
