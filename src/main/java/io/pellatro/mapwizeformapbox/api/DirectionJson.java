/*
 * Serializes a direction request into the JSON body built by routeToJson: a from point, arrays of
 * destination and waypoint points, and an options object. Each point goes through toJsonObject and
 * each list through toJsonArray, and a null input stays null at every level.
 */
package io.pellatro.mapwizeformapbox.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DirectionJson {

    /**
     * A null list gives null rather than an empty array; a null element becomes a null entry,
     * because toJsonObject returns null for it.
     */
    static JSONArray toJsonArray(List<DirectionPointWrapper> points) throws JSONException {
        if (points == null) {
            return null;
        }
        JSONArray directionArray = new JSONArray();
        for (DirectionPointWrapper directionPoint : points) {
            directionArray.put(DirectionJson.toJsonObject(directionPoint));
        }
        return directionArray;
    }

    static JSONObject toJsonObject(DirectionPointWrapper directionPointWrapper) throws JSONException {
        if (directionPointWrapper == null) {
            return null;
        }
        JSONObject directionJson = new JSONObject();

        // Latitude is written under two keys and longitude under three, so a reader expecting any
        // of these names finds the value; a missing coordinate leaves all of its keys out.
        if (directionPointWrapper.getLatitude() != null) {
            directionJson.put("latitude", directionPointWrapper.getLatitude());
            directionJson.put("lat", directionPointWrapper.getLatitude());
        }

        if (directionPointWrapper.getLongitude() != null) {
            directionJson.put("longitude", directionPointWrapper.getLongitude());
            directionJson.put("lon", directionPointWrapper.getLongitude());
            directionJson.put("lng", directionPointWrapper.getLongitude());
        }

        if (directionPointWrapper.getFloor() != null) {
            directionJson.put("floor", directionPointWrapper.getFloor());
        }


        if (directionPointWrapper.getPlaceId() != null) {
            directionJson.put("placeId", directionPointWrapper.getPlaceId());
        }

        if (directionPointWrapper.getPlaceListId() != null) {
            directionJson.put("placeListId", directionPointWrapper.getPlaceListId());
        }

        if (directionPointWrapper.getVenueId() != null) {
            directionJson.put("venueId", directionPointWrapper.getVenueId());
        }

        return directionJson;
    }

    static JSONObject routeToJson(DirectionRequest request) throws JSONException {
        JSONObject routeRequestJson = new JSONObject();
        // When from, to or waypoints is null, org.json's put removes the key, so the request omits
        // it instead of sending a null value.
        routeRequestJson.put("from", DirectionJson.toJsonObject(request.getFrom()));
        routeRequestJson.put("to", DirectionJson.toJsonArray(request.getTo()));
        routeRequestJson.put("waypoints", DirectionJson.toJsonArray(request.getWaypoints()));
        // Options are always sent, even when both flags are false.
        JSONObject options = new JSONObject();
        options.put("isAccessible", request.isAccessible());
        options.put("waypointOptimize", request.isWaypointOptimize());
        routeRequestJson.put("options", options);
        return routeRequestJson;
    }

}
