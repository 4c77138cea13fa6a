package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Mapbox sources and layers of a venue's content on one floor, with the GeoJSON of its place
 * symbols and place shapes. Ids are built from the content's ids, so the same content gives the
 * same ids in every set.
 */
class LayerSet {
    final List<RasterSource> rasterSources = new ArrayList<>();
    final List<RasterLayer> rasterLayers = new ArrayList<>();
    final List<GeoJsonSource> geoJsonSources = new ArrayList<>();
    final List<FillLayer> fillLayers = new ArrayList<>();
    final List<LineLayer> lineLayers = new ArrayList<>();
    final List<FillExtrusionLayer> fillExtrusionLayers = new ArrayList<>();
    String symbolGeoJson;
    String fillGeoJson;

    /**
     * Source and layer ids found in both sets; none when either set is null.
     */
    static List<String> commonIds(@Nullable LayerSet previous, @Nullable LayerSet next) {
        List<String> common = new ArrayList<>();
        if (previous == null || next == null) {
            return common;
        }
        Set<String> nextIds = next.ids();
        for (String id : previous.ids()) {
            if (nextIds.contains(id)) {
                common.add(id);
            }
        }
        return common;
    }

    private Set<String> ids() {
        Set<String> ids = new HashSet<>();
        for (RasterSource source : rasterSources) ids.add(source.getId());
        for (RasterLayer layer : rasterLayers) ids.add(layer.getId());
        for (GeoJsonSource source : geoJsonSources) ids.add(source.getId());
        for (FillLayer layer : fillLayers) ids.add(layer.getId());
        for (LineLayer layer : lineLayers) ids.add(layer.getId());
        for (FillExtrusionLayer layer : fillExtrusionLayers) ids.add(layer.getId());
        return ids;
    }

    /**
     * What AsyncLayerBuilder hands back.
     */
    static class LayerResult {
        private final LayerSet layerSet;

        LayerResult(LayerSet layerSet) {
            this.layerSet = layerSet;
        }

        LayerSet getLayerSet() {
            return layerSet;
        }
    }
}
