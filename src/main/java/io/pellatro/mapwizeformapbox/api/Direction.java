package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

/**
 * A Direction represents a route between two points.
 * The route can contain a list of routes representing the path through the venue and the
 * path through the outdoor, subdirections if the route goes through a intermodal
 */

public class Direction {
    /**
     * Package-private so code in this package can fill the fields after using the no-argument
     * constructor.
     */
    DirectionPointWrapper from;
    DirectionPointWrapper to;
    Double distance;
    Double traveltime;
    List<Route> routes;
    LatLngBounds bounds;
    List<DirectionPointWrapper> waypoints;
    /**
     * Each subdirection is itself a Direction, so intermodal routes nest.
     */
    List<Direction> subdirections;

    Direction() {
    }

    /**
     * Lists are stored as given, not copied. The getters return the same instances, so a caller's
     * changes show here.
     */
    Direction(DirectionPointWrapper from, DirectionPointWrapper to, Double distance, Double traveltime, List<Route> routes, LatLngBounds bounds, List<DirectionPointWrapper> waypoints, List<Direction> subdirections) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.traveltime = traveltime;
        this.routes = routes;
        this.bounds = bounds;
        this.waypoints = waypoints;
        this.subdirections = subdirections;
    }

    /**
     * Get the bounds of the direction.
     *
     * @return The LatLngBounds that represent the bounds which contain the direction.
     */
    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Get the distance of the direction.
     *
     * @return The distance in meter.
     */
    @NonNull
    public Double getDistance() {
        return distance;
    }

    /**
     * Get the starting point of the direction.
     *
     * @return The from point
     */
    @NonNull
    public DirectionPointWrapper getFrom() {
        return from;
    }

    /**
     * Get a list of route representing the direction.
     *
     * @return The list of route.
     */
    @NonNull
    public List<Route> getRoutes() {
        return routes;
    }

    /**
     * Get the list of sub direction for an intermodal
     *
     * @return  The list of sub directions
     */
    @NonNull
    public List<Direction> getSubdirections() {
        return subdirections;
    }

    /**
     * Get the end point of the direction.
     *
     * @return The to point
     */
    @NonNull
    public DirectionPointWrapper getTo() {
        return to;
    }

    /**
     * Get the traveltime of the direction, in seconds.
     *
     * @return The travel time
     */
    @NonNull
    public Double getTraveltime() {
        return traveltime;
    }

    /**
     * Get the waypoints used in the direction
     *
     * @return The waypoints
     */
    @Nullable
    public List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    @NonNull
    @Override
    public String toString() {
        return "Direction{" +
                "from=" + from +
                ", to=" + to +
                ", distance=" + distance +
                ", traveltime=" + traveltime +
                ", routes=" + routes +
                ", bounds=" + bounds +
                ", waypoints=" + waypoints +
                ", subdirections=" + subdirections +
                '}';
    }
}
