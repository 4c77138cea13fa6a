// Stand-in for the Mapbox Maps SDK's UiSettings (the SDK is a native renderer that cannot run on
// a JVM): places the compass and keeps the logo and attribution switches.
package com.mapbox.mapboxsdk.maps;

import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.widgets.CompassView;

public final class UiSettings {

    private final CompassView compassView;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;

    UiSettings(CompassView compassView) {
        this.compassView = compassView;
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) compassView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        compassView.setLayoutParams(params);
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public boolean isAttributionEnabled() {
        return attributionEnabled;
    }
}
