/*
 * Converts a venue's layers and places into Mapbox sources, layers and GeoJSON text on one
 * background thread, then delivers the finished LayerSet on the main thread. buildLayers snapshots
 * its input lists and queues a task on the single-thread executor. That task fills a new LayerSet
 * through addLayer and GeoJsonBuilder, then posts the result through the main-looper handler. Each
 * task builds its own LayerSet, so tasks share only the executor and the handler.
 */
package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;

import io.pellatro.mapwizeformapbox.api.ConnectorPlace;
import io.pellatro.mapwizeformapbox.api.Layer;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.StyleClass;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * Builds LayerSets off the main thread, one at a time in call order, and hands each to its
 * callback on the main looper. "Tiles" layers become raster sources and layers; "GeoJSON" layers
 * a source with a fill and a line layer, each feature coloured by the style class its "class"
 * property names in the layer's stylesheet (grey without one).
 */
class AsyncLayerBuilder {

    /**
     * Runs on the main thread once per build that finishes; a build whose place GeoJSON throws
     * never reaches it.
     */
    interface Callback {
        void onLayersBuilt(LayerSet.LayerResult result);
    }

    /**
     * Tile size in pixels given to each raster source built here.
     */
    private static final int TILE_SIZE = 256;

    /**
     * A single worker thread, so builds run one after another in the order buildLayers was called,
     * and their results are posted in that same order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts results to the main looper, so callbacks run on the main thread and not on the worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    AsyncLayerBuilder(Context context) {
    }

    void buildLayers(List<Layer> layers, List<Place> places, List<ConnectorPlace> connectorPlaces, String language, Callback callback) {
        // The lists are copied on the calling thread, so changes the caller makes to its own lists
        // after this call don't reach the running build; the elements themselves are shared.
        List<Layer> layersCopy = new ArrayList<>(layers);
        List<Place> placesCopy = new ArrayList<>(places);
        List<ConnectorPlace> connectorPlacesCopy = new ArrayList<>(connectorPlaces);
        executor.execute(() -> {
            LayerSet layerSet = new LayerSet();
            for (Layer layer : layersCopy) {
                addLayer(layerSet, layer);
            }
            // If either GeoJSON string fails, the task stops here and the callback is not invoked
            // for this call.
            try {
                layerSet.symbolGeoJson = GeoJsonBuilder.placeSymbolsToGeoJson(placesCopy, connectorPlacesCopy, language);
                layerSet.fillGeoJson = GeoJsonBuilder.placeShapesToGeoJson(placesCopy);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            handler.post(() -> callback.onLayersBuilt(new LayerSet.LayerResult(layerSet)));
        });
    }

    private void addLayer(LayerSet layerSet, Layer layer) {
        // Ids come from the layer id, so the same layer gives the same ids in every build; layer
        // "12" gets source "pellatro-source-12" and layers with matching suffixes.
        String sourceId = "pellatro-source-" + layer.getId();
        if (layer.getType().equals("Tiles")) {
            layerSet.rasterSources.add(new RasterSource(sourceId, new TileSet("2.1.0", layer.getTilesUrlTemplate()), TILE_SIZE));
            layerSet.rasterLayers.add(new RasterLayer("pellatro-raster-" + layer.getId(), sourceId));
        } else if (layer.getType().equals("GeoJSON") && layer.getFeatures().length() > 0) {
            List<Feature> features = new ArrayList<>();
            for (Feature feature : FeatureCollection.fromJson(layer.getFeatures()).features()) {
                // Each feature keeps its geometry and id but gets the style keys added, which the
                // fill and line layers read back with get expressions.
                features.add(Feature.fromGeometry(feature.geometry(), styleProperties(layer, feature), feature.id()));
            }
            layerSet.geoJsonSources.add(new GeoJsonSource(sourceId, FeatureCollection.fromFeatures(features)));
            FillLayer fillLayer = new FillLayer("pellatro-fill-" + layer.getId(), sourceId);
            fillLayer.setProperties(fillColor(get("fillColor")), fillOpacity(get("fillOpacity")));
            layerSet.fillLayers.add(fillLayer);
            LineLayer lineLayer = new LineLayer("pellatro-line-" + layer.getId(), sourceId);
            lineLayer.setProperties(lineColor(get("strokeColor")), lineOpacity(get("strokeOpacity")), lineWidth(get("strokeWidth")));
            layerSet.lineLayers.add(lineLayer);
        }
    }

    /**
     * Returns a copy of the feature's properties with five style keys added, so the parsed feature
     * itself stays unchanged.
     */
    private JsonObject styleProperties(Layer layer, Feature feature) {
        JsonObject properties = feature.properties() != null ? feature.properties().deepCopy() : new JsonObject();
        StyleClass styleClass = null;
        if (layer.getStyleSheet() != null && feature.hasProperty("class")) {
            // There is no break, so when several style classes share the name, the last one wins.
            for (StyleClass candidate : layer.getStyleSheet().getStyleClasses()) {
                if (candidate.getName().equals(feature.getStringProperty("class"))) {
                    styleClass = candidate;
                }
            }
        }
        // Without a matching class the defaults apply: grey fill, darker grey stroke, opacity 1
        // and width 1. A feature with class "room" that is missing from the sheet gets fillColor
        // #9e9e9e.
        properties.addProperty("fillColor", styleClass != null ? styleClass.getFillColor() : "#9e9e9e");
        properties.addProperty("fillOpacity", styleClass != null ? styleClass.getFillOpacity() : 1f);
        properties.addProperty("strokeColor", styleClass != null ? styleClass.getStrokeColor() : "#616161");
        properties.addProperty("strokeOpacity", styleClass != null ? styleClass.getStrokeOpacity() : 1f);
        properties.addProperty("strokeWidth", styleClass != null ? styleClass.getStrokeWidth() : 1f);
        return properties;
    }
}
