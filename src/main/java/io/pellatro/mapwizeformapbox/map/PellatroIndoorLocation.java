/*
 * Wraps an IndoorLocation so it can serve as a DirectionPoint.
 */
package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;

import io.indoorlocation.core.IndoorLocation;
import io.pellatro.mapwizeformapbox.api.DirectionPoint;
import io.pellatro.mapwizeformapbox.api.DirectionPointWrapper;

/**
 * Extension of IndoorLocation usable as a direction point
 */
public class PellatroIndoorLocation extends IndoorLocation implements DirectionPoint {
    public PellatroIndoorLocation(IndoorLocation indoorLocation) {
        // Copies provider, latitude, longitude, floor and time through the superclass constructor;
        // accuracy is set afterwards.
        super(indoorLocation.getProvider(), indoorLocation.getLatitude(), indoorLocation.getLongitude(), indoorLocation.getFloor(), indoorLocation.getTime());
        this.setAccuracy(indoorLocation.getAccuracy());
    }

    @Override
    @NonNull
    public DirectionPointWrapper toDirectionWrapper() {
        // Only latitude, longitude and floor go into the direction wrapper; provider, time and
        // accuracy are not carried over.
        return new DirectionPointWrapper.Builder()
                .latitude(this.getLatitude())
                .longitude(this.getLongitude())
                .floor(this.getFloor())
                .build();
    }


}
