// Stand-in for the Mapbox Maps SDK's OnMapReadyCallback (the SDK is a native renderer that cannot
// run on a JVM).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
