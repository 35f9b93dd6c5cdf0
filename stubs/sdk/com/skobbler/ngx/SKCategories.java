// Stand-in for the skobbler maps SDK's SKCategories (com.skobbler.ngx), not the SDK itself: only the
// two main POI categories the tree names.
package com.skobbler.ngx;

public class SKCategories {

    public enum SKPOIMainCategory {
        SKPOI_MAIN_CATEGORY_ACCOMODATION(5),
        SKPOI_MAIN_CATEGORY_SERVICES(6);

        private final int value;

        SKPOIMainCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
