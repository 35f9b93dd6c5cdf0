// Stand-in for the skobbler maps SDK's SKMapViewHolder (com.skobbler.ngx.map), not the SDK itself:
// a View that can sit in a layout and holds the map view and its callout. Its surface listener
// gets onSurfaceCreated (on the main thread) once the holder is attached to a window and has a
// listener, whichever comes last, and again on each resume after a pause, and the map is set up:
// as the SDK's GL set-up outlasts a screen's own start-up work, the set-up waits here for the
// background tasks already queued on AsyncTask's serial executor.
package com.skobbler.ngx.map;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skobbler.ngx.SKCoordinate;

public class SKMapViewHolder extends FrameLayout {

    private final SKMapSurfaceView mapSurfaceView;
    private final SKCalloutView calloutView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable surfaceCheck = new Runnable() {
        @Override
        public void run() {
            sendSurfaceCreated();
        }
    };

    private SKMapSurfaceListener mapSurfaceListener;
    private boolean attached;
    private boolean surfaceCreatedSent;
    private boolean paused;

    public SKMapViewHolder(Context context) {
        this(context, null);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SKMapViewHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mapSurfaceView = new SKMapSurfaceView(context, this);
        addView(mapSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        calloutView = new SKCalloutView(context, this);
        calloutView.setVisibility(GONE);
        addView(calloutView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mapSurfaceView;
    }

    public SKCalloutView getCalloutView() {
        return calloutView;
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        mapSurfaceListener = listener;
        mainHandler.post(surfaceCheck);
    }

    SKMapSurfaceListener getMapSurfaceListener() {
        return mapSurfaceListener;
    }

    /** Back from a pause, the surface is reported again, as the SDK's view recreates it. */
    public void onResume() {
        if (paused) {
            surfaceCreatedSent = false;
            mainHandler.post(surfaceCheck);
        }
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        mainHandler.post(surfaceCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    private void sendSurfaceCreated() {
        if (attached && mapSurfaceListener != null && !surfaceCreatedSent) {
            surfaceCreatedSent = true;
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mapSurfaceListener.onSurfaceCreated(SKMapViewHolder.this);
                        }
                    });
                }
            });
        }
    }

    /** The map's centre or zoom changed: the callout follows its place. */
    void mapChanged() {
        if (calloutView.getVisibility() == VISIBLE) {
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        SKCoordinate location = calloutView.getLocation();
        if (location != null && calloutView.getVisibility() != GONE) {
            SKScreenPoint point = mapSurfaceView.coordinateToPoint(location);
            int width = calloutView.getMeasuredWidth();
            int height = calloutView.getMeasuredHeight();
            int x = Math.round(point.getX() - width / 2f);
            int y = Math.round(point.getY() - height - calloutView.getVerticalOffset());
            calloutView.layout(x, y, x + width, y + height);
        }
    }
}
