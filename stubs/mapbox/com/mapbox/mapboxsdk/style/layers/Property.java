// Stand-in for the Mapbox Maps SDK's Property constants (the SDK is a native renderer that cannot
// run on a JVM).
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";

    private Property() {
    }
}
