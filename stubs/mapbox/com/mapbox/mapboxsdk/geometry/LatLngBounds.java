// Stand-in for the Mapbox Maps SDK's LatLngBounds (the SDK is a native renderer that cannot run
// on a JVM): a latitude/longitude box. Its builder accepts a single point (a box of no size).
package com.mapbox.mapboxsdk.geometry;

/**
 * Stores the four edges in degrees; the builder widens them to take in each point, and contains
 * counts points on an edge as inside.
 */
public class LatLngBounds {

    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double north, double east, double south, double west) {
        this.latNorth = north;
        this.lonEast = east;
        this.latSouth = south;
        this.lonWest = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public boolean contains(LatLng point) {
        return point.getLatitude() <= latNorth && point.getLatitude() >= latSouth
                && point.getLongitude() <= lonEast && point.getLongitude() >= lonWest;
    }

    /** The overlap of the two boxes, or null when they do not meet. */
    public LatLngBounds intersect(LatLngBounds other) {
        double north = Math.min(latNorth, other.latNorth);
        double south = Math.max(latSouth, other.latSouth);
        double east = Math.min(lonEast, other.lonEast);
        double west = Math.max(lonWest, other.lonWest);
        if (north < south || east < west) {
            return null;
        }
        return new LatLngBounds(north, east, south, west);
    }

    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }

    public static final class Builder {
        private Double north;
        private Double east;
        private Double south;
        private Double west;

        public Builder include(LatLng point) {
            north = north == null ? point.getLatitude() : Math.max(north, point.getLatitude());
            south = south == null ? point.getLatitude() : Math.min(south, point.getLatitude());
            east = east == null ? point.getLongitude() : Math.max(east, point.getLongitude());
            west = west == null ? point.getLongitude() : Math.min(west, point.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            // With no point this stub throws IllegalStateException, while the Mapbox SDK's builder
            // throws its InvalidLatLngBoundsException for fewer than two points.
            if (north == null) {
                throw new IllegalStateException("No point to build bounds from");
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
