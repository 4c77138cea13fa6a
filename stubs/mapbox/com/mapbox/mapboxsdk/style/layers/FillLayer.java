// Stand-in for the Mapbox Maps SDK's FillLayer (the SDK is a native renderer that cannot run on a
// JVM).
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {

    public FillLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
