package unnamed;

/** The app's log. */
public final class x2 {
    private x2() {}

    public static void h(String message) {
        Helpers.showWarning(message);
    }
}
