package io.pellatro.mapwizeformapbox.api;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * A point that can be put in a Parcel and turned into a DirectionPointWrapper.
 */
public interface DirectionPoint extends Parcelable {

    /**
     * Create a copy of this DirectionPoint
     *
     * @return a new DirectionPointWrapper
     */
    @NonNull
    DirectionPointWrapper toDirectionWrapper();
}
