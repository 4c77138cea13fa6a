package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

/**
 * A target of a distance request with its distance and travel time from the origin.
 */
public class DirectionPointWrapperAndDistance extends DirectionPointWrapper {
    private final Double distance;
    private final Double traveltime;

    DirectionPointWrapperAndDistance(Double latitude, Double longitude, Double floor, String venueId, String placeId, String placeListId, Double distance, Double traveltime) {
        super(latitude, longitude, floor, venueId, placeId, placeListId);
        this.distance = distance;
        this.traveltime = traveltime;
    }

    @NonNull
    public Double getDistance() {
        return distance;
    }

    @NonNull
    public Double getTraveltime() {
        return traveltime;
    }
}
