package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File reading. */
public final class gl {
    private gl() {}

    /** The whole file's bytes. */
    public static byte[] p(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
