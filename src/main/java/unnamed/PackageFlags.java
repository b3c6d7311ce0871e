/*
 * Builds the PackageInfoFlags form of GET_PERMISSIONS, the long-flags type that PackageManager
 * calls take from API 33.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
    private PackageFlags() {}

    /** The package-info flags that ask for the requested permissions, on API 33 and up. */
    public static PackageManager.PackageInfoFlags permissions() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
