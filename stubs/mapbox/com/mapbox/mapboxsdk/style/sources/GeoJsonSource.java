// Stand-in for the Mapbox Maps SDK's GeoJsonSource (the SDK is a native renderer that cannot run
// on a JVM): keeps the features it is given, which MapboxMap.queryRenderedFeatures answers from.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {

    private volatile List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, features);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    /** A FeatureCollection, a Feature or a bare geometry, as GeoJSON text. */
    public void setGeoJson(String geoJson) {
        if (geoJson == null) {
            features = Collections.emptyList();
        } else if (geoJson.contains("\"FeatureCollection\"")) {
            setGeoJson(FeatureCollection.fromJson(geoJson));
        } else if (geoJson.contains("\"Feature\"")) {
            setGeoJson(Feature.fromJson(geoJson));
        } else {
            features = Collections.singletonList(Feature.fromJson("{\"type\":\"Feature\",\"geometry\":" + geoJson + "}"));
        }
    }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> list = collection == null ? null : collection.features();
        features = list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(Feature feature) {
        features = feature == null ? Collections.emptyList() : Collections.singletonList(feature);
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(geometry == null ? null : Feature.fromGeometry(geometry));
    }

    public List<Feature> getFeatures() {
        return features;
    }
}
