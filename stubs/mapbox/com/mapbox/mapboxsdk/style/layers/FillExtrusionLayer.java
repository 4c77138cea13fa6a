// Stand-in for the Mapbox Maps SDK's FillExtrusionLayer (the SDK is a native renderer that cannot run on a
// JVM).
package com.mapbox.mapboxsdk.style.layers;

public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
