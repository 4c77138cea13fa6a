/*
 * Creates the GeoJSON sources and styled layers that draw venues and places, adding each one to
 * the map's current style. Layers refer to sources and to other layers by fixed string ids, so the
 * calls must run in a set order. Each source must exist before the layer that reads it. The venue
 * layer must exist before the place layers that are placed above it. The place fill layer must
 * exist before the stroke layer. PlaceLayerController's constructor makes the calls in exactly
 * that order.
 */
package io.pellatro.mapwizeformapbox.map;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.step;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.zoom;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAnchor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textHaloWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOptional;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;

class MapLayerFactory {

    /**
     * The id "venue-source" must match the source id that createVenueLayer passes to its
     * SymbolLayer.
     */
    static GeoJsonSource createVenueSource(MapboxMap mapboxMap) {
        GeoJsonSource venueSource = new GeoJsonSource("venue-source");
        mapboxMap.getStyle().addSource(venueSource);
        return venueSource;
    }

    /**
     * Icon and label come from each feature's marker-symbol and title properties through {…} token
     * substitution.
     */
    static SymbolLayer createVenueLayer(MapboxMap mapboxMap) {
        SymbolLayer venueLayer = new SymbolLayer("venue-layer", "venue-source");
        // The text size step hides labels below zoom 14 and uses 12 from zoom 14 up: at zoom 13.9
        // the size is 0, at 14 it is 12. textOptional lets the icon still show when its label
        // collides with others.
        venueLayer.setProperties(
                iconImage("{marker-symbol}"),
                textField("{title}"),
                textAnchor("left"),
                textSize(
                        step(
                                zoom(),
                                literal(0f),
                                stop(14f, 12)
                        )
                ),
                textOffset(TextStyles.TEXT_OFFSET),
                textOptional(true),
                textHaloColor("white"),
                textHaloWidth(TextStyles.TEXT_HALO_WIDTH),
                textFont(TextStyles.TEXT_FONT)
        );
        // Venues sit under the layer with id "com.mapbox.annotations.points", so those point
        // annotations draw over venue markers.
        mapboxMap.getStyle().addLayerBelow(venueLayer, "com.mapbox.annotations.points");
        return venueLayer;
    }

    static GeoJsonSource createPlaceSymbolSource(MapboxMap mapboxMap) {
        GeoJsonSource placeSymbolSource = new GeoJsonSource("place-symbol-source");
        mapboxMap.getStyle().addSource(placeSymbolSource);
        return placeSymbolSource;
    }

    /**
     * Unlike venue labels, place labels use one fixed text size at every zoom and are not
     * optional, so a label and its icon are placed together or not at all.
     */
    static SymbolLayer createPlaceSymbolLayer(MapboxMap mapboxMap) {
        SymbolLayer placeSymbolLayer = new SymbolLayer("place-symbol-layer", "place-symbol-source");
        placeSymbolLayer.setProperties(
                iconImage("{marker-symbol}"),
                textField("{title}"),
                textAnchor("left"),
                textSize(TextStyles.TEXT_SIZE),
                textOffset(TextStyles.TEXT_OFFSET),
                textHaloColor("white"),
                textHaloWidth(TextStyles.TEXT_HALO_WIDTH),
                textFont(TextStyles.TEXT_FONT)
        );
        // Needs "venue-layer" to exist already, so createVenueLayer has to run first.
        mapboxMap.getStyle().addLayerAbove(placeSymbolLayer, "venue-layer");
        return placeSymbolLayer;
    }

    static GeoJsonSource createPlaceFillSource(MapboxMap mapboxMap) {
        GeoJsonSource placeFillSource = new GeoJsonSource("place-fill-source");
        mapboxMap.getStyle().addSource(placeFillSource);
        return placeFillSource;
    }

    /**
     * Reads the shared "place-fill-source" that createPlaceFillSource adds under that id. Because
     * it is inserted right above "venue-layer" after the symbol layer was, it lands between them
     * and draws under the place symbols.
     */
    static FillLayer createPlaceFillLayer(MapboxMap mapboxMap) {
        FillLayer placeFillLayer = new FillLayer("place-fill-layer", "place-fill-source");
        mapboxMap.getStyle().addLayerAbove(placeFillLayer, "venue-layer");

        // Color and opacity are read from each feature's own fillColor and fillOpacity properties,
        // so a single layer can style every place polygon differently.
        Expression fillColor = get("fillColor");
        Expression fillOpacity = get("fillOpacity");

        placeFillLayer.setProperties(
                fillColor(fillColor),
                fillOpacity(fillOpacity)
        );
        return placeFillLayer;
    }

    /**
     * Draws outlines of the same polygons as the fill layer, since both read "place-fill-source";
     * stroke color and opacity come from each feature's strokeColor and strokeOpacity properties.
     */
    static LineLayer createPlaceStrokeLayer(MapboxMap mapboxMap) {
        LineLayer placeStrokeLayer = new LineLayer("place-stroke-layer", "place-fill-source");
        // Needs "place-fill-layer" to exist, so it is created after createPlaceFillLayer.
        mapboxMap.getStyle().addLayerAbove(placeStrokeLayer, "place-fill-layer");

        Expression placeStrokeColor = get("strokeColor");
        Expression placeStrokeOpacity = get("strokeOpacity");

        placeStrokeLayer.setProperties(
                lineColor(placeStrokeColor),
                lineOpacity(placeStrokeOpacity)
        );
        return placeStrokeLayer;
    }
}
