package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A LatLngFloor tied to a venue id.
 */
public class LatLngFloorInVenue extends LatLngFloor {

    String venueId;

    /**
     * Same layout as LatLngFloor with the venue id string appended, so each Creator reads only its
     * own class's parcels. Double.MAX_VALUE maps back to a null floor.
     */
    private LatLngFloorInVenue(Parcel in) {
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setFloor(in.readDouble());
        if (getFloor() == null || Double.MAX_VALUE == getFloor()) {
            setFloor(null);
        }
        String venueId = in.readString();
        // A null string leaves venueId null.
        if (venueId != null) {
            setVenueId(venueId);
        }
    }

    /**
     * Constructs a LatLngFloorVenue with the specified latitude, longitude, floor in degrees and a venue id.
     *
     * @param latitude  the latitude coordinate of this LatLng in degrees.
     * @param longitude the longitude coordinate of this LatLng in degrees.
     * @param floor the floor coordinate of this LatLngFloorVenue.
     * @param venueId the venue id to identify the venue on which the LatLngFloorVenue belong to.
     */
    public LatLngFloorInVenue(@NonNull Double latitude, @NonNull Double longitude, @Nullable Double floor, @NonNull String venueId) {
        super(latitude, longitude, floor);
        this.venueId = venueId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(@NonNull String venueId) {
        this.venueId = venueId;
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Unlike the parent class, the wrapper also carries the venue id.
        return new DirectionPointWrapper.Builder()
                .latitude(getLatitude())
                .longitude(getLongitude())
                .floor(getFloor())
                .venueId(getVenueId())
                .build();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Order is latitude, longitude, floor, venue id, matching the Parcel constructor.
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        dest.writeDouble(getFloor() != null ? getFloor() : Double.MAX_VALUE);
        dest.writeString(getVenueId());
    }

    @NonNull
    public static final Parcelable.Creator<LatLngFloorInVenue> CREATOR
            = new Parcelable.Creator<LatLngFloorInVenue>() {

        public LatLngFloorInVenue createFromParcel(Parcel in) {
            return new LatLngFloorInVenue(in);
        }


        public LatLngFloorInVenue[] newArray(int size) {
            return new LatLngFloorInVenue[size];
        }
    };
}
