package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.List;

import org.json.JSONException;

/**
 * Holds a layer as read from the API or the cache. Only the stylesheet can change after
 * construction, through setStyleSheet.
 */
public class Layer {
    private StyleSheet styleSheet;
    private String id;
    private String name;
    private Double floor;
    private String type;
    private String tilesUrlTemplate;
    private String styleUrl;
    private String venueId;
    private Integer tilesMaxZoom;
    private List<Universe> universes;
    private String features;
    private String styleSheetId;
    private Integer order;
    /**
     * Kept as the raw JSON text. getGeometry parses it again on every call.
     */
    private String geometry;
    private LatLngBounds bounds;

    /**
     * The stylesheet is not a constructor argument, so getStyleSheet returns null until
     * setStyleSheet is called.
     */
    Layer(String id, String name, Double floor, String type, String tilesUrlTemplate, String styleUrl, String venueId, Integer tilesMaxZoom, List<Universe> universes, String features, String styleSheetId, Integer order, String geometry, LatLngBounds bounds) {
        this.id = id;
        this.name = name;
        this.floor = floor;
        this.type = type;
        this.tilesUrlTemplate = tilesUrlTemplate;
        this.styleUrl = styleUrl;
        this.venueId = venueId;
        this.tilesMaxZoom = tilesMaxZoom;
        this.universes = universes;
        this.features = features;
        this.styleSheetId = styleSheetId;
        this.order = order;
        this.geometry = geometry;
        this.bounds = bounds;
    }

    /**
     * Package-private. OfflineManager passes this URL to LayerDownloader to fetch the tile archive
     * of "Tiles" layers.
     */
    @Nullable
    String getStyleUrl() {
        return styleUrl;
    }

    /**
     * @return the bounds of the layer
     */
    @NonNull
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * @return a string with the features data
     */
    @NonNull
    public String getFeatures() {
        return features;
    }

    /**
     * @return the floor of the layer
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * @return the geometry of the layer
     */
    @Nullable
    public Polygon getGeometry() {
        // The stored text must describe a polygon for the cast to succeed. Only a JSONException is
        // turned into a null result, and each call builds a new Polygon.
        try {
            return (Polygon) PellatroJsonParser.parseGeometry(geometry);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the id of the layer
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * @return the name of the layer
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * @return the order of the layer
     */
    @NonNull
    public Integer getOrder() {
        return order;
    }

    /**
     * @return stylesheet object
     */
    @Nullable
    public StyleSheet getStyleSheet() {
        return styleSheet;
    }

    /**
     * @return the styleSheetId of the layer
     */
    @Nullable
    public String getStyleSheetId() {
        return styleSheetId;
    }

    /**
     * @return the tilesMaxZoom of the layer
     */
    @Nullable
    public Integer getTilesMaxZoom() {
        return tilesMaxZoom;
    }

    /**
     * @return the tilesUrlTemplate of the layer
     */
    @Nullable
    public String getTilesUrlTemplate() {
        return tilesUrlTemplate;
    }

    /**
     * @return the type of the layer
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * @return the universes of the layer
     */
    @NonNull
    public List<Universe> getUniverses() {
        return universes;
    }

    /**
     * @return the venueId of the layer
     */
    @NonNull
    public String getVenueId() {
        return venueId;
    }

    /**
     * Set the stylesheet of the layer
     * @param styleSheet the stylesheet
     */
    public void setStyleSheet(@NonNull StyleSheet styleSheet) {
        this.styleSheet = styleSheet;
    }

    /**
     * Only some fields are listed. Features, geometry, styleUrl, styleSheetId, order, bounds and
     * the stylesheet are left out.
     */
    @Override
    @NonNull
    public String toString() {
        return "Layer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", floor=" + floor +
                ", type='" + type + '\'' +
                ", tilesUrlTemplate='" + tilesUrlTemplate + '\'' +
                ", venueId='" + venueId + '\'' +
                ", tilesMaxZoom=" + tilesMaxZoom +
                ", universes=" + getUniverses() +
                '}';
    }
}
