// Stand-in for the Mapbox Maps SDK's CompassView (the SDK is a native renderer that cannot run on
// a JVM): a plain image view in the map's top right corner.
package com.mapbox.mapboxsdk.maps.widgets;

import android.content.Context;
import android.widget.ImageView;

public class CompassView extends ImageView {

    public CompassView(Context context) {
        super(context);
    }
}
