// Small working replacement for io.indoorlocation.core's IndoorLocationProviderListener.
package io.indoorlocation.core;

/**
 * Events a provider reports to listeners.
 */
public interface IndoorLocationProviderListener {

    void onProviderStarted();

    void onProviderStopped();

    void onProviderError(Error error);

    void onIndoorLocationChange(IndoorLocation indoorLocation);
}
