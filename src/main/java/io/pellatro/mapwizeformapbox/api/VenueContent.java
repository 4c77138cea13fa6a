/*
 * Bundles one venue and universe with their places, layers, connector places and style sheets. The
 * constructor indexes the style sheets by id and gives each GeoJSON layer the sheet that its style
 * sheet id names.
 */
package io.pellatro.mapwizeformapbox.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueContent {

    private Venue venue;
    private Universe universe;
    private List<Place> places;
    private List<Layer> layers;
    private List<ConnectorPlace> connectorPlaces;
    private Map<String, StyleSheet> styleSheets;

    VenueContent(Venue venue, Universe universe, List<Place> places, List<Layer> layers, List<ConnectorPlace> connectors, List<StyleSheet> ssheets) {
        this.venue = venue;
        this.universe = universe;
        this.places = places;
        this.layers = layers;
        this.connectorPlaces = connectors;
        this.styleSheets = new HashMap<>();
        for (StyleSheet styleSheet: ssheets) {
            // A later sheet with a repeated id replaces the earlier one.
            styleSheets.put(styleSheet.getId(), styleSheet);
        }

        for (Layer layer : layers) {
            // The type match is exact and case-sensitive; a style sheet id not in the map gives
            // the layer null.
            if(layer.getType().equals("GeoJSON")) {
                layer.setStyleSheet(styleSheets.get(layer.getStyleSheetId()));
            }
        }
    }

    public List<ConnectorPlace> getConnectorPlaces() {
        return connectorPlaces;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public Universe getUniverse() {
        return universe;
    }

    public Venue getVenue() {
        return venue;
    }
}
