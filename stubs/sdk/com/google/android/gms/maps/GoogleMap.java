// Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps), not the library itself.
// No map tiles here: the map keeps its markers and camera and its view draws the markers around the
// camera target (256 px per 360 degrees of longitude at zoom 0).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final MapView view;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    /** No animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.postInvalidate();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.postInvalidate();
    }

    private class MapView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, cameraZoom));
            double cos = Math.cos(Math.toRadians(cameraTarget.latitude));
            float radius = 8 * getResources().getDisplayMetrics().density;
            for (MarkerOptions marker : markers) {
                LatLng p = marker.getPosition();
                if (p == null) {
                    continue;
                }
                float x = (float) (getWidth() / 2.0 + (p.longitude - cameraTarget.longitude) / degreesPerPixel);
                float y = (float) (getHeight() / 2.0 - (p.latitude - cameraTarget.latitude) / (degreesPerPixel * cos));
                paint.setColor(Color.HSVToColor(new float[] {marker.getHue(), 1f, 1f}));
                canvas.drawCircle(x, y - radius, radius, paint);
            }
        }
    }
}
