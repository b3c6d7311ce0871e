package unnamed;

/**
 * The colours behind one system bar, for a light and for a dark theme.
 */
public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final BarMode mode;

    public BarStyle(int lightScrim, int darkScrim, BarMode mode) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.mode = mode;
    }

    public int scrim(boolean dark) {
        return dark ? darkScrim : lightScrim;
    }
}
