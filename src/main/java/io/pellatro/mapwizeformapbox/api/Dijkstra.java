/*
 * Computes single-source shortest paths over copies of a Graph's vertex and edge lists.
 * computeShortestPaths must run first: it resets the four working collections, then repeatedly
 * settles the cheapest frontier vertex and relaxes its outgoing edges. buildPath and findBestPath
 * only read the distances and predecessor links that this run leaves behind.
 */
package io.pellatro.mapwizeformapbox.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Dijkstra {

    private final List<Vertex> nodes;
    private final List<Edge> edges;
    /**
     * Vertices whose distance is final; neighbors skips edges that lead into them.
     */
    private Set<Vertex> settled;
    /**
     * Vertices reached but not yet settled; the main loop ends when this set is empty.
     */
    private Set<Vertex> frontier;
    private Map<Vertex, Double> distances;
    /**
     * Predecessor on the best known path. The source is settled before any relax, so it never gets
     * an entry, and buildPath uses that as its stop.
     */
    private Map<Vertex, Vertex> previous;


    Dijkstra(Graph graph) {
        // create a copy of the array so that we can operate on this array
        this.nodes = new ArrayList<>(graph.getVertices());
        this.edges = new ArrayList<>(graph.getEdges());

    }

    /**
     * Uses the first matching edge in list order, so among parallel edges the first listed counts,
     * not the cheapest.
     */
    private double edgeCost(Vertex source, Vertex destination) {
        for (Edge edge : edges) {
            if (edge.getSource().equals(source) && edge.getDestination().equals(destination)) {
                return edge.getWeight();
            }
        }
        throw new RuntimeException("Should not happen");
    }

    /**
     * Linear scan that returns null for an empty set; on equal distances it keeps whichever vertex
     * the set yields first.
     */
    private Vertex minDistanceNode(Set<Vertex> vertexSet) {
        Vertex min = null;
        for (Vertex vertex : vertexSet) {
            if (min == null) {
                min = vertex;
            } else {
                if (distanceTo(vertex) < distanceTo(min)) {
                    min = vertex;
                }
            }
        }
        return min;
    }

    private void relax(Vertex node, boolean accessible) {
        // Example: node at distance 5, edge cost 2, target at 9. The target drops to 7, its
        // predecessor becomes node, and it joins the frontier.
        for (Vertex target : neighbors(node, accessible)) {
            if (distanceTo(target) > distanceTo(node)
                    + edgeCost(node, target)) {
                distances.put(target, distanceTo(node) + edgeCost(node, target));
                previous.put(target, node);
                frontier.add(target);
            }
        }

    }

    private boolean isSettled(Vertex vertex) {
        return settled.contains(vertex);
    }

    private double distanceTo(Vertex vertex) {
        Double distance = distances.get(vertex);
        if (distance == null) {
            // An unreached vertex counts as Integer.MAX_VALUE, so any cost below that replaces it
            // in relax.
            return Integer.MAX_VALUE;
        } else {
            return distance;
        }
    }

    private List<Vertex> neighbors(Vertex vertex, boolean accessible) {
        List<Vertex> neighbors = new ArrayList<Vertex>();
        for (Edge edge : edges) {
            // With accessible false, every edge to an unsettled vertex qualifies; with it true,
            // only edges whose isAccessible is true qualify.
            if (edge.getSource().equals(vertex)
                    && !isSettled(edge.getDestination())
                    && (!accessible || edge.isAccessible() == accessible)) {
                neighbors.add(edge.getDestination());
            }
        }
        return neighbors;
    }

    /* This method returns the path from the source to the selected target and
    * NULL if no path exists
    */
    LinkedList<Vertex> buildPath(Vertex target) {
        LinkedList<Vertex> path = new LinkedList<Vertex>();

        // No predecessor means the target is either unreached or the source itself; both give
        // null.
        if (previous.get(target) == null) {
            return null;
        }
        double pathCost = distances.get(target);
        while (true) {
            // Each vertex's cost becomes the cost still left to reach the target. Example:
            // distances of 0 for the source, 3 for A and 7 for the target give costs 7, 4 and 0.
            target.setCost(pathCost - distances.get(target));
            path.add(target);
            if (previous.get(target) == null) {
                break;
            }
            target = previous.get(target);
        }

        // Put it into the correct order
        Collections.reverse(path);
        return path;
    }

    /**
     * Picks the target with the lowest distance, keeping the earlier one on ties; an unreachable
     * target counts as Integer.MAX_VALUE. Targets must not be empty.
     */
    LinkedList<Vertex> findBestPath(List<Vertex> targets) {
        Vertex bestTarget = targets.get(0);
        for (Vertex target: targets) {
            if(distanceTo(bestTarget) > distanceTo(target)) {
                bestTarget = target;
            }
        }
        return buildPath(bestTarget);
    }

    void computeShortestPaths(Vertex source, boolean accessible) {
        settled = new HashSet<>();
        frontier = new HashSet<>();
        distances = new HashMap<>();
        previous = new HashMap<>();
        distances.put(source, 0.0);
        frontier.add(source);

        while (frontier.size() > 0) {
            Vertex node = minDistanceNode(frontier);
            settled.add(node);
            frontier.remove(node);
            relax(node, accessible);
        }

    }
}
