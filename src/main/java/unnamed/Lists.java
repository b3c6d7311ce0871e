/*
 * Wraps an array in a fixed-size list backed by that same array, so writes through either one show
 * in both.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    private Lists() {}

    public static <T> List<T> fromArray(T[] items) {
        return Arrays.asList(items);
    }
}
