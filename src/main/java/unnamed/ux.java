package unnamed;

/** A pair of values, of which the second is read back. */
public final class ux {
    public final Object e;

    public ux(Object first, Object second) {
        this.e = second;
    }
}
