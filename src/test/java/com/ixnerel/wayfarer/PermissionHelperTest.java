/*
 * Checks PermissionHelper: hasPermission follows the permissions the manifest declares, and
 * allGranted needs every listed permission granted. An empty list counts as all granted, and
 * duplicates are allowed.
 */
package com.ixnerel.wayfarer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class PermissionHelperTest {
    private static final String INTERNET = "android.permission.INTERNET";
    private static final String CAMERA = "android.permission.CAMERA";

    @Test
    public void hasPermissionIsTrueOnlyForWhatTheManifestDeclares() {
        Application app = Apps.launch().getApplication();
        // The manifest declares this permission, so the answer is true; CAMERA is not declared, so
        // false.
        assertTrue(PermissionHelper.hasPermission(app, "android.permission.ACCESS_LOCAL_NETWORK"));
        assertFalse(PermissionHelper.hasPermission(app, CAMERA));
    }

    @Test
    public void allGrantedNeedsEveryPermissionGranted() {
        Application app = Apps.launch().getApplication();
        shadowOf(app).grantPermissions(INTERNET);
        shadowOf(app).denyPermissions(CAMERA);

        // Empty input gives true; INTERNET listed twice still gives true; one denied CAMERA
        // anywhere in the list gives false.
        assertTrue(PermissionHelper.allGranted(app, new String[0]));
        assertTrue(PermissionHelper.allGranted(app, new String[] {INTERNET, INTERNET}));
        assertFalse(PermissionHelper.allGranted(app, new String[] {INTERNET, CAMERA, INTERNET}));
    }
}
