/*
 * Holds one named style's fill and stroke settings. They are set once by the package-private
 * constructor and only read afterward through getters, since no setter exists. Opacities and
 * stroke width are primitive floats, so they always hold a value, while the colors may be null.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StyleClass {
    private String uniqId;
    private String name;
    private float fillOpacity;
    private String fillColor;
    private float strokeOpacity;
    private float strokeWidth;
    private String strokeColor;

    /**
     * Package-private, so only code in this package creates instances; values are stored as given,
     * without checks.
     */
    StyleClass(String uniqId, String name, float fillOpacity, String fillColor, float strokeOpacity, float strokeWidth, String strokeColor) {
        this.uniqId = uniqId;
        this.name = name;
        this.fillOpacity = fillOpacity;
        this.fillColor = fillColor;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }

    @Nullable
    public String getFillColor() {
        return fillColor;
    }

    public float getFillOpacity() {
        return fillOpacity;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeOpacity() {
        return strokeOpacity;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    @NonNull
    public String getUniqId() {
        return uniqId;
    }

    @NonNull
    @Override
    public String toString() {
        // Text fields are printed in quotes and numbers without them.
        return "StyleClass{" +
                "uniqId='" + uniqId + '\'' +
                ", name='" + name + '\'' +
                ", fillOpacity=" + fillOpacity +
                ", fillColor='" + fillColor + '\'' +
                ", strokeOpacity=" + strokeOpacity +
                ", strokeWidth=" + strokeWidth +
                ", strokeColor='" + strokeColor + '\'' +
                '}';
    }
}
