// Stand-in for the skobbler maps SDK's SKSearchStatus (com.skobbler.ngx.search), not the SDK itself.
package com.skobbler.ngx.search;

public enum SKSearchStatus {
    SK_SEARCH_NO_ERROR
}
