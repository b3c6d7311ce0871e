package com.plugin.fs;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import unnamed.Closeables;
import unnamed.Strings;

@TauriPlugin
public final class FsPlugin extends Plugin {
    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void getFileDescriptor(Invoke invoke) throws IOException, IllegalAccessException,
            InvocationTargetException {
        GetFileDescriptorArgs args = invoke.parseArgs(GetFileDescriptorArgs.class);

        JSObject result = new JSObject();

        if (Strings.startsWith(args.getUri(), "asset://localhost/")) {
            String assetPath = args.getUri().substring("asset://localhost/".length());
            File assetsCacheDir = new File(activity.getCacheDir(), "_assets");

            File outFile = new File(assetsCacheDir, assetPath);
            // Canonical paths resolve .. segments, so ../x becomes <cache>/x, which lacks the
            // prefix and is rejected; the trailing separator also stops a sibling such as
            // _assets2, or the folder itself, from matching.
            String canonicalOutPath = outFile.getCanonicalPath();

            // Reject paths that would leave the asset cache directory.
            if (!canonicalOutPath.startsWith(assetsCacheDir.getCanonicalPath() + File.separator)) {
                invoke.reject("invalid asset path: " + assetPath);
                return;
            }

            File outDir = outFile.getParentFile();
            // Creates the nested folders needed by asset paths that contain subdirectories.
            if (outDir != null) outDir.mkdirs();

            // Copy the asset into the cache so it can be opened as a file.
            InputStream assetStream = activity.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
            Throwable inputError = null;

            try {
                // false truncates the file, so each call overwrites any earlier copy.
                FileOutputStream fileOutputStream = new FileOutputStream(outFile, false);
                Throwable outputError = null;

                try {
                    byte[] buffer = new byte[1024];

                    int bytesRead;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((bytesRead = assetStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                } catch (Throwable e) {
                    outputError = e;
                    throw e;
                } finally {
                    Closeables.closeFinally(fileOutputStream, outputError);
                }
            } catch (Throwable e) {
                inputError = e;
                throw e;
            } finally {
                Closeables.closeFinally(assetStream, inputError);
            }

            // parseMode turns strings such as r, w or rw into mode flags and throws on a string it
            // does not recognise.
            ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(outFile,
                    ParcelFileDescriptor.parseMode(args.getMode()));
            // detachFd hands ownership of the number to the result, and the ParcelFileDescriptor
            // no longer closes it.
            result.put("fd", parcelFileDescriptor.detachFd());

            invoke.resolve(result);
            return;
        }

        // openAssetFileDescriptor can return null; fd is then null in the result instead of the
        // call being rejected.
        AssetFileDescriptor assetFileDescriptor = activity.getContentResolver()
                .openAssetFileDescriptor(Uri.parse(args.getUri()), args.getMode());
        ParcelFileDescriptor parcelFileDescriptor =
                assetFileDescriptor == null ? null : assetFileDescriptor.getParcelFileDescriptor();
        result.put("fd",
                parcelFileDescriptor == null ? null : parcelFileDescriptor.detachFd());

        invoke.resolve(result);
    }
}
