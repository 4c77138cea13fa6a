// Stand-in for the Mapbox Maps SDK's SymbolLayer (the SDK is a native renderer that cannot run on a
// JVM).
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }
}
