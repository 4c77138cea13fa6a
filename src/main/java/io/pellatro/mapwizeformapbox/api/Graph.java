/*
 * Wraps the given vertex and edge lists without copying them; callers such as GeoUtils edit the
 * graph through the returned lists.
 */
package io.pellatro.mapwizeformapbox.api;

import java.util.List;

class Graph {
    private final List<Vertex> vertices;
    private final List<Edge> edges;

    Graph(List<Vertex> vertices, List<Edge> edges) {
        this.vertices = vertices;
        this.edges = edges;
    }

    List<Vertex> getVertices() {
        return vertices;
    }

    List<Edge> getEdges() {
        return edges;
    }

}
