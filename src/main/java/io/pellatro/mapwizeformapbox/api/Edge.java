/*
 * A directed, weighted graph edge between two vertices with an accessibility flag; travel in the
 * opposite direction needs its own Edge.
 */
package io.pellatro.mapwizeformapbox.api;

class Edge {

    private Vertex source;
    private Vertex destination;
    private double weight;
    private boolean accessible;

    Edge(Vertex source, Vertex destination, double weight, boolean accessible) {
        this.source = source;
        this.destination = destination;
        this.weight = weight;
        this.accessible = accessible;
    }

    Vertex getSource() {
        return source;
    }

    /**
     * True only when both ends lie on the given floor, compared with Double.equals, so an edge
     * joining two floors is on neither.
     */
    boolean isOnFloor(Double floor) {
        return source.getFloor().equals(floor) && destination.getFloor().equals(floor);

    }

    Vertex getDestination() {
        return destination;
    }

    double getWeight() {
        return weight;
    }

    boolean isAccessible() {
        return accessible;
    }

    @Override
    public String toString() {
        return "OLEdge{" +
                "source=" + source +
                ", destination=" + destination +
                ", weight=" + weight +
                ", isAccessible=" + accessible +
                '}';
    }
}
