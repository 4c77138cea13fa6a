package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Immutable description of a direction endpoint. Every field is optional. Which fields are set
 * says whether the point is coordinates with a floor, a venue, a place or a place list. No check
 * is made here that the combination is consistent.
 */
public class DirectionPointWrapper {
    private final Double latitude;
    private final Double longitude;
    private final Double floor;
    private final String venueId;
    private final String placeId;
    private final String placeListId;

    /**
     * Package-private. Outside the package, instances come from Builder or toDirectionWrapper.
     */
    DirectionPointWrapper(Double latitude, Double longitude, Double floor, String venueId, String placeId, String placeListId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.venueId = venueId;
        this.placeId = placeId;
        this.placeListId = placeListId;
    }

    /**
     * Get the floor of the direction point.
     *
     * @return The floor of the direction point or null if not set.
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * Get the latitude of the direction point.
     * @return The latitude of the direction point or null if not set.
     */
    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Get the longitude of the direction point.
     * @return The longitude of the direction point or null if not set.
     */
    @Nullable
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Indicate the place id of the direction point, it is a point on the map.
     * @return the place id or null if not set.
     */
    @Nullable
    public String getPlaceId() {
        return placeId;
    }

    /**
     * Indicate the place list id of the direction point, the point is a group of places on the map.
     * @return the place list id or null if not set.
     */
    @Nullable
    public String getPlaceListId() {
        return placeListId;
    }

    /**
     * Indicate the venue id of the direction point, the point is on the whole venue on the map.
     * @return the venue id or null if not set.
     */
    @Nullable
    public String getVenueId() {
        return venueId;
    }

    @NonNull
    @Override
    public String toString() {
        return "DirectionPointWrapper{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", placeListId='" + placeListId + '\'' +
                '}';
    }

    /**
     * All fields are null until set, and nothing is validated: an empty builder yields a wrapper
     * with every field null. Each build() makes a new wrapper from the current values, so later
     * setter calls leave wrappers already built unchanged.
     */
    public static class Builder {
        private Double latitude;
        private Double longitude;
        private Double floor;
        private String venueId;
        private String placeId;
        private String placeListId;

        /**
         * Build a new DirectionPointWrapper.
         */
        @NonNull
        public DirectionPointWrapper build() {
            return new DirectionPointWrapper(latitude, longitude, floor, venueId, placeId, placeListId);
        }

        /**
         * Set the floor of the DirectionPointWrapper.
         *
         * @param floor The floor of the DirectionPointWrapper, set to null to not indicate the
         *              floor.
         */
        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * Set the latitude of the DirectionPointWrapper.
         *
         * @param latitude The latitude of the DirectionPointWrapper, set to null to not indicate
         *                 the latitude.
         */
        @NonNull
        public Builder latitude(@Nullable Double latitude) {
            this.latitude = latitude;
            return this;
        }

        /**
         * Set the longitude of the DirectionPointWrapper.
         *
         * @param longitude The longitude of the DirectionPointWrapper, set to null to not indicate
         *                  the longitude.
         */
        @NonNull
        public Builder longitude(@Nullable Double longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * Set the place id of the DirectionPointWrapper.
         *
         * @param placeId The place id of the DirectionPointWrapper, set to null to not indicate
         *                the place id.
         */
        @NonNull
        public Builder placeId(@Nullable String placeId) {
            this.placeId = placeId;
            return this;
        }

        /**
         * Set the place list id of the DirectionPointWrapper.
         *
         * @param placeListId The place list id of the DirectionPointWrapper, set to null to not
         *                    indicate the place list id.
         */
        @NonNull
        public Builder placeListId(@Nullable String placeListId) {
            this.placeListId = placeListId;
            return this;
        }

        /**
         * Set the venue id of the DirectionPointWrapper.
         *
         * @param venueId The venue id of the DirectionPointWrapper, set to null to not indicate
         *                the venue id.
         */
        @NonNull
        public Builder venueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
