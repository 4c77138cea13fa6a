/*
 * Receives possibly null locations and whole-degree headings that IndoorLocationTracker fans out.
 */
package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.Nullable;

import io.indoorlocation.core.IndoorLocation;

interface TrackingListener {
    void onLocationChanged(@Nullable IndoorLocation location);
    void onHeadingChanged(float heading);
}
