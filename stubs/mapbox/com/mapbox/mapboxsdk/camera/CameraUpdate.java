// Stand-in for the Mapbox Maps SDK's CameraUpdate (the SDK is a native renderer that cannot run
// on a JVM): the camera position a move leads to from the map's current one.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
