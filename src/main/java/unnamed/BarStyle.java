/*
 * Holds a light and a dark scrim colour for one system bar and picks between them by a flag that
 * the caller passes.
 */
package unnamed;

/**
 * The colours behind one system bar, for a light and for a dark theme.
 */
public final class BarStyle {
    private final int lightScrim;
    private final int darkScrim;

    /** DEFAULT, the only mode, leaves the choice to the night flag that the strategy gets. */
    public BarStyle(int lightScrim, int darkScrim, BarMode mode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
    }

    /**
     * true gives darkScrim and false gives lightScrim; EdgeStrategyBase passes each bar's own dark
     * flag here.
     */
    public int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
