/*
 * Holds a style sheet's id, name and style classes; VenueContent indexes sheets by id and attaches
 * them to GeoJSON layers.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.util.List;

public class StyleSheet {

    private String id;
    private String name;
    private List<StyleClass> styleClasses;

    StyleSheet(String id, String name, List<StyleClass> styleClasses) {
        this.id = id;
        this.name = name;
        // The list is kept as passed, not copied, so later changes to it show through
        // getStyleClasses.
        this.styleClasses = styleClasses;
    }

    /**
     * Get the identifier of the Stylesheet
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Get the name of the Stylesheet
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Get the style classes
     */
    @NonNull
    public List<StyleClass> getStyleClasses() {
        return styleClasses;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes each style class's own toString output.
        return "StyleSheet{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", styleClasses=" + styleClasses +
                '}';
    }

}
