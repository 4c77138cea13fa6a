// Stand-in for the Mapbox Maps SDK's LineLayer (the SDK is a native renderer that cannot run on a
// JVM).
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
