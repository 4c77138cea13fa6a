package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * A route object
 * <p>
 * A route is a portion of the full path.
 */
public class Route {

    /**
     * Fields are package-visible and may be assigned directly from within the package.
     */
    LatLngBounds bounds;
    Double floor;
    String connectorTypeTo;
    String connectorTypeFrom;
    Double timeToEnd;
    Double fromFloor;
    Double toFloor;
    List<LatLng> path;
    Boolean start;
    Boolean end;
    Double traveltime;
    Double distance;

    /**
     * Parameter order differs from field order. connectorTypeTo comes before connectorTypeFrom,
     * and path comes last.
     */
    Route(Double floor, Double fromFloor, Double toFloor, Boolean start, Boolean end, Double traveltime, Double timeToEnd, LatLngBounds bounds, Double distance, String connectorTypeTo, String connectorTypeFrom, List<LatLng> path) {
        this.floor = floor;
        this.fromFloor = fromFloor;
        this.toFloor = toFloor;
        this.start = start;
        this.end = end;
        this.traveltime = traveltime;
        this.timeToEnd = timeToEnd;
        this.bounds = bounds;
        this.distance = distance;
        this.connectorTypeTo = connectorTypeTo;
        this.connectorTypeFrom = connectorTypeFrom;
        this.path = path;
    }

    /**
     * Leaves every field null until code in the package assigns them.
     */
    Route() {}

    /**
     * The bounds of the path
     *
     */
    @NonNull
    public LatLngBounds getBounds() { return bounds; }

    /**
     * Give the type of connector used before this route
     *
     */
    @Nullable
    public String getConnectorTypeFrom() { return connectorTypeFrom; }

    /**
     * Give the type of connector used after this route
     *
     */
    @Nullable
    public String getConnectorTypeTo() { return connectorTypeTo; }

    /**
     * The length of the path
     *
     */
    @NonNull
    public Double getDistance() { return distance; }

    /**
     * True if this route is at the end of the journey
     *
     */
    @NonNull
    public Boolean getEnd() { return end; }

    /**
     * The floor of this section
     *
     */
    @Nullable
    public Double getFloor() { return floor; }

    /**
     * The floor at which the route come from
     *
     */
    @Nullable
    public Double getFromFloor() { return fromFloor; }

    /**
     * The list of coordinates of the path
     *
     */
    @NonNull
    public List<LatLng> getPath() { return path; }

    /**
     * True if this route is at the start of the journey
     *
     */
    @NonNull
    public Boolean getStart() { return start; }

    /**
     * The time to go to the end destination from the start of this route
     *
     */
    @NonNull
    public Double getTimeToEnd() { return timeToEnd; }

    /**
     * The floor at which the route come to
     *
     */
    @Nullable
    public Double getToFloor() { return toFloor; }

    /**
     * The approximative time to walk through the complete route
     *
     */
    @NonNull
    public Double getTraveltime() { return traveltime; }

    @Override
    @NonNull
    public String toString() {
        return "Route{" +
                "floor=" + floor +
                ", fromFloor=" + fromFloor +
                ", toFloor=" + toFloor +
                ", isStart=" + start +
                ", isEnd=" + end +
                ", traveltime=" + traveltime +
                ", timeToEnd=" + timeToEnd +
                ", bounds=" + bounds +
                ", distance=" + distance +
                ", connectorTypeTo='" + connectorTypeTo + '\'' +
                ", connectorTypeFrom='" + connectorTypeFrom + '\'' +
                ", path=" + path +
                '}';
    }
}
