package unnamed;

import java.util.Collections;
import java.util.List;

/** Shared empty values. */
public final class mg {
    /** An empty list, for any element type. */
    @SuppressWarnings("rawtypes")
    public static final List d = Collections.emptyList();

    private mg() {}
}
