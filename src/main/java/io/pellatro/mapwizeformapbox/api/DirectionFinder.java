/*
 * Turns two direction points into a Direction. Each point is resolved to coordinates and the
 * venue's direction graph is fetched from the VenueDatabase. Start and destination vertices are
 * inserted into that graph, and Dijkstra finds a path either to one destination or to the cheapest
 * of a place list's places. buildDirection then splits the vertex path into one Route per floor
 * and fills in distances, times and the links between floors.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class DirectionFinder {

    private VenueDatabase dataSource;

    DirectionFinder(VenueDatabase dataSource) {
        this.dataSource = dataSource;
    }


    /**
     * Sums the haversine distance between each pair of consecutive points; a route with zero or
     * one point has length 0.
     */
    private double pathLength(Route route) {
        double length = 0;

        for (int i = 0; i < route.getPath().size() - 1; i++) {
            double x1 = route.getPath().get(i).getLatitude();
            double x2 = route.getPath().get(i + 1).getLatitude();
            double y1 = route.getPath().get(i).getLongitude();
            double y2 = route.getPath().get(i + 1).getLongitude();

            LatLng p1 = new LatLng(x1, y1);
            LatLng p2 = new LatLng(x2, y2);

            length += GeoUtils.haversineDistance(p1, p2);
        }

        return length;
    }

    /**
     * Expects a non-empty path whose vertex costs were set by Dijkstra.buildPath, so each cost is
     * what remains to the target.
     */
    private Direction buildDirection(DirectionPointWrapper from, DirectionPointWrapper to, List<Vertex> path) throws JSONException {
        Direction direction = new Direction();
        direction.from = from;
        direction.to = to;
        direction.distance = 0.0;
        // The first vertex's remaining cost is the whole path cost.
        direction.traveltime = path.get(0).getCost();
        direction.routes = new ArrayList<>();

        Route previousRoute = new Route();
        previousRoute.floor = path.get(0).getFloor();
        previousRoute.timeToEnd = path.get(0).getCost();
        previousRoute.path = new ArrayList<>();

        for (int i = 0; i < path.size(); i++) {
            Vertex vertex = path.get(i);
            // A vertex stays in the current route while its floor equals the route's floor. A
            // point equal in latitude and longitude to the last added one is skipped.
            if (vertex.getFloor().equals(previousRoute.floor)) {
                // Same Floor as previous point
                if (previousRoute.path.size() == 0 || (vertex.getLatitude() != previousRoute.path.get(previousRoute.path.size() - 1).getLatitude()) || vertex.getLongitude() != previousRoute.path.get(previousRoute.path.size() - 1).getLongitude()) {
                    // If the vertex is at a different location than the previous one
                    previousRoute.path.add(vertex.getLatLng());
                }

            } else {
                // A floor change closes the current route. The vertex that opens the new floor
                // supplies its connector id as both connectorTypeTo of the old route and
                // connectorTypeFrom of the new one.
                previousRoute.connectorTypeTo = vertex.getConnector().getId();
                direction.routes.add(previousRoute);
                previousRoute = new Route();
                // timeToEnd is the remaining cost at the first vertex on the new floor.
                previousRoute.timeToEnd = vertex.getCost();
                previousRoute.floor = vertex.getFloor();
                previousRoute.path = new ArrayList<>();
                previousRoute.path.add(vertex.getLatLng());
                previousRoute.connectorTypeFrom = vertex.getConnector().getId();
            }
        }
        // The route still open when the loop ends holds the last floor and must be added here.
        direction.routes.add(previousRoute);

        // Each route's distance is its own haversine length, and the direction's distance is their
        // sum.
        for (int i = direction.routes.size() - 1; i >= 0; i--) {
            Route route = direction.routes.get(i);
            route.distance = pathLength(route);
            direction.distance += route.distance;
        }

        // Both ends are marked and have no outside floor; a single route stays both start and end.
        direction.routes.get(0).start = true;
        direction.routes.get(0).fromFloor = null;
        direction.routes.get(direction.routes.size() - 1).end = true;
        direction.routes.get(direction.routes.size() - 1).toFloor = null;

        // Example with floors 0, 1 and 2: route 0 gets toFloor 1, route 1 gets fromFloor 0 and
        // toFloor 2, and route 2 gets fromFloor 1. Only the first route keeps start and only the
        // last keeps end.
        if (direction.routes.size() > 2) {
            direction.routes.get(0).end = false;
            direction.routes.get(direction.routes.size() - 1).start = false;
            for (int i = 1; i < direction.routes.size(); i++) {
                // Add the floor from and the floor to, excepted if first/last
                direction.routes.get(i - 1).toFloor = direction.routes.get(i).floor;
                direction.routes.get(i).fromFloor = direction.routes.get(i - 1).floor;
                if (i != direction.routes.size() - 1) {
                    direction.routes.get(i).end = false;
                }
                direction.routes.get(i).start = false;
            }
        } else if (direction.routes.size() == 2) {
            direction.routes.get(0).end = false;
            direction.routes.get(0).toFloor = direction.routes.get(direction.routes.size() - 1).floor;
            direction.routes.get(direction.routes.size() - 1).start = false;
            direction.routes.get(direction.routes.size() - 1).fromFloor = direction.routes.get(0).floor;
        }

        return direction;
    }

    /**
     * Coordinates take priority over a place id. A place resolves to its entrance when it has one,
     * else to its marker. Place lists come back unresolved; a place not stored here, and anything
     * else, gives null.
     */
    private DirectionPointWrapper resolvePoint(DirectionPoint point) {
        DirectionPointWrapper pointObject = point.toDirectionWrapper();

        if (pointObject.getLatitude() != null && pointObject.getLongitude() != null) {
            return pointObject;
        } else if (pointObject.getPlaceId() != null) {
            Place place = dataSource.getPlace(pointObject.getPlaceId());
            if (place == null) {
                return null;
            }
            DirectionPointWrapper.Builder builder = new DirectionPointWrapper.Builder();
            if (place.getEntrance() != null) {
                builder.latitude(place.getEntrance().getLatitude()).longitude(place.getEntrance().getLongitude());
            } else {
                builder.latitude(place.getMarker().getLatitude()).longitude(place.getMarker().getLongitude());
            }
            // The result carries the place's floor, id and venue id, which getDirection uses to
            // pick the venue.
            return builder.floor(place.getFloor()).placeId(place.getId()).venueId(place.getVenueId()).build();
        } else if (pointObject.getPlaceListId() != null) {
            return pointObject;
        }
        return null;
    }

    /**
     * The endpoints are inserted before Dijkstra is built because its constructor copies the
     * graph's vertex and edge lists, so later insertions would not be seen. Returns null when the
     * destination is unreached.
     */
    private List<Vertex> findPath(Graph graph, LatLngFloor from, LatLngFloor to, boolean accessible) {

        Vertex vFrom = new Vertex("from", null, from, from.getFloor(), true);
        Vertex vTo = new Vertex("to", null, to, to.getFloor(), true);

        GeoUtils.insertVertexOnNearestEdge(graph, vFrom);
        GeoUtils.insertVertexOnNearestEdge(graph, vTo);

        Dijkstra dijkstra = new Dijkstra(graph);

        dijkstra.computeShortestPaths(vFrom, accessible);

        return dijkstra.buildPath(vTo);
    }

    /**
     * Each destination gets its own vertex, and findBestPath keeps the one with the lowest
     * distance. An empty destination list makes findBestPath throw on targets.get(0).
     */
    private List<Vertex> findPathToAny(Graph graph, LatLngFloor from, List<LatLngFloor> to, boolean accessible) {
        Vertex vFrom = new Vertex("from", null, from, from.getFloor(), true);

        GeoUtils.insertVertexOnNearestEdge(graph, vFrom);

        List<Vertex> vTos = new ArrayList<>();
        for (LatLngFloor dest : to) {
            Vertex vTo = new Vertex("to", null, dest, dest.getFloor(), true);
            GeoUtils.insertVertexOnNearestEdge(graph, vTo);
            vTos.add(vTo);
        }

        Dijkstra dijkstra = new Dijkstra(graph);
        dijkstra.computeShortestPaths(vFrom, accessible);
        return dijkstra.findBestPath(vTos);
    }

    /**
     * The venue comes from the start point, else from the destination. Without both points, a venue
     * or a graph, the result is null.
     */
    Direction getDirection(DirectionPoint from, DirectionPoint to, boolean isAccessible) throws JSONException {
        DirectionPointWrapper fromPoint = resolvePoint(from);
        DirectionPointWrapper toPoint = resolvePoint(to);
        if (fromPoint == null || toPoint == null) {
            return null;
        }
        String venueId = fromPoint.getVenueId();
        if (venueId == null) {
            venueId = toPoint.getVenueId();
        }
        if (venueId == null) {
            return null;
        }
        Graph graph = dataSource.getDirectionGraph(venueId);
        if (graph == null) {
            return null;
        }

        List<Vertex> path;
        LatLngFloor fromLatLng = new LatLngFloor(fromPoint.getLatitude(), fromPoint.getLongitude(), fromPoint.getFloor());
        // A place-list destination resolves every place in the list and searches all of them in
        // one Dijkstra run.
        if (toPoint.getPlaceListId() != null) {
            List<Place> places = dataSource.getPlacesFromPlaceList(toPoint.getPlaceListId());
            List<LatLngFloor> latLngs = new ArrayList<>();
            for (Place place : places) {
                DirectionPointWrapper point = resolvePoint(place);
                latLngs.add(new LatLngFloor(point.getLatitude(), point.getLongitude(), point.getFloor()));
            }
            path = findPathToAny(graph, fromLatLng, latLngs, isAccessible);
        } else {
            LatLngFloor toLatLng = new LatLngFloor(toPoint.getLatitude(), toPoint.getLongitude(), toPoint.getFloor());
            path = findPath(graph, fromLatLng, toLatLng, isAccessible);
        }

        // For a place list, the Direction's to point stays the list wrapper rather than the chosen
        // place.
        return buildDirection(fromPoint, toPoint, path);
    }
}
