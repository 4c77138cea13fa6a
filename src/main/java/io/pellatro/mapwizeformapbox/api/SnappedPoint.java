/*
 * A LatLng on an edge, made by GeoUtils.projectOntoEdge, carrying the meters from the projected
 * vertex, the 0 to 1 position along the edge from its source, and that edge.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

class SnappedPoint extends LatLng{
    private double distance;
    private double ratio;
    private Edge edge;

    SnappedPoint(double latitude, double longitude, double distance, double ratio, Edge edge) {
        super(latitude, longitude);
        this.distance = distance;
        this.ratio = ratio;
        this.edge = edge;
    }

    double getDistance() {
        return distance;
    }

    double getRatio() {
        return ratio;
    }

    Edge getEdge() {
        return edge;
    }
}
