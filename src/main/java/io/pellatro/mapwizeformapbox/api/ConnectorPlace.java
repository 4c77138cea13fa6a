package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A connector is a place with a type equals to RAMP, STAIRS, ELEVATOR or ESCALATOR.
 */

public class ConnectorPlace {
    private String id;
    private String venueId;
    /**
     * Latitude and longitude kept as one string joined by ",,,,", for example "48.85,,,,2.35".
     */
    private String coordinates;
    private Double floor;
    private String iconUrl;
    private String type;



    /**
     * Return the place coordiantes
     *
     * @return the coordinates of the place.
     */
    @NonNull
    public LatLng getCoordinates() {
        // Reverses the constructor's encoding: "48.85,,,,2.35" gives 48.85 and 2.35. Needs
        // coordinates that were non-null at construction. A double's text never contains a comma,
        // so the separator cannot cut a number.
        String[] parts = this.coordinates.split(",,,,");
        return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
    }

    /**
     * The floor on which the place is located.
     *
     * @return The floor or null if the place is not on a specific floor.
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * The URL to the icon of this place.
     *
     * @return The url to the icon of this place or null is the place use the default
     * icon.
     */
    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Return the place id.
     *
     * @return the place id.
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Return the place type.
     *
     * @return The place type, RAMP, STAIRS, ESCALATOR or ELEVATOR.
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * Get the venue id to which the place belong to.
     *
     * @return the venue id.
     */
    @NonNull
    public String getVenueId() {
        return venueId;
    }

    ConnectorPlace(String id, String venueId, LatLng coordinates, Double floor, String iconUrl, String type) {
        this.id = id;
        this.venueId = venueId;
        if (coordinates != null) {
            // Double-to-string always uses '.' as the decimal mark, so Double.parseDouble reads
            // the text back.
            this.coordinates = coordinates.getLatitude() + ",,,," + coordinates.getLongitude();
        }
        this.floor = floor;
        this.iconUrl = iconUrl;
        this.type = type;
        // The literal text "null" marks a missing icon and is replaced by the default for the four
        // connector types. Any other type keeps "null". iconUrl itself must not be null here.
        if (this.iconUrl.equals("null")) {

            switch(type) {
                case "ELEVATOR":
                    this.iconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/elevator.png";
                    break;

                case "STAIRS":
                    this.iconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/stairs.png";
                    break;

                case "RAMP":
                    this.iconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/ramp.png";
                    break;

                case "ESCALATOR":
                    this.iconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/escalator.png";
                    break;
            }
        }
    }

    private final String elevatorIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/elevator.png";
    private final String escalatorIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/escalator.png";
    private final String stairsIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/stairs.png";
    private final String rampIconUrl = "https://mapwizecdn2.azureedge.net/placetypes/30/ramp.png";

    /**
     * Coordinates compare by their encoded text, so two places match only when both doubles print
     * the same.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectorPlace that = (ConnectorPlace) o;

        if (id != null ? !id.equals(that.id) : that.id != null) {
            return false;
        }
        if (venueId != null ? !venueId.equals(that.venueId) : that.venueId != null) {
            return false;
        }
        if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null) {
            return false;
        }
        if (floor != null ? !floor.equals(that.floor) : that.floor != null) {
            return false;
        }
        if (iconUrl != null ? !iconUrl.equals(that.iconUrl) : that.iconUrl != null) {
            return false;
        }
        return type != null ? type.equals(that.type) : that.type == null;

    }

    /**
     * Uses the same six fields as equals, so equal places have equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (venueId != null ? venueId.hashCode() : 0);
        result = 31 * result + (coordinates != null ? coordinates.hashCode() : 0);
        result = 31 * result + (floor != null ? floor.hashCode() : 0);
        result = 31 * result + (iconUrl != null ? iconUrl.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return "ConnectorPlace{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", coordinates=" + coordinates +
                ", floor=" + floor +
                ", iconUrl='" + iconUrl + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
