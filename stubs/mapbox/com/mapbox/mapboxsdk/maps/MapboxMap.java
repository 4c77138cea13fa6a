// Stand-in for the Mapbox Maps SDK's MapboxMap (the SDK is a native renderer that cannot run on a
// JVM): it draws nothing; it keeps the camera, the style and the markers, calls its camera
// listeners on each move (idle on the next turn of the main looper), passes the view's clicks to
// its marker and map click listeners, and answers queryRenderedFeatures from the GeoJSON features
// of the style's sources.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one camera position, replaced whole by each moveCamera; move listeners run at once and
 * idle listeners on a later main-looper turn. A click goes first to a marker within HIT_RADIUS
 * pixels and then to the map listeners in order until one returns true.
 */
public final class MapboxMap {

    /** How far from a point feature or a marker, in pixels, a click still hits it. */
    private static final float HIT_RADIUS = 24;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Style style;
    private final UiSettings uiSettings;
    private final Projection projection;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;

    MapboxMap(MapView mapView, Style style, UiSettings uiSettings) {
        this.style = style;
        this.uiSettings = uiSettings;
        this.projection = new Projection(mapView, this);
    }

    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        moveCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        if (position == null) {
            return;
        }
        cameraPosition = position;
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onCameraMove();
        }
        handler.post(() -> {
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
                listener.onCameraIdle();
            }
        });
    }

    /** Moves at once: there is nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration is ignored here; the Mapbox SDK animates the camera over it.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Kept for the API: this map draws no polygon or polyline annotations to click. */
    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Features of the given layers' GeoJSON sources under the point, from visible layers only. */
    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        List<Feature> result = new ArrayList<>();
        LatLng latLng = projection.fromScreenLocation(point);
        for (String layerId : layerIds) {
            Layer layer = style.getLayer(layerId);
            if (layer == null || Property.NONE.equals(layer.getVisibility().getValue())) {
                continue;
            }
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).getFeatures()) {
                if (hits(feature.geometry(), point, latLng)) {
                    result.add(feature);
                }
            }
        }
        return result;
    }

    private boolean hits(Geometry geometry, PointF point, LatLng latLng) {
        // A point feature counts as hit within HIT_RADIUS pixels of the touch, not by the size of
        // its drawn symbol as in the Mapbox SDK.
        if (geometry instanceof Point) {
            Point p = (Point) geometry;
            PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            return Math.hypot(screen.x - point.x, screen.y - point.y) <= HIT_RADIUS;
        }
        if (geometry instanceof com.mapbox.geojson.Polygon) {
            // Even-odd rule over the outer ring.
            List<Point> ring = ((com.mapbox.geojson.Polygon) geometry).coordinates().get(0);
            boolean inside = false;
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                Point a = ring.get(i);
                Point b = ring.get(j);
                if ((a.latitude() > latLng.getLatitude()) != (b.latitude() > latLng.getLatitude())
                        && latLng.getLongitude() < (b.longitude() - a.longitude()) * (latLng.getLatitude() - a.latitude()) / (b.latitude() - a.latitude()) + a.longitude()) {
                    inside = !inside;
                }
            }
            return inside;
        }
        // Line strings and any other geometry are never hit here, though the Mapbox SDK returns
        // rendered features of every geometry type.
        return false;
    }

    void onClick(PointF point) {
        for (Marker marker : new ArrayList<>(markers)) {
            PointF screen = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(screen.x - point.x, screen.y - point.y) <= HIT_RADIUS
                    && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
                return;
            }
        }
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    void onLongClick(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : new ArrayList<>(longClickListeners)) {
            if (listener.onMapLongClick(latLng)) {
                return;
            }
        }
    }
}
