package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Rendering properties for a place. A null value means "not set", which Place.getCurrentStyle
 * reads as "use the place's own value".
 */
public class Style implements Parcelable {
    @NonNull
    public static final Creator<Style> CREATOR = new Creator<Style>() {
        public Style createFromParcel(Parcel in) {
            return new Style(in);
        }
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };

    private String markerUrl;
    private String strokeColor;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private String fillColor;
    private Double fillOpacity;
    private Boolean markerDisplay;
    private Boolean shapeDisplay;

    /**
     * Any value may be null here, including the two display flags.
     */
    Style(String markerUrl, String strokeColor, Double strokeOpacity, Integer strokeWidth, String fillColor, Double fillOpacity, Boolean markerDisplay, Boolean shapeDisplay) {
        this.markerUrl = markerUrl;
        this.strokeColor = strokeColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.markerDisplay = markerDisplay;
        this.shapeDisplay = shapeDisplay;
    }

    /**
     * Reads in writeToParcel order. The numeric wrappers are written as values, so one that is
     * not set comes back null.
     */
    private Style(Parcel in) {
        this.markerUrl = in.readString();
        this.strokeColor = in.readString();
        this.strokeOpacity = (Double) in.readValue(Double.class.getClassLoader());
        this.strokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.fillColor = in.readString();
        this.fillOpacity = (Double) in.readValue(Double.class.getClassLoader());
        // A byte of 0 means false; any other value means true.
        this.markerDisplay = in.readByte() != 0;
        this.shapeDisplay = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The css color of the place polygon fill
     *
     */
    @Nullable
    public String getFillColor() {
        return fillColor;
    }

    /** The opacity of the place polygon fill
     *
     */
    @Nullable
    public Double getFillOpacity() {
        return fillOpacity;
    }

    /** Indicate if the marker should be displayed or not
     *
     */
    @NonNull
    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    /** A marker url to use instead of the Place marker
     *
     */
    @NonNull
    public String getMarkerUrl() {
        return markerUrl;
    }

    /** Indicate if the shape should be displayed or not
     *
     */
    @NonNull
    public Boolean getShapeDisplay() {
        return shapeDisplay;
    }

    /** The css color of the place polygon stroke
     *
     */
    @Nullable
    public String getStrokeColor() {
        return strokeColor;
    }

    /** The opacity of the place polygon stroke
     *
     */
    @Nullable
    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    /** The width of the place polygon stroke in pixel
     *
     */
    @Nullable
    public Integer getStrokeWidth() {
        return strokeWidth;
    }
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Order must match the Parcel constructor: markerUrl, strokeColor, strokeOpacity,
        // strokeWidth, fillColor, fillOpacity, markerDisplay, shapeDisplay.
        dest.writeString(markerUrl);
        dest.writeString(strokeColor);
        dest.writeValue(strokeOpacity);
        dest.writeValue(strokeWidth);
        dest.writeString(fillColor);
        dest.writeValue(fillOpacity);
        dest.writeByte((byte) (markerDisplay  ? 1 : 0));
        dest.writeByte((byte) (shapeDisplay ? 1 : 0));
    }

    public static class Builder {

        /**
         * All visual values start unset, so a built style overrides none of them.
         */
        private String markerUrl = null;
        private String strokeColor = null;
        private Double strokeOpacity = null;
        private Integer strokeWidth = null;
        private String fillColor = null;
        private Double fillOpacity = null;
        /**
         * Both display flags start true. A custom style built without calling markerDisplay
         * therefore forces the marker on, even for a place whose own markerDisplay is false.
         */
        private Boolean markerDisplay = true;
        private Boolean shapeDisplay = true;

        /**
         * Create a {@link Style} with the values set by
         * {@link #setMarkerUrl(String)},
         * {@link #setStrokeColor(String)},
         * {@link #setStrokeOpacity(Double)},
         * {@link #setStrokeWidth(Integer)},
         * {@link #setFillColor(String)},
         * {@link #setFillOpacity(Double)},
         * {@link #markerDisplay(Boolean)},
         * {@link #shapeDisplay(Boolean)}.
         *
         * @return The Style with the parameters set via the Builder
         */
        @NonNull
        public Style build() {
            // Values are passed through as given; colors, opacities and widths are not checked.
            return new Style(markerUrl, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, shapeDisplay);
        }

        /**
         * Define markerDisplay (true by default)
         *
         * @param markerDisplay markerDisplay
         * @return the same builder
         */
        @NonNull
        public Builder markerDisplay(@NonNull Boolean markerDisplay) {
            // A null here leaves the flag unset, so getCurrentStyle falls back to the place's own
            // markerDisplay.
            this.markerDisplay = markerDisplay;
            return this;
        }

        /**
         * Define fillColor (null for no fill Color)
         *
         * @param fillColor The color used to fill the polygon/line/circle in hexadecimal RGB.
         * @return the same builder
         */
        @NonNull
        public Builder setFillColor(@Nullable String fillColor) {
            this.fillColor = fillColor;
            return this;
        }

        /**
         * Define fillOpacity (null for no fill Opacity)
         *
         * @param fillOpacity The opacity of the fill color.
         * @return the same builder
         */
        @NonNull
        public Builder setFillOpacity(@Nullable Double fillOpacity) {
            this.fillOpacity = fillOpacity;
            return this;
        }

        /**
         * Define markerUrl (null for no marker URL)
         *
         * @param markerUrl A marker URL to use instead of the Place marker
         * @return the same builder
         */
        @NonNull
        public Builder setMarkerUrl(@Nullable String markerUrl) {
            this.markerUrl = markerUrl;
            return this;
        }

        /**
         * Define strokeColor (null for no stroke Color)
         *
         * @param strokeColor The color used to stroke the polygon/line/circle in hexadecimal RGB.
         * @return the same builder
         */
        @NonNull
        public Builder setStrokeColor(@Nullable String strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        /**
         * Define strokeOpacity (null for no stroke Opacity)
         *
         * @param strokeOpacity The opacity of the stroke color.
         * @return the same builder
         */
        @NonNull
        public Builder setStrokeOpacity(@Nullable Double strokeOpacity) {
            this.strokeOpacity = strokeOpacity;
            return this;
        }

        /**
         * Define strokeWidth (null for no stroke Width)
         *
         * @param strokeWidth The width of the stroke in pixel.
         * @return the same builder
         */
        @NonNull
        public Builder setStrokeWidth(@Nullable Integer strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        /**
         * Define shapeDisplay (true by default)
         *
         * @param shapeDisplay shapeDisplay
         * @return the same builder
         */
        @NonNull
        public Builder shapeDisplay(@NonNull Boolean shapeDisplay) {
            // A null here is read by getCurrentStyle as "show the shape".
            this.shapeDisplay = shapeDisplay;
            return this;
        }
    }

}
