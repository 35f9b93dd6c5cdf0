// Stand-in for the skobbler maps SDK's SKCalloutView (com.skobbler.ngx.map), not the SDK itself:
// the popup of a map view. It shows the custom view it is given above a place on the map, raised
// by the vertical offset; the holder lays it out there.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

public class SKCalloutView extends FrameLayout {

    private final SKMapViewHolder holder;
    private SKCoordinate location;
    private float verticalOffset;

    SKCalloutView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
    }

    public void setCustomView(View view) {
        removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view);
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    float getVerticalOffset() {
        return verticalOffset;
    }

    SKCoordinate getLocation() {
        return location;
    }

    /** No animation here: the callout is shown at once. */
    public void showAtLocation(SKCoordinate location, boolean animated) {
        this.location = location;
        setVisibility(VISIBLE);
        holder.requestLayout();
    }
}
