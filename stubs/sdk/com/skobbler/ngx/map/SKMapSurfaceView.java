// Stand-in for the skobbler maps SDK's SKMapSurfaceView (com.skobbler.ngx.map), not the SDK itself.
// No map data is rendered: the view keeps what it is given (centre, zoom, annotations by id, the
// current position) and answers from it. Screen points map to coordinates linearly around the
// centre at the zoom (256 px per 360 degrees of longitude at zoom 0, latitude scaled by the cosine
// of the centre's latitude). Annotation views are drawn at their places; taps, double taps and
// long presses go to the holder's SKMapSurfaceListener with their SKScreenPoint, a tap on a pin as
// onAnnotationSelected.
package com.skobbler.ngx.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.positioner.SKPosition;
import com.skobbler.ngx.positioner.SKPositionerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SKMapSurfaceView extends View {

    private static final float MAX_ZOOM = 19f;

    private final SKMapViewHolder holder;
    private final SKMapSettings mapSettings = new SKMapSettings();
    private final LinkedHashMap<Integer, SKAnnotation> annotations = new LinkedHashMap<Integer, SKAnnotation>();
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SKCoordinate center = new SKCoordinate(0, 0);
    private float zoom;
    private float heading;
    private float bearing;

    SKMapSurfaceView(Context context, SKMapViewHolder holder) {
        super(context);
        this.holder = holder;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                SKMapSurfaceListener listener = SKMapSurfaceView.this.holder.getMapSurfaceListener();
                if (listener != null) {
                    SKAnnotation hit = annotationAt(e.getX(), e.getY());
                    if (hit != null) {
                        listener.onAnnotationSelected(hit);
                    } else {
                        listener.onSingleTap(new SKScreenPoint(e.getX(), e.getY()));
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                SKMapSurfaceListener listener = SKMapSurfaceView.this.holder.getMapSurfaceListener();
                if (listener != null) {
                    listener.onDoubleTap(new SKScreenPoint(e.getX(), e.getY()));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                SKMapSurfaceListener listener = SKMapSurfaceView.this.holder.getMapSurfaceListener();
                if (listener != null) {
                    listener.onLongPress(new SKScreenPoint(e.getX(), e.getY()));
                }
            }
        });
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        SKMapSurfaceListener listener = holder.getMapSurfaceListener();
        if (listener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            listener.onMapActionDown(new SKScreenPoint(event.getX(), event.getY()));
        }
        gestureDetector.onTouchEvent(event);
        if (listener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            listener.onMapActionUp(new SKScreenPoint(event.getX(), event.getY()));
        }
        return true;
    }

    public SKMapSettings getMapSettings() {
        return mapSettings;
    }

    public void centerMapOnPosition(SKCoordinate coordinate) {
        center = coordinate;
        changed();
    }

    /** No animation here: the centre is set at once. */
    public void centerMapOnPositionSmooth(SKCoordinate coordinate, int durationMillis) {
        centerMapOnPosition(coordinate);
    }

    /** Centres on the position last reported to SKPositionerManager, if any, at the zoom. */
    public void centerMapOnCurrentPositionSmooth(float zoomLevel, int durationMillis) {
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (position != null) {
            center = position.getCoordinate();
        }
        setZoom(zoomLevel);
    }

    public void setPositionAsCurrent(SKCoordinate coordinate, float accuracy, boolean centerOnIt) {
        SKPositionerManager.getInstance().reportNewGPSPosition(new SKPosition(coordinate, accuracy));
        if (centerOnIt) {
            centerMapOnPosition(coordinate);
        }
        changed();
    }

    public SKCoordinate getMapCenter() {
        return center;
    }

    public void setZoom(float zoomLevel) {
        zoom = zoomLevel;
        changed();
    }

    public void animateToZoomLevel(float zoomLevel) {
        setZoom(zoomLevel);
    }

    public float getZoomLevel() {
        return zoom;
    }

    public void reportNewHeading(float heading) {
        this.heading = heading;
        if (mapSettings.getFollowerMode() == SKMapSettings.SKMapFollowerMode.POSITION_PLUS_HEADING) {
            bearing = heading;
        }
    }

    public void rotateTheMapToNorth() {
        bearing = 0;
    }

    /** Keeps the annotation under its id; an annotation with the same id is replaced. */
    public void addAnnotation(SKAnnotation annotation, SKAnimationSettings animation) {
        annotations.remove(annotation.getUniqueID());
        annotations.put(annotation.getUniqueID(), annotation);
        changed();
    }

    public void deleteAnnotation(int id) {
        annotations.remove(id);
        changed();
    }

    public void deleteAllAnnotationsAndCustomPOIs() {
        annotations.clear();
        changed();
    }

    /** Draws the annotation last, above the others. */
    public void bringToFrontAnnotationWithID(int id) {
        SKAnnotation annotation = annotations.remove(id);
        if (annotation != null) {
            annotations.put(id, annotation);
            changed();
        }
    }

    /** Centres on the box and takes the largest zoom at which it fits inside the paddings. */
    public void fitBoundingBox(SKBoundingBox box, int paddingX, int paddingY) {
        double minLat = Math.min(box.topLeftLatitude, box.bottomRightLatitude);
        double maxLat = Math.max(box.topLeftLatitude, box.bottomRightLatitude);
        double minLon = Math.min(box.topLeftLongitude, box.bottomRightLongitude);
        double maxLon = Math.max(box.topLeftLongitude, box.bottomRightLongitude);
        center = new SKCoordinate((minLon + maxLon) / 2, (minLat + maxLat) / 2);
        double cos = Math.cos(Math.toRadians(center.getLatitude()));
        double width = Math.max(1, getWidth() - 2 * paddingX);
        double height = Math.max(1, getHeight() - 2 * paddingY);
        double zoomX = log2(width * 360 / (256 * Math.max(maxLon - minLon, 1e-9)));
        double zoomY = log2(height * 360 * cos / (256 * Math.max(maxLat - minLat, 1e-9)));
        zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        changed();
    }

    public void fitRealReachInView(SKBoundingBox box, boolean showRoute, int padding) {
        fitBoundingBox(box, padding, padding);
    }

    public SKCoordinate pointToCoordinate(SKScreenPoint point) {
        double degreesPerPixel = degreesPerPixel();
        double longitude = center.getLongitude() + (point.getX() - getWidth() / 2.0) * degreesPerPixel;
        double latitude = center.getLatitude()
                - (point.getY() - getHeight() / 2.0) * degreesPerPixel * Math.cos(Math.toRadians(center.getLatitude()));
        return new SKCoordinate(longitude, latitude);
    }

    /** The inverse of pointToCoordinate. */
    SKScreenPoint coordinateToPoint(SKCoordinate coordinate) {
        double degreesPerPixel = degreesPerPixel();
        double x = getWidth() / 2.0 + (coordinate.getLongitude() - center.getLongitude()) / degreesPerPixel;
        double y = getHeight() / 2.0 - (coordinate.getLatitude() - center.getLatitude())
                / (degreesPerPixel * Math.cos(Math.toRadians(center.getLatitude())));
        return new SKScreenPoint((float) x, (float) y);
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private void changed() {
        postInvalidate();
        holder.mapChanged();
    }

    private List<SKAnnotation> visibleAnnotations() {
        List<SKAnnotation> visible = new ArrayList<SKAnnotation>();
        for (SKAnnotation annotation : annotations.values()) {
            if (annotation.getLocation() != null && zoom >= annotation.getMinimumZoomLevel()) {
                visible.add(annotation);
            }
        }
        return visible;
    }

    /** The topmost visible annotation whose pin covers the point, or null. */
    private SKAnnotation annotationAt(float x, float y) {
        List<SKAnnotation> visible = visibleAnnotations();
        float defaultHalf = 16 * getResources().getDisplayMetrics().density;
        for (int i = visible.size() - 1; i >= 0; i--) {
            SKAnnotation annotation = visible.get(i);
            SKScreenPoint p = pinCentre(annotation);
            View view = annotationView(annotation);
            float halfWidth = view != null ? view.getWidth() / 2f : defaultHalf;
            float halfHeight = view != null ? view.getHeight() / 2f : defaultHalf;
            if (Math.abs(x - p.getX()) <= halfWidth && Math.abs(y - p.getY()) <= halfHeight) {
                return annotation;
            }
        }
        return null;
    }

    /** The pin is centred on its place and moved up by its offset. */
    private SKScreenPoint pinCentre(SKAnnotation annotation) {
        SKScreenPoint p = coordinateToPoint(annotation.getLocation());
        return new SKScreenPoint(p.getX() + annotation.getOffset().getX(), p.getY() - annotation.getOffset().getY());
    }

    private View annotationView(SKAnnotation annotation) {
        SKAnnotationView annotationView = annotation.getAnnotationView();
        View view = annotationView != null ? annotationView.getView() : null;
        if (view != null && (view.getWidth() == 0 || view.isLayoutRequested())) {
            int width = view.getLayoutParams() != null && view.getLayoutParams().width > 0
                    ? MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int height = view.getLayoutParams() != null && view.getLayoutParams().height > 0
                    ? MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(width, height);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        for (SKAnnotation annotation : visibleAnnotations()) {
            SKScreenPoint p = pinCentre(annotation);
            View view = annotationView(annotation);
            if (view != null) {
                canvas.save();
                canvas.translate(p.getX() - view.getWidth() / 2f, p.getY() - view.getHeight() / 2f);
                view.draw(canvas);
                canvas.restore();
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(p.getX(), p.getY(), 6 * density, paint);
            }
        }
        SKPosition position = SKPositionerManager.getInstance().getCurrentGPSPosition();
        if (position != null && mapSettings.isCurrentPositionShown()) {
            SKScreenPoint p = coordinateToPoint(position.getCoordinate());
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            canvas.drawCircle(p.getX(), p.getY(), 7 * density, paint);
        }
    }
}
