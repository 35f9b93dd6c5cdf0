// Stand-in for the skobbler maps SDK's SKSearchListener (com.skobbler.ngx.search), not the SDK itself.
package com.skobbler.ngx.search;

import java.util.List;

public interface SKSearchListener {

    void onReceivedSearchResults(List<SKSearchResult> results);
}
