// Stand-in for the Mapbox Maps SDK's RasterLayer (the SDK is a native renderer that cannot run on a
// JVM).
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {

    public RasterLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
