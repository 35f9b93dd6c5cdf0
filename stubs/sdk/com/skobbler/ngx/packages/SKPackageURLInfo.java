// Stand-in for the skobbler maps SDK's SKPackageURLInfo (com.skobbler.ngx.packages), not the SDK
// itself: the download URLs of an offline map package's four files.
package com.skobbler.ngx.packages;

public class SKPackageURLInfo {

    private final String base;

    SKPackageURLInfo(String base) {
        this.base = base;
    }

    public String getMapURL() {
        return base + ".skm";
    }

    public String getTexturesURL() {
        return base + ".txg";
    }

    public String getNgiFileURL() {
        return base + ".ngi";
    }

    public String getNgiDatFileURL() {
        return base + ".ngi.dat";
    }
}
