package io.pellatro.mapwizeformapbox.map;

import com.mapbox.mapboxsdk.annotations.Marker;

/**
 * A marker drawn with a direction where its route leaves the floor; clicking it shows the floor
 * the route goes on to.
 */
class PlaceMarker {
    private final Marker marker;
    private final Double floor;

    PlaceMarker(Marker marker, Double floor) {
        this.marker = marker;
        this.floor = floor;
    }

    Marker getMarker() {
        return marker;
    }

    Double getFloor() {
        return floor;
    }
}
