package unnamed;

import com.ixnerel.wayfarer.Reminders;

import org.json.JSONObject;

import java.util.function.Function;

/** Turns one reminder line into its title. */
public final class r00 implements Function<JSONObject, CharSequence> {
    /** Kind 0, the only one the app uses: the line's title. */
    public r00(int kind) {}

    @Override
    public CharSequence apply(JSONObject line) {
        return Reminders.titleOf(line);
    }
}
