/*
 * Declares the public contract of the indoor map layer drawn on a Mapbox MapView, and hides its
 * implementation behind a static factory. Callers register nested listener types for venue entry
 * and exit, clicks, floor changes, follow-user mode and navigation progress, then drive the map
 * through the instance methods. Several settings come in pairs: one form acts on the current
 * venue, the other takes a venue explicitly, as with floor, universe and language. The result of
 * an access grant arrives through an ApiCallback. The end of a refresh is signalled through
 * OnAsyncTaskReady, so callers must wait for it rather than reading state right after the call
 * returns.
 */
package io.pellatro.mapwizeformapbox.map;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.api.Direction;
import io.pellatro.mapwizeformapbox.api.LatLngFloor;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.PlaceList;
import io.pellatro.mapwizeformapbox.api.Style;
import io.pellatro.mapwizeformapbox.api.Universe;
import io.pellatro.mapwizeformapbox.api.Venue;

import java.util.List;

/**
 * The indoor map on a Mapbox MapView: venues, floors, places, markers, directions and the user's
 * indoor location. Create it with {@link #create}; it loads the venues and sets up the map once
 * the map's style has loaded, then calls the OnDidLoadListener.
 */
public interface PellatroPlugin {

    /**
     * Creates the plugin on a map view whose onCreate has been called.
     */
    @NonNull
    static PellatroPlugin create(@NonNull MapView mapView, @NonNull MapOptions options) {
        // A static interface method, so callers get an instance without naming the implementing
        // class.
        return new PellatroPluginImpl(mapView, options);
    }

    interface OnDidLoadListener {
        /**
         * Receives the plugin itself, so one listener can serve several plugin instances.
         */
        void didLoad(@NonNull PellatroPlugin plugin);
    }

    interface OnAsyncTaskReady {
        /**
         * Carries no result; it only marks that an asynchronous refresh has finished.
         */
        void ready();
    }

    interface OnVenueEnterListener {
        void onVenueEnter(@NonNull Venue venue);

        /**
         * Sits beside onVenueEnter and onVenueEnterError, so an entry can be announced before it
         * completes and can end either way.
         */
        void willEnterInVenue(@NonNull Venue venue);

        void onVenueEnterError(@NonNull Throwable error);
    }

    interface OnVenueExitListener {
        void onVenueExit(@NonNull Venue venue);
    }

    interface OnClickListener {
        void onClickEvent(@NonNull ClickEvent clickEvent);
    }

    interface OnLongClickListener {
        void onLongClickEvent(@NonNull ClickEvent clickEvent);
    }

    interface OnMarkerClickListener {
        void onMarkerClick(@NonNull Marker marker);
    }

    interface OnFloorChangeListener {
        /**
         * The floor is a nullable Double, so listeners must handle a change to no floor at all.
         */
        void onFloorChange(@Nullable Double floor);
    }

    interface OnFloorsChangeListener {
        /**
         * Receives the whole list of floors, never null, rather than a difference from the
         * previous list.
         */
        void onFloorsChange(@NonNull List<Double> floors);
    }

    interface OnFollowUserModeChange {
        /**
         * The mode is a plain int, matching getFollowUserMode and setFollowUserMode.
         */
        void followUserModeChange(int followUserMode);
    }

    /**
     * Told, for each user location while navigating, how far the user still is from the end of
     * the direction, in meters.
     */
    interface OnNavigationUpdateListener {
        void onNavigationUpdate(double distanceToEnd);
    }

    void addOnClickListener(@NonNull OnClickListener clickListener);

    void addOnLongClickListener(@NonNull OnLongClickListener longClickListener);

    void addOnVenueEnterListener(@NonNull OnVenueEnterListener listener);

    void addOnVenueExitListener(@NonNull OnVenueExitListener listener);

    void addOnFloorChangeListener(@NonNull OnFloorChangeListener listener);

    void addOnFloorsChangeListener(@NonNull OnFloorsChangeListener listener);

    void addOnMarkerClickListener(@NonNull OnMarkerClickListener markerClickListener);

    void addOnFollowUserModeChangeListener(@NonNull OnFollowUserModeChange followUserModeChange);

    void setOnDidLoadListener(@NonNull OnDidLoadListener didLoadListener);

    /**
     * These pass Mapbox's own click listeners through, alongside the plugin's listeners for its
     * own Marker and ClickEvent types.
     */
    void setMapboxMarkerClickListener(@NonNull MapboxMap.OnMarkerClickListener markerClickListener);

    void setMapboxPolygonClickListener(@NonNull MapboxMap.OnPolygonClickListener polygonClickListener);

    void setMapboxPolylineClickListener(@NonNull MapboxMap.OnPolylineClickListener polylineClickListener);

    /**
     * Nullable: there may be no Mapbox listener set.
     */
    @Nullable
    MapboxMap.OnMarkerClickListener getMapboxMarkerClickListener();

    @Nullable
    MapboxMap.OnPolygonClickListener getMapboxPolygonClickListener();

    @Nullable
    MapboxMap.OnPolylineClickListener getMapboxPolylineClickListener();

    @NonNull
    MapOptions getMapOptions();

    @Nullable
    Venue getVenue();

    @Nullable
    Double getFloor();

    /**
     * Accepts null, while setFloorForVenue requires a floor.
     */
    void setFloor(@Nullable Double floor);

    void setFloorForVenue(@NonNull Double floor, @NonNull Venue venue);

    @NonNull
    List<Double> getFloors();

    @Nullable
    Universe getUniverse();

    @Nullable
    Universe getUniverseForVenue(@NonNull Venue venue);

    void setUniverse(@NonNull Universe universe);

    void setUniverseForVenue(@NonNull Universe universe, @NonNull Venue venue);

    @Nullable
    String getLanguage();

    @Nullable
    String getLanguageForVenue(@NonNull Venue venue);

    void setLanguageForVenue(@NonNull String language, @NonNull Venue venue);

    @NonNull
    String getPreferredLanguage();

    void setPreferredLanguage(@NonNull String language);

    @NonNull
    String getMainColor();

    @NonNull
    Icon getDefaultIcon();

    @NonNull
    RelativeLayout getUiLayout();

    @NonNull
    ImageButton getFollowUserModeButton();

    int getTopPadding();

    void setTopPadding(int topPadding);

    int getBottomPadding();

    void setBottomPadding(int bottomPadding);

    int getLeftPadding();

    void setLeftPadding(int leftPadding);

    int getRightPadding();

    void setRightPadding(int rightPadding);

    /**
     * Takes a single flag that applies to all clicks on the map.
     */
    void setIgnoreIsClickable(boolean ignoreIsClickable);

    void centerOnPlace(@NonNull Place place);

    void centerOnVenue(@NonNull Venue venue);

    void addPromotedPlace(@NonNull Place place);

    void addPromotedPlaces(@NonNull List<Place> places);

    void removePromotedPlace(@NonNull Place place);

    void removePromotedPlaces(@NonNull List<Place> places);

    void removePromotedPlacesForVenue(@NonNull Venue venue);

    /**
     * A null style is allowed here.
     */
    void setPlaceStyle(@NonNull Place placeToSet, @Nullable Style style);

    /**
     * Marker here is this package's own type, not Mapbox's annotation Marker; the overloads differ
     * in whether an Icon is passed and in the position source, a LatLngFloor or a Place.
     */
    @NonNull
    Marker addMarker(@NonNull LatLngFloor latLngFloor);

    @NonNull
    Marker addMarker(@NonNull LatLngFloor latLngFloor, @NonNull Icon icon);

    @NonNull
    Marker addMarker(@NonNull Place place);

    @NonNull
    Marker addMarker(@NonNull Place place, @NonNull Icon icon);

    /**
     * Returns one Marker per place placed from the PlaceList.
     */
    @NonNull
    List<Marker> addMarkers(@NonNull PlaceList placeList);

    @NonNull
    List<Marker> addMarkers(@NonNull PlaceList placeList, @NonNull Icon icon);

    /**
     * Takes a Marker that addMarker returned.
     */
    void removeMarker(@NonNull Marker marker);

    void removeMarkers();

    @Nullable
    Direction getDirection();

    /**
     * Null is accepted, beside the explicit removeDirection.
     */
    void setDirection(@Nullable Direction direction);

    void setDirection(@Nullable Direction direction, @NonNull DirectionOptions options);

    void removeDirection();

    /**
     * Progress arrives through the listener as the remaining distance; stopNavigation is the
     * counterpart.
     */
    void startNavigation(@Nullable Direction direction, @NonNull DirectionOptions options, @NonNull OnNavigationUpdateListener listener);

    void stopNavigation();

    void setLocationProvider(@NonNull IndoorLocationProvider locationProvider);

    @Nullable
    IndoorLocation getUserPosition();

    @Nullable
    Double getUserHeading();

    int getFollowUserMode();

    void setFollowUserMode(int followUserMode);

    /**
     * The answer comes back asynchronously as a Boolean through the callback.
     */
    void grantAccess(@NonNull String accessKey, @NonNull ApiCallback<Boolean> callback);

    /**
     * Completion is reported through the callback, so state read right after this call may not be
     * refreshed yet.
     */
    void refresh(boolean clearVenues, @NonNull OnAsyncTaskReady callback);

    /**
     * The venue and universe carry no nullness annotation, unlike most parameters here.
     */
    void refresh(Venue venue, Universe universe, @NonNull OnAsyncTaskReady callback);

    /**
     * Named after the Android lifecycle callbacks; the hosting screen is expected to forward its
     * own onResume, onPause and onDestroy here.
     */
    void onResume();

    void onPause();

    void onDestroy();
}
