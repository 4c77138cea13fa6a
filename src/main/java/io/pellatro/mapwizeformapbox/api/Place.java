/*
 * Holds one map place: its identity, names, drawing values, positions, geometry and translations,
 * built from parsed data through the package-private constructor or rebuilt from a Parcel. Marker
 * and entrance positions are kept as delimited text and geometry as geoJSON text, and each is
 * turned back into objects on every getter call. Drawing values come from the place itself unless
 * a custom style set through setCustomStyle supplies them, which getCurrentStyle and the color
 * getters resolve field by field. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable, DirectionPoint, PellatroObject {
    @NonNull
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
    private String id;
    private String venueId;
    private String name;
    private String alias;
    private String strokeColor;
    private Double fillOpacity;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private String fillColor;
    private Integer order;
    private String icon;
    /**
     * Marker position as "lat,,,,lng,,,,floor" text, or null when the place has no marker;
     * getMarker parses it back on each call.
     */
    private String markerPosition;
    private String entrancePosition;
    private String geometryJson;
    private List<Translation> translations;
    private List<Universe> universes;
    private Double floor;
    private Boolean searchable;
    private Boolean visible;
    private Boolean clickable;
    private JSONObject data;
    /**
     * Starts null and changes only through setCustomStyle; any value it sets wins over the place's
     * own drawing values wherever a getter checks it first.
     */
    private Style customStyle = null;
    private String iconDataUrl;
    private Boolean markerDisplay;

    /**
     * Package-private, so places are created only inside this package. Marker and entrance are
     * flattened to text: latitude 48.85, longitude 2.35 and floor 1.0 become
     * "48.85,,,,2.35,,,,1.0", and a null floor becomes the text "null" through string
     * concatenation. A null marker or entrance leaves the matching field null.
     */
    Place(String id, String venueId, String name, String alias, String icon, String iconDataUrl, String fillColor, String strokeColor, Double fillOpacity, Double strokeOpacity, Integer strokeWidth, Integer order, Double floor, Boolean searchable, Boolean visible, Boolean clickable, LatLngFloor marker, LatLngFloor entrance, String geometryJson, List<Universe> universes, List<Translation> translations, Boolean markerDisplay, JSONObject data) {
        this.id = id;
        this.venueId = venueId;
        this.name = name;
        this.alias = alias;
        this.icon = icon;
        this.iconDataUrl = iconDataUrl;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.fillOpacity = fillOpacity;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.order = order;
        this.floor = floor;
        this.searchable = searchable;
        this.visible = visible;
        this.clickable = clickable;
        if (marker != null) {
            this.markerPosition = String.valueOf(marker.getLatitude()) + ",,,," + marker.getLongitude() + ",,,," + marker.getFloor();
        }
        if (entrance != null) {
            this.entrancePosition = String.valueOf(entrance.getLatitude()) + ",,,," + entrance.getLongitude() + ",,,," + entrance.getFloor();
        }
        this.geometryJson = geometryJson;
        this.universes = universes;
        this.translations = translations;
        this.markerDisplay = markerDisplay;
        this.data = data;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later read. The custom style is restored too, so a parcelled place keeps
     * its override.
     */
    private Place(Parcel in) {
        this.id = in.readString();
        this.venueId = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.icon = in.readString();
        this.markerPosition = in.readString();
        this.fillColor = in.readString();
        this.strokeColor = in.readString();
        this.entrancePosition = in.readString();
        this.geometryJson = in.readString();
        // The wrapper fields other than floor are read back as primitives, so after unparcelling
        // they always hold a value. A null floor stays null.
        this.fillOpacity = in.readDouble();
        this.strokeOpacity = in.readDouble();
        this.strokeWidth = in.readInt();
        this.order = in.readInt();
        // Floor goes through readValue to match writeValue, which keeps a null floor distinct from
        // a number.
        this.floor = (Double) in.readValue(Double.class.getClassLoader());
        this.searchable = in.readByte() != 0;
        this.visible = in.readByte() != 0;
        this.clickable = in.readByte() != 0;
        // Fresh lists are created first because readList fills an existing list rather than
        // returning one.
        this.translations = new ArrayList<>();
        in.readList(this.translations, Translation.class.getClassLoader());
        this.universes = new ArrayList<>();
        in.readList(this.universes, Universe.class.getClassLoader());
        this.customStyle = in.readParcelable(Style.class.getClassLoader());
        // Written as one byte, so any nonzero byte reads back as true.
        this.markerDisplay = in.readByte() != 0;
        // A null data is written as a null string. If the stored text is not valid JSON, the
        // stack trace is printed and data stays null.
        try {
            String dataJson = in.readString();
            this.data = dataJson == null ? null : new JSONObject(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.iconDataUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // Identity is the id alone: two places with the same id are equal whatever their other
        // fields hold.
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Place place = (Place) o;

        return id.equals(place.id);
    }

    /**
     * The alias of the place
     *
     */
    @NonNull
    @Override
    public String getAlias() {
        return alias;
    }

    @Nullable
    public LatLngBounds getBounds() {
        // Builds bounds from the parsed geometry. A Point gives a box 0.0001 degrees above and
        // below it at the same longitude, so latitude 45.0 spans 44.9999 to 45.0001. A Polygon
        // includes every point of every ring. Any other geometry type, or geoJSON that fails to
        // parse, yields null. Each getGeometry call parses the text again.
        if (this.getGeometry() instanceof Point) {
            Point point = (Point) this.getGeometry();
            return new LatLngBounds.Builder()
                    .include(new LatLng(point.latitude() - 0.0001, point.longitude()))
                    .include(new LatLng(point.latitude() + 0.0001, point.longitude()))
                    .build();
        } else if (this.getGeometry() instanceof Polygon) {
            Polygon polygon = (Polygon) this.getGeometry();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (List<Point> points : polygon.coordinates()) {
                for (Point point : points) {
                    builder.include(new LatLng(point.latitude(), point.longitude()));
                }
            }
            return builder.build();
        }
        return null;
    }

    /**
     * The clickable property
     *
     */
    @NonNull
    public Boolean getClickable() {
        return clickable;
    }

    /**
     * The current style to use for rendering the place polygon/line or marker/entrance.
     * Each value comes from the custom style if it sets one, else from the place itself.
     *
     */
    @NonNull
    public Style getCurrentStyle() {
        // Each value is chosen separately. A custom style that sets only fill color "#FF0000"
        // yields that fill, with every other value taken from the place.
        String markerUrl =
            (this.customStyle != null && this.customStyle.getMarkerUrl() != null)
                ? this.customStyle.getMarkerUrl()
                : this.icon;
        String strokeColor =
            (this.customStyle != null && this.customStyle.getStrokeColor() != null)
                ? this.customStyle.getStrokeColor()
                : this.strokeColor;
        Double strokeOpacity =
            (this.customStyle != null && this.customStyle.getStrokeOpacity() != null)
                ? this.customStyle.getStrokeOpacity()
                : this.strokeOpacity;
        Integer strokeWidth =
            (this.customStyle != null && this.customStyle.getStrokeWidth() != null)
                ? this.customStyle.getStrokeWidth()
                : this.strokeWidth;
        String fillColor =
            (this.customStyle != null && this.customStyle.getFillColor() != null)
                ? this.customStyle.getFillColor()
                : this.fillColor;
        Double fillOpacity =
            (this.customStyle != null && this.customStyle.getFillOpacity() != null)
                ? this.customStyle.getFillOpacity()
                : this.fillOpacity;

        Boolean markerDisplay = (this.customStyle != null && this.customStyle.getMarkerDisplay() != null)
                ? this.customStyle.getMarkerDisplay()
                : this.markerDisplay;

        // Shape display is true unless a custom style explicitly sets it to false; the place has
        // no value of its own for it.
        Boolean shapeDisplay = (this.customStyle == null || this.customStyle.getShapeDisplay() == null || this.customStyle.getShapeDisplay());

        return new Style(markerUrl, strokeColor, strokeOpacity, strokeWidth, fillColor, fillOpacity, markerDisplay, shapeDisplay);
    }

    /** A custom style to be used to display the place
     *
     */
    @Nullable
    public Style getCustomStyle() {
        return customStyle;
    }

    @Nullable
    public JSONObject getData() {
        return data;
    }

    /**
     * The entrance of the place
     *
     */
    @Nullable
    public LatLngFloor getEntrance() {
        if (entrancePosition == null) {
            return null;
        }
        // Splits the stored text back into latitude, longitude and floor. A third part of literal
        // "null" means no floor.
        String[] splittedEntrancePosition = entrancePosition.split(",,,,");
        return new LatLngFloor(Double.parseDouble(splittedEntrancePosition[0]), Double.parseDouble(splittedEntrancePosition[1]), splittedEntrancePosition[2].equals("null") ? null : Double.parseDouble(splittedEntrancePosition[2]));
    }

    /**
     * The place polygon fill color as a css color
     *
     */
    @Nullable
    public String getFillColor() {
        // Follows the same custom-first rule as getCurrentStyle, for the fill color alone.
        if (customStyle != null && customStyle.getFillColor() != null) {
            return customStyle.getFillColor();
        } else {
            return fillColor;
        }
    }

    /**
     * The place polygon fill opacity
     *
     */
    @Nullable
    public Double getFillOpacity() {
        if (customStyle != null && customStyle.getFillOpacity() != null) {
            return customStyle.getFillOpacity();
        } else {
            return fillOpacity;
        }
    }

    /**
     * The floor of the place
     *
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * The geometry of the place
     *
     */
    @Nullable
    public Geometry getGeometry() {
        try {
            // Parses the stored geoJSON through PellatroJsonParser on every call. A JSONException
            // is swallowed and reported as null.
            return PellatroJsonParser.parseGeometry(this.geometryJson);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The place geometry as a geoJSON string, null for a place without geometry
     *
     */
    @Nullable
    public String getGeometryAsString() {
        return geometryJson;
    }

    @NonNull
    @Override
    public String getIcon() {
        return icon;
    }

    /**
     * The image of the marker as an image array
     *
     */
    @NonNull
    public byte[] getIconImage() {
        // iconDataUrl holds a data URL. The bytes are the Base64 text after the "base64," marker,
        // and startPos + 7 skips that marker's seven characters.
        if (iconDataUrl == null) {
            return null;
        }
        int startPos = iconDataUrl.indexOf("base64,");
        return Base64.decode(iconDataUrl.substring(startPos + 7), Base64.DEFAULT);
    }

    /**
     * The ID of the place
     *
     */
    @NonNull
    @Override
    public String getId() {
        return id;
    }

    /**
     * The position of the Marker / Place icon
     *
     */
    @Nullable
    public LatLngFloor getMarker() {
        if (markerPosition == null) {
            return null;
        }
        // Uses the same format as getEntrance, written by the constructor.
        String[] splittedMarkerPosition = markerPosition.split(",,,,");
        return new LatLngFloor(Double.parseDouble(splittedMarkerPosition[0]), Double.parseDouble(splittedMarkerPosition[1]), splittedMarkerPosition[2].equals("null") ? null : Double.parseDouble(splittedMarkerPosition[2]));
    }

    /**
     * The markerDisplay property
     *
     */
    @NonNull
    public Boolean getMarkerDisplay() {
        return markerDisplay;
    }

    /**
     * The name of the place
     *
     */
    @NonNull
    @Override
    public String getName() {
        return name;
    }

    /**
     * The order property
     *
     */
    @NonNull
    public Integer getOrder() {
        return order;
    }

    /**
     * The searchable property
     *
     */
    @NonNull
    public Boolean getSearchable() {
        return searchable;
    }

    /**
     * The place polygon stroke color as a css color
     *
     */
    @Nullable
    public String getStrokeColor() {
        // Follows the same custom-first rule as getFillColor, for the stroke color.
        if (customStyle != null && customStyle.getStrokeColor() != null) {
            return customStyle.getStrokeColor();
        } else {
            return strokeColor;
        }
    }

    /**
     * The place polygon stroke opacity
     *
     */
    @Nullable
    public Double getStrokeOpacity() {
        // Returns the place's own value; getCurrentStyle is where a custom stroke opacity is
        // applied.
        return strokeOpacity;
    }

    /**
     * The stroke width of the place polygon or line in pixel
     *
     */
    @Nullable
    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * The style of the Place based on its own properties
     *
     */
    @NonNull
    public Style getStyle() {
        // Unlike getCurrentStyle, this ignores any custom style and always reports the shape as
        // displayed.
        return new Style(this.icon, this.strokeColor, this.strokeOpacity, this.strokeWidth, this.fillColor, this.fillOpacity, this.markerDisplay, true);
    }

    @NonNull
    @Override
    public Translation getTranslation(@NonNull String lang) {
        // Returns the first translation whose language equals lang exactly. Otherwise it falls
        // back to the first in the list, which must then hold at least one entry or get(0) throws.
        for (Translation translation : this.translations) {
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        return translations.get(0);
    }

    @NonNull
    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    @NonNull
    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    /**
     * The visible property
     *
     */
    @NonNull
    public Boolean getVisible() {
        return visible;
    }

    @Override
    public int hashCode() {
        // Uses only the id, to match equals, and maps a null id to 0.
        return id != null ? id.hashCode() : 0;
    }

    /** Define a custom style that will be used to display the place
     *
     * @param style the custom style, or null for none
     */
    public void setCustomStyle(@Nullable Style style) {
        this.customStyle = style;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.venueId);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.icon);
        dest.writeString(this.markerPosition);
        dest.writeString(this.fillColor);
        dest.writeString(this.strokeColor);
        dest.writeString(this.entrancePosition);
        dest.writeString(this.geometryJson);
        // These unbox the wrappers; the Parcel constructor reads them back with the matching
        // primitive reads.
        dest.writeDouble(fillOpacity);
        dest.writeDouble(strokeOpacity);
        dest.writeInt(strokeWidth);
        dest.writeInt(order);
        // writeValue keeps a null floor distinguishable when it is read back.
        dest.writeValue(floor);
        dest.writeByte((byte) (searchable ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (clickable ? 1 : 0));
        dest.writeList(this.translations);
        dest.writeList(this.universes);
        // The custom style is parcelled too, so an override survives the trip.
        dest.writeParcelable(this.customStyle, flags);
        dest.writeByte((byte) (markerDisplay ? 1 : 0));
        // data is sent as JSON text and parsed again by the Parcel constructor.
        dest.writeString(this.data == null ? null : this.data.toString());
        dest.writeString(this.iconDataUrl);
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // The wrapper carries only the place id, not the position or geometry.
        return new DirectionPointWrapper.Builder()
                .placeId(this.id)
                .build();
    }

    @NonNull
    @Override
    public String toString() {
        // Marker, entrance and geometry are rebuilt through their getters, so this parses the
        // stored text each time.
        return "Place{" +
                "id='" + id + '\'' +
                ", venueId='" + venueId + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", icon='" + icon + '\'' +
                ", strokeWidth='" + strokeWidth + '\'' +
                ", fillColor='" + fillColor + '\'' +
                ", strokeColor='" + strokeColor + '\'' +
                ", fillOpacity='" + fillOpacity + '\'' +
                ", strokeOpacity='" + strokeOpacity + '\'' +
                ", order=" + order +
                ", floor=" + floor +
                ", isSearchable=" + searchable +
                ", isVisible=" + visible +
                ", isClickable=" + clickable +
                ", marker='" + this.getMarker() + '\'' +
                ", entrance='" + this.getEntrance() + '\'' +
                ", geometry='" + this.getGeometry() + '\'' +
                ", translations=" + this.getTranslations() +
                ", universes=" + this.getUniverses() +
                '}';
    }
}
