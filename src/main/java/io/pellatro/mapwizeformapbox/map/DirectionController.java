/*
 * Shows a direction as route lines and markers on the current floor, and passes user locations to
 * an on-floor location layer. setDirection or startNavigation stores the direction and options and
 * calls draw, which clears every marker and rebuilds the route source for one floor. Floor changes
 * from the plugin trigger draw again. Locations from the tracker move the location layer and are
 * reported as a remaining distance only while both a navigation listener and a direction are set.
 * stopNavigation drops both and redraws with no route.
 */
package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizeformapbox.R;
import io.pellatro.mapwizeformapbox.api.Direction;
import io.pellatro.mapwizeformapbox.api.Route;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * Draws a direction on the map floor by floor: the routes of the plugin's floor as lines, a marker
 * where a route goes on to another floor (a PlaceMarker, which shows that floor when clicked) and
 * the end marker on the last floor. It owns the user location layer and takes the user's
 * locations from the location tracker; while navigating it tells the listener how far the user
 * still is from the end.
 */
class DirectionController implements TrackingListener, PellatroPlugin.OnFloorChangeListener {

    /**
     * The source and layer are created once in the constructor; after that only the source's
     * GeoJSON is replaced.
     */
    private static final String SOURCE = "pellatro-direction-source";
    private static final String LAYER = "pellatro-direction-layer";

    private final MapboxMap mapboxMap;
    private final PellatroPlugin plugin;
    private final LocationLayerPlugin locationLayerPlugin;
    private final GeoJsonSource routeSource;
    /**
     * Markers for floor changes, removed and rebuilt on every draw.
     */
    private final List<PlaceMarker> placeMarkers = new ArrayList<>();
    private com.mapbox.mapboxsdk.annotations.Marker endMarker;
    /**
     * Set only by setDirection, together with options, so options is non-null whenever direction
     * is non-null.
     */
    private Direction direction;
    private DirectionOptions options;
    /**
     * Set by startNavigation and cleared by stopNavigation; distances are reported only while it
     * is non-null.
     */
    private PellatroPlugin.OnNavigationUpdateListener navigationListener;

    DirectionController(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @NonNull PellatroPlugin plugin) {
        this.mapboxMap = mapboxMap;
        this.plugin = plugin;
        routeSource = new GeoJsonSource(SOURCE);
        mapboxMap.getStyle().addSource(routeSource);
        LineLayer routeLayer = new LineLayer(LAYER, SOURCE);
        routeLayer.setProperties(lineColor(plugin.getMainColor()), lineWidth(4f));
        // The route line goes below the layer with id "place-symbol-layer", so place symbols are
        // drawn over it.
        mapboxMap.getStyle().addLayerBelow(routeLayer, "place-symbol-layer");
        locationLayerPlugin = new LocationLayerPlugin(mapView, mapboxMap, R.style.OnFloorLocationLayer);
        // Registering here makes every floor change redraw the direction for the new floor.
        plugin.addOnFloorChangeListener(this);
    }

    @Nullable
    Direction getDirection() {
        return direction;
    }

    /**
     * This is the live list, which draw clears and refills, not a copy.
     */
    @NonNull
    List<PlaceMarker> getPlaceMarkers() {
        return placeMarkers;
    }

    @NonNull
    LocationLayerPlugin getLocationLayerPlugin() {
        return locationLayerPlugin;
    }

    void setLocationTracker(@NonNull IndoorLocationTracker tracker) {
        // Each location and heading from the tracker then reaches onLocationChanged and
        // onHeadingChanged.
        tracker.addListener(this);
    }

    /**
     * A null direction clears the map. The options may put the map on the first route's floor
     * and center it on the start.
     */
    void setDirection(@Nullable Direction direction, @NonNull DirectionOptions options) {
        this.direction = direction;
        this.options = options;
        // The floor and camera moves need at least one route, but draw runs in every case.
        if (direction != null && !direction.getRoutes().isEmpty()) {
            Route first = direction.getRoutes().get(0);
            if (options.isSetToStartingFloor() && first.getFloor() != null) {
                plugin.setFloor(first.getFloor());
            }
            if (options.isCenterOnStart() && !first.getPath().isEmpty()) {
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(first.getPath().get(0)));
            }
        }
        // Also clears the previous lines and markers when the direction is null.
        draw(plugin.getFloor());
    }

    void startNavigation(@Nullable Direction direction, @NonNull DirectionOptions options, @NonNull PellatroPlugin.OnNavigationUpdateListener listener) {
        navigationListener = listener;
        setDirection(direction, options);
    }

    void stopNavigation() {
        navigationListener = null;
        // The options are kept, but with no direction draw shows no lines or markers.
        direction = null;
        draw(plugin.getFloor());
    }

    @Override
    public void onFloorChange(@Nullable Double floor) {
        draw(floor);
    }

    @Override
    public void onLocationChanged(@Nullable IndoorLocation location) {
        if (location == null) {
            return;
        }
        locationLayerPlugin.setRenderMode(4);
        locationLayerPlugin.onLocationChanged(location);
        // Reports only while navigating; setDirection alone draws the route but sends no
        // distances.
        if (navigationListener != null && direction != null) {
            navigationListener.onNavigationUpdate(distanceToEnd(location));
        }
    }

    @Override
    public void onHeadingChanged(float heading) {
        locationLayerPlugin.setBearing(heading);
    }

    /**
     * Routes without a floor are drawn on every floor.
     */
    private void draw(@Nullable Double floor) {
        for (PlaceMarker placeMarker : placeMarkers) {
            // Every marker from the previous draw is removed first, so a redraw leaves none from
            // another floor or an older direction.
            mapboxMap.removeMarker(placeMarker.getMarker());
        }
        placeMarkers.clear();
        if (endMarker != null) {
            mapboxMap.removeMarker(endMarker);
            endMarker = null;
        }
        List<Feature> lines = new ArrayList<>();
        if (direction != null) {
            for (Route route : direction.getRoutes()) {
                // This reads as (route bound to a different floor) or (empty path), and such
                // routes are skipped. A route with a null floor passes the first test on any
                // floor. When the plugin floor is null, Double.equals returns false, so routes
                // bound to a floor are hidden.
                if (route.getFloor() != null && !route.getFloor().equals(floor) || route.getPath().isEmpty()) {
                    continue;
                }
                List<Point> points = new ArrayList<>();
                for (LatLng latLng : route.getPath()) {
                    // GeoJSON points take longitude first.
                    points.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
                }
                lines.add(Feature.fromGeometry(LineString.fromLngLats(points)));
                LatLng last = route.getPath().get(route.getPath().size() - 1);
                // A route that goes on to another floor gets a marker at its last point, carrying
                // the target floor.
                if (route.getToFloor() != null) {
                    MarkerOptions markerOptions = new MarkerOptions().position(last).icon(plugin.getDefaultIcon());
                    placeMarkers.add(new PlaceMarker(mapboxMap.addMarker(markerOptions), route.getToFloor()));
                }
                // The end marker needs the route's end flag, the display option and an icon;
                // Boolean.TRUE.equals treats a null flag as false.
                if (Boolean.TRUE.equals(route.getEnd()) && options.isDisplayEndMarker() && options.getEndMarkerIcon() != null) {
                    endMarker = mapboxMap.addMarker(new MarkerOptions().position(last).icon(options.getEndMarkerIcon()));
                }
            }
        }
        // An empty list still replaces the old GeoJSON, which clears any line drawn before.
        routeSource.setGeoJson(FeatureCollection.fromFeatures(lines));
    }

    /**
     * Along the route from its path point nearest the user: on the user's floor from that point,
     * plus the whole of every later route. A user on no route's floor is measured from the start.
     */
    private double distanceToEnd(IndoorLocation location) {
        LatLng user = new LatLng(location.getLatitude(), location.getLongitude());
        List<Route> routes = direction.getRoutes();
        // Falls back to the first route when no route's floor equals the user's floor, which
        // includes a null user floor.
        int routeIndex = 0;
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getFloor() != null && routes.get(i).getFloor().equals(location.getFloor())) {
                routeIndex = i;
                break;
            }
        }
        // This expects the chosen route's path to hold at least one point.
        List<LatLng> path = routes.get(routeIndex).getPath();
        int nearest = 0;
        for (int i = 1; i < path.size(); i++) {
            // Strict less-than keeps the earliest point when two are equally near.
            if (path.get(i).distanceTo(user) < path.get(nearest).distanceTo(user)) {
                nearest = i;
            }
        }
        double distance = path.get(nearest).distanceTo(user);
        // Adds the path from the nearest point to its end. For example, a user 2 m from point B of
        // A-B-C, with B-C 10 m long and one later route of 30 m, gives 2 + 10 + 30 = 42.
        for (int i = nearest; i < path.size() - 1; i++) {
            distance += path.get(i).distanceTo(path.get(i + 1));
        }
        // Later routes add their stored distance, not a sum over their path.
        for (int i = routeIndex + 1; i < routes.size(); i++) {
            distance += routes.get(i).getDistance();
        }
        return distance;
    }
}
