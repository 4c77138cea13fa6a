/*
 * Keeps a user-location marker on a Mapbox style in step with location and bearing updates,
 * drawing through a UserLocationLayer. The constructor registers two listeners: the map-loading
 * one drops the animators, and the style-loaded one rebuilds the layer manager when the location
 * source is missing and restores render mode, bearing and last point. The first location is
 * written straight to the GeoJSON source. Later ones move the point over 500 ms, and each frame is
 * posted to the main thread. Bearing changes go through a shortest-rotation correction.
 * setRenderMode shows or hides the bearing, navigation and accuracy layers.
 */
package io.pellatro.mapwizeformapbox.map;

import android.animation.ValueAnimator;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.StyleRes;
import android.support.v7.app.AppCompatDelegate;
import android.view.animation.LinearInterpolator;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import timber.log.Timber;

/**
 * Render modes: 0 hides the location layer, 4 shows the bearing arrow,
 * 8 shows the navigation arrow, 18 shows neither.
 */
class LocationLayerPlugin implements LifecycleObserver {

    private MapboxMap mapboxMap;
    private MapView mapView;

    /**
     * Current render mode; starts at 0 in init, so nothing is shown until setRenderMode receives a
     * non-zero value.
     */
    private int renderMode;
    @StyleRes
    private int styleRes;

    private UserLocationLayer layerManager;

    /**
     * Last point written to the location source, or the latest animated frame; it is written to
     * the source again after a style reload.
     */
    private Point lastPoint;
    /**
     * Current rotation in degrees. After the shortest-path correction it can lie outside 0..360,
     * such as 370.
     */
    private float bearing = 0f;

    private ValueAnimator bearingAnimator;
    private ValueAnimator locationAnimator;

    LocationLayerPlugin(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap, @StyleRes int styleRes) {
        this.mapboxMap = mapboxMap;
        this.styleRes = styleRes;
        this.mapView = mapView;
        // A new style can lack the location source and layers, so they are restored once loading
        // finishes.
        this.mapView.addOnDidFinishLoadingStyleListener(this::onStyleLoaded);
        // Animators are dropped when a new map starts loading, so stale listeners don't write into
        // the old style.
        this.mapView.addOnWillStartLoadingMapListener(this::clearAnimators);
        init();
    }

    private void init() {
        // allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        renderMode = 0;
        layerManager = new UserLocationLayer(mapView, mapboxMap, this.styleRes);
    }

    private void rotateBearingLayer(ValueAnimator valueAnimator) {
        // Mode 8 rotates the navigation arrow layer; every other mode rotates the bearing arrow
        // layer.
        Layer bearingLayer =
                getRenderMode() == 8
                        ? mapboxMap.getStyle().getLayer("mapbox-location-navigation-layer") :
                        mapboxMap.getStyle().getLayer("mapbox-location-bearing-layer");

        if (bearingLayer != null) {
            bearingLayer.setProperties(
                    PropertyFactory.iconRotate((Float) valueAnimator.getAnimatedValue())
            );
        }
    }

    private void onLocationAnimationUpdate(@NonNull GeoJsonSource source, ValueAnimator animation) {
        lastPoint = (Point) animation.getAnimatedValue();
        // The source update is posted to the main looper, and lastPoint is read only when the post
        // runs, so it uses the newest frame.
        new Handler(Looper.getMainLooper()).post(() -> updateSource(source));
    }

    private void updateSource(@NonNull GeoJsonSource source) {
        source.setGeoJson(lastPoint);
    }

    private void animateLocation(@NonNull GeoJsonSource source, @NonNull Point previousPoint, @NonNull Point newPoint) {
        // end() jumps a running animation to its target, so the old move finishes before the next
        // one starts from previousPoint.
        if (locationAnimator != null && locationAnimator.isRunning()) {
            locationAnimator.end();
        }

        // One animator is reused and only its endpoints change, so a single update listener stays
        // attached; clearAnimators resets it to null.
        if (locationAnimator == null) {
            locationAnimator = ValueAnimator.ofObject(new BitmapUtil.PointEvaluator(), previousPoint, newPoint);
            locationAnimator.setDuration(500);
            locationAnimator.setInterpolator(new LinearInterpolator());
            locationAnimator.addUpdateListener(animation -> onLocationAnimationUpdate(source, animation));
        } else {
            locationAnimator.setObjectValues(previousPoint, newPoint);
        }
        locationAnimator.start();
    }

    private void showBearing(boolean visible) {
        setBearingLayerVisible(visible);
    }

    // Makes sure bearingAnimator takes shortest path
    private float shortestRotation(float target) {
        // Example: bearing 350 and target 10 give diff 340, so 370 is returned and the arrow turns
        // 20 degrees instead of 340; bearing 10 and target 350 give -10.
        float rotationFix = 0;
        double diff = bearing - target;

        if (diff > 180.0f) {
            rotationFix = 360.0f;
        } else if (diff < -180.0f) {
            rotationFix = -360.0f;
        }

        return target + rotationFix;
    }

    private int getRenderMode() {
        return renderMode;
    }

    private void updateLocation(Location location) {
        GeoJsonSource source = mapboxMap.getStyle().getSourceAs("mapbox-location-source");
        if (source == null) {
            Timber.e("Location GeoJSON source missing from map style, this should never occur.");
            return;
        }
        Point newPoint = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        // The first fix is placed directly. Later fixes animate only when latitude or longitude
        // differs exactly, so a repeated position does nothing.
        if (lastPoint == null) {
            source.setGeoJson(newPoint);
            lastPoint = newPoint;
        } else if (lastPoint.latitude() != newPoint.latitude()
                || lastPoint.longitude() != newPoint.longitude()) {
            animateLocation(source, lastPoint, newPoint);
        }
    }

    private void setBearingLayerVisible(boolean visible) {
        Layer bearingLayer = mapboxMap.getStyle().getLayer("mapbox-location-bearing-layer");
        if (bearingLayer != null) {
            bearingLayer.setProperties(
                    PropertyFactory.visibility(visible ? Property.VISIBLE : Property.NONE)
            );
        }
    }

    private void disableLocationLayer() {
        layerManager.setVisible(false);
    }

    private void setNavigationMode(boolean visible) {
        setNavigationLayerVisible(visible);
        // Navigation mode swaps layers: the navigation arrow is shown and the accuracy circle
        // hidden, and the reverse when leaving it.
        Layer layer = mapboxMap.getStyle().getLayer("mapbox-location-accuracy-layer");
        if (layer != null) {
            layer.setProperties(
                    PropertyFactory.visibility(visible ? Property.NONE : Property.VISIBLE)
            );
        }
    }

    /**
     * Removing listeners and nulling the fields makes the next update build fresh animators.
     */
    private void clearAnimators() {
        if (locationAnimator != null) {
            locationAnimator.removeAllUpdateListeners();
            locationAnimator = null;
        }

        if (bearingAnimator != null) {
            bearingAnimator.removeAllUpdateListeners();
            bearingAnimator = null;
        }
    }

    private void setNavigationLayerVisible(boolean visible) {
        Layer navigationLayer = mapboxMap.getStyle().getLayer("mapbox-location-navigation-layer");
        if (navigationLayer != null) {
            navigationLayer.setProperties(
                    PropertyFactory.visibility(visible ? Property.VISIBLE : Property.NONE)
            );
        }
    }

    private void onStyleLoaded() {
        Style style = mapboxMap.getStyle();
        // A missing source means the new style lacks the location layers, so a fresh
        // UserLocationLayer is created and the current mode and bearing are reapplied to it.
        if (style.getSource("mapbox-location-source") == null) {
            layerManager = new UserLocationLayer(mapView, mapboxMap, this.styleRes);
            setRenderMode(getRenderMode());
            layerManager.setBearing(bearing);
        } else {
            layerManager.setVisible(renderMode != 0);
        }

        // Restores the last known point so the marker reappears where it was before the reload.
        GeoJsonSource source = mapboxMap.getStyle().getSourceAs("mapbox-location-source");
        if (source != null) {
            source.setGeoJson(lastPoint);
        }
    }

    void setBearing(float bearing) {
        // An animation still in progress supplies its current value as the new starting bearing
        // before it is stopped.
        if (bearingAnimator != null) {
            this.bearing = (float) bearingAnimator.getAnimatedValue();
            bearingAnimator.end();
            bearingAnimator = null;
        }

        // Correct bearing before starting animation
        bearing = shortestRotation(bearing);

        // Make sure bearing was changed
        if (Math.abs(bearing - this.bearing) < 1f) {
            return;
        }

        // Changes under 1 degree have already returned above. The zero-length duration applies the
        // rotation immediately, still through rotateBearingLayer.
        bearingAnimator = ValueAnimator.ofFloat(this.bearing, bearing);
        bearingAnimator.setDuration(0);
        bearingAnimator.addUpdateListener(this::rotateBearingLayer);
        bearingAnimator.start();
        this.bearing = bearing;

        // The layer manager receives the corrected bearing, which may lie outside 0..360.
        layerManager.setBearing(this.bearing);
    }

    @RequiresPermission(anyOf = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    void setRenderMode(int renderMode) {
        // Non-zero modes always make the layer visible. Modes 4, 8 and 18 then set the bearing and
        // navigation layers, and any other value only shows the layer.
        if (renderMode != 0) {
            layerManager.setVisible(true);
            if (renderMode == 4) {
                setNavigationMode(false);
                showBearing(true);
            } else if (renderMode == 8) {
                showBearing(false);
                setNavigationMode(true);
            } else if (renderMode == 18) {
                showBearing(false);
                setNavigationMode(false);
            }
        } else if (this.renderMode != 0) {
            // Mode 0 hides the layer only when coming from a visible mode; the new mode is stored
            // afterwards in every case.
            disableLocationLayer();
        }

        this.renderMode = renderMode;
    }

    void onLocationChanged(@Nullable Location location) {
        updateLocation(location);
    }

    void setStyleRes(@StyleRes int styleRes) {
        this.styleRes = styleRes;
        layerManager.setStyleRes(styleRes);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @RequiresPermission(anyOf = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})
    public void onStart() {
        // Reapplies the stored mode when the lifecycle starts, so layer visibility matches
        // renderMode again.
        if (renderMode != 0) {
            setRenderMode(renderMode);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Stopping drops both animators; the next location or bearing update creates new ones.
        clearAnimators();
    }

}
