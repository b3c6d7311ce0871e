/*
 * Checks that FsPlugin.getFileDescriptor resolves an fd for asset, file and content URIs, and
 * rejects asset paths that are empty or would leave the cache. Each call runs on a real Invoke
 * whose resolved or rejected value is read afterwards. The fd number is checked against
 * /proc/self, so these tests need a Linux host. A shadow makes detaching hand out the shadow's fd
 * and closes every one of them after each test.
 */
package com.ixnerel.wayfarer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.plugin.Invoke;
import com.plugin.fs.FsPlugin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FsPluginTest.Detach.class)
public final class FsPluginTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a freshly launched
     * activity.
     */
    private final MainActivity activity = Apps.launch();

    @After
    public void closeDetached() throws Exception {
        // Runs after every test, even a failing one, so open fds don't pile up across tests.
        Detach.closeAll();
    }

    @Test
    public void assetIsCopiedToTheCacheAndOpenedFromThereAnewEachCall() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // directory.
        byte[] asset = Files.readAllBytes(Path.of("src/main/assets/index.html"));
        File copy = new File(activity.getCacheDir(), "_assets/index.html");

        // Mode "rw" opens the cached copy read-write, access mode 2.
        assertOpen(copy, 2, call("asset://localhost/index.html", "rw")); // O_RDWR
        // Overwrites the copy with zero bytes, four times the asset's length, so only a fresh copy
        // can bring the asset's contents back.
        Files.write(copy.toPath(), new byte[4 * asset.length]);
        // The read-only call copies the asset again before opening it: the file then reads back
        // equal to the asset, not to the zeros.
        assertOpen(copy, 0, call("asset://localhost/index.html", "r")); // O_RDONLY
        assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void assetPathsLeavingTheCacheOrEmptyAreRefusedAndNothingIsCopied() throws Exception {
        // A parent-directory step and an empty path are both rejected with the path in the
        // message; e.g. "invalid asset path: ../index.html".
        for (String path : new String[] {"../index.html", ""}) {
            Invoke invoke = invoke("asset://localhost/" + path, "r");
            assertEquals("invalid asset path: " + path, invoke.getRejected());
            assertNull(invoke.getResolved());
        }
        // Neither the cache's asset folder nor a file escaped to the cache root may exist, since
        // "../index.html" from the asset folder would land in the cache root.
        assertFalse(new File(activity.getCacheDir(), "_assets").exists());
        assertFalse(new File(activity.getCacheDir(), "index.html").exists());
    }

    @Test
    public void otherUrisGoThroughTheContentResolver() throws Exception {
        File file = new File(activity.getFilesDir(), "note.txt");
        // Created empty; only its path matters here.
        file.createNewFile();
        // A file URI yields an fd on that same file, opened read-write.
        assertOpen(file, 2, call(Uri.fromFile(file).toString(), "rw"));

        // Registers NoFile under the authority wayfarer.test; its openFile gives back no
        // descriptor.
        Robolectric.buildContentProvider(NoFile.class).create("wayfarer.test");
        // A missing descriptor still resolves, with the fd set to JSON null, rather than
        // rejecting.
        assertEquals(JSONObject.NULL, call("content://wayfarer.test/x", "r").get("fd"));
    }

    private Invoke invoke(String uri, String mode) throws Exception {
        // The Invoke is built from a JSON string holding uri and mode.
        Invoke invoke = new Invoke(new JSONObject().put("uri", uri).put("mode", mode).toString());
        new FsPlugin(activity).getFileDescriptor(invoke);
        return invoke;
    }

    private JSONObject call(String uri, String mode) throws Exception {
        // Null when the call rejected, as the refusal test asserts.
        return invoke(uri, mode).getResolved();
    }

    /** The resolved fd is open on the file with the access mode (flags & O_ACCMODE). */
    private static void assertOpen(File file, int access, JSONObject result) throws Exception {
        int fd = result.getInt("fd");
        // /proc/self/fd/N is a link to the open file; toRealPath resolves any symlink in the
        // expected path, so both sides compare as real paths.
        assertEquals(file.toPath().toRealPath(), Files.readSymbolicLink(Path.of("/proc/self/fd/" + fd)));
        // The second line of fdinfo reads "flags:" and then an octal number; substring(6) drops
        // the label.
        String flags = Files.readAllLines(Path.of("/proc/self/fdinfo/" + fd)).get(1);
        // & 3 keeps the access mode: 0 read-only, 1 write-only, 2 read-write; e.g. octal 0100002 &
        // 3 is 2.
        assertEquals(access, Integer.parseInt(flags.substring(6).trim(), 8) & 3);
    }

    /**
     * Robolectric keeps an opened file in its shadow and its detachFd fails on the JDK, so detaching
     * hands out the shadow's fd; the test closes them.
     */
    @Implements(ParcelFileDescriptor.class)
    public static final class Detach extends ShadowParcelFileDescriptor {
        private static final List<Detach> DETACHED = new ArrayList<>();

        @Implementation
        protected int detachFd() {
            // Recorded so closeAll can close it; until then the fd stays open and owned by the
            // shadow.
            DETACHED.add(this);
            return getFd();
        }

        static void closeAll() throws Exception {
            // The list is static and shared by every shadow, so it is cleared after closing and
            // the next test starts empty.
            for (Detach d : DETACHED) d.close();
            DETACHED.clear();
        }
    }

    /** A provider with no file to give. */
    public static final class NoFile extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returning null is the case under test: there is no file for any URI.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) { return null; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
