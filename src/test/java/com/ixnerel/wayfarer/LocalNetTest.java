/*
 * Checks LocalNet as the activity drives it. A single network callback serves every activity: it
 * binds the process to an available network and pokes the page. It unbinds only when the bound
 * network is lost. The local-network permission counts only from SDK 37. Tests that fake SDK_INT
 * restore it after each test.
 */
package com.ixnerel.wayfarer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public final class LocalNetTest {
    private static final String LOCAL = "android.permission.ACCESS_LOCAL_NETWORK";
    /**
     * Read when the test instance is built, before any test changes it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is static, so without this restore a faked level would carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static NetworkCallback callback(ConnectivityManager cm) {
        // Fails unless exactly one callback is registered, so a second registration would show up
        // here.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    @Test
    public void wifiBindsTheProcessAndPokesThePageWithOneCallbackForAllActivities() {
        Apps.launch();
        // Built without Apps.launch, so the static state from the first launch stays and no second
        // callback is expected.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = second.getSystemService(ConnectivityManager.class);
        // ShadowNetwork.newInstance builds a Network from a net id; ids 1 and 2 only tell the
        // networks apart.
        Network wifi = ShadowNetwork.newInstance(1);

        callback(cm).onAvailable(wifi);
        // Idling runs any work posted to the main looper before the checks.
        shadowOf(getMainLooper()).idle();

        assertEquals(wifi, cm.getBoundNetworkForProcess());
        // The script calls the page's hook only when it is defined, and it lands on the second
        // activity's view, the one launched last.
        assertEquals("window.__wayfarerWifi && window.__wayfarerWifi()",
                shadowOf(Apps.webView(second)).getLastEvaluatedJavascript());
    }

    @Test
    public void losingTheBoundNetworkUnbindsButLosingAnOlderOneDoesNot() {
        ConnectivityManager cm = Apps.launch().getSystemService(ConnectivityManager.class);
        NetworkCallback callback = callback(cm);
        Network older = ShadowNetwork.newInstance(1);
        Network newer = ShadowNetwork.newInstance(2);
        callback.onAvailable(older);
        callback.onAvailable(newer);

        // Losing the older network while the newer one is bound leaves the newer one bound; only
        // losing the bound network clears the binding.
        callback.onLost(older);
        assertEquals(newer, cm.getBoundNetworkForProcess());
        callback.onLost(newer);
        assertNull(cm.getBoundNetworkForProcess());
    }

    @Test
    public void grantedBelow37AndFollowsTheGrantFrom37() {
        MainActivity activity = Apps.launch();
        // Denied, yet granted() is true, because below SDK 37 the permission is not consulted.
        shadowOf(activity.getApplication()).denyPermissions(LOCAL);
        assertTrue(LocalNet.granted());

        // From 37 on the answer follows the grant: false while denied, true once granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        assertFalse(LocalNet.granted());
        shadowOf(activity.getApplication()).grantPermissions(LOCAL);
        assertTrue(LocalNet.granted());
    }

    @Test
    public void askRequestsThePermissionFromTheActivityOnlyWhenMissing() {
        MainActivity activity = Apps.launch();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        shadowOf(activity.getApplication()).grantPermissions(LOCAL);
        // Already granted, so ask requests nothing.
        LocalNet.ask();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(LOCAL);
        // Denied, so ask requests exactly this one permission from the activity, with request code
        // 4781.
        LocalNet.ask();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4781, request.requestCode);
        assertArrayEquals(new String[] {LOCAL}, request.requestedPermissions);
    }
}
