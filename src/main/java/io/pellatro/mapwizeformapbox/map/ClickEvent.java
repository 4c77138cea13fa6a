package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.pellatro.mapwizeformapbox.api.LatLngFloor;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Venue;

/**
 * Event received from map onClick call.
 * Can trigger a PLACE_CLICK, VENUE_CLICK, or an empty MAP_CLICK.
 */
public class ClickEvent {

    /**
     * Event types are plain int constants, so a Builder that never calls setEventType yields
     * MAP_CLICK (the int default 0).
     */
    public static final int MAP_CLICK = 0;
    public static final int PLACE_CLICK = 1;
    public static final int VENUE_CLICK = 2;

    private int eventType;
    private LatLngFloor latLngFloor;
    private Venue venue;
    private Place place;

    /**
     * Only the package-private Builder calls this, so events are created inside this package only.
     */
    private ClickEvent(int eventType, LatLngFloor latLngFloor, Place place, Venue venue) {
        this.eventType = eventType;
        this.latLngFloor = latLngFloor;
        this.place = place;
        this.venue = venue;
    }

    /**
     * @return The event type [MAP_CLICK, PLACE_CLICK, VENUE_CLICK]
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * @return The location object of the click
     */
    @NonNull
    public LatLngFloor getLatLngFloor() {
        return latLngFloor;
    }

    /**
     * @return If the click feature was a place, it's the place object, otherwise it's null.
     */
    @Nullable
    public Place getPlace() {
        return place;
    }

    /**
     * @return If the click feature was a venue, it's the venue object, otherwise it's null.
     */
    @Nullable
    public Venue getVenue() {
        return venue;
    }

    /**
     * Unset fields stay null and the event type stays MAP_CLICK. Later setter calls overwrite
     * earlier ones.
     */
    static class Builder {
        private int eventType;
        private LatLngFloor latLngFloor;
        private Venue venue;
        private Place place;

        Builder setEventType(int eventType) {
            this.eventType = eventType;
            return this;
        }

        Builder setLatLngFloor(LatLngFloor latLngFloor) {
            this.latLngFloor = latLngFloor;
            return this;
        }


        Builder setPlace(Place place) {
            this.place = place;
            return this;
        }

        Builder setVenue(Venue venue) {
            this.venue = venue;
            return this;
        }

        ClickEvent build () {
            return new ClickEvent(eventType, latLngFloor, place, venue);
        }
    }
}
