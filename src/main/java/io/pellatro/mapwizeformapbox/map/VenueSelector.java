package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizeformapbox.api.Venue;

import java.util.List;

/**
 * Picks the venue in view: from zoom 15 on, among the venues whose bounds meet the visible
 * bounds, the one whose center is nearest the camera target. The listener hears only changes,
 * with null when no venue is in view any more.
 */
class VenueSelector {

    interface OnVenueSelectedListener {
        void onVenueSelected(@Nullable Venue venue);
    }

    private static final double MIN_ZOOM = 15;

    private Venue venue;

    void selectVenue(List<Venue> venues, LatLngBounds visibleBounds, CameraPosition cameraPosition, OnVenueSelectedListener listener) {
        Venue selected = null;
        if (cameraPosition.zoom >= MIN_ZOOM) {
            double nearest = Double.MAX_VALUE;
            for (Venue candidate : venues) {
                LatLngBounds bounds = candidate.getBounds();
                if (bounds == null || bounds.intersect(visibleBounds) == null) {
                    continue;
                }
                double distance = bounds.getCenter().distanceTo(cameraPosition.target);
                if (distance < nearest) {
                    nearest = distance;
                    selected = candidate;
                }
            }
        }
        boolean changed = selected == null ? venue != null : venue == null || !venue.getId().equals(selected.getId());
        if (changed) {
            venue = selected;
            listener.onVenueSelected(selected);
        }
    }

    @Nullable
    Venue getVenue() {
        return venue;
    }

    void reset() {
        venue = null;
    }
}
