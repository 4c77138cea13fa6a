// Stand-in for the Mapbox Maps SDK's GeoJsonOptions (the SDK is a native renderer that cannot run
// on a JVM).
package com.mapbox.mapboxsdk.style.sources;

public class GeoJsonOptions {

    private int maxZoom = 18;

    public GeoJsonOptions withMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
