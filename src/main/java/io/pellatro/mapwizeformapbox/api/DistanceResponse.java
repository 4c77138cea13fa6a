package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Pairs one starting point with its distance to each other point. The list is stored as given and
 * returned without copying.
 */
public class DistanceResponse {
    private DirectionPointWrapper from;
    private List<DirectionPointWrapperAndDistance> distances;

    DistanceResponse(DirectionPointWrapper from, List<DirectionPointWrapperAndDistance> distances) {
        this.from = from;
        this.distances = distances;
    }

    /**
     * Get the distances with all the points.
     *
     * @return The distances from the "from" point to each point.
     */
    @NonNull
    public List<DirectionPointWrapperAndDistance> getDistances() {
        return distances;
    }

    /**
     * Get the starting point of all the distances.
     *
     * @return The from point.
     */
    @NonNull
    public DirectionPointWrapper getFrom() {
        return from;
    }
}
