package io.pellatro.mapwizeformapbox.map;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.pellatro.mapwizeformapbox.api.ConnectorPlace;
import io.pellatro.mapwizeformapbox.api.PellatroObject;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Style;
import io.pellatro.mapwizeformapbox.api.Translation;
import io.pellatro.mapwizeformapbox.api.Venue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GeoJSON FeatureCollections, as text, for the venue markers, the place symbols and the place
 * shapes. Each feature carries the object's "id"; symbols also a "title" in the given language
 * and the "marker-symbol" image name (the icon URL), shapes their colours and opacities.
 */
final class GeoJsonBuilder {

    private GeoJsonBuilder() {
    }

    /**
     * One marker per venue at its marker position (or the center of its bounds), leaving out the
     * selected venue, whose places are shown instead.
     */
    static String venuesToGeoJson(List<Venue> venues, Venue selectedVenue, String language) throws JSONException {
        JSONArray features = new JSONArray();
        for (Venue venue : venues) {
            if (selectedVenue != null && selectedVenue.getId().equals(venue.getId())) {
                continue;
            }
            LatLng position = venue.getMarker();
            LatLngBounds bounds = venue.getBounds();
            if (position == null && bounds != null) {
                position = bounds.getCenter();
            }
            if (position != null) {
                features.put(symbol(venue.getId(), title(venue, language), venue.getIcon(), position));
            }
        }
        return collection(features);
    }

    /**
     * Places with a marker, their icon shown only when their style displays a marker, then the
     * connector places with their icon.
     */
    static String placeSymbolsToGeoJson(List<Place> places, List<ConnectorPlace> connectorPlaces, String language) throws JSONException {
        JSONArray features = new JSONArray();
        for (Place place : places) {
            if (place.getMarker() == null) {
                continue;
            }
            Style style = place.getCurrentStyle();
            String icon = Boolean.TRUE.equals(style.getMarkerDisplay()) ? style.getMarkerUrl() : "";
            features.put(symbol(place.getId(), title(place, language), icon, place.getMarker()));
        }
        for (ConnectorPlace connectorPlace : connectorPlaces) {
            features.put(symbol(connectorPlace.getId(), "", connectorPlace.getIconUrl(), connectorPlace.getCoordinates()));
        }
        return collection(features);
    }

    /**
     * The polygons of the places whose style displays their shape.
     */
    static String placeShapesToGeoJson(List<Place> places) throws JSONException {
        JSONArray features = new JSONArray();
        for (Place place : places) {
            Geometry geometry = place.getGeometry();
            Style style = place.getCurrentStyle();
            if (!(geometry instanceof Polygon) || !Boolean.TRUE.equals(style.getShapeDisplay())) {
                continue;
            }
            JSONObject properties = new JSONObject()
                    .put("id", place.getId())
                    .put("fillColor", style.getFillColor())
                    .put("fillOpacity", style.getFillOpacity())
                    .put("strokeColor", style.getStrokeColor())
                    .put("strokeOpacity", style.getStrokeOpacity())
                    .put("strokeWidth", style.getStrokeWidth());
            features.put(new JSONObject()
                    .put("type", "Feature")
                    .put("geometry", new JSONObject(geometry.toJson()))
                    .put("properties", properties));
        }
        return collection(features);
    }

    private static JSONObject symbol(String id, String title, String icon, LatLng position) throws JSONException {
        JSONObject geometry = new JSONObject()
                .put("type", "Point")
                .put("coordinates", new JSONArray().put(position.getLongitude()).put(position.getLatitude()));
        JSONObject properties = new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("marker-symbol", icon);
        return new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties);
    }

    private static String collection(JSONArray features) throws JSONException {
        return new JSONObject().put("type", "FeatureCollection").put("features", features).toString();
    }

    /**
     * The title in that language (or the first translation), the name when there is none.
     */
    private static String title(PellatroObject object, String language) {
        List<Translation> translations = object.getTranslations();
        if (translations == null || translations.isEmpty()) {
            return object.getName();
        }
        return object.getTranslation(language).getTitle();
    }
}
