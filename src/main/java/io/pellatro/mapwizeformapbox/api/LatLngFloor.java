package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A LatLng with an optional floor, where null means no floor.
 */
public class LatLngFloor extends LatLng implements Parcelable, DirectionPoint {

    private Double floor;

    /**
     * Constructs a LatLngFloor with latitude and longitude of zero, being at the
     * intersection of the
     * Equator and the Prime Meridian, and no floor.
     */
    public LatLngFloor() {
        super();
    }

    /**
     * Constructs a LatLngFloor with the specified latitude and longitude in degrees and floor.
     *
     * @param latitude  the latitude coordinate of this LatLng in degrees.
     * @param longitude the longitude coordinate of this LatLng in degrees.
     * @param floor the floor coordinate of this LatLngFloor.
     */
    public LatLngFloor(double latitude, double longitude, @Nullable Double floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    /**
     * Reads in the same order writeToParcel writes: latitude, longitude, floor. Double.MAX_VALUE
     * turns back into null, so a real floor of that value cannot survive a parcel.
     */
    private LatLngFloor(@NonNull Parcel in) {
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        floor = in.readDouble();
        if (floor.equals(Double.MAX_VALUE)) {
            floor = null;
        }
    }

    /**
     * Constructs a LatLngFloor with a LatLng object and no floor.
     *
     * @param latLng the object which contain coordination
     */
    public LatLngFloor(@NonNull LatLng latLng) {
        super(latLng);
        floor = null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Return the floor in this object.
     *
     * @return the floor
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    public void setFloor(@Nullable Double floor) {
        this.floor = floor;
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Carries only coordinates and floor, with no venue or place ids.
        return new DirectionPointWrapper.Builder()
                .latitude(getLatitude())
                .longitude(getLongitude())
                .floor(getFloor())
                .build();
    }

    @NonNull
    @Override
    public String toString() {
        return "LatLngFloor{" +
                "latitude=" + super.getLatitude() +
                "longitude=" + super.getLongitude() +
                "floor=" + floor +
                '}';
    }


    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {

        // Must stay in the same order the Parcel constructor reads.
        dest.writeDouble(getLatitude());
        dest.writeDouble(getLongitude());
        // A missing floor is written as Double.MAX_VALUE
        dest.writeDouble(getFloor() != null ? getFloor() : Double.MAX_VALUE);
    }


    @NonNull
    public static final Parcelable.Creator<LatLngFloor> CREATOR
            = new Parcelable.Creator<LatLngFloor>() {

        public LatLngFloor createFromParcel(Parcel in) {
            return new LatLngFloor(in);
        }


        public LatLngFloor[] newArray(int size) {
            return new LatLngFloor[size];
        }
    };
}
