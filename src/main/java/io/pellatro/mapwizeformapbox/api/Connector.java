package io.pellatro.mapwizeformapbox.api;

/**
 * The way between floors at a direction graph vertex (an elevator, stairs...). Its id is its
 * type, which routes report as connectorTypeFrom and connectorTypeTo.
 */
class Connector {
    private final boolean accessible;
    private final String type;
    private final String direction;

    Connector(boolean accessible, String type, String direction) {
        this.accessible = accessible;
        this.type = type;
        this.direction = direction;
    }

    String getId() {
        return type;
    }
}
