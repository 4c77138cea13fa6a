package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

/**
 * This class holds the data parsed from a url
 */
public class ParsedUrlObject {
    /**
     * Values read from a parsed URL. Fields absent from the URL stay null, and only accessKey can
     * change after construction.
     */
    private Venue venue;
    private String accessKey;
    private IndoorLocation indoorLocation;
    /**
     * A Double, as Layer floors are.
     */
    private Double floor;
    private String type;
    private LatLngBounds bounds;
    private Place place;
    private DirectionPoint from;
    private DirectionPoint to;
    private Direction direction;
    private Boolean accessible;
    private Universe universe;
    private String language;
    private Double zoom;


    /**
     * Package-private: only code in this package builds it.
     */
    ParsedUrlObject(Venue venue, String accessKey, IndoorLocation indoorLocation, Double floor, String type, LatLngBounds bounds, Place place, DirectionPoint from, DirectionPoint to, Direction direction, Boolean accessible, Universe universe, String language, Double zoom) {
        this.venue = venue;
        this.accessKey = accessKey;
        this.indoorLocation = indoorLocation;
        this.floor = floor;
        this.type = type;
        this.bounds = bounds;
        this.place = place;
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.accessible = accessible;
        this.universe = universe;
        this.language = language;
        this.zoom = zoom;
    }

    /**
     * @return the access key if set
     */
    @Nullable
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * @return a Boolean if accessible is set
     */
    @Nullable
    public Boolean getAccessible() {
        return accessible;
    }

    /**
     * @return the bounds
     */
    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * @return the direction if set
     */
    @Nullable
    public Direction getDirection() {
        return direction;
    }

    /**
     * @return the floor if set
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * @return the starting point if set
     */
    @Nullable
    public DirectionPoint getFrom() {
        return from;
    }

    /**
     * @return an IndoorLocation object if set
     */
    @Nullable
    public IndoorLocation getIndoorLocation() {
        return indoorLocation;
    }

    /**
     * @return the language if set
     */
    @Nullable
    public String getLanguage() {
        return language;
    }

    /**
     * @return the place if set
     */
    @Nullable
    public Place getPlace() {
        return place;
    }

    /**
     * @return the destination if set
     */
    @Nullable
    public DirectionPoint getTo() {
        return to;
    }

    /**
     * @return the type
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * @return a Universe object if set
     */
    @Nullable
    public Universe getUniverse() {
        return universe;
    }

    /**
     * @return a Venue object
     */
    @NonNull
    public Venue getVenue() {
        return venue;
    }

    /**
     * @return the zoom if set
     */
    @Nullable
    public Double getZoom() {
        return zoom;
    }

    /**
     * @param accessKey the new access key
     */
    public void setAccessKey(String accessKey) { this.accessKey = accessKey; }

    @NonNull
    @Override
    public String toString() {
        // language and zoom are not included in this text.
        return "ParsedUrlObject{" +
                "venue=" + venue +
                ", accessKey='" + accessKey + '\'' +
                ", indoorLocation=" + indoorLocation +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", bounds=" + bounds +
                ", place=" + place +
                ", from=" + from +
                ", to=" + to +
                ", direction=" + direction +
                ", accessible=" + accessible +
                ", universe=" + universe +
                '}';
    }
}
