package io.pellatro.mapwizeformapbox.map;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Universe;
import io.pellatro.mapwizeformapbox.api.Venue;

/**
 * Configuration object to customize how the map is initialised
 */
public class MapOptions implements Parcelable {

    private Double floor;
    private String language;
    private String universeId;
    private String restrictContentToVenueId;
    private String restrictContentToOrganizationId;

    private String centerOnPlaceId;
    private String centerOnVenueId;

    /**
     * Placeholder written to the parcel in place of null Strings. An id that is really
     * "no_content" therefore reads back as null.
     */
    private final String noContent = "no_content";

    /**
     * The parameter order (universeId last) differs from the field order. build() must pass values
     * in this order, since swapping two Strings still compiles.
     */
    private MapOptions(Double floor, String language,
                       String restrictContentToVenueId, String restrictContentToOrganizationId,
                       String centerOnPlaceId, String centerOnVenueId, String universeId) {
        this.floor = floor;
        this.language = language;
        this.universeId = universeId;
        this.restrictContentToVenueId = restrictContentToVenueId;
        this.restrictContentToOrganizationId = restrictContentToOrganizationId;
        this.centerOnPlaceId = centerOnPlaceId;
        this.centerOnVenueId = centerOnVenueId;
    }

    /**
     * @return the starting floor of the map
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * @return the language code used by the map
     */
    @Nullable
    public String getLanguage() {
        return language;
    }

    /**
     * @return the place Id of the centered place
     */
    @Nullable
    public String getCenterOnPlaceId() {
        return centerOnPlaceId;
    }

    /**
     * @return the venue Id of the centered venue
     */
    @Nullable
    public String getCenterOnVenueId() {
        return centerOnVenueId;
    }

    /**
     * @return the venue Id used by the map
     */
    @Nullable
    public String getRestrictContentToVenueId() {
        return restrictContentToVenueId;
    }

    /**
     * @return the organization Id used by the map
     */
    @Nullable
    public String getRestrictContentToOrganizationId() {
        return restrictContentToOrganizationId;
    }

    /**
     * @return the universe Id used by the map
     */
    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    /**
     * Builder class for MapOptions objects.
     */
    public static class Builder {
        private Double floor;
        private String language;
        private String restrictContentToVenueId;
        private String restrictContentToOrganizationId;
        private String universeId;
        private String centerOnPlaceId;
        private String centerOnVenueId;

        /**
         * Every option is null unless set. Calling a setter again overwrites the earlier value.
         */
        public Builder() {

        }

        @NonNull
        public MapOptions build() {
            return new MapOptions(floor, language, restrictContentToVenueId,
                    restrictContentToOrganizationId, centerOnPlaceId, centerOnVenueId, universeId);
        }

        /**
         * Center the map around a place.
         * @param place to be centered.
         * @return Options builder
         */
        @NonNull
        public Builder centerOnPlace(@NonNull Place place) {
            // Only the id is kept, so the Place object is not held by the options. Both
            // centerOnPlace overloads write the same field.
            this.centerOnPlaceId = place.getId();
            return this;
        }

        /**
         * Center the map around a place.
         * @param placeId of the place to be centered.
         * @return Options builder
         */
        @NonNull
        public Builder centerOnPlace(@NonNull String placeId) {
            this.centerOnPlaceId = placeId;
            return this;
        }

        /**
         * Center the map around a venue.
         * @param venue to be centered.
         * @return Options builder
         */
        @NonNull
        public Builder centerOnVenue(@NonNull Venue venue) {
            this.centerOnVenueId = venue.getId();
            return this;
        }

        /**
         * Center the map around a venue.
         * @param venueId of the venue to be centered.
         * @return Options builder
         */
        @NonNull
        public Builder centerOnVenue(@NonNull String venueId) {
            this.centerOnVenueId = venueId;
            return this;
        }

        /**
         * Set the floor on which the map should be initialised.
         * @param floor value
         * @return Options builder
         */
        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * Set the language of places labels displayed on the map
         * @param language code
         * @return Options builder
         */
        @NonNull
        public Builder language(@NonNull String language) {
            this.language = language;
            return this;
        }

        /**
         * Set the organization to restrict place and venue to display on the map.
         * @param organization to restrict.
         * @return Options builder
         */
        @NonNull
        public Builder restrictContentToOrganization(@NonNull String organization) {
            this.restrictContentToOrganizationId = organization;
            return this;
        }

        /**
         * Set the venue to restrict places to display on the map.
         * @param venue to restrict.
         * @return Options builder
         */
        @NonNull
        public Builder restrictContentToVenue(@NonNull Venue venue) {
            // Both restrictContentToVenue overloads write the same field, and the last call wins.
            this.restrictContentToVenueId = venue.getId();
            return this;
        }

        /**
         * Set the venue to restrict places to display on the map.
         * @param venueId for the venue to restrict.
         * @return Options builder
         */
        @NonNull
        public Builder restrictContentToVenue(@NonNull String venueId) {
            this.restrictContentToVenueId = venueId;
            return this;
        }

        /**
         * Set the universe to display on the map.
         * @param universe to restrict.
         * @return Options builder
         */
        @NonNull
        public Builder universe(@NonNull Universe universe) {
            // Only the universe id is stored; both overloads share the field.
            this.universeId = universe.getId();
            return this;
        }

        /**
         * Set the universe to display on the map.
         * @param universeId to restrict.
         * @return Options builder
         */
        @NonNull
        public Builder universe(@NonNull String universeId) {
            this.universeId = universeId;
            return this;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is floor, language, centerOnVenueId, centerOnPlaceId,
     * restrictContentToVenueId, restrictContentToOrganizationId, universeId. The Parcel
     * constructor must read fields in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        // A primitive double cannot hold null, so null is encoded as the sentinel
        // Double.MIN_VALUE.
        if (floor != null) {
            out.writeDouble(floor);
        } else {
            // Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not the most
            // negative one. A real floor of that value reads back as null.
            out.writeDouble(Double.MIN_VALUE);
        }

        if (language != null) {
            out.writeString(language);
        } else {
            out.writeString(noContent);
        }

        if (centerOnVenueId != null) {
            out.writeString(centerOnVenueId);
        } else {
            out.writeString(noContent);
        }

        if (centerOnPlaceId != null) {
            out.writeString(centerOnPlaceId);
        } else {
            out.writeString(noContent);
        }

        if (restrictContentToVenueId != null) {
            out.writeString(restrictContentToVenueId);
        } else {
            out.writeString(noContent);
        }


        if (restrictContentToOrganizationId != null) {
            out.writeString(restrictContentToOrganizationId);
        } else {
            out.writeString(noContent);
        }


        if (universeId != null) {
            out.writeString(universeId);
        } else {
            out.writeString(noContent);
        }

    }

    /**
     * Reads fields in the same order that writeToParcel wrote them, then turns the sentinels back
     * into null.
     */
    private MapOptions(Parcel in) {
        floor = in.readDouble();
        language = in.readString();
        centerOnVenueId = in.readString();
        centerOnPlaceId = in.readString();
        restrictContentToVenueId = in.readString();
        restrictContentToOrganizationId = in.readString();
        universeId = in.readString();

        // Converts the floor sentinel back to null; a real floor such as 0.0 or -1.0 is kept.
        if (floor.equals(Double.MIN_VALUE)) {
            floor = null;
        }

        if (noContent.equals(language)) {
            language = null;
        }

        if (noContent.equals(restrictContentToVenueId)) {
            restrictContentToVenueId = null;
        }

        if (noContent.equals(restrictContentToOrganizationId)) {
            restrictContentToOrganizationId = null;
        }

        if (noContent.equals(universeId)) {
            universeId = null;
        }

        if (noContent.equals(centerOnVenueId)) {
            centerOnVenueId = null;
        }

        if (noContent.equals(centerOnPlaceId)) {
            centerOnPlaceId = null;
        }
    }

    /**
     * Required by Parcelable so the system can rebuild MapOptions from a Parcel.
     */
    public static final Parcelable.Creator<MapOptions> CREATOR
            = new Parcelable.Creator<MapOptions>() {
        public MapOptions createFromParcel(Parcel in) {
            return new MapOptions(in);
        }

        public MapOptions[] newArray(int size) {
            return new MapOptions[size];
        }
    };
}
