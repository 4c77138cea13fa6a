// Stand-in for the Mapbox Maps SDK's Polygon annotation (the SDK is a native renderer that cannot
// run on a JVM); the stand-in map draws none.
package com.mapbox.mapboxsdk.annotations;

public final class Polygon {
}
