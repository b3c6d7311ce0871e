/*
 * A single mode whose isNight reads the night bits of the current resource configuration.
 */
package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * How a system bar picks between its light and dark look.
 */
public enum BarMode {
    /** Follows the night mode of the configuration. */
    DEFAULT;

    public boolean isNight(Resources resources) {
        // The mask keeps only the night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // give false.
        int night = resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }
}
