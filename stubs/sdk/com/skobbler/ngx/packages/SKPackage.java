// Stand-in for the skobbler maps SDK's SKPackage (com.skobbler.ngx.packages), not the SDK itself:
// an installed offline map package, as SKPackageManager lists it.
package com.skobbler.ngx.packages;

public class SKPackage {

    private final String name;
    private final String folder;

    SKPackage(String name, String folder) {
        this.name = name;
        this.folder = folder;
    }

    /** The package code, e.g. the name of its .skm file without the extension. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " in " + folder;
    }
}
