// Stand-in for the skobbler maps SDK's SKAnnotationView (com.skobbler.ngx.map), not the SDK itself:
// holds the Android view an annotation is drawn with.
package com.skobbler.ngx.map;

import android.view.View;

public class SKAnnotationView {

    private View view;

    public void setView(View view) {
        this.view = view;
    }

    View getView() {
        return view;
    }
}
