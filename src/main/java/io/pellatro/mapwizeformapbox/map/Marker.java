package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;

/**
 * A marker the plugin shows on its floor. It keeps its options, so the plugin can take it off the
 * map on other floors (mapboxMarker null) and put it back from them. A null floor shows it on
 * every floor.
 */
public class Marker {

    interface MarkerListener {
        void refreshMarkers();
    }

    private com.mapbox.mapboxsdk.annotations.Marker mapboxMarker;
    private final MarkerOptions markerOptions;
    private final Double floor;
    private final MarkerListener listener;

    Marker(@Nullable com.mapbox.mapboxsdk.annotations.Marker mapboxMarker, @NonNull MarkerOptions markerOptions, @Nullable Double floor, @NonNull MarkerListener listener) {
        this.mapboxMarker = mapboxMarker;
        this.markerOptions = markerOptions;
        this.floor = floor;
        this.listener = listener;
    }

    @Nullable
    public com.mapbox.mapboxsdk.annotations.Marker getMapboxMarker() {
        return mapboxMarker;
    }

    void setMapboxMarker(@Nullable com.mapbox.mapboxsdk.annotations.Marker mapboxMarker) {
        this.mapboxMarker = mapboxMarker;
    }

    @NonNull
    MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }
}
