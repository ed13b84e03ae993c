// Host part (test scope), stands for an APK built with other files under assets/: a ContextWrapper
// whose AssetManager reads a zip made from the given name -> content pairs, so a test can choose
// what assets/ holds without changing the app's own.
package com.qihoo.magic.host;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AssetContext extends ContextWrapper {
    private final AssetManager assets;

    /** files: name, content, name, content, ... */
    public AssetContext(Context base, String... files) throws IOException {
        super(base);
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i + 1 < files.length; i += 2) {
                out.putNextEntry(new ZipEntry("assets/" + files[i]));
                out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        assets = new AssetManager();
        assets.addAssetPath(zip.getPath());
    }

    /**
     * Unlike ContextWrapper, which returns the base context's getAssets, this returns the
     * zip-backed manager built above.
     */
    @Override
    public AssetManager getAssets() {
        return assets;
    }
}
