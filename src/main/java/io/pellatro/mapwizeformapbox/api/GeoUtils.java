/*
 * Geometry helpers that attach an arbitrary point to a routing graph. insertVertexOnNearestEdge
 * projects the vertex onto every edge on its floor with projectOntoEdge and keeps the closest
 * SnappedPoint. It then splits that edge, and its reverse found by findReverseEdge, at the snapped
 * position through a new temporary vertex. Distances come from haversineDistance in meters and are
 * scaled by applyPathFactor before they become edge weights. The graph's lists are changed in
 * place.
 */
package io.pellatro.mapwizeformapbox.api;

import com.mapbox.mapboxsdk.geometry.LatLng;

class GeoUtils {

    /**
     * Divides by 1.3: a straight-line distance of 130 m becomes a weight of 100.
     */
    static double applyPathFactor(double haversine){
        return haversine/1.3;
    }

    private static double toRad(double degree)
    {
        return degree * Math.PI / 180;
    }

    /**
     * Great-circle distance in meters on a sphere of radius 6,381 km; two identical points give a
     * = 0 and a distance of 0.
     */
    static double haversineDistance(LatLng p1, LatLng p2)
    {
        // Coordonnée Radian
        double dLat = toRad(p2.getLatitude() - p1.getLatitude());
        double dLon = toRad(p2.getLongitude() - p1.getLongitude());
        double lat1 = toRad(p1.getLatitude());
        double lat2 = toRad(p2.getLatitude());

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) *
                        Math.cos(lat2);
        // Rayon de la terre
        return 6.381E6 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Linear scan that matches endpoints by reference, not by coordinates or id; it returns the
     * first edge running the other way, or null.
     */
    static Edge findReverseEdge(Graph graph, Edge edge) {
        for (int i = 0; i < graph.getEdges().size(); i++) {
            Edge tmpEdge = graph.getEdges().get(i);
            if(tmpEdge.getSource() == edge.getDestination() && tmpEdge.getDestination() == edge.getSource()){
                return tmpEdge;
            }
        }
        return null;
    }

    /**
     * Treats the area around A as flat: longitudes are scaled by the cosine of A's latitude so
     * that both axes use comparable units.
     */
    static SnappedPoint projectOntoEdge(Vertex vertex, Edge edge) {
        LatLng P = vertex.getLatLng();
        LatLng A = edge.getSource().getLatLng();
        LatLng B = edge.getDestination().getLatLng();

        //! Note: "meters in the lon direction" value varies with latitude (roughly cos(lat))
        double metersperdeg_lon_at_lat = Math.cos(A.getLatitude()*Math.PI/180.0);

        //! Form AB and AP as vectors in degrees, longitude scaled by cos(lat)
        double AB_x = (B.getLongitude()-A.getLongitude()) * metersperdeg_lon_at_lat;
        double AB_y = (B.getLatitude()-A.getLatitude());
        double AP_x = (P.getLongitude()-A.getLongitude()) * metersperdeg_lon_at_lat;
        double AP_y = (P.getLatitude()-A.getLatitude());

        //! The projection distance of vector AP onto AB as a scale of AB.
        double distanceALongAB = AP_x*AB_x+AP_y*AB_y;
        //! Normalize AP on AB
        double lengthAB2 = AB_x*AB_x+AB_y*AB_y;
        // A zero-length edge, where A equals B, gets ratio -1, which the clamp below turns into 0,
        // so the point snaps to A.
        if (lengthAB2 == 0)
            distanceALongAB = -1;
        else
            distanceALongAB /= lengthAB2;
        // Clamping keeps the point on the segment, with 0 at A and 1 at B. Example: AB = (2, 0)
        // and AP = (1, 1) give dot 2 and length² 4, so the ratio is 0.5 and the snap lands at (1,
        // 0) from A; AP = (3, 1) would give 1.5, clamped to B.
        if (distanceALongAB < 0)
            distanceALongAB = 0;
        if (distanceALongAB > 1)
            distanceALongAB = 1;

        AB_x *= distanceALongAB;
        AB_y *= distanceALongAB;

        //! backward the AB scale
        AB_x /= metersperdeg_lon_at_lat;
        // The distance is the haversine meters from the original vertex to the snapped point; the
        // ratio is kept so the split edge weights can be prorated.
        return new SnappedPoint(A.getLatitude()+AB_y, A.getLongitude()+AB_x, haversineDistance(vertex.getLatLng(), new LatLng(A.getLatitude()+AB_y, A.getLongitude()+AB_x)), distanceALongAB, edge);
    }

    /**
     * Does nothing when no edge lies on the vertex's floor. Otherwise it adds both the snapped
     * vertex and the given vertex itself to the vertex list.
     */
    static void insertVertexOnNearestEdge(Graph graph, Vertex vertex){

        double min = 100000000;
        SnappedPoint minSnappedPoint = null;

        for (int i = 0; i < graph.getEdges().size(); i++) {
            if(graph.getEdges().get(i).isOnFloor(vertex.getFloor())) {
                SnappedPoint tmpSnappedPoint = projectOntoEdge(vertex, graph.getEdges().get(i));
                if (tmpSnappedPoint.getDistance() < min) {
                    min = tmpSnappedPoint.getDistance();

                }
                // Keeps the first edge with the smallest distance; a later edge at the same
                // distance does not replace it.
                if (minSnappedPoint == null || minSnappedPoint.getDistance() > tmpSnappedPoint.getDistance()) {
                    minSnappedPoint = tmpSnappedPoint;
                }
            }
        }
        if(minSnappedPoint == null){
            return;
        }
        Vertex newVertex = new Vertex("tmpOnEdge", null, minSnappedPoint, vertex.getFloor(), true);
        graph.getVertices().add(newVertex);
        graph.getVertices().add(vertex);

        // The connector edges run both ways with the same weight, the snap distance divided by
        // 1.3, and take the accessibility of the edge being split.
        Edge newEdge1 = new Edge(vertex, newVertex, applyPathFactor(minSnappedPoint.getDistance()), minSnappedPoint.getEdge().isAccessible());
        Edge newEdge2 = new Edge(newVertex, vertex, applyPathFactor(minSnappedPoint.getDistance()), minSnappedPoint.getEdge().isAccessible());
        graph.getEdges().add(newEdge1);
        graph.getEdges().add(newEdge2);

        Vertex oldEdgeSource = minSnappedPoint.getEdge().getSource();
        Vertex oldEdgeDestination = minSnappedPoint.getEdge().getDestination();
        // The old weight is split by the ratio: weight 10 and ratio 0.3 give 3 from the old source
        // to the new vertex and 7 from there onward.
        Edge newEdge3 = new Edge(oldEdgeSource, newVertex, minSnappedPoint.getEdge().getWeight() * (minSnappedPoint.getRatio()), minSnappedPoint.getEdge().isAccessible());
        Edge newEdge4 = new Edge(newVertex, oldEdgeDestination, minSnappedPoint.getEdge().getWeight() - (minSnappedPoint.getEdge().getWeight() * (minSnappedPoint.getRatio())), minSnappedPoint.getEdge().isAccessible());

        graph.getEdges().add(newEdge3);
        graph.getEdges().add(newEdge4);
        graph.getEdges().remove(minSnappedPoint.getEdge());

        // The reverse edge runs from the old destination to the old source, so its pieces are
        // mirrored: with weight 10 and ratio 0.3 the first leg weighs 7 and the second 3.
        Edge reverseEdge = findReverseEdge(graph, minSnappedPoint.getEdge());
        if(reverseEdge != null){
            Vertex reverseEdgeSource = reverseEdge.getSource();
            Vertex reverseEdgeDestination = reverseEdge.getDestination();
            Edge reverseNewEdge1 = new Edge(reverseEdgeSource, newVertex, reverseEdge.getWeight() - (reverseEdge.getWeight() * (minSnappedPoint.getRatio())), reverseEdge.isAccessible());
            Edge reverseNewEdge2 = new Edge(newVertex, reverseEdgeDestination, reverseEdge.getWeight() * (minSnappedPoint.getRatio()), reverseEdge.isAccessible());

            graph.getEdges().add(reverseNewEdge1);
            graph.getEdges().add(reverseNewEdge2);
            graph.getEdges().remove(reverseEdge);

        }

    }

}
