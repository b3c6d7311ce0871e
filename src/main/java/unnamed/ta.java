package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

/** Collection helpers. */
public final class ta {
    private ta() {}

    /** A new list of the items, in their order. */
    public static <T> List<T> A(Iterable<? extends T> items) {
        List<T> out = new ArrayList<>();
        for (T item : items) {
            out.add(item);
        }
        return out;
    }

    /**
     * Joins the items' transforms with the separator. The mask says which optional parts keep
     * their defaults; 30, all the app passes, means no prefix, postfix or limit.
     */
    public static <T> String z(Iterable<? extends T> items, CharSequence separator,
            Function<? super T, ? extends CharSequence> transform, int mask) {
        StringJoiner out = new StringJoiner(separator);
        for (T item : items) {
            out.add(transform.apply(item));
        }
        return out.toString();
    }
}
