package io.pellatro.mapwizeformapbox.map;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The plugin's own controls and their placement, in pixels: paddings of the UI layout, margins of
 * the compass and of the follow-user button. By default every control is shown, with 16 dp
 * margins from the map's edges.
 */
public class UISettings {
    int leftPadding;
    int topPadding;
    int rightPadding;
    int bottomPadding;
    int compassLeftMargin;
    int compassTopMargin;
    int compassRightMargin;
    int compassBottomMargin;
    int followButtonLeftMargin;
    int followButtonTopMargin;
    int followButtonRightMargin;
    int followButtonBottomMargin;
    private boolean showFloorControl = true;
    private boolean showUserPositionControl = true;
    private boolean pellatroCompassEnabled = true;
    private boolean logoEnabled = true;

    private UISettings() {
    }

    public boolean isShowFloorControl() {
        return showFloorControl;
    }

    public boolean isShowUserPositionControl() {
        return showUserPositionControl;
    }

    public boolean isPellatroCompassEnabled() {
        return pellatroCompassEnabled;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public static class Builder {
        private final UISettings settings = new UISettings();

        public Builder(@NonNull Context context) {
            int margin = Math.round(16 * context.getResources().getDisplayMetrics().density);
            settings.compassTopMargin = margin;
            settings.compassRightMargin = margin;
            settings.followButtonRightMargin = margin;
            settings.followButtonBottomMargin = margin;
        }

        @NonNull
        public UISettings build() {
            return settings;
        }
    }
}
