package unnamed;

/** A pair of values. */
public final class ux {
    public final Object d;
    public final Object e;

    public ux(Object first, Object second) {
        this.d = first;
        this.e = second;
    }
}
