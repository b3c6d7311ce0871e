/*
 * hasPermission checks whether the app's manifest requests a permission, not whether it has been
 * granted; allGranted checks the runtime grant of each listed permission.
 */
package com.ixnerel.wayfarer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.Checks;
import unnamed.Lists;
import unnamed.PackageFlags;

public final class PermissionHelper {
    public static boolean hasPermission(Context context, String permissionName) {
        String[] perms = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo;
            // From TIRAMISU on, the lookup uses the flags overload built by PackageFlags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageFlags.permissions());
            } else {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            }
            if (packageInfo != null) {
                perms = packageInfo.requestedPermissions;
            }
        } catch (Exception x) {}
        if (perms != null && perms.length != 0) {
            return Lists.fromArray(perms).contains(permissionName);
        }
        return false;
    }

    public static boolean allGranted(Context context, String[] perms) {
        // An empty array returns true; the first permission that is not granted ends the loop with
        // false.
        for (String perm : perms) {
            if (Checks.checkPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }
}
