// Stand-in for the skobbler maps SDK's SKPrepareMapTextureThread (com.skobbler.ngx), not the SDK itself.
// Prepares the map resource folder it is given: creates it and unpacks the named asset zip into it
// when the app bundles that asset, then reports to the listener on the main thread.
package com.skobbler.ngx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SKPrepareMapTextureThread extends Thread {

    private final Context context;
    private final String mapResDirectory;
    private final String assetZip;
    private final SKPrepareMapTextureListener listener;

    public SKPrepareMapTextureThread(Context context, String mapResDirectory, String assetZip,
                                     SKPrepareMapTextureListener listener) {
        this.context = context;
        this.mapResDirectory = mapResDirectory;
        this.assetZip = assetZip;
        this.listener = listener;
    }

    @Override
    public void run() {
        File dir = new File(mapResDirectory);
        dir.mkdirs();
        try {
            unpackAsset(dir);
        } catch (IOException e) {
            Log.w("SKPrepareMapTexture", "no map resources unpacked from asset " + assetZip + ": " + e);
        }
        final boolean prepared = dir.isDirectory();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapTexturesPrepared(prepared);
            }
        });
    }

    private void unpackAsset(File dir) throws IOException {
        InputStream in = context.getAssets().open(assetZip);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
