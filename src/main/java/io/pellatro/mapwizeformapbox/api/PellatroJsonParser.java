/*
 * Turns server JSON, given as text or as org.json objects, into the SDK's model objects: venues,
 * places, place lists, layers, connector places, universes, stylesheets, directions, distances,
 * search hits, URL payloads, a routing graph and user info. Entry points that take a String build
 * a JSONObject or JSONArray and hand it to a private parse*Object method that reads one object.
 * List parsers loop over arrays calling those same methods, so a place follows the same field
 * rules alone, in a list, in a search hit or inside a URL payload. Required fields use get*, which
 * throws JSONException when the key is absent, while optional ones use opt* with a default or
 * null. The class has no fields, and every method is static.
 */
package io.pellatro.mapwizeformapbox.api;

import android.annotation.SuppressLint;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import io.indoorlocation.core.IndoorLocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private with no state, so callers use the static methods directly. The lint suppression
 * covers the SimpleDateFormat in parseVenueObject, which is built without an explicit locale.
 */
@SuppressLint({"SimpleDateFormat", "WeakerAccess"})
class PellatroJsonParser {


    // All five keys of the content object are read with get* before any parsing starts, so a
    // missing "venue", "layers", "connectorPlaces", "universe" or "stylesheets" key throws and
    // nothing is built. Places come from the separate second argument, not from the content
    // object.
    static VenueContent parseVenueContent(JSONObject venueJsonContent, JSONArray placesJsonContent) throws JSONException {
        JSONObject venueJson = venueJsonContent.getJSONObject("venue");
        JSONArray layersJson = venueJsonContent.getJSONArray("layers");
        JSONArray connectorPlacesJson = venueJsonContent.getJSONArray("connectorPlaces");
        JSONObject universeJson = venueJsonContent.getJSONObject("universe");
        JSONArray styleSheetsJson = venueJsonContent.getJSONArray("stylesheets");

        Venue venue = parseVenueObject(venueJson);
        List<Layer> layers = parseLayerList(layersJson);
        List<ConnectorPlace> connectorPlaces = parseConnectorPlaceList(connectorPlacesJson);
        Universe universe = parseUniverseObject(universeJson);
        List<StyleSheet> styleSheets = parseStyleSheetList(styleSheetsJson);
        List<Place> places = parsePlaceList(placesJsonContent);

        return new VenueContent(venue, universe, places, layers, connectorPlaces, styleSheets);
    }

    // The "v" and "w" ids are looked up in the map that parseGraph fills during its node pass, so
    // nodes must be parsed before edges. An id missing from the map gives a null endpoint through
    // HashMap.get rather than an exception. Accessibility and duration are required inside
    // "value".
    static Edge parseGraphEdge(JSONObject rawEdge, Map<String, Vertex> vertexMap) throws JSONException {

        Vertex vertexV = vertexMap.get(rawEdge.getString("v"));
        Vertex vertexW = vertexMap.get(rawEdge.getString("w"));

        JSONObject value = rawEdge.getJSONObject("value");
        boolean isAccessible = value.getBoolean("isAccessible");
        double duration = value.getDouble("duration");

        return new Edge(vertexV, vertexW, duration, isAccessible);
    }

    // The vertex id sits under "v", and coordinates and floor sit under "value". The connector is
    // optional: optJSONObject returns null when it is absent, and parseConnector passes that null
    // through. The last constructor argument is always false here.
    static Vertex parseGraphNode(JSONObject rawVertex) throws JSONException {

        String id = rawVertex.getString("v");
        JSONObject value = rawVertex.getJSONObject("value");

        double latitude = value.getDouble("lat");
        double longitude = value.getDouble("lon");
        double floor = value.getDouble("floor");
        JSONObject rawConnector = value.optJSONObject("connector");
        Connector connector = parseConnector(rawConnector);

        return new Vertex(id, connector, new LatLng(latitude, longitude), floor, false);
    }


    // Keeps array order. An empty array gives an empty list, and a non-object element makes
    // getJSONObject throw.
    @NonNull static List<Venue> parseVenueList(@NonNull String venueListText) throws JSONException {
        List<Venue> venueList = new ArrayList<>();
        JSONArray venueListJson = new JSONArray(venueListText);

        for (int i = 0; i < venueListJson.length(); i++) {
            venueList.add(parseVenueObject(venueListJson.getJSONObject(i)));
        }

        return venueList;
    }


    // The id joins the stylesheet id and the class name with no separator, so stylesheet "s1" and
    // class "room" give "s1room". Missing colours become empty strings through optString. Missing
    // opacities and width default to 1 and are then narrowed to float.
    private static StyleClass createStyleClass(String styleSheetId, String name, JSONObject styleClassJson) {
        String id = styleSheetId + name;
        String fillColor = styleClassJson.optString("fillColor");
        String strokeColor = styleClassJson.optString("strokeColor");
        Double fillOpacity = styleClassJson.optDouble("fillOpacity", 1);
        Double strokeOpacity = styleClassJson.optDouble("strokeOpacity", 1);
        Double strokeWidth = styleClassJson.optDouble("strokeWidth", 1);


        return new StyleClass(id, name, fillOpacity.floatValue(), fillColor, strokeOpacity.floatValue(), strokeWidth.floatValue(), strokeColor);
    }

    // Each key of the "style" object is a class name, and its value must be an object or
    // getJSONObject throws. Each key gives one StyleClass, and all of them share the stylesheet id
    // prefix.
    private static List<StyleClass> parseStyleClasses(String styleSheetId, JSONObject style) throws JSONException {
        List<StyleClass> styleClasses = new ArrayList<>();

        Iterator<String> iterator = style.keys();
        while(iterator.hasNext()) {
            String styleClassName = iterator.next();
            JSONObject styleClassJson = style.getJSONObject(styleClassName);
            styleClasses.add(createStyleClass(styleSheetId, styleClassName, styleClassJson));
        }

        return styleClasses;
    }

    // Delegates each element to parsePlaceObject. An empty array gives an empty list.
    static List<Place> parsePlaceList(@NonNull JSONArray placeListArray) throws JSONException {
        List<Place> placeList = new ArrayList<>();

        for (int i = 0; i < placeListArray.length(); i++) {
            JSONObject placeJson = placeListArray.getJSONObject(i);
            Place place = parsePlaceObject(placeJson);
            placeList.add(place);
        }

        return placeList;
    }


    // Delegates to parseVenueObject, so the same required fields apply as for venues in lists and
    // search hits.
    @NonNull static Venue parseVenue(@NonNull String venueText) throws JSONException {
        JSONObject venueJson = new JSONObject(venueText);
        return parseVenueObject(venueJson);
    }

    // A null input returns null, so graph nodes without a connector keep a null connector. When
    // the object is present, all three fields are required.
    static Connector parseConnector(JSONObject rawConnector) throws JSONException {
        if (rawConnector == null) {
            return null;
        }
        boolean isAccessible = rawConnector.getBoolean("isAccessible");
        String type = rawConnector.getString("type");
        String direction = rawConnector.getString("direction");

        return new Connector(isAccessible, type, direction);
    }

    // Used by parseVenueContent for its "connectorPlaces" array. Each element must be an object.
    @NonNull static List<ConnectorPlace> parseConnectorPlaceList(@NonNull JSONArray connectorPlacesJson) throws JSONException {
        List<ConnectorPlace> connectorPlaceList = new ArrayList<>();

        for (int i = 0; i < connectorPlacesJson.length(); i++) {
            JSONObject connectorPlaceJson = connectorPlacesJson.getJSONObject(i);
            ConnectorPlace connectorPlace = parseConnectorPlaceObject(connectorPlaceJson);
            connectorPlaceList.add(connectorPlace);
        }

        return connectorPlaceList;
    }

    // The venue must carry "_id", "name", "alias", "defaultLanguage" and a "supportedLanguages"
    // array, or the method throws. Every other field is optional and falls back to null, false, a
    // default icon or the current time.
    private static Venue parseVenueObject(JSONObject venueJson) throws JSONException {
        String id = venueJson.getString("_id");
        String name = venueJson.getString("name");
        String alias = venueJson.getString("alias");
        String defaultLanguage = venueJson.getString("defaultLanguage");
        JSONArray supportedLanguagesJson = venueJson.getJSONArray("supportedLanguages");
        
        List<String> supportedLanguages = new ArrayList<>();
        for (int j = 0; j < supportedLanguagesJson.length(); j++) {
            supportedLanguages.add(supportedLanguagesJson.getString(j));
        }

        // optString supplies the default only when the key is missing. The next check also swaps
        // the literal text "null" and an empty string for the same default, so the icon is never
        // empty.
        String icon = venueJson.optString("icon", "https://cdn.example/sdk/images/venue-50.png");
        if ("null".equals(icon) || "".equals(icon)) {
            icon = "https://cdn.example/sdk/images/venue-50.png";
        }
        JSONObject cache = venueJson.optJSONObject("cache");
        String svgString = null;
        // A "cache" object, when present, must hold the "30" key or getString throws. Without
        // "cache", svgString stays null.
        if (cache != null) svgString = cache.getString("30");

        // Both are null when the key is absent. See parseLatLngFloor for which fields they carry.
        LatLngFloor marker = parseLatLngFloor(venueJson.optJSONObject("marker"));
        LatLngFloor defaultCenter = parseLatLngFloor(venueJson.optJSONObject("defaultCenter"));
        Double defaultZoom = null;
        // isNull is true both for a missing key and for a JSON null, so defaultZoom stays null in
        // either case.
        if (!venueJson.isNull("defaultZoom")) {
            defaultZoom = venueJson.getDouble("defaultZoom");
        }
        
        // A venue without geometry keeps a null geometry, which gives no bounds.
        JSONObject geometryJson = venueJson.optJSONObject("geometry");
        // Kept as raw JSON text. parseGeometry turns it into a geometry object on demand.
        String geometry = geometryJson == null ? null : geometryJson.toString();
        // Gives null, not an empty list, when "universes" is absent. The same holds for
        // translations on the next line.
        List<Universe> universes = parseUniverseList(venueJson.optJSONArray("universes"));
        List<Translation> translations = parseTranslationList(venueJson.optJSONArray("translations"));
        
        // optBoolean yields false when the key is missing, so both flags are never null.
        Boolean areQrcodesDeployed = venueJson.optBoolean("areQrcodesDeployed");
        Boolean areIbeaconsDeployed = venueJson.optBoolean("areIbeaconsDeployed");
        
        // SimpleDateFormat.parse(String) reads from the start and may stop early, so any text
        // after the seconds field is not read. A missing "updated" gives an empty string, which
        // fails to parse.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date updated;
        try {
            String updatedString = venueJson.optString("updated");
            updated = df.parse(updatedString);
        }
        catch (ParseException e) {
            // Any unparseable or missing date falls back to the current time, so updated is never
            // null.
            updated = new Date();
        }
        // Both are kept as raw JSONObjects and are null when absent.
        JSONObject data = venueJson.optJSONObject("data");
        JSONObject indoorLocationProviders = venueJson.optJSONObject("indoorLocationProviders");

        return new Venue(id, name, alias, defaultLanguage, supportedLanguages, icon, svgString, marker, defaultCenter, defaultZoom, geometry, universes, translations, areQrcodesDeployed, areIbeaconsDeployed, updated, data, indoorLocationProviders);
    }

    // Same result as parsePlaceList, but it starts from text. A malformed text makes the JSONArray
    // constructor throw.
    @NonNull static List<Place> parsePlaces(@NonNull String placeListText) throws JSONException {
        List<Place> placeList = new ArrayList<>();
        JSONArray placeListJson = new JSONArray(placeListText);
        for (int i = 0; i < placeListJson.length(); i++) {
            placeList.add(parsePlaceObject(placeListJson.getJSONObject(i)));
        }

        return placeList;
    }

    // Each element goes through parseLayerObject, so each element must carry a "geometry" object.
    @NonNull static List<Layer> parseLayerList(@NonNull JSONArray layersArray) throws JSONException {
        List<Layer> layerList = new ArrayList<>();

        for (int i = 0; i < layersArray.length(); i++) {
            JSONObject layerJson = layersArray.getJSONObject(i);
            layerList.add(parseLayerObject(layerJson));
        }

        return layerList;
    }

    // Parses a single place text with the same rules as places in lists.
    @NonNull static Place parsePlace(@NonNull String placeText) throws JSONException {
        JSONObject placeJson = new JSONObject(placeText);
        return parsePlaceObject(placeJson);
    }

    // Style values pass through three layers in order: built-in defaults, then the place type's
    // "style", then the place's own "style". The later layer wins field by field. For example, a
    // type fillColor of "#00FF00" and a place fillColor of "#0000FF" give "#0000ff", and a field
    // set in neither layer keeps its default.
    private static Place parsePlaceObject(JSONObject placeJson) throws JSONException {
        String id = placeJson.getString("_id");
        String venueId = placeJson.getString("venueId");
        String name = placeJson.getString("name");
        String alias = placeJson.getString("alias");

        // A "cache" object, when present, must hold the "30" key or getString throws.
        JSONObject cache = placeJson.optJSONObject("cache");
        String svgString = null;
        if (cache != null) {
            svgString = cache.getString("30");
        }

        // Defaults apply when neither style layer sets a field. These colours are not lowercased,
        // unlike the values read below.
        String markerUrl = "";
        String fillColor = "#FF0000";
        String strokeColor = "#FF0000";
        Boolean markerDisplay = false;
        Integer strokeWidth = 0;
        Double fillOpacity = 0.0;
        Double strokeOpacity = 0.0;


        JSONObject placeType = placeJson.optJSONObject("placeType");
        // First layer: the place type's style, which applies only when both "placeType" and its
        // "style" are objects.
        if (placeType != null) {
            JSONObject style = placeType.optJSONObject("style");
            if (style != null) {
                // Null, missing and empty strings are all skipped, so the default survives. isNull
                // runs first because getString would throw on a missing key.
                if (!style.isNull("markerUrl") && !style.getString("markerUrl").equals("")) {
                    markerUrl = style.getString("markerUrl");
                }
                if (!style.isNull("fillColor") && !style.getString("fillColor").equals("")) {
                    // Colours from either layer are lowercased, so "#ABCDEF" is stored as
                    // "#abcdef".
                    fillColor = style.getString("fillColor").toLowerCase();
                }
                if (!style.isNull("strokeColor") && !style.getString("strokeColor").equals("")) {
                    strokeColor = style.getString("strokeColor").toLowerCase();
                }
                if (!style.isNull("markerDisplay")) {
                    markerDisplay = style.getBoolean("markerDisplay");
                }

                // getInt coerces a numeric value to an int, so a width of 1.5 becomes 1.
                if (!style.isNull("strokeWidth")) {
                    strokeWidth = style.getInt("strokeWidth");
                }

                if (!style.isNull("fillOpacity")) {
                    fillOpacity = style.getDouble("fillOpacity");
                }

                if (!style.isNull("strokeOpacity")) {
                    strokeOpacity = style.getDouble("strokeOpacity");
                }


            }
        }

        // Second layer: the place's own style, which overwrites any field the place type set.
        JSONObject style = placeJson.optJSONObject("style");
        if (style != null) {
            if (!style.isNull("markerUrl") && !style.getString("markerUrl").equals("")) {
                markerUrl = style.getString("markerUrl");
            }
            if (!style.isNull("fillColor") && !style.getString("fillColor").equals("")) {
                fillColor = style.getString("fillColor").toLowerCase();
            }
            if (!style.isNull("strokeColor") && !style.getString("strokeColor").equals("")) {
                strokeColor = style.getString("strokeColor").toLowerCase();
            }
            if (!style.isNull("markerDisplay")) {
                markerDisplay = style.getBoolean("markerDisplay");
            }

            if (!style.isNull("strokeWidth")) {
                strokeWidth = style.getInt("strokeWidth");
            }

            if (!style.isNull("fillOpacity")) {
                fillOpacity = style.getDouble("fillOpacity");
            }

            if (!style.isNull("strokeOpacity")) {
                strokeOpacity = style.getDouble("strokeOpacity");
            }

        }

        List<Universe> universes = parseUniverseList(placeJson.optJSONArray("universes"));
        List<Translation> translations = parseTranslationList(placeJson.optJSONArray("translations"));
        
        // Missing flags become false through optBoolean, and none of them is ever null.
        Boolean isSearchable = placeJson.optBoolean("isSearchable");
        Boolean isVisible = placeJson.optBoolean("isVisible");
        Boolean isClickable = placeJson.optBoolean("isClickable");
        // Missing tags give an empty list, unlike universes and translations, which give null.
        JSONArray tagsJson = placeJson.optJSONArray("tags");
        List<String> tags = new ArrayList<>();
        if (tagsJson != null) {
            for (int i = 0; i < tagsJson.length(); i++) {
                tags.add(tagsJson.getString(i));
            }
        }
        // optInt gives 0 when "order" is missing or not numeric.
        Integer order = placeJson.optInt("order");
        // Double.MAX_VALUE marks a missing or non-numeric floor and is then mapped to null. For
        // example, no "floor" gives null and "floor": 2 gives 2.0. The same pattern appears in the
        // connector place and layer parsers.
        Double floor = placeJson.optDouble("floor", Double.MAX_VALUE);
        if (floor == Double.MAX_VALUE) floor = null;

        LatLngFloor marker = parseLatLngFloor(placeJson.optJSONObject("marker"));
        LatLngFloor entrance = parseLatLngFloor(placeJson.optJSONObject("entrance"));

        // Stored as raw JSON text, or null when the place has no geometry object.
        JSONObject geometryJson = placeJson.optJSONObject("geometry");
        String geometry = geometryJson == null ? null : geometryJson.toString();
        JSONObject data = placeJson.optJSONObject("data");

        return new Place(id, venueId, name, alias, markerUrl, svgString, fillColor, strokeColor, fillOpacity, strokeOpacity, strokeWidth, order, floor, isSearchable, isVisible, isClickable, marker, entrance, geometry, universes, translations, markerDisplay, data);
    }

    // A null array returns null. An element that is not an object becomes null through
    // optJSONObject, and parseTranslation then returns null, so the list can hold null entries.
    private static List<Translation> parseTranslationList(JSONArray translationsJson) throws JSONException {
        if (translationsJson == null) return null;
        List<Translation> translationList = new ArrayList<>();
        for (int i = 0; i < translationsJson.length(); i++) {
            JSONObject translationJson = translationsJson.optJSONObject(i);
            Translation translation = parseTranslation(translationJson);
            translationList.add(translation);
        }
        return translationList;
    }

    // "_id", "venueId", "latitude", "longitude" and "type" are required. The icon is null when
    // missing because of the explicit null default.
    private static ConnectorPlace parseConnectorPlaceObject(JSONObject connectorPlaceJson) throws JSONException {
        String id = connectorPlaceJson.getString("_id");
        String venueId = connectorPlaceJson.getString("venueId");
        String icon = connectorPlaceJson.optString("icon", null);
        Double latitude = connectorPlaceJson.getDouble("latitude");
        Double longitude = connectorPlaceJson.getDouble("longitude");
        // Uses the same MAX_VALUE marker as places, so a missing floor ends up null.
        Double floor = connectorPlaceJson.optDouble("floor", Double.MAX_VALUE);
        if (floor == Double.MAX_VALUE) floor = null;

        String type = connectorPlaceJson.getString("type");

        LatLng position = new LatLng(latitude, longitude);

        return new ConnectorPlace(id, venueId, position, floor, icon, type);
    }

    // Parses an array text. Each element must be an object with the fields
    // parseConnectorPlaceObject requires.
    @NonNull static List<ConnectorPlace> parseConnectorPlaces(@NonNull String connectorPlacesListText) throws JSONException {
        List<ConnectorPlace> connectorPlaces = new ArrayList<>();
        JSONArray connectorPlacesListJson = new JSONArray(connectorPlacesListText);
        for (int i = 0; i < connectorPlacesListJson.length(); i++) {
            JSONObject connectorPlaceJson = connectorPlacesListJson.getJSONObject(i);
            connectorPlaces.add(parseConnectorPlaceObject(connectorPlaceJson));
        }
        return connectorPlaces;
    }

    // Used by parseVenueContent. Each element must be an object with "_id", "name" and a "style"
    // object.
    private static List<StyleSheet> parseStyleSheetList(JSONArray stylesheetArray) throws JSONException {
        List<StyleSheet> styleSheetList = new ArrayList<>();
        for (int i = 0; i < stylesheetArray.length(); i++) {
            JSONObject styleSheetJson = stylesheetArray.getJSONObject(i);
            styleSheetList.add(parseStyleSheetObject(styleSheetJson));
        }
        return styleSheetList;
    }

    // Parses one connector place text with the same rules as the list parsers.
    @NonNull static ConnectorPlace parseConnectorPlace(@NonNull String connectorPlaceText) throws JSONException {
        JSONObject connectorPlaceJson = new JSONObject(connectorPlaceText);

        return parseConnectorPlaceObject(connectorPlaceJson);
    }

    // Unlike places and venues, a place list requires both "translations" and "isSearchable", so
    // either one missing throws. The "placeIds" array is copied in order as strings, and the icon
    // becomes an empty string when missing.
    private static PlaceList parsePlaceListObject(JSONObject placeListJson) throws JSONException {
        String id = placeListJson.getString("_id");
        String name = placeListJson.getString("name");
        String alias = placeListJson.getString("alias");
        String venueId = placeListJson.getString("venueId");
        List<Translation> translations = parseTranslationList(placeListJson.getJSONArray("translations"));
        List<String> placeIds = new ArrayList<>();
        JSONArray placeIdsJson = placeListJson.getJSONArray("placeIds");
        for (int i = 0; i < placeIdsJson.length(); i++) {
            placeIds.add(placeIdsJson.getString(i));
        }
        String icon = placeListJson.optString("icon");
        boolean isSearchable = placeListJson.getBoolean("isSearchable");

        return new PlaceList(id, name, alias, translations, placeIds, icon, isSearchable, venueId);
    }

    // The array holds only universe ids as strings. Each becomes a Universe with an empty name,
    // and named universes come only from parseUniverseObject. A null array returns null.
    private static List<Universe> parseUniverseList(JSONArray universeArray) throws JSONException {
        if (universeArray == null) return null;

        List<Universe> universeList = new ArrayList<>();

        for(int i = 0; i < universeArray.length(); i++) {
            String universeId = universeArray.getString(i);
            Universe universe = new Universe(universeId, "");
            universeList.add(universe);
        }

        return universeList;
    }

    // Reads a four-number array as [south lat, west lon, north lat, east lon] and widens each side
    // by 0.001 degrees. For example, [48.0, 2.0, 48.1, 2.1] gives corners (47.999, 1.999) and
    // (48.101, 2.101). The builder then spans the box between those two points.
    private static LatLngBounds parseBounds(JSONArray boundsArray) throws JSONException {
        LatLng southWest = new LatLng(boundsArray.getDouble(0) - 0.001,
                boundsArray.getDouble(1) - 0.001);
        LatLng northEast = new LatLng(boundsArray.getDouble(2) + 0.001,
                boundsArray.getDouble(3) + 0.001);
        return new LatLngBounds.Builder()
                .include(southWest)
                .include(northEast)
                .build();
    }

    // Null in gives null out. Only "_id" is required, and the text fields become empty strings
    // when missing.
    private static Translation parseTranslation(JSONObject translationJson) throws JSONException {
        if (translationJson == null) return null;

        String id = translationJson.getString("_id");
        String title = translationJson.optString("title");
        String subTitle = translationJson.optString("subTitle");
        String details = translationJson.optString("details");
        String language = translationJson.optString("language");

        return new Translation(id, title, subTitle, details, language);
    }

    // Parses an array text. Each element goes through parsePlaceListObject, which needs
    // "translations" and "isSearchable".
    @NonNull static List<PlaceList> parsePlaceLists(@NonNull String placeListsText) throws JSONException {
        List<PlaceList> placeLists = new ArrayList<>();

        JSONArray placeListsJson = new JSONArray(placeListsText);

        for (int i = 0; i < placeListsJson.length(); i++) {
            placeLists.add(parsePlaceListObject(placeListsJson.getJSONObject(i)));
        }

        return placeLists;
    }


    // Reads only "latitude" and "longitude", and optDouble returns NaN for either when missing.
    // The floor passed on is always null, whatever the object contains.
    private static LatLngFloor parseLatLngFloor(JSONObject latLngFloorJson) {
        if (latLngFloorJson == null) return null;
        double latitude = latLngFloorJson.optDouble("latitude");
        double longitude = latLngFloorJson.optDouble("longitude");
        return new LatLngFloor(latitude, longitude, null);
    }

    // Parses one place list text with the same required fields as the list parser.
    @NonNull static PlaceList parsePlaceListText(@NonNull String placeListText) throws JSONException {
        JSONObject placeListJson = new JSONObject(placeListText);

        return parsePlaceListObject(placeListJson);
    }

    // A null text, from an object without geometry, gives a null geometry.
    @Nullable static Geometry parseGeometry(@Nullable String geometryText) throws JSONException {
        // Any non-null text must be a JSON object, or the JSONObject constructor throws.
        JSONObject geometryJson = geometryText == null ? null : new JSONObject(geometryText);
        return parseGeometryObject(geometryJson);
    }

    // "type" is required. Only "Polygon" and "Point" produce a geometry, and any other type, such
    // as "LineString", returns null. The two checks are independent and match at most once.
    private static Geometry parseGeometryObject(JSONObject geometryJson) throws JSONException {
        if (geometryJson == null) return null;
        Geometry geometry = null;

        if (geometryJson.getString("type").equals("Polygon")) {
            geometry = parsePolygonGeometry(geometryJson);
        }

        if (geometryJson.getString("type").equals("Point")) {
            geometry = parsePointGeometry(geometryJson);
        }

        return geometry;
    }

    // Serializes the object back to text and lets the Mapbox GeoJSON parser build the Point.
    private static Geometry parsePointGeometry(JSONObject geometryJson) {
        if (geometryJson == null) return null;
        return Point.fromJson(geometryJson.toString());
    }

    // Parses an array text of layers. Each element needs a "geometry" object.
    @NonNull static List<Layer> parseLayers(@NonNull String layersText) throws JSONException {
        List<Layer> layers = new ArrayList<>();
        JSONArray layersJson = new JSONArray(layersText);
        for (int i = 0; i < layersJson.length(); i++) {
            JSONObject layerJson = layersJson.getJSONObject(i);

            layers.add(parseLayerObject(layerJson));
        }

        return layers;
    }

    // Serializes the object back to text and lets the Mapbox GeoJSON parser build the Polygon.
    private static Geometry parsePolygonGeometry(JSONObject geometryJson) {
        if (geometryJson == null) return null;
        return Polygon.fromJson(geometryJson.toString());
    }

    // Parses one layer text with the same rules as the list parsers.
    @NonNull static Layer parseLayer(@NonNull String layerText) throws JSONException {
        JSONObject layerJson = new JSONObject(layerText);

        return parseLayerObject(layerJson);
    }

    // The layer needs "_id", "name", "type", "venueId" and a "geometry" object. Missing tile URLs,
    // feature collection and stylesheet become empty strings, and a missing tilesMaxZoom or order
    // becomes 0.
    private static Layer parseLayerObject(JSONObject layerJson) throws JSONException {
        String id = layerJson.getString("_id");
        String name = layerJson.getString("name");
        // Uses the same MAX_VALUE marker as places, so a missing floor ends up null.
        Double floor = layerJson.optDouble("floor", Double.MAX_VALUE);
        if (floor == Double.MAX_VALUE) floor = null;

        String type = layerJson.getString("type");

        String tilesUrlTemplate = layerJson.optString("tilesUrlTemplate");
        String tilesZipUrl = layerJson.optString("tilesZipUrl");

        String venueId = layerJson.getString("venueId");

        Integer tilesMaxZoom = layerJson.optInt("tilesMaxZoom");

        String featureCollection = layerJson.optString("featureCollection");
        String stylesheet = layerJson.optString("styleSheet");

        List<Universe> universes = parseUniverseList(layerJson.optJSONArray("universes"));
        Integer order = layerJson.optInt("order");
        // The geometry is always read as a Polygon, whatever its "type". It is serialized back
        // through toJson when the Layer is built.
        Geometry geometry = Polygon.fromJson(layerJson.getJSONObject("geometry").toString());

        // Each missing bound is marked with MAX_VALUE, so the test below can tell which bounds
        // were actually present.
        Double latitudeMin = layerJson.optDouble("latitudeMin", Double.MAX_VALUE);
        Double latitudeMax = layerJson.optDouble("latitudeMax", Double.MAX_VALUE);
        Double longitudeMin = layerJson.optDouble("longitudeMin", Double.MAX_VALUE);
        Double longitudeMax = layerJson.optDouble("longitudeMax", Double.MAX_VALUE);
        LatLngBounds bounds = null;
        // Bounds are built only when all four values are present. For example, latitudeMin 48.0,
        // latitudeMax 48.1, longitudeMin 2.0 and longitudeMax 2.1 give a box from (48.0, 2.0) to
        // (48.1, 2.1). If any one is missing, bounds stays null.
        if (!latitudeMin.equals(Double.MAX_VALUE) && !latitudeMax.equals(Double.MAX_VALUE) && !longitudeMin.equals(Double.MAX_VALUE) && !longitudeMax.equals(Double.MAX_VALUE)) {
            bounds = new LatLngBounds.Builder()
                    .include(new LatLng(latitudeMin, longitudeMin))
                    .include(new LatLng(latitudeMax, longitudeMax))
                    .build();
        }

        return new Layer(id, name, floor, type, tilesUrlTemplate, tilesZipUrl, venueId, tilesMaxZoom, universes, featureCollection, stylesheet, order, geometry.toJson(), bounds);
    }

    // Parses one stylesheet text with the same rules as the list parser.
    @NonNull static StyleSheet parseStyleSheet(@NonNull String styleSheetText) throws JSONException {
        JSONObject styleSheetJson = new JSONObject(styleSheetText);

        return parseStyleSheetObject(styleSheetJson);
    }

    // The stylesheet id is passed down so that every style class id is prefixed with it.
    private static StyleSheet parseStyleSheetObject(JSONObject styleSheetJson) throws JSONException {
        String id = styleSheetJson.getString("_id");
        String name = styleSheetJson.getString("name");

        List<StyleClass> styleClasses = parseStyleClasses(id, styleSheetJson.getJSONObject("style"));

        return new StyleSheet(id, name, styleClasses);
    }

    // Unlike the id-only universe arrays inside venues, places and layers, each element here is a
    // full object with "_id" and "name".
    @NonNull static List<Universe> parseUniverses(@NonNull String universesText) throws JSONException {
        List<Universe> universes = new ArrayList<>();
        JSONArray universesJson = new JSONArray(universesText);
        for (int i = 0; i < universesJson.length(); i++) {
            JSONObject universeJson = universesJson.getJSONObject(i);
            universes.add(parseUniverseObject(universeJson));
        }

        return universes;
    }

    // Parses one universe text into a named Universe.
    @NonNull static Universe parseUniverse(@NonNull String universeText) throws JSONException {
        JSONObject universeJson = new JSONObject(universeText);

        return parseUniverseObject(universeJson);
    }

    // Both "_id" and "name" are required, so this is the only path that yields a Universe with a
    // real name.
    private static Universe parseUniverseObject(JSONObject universeJson) throws JSONException {
        String id = universeJson.getString("_id");
        String name = universeJson.getString("name");

        return new Universe(id, name);
    }

    // "from" is parsed like any direction point. Each entry of "distances" needs a "to" object and
    // numeric "distance" and "traveltime". Coordinates and floor of "to" are null when their key
    // is absent, and the id fields are empty strings.
    private static DistanceResponse parseDistanceResponseObject(JSONObject distanceResponseJson) throws JSONException {
        DirectionPointWrapper distanceResponseFrom = parseDirectionPointWrapper(distanceResponseJson.getJSONObject("from"));
        List<DirectionPointWrapperAndDistance> distances = new ArrayList<>();
        JSONArray distancesJson = distanceResponseJson.getJSONArray("distances");
        for (int i = 0; i < distancesJson.length(); i++) {
            JSONObject distanceJson = distancesJson.getJSONObject(i);
            JSONObject toJson = distanceJson.getJSONObject("to");
            Double latitude = toJson.has("latitude") ? toJson.getDouble("latitude") : null;
            Double longitude = toJson.has("longitude") ? toJson.getDouble("longitude") : null;
            Double floor = null;
            if (toJson.has("floor")) floor = toJson.getDouble("floor");
            String venueId = toJson.optString("venueId");
            String placeId = toJson.optString("placeId");
            String placeListId = toJson.optString("placeListId");
            Double distance = distanceJson.getDouble("distance");
            Double traveltime = distanceJson.getDouble("traveltime");

            distances.add(new DirectionPointWrapperAndDistance(latitude, longitude, floor, venueId, placeId, placeListId, distance, traveltime));
        }
        return new DistanceResponse(distanceResponseFrom, distances);
    }

    // Each hit needs an "objectClass" and is dispatched on it. "place", "venue" and "placeList" go
    // to their object parsers, and any other class is skipped without error. A hit of a known
    // class still needs that class's required fields.
    @NonNull static List<PellatroObject> parseSearchHits(@NonNull String searchHitsText) throws JSONException {
        List<PellatroObject> objects = new ArrayList<>();
        JSONObject searchResultJson = new JSONObject(searchHitsText);
        JSONArray hitsJson = searchResultJson.getJSONArray("hits");
        for (int i = 0; i < hitsJson.length(); i++) {
            JSONObject searchObjectJson = hitsJson.getJSONObject(i);
            PellatroObject searchObject = null;
            String objectClass = searchObjectJson.getString("objectClass");
            if ("place".equals(objectClass)) searchObject = parsePlaceObject(searchObjectJson);
            if ("venue".equals(objectClass)) searchObject = parseVenueObject(searchObjectJson);
            if ("placeList".equals(objectClass)) searchObject = parsePlaceListObject(searchObjectJson);
            if (searchObject != null) objects.add(searchObject);
        }

        return objects;
    }

    // "from", "to", "distance", "traveltime", "route" and a four-number "bounds" are required.
    // Waypoints and subdirections become empty lists when absent. Subdirections recurse through
    // this method, so they follow the same rules at every depth.
    private static Direction parseDirectionObject(JSONObject directionJson) throws JSONException {
        DirectionPointWrapper from = parseDirectionPointWrapper(directionJson.getJSONObject("from"));
        DirectionPointWrapper to = parseDirectionPointWrapper(directionJson.getJSONObject("to"));
        Double distance = directionJson.getDouble("distance");
        Double traveltime = directionJson.getDouble("traveltime");

        List<Route> route = new ArrayList<>();
        JSONArray routeJson = directionJson.getJSONArray("route");
        for (int i = 0; i < routeJson.length(); i++) {
            route.add(parseRoute(routeJson.getJSONObject(i)));
        }

        JSONArray boundsJson = directionJson.getJSONArray("bounds");
        LatLngBounds bounds = parseBounds(boundsJson);


        List<DirectionPointWrapper> waypoints = new ArrayList<>();
        JSONArray waypointsJson = directionJson.optJSONArray("waypoints");
        if (waypointsJson != null) {
            for (int i = 0; i < waypointsJson.length(); i++) {
                waypoints.add(parseDirectionPointWrapper(waypointsJson.getJSONObject(i)));
            }
        }

        List<Direction> subdirections = new ArrayList<>();
        JSONArray subdirectionsJson = directionJson.optJSONArray("subdirections");
        if (subdirectionsJson != null) {
            for (int i = 0; i < subdirectionsJson.length(); i++) {
                subdirections.add(parseDirectionObject(subdirectionsJson.getJSONObject(i)));
            }
        }

        return new Direction(from, to, distance, traveltime, route, bounds, waypoints, subdirections);
    }

    // Parses one distance response text. It needs the "from" object and the "distances" array.
    @NonNull static DistanceResponse parseDistanceResponse(@NonNull String distanceResponseText) throws JSONException {

        JSONObject distanceResponseJson = new JSONObject(distanceResponseText);
        return parseDistanceResponseObject(distanceResponseJson);
    }

    // Parses one direction text. Nested subdirections are parsed by the same method.
    @NonNull static Direction parseDirection(@NonNull String directionText) throws JSONException {
        JSONObject directionJson = new JSONObject(directionText);

        return parseDirectionObject(directionJson);
    }

    // The three floors are null when missing or JSON null, and isStart and isEnd default to false.
    // "distance", "timeToEnd", "bounds" and "path" are required. Missing connector types become
    // empty strings.
    private static Route parseRoute(JSONObject routeJson) throws JSONException {
        Double floor = null;
        if (!routeJson.isNull("floor")) floor = routeJson.getDouble("floor");
        Double fromFloor = null;
        if (!routeJson.isNull("fromFloor")) fromFloor = routeJson.getDouble("fromFloor");
        Double toFloor = null;
        if (!routeJson.isNull("toFloor")) toFloor = routeJson.getDouble("toFloor");
        Boolean isStart = routeJson.optBoolean("isStart", false);
        Boolean isEnd = routeJson.optBoolean("isEnd", false);
        Double distance = routeJson.getDouble("distance");
        Double timeToEnd = routeJson.getDouble("timeToEnd");

        JSONArray boundsJson = routeJson.getJSONArray("bounds");
        LatLngBounds bounds = parseBounds(boundsJson);

        String connectorTypeTo = routeJson.optString("connectorTypeTo");
        String connectorTypeFrom = routeJson.optString("connectorTypeFrom");

        List<LatLng> path = new ArrayList<>();
        JSONArray pathJson = routeJson.getJSONArray("path");
        // Each path entry is a [latitude, longitude] pair. For example, [[48.0, 2.0], [48.1, 2.1]]
        // gives two LatLng points in that order.
        for (int i = 0; i < pathJson.length(); i++) {
            path.add(new LatLng(pathJson.getJSONArray(i).getDouble(0), pathJson.getJSONArray(i).getDouble(1)));
        }

        return new Route(floor, fromFloor, toFloor, isStart, isEnd, distance, timeToEnd, bounds,
                distance, connectorTypeTo, connectorTypeFrom, path);

    }



    // Coordinates and floor are null when their key is absent, and the three id fields become
    // empty strings. No field is required, so an empty object gives a point with nothing set.
    private static DirectionPointWrapper parseDirectionPointWrapper(JSONObject directionPointWrapperJson) throws JSONException {
        Double latitude = directionPointWrapperJson.has("latitude") ? directionPointWrapperJson.getDouble("latitude") : null;
        Double longitude = directionPointWrapperJson.has("longitude") ? directionPointWrapperJson.getDouble("longitude") : null;
        Double floor = directionPointWrapperJson.has("floor") ? directionPointWrapperJson.getDouble("floor") : null;
        String venueId = directionPointWrapperJson.optString("venueId");
        String placeId = directionPointWrapperJson.optString("placeId");
        String placeListId = directionPointWrapperJson.optString("placeListId");

        return new DirectionPointWrapper(latitude, longitude, floor, venueId, placeId, placeListId);
    }



    // Each element needs an "objectClass". Only "place" and "placeList" are kept, so venues and
    // any other classes are dropped, unlike in parseSearchHits.
    @NonNull static List<PellatroObject> parsePellatroObjects(@NonNull String pellatroObjectsText) throws JSONException {
        JSONArray pellatroObjectsJson = new JSONArray(pellatroObjectsText);
        List<PellatroObject> pellatroObjects = new ArrayList<>();

        for (int i = 0; i < pellatroObjectsJson.length(); i++) {
            JSONObject pellatroObjectJson = pellatroObjectsJson.getJSONObject(i);
            if (pellatroObjectJson.getString("objectClass").equals("place")) {
                pellatroObjects.add(parsePlaceObject(pellatroObjectJson));
            }
            if (pellatroObjectJson.getString("objectClass").equals("placeList")) {
                pellatroObjects.add(parsePlaceListObject(pellatroObjectJson));
            }
        }

        return pellatroObjects;
    }


    // Every top-level key is optional, and each missing one leaves its field null. A key that is
    // present must have the expected type, or the get* call throws.
    @NonNull static ParsedUrlObject parseUrlObject(@NonNull String urlObjectText) throws JSONException {
        JSONObject jsonObj = new JSONObject(urlObjectText);
        Venue venue = (jsonObj.has("venue")) ? parseVenueObject(jsonObj.getJSONObject("venue")) : null;
        Place place = (jsonObj.has("place")) ? parsePlaceObject(jsonObj.getJSONObject("place")) : null;
        String accessKey = (jsonObj.has("accessKey")) ? jsonObj.getString("accessKey") : null;

        IndoorLocation indoorLocation = null;
        // Builds an Android Location with the provider name "url". "latitude", "longitude",
        // "timestamp" and "accuracy" are all required inside "indoorLocation". Only the floor may
        // be missing or null.
        if (jsonObj.has("indoorLocation")) {
            JSONObject indoorLocationJson = jsonObj.getJSONObject("indoorLocation");
            Location location = new Location("url");
            location.setLatitude(indoorLocationJson.getDouble("latitude"));
            location.setLongitude(indoorLocationJson.getDouble("longitude"));
            location.setTime(indoorLocationJson.getLong("timestamp"));
            location.setAccuracy((float) indoorLocationJson.getDouble("accuracy"));
            Double floor = null;
            if (!indoorLocationJson.isNull("floor")) floor = indoorLocationJson.getDouble("floor");
            indoorLocation = new IndoorLocation(location, floor);
        }

        String type = (jsonObj.has("type")) ? jsonObj.getString("type") : null;
        // A present but non-numeric floor hits the MAX_VALUE marker through optDouble and is
        // turned back into null below.
        Double floor = (jsonObj.has("floor")) ? jsonObj.optDouble("floor",Double.MAX_VALUE) : null;
        if (floor != null && floor == Double.MAX_VALUE) {
            floor = null;
        }
        Universe universe = (jsonObj.has("universe")) ? parseUniverseObject(jsonObj.getJSONObject("universe")) : null;
        LatLngBounds bounds = null;
        // Bounds come as [[minLat, minLon], [maxLat, maxLon]] and go to LatLngBounds.from in
        // north, east, south, west order. For example, [[48.0, 2.0], [48.1, 2.1]] gives north
        // 48.1, east 2.1, south 48.0 and west 2.0.
        if (jsonObj.has("bounds")) {
            JSONArray boundsJson = jsonObj.getJSONArray("bounds");
            JSONArray minJson = boundsJson.getJSONArray(0);
            JSONArray maxJson = boundsJson.getJSONArray(1);

            bounds = LatLngBounds.from(maxJson.getDouble(0), maxJson.getDouble(1), minJson.getDouble(0), minJson.getDouble(1));
        }
        Direction direction = (jsonObj.has("direction")) ? parseDirectionObject(jsonObj.getJSONObject("direction")) : null;
        DirectionPoint from = null;
        // For "beacon", the coordinates come from a nested "location" object with "lat" and "lon",
        // while the floor sits on the outer object. For "location", all three are read directly.
        // For "place", the object is parsed as a full place. Any other class leaves the point
        // null.
        if (jsonObj.has("from")) {
            JSONObject directionPointJson = jsonObj.getJSONObject("from");
            String objectClass = directionPointJson.getString("objectClass");
            if (objectClass.equals("beacon")) {
                JSONObject beacon = directionPointJson.getJSONObject("location");
                from = new LatLngFloor(beacon.getDouble("lat"), beacon.getDouble("lon"),directionPointJson.getDouble("floor"));
            }
            if (objectClass.equals("place")) {
                from = parsePlaceObject(directionPointJson);
            }
            if (objectClass.equals("location")) {
                from = new LatLngFloor(directionPointJson.getDouble("lat"), directionPointJson.getDouble("lon"), directionPointJson.getDouble("floor"));
            }
        }
        DirectionPoint to = null;
        // Follows the same per-class rules as "from" above.
        if (jsonObj.has("to")) {
            JSONObject directionPointJson = jsonObj.getJSONObject("to");
            String objectClass = directionPointJson.getString("objectClass");
            if (objectClass.equals("beacon")) {
                JSONObject beacon = directionPointJson.getJSONObject("location");
                to = new LatLngFloor(beacon.getDouble("lat"), beacon.getDouble("lon"),directionPointJson.getDouble("floor"));
            }
            if (objectClass.equals("place")) {
                to = parsePlaceObject(directionPointJson);
            }
            if (objectClass.equals("location")) {
                to = new LatLngFloor(directionPointJson.getDouble("lat"), directionPointJson.getDouble("lon"), directionPointJson.getDouble("floor"));
            }
        }
        Boolean accessibility = (jsonObj.has("accessibility")) ? jsonObj.getBoolean("accessibility") : null;
        String language = (jsonObj.has("language")) ? jsonObj.getString("language") : null;
        Double zoom = (jsonObj.has("zoom")) ? jsonObj.getDouble("zoom") : null;

        return new ParsedUrlObject(venue, accessKey, indoorLocation, floor, type, bounds, place, from, to, direction, accessibility, universe, language, zoom);

    }


    // Thin wrapper that throws JSONException on malformed text.
    @NonNull static JSONObject toJsonObject(@NonNull String jsonText) throws JSONException {
        return new JSONObject(jsonText);
    }

    // Thin wrapper that throws JSONException on malformed text.
    @NonNull static JSONArray toJsonArray(@NonNull String jsonText) throws JSONException {
        return new JSONArray(jsonText);
    }


    // Nodes must be parsed before edges because edges resolve their endpoints through vertexMap.
    // If two nodes share an id, both stay in the vertex list, but the map and every edge keep only
    // the later one.
    static Graph parseGraph(String graphText) throws JSONException {
        List<Vertex> vertices = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        Map<String, Vertex> vertexMap = new HashMap<>();

        JSONObject jsonObj = new JSONObject(graphText);

        JSONObject data = jsonObj.getJSONObject("data");

        JSONArray rawNodes = data.getJSONArray("nodes");
        JSONArray rawEdges = data.getJSONArray("edges");


        for (int i = 0; i < rawNodes.length(); i++) {
            Vertex vertex = parseGraphNode(rawNodes.getJSONObject(i));
            vertices.add(vertex);
            vertexMap.put(vertex.getId(), vertex);
        }

        for (int i = 0; i < rawEdges.length(); i++) {
            edges.add(parseGraphEdge(rawEdges.getJSONObject(i), vertexMap));
        }

        return new Graph(vertices, edges);
    }

    // Both fields become empty strings when missing, so a JSON object with neither key still
    // yields a UserInfo.
    public static UserInfo parseUserInfo(String userInfoText) throws JSONException {
        JSONObject json = new JSONObject(userInfoText);

        String displayName = json.optString("displayName");
        String email = json.optString("email");
        return new UserInfo(displayName, email);
    }
}
