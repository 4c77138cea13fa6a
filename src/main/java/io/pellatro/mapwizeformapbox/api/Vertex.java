/*
 * A graph node with an id, an optional connector, a position and a floor; the floor is what
 * Edge.isOnFloor compares. GeoUtils builds temporary vertices with id tmpOnEdge for snapped
 * points.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

class Vertex {

    private String id;
    private Connector connector;
    private LatLng latLng;
    private Double floor;
    private boolean temporary;
    /**
     * Mutable cost for search code, 0 until setCost is called; it does not appear in toString.
     */
    private double cost;

    Vertex(String id, Connector connector, LatLng latLng, Double floor, boolean temporary) {
        this.id = id;
        this.connector = connector;
        this.latLng = latLng;
        this.floor = floor;
        this.temporary = temporary;
    }

    String getId() {
        return id;
    }

    void setCost(double cost) {
        this.cost = cost;
    }

    Connector getConnector() {
        return connector;
    }

    LatLng getLatLng() {
        return latLng;
    }

    /**
     * Throws NullPointerException when the vertex was created with a null LatLng.
     */
    double getLatitude() {
        return latLng.getLatitude();
    }

    double getLongitude() {
        return latLng.getLongitude();
    }

    Double getFloor() {
        return floor;
    }

    double getCost() {
        return cost;
    }

    @Override
    public String toString() {
        return "OLVertex{" +
                "id='" + id + '\'' +
                ", latLng=" + latLng +
                ", floor=" + floor +
                '}';
    }

}
