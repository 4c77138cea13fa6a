package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Mutable holder for one direction query. Every field stays null or false until its setter runs,
 * and the setters keep the given lists without copying.
 */
class DirectionRequest {
    private DirectionPointWrapper from;
    /**
     * Several destinations are allowed: to holds a list, while from holds a single point.
     */
    private List<DirectionPointWrapper> to;
    private List<DirectionPointWrapper> waypoints;
    private boolean accessible;
    private boolean waypointOptimize;

    private boolean extraFlag;

    /**
     * Get the from point that has been entered early.
     */
    DirectionPointWrapper getFrom() {
        return from;
    }

    /**
     * @param from the starting point of the direction
     */
    void setFrom(DirectionPointWrapper from) {
        this.from = from;
    }

    /**
     * @param to the destination points of the direction
     */
    void setTo(List<DirectionPointWrapper> to) {
        this.to = to;
    }

    /**
     *
     * @param isAccessible indicate if the direction must be accessible or not.
     */
    void setAccessible(boolean isAccessible) {
        this.accessible = isAccessible;
    }

    /**
     * Get the to point that has been entered early.
     */
    List<DirectionPointWrapper> getTo() {
        return to;
    }

    /**
     * @param waypoints The waypoints to visit during the direction
     */
    void setWaypoints(List<DirectionPointWrapper> waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * @param waypointOptimize Should the waypoints be optimized
     */
    void setWaypointOptimize(boolean waypointOptimize) {
        this.waypointOptimize = waypointOptimize;
    }

    /**
     * Get the waypoints that has been entered early.
     */
    List<DirectionPointWrapper> getWaypoints() {
        return waypoints;
    }

    void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    boolean isAccessible() {
        return accessible;
    }

    boolean isWaypointOptimize() {
        return waypointOptimize;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the label "DirectionRequestObject", not the class name.
        return "DirectionRequestObject{" +
                "from=" + from +
                ", to=" + to +
                ", waypoints=" + waypoints +
                ", isAccessible=" + accessible +
                ", isWaypointOptimize=" + waypointOptimize +
                '}';
    }
}
