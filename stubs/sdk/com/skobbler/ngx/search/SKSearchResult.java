// Stand-in for the skobbler maps SDK's SKSearchResult (com.skobbler.ngx.search), not the SDK itself.
// There is no map data here, so no search makes one.
package com.skobbler.ngx.search;

public class SKSearchResult {

    private final String name;

    SKSearchResult(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
