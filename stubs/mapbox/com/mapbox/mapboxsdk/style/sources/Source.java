// Stand-in for the Mapbox Maps SDK's style Source (the SDK is a native renderer that cannot run
// on a JVM).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
