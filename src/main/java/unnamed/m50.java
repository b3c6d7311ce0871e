package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** String splitting. */
public final class m50 {
    private m50() {}

    /** The parts of the text between any of the separators; empty parts are kept. */
    public static List<String> B(CharSequence text, String[] separators) {
        List<String> quoted = new ArrayList<>();
        for (String separator : separators) {
            quoted.add(Pattern.quote(separator));
        }
        return Arrays.asList(Pattern.compile(String.join("|", quoted)).split(text, -1));
    }
}
