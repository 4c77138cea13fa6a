/*
 * Feeds one shared indoor location provider and the device compass to a list of TrackingListener
 * objects. setProvider registers this tracker as the provider's listener. start turns on the
 * orientation sensor once a provider is set and replays the last known location. Each location
 * change is posted to the main looper before it is fanned out. Headings come from the
 * OrientationListener built in the constructor and go to the same listeners. stop turns the sensor
 * off and drops every listener, so listeners must be added again after each stop.
 */
package io.pellatro.mapwizeformapbox.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.indoorlocation.core.IndoorLocationProviderListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("MissingPermission")
class IndoorLocationTracker implements IndoorLocationProviderListener, HeadingListener {

    private IndoorLocationProvider provider;

    private boolean started = false;

    /**
     * Only stop clears these, and only when a provider is set and tracking was started.
     */
    private List<TrackingListener> listeners = new ArrayList<>();
    private OrientationListener orientationListener;

    IndoorLocationTracker(@NonNull Context context) {
        orientationListener = new OrientationListener(context, this);
    }

    private void notifyLocationChanged(@Nullable IndoorLocation location) {
        for (TrackingListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private void notifyLastLocation() {
        for (TrackingListener listener : listeners) {
            listener.onLocationChanged(getCurrentLocation());
        }
    }

    @Override
    public void onProviderStarted() {
    }

    @Override
    public void onProviderStopped() {
    }

    @Override
    public void onProviderError(@NonNull Error error) {
    }

    /**
     * The sensor starts only when a provider exists and the tracker is not already started, so
     * calling start before setProvider starts nothing. The last location is replayed on every
     * call, even a repeated one, because getCurrentLocation returns null only when there is no
     * provider or it has no location yet.
     */
    public void start() {
        if(provider != null && !started) {
            orientationListener.start();
            started = true;
        }

        if(this.getCurrentLocation() != null) {
            new Handler(Looper.getMainLooper()).post(this::notifyLastLocation);
        }
    }

    @Override
    public void onHeadingChanged(float heading) {
        for (TrackingListener listener : listeners) {
            listener.onHeadingChanged(heading);
        }
    }

    /**
     * Registers this tracker with the new provider; a provider set earlier keeps this tracker as a
     * listener.
     */
    void setProvider(@NonNull IndoorLocationProvider provider) {
        this.provider = provider;
        this.provider.addListener(this);
    }

    void addListener(@NonNull TrackingListener listener) {
        listeners.add(listener);
    }

    public void stop() {
        if(provider != null && started) {
            orientationListener.stop();
            started = false;
            listeners.clear();
        }
    }

    /**
     * Reports the provider's own state, not the started flag that start and stop toggle.
     */
    public boolean isStarted() {
        return provider != null && provider.isStarted();
    }

    @Nullable
    public IndoorLocation getCurrentLocation() {
        return provider != null ? provider.getLastLocation() : null;
    }

    @Override
    public void onIndoorLocationChange(@Nullable IndoorLocation indoorLocation) {
        // Provider callbacks may arrive off the main thread, so delivery is posted to the main
        // looper; a null location is passed on as is.
        new Handler(Looper.getMainLooper()).post(() -> notifyLocationChanged(indoorLocation));
    }
}
