// Stand-in for the skobbler maps SDK's SKPackageManager (com.skobbler.ngx.packages), not the SDK
// itself. Keeps the offline packages added with addOfflinePackage (a package is added when its
// .skm file is in the given folder) and lists them. The package files are served by the project's
// backend stand-in under www.server.example (pointed at this machine by stubs/hosts).
package com.skobbler.ngx.packages;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class SKPackageManager {

    private static final String PACKAGE_URL_BASE = "http://www.server.example/manage/data/skmaps/";

    private static SKPackageManager instance;

    private final Map<String, SKPackage> installed = new LinkedHashMap<String, SKPackage>();

    public static synchronized SKPackageManager getInstance() {
        if (instance == null) {
            instance = new SKPackageManager();
        }
        return instance;
    }

    /** The same files whether or not the premium server is asked for. */
    public SKPackageURLInfo getURLInfoForPackageWithCode(String code, boolean premium) {
        return new SKPackageURLInfo(PACKAGE_URL_BASE + code);
    }

    /** Registers the package whose files are named code.skm, code.txg, ... in folder. */
    public synchronized boolean addOfflinePackage(String folder, String code) {
        if (!new File(folder, code + ".skm").isFile()) {
            return false;
        }
        installed.put(code, new SKPackage(code, folder));
        return true;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        return installed.values().toArray(new SKPackage[0]);
    }
}
