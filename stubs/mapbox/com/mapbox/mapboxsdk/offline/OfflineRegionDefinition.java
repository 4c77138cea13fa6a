// Stand-in for the Mapbox Maps SDK's OfflineRegionDefinition (the SDK is a native renderer that
// cannot run on a JVM).
package com.mapbox.mapboxsdk.offline;

public interface OfflineRegionDefinition {
}
