// Stand-in for the skobbler maps SDK's SKNearbySearchSettings (com.skobbler.ngx.search), not the SDK
// itself: what a nearby search asks for, kept as given.
package com.skobbler.ngx.search;

import com.skobbler.ngx.SKCoordinate;

public class SKNearbySearchSettings {

    public enum SKSearchType {
        POIS
    }

    public enum SKSearchResultSortType {
        PROXIMITY_SORT
    }

    private SKCoordinate location;
    private short radius;
    private int searchResultsNumber;
    private String searchTerm;
    private SKSearchManager.SKSearchMode searchMode;
    private SKSearchType searchType;
    private SKSearchResultSortType searchResultSortType;
    private int[] searchCategories;

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setRadius(short radius) {
        this.radius = radius;
    }

    public void setSearchResultsNumber(int searchResultsNumber) {
        this.searchResultsNumber = searchResultsNumber;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setSearchMode(SKSearchManager.SKSearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public void setSearchType(SKSearchType searchType) {
        this.searchType = searchType;
    }

    public void setSearchResultSortType(SKSearchResultSortType searchResultSortType) {
        this.searchResultSortType = searchResultSortType;
    }

    public void setSearchCategories(int[] searchCategories) {
        this.searchCategories = searchCategories;
    }
}
