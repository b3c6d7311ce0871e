/*
 * Asks whether this process holds a permission.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

public final class Checks {
    private Checks() {}

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED for this process. */
    public static int checkPermission(Context context, String permission) {
        // Passes this process's own pid and uid, so the answer is for this app and not for a
        // caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
