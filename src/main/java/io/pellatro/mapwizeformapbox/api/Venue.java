package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Venue returned by the API. Supported languages and the marker are kept as strings joined by
 * ",,,," and are split back by their getters.
 */
public class Venue implements Parcelable, PellatroObject {
    private String id;
    private String name;
    private String alias;
    private String defaultLanguage;
    private String supportedLanguages;
    private String icon;
    private String marker;
    private String iconImage;
    private String geometry;
    private LatLng defaultCenter;
    private Double defaultZoom;
    private List<Translation> translations;
    private List<Universe> universes;

    private Boolean areQrcodesDeployed;

    private Boolean areIbeaconsDeployed;
    private Date updated;
    private JSONObject data;
    private JSONObject indoorLocationProviders;

    /**
     * Must read fields in exactly the order writeToParcel writes them. Any change on one side
     * needs the same change on the other.
     */
    private Venue(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.defaultLanguage = in.readString();
        this.supportedLanguages = in.readString();
        this.icon = in.readString();
        this.marker = in.readString();
        this.defaultCenter = in.readParcelable(LatLng.class.getClassLoader());
        // writeToParcel stores a null zoom as Double.MIN_VALUE, the smallest positive double, so
        // that value reads back as null.
        this.defaultZoom = in.readDouble();
        if (defaultZoom == Double.MIN_VALUE) defaultZoom = null;
        this.geometry = in.readString();
        this.translations = new ArrayList<>();
        in.readList(translations, Translation.class.getClassLoader());
        this.universes = new ArrayList<>();
        in.readList(universes, Universe.class.getClassLoader());
        this.areQrcodesDeployed = in.readByte() != 0;
        this.areIbeaconsDeployed = in.readByte() != 0;
        this.updated = new Date(in.readLong());
        try {
            // A null object is written as a null string. If the stored text is not valid JSON, the
            // error is printed and the field stays null.
            String dataJson = in.readString();
            this.data = dataJson == null ? null : new JSONObject(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String providersJson = in.readString();
            this.indoorLocationProviders = providersJson == null ? null : new JSONObject(providersJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.iconImage = in.readString();
    }

    Venue(String id, String name, String alias, String defaultLanguage,
          List<String> supportedLanguages, String icon, String iconImage, LatLngFloor marker,
          LatLng defaultCenter, Double defaultZoom, String geometry, List<Universe> universes,
          List<Translation> translations, Boolean areQrcodesDeployed, Boolean areIbeaconsDeployed,
          Date updated, JSONObject data, JSONObject indoorLocationProviders) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.defaultLanguage = defaultLanguage;
        // Joined so getSupportedLanguages can split it back, e.g. ["en", "fr"] becomes "en,,,,fr".
        this.supportedLanguages = TextUtils.join(",,,,", supportedLanguages);
        this.icon = icon;
        this.iconImage = iconImage;
        if(marker != null) {
            // Stored as "lat,,,,lng,,,,floor"; a null floor becomes the text "null", e.g.
            // "48.85,,,,2.35,,,,null".
            this.marker = marker.getLatitude() + ",,,," + marker.getLongitude() + ",,,," + marker.getFloor();
        }
        this.defaultCenter = defaultCenter;
        this.defaultZoom = defaultZoom;
        this.geometry = geometry;
        this.translations = translations;
        this.universes = universes;
        this.areQrcodesDeployed = areQrcodesDeployed;
        this.areIbeaconsDeployed = areIbeaconsDeployed;
        this.updated = updated;
        this.data = data;
        this.indoorLocationProviders = indoorLocationProviders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the venue alias.
     */
    @Override
    @NonNull
    public String getAlias() {
        return alias;
    }

    /**
     * Indicate whether iBeacons are deployed in this venue.
     */
    @NonNull
    public Boolean getAreIbeaconsDeployed() {
        return areIbeaconsDeployed;
    }

    /**
     * Indicate whether QRCodes are deployed in this venue.
     */
    @NonNull
    public Boolean getAreQrcodesDeployed() {
        return areQrcodesDeployed;
    }


    /**
     * Get the bounds of this venue
     * LatLngBounds are built from the geometry of this venue (a point or a polygon). For any other geometry, bounds return null
     */
    @Nullable
    public LatLngBounds getBounds() {
        // Parses the geometry string on every call. For a polygon, every ring, holes included, is
        // fed to the builder.
        if (getGeometry() instanceof Point) {
            Point point = (Point) getGeometry();
            return new LatLngBounds.Builder().include(new LatLng(point.latitude(), point.longitude())).build();
        } else if (getGeometry() instanceof Polygon) {
            Polygon polygon = (Polygon) getGeometry();
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for(List<Point> points : polygon.coordinates()) {
                for (Point point: points) {
                    boundsBuilder.include(new LatLng(point.latitude(), point.longitude()));
                }
            }
            return boundsBuilder.build();
        }
        return null;
    }

    /**
     * Get custom data that has been associated to this venue.
     */
    @Nullable
    public JSONObject getData() {
        return data;
    }

    /**
     * Get the default center of this venue
     */
    @Nullable
    public LatLng getDefaultCenter() {
        return defaultCenter;
    }

    /**
     * Get the default language of this venue
     */
    @NonNull
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Get the default universe of this venue
     */
    @NonNull
    public Universe getDefaultUniverse() {
        // The first universe is the default, so the list must not be empty.
        return universes.get(0);
    }

    /**
     * Get the default zoom of this venue
     */
    @Nullable
    public Double getDefaultZoom() {
        return defaultZoom;
    }

    /**
     * Get the GeoJson geometry of this venue.
     */
    @Nullable
    public Geometry getGeometry() {
        // Parses the stored string each time. Unparsable geometry gives null, which getBounds
        // treats as having no bounds.
        try {
            return PellatroJsonParser.parseGeometry(geometry);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Get the icon uri of this venue
     */
    @Override
    @NonNull
    public String getIcon() {
        return icon;
    }

    /**
     * Icon of this venue, decoded from its base64 data into a byte array
     */
    @NonNull
    public byte[] getIconImage() {
        // Keeps only the text after the "base64," prefix, e.g. "data:image/png;base64,AAAA"
        // decodes "AAAA".
        int position = iconImage.indexOf("base64,");
        return Base64.decode(iconImage.substring(position + 7), Base64.DEFAULT);
    }

    /**
     * Get the identifier of the venue
     */
    @NonNull
    @Override
    public String getId() {
        return id;
    }

    /**
     * Get indoor location providers configuration that has been associated to this venue.
     */
    @Nullable
    public JSONObject getIndoorLocationProviders() {
        return indoorLocationProviders;
    }

    /**
     * Get the default marker coordinate
     */
    @Nullable
    public LatLngFloor getMarker() {
        if(marker == null) {
            return null;
        }
        // Reverses the format built in the constructor; a third part equal to "null" means no
        // floor.
        String[] markerComponent = marker.split(",,,,");
        Double floor = null;
        if(!markerComponent[2].equals("null")) {
            floor = Double.parseDouble(markerComponent[2]);
        }
        return new LatLngFloor(Double.parseDouble(markerComponent[0]), Double.parseDouble(markerComponent[1]), floor);
    }

    /**
     * Get the name of this venue
     */
    @NonNull
    @Override
    public String getName() {
        return name;
    }

    /**
     * Get the list of supported languages for this venue
     */
    @NonNull
    public List<String> getSupportedLanguages() {
        // Each call builds a new fixed-size list. An empty joined string gives a one-element list
        // holding "".
        return Arrays.asList(supportedLanguages.split(",,,,"));
    }

    /**
     * Get the translation matching language code
     */
    @NonNull
    @Override
    public Translation getTranslation(@NonNull String language) {
        // Falls back to the first translation when no language matches, so translations must not
        // be empty.
        Translation result = translations.get(0);
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(language)) {
                result = translation;
                break;
            }
        }
        return result;
    }

    /**
     * Get the list which contains translations of this venue
     */
    @Override
    @NonNull
    public List<Translation> getTranslations() {
        return translations;
    }

    /**
     * Get the list which contains universes of this venue.
     */
    @NonNull
    @Override
    public List<Universe> getUniverses() {
        return universes;
    }

    /**
     * Get the last update date of this venue.
     */
    @NonNull
    public Date getUpdated() {
        return updated;
    }

    /**
     * Set the list which contains universes of this venue.
     */
    public void setUniverses(@NonNull List<Universe> universes) {
        // Replaces the list as given; its first entry becomes the default universe.
        this.universes = universes;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out data, indoor location providers and the icon image.
        return "Venue{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", defaultLanguage='" + defaultLanguage + '\'' +
                ", supportedLanguages='" + getSupportedLanguages() + '\'' +
                ", icon='" + icon + '\'' +
                ", marker='" + getMarker() + '\'' +
                ", geometry='" + getGeometry() + '\'' +
                ", translations=" + getTranslations() +
                ", universes=" + getUniverses() +
                ", areQrcodesDeployed=" + areQrcodesDeployed +
                ", areIbeaconsDeployed=" + areIbeaconsDeployed +
                ", updated=" + updated +
                '}';
    }

    /**
     * Unboxes both flags and dereferences updated, so these three must be non-null before
     * parceling. A null data or indoorLocationProviders is written as a null string.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeString(this.defaultLanguage);
        dest.writeString(this.supportedLanguages);
        dest.writeString(this.icon);
        dest.writeString(this.marker);
        dest.writeParcelable(defaultCenter, 113);
        // A null zoom is written as Double.MIN_VALUE, which the Parcel constructor turns back into
        // null.
        dest.writeDouble(defaultZoom == null ? Double.MIN_VALUE : defaultZoom);
        dest.writeString(this.geometry);
        dest.writeList(this.translations);
        dest.writeList(this.universes);
        dest.writeByte((byte) (areQrcodesDeployed ? 1 : 0));
        dest.writeByte((byte) (areIbeaconsDeployed ? 1 : 0));
        dest.writeLong(updated.getTime());
        dest.writeString(data == null ? null : data.toString());
        dest.writeString(indoorLocationProviders == null ? null : indoorLocationProviders.toString());
        dest.writeString(this.iconImage);
    }

    @NonNull
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        public Venue createVenue(Parcel in) {
            return new Venue(in);
        }

        public Venue[] createVenueArray(int size) {
            return new Venue[size];
        }

        @Override
        public Venue createFromParcel(Parcel source) {
            return createVenue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return createVenueArray(size);
        }
    };
}
