/*
 * Receives a database-backed result, a network-backed result, or a failure.
 */
package io.pellatro.mapwizeformapbox.api;

public interface MapDataSourceCallback<T> {
    void onOfflineResponse(T response);
    void onOnlineResponse(T response);
    void onFailure(Exception e);
}
