/*
 * Draws the user's position with three symbol layers: foreground, stroke and bearing icons. All
 * three read one GeoJSON location source, and their icons come from drawables named by the
 * LocationLayer attributes of a style resource. The constructor and setStyleRes both remove the
 * layers by id and rebuild them. Rebuilding resets addedLayerIds, which records the layers this
 * instance added; setVisible toggles only those. setBearing rotates the bearing icon now if its
 * layer exists, and stores the value for a bearing layer created later.
 */
package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.ContextCompat;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.pellatro.mapwizeformapbox.R;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_MAP;
import static com.mapbox.mapboxsdk.style.layers.Property.NONE;
import static com.mapbox.mapboxsdk.style.layers.Property.VISIBLE;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotate;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconRotationAlignment;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

final class UserLocationLayer {

    // Location layer ids
    private static final String SOURCE = "mapbox-location-source";
    /**
     * Layers are found by these ids, so a rebuild or visibility toggle acts on the same layers as
     * a layer created earlier with that id.
     */
    private static final String LAYER = "mapbox-location-layer";
    private static final String STROKE_LAYER = "mapbox-location-stroke-layer";
    private static final String BEARING_LAYER = "mapbox-location-bearing-layer";

    // Location icon ids
    private static final String LOCATION_BEARING_ICON = "mapbox-location-bearing-icon";
    private static final String LOCATION_ICON = "mapbox-location-icon";
    private static final String LOCATION_STROKE_ICON = "mapbox-location-stroke-icon";

    // Added layer ids
    private List<String> addedLayerIds;
    private MapboxMap map;
    private Context context;
    @StyleRes private int styleRes;
    /**
     * Null until setBearing is first called; while null, a newly created bearing layer keeps its
     * unrotated icon.
     */
    private Float bearing;

    UserLocationLayer(MapView mapView, MapboxMap map, @StyleRes  int styleRes) {
        this.map = map;
        this.context = mapView.getContext();
        this.styleRes = styleRes;
        // Clearing first means the rebuild creates the layers fresh with this style's drawables,
        // instead of being skipped by the existence checks.
        removeLayers();
        initDrawables();
    }

    private void removeLayers() {
        map.getStyle().removeLayer(LAYER);
        map.getStyle().removeLayer(SOURCE);
        map.getStyle().removeLayer(BEARING_LAYER);
        map.getStyle().removeLayer(STROKE_LAYER);
    }

    /**
     * An id already in the style is skipped and not recorded. An id is recorded only after the add
     * succeeds; on CannotAddLayerException the trace is printed and the id is not recorded.
     */
    private void addLayer(Layer layer, @Nullable String below) {
        // don't add twice the same layer
        if (map.getStyle().getLayerAs(layer.getId()) != null) {
            return;
        }

        try {
            // add the layer
            if (below == null) {
                map.getStyle().addLayer(layer);
            } else {
                map.getStyle().addLayerBelow(layer, below);
            }
            // keep track of the layers added here
            addedLayerIds.add(layer.getId());
        } catch (CannotAddLayerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both sources start with an empty feature collection. A source already in the style is kept
     * as is, so its data survives a rebuild. The accuracy source caps its tiles at zoom 16.
     */
    private void addSources() {
        FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[]{});
        // standard location source
        if (map.getStyle().getSourceAs(SOURCE) == null) {
            map.getStyle().addSource(new GeoJsonSource(SOURCE, featureCollection));
        }

        // accuracy circle
        GeoJsonSource circleSource = map.getStyle().getSourceAs("mapbox-location-accuracy-source");
        if (circleSource == null) {
            map.getStyle().addSource(new GeoJsonSource("mapbox-location-accuracy-source", featureCollection, new GeoJsonOptions().withMaxZoom(16)));
        }
    }

    private void addForegroundLayer(Drawable drawable) {
        if (map.getStyle().getLayer(LAYER) == null) {
            Layer foregroundLayer = createSymbolLayer(LAYER, LOCATION_ICON, drawable);
            addLayer(foregroundLayer, null);
        }
    }

    /**
     * Placed below the foreground layer, so the foreground layer must already exist; initDrawables
     * creates it first.
     */
    private void addStrokeLayer(Drawable drawable) {
        if (map.getStyle().getLayer(STROKE_LAYER) == null) {
            Layer strokeLayer = createSymbolLayer(STROKE_LAYER, LOCATION_STROKE_ICON, drawable);
            addLayer(strokeLayer, LAYER);
        }
    }

    /**
     * Added with no below id after the other two layers, so the bearing icon draws on top of both.
     */
    private void addBearingLayer(Drawable drawable) {
        if (map.getStyle().getLayer(BEARING_LAYER) == null) {
            Layer trackingBearingLayer = createSymbolLayer(BEARING_LAYER, LOCATION_BEARING_ICON, drawable);
            if (bearing != null) {
                trackingBearingLayer.setProperties(iconRotate(bearing));
            }
            addLayer(trackingBearingLayer, null);
        }
    }

    /**
     * Each call registers the bitmap under the icon id, replacing any image already there. Overlap
     * and ignore-placement keep the icon from being hidden by other symbols or hiding them. Map
     * rotation alignment makes iconRotate measured against the map rather than the screen.
     */
    private Layer createSymbolLayer(String layerId, String iconId, Drawable drawable) {
        Bitmap image = BitmapUtil.fromDrawable(drawable);
        map.getStyle().addImage(iconId, image);
        return new SymbolLayer(layerId, SOURCE).withProperties(
                iconImage(iconId),
                iconAllowOverlap(true),
                iconIgnorePlacement(true),
                iconRotationAlignment(ICON_ROTATION_ALIGNMENT_MAP)
        );
    }

    // ---------- PUBLIC METHODS

    void setBearing(float bearing) {
        this.bearing = bearing;
        // Changes apply at once to an existing bearing layer; without one, the stored value is
        // used when the layer is created.
        Layer layer = map.getStyle().getLayer(BEARING_LAYER);
        if (layer != null) {
            layer.setProperties(iconRotate(bearing));
        }
    }

    private void reinitialize() {
        removeLayers();
        initDrawables();
    }

    /**
     * The rebuild is posted to the main looper, so the new style takes effect on a later
     * main-thread pass.
     */
    void setStyleRes(int styleRes) {
        this.styleRes = styleRes;
        new Handler(Looper.getMainLooper()).post(this::reinitialize);
    }

    /**
     * Walks every layer in the style but changes only those this instance added and whose id is in
     * the fixed list.
     */
    void setVisible(boolean visible) {
        for (Layer layer : map.getStyle().getLayers()) {
            String id = layer.getId();
            // visibility
            if (addedLayerIds.contains(layer.getId()) && (
                    id.equals("mapbox-location-accuracy-layer") ||
                    id.equals("mapbox-location-bearing-layer") ||
                    id.equals("mapbox-location-layer") ||
                    id.equals("mapbox-location-stroke-layer"))) {
                layer.setProperties(visibility(visible ? VISIBLE : NONE));
            }
        }
    }

    private void initDrawables() {
        // A new list on every rebuild, so layers that now survive in the style without being
        // re-added here are no longer toggled by setVisible.
        this.addedLayerIds = new ArrayList<>();
        addSources();
        TypedArray ta = context.obtainStyledAttributes(styleRes, R.styleable.LocationLayer);
        // The resource id falls back to -1 when the style does not set the attribute.
        int drawableResId = ta.getResourceId(R.styleable.LocationLayer_foregroundDrawable, -1);
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // Order matters: the stroke layer is placed below the foreground layer, and the bearing
        // layer goes on top last.
        addForegroundLayer(drawable);

        drawableResId = ta.getResourceId(R.styleable.LocationLayer_backgroundDrawable, -1);
        drawable = ContextCompat.getDrawable(context, drawableResId);
        addStrokeLayer(drawable);

        drawableResId = ta.getResourceId(R.styleable.LocationLayer_bearingDrawable, -1);
        drawable = ContextCompat.getDrawable(context, drawableResId);
        addBearingLayer(drawable);
        // The TypedArray is recycled only after all three drawables are read.
        ta.recycle();
    }
}
