/*
 * Closes a resource after a block, so that an error from the block stays the main one.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    private Closeables() {}

    /**
     * Closes after a block. When the block threw, a failure to close is added to that error
     * instead of hiding it.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        // With no earlier error, a failure to close propagates unchanged.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            // The close error is attached to cause as suppressed, and the method then returns
            // normally instead of throwing.
            cause.addSuppressed(e);
        }
    }
}
