package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;

/**
 * Configuration object to customize how directions are drawn on the map
 */
public class DirectionOptions {

    /**
     * Fields are set only through the Builder; the object itself has no setters.
     */
    private Icon endMarkerIcon;
    private boolean centerOnStart;
    private boolean displayEndMarker;
    private boolean setToStartingFloor;

    /**
     * The parameter order here differs from the field order. All three flags are booleans, so
     * swapping two arguments would still compile and silently change behaviour.
     */
    private DirectionOptions(Icon endMarkerIcon, boolean displayEndMarker, boolean centerOnStart, boolean setToStartingFloor) {
        this.endMarkerIcon = endMarkerIcon;
        this.centerOnStart = centerOnStart;
        this.displayEndMarker = displayEndMarker;
        this.setToStartingFloor = setToStartingFloor;
    }

    /**
     * @return The custom marker icon for the end marker.
     */
    @Nullable
    public Icon getEndMarkerIcon() {
        return endMarkerIcon;
    }

    /**
     * @return True if the map is centered on the start point of the directions, otherwise false.
     */
    public boolean isCenterOnStart() { return centerOnStart; }

    /**
     * @return True if an end marker was added to the destination at the end point, otherwise false.
     */
    public boolean isDisplayEndMarker() {
        return displayEndMarker;
    }

    /**
     * @return True if the map floor will be set to the starting direction point, otherwise false.
     */
    public boolean isSetToStartingFloor() {
        return setToStartingFloor;
    }

    /**
     * Builder class for DirectionOptions objects.
     */
    public static class Builder {
        private Icon endMarkerIcon;
        private boolean displayEndMarker;
        private boolean centerOnStart;
        private boolean setToStartingFloor;

        /**
         * Defaults: no custom icon (null), and the end marker, centering on start and switching to
         * the starting floor all enabled.
         */
        public Builder(){
            this.endMarkerIcon = null;
            this.displayEndMarker = true;
            this.centerOnStart = true;
            this.setToStartingFloor = true;
        }

        @NonNull
        public DirectionOptions build() {
            // Arguments must follow the constructor's order (icon, displayEndMarker,
            // centerOnStart, setToStartingFloor), not the field order.
            return new DirectionOptions(endMarkerIcon, displayEndMarker, centerOnStart, setToStartingFloor);
        }

        /**
         * Set if the map will be centered automatically on the start point of the direction.
         * Default true.
         * @param centerOnStart if true, the starting point of the direction will be centered.
         * @return Options builder
         */
        @NonNull
        public Builder centerOnStart(boolean centerOnStart) {
            this.centerOnStart = centerOnStart;
            return this;
        }

        /**
         * Set if the marker will be added to the end point of the direction.
         * Default true.
         * @param displayEndMarker if true, the marker will be displayed.
         * @return Options builder
         */
        @NonNull
        public Builder displayEndMarker(boolean displayEndMarker) {
            this.displayEndMarker = displayEndMarker;
            return this;
        }

        /**
         * Set a custom marker icon for the end point of the direction.
         * @param endMarkerIcon to be displayed at the end point.
         * @return Options builder
         */
        @NonNull
        public Builder endMarkerIcon(@Nullable Icon endMarkerIcon) {
            // Passing null clears any icon set earlier.
            this.endMarkerIcon = endMarkerIcon;
            return this;
        }

        /**
         * Set if the floor of the starting point should be set on the map.
         * @param setToStartingFloor true, the starting floor will be selected
         * @return Options builder
         */
        @NonNull
        public Builder setToStartingFloor(boolean setToStartingFloor) {
            this.setToStartingFloor = setToStartingFloor;
            return this;
        }
    }
}
