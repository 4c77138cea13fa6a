// Stand-in for the Mapbox Maps SDK's CannotAddLayerException (the SDK is a native renderer that
// cannot run on a JVM): thrown when a layer id is already in the style.
package com.mapbox.mapboxsdk.style.layers;

public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
