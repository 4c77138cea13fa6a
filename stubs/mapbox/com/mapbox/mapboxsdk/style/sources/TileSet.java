// Stand-in for the Mapbox Maps SDK's TileSet (the SDK is a native renderer that cannot run on a
// JVM): a TileJSON version and its tile URL templates.
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {

    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public String[] getTiles() {
        return tiles;
    }
}
