package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset of the saved files. */
public final class aa {
    public static final Charset a = StandardCharsets.UTF_8;

    private aa() {}
}
