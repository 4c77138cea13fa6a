/*
 * Shows indoor venue content on top of a Mapbox MapView. Venues come from MapDataSource. Once both
 * the venue list and the map style are ready, the plugin binds to MapboxMap. After that, each
 * camera refresh lets VenueSelector choose which venue to enter or exit. Entering a venue fetches
 * its accessible universes through Api, loads that universe's content into the venue's VenueState,
 * queues place icons, and hands layers and places to PlaceLayerController. Floor requests from the
 * floor control, markers, location fixes or options all go through setFloorInternal, which updates
 * the current VenueState and redraws. Listener callbacks are mostly posted to the main looper, so
 * they run after the calling method returns.
 */
package io.pellatro.mapwizeformapbox.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;

import io.indoorlocation.core.IndoorLocation;
import io.indoorlocation.core.IndoorLocationProvider;
import io.pellatro.mapwizeformapbox.R;
import io.pellatro.mapwizeformapbox.api.Api;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.mapwizeformapbox.api.ApiFilter;
import io.pellatro.mapwizeformapbox.api.ConnectorPlace;
import io.pellatro.mapwizeformapbox.api.Direction;
import io.pellatro.mapwizeformapbox.api.IconImage;
import io.pellatro.mapwizeformapbox.api.LatLngFloor;
import io.pellatro.mapwizeformapbox.api.Layer;
import io.pellatro.mapwizeformapbox.api.MapDataSource;
import io.pellatro.mapwizeformapbox.api.MapDataSourceCallback;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.PlaceList;
import io.pellatro.mapwizeformapbox.api.Style;
import io.pellatro.mapwizeformapbox.api.Universe;
import io.pellatro.mapwizeformapbox.api.Venue;
import io.pellatro.mapwizeformapbox.api.VenueContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("InflateParams")
class PellatroPluginImpl implements MapboxMap.OnCameraIdleListener, PellatroPlugin, Marker.MarkerListener, TrackingListener, VenueState.FloorListener, MapboxMap.OnCameraMoveListener {

    /**
     * One-shot continuation that chains the asynchronous loading steps. onError does nothing by
     * default, so a callback that overrides only ready silently drops failures.
     */
    private interface ReadyCallback<T> {
        void ready(T result);

        default void onError(Throwable t) {}
    }

    private MapView mapView;
    private MapOptions mapOptions;
    private UISettings uiSettings;
    private RelativeLayout uiLayout;
    private FloorControllerView floorControllerView;
    private RelativeLayout floorControlsLayout;
    private ImageButton followUserModeButton;
    private Icon defaultIcon;

    /**
     * Counts ACTION_MOVE events in the current gesture, up to 4, and is reset to 0 on ACTION_UP.
     * onTouchMove uses it so that a short jitter does not cancel follow mode.
     */
    private int touchMoveCount = 0;

    /**
     * Set by onCameraMove and cleared by onCameraIdle. While it is true, onHeadingChanged does not
     * touch the camera, so heading updates do not fight a gesture or an animation.
     */
    private boolean cameraMoving;
    /**
     * The VenueState whose content is rendered, or null outside any venue. getFloor, getLanguage,
     * getUniverse and hasActiveVenue all read it.
     */
    private VenueState currentVenue;
    /**
     * Chooses the venue for the visible region. onVenueSelected compares a freshly loaded state
     * against its venue to drop loads that finished after the camera moved on.
     */
    private VenueSelector venueSelector;
    private DirectionController directionController;
    private PlaceLayerController placeRenderer;
    private MapboxMap mapboxMap;

    /**
     * Replaced by the pellatro_main_color resource once the map is ready.
     */
    private String mainColor = "#C51786";

    /**
     * Icons found while mapboxMap was still null wait here until onMapReady decodes them. Icons
     * successfully added to the style are recorded in loadedIconImages by URL, which lets later
     * loads skip URLs that are already in the style.
     */
    private List<IconImage> pendingIconImages = new ArrayList<>();
    private List<IconImage> loadedIconImages = new ArrayList<>();
    /**
     * Every Marker created through addMarker, including those currently hidden because they belong
     * to another floor; a hidden marker has a null Mapbox marker.
     */
    private List<Marker> markers = new ArrayList<>();

    /**
     * venues keeps the order in which venues were discovered, and venueStates indexes the same
     * venues by id. Both are replaced, not cleared, by refresh(true, ...).
     */
    private List<Venue> venues = new ArrayList<>();
    private Map<String, VenueState> venueStates = new HashMap<>();
    private MapDataSource mapDataSource;
    /**
     * False while a venue fetch is in flight. onCameraIdle schedules a venue refresh only when
     * this is true.
     */
    private boolean venuesLoaded = false;

    /**
     * Floor asked for while no venue was active. applyVenueSettings consumes it on the next venue
     * selection, unless follow mode with a known user floor takes priority.
     */
    private Double pendingFloor = null;
    /**
     * When true, findPlaceAt also returns places whose clickable flag is false.
     */
    private boolean ignoreIsClickable = false;
    /**
     * Set by the first style-loaded event. onMapReadyDelayed binds the map only after this is
     * true.
     */
    private boolean styleLoaded = false;

    private IndoorLocation userPosition;
    /**
     * Last heading reported by the tracker, used directly as the camera bearing in follow mode 2.
     * It starts at 0, so getUserHeading never returns null.
     */
    private double userHeading = 0;
    /**
     * Camera target recorded when the venue last changed. updateVisibleVenues skips passes until
     * the camera moves far enough from it; null lets the next pass through.
     */
    private LatLng lastCameraTarget = null;

    private IndoorLocationTracker locationService;

    /**
     * Compared with LatLng.distanceTo, which measures in metres, in isFarEnough.
     */
    private static final double minimumDeplacementForRefresh = 10; // meters

    private List<PellatroPlugin.OnVenueExitListener> venueExitListeners = new ArrayList<>();
    private List<PellatroPlugin.OnVenueEnterListener> venueEnterListeners = new ArrayList<>();
    private List<PellatroPlugin.OnClickListener> clickListeners = new ArrayList<>();
    private List<PellatroPlugin.OnLongClickListener> longClickListeners = new ArrayList<>();
    private List<PellatroPlugin.OnMarkerClickListener> markerClickListeners = new ArrayList<>();
    private List<PellatroPlugin.OnFloorChangeListener> floorChangeListeners = new ArrayList<>();
    private List<PellatroPlugin.OnFloorsChangeListener> floorsChangeListeners = new ArrayList<>();
    /**
     * Optional Mapbox-level listeners. Each is called after the plugin's own handling of the
     * marker, polygon or polyline click.
     */
    private MapboxMap.OnMarkerClickListener markerClickListener;
    private MapboxMap.OnPolygonClickListener polygonClickListener;
    private MapboxMap.OnPolylineClickListener polylineClickListener;
    /**
     * 0 means not following, 1 means the camera follows the user's position, and 2 means it
     * follows position and heading, as applied in setFollowUserMode and updateUserLocation.
     */
    private int followUserMode = 0;
    private List<PellatroPlugin.OnFollowUserModeChange> followUserModeListeners = new ArrayList<>();
    /**
     * Called once at the end of onMapReady, after the map is bound and the UI layout exists.
     */
    private PellatroPlugin.OnDidLoadListener didLoadListener;


    /**
     * Language given to any VenueState that has none yet, and passed with the venue list to the
     * renderer.
     */
    private String preferredLanguage = "en";
    /**
     * Universe requested before its venue was active or known. enterVenue applies it if the
     * entered venue offers it, and clears it once that content has loaded.
     */
    private Universe pendingUniverse = null;

    /**
     * Builds default UISettings from the view's context. initialize starts loading venues at once,
     * before any MapboxMap exists.
     */
    PellatroPluginImpl(@NonNull MapView mapView, @NonNull MapOptions options) {
        this.mapView = mapView;
        this.mapOptions = options;
        this.uiSettings = new UISettings.Builder(mapView.getContext()).build();
        initialize();
    }

    /**
     * The given uiSettings object is kept, not copied here; the padding setters later write into
     * this same object.
     */
    PellatroPluginImpl(@NonNull MapView mapView, @NonNull MapOptions options, @NonNull UISettings uiSettings) {
        this.mapView = mapView;
        this.mapOptions = options;
        this.uiSettings = uiSettings;
        initialize();
    }

    /**
     * Queries rendered features of "venue-layer" at the point's screen position and resolves the
     * first feature's "id" property through venueStates. Returns null when nothing from that layer
     * is drawn there.
     */
    private Venue findVenueAt(LatLng latLng) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(latLng), "venue-layer");
        if (features.size() > 0) {
            VenueState state = venueStates.get(features.get(0).getStringProperty("id"));
            return state.getVenue();
        }
        return null;
    }

    /**
     * Bound to compass clicks. Follow mode is turned off first, because mode 2 would otherwise
     * keep rotating the camera to the heading; then the bearing animates to 0 over 200 ms.
     */
    private void resetBearing(View view) {
        setFollowUserMode(0);
        mapboxMap.animateCamera(CameraUpdateFactory.bearingTo(0), 200);
    }

    /**
     * Needs mapboxMap set, since it reads the style URL. Floor controls sit bottom right, with the
     * follow button below the floor control when both are shown. The logo layout replaces the
     * Mapbox logo and attribution only for styles whose URL contains outdoor.pellatro.io.
     */
    private void setupUiLayout(FrameLayout frameLayout) {
        Context context = frameLayout.getContext();
        // uiLayout fills the whole map and carries the UI padding, so every child is inset by it;
        // updatePadding changes this padding later.
        uiLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        uiLayout.setPadding(uiSettings.leftPadding, uiSettings.topPadding, uiSettings.rightPadding, uiSettings.bottomPadding);
        frameLayout.addView(uiLayout, relativeLayoutParams);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The group holding the floor control and follow button is anchored to the bottom-right
        // corner of uiLayout.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        // Both controls share this inner layout so that the BELOW rule can stack the follow button
        // under the floor control.
        floorControlsLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams floorControllerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (uiSettings.isShowFloorControl()) {
            // The side margin and the bottom gap come from dimension resources; the bottom gap
            // separates the floor control from the follow button placed below it.
            int sideMargin = (int) context.getResources().getDimension(R.dimen.pellatro_floorbutton_margin_centerof_followusermode_button);
            floorControllerLayoutParams.setMargins(sideMargin, 0, sideMargin, (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_to_floorcontrol_space));
            floorControllerView = new FloorControllerView(context);
            // A generated id is needed so the follow button's BELOW rule can refer to this view.
            floorControllerView.setId(View.generateViewId());
            // Taps on a floor go through setFloorFromControl, which also turns follow mode off.
            floorControllerView.setFloorClickListener(floor -> this.setFloorFromControl(floor));
            floorControlsLayout.addView(floorControllerView, floorControllerLayoutParams);
        }

        if (uiSettings.isShowUserPositionControl()) {
            int width = (int) context.getResources().getDimension(R.dimen.pellatro_followusermode_button_size);
            RelativeLayout.LayoutParams followUserModeLayoutParams = new RelativeLayout.LayoutParams(
                    width,
                    width);
            // The BELOW rule is added only when the floor control exists; otherwise
            // floorControllerView is null and the button sits alone in the corner.
            if (uiSettings.isShowFloorControl()) {
                followUserModeLayoutParams.addRule(RelativeLayout.BELOW, floorControllerView.getId());
            }
            followUserModeLayoutParams.setMargins(uiSettings.followButtonLeftMargin, uiSettings.followButtonTopMargin, uiSettings.followButtonRightMargin, uiSettings.followButtonBottomMargin);
            followUserModeButton = new ImageButton(context);
            followUserModeButton.setLayoutParams(followUserModeLayoutParams);
            followUserModeButton.setId(View.generateViewId());

            followUserModeButton.setBackgroundResource(R.drawable.rounded_button);
            followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
            // The black tint matches followUserMode 0, the same look setFollowUserMode gives mode
            // 0.
            followUserModeButton.setColorFilter(Color.BLACK);
            followUserModeButton.setElevation(8);
            followUserModeButton.setOnClickListener(view -> toggleFollowMode(view));
            floorControlsLayout.addView(followUserModeButton, followUserModeLayoutParams);
        }

        uiLayout.addView(floorControlsLayout, layoutParams);

        // getUrl is checked for null before contains. The custom logo is shown only when the style
        // URL matches and uiSettings has the logo enabled.
        if (mapboxMap.getStyle().getUrl() != null && mapboxMap.getStyle().getUrl().contains("outdoor.pellatro.io") && uiSettings.isLogoEnabled()) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout logoLayout = (LinearLayout) inflater.
                    inflate(R.layout.logo_attribution_layout, null);

            RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            uiLayout.addView(logoLayout, logoLayoutParams);
            mapboxMap.getUiSettings().setAttributionEnabled(false);
            mapboxMap.getUiSettings().setLogoEnabled(false);

            // The logo view is found through mapView only after logoLayout has been added under
            // it, so findViewById can reach it. A click opens the attribution dialog.
            ImageView pellatroLogo = mapView.findViewById(R.id.pellatro_logo);
            pellatroLogo.setOnClickListener(view -> openAttribution(view));
        }

        // These margins are the compass margins alone; updatePadding later adds the UI padding to
        // them. The compass view found in the MapView is given a click handler that resets the
        // bearing.
        if (uiSettings.isPellatroCompassEnabled()) {
            mapboxMap.getUiSettings().setCompassMargins(uiSettings.compassLeftMargin, uiSettings.compassTopMargin, uiSettings.compassRightMargin, uiSettings.compassBottomMargin);
            CompassView compassView = mapView.findViewById(R.id.compassView);
            compassView.setOnClickListener(view -> resetBearing(view));
        }

    }

    /**
     * Polygon and polyline clicks get no plugin handling; they are only forwarded to the optional
     * Mapbox listeners.
     */
    private void notifyPolygonClick(Polygon polygon) {
        if (polygonClickListener != null) {
            polygonClickListener.onPolygonClick(polygon);
        }
    }

    private void notifyPolylineClick(Polyline polyline) {
        if (polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    /**
     * Binds the plugin to the map. Two paths can reach this method: onMapReadyDelayed after the
     * first venue load, and onMapReadyAsync after the style loads. The steps run in order: colour,
     * default icon, options, camera and click listeners, helpers, UI, pending icons, venue list,
     * load listener, and the first venue refresh.
     */
    @SuppressLint("ClickableViewAccessibility")
    @UiThread
    private void onMapReady(final MapboxMap mapboxMap) {
        // The first call wins and later calls return here. A destroyed view is never bound.
        if (this.mapboxMap != null || mapView.isDestroyed()) {
            return;
        }
        // Keep reference to the MapboxMap object.
        this.mapboxMap = mapboxMap;

        // The colour int is ARGB. For an opaque colour, toHexString gives 8 digits and
        // substring(2) drops the alpha pair, for example 0xFF123456 becomes "ff123456" and then
        // "#123456".
        int intColor = ContextCompat.getColor(mapView.getContext(), R.color.pellatro_main_color);
        String hexColor = Integer.toHexString(intColor);
        this.mainColor = "#" + hexColor.substring(2);

        // defaultIcon must exist before markers or default direction options use it.
        createLocationIcon();

        // On this first run no venue is active yet, so a floor option is only stored as
        // pendingFloor. The centre and universe options start Api calls whose callbacks land
        // later.
        applyMapOptions(mapOptions);

        // Add listener for camera movement
        this.mapboxMap.addOnCameraIdleListener(this);
        this.mapboxMap.addOnCameraMoveListener(this);

        // Initialize the helpers
        this.placeRenderer = new PlaceLayerController(mapView, mapboxMap);
        this.directionController = new DirectionController(mapView, mapboxMap, this);

        // Both click handlers return false, so Mapbox still runs its own click handling after the
        // plugin's listeners.
        this.mapboxMap.addOnMapClickListener(latLng -> notifyClick(latLng));
        this.mapboxMap.addOnMapLongClickListener(latLng -> notifyLongClick(latLng));
        // Marker clicks first reach plugin markers and route place markers, and only then the
        // optional Mapbox listener.
        this.mapboxMap.setOnMarkerClickListener(marker -> onMarkerClicked(marker));
        this.mapboxMap.setOnPolygonClickListener(polygon -> notifyPolygonClick(polygon));
        this.mapboxMap.setOnPolylineClickListener(polyline -> notifyPolylineClick(polyline));
        // The touch listener returns false, so it only watches gestures to cancel follow mode and
        // the map still gets every event.
        mapView.setOnTouchListener((view, motionEvent) -> onTouchMove(view, motionEvent));

        // setupUiLayout reads mapboxMap's style, so it has to run after this.mapboxMap is
        // assigned.
        setupUiLayout(mapView);

        // Decode any icon that were not decoded before
        for (IconImage iconImage : pendingIconImages) {
            decodeIconImage(iconImage);
        }
        pendingIconImages.clear();
        // placeRenderer exists at this point, so the venue list gathered before the map was ready
        // can now be posted to it.
        refreshVenues();

        if (didLoadListener != null) {
            didLoadListener.didLoad(this);
        }

        // First venue selection pass. lastCameraTarget is still null, so isFarEnough lets it
        // through.
        scheduleRefresh();
    }

    /**
     * Example: the first four ACTION_MOVE events of a gesture only raise the count to 4. From the
     * fifth on, follow mode is set to 0 whenever a user position is known. ACTION_UP starts the
     * count again at 0.
     */
    private boolean onTouchMove(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.touchMoveCount > 3) {
            if (this.userPosition != null) {
                this.setFollowUserMode(0);
            }
        }
        if(motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.touchMoveCount <= 3) {
            this.touchMoveCount += 1;
        }
        if(motionEvent.getAction() == MotionEvent.ACTION_UP){
            this.touchMoveCount = 0;
        }
        return false;
    }

    /**
     * Every plugin Marker wrapping this Mapbox marker notifies all marker listeners. A route place
     * marker then switches to its floor, leaves follow mode and consumes the click. Any other
     * marker goes to the optional Mapbox listener, or is consumed when there is none.
     */
    private boolean onMarkerClicked(@NonNull com.mapbox.mapboxsdk.annotations.Marker mapboxMarker) {
        for (Marker marker : this.markers) {
            if (marker.getMapboxMarker() != null && marker.getMapboxMarker().equals(mapboxMarker)) {
                for (OnMarkerClickListener listener : this.markerClickListeners) {
                    listener.onMarkerClick(marker);
                }
            }
        }
        // Place markers belong to the current direction in directionController; the floor switch
        // happens even while follow mode was on, because follow mode is turned off right after.
        for (PlaceMarker placeMarker : directionController.getPlaceMarkers()) {
            if (placeMarker.getMarker().equals(mapboxMarker)) {
                this.setFloorInternal(placeMarker.getFloor());
                this.setFollowUserMode(0);
                return true;
            }
        }
        if (markerClickListener != null) {
            return this.markerClickListener.onMarkerClick(mapboxMarker);
        }
        return true;
    }

    /**
     * Decodes on the calling thread and posts the style change to the main looper. If decoding or
     * the later scaling throws, the icon never reaches loadedIconImages, so a later icon load
     * tries its URL again.
     */
    private void decodeIconImage(IconImage iconImage) {
        if (mapView.isDestroyed()) {
            return;
        }
        try {
            if (iconImage != null) {
                // An IconImage with no bytes throws on the length access here and is dropped by
                // the catch below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconImage.getImageByte(), 0,
                        iconImage.getImageByte().length);
                new Handler(Looper.getMainLooper()).post(() -> addIconToStyle(iconImage, bitmap));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds defaultIcon from the pink_marker drawable through MarkerIconFactory. It is used by
     * addMarker calls without an icon and as the default route end marker.
     */
    private void createLocationIcon() {
        Context context = mapView.getContext();
        Bitmap bitmap = MarkerIconFactory.getBitmapFromDrawable(context, R.drawable.pink_marker, 60, 160);
        defaultIcon = IconFactory.getInstance(context).fromBitmap(bitmap);
    }

    /**
     * Scales every icon to a square of 20 dp; at 480 dpi the scale is 3, giving 60 by 60 px. The
     * bitmap is registered under the icon URL so rendered layers can refer to it, and is recorded
     * as loaded only if addImage succeeds.
     */
    private void addIconToStyle(IconImage iconImage, Bitmap bitmap) {
        try {
            int markerWidth = (int)dpToPixels(20);
            bitmap = Bitmap.createScaledBitmap(bitmap, markerWidth, markerWidth,false);
            this.mapboxMap.getStyle().addImage(iconImage.getUrl(), bitmap);
            this.loadedIconImages.add(iconImage);
        } catch (Exception ignored) {}
    }

    /**
     * The universe is always stored as active on the state. Only the venue currently shown is
     * redrawn through onVenueSelected; a background venue just keeps the choice for its next
     * entry.
     */
    private void applyUniverse(Universe universe, VenueState venueState) {
        if (venueState == null) {
            return;
        }
        if (venueState != currentVenue) {
            venueState.setActiveUniverse(universe);
            return;
        }
        venueState.setActiveUniverse(universe);
        onVenueSelected(venueState);
    }

    /**
     * Leaves the current venue first, so exit callbacks are posted before willEnterInVenue.
     * Accessible universes are then fetched. Success and failure take the same choice: use
     * pendingUniverse if the venue offers it, reuse content already loaded, or load the venue's
     * default universe.
     */
    private void enterVenue(Venue selectedVenue) {
        if (this.hasActiveVenue()) {
            this.exitVenue();
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyVenueEnter(selectedVenue));

        // The state is looked up once here and captured by all the callbacks below, so they keep
        // acting on this state even if venueStates is replaced meanwhile.
        VenueState selectedVenueState = venueStates.get(selectedVenue.getId());
        Api.getAccessibleUniversesForVenue(selectedVenue.getId(), new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                applyUniverses((List<Universe>) result);
            }

            private void applyUniverses(List<Universe> result) {
                // The fresh list is stored on the venue first, so hasUniverse below checks against
                // it.
                selectedVenue.setUniverses(result);
                // This success path marks the pending universe active before loading; the failure
                // path below does so only after content arrives.
                if (pendingUniverse != null  && selectedVenueState.hasUniverse(pendingUniverse)) {
                    selectedVenueState.setActiveUniverse(pendingUniverse);
                    loadVenueContent(selectedVenueState, pendingUniverse, new ReadyCallback() {
                        @Override
                        public void ready(Object venueState) {
                            // pendingUniverse is cleared only after content loads, so a failed
                            // load leaves the request pending for the next entry.
                            pendingUniverse = null;
                            onVenueSelected((VenueState) venueState);
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            new Handler(Looper.getMainLooper()).post(() -> notifyEnterError(throwable));
                        }
                    });
                } else {
                    // Universe content already held by the state is reused with no new request.
                    if (selectedVenueState.getLoadedUniverses().size() > 0) {
                        onVenueSelected(selectedVenueState);
                    } else {
                        loadVenueContent(selectedVenueState, selectedVenueState.getVenue().getDefaultUniverse(), new ReadyCallback() {
                            @Override
                            public void ready(Object venueState) {
                                onVenueSelected((VenueState) venueState);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                new Handler(Looper.getMainLooper()).post(() -> notifyEnterError(throwable));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // This callback is used only for the default-universe branch at the end of the
                // failure path.
                ReadyCallback readyCallback = new ReadyCallback() {
                    @Override
                    public void ready(Object venueState) {
                        onVenueSelected(selectedVenueState);
                    }
                    @Override
                    public void onError(Throwable throwable) {
                        new Handler(Looper.getMainLooper()).post(() -> notifyEnterError(throwable));
                    }
                };
                // When the universe list could not be fetched, hasUniverse checks against whatever
                // universes the venue already had.
                if (pendingUniverse != null  && selectedVenueState.hasUniverse(pendingUniverse)) {
                    loadVenueContent(selectedVenueState, pendingUniverse, new ReadyCallback() {
                        @Override
                        public void ready(Object venueState) {
                            selectedVenueState.setActiveUniverse(pendingUniverse);
                            pendingUniverse = null;
                            onVenueSelected(selectedVenueState);
                        }
                        @Override
                        public void onError(Throwable throwable) {
                            new Handler(Looper.getMainLooper()).post(() -> notifyEnterError(throwable));
                        }
                    });
                } else {
                    if (selectedVenueState.getLoadedUniverses().size() > 0) {
                        onVenueSelected(selectedVenueState);
                    } else {
                        loadVenueContent(selectedVenueState, selectedVenueState.getVenue().getDefaultUniverse(), readyCallback);
                    }
                }
            }
        });
    }

    /**
     * Applies the floor and language first. Then at most one of centre-on-place, centre-on-venue
     * or universe-only runs, in that order of precedence. Every Api failure here is ignored.
     */
    private void applyMapOptions(MapOptions mapOptions) {
        if (mapOptions.getFloor() != null) {
            this.setFloorInternal(mapOptions.getFloor());
        }
        if (mapOptions.getLanguage() != null) {
            this.setPreferredLanguage(mapOptions.getLanguage());
        }
        if (mapOptions.getCenterOnPlaceId() != null) {
            Api.getPlace(mapOptions.getCenterOnPlaceId(), new ApiCallback() {
                private void centerOnPlaceOnMain(@Nullable Place place) {
                    centerOnPlace(place);
                }

                public void onPlaceLoaded(@Nullable Place place) {
                    if (place != null) {
                        // Centring is posted to the main looper, where camera calls are made.
                        new Handler(Looper.getMainLooper()).post(() -> centerOnPlaceOnMain(place));
                    }
                    if (mapOptions.getUniverseId() != null) {
                        Api.getUniverse(mapOptions.getUniverseId(), new ApiCallback() {
                            public void onUniverseLoaded(@Nullable Universe universe) {
                                if (universe != null) {
                                    // setUniverse either applies the universe to the current venue
                                    // or stores it as pendingUniverse for the next venue entry.
                                    setUniverse(universe);
                                }
                            }

                            @Override
                            public void onSuccess(@Nullable Object result) {
                                onUniverseLoaded((Universe)result);
                            }

                            @Override
                            public void onFailure(@Nullable Throwable throwable) {

                            }
                        });
                    } else {
                        if (place != null) {
                            // Without a universe id, the first universe listed on the place is
                            // requested.
                            setUniverse(place.getUniverses().get(0));
                        }
                    }
                }

                @Override
                public void onSuccess(@Nullable Object result) {
                    onPlaceLoaded((Place)result);
                }

                @Override
                public void onFailure(@Nullable Throwable throwable) {

                }
            });
        } else if (mapOptions.getCenterOnVenueId() != null) {
            Api.getVenue(mapOptions.getCenterOnVenueId(), new ApiCallback() {
                private void centerOnVenueOnMain(@Nullable Venue venue) {
                    centerOnVenue(venue);
                }

                public void onVenueLoaded(@Nullable Venue venue) {
                    if (venue != null) {
                        // Unlike the place branch, this venue branch sets no universe when no
                        // universe id is given.
                        new Handler(Looper.getMainLooper()).post(() -> centerOnVenueOnMain(venue));
                    }
                    if (mapOptions.getUniverseId() != null) {
                        Api.getUniverse(mapOptions.getUniverseId(), new ApiCallback() {
                            public void onUniverseLoaded(@Nullable Universe universe) {
                                if (universe != null) {
                                    setUniverse(universe);
                                }
                            }

                            @Override
                            public void onSuccess(@Nullable Object result) {
                                onUniverseLoaded((Universe)result);
                            }

                            @Override
                            public void onFailure(@Nullable Throwable throwable) {

                            }
                        });
                    }
                }

                @Override
                public void onSuccess(@Nullable Object result) {
                    onVenueLoaded((Venue)result);
                }

                @Override
                public void onFailure(@Nullable Throwable throwable) {

                }
            });
        } else if (mapOptions.getUniverseId() != null) {
            Api.getUniverse(mapOptions.getUniverseId(), new ApiCallback() {
                public void onUniverseLoaded(@Nullable Universe universe) {
                    if (universe != null) {
                        setUniverse(universe);
                    }
                }

                @Override
                public void onSuccess(@Nullable Object result) {
                    onUniverseLoaded((Universe)result);
                }

                @Override
                public void onFailure(@Nullable Throwable throwable) {

                }
            });
        }
    }



    /**
     * Floor listeners, the floor control, markers and the location style are updated on the main
     * looper after the caller returns.
     */
    private void postFloorChange(Double floor) {
        new Handler(Looper.getMainLooper()).post(() -> notifyFloorChange(floor));
    }

    /**
     * Skipped once the view is destroyed; otherwise the list reaches placeRenderer on the main
     * looper.
     */
    private void postVenueList(List<Venue> venueList) {
        if (mapView.isDestroyed()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> updateVenues(venueList));
    }

    private void applyUniverseToVenue(Universe universe, VenueState venueState) {
        applyUniverse(universe, venueState);
    }

    /**
     * Marks venues as loaded. When a venue is already active, its universes are refreshed first.
     * The callback gets true on both success and failure, so map startup never waits on a failed
     * universe request.
     */
    private void finishLoading(ReadyCallback callback, Object iconsResult) {
        this.venuesLoaded = true;
        if (this.currentVenue != null) {
            Api.getAccessibleUniversesForVenue(this.currentVenue.getVenue().getId(), new ApiCallback() {
                @Override
                public void onSuccess(Object result) {
                    onUniversesLoaded((List<Universe>)result);
                }

                private void onUniversesLoaded(List<Universe> universes) {
                    currentVenue.getVenue().setUniverses(universes);
                    if (callback != null) {
                        callback.ready(true);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (callback != null) {
                        callback.ready(true);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.ready(true);
            }
        }
    }

    /**
     * Clears rendered places and then re-applies the current floor. setFloorInternal redraws
     * layers from the reloaded state and posts a floor change; the caller's callback runs after
     * that.
     */
    private void finishVenueLoad(@NonNull OnAsyncTaskReady callback) {
        this.placeRenderer.scheduleClear();
        setFloorInternal(getFloor());
        callback.ready();
    }

    /**
     * Fills in the language if the state has none. Floor priority: the user's floor while
     * following, otherwise pendingFloor, which is consumed once. Example: with pendingFloor 2,
     * follow mode 1 and a user on floor 0, the venue shows floor 0 and pendingFloor 2 stays
     * stored.
     */
    private void applyVenueSettings(VenueState venueState) {
        if (venueState.getLanguage() == null) {
            venueState.setLanguage(this.preferredLanguage);
        }
        if (followUserMode != 0 && this.userPosition != null && this.userPosition.getFloor() != null) {
            venueState.setActiveFloor(this.userPosition.getFloor());
            return;
        } else if (this.pendingFloor != null) {
            venueState.setActiveFloor(this.pendingFloor);
            this.pendingFloor = null;
        }
    }

    /**
     * Runs after the promoted place's icon is queued. Selection is stored on any venue state, but
     * only the current venue is redrawn.
     */
    private void applyPromotedPlace(VenueState venueState, @NonNull Place place, Object iconsResult) {
        venueState.selectPlace(place);
        if (this.currentVenue == venueState) {
            this.updateVenueLayers(this.currentVenue);
        }
    }

    /**
     * Passes every known venue, the current venue or null, and the preferred language to
     * placeRenderer.
     */
    private void updateVenues(List venueList) {
        this.placeRenderer.setVenueData(venueList, this.currentVenue != null ? this.currentVenue.getVenue() : null, this.preferredLanguage);
    }

    /**
     * Offline and online responses are both stored in the venue state through loadUniverse. In
     * both cases place icons are queued before the caller's callback runs.
     */
    private void loadVenueContent(VenueState venueState, Universe universe, ReadyCallback<VenueState> callback) {
        Venue venue = venueState.getVenue();
        // Chains loadUniverse into loadPlaceIcons and then the caller. Each content response that
        // arrives runs the whole chain, so the caller's ready runs once per response. Errors skip
        // icon loading and go straight to the caller's onError.
        ReadyCallback contentCallback = new ReadyCallback<VenueState>() {
            @Override
            public void ready(VenueState loadedVenueState) {
                loadPlaceIcons(loadedVenueState.getAllPlaces(), loadedVenueState.getConnectorPlaces(), iconsResult -> notifyReady(callback, loadedVenueState, iconsResult));
            }

            private void notifyReady(ReadyCallback readyCallback, VenueState venueState, Object iconsResult) {
                readyCallback.ready(venueState);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onError(throwable);
            }
        };
        this.mapDataSource.getContent(venue.getId(), universe.getId(), new MapDataSourceCallback() {
            public void onOfflineContent(VenueContent venueContent) {
                // The content is copied into new lists, so VenueState receives ArrayLists it can
                // change without touching venueContent's own lists.
                List<Layer> layers = new ArrayList<>();
                List<Place> places = new ArrayList<>();
                List<ConnectorPlace> connectorPlaces = new ArrayList<>();
                layers.addAll(venueContent.getLayers());
                places.addAll(venueContent.getPlaces());
                connectorPlaces.addAll(venueContent.getConnectorPlaces());
                venueState.loadUniverse(venueContent.getUniverse(), places, layers, connectorPlaces);
                contentCallback.ready(venueState);
            }

            public void onOnlineContent(VenueContent venueContent) {
                List<Layer> layers = new ArrayList<>();
                List<Place> places = new ArrayList<>();
                List<ConnectorPlace> connectorPlaces = new ArrayList<>();
                layers.addAll(venueContent.getLayers());
                places.addAll(venueContent.getPlaces());
                connectorPlaces.addAll(venueContent.getConnectorPlaces());
                venueState.loadUniverse(venueContent.getUniverse(), places, layers, connectorPlaces);
                contentCallback.ready(venueState);
            }

            @Override
            public void onFailure(Exception exception) {
                contentCallback.onError(exception);
            }

            @Override
            public void onOfflineResponse(Object result) {
                onOfflineContent((VenueContent) result);
            }

            @Override
            public void onOnlineResponse(Object result) {
                onOnlineContent((VenueContent) result);
            }
        });
    }

    /**
     * Shows the attribution dialog for the logo click.
     */
    private void openAttribution(View view) {
        Attribution.show(mapView.getContext());
    }

    /**
     * Collects venue icon URLs, skipping the literal text "null" and the empty string; for a
     * shared URL the last venue's bytes win. URLs already in loadedIconImages are removed. The
     * rest are decoded now, or queued until the map exists. The callback runs synchronously,
     * before decoded icons are added to the style.
     */
    private void loadVenueIcons(List<Venue> tempVenues, ReadyCallback<Object> callback) {
        Set<String> urls = new HashSet<>();
        Map<String, byte[]> iconImages = new HashMap<>();
        for (Venue tempVenue : tempVenues) {
            if (!"null".equals(tempVenue.getIcon()) && !"".equals(tempVenue.getIcon())) {
                iconImages.put(tempVenue.getIcon(), tempVenue.getIconImage());
                urls.add(tempVenue.getIcon());
            }
        }
        for (IconImage loadedIcon : loadedIconImages) {
            urls.remove(loadedIcon.getUrl());
        }
        for (String url : urls) {
            IconImage iconImage = new IconImage(url, iconImages.get(url));
            if (this.mapboxMap != null) {
                decodeIconImage(iconImage);
            } else {
                this.pendingIconImages.add(iconImage);
            }
        }
        callback.ready(null);
    }

    /**
     * Only venues not seen before get a new state, wired to this plugin as floor listener. Known
     * states keep their floor, language and universes. Icons are then queued and finishLoading
     * runs.
     */
    private void loadVenueList(List<Venue> tempVenues, ReadyCallback<Boolean> callback) {
        for (Venue tempVenue : tempVenues) {
            VenueState venueState = this.venueStates.get(tempVenue.getId());
            if (venueState == null) {
                VenueState newVenueState = new VenueState(tempVenue);
                newVenueState.setFloorListener(this);
                this.venues.add(tempVenue);
                this.venueStates.put(tempVenue.getId(), newVenueState);
            }
        }
        loadVenueIcons(tempVenues, iconsResult -> finishLoading(callback, iconsResult));
    }

    /**
     * Runs after the first venue list is loaded. onMapReadyDelayed binds the map only if the style
     * has already loaded; otherwise onStyleLoaded does it later.
     */
    private void requestMapAsync(Boolean loaded) {
        this.mapView.getMapAsync(mapboxMap -> onMapReadyDelayed(mapboxMap));
    }

    /**
     * Same filter as the first load. New venues are merged into the known ones, and then the list
     * is posted, universes for the active venue are refreshed and venue selection is rescheduled.
     * Only the online response or a failure calls the caller's callback.
     */
    private void loadVenues(OnAsyncTaskReady callback) {
        // onCameraIdle stops scheduling venue refreshes until this reload sets the flag again.
        this.venuesLoaded = false;
        ApiFilter.Builder apiFilterBuilder = new ApiFilter.Builder();
        if (this.mapOptions.getRestrictContentToOrganizationId() != null) {
            apiFilterBuilder.organizationId(this.mapOptions.getRestrictContentToOrganizationId());
        }
        if (this.mapOptions.getRestrictContentToVenueId() != null) {
            apiFilterBuilder.venueId(this.mapOptions.getRestrictContentToVenueId());
        }
        this.mapDataSource.getVenues(apiFilterBuilder.build(), new MapDataSourceCallback() {
            public void applyOnlineVenues(List<Venue> result) {
                // The merge keeps existing states, so a venue's active floor and language survive
                // a reload without clearing.
                for (Venue venue : result) {
                    VenueState venueState = PellatroPluginImpl.this.venueStates.get(venue.getId());
                    if (venueState == null) {
                        venueState = new VenueState(venue);
                        venueState.setFloorListener(PellatroPluginImpl.this);
                        PellatroPluginImpl.this.venues.add(venue);
                        PellatroPluginImpl.this.venueStates.put(venue.getId(), venueState);
                    }
                }
                loadVenueIcons(result, iconsResult -> onVenuesLoaded(callback, iconsResult));
            }

            private void onVenuesLoaded(OnAsyncTaskReady readyCallback, Object iconsResult) {
                // The whole known list is posted, not just this response, so earlier venues stay
                // drawn.
                postVenueList(venues);
                PellatroPluginImpl.this.venuesLoaded = true;
                if (PellatroPluginImpl.this.currentVenue != null) {
                    Api.getAccessibleUniversesForVenue(PellatroPluginImpl.this.currentVenue.getVenue().getId(), new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            onUniversesLoaded((List<Universe>)result);
                        }

                        private void onUniversesLoaded(List<Universe> universes) {
                            PellatroPluginImpl.this.currentVenue.getVenue().setUniverses(universes);
                            // A refresh is scheduled whether or not the universe request succeeds,
                            // and the caller's callback follows it.
                            scheduleRefresh();
                            if (readyCallback != null) {
                                readyCallback.ready();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            scheduleRefresh();
                            if (readyCallback != null) {
                                readyCallback.ready();
                            }
                        }
                    });
                } else {
                    PellatroPluginImpl.this.scheduleRefresh();
                    if (readyCallback != null) {
                        readyCallback.ready();
                    }
                }
            }

            public void applyOfflineVenues(List<Venue> result) {
                for (Venue venue : result) {
                    VenueState venueState = PellatroPluginImpl.this.venueStates.get(venue.getId());
                    if (venueState == null) {
                        venueState = new VenueState(venue);
                        venueState.setFloorListener(PellatroPluginImpl.this);
                        PellatroPluginImpl.this.venues.add(venue);
                        PellatroPluginImpl.this.venueStates.put(venue.getId(), venueState);
                    }
                }
                loadVenueIcons(result, iconsResult -> onVenuesLoaded(iconsResult));
            }

            private void onVenuesLoaded(Object iconsResult) {
                postVenueList(venues);
                PellatroPluginImpl.this.venuesLoaded = true;
                if (PellatroPluginImpl.this.currentVenue != null) {
                    Api.getAccessibleUniversesForVenue(PellatroPluginImpl.this.currentVenue.getVenue().getId(), new ApiCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            onUniversesLoaded((List<Universe>)result);
                        }

                        private void onUniversesLoaded(List<Universe> universes) {
                            PellatroPluginImpl.this.currentVenue.getVenue().setUniverses(universes);
                            scheduleRefresh();
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            scheduleRefresh();
                        }
                    });
                } else {
                    PellatroPluginImpl.this.scheduleRefresh();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (callback != null) {
                    callback.ready();
                }
            }

            @Override
            public void onOfflineResponse(Object result) {
                applyOfflineVenues((List<Venue>) result);
            }

            @Override
            public void onOnlineResponse(Object result) {
                applyOnlineVenues((List<Venue>) result);
            }
        });
    }

    /**
     * A place contributes its URL only when it also carries icon bytes. Connector places
     * contribute URLs alone, so their IconImage has null bytes unless a place shares the URL. URLs
     * already loaded are skipped, and the callback runs synchronously.
     */
    private void loadPlaceIcons(List<Place> places, List<ConnectorPlace> connectorPlaces, ReadyCallback<Object> callback) {
        Set<String> urls = new HashSet<>();
        Map<String, byte[]> iconImages = new HashMap<>();
        for (Place place : places) {
            if (!"null".equals(place.getIcon()) && place.getIconImage() != null) {
                iconImages.put(place.getIcon(), place.getIconImage());
                urls.add(place.getIcon());
            }
        }
        for (ConnectorPlace connectorPlace : connectorPlaces) {
            if (connectorPlace.getIconUrl() != null && !"null".equals(connectorPlace.getIconUrl())) {
                urls.add(connectorPlace.getIconUrl());
            }
        }
        for (IconImage loadedIcon : this.loadedIconImages) {
            if (loadedIcon != null) {
                urls.remove(loadedIcon.getUrl());
            }
        }
        for (String url : urls) {
            IconImage iconImage = new IconImage(url, iconImages.get(url));
            if (this.mapboxMap != null) {
                decodeIconImage(iconImage);
            } else {
                this.pendingIconImages.add(iconImage);
            }
        }
        callback.ready(null);
    }

    /**
     * Both this wrapper and onMapLoaded lead into onMapReady, whose guard keeps only the first
     * binding.
     */
    private void onMapReadyAsync(MapboxMap mapboxMap) {
        onMapReady(mapboxMap);
    }

    private void onMapLoaded(MapboxMap mapboxMap) {
        onMapReady(mapboxMap);
    }

    /**
     * In follow modes the camera animates to the fix over 500 ms, raising the zoom to 18 when
     * below. The floor switches when the fix's floor differs from the previous fix's. The location
     * style is refreshed only when floor data changed: a previous floor of 1.0 with a new 1.0, or
     * null with null, keeps it; null to 2.0, or 1.0 to null, refreshes it.
     */
    private void updateUserLocation(IndoorLocation location) {
        if (location == null) {
            return;
        }
        if (this.followUserMode == 1
                || this.followUserMode == 2) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .build();
            if (mapboxMap.getCameraPosition().zoom < 18) {
                cameraPosition = new CameraPosition.Builder().target(cameraPosition.target).zoom(18).build();
            }
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500);
            if (location.getFloor() != null && (this.userPosition == null
                    || !location.getFloor().equals(this.userPosition.getFloor()))) {
                setFloorInternal(location.getFloor());
            }
        }
        if (this.userPosition != null && (this.userPosition.getFloor() != null || location.getFloor() == null)
                && (this.userPosition.getFloor() == null || this.userPosition.getFloor().equals(location.getFloor()))) {
            this.userPosition = location;
        } else {
            this.userPosition = location;
            this.updateLocationLayer(getFloor());
        }
    }

    /**
     * A null venue means the selector found none. The camera target is recorded, so the next
     * selection pass waits until the camera moves 10 m from here.
     */
    private void onVenueChanged(Venue venue) {
        if (venue == null) {
            this.exitVenue();
        } else {
            this.enterVenue(venue);
        }
        this.lastCameraTarget = mapboxMap.getCameraPosition().target;
    }

    /**
     * finishVenueLoad runs on the main looper, after the content chain has returned.
     */
    private void notifyVenueReady(@NonNull OnAsyncTaskReady callback, VenueState venueState) {
        new Handler(Looper.getMainLooper()).post(() -> this.finishVenueLoad(callback));
    }

    /**
     * Applies language and floor settings first. The selector's current venue is then checked,
     * because a load can finish after the camera has left. A match becomes currentVenue and is
     * drawn: floorless layers plus the active floor's layers, visible places and connectors. A
     * mismatch posts an exit notification instead.
     */
    private void onVenueSelected(VenueState venueState) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.applyVenueSettings(venueState);
        // Only apply if this venue is still the one selected
        if (this.venueSelector.getVenue() == venueState.getVenue()) {
            this.currentVenue = venueState;
            List<Layer> layers = this.currentVenue.getLayersWithoutFloor();
            layers.addAll(this.currentVenue.getActiveFloorLayers());
            List<Place> places = this.currentVenue.getVisiblePlaces();
            List<ConnectorPlace> connectorPlaces = this.currentVenue.getActiveConnectorPlaces();
            String language = this.currentVenue.getLanguage();
            this.placeRenderer.scheduleClear();
            this.placeRenderer.updatePlaceLayers(layers, places, connectorPlaces, language);
            new Handler(Looper.getMainLooper()).post(() -> notifyVenueEntered(venueState));
            this.refreshVenues();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> notifyVenueExited(venueState));
        }
    }

    /**
     * Two events can bind the map. The first venue load calls requestMapAsync, which binds only if
     * the style has loaded. The style listener binds on its own when no map is bound yet. So the
     * map can be bound before the venue list arrives.
     */
    private void initialize() {
        venueSelector = new VenueSelector();
        ApiFilter.Builder apiFilterBuilder = new ApiFilter.Builder();
        if (this.mapOptions.getRestrictContentToOrganizationId() != null) {
            apiFilterBuilder.organizationId(this.mapOptions.getRestrictContentToOrganizationId());
        }
        if (this.mapOptions.getRestrictContentToVenueId() != null) {
            apiFilterBuilder.venueId(this.mapOptions.getRestrictContentToVenueId());
        }
        this.mapDataSource = new MapDataSource(mapView.getContext());
        this.loadVenuesThen(loaded -> requestMapAsync(loaded));

        this.mapView.addOnDidFinishLoadingStyleListener(() -> onStyleLoaded());
    }

    /**
     * Used when a loaded state turns out not to be the selected venue; only exit listeners are
     * called, and the floor controls are left untouched.
     */
    private void notifyVenueExited(VenueState venueState) {
        for (PellatroPlugin.OnVenueExitListener listener : venueExitListeners) {
            listener.onVenueExit(venueState.getVenue());
        }
    }

    /**
     * When the user's fix has a floor and the shown floor is null or different, the out-of-floor
     * style is used. Otherwise the on-floor style is used. Example: user on 1.0 with floor 2.0
     * shown gives out-of-floor; a fix with no floor always gives on-floor.
     */
    private void updateLocationLayer(Double floor) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (this.userPosition != null) {
            if (this.userPosition.getFloor() != null
                    && (floor == null || !floor.equals(userPosition.getFloor()))) {
                this.directionController.getLocationLayerPlugin().setStyleRes(R.style.OutOfFloorLocationLayer);
            } else {
                this.directionController.getLocationLayerPlugin().setStyleRes(R.style.OnFloorLocationLayer);
            }
        }
    }

    /**
     * Returns true while no target is recorded. Otherwise it measures point1 to point2 in metres;
     * for example, 12 m passes and 6 m does not.
     */
    private boolean isFarEnough(LatLng point1, LatLng point2) {
        if (lastCameraTarget == null) {
            return true;
        } else {
            return point1.distanceTo(point2) >= minimumDeplacementForRefresh;
        }
    }

    /**
     * Uses the same layer assembly as onVenueSelected, but with no clear, so rendered content is
     * replaced in place.
     */
    private void updateVenueLayers(VenueState venueState) {
        List<Layer> layers = venueState.getLayersWithoutFloor();
        layers.addAll(venueState.getActiveFloorLayers());
        List<Place> places = venueState.getVisiblePlaces();
        List<ConnectorPlace> connectorPlaces = venueState.getActiveConnectorPlaces();
        String language = venueState.getLanguage();
        placeRenderer.updatePlaceLayers(layers, places, connectorPlaces, language);
    }

    /**
     * First venue load from initialize, using the same content filter. On failure nothing is
     * called, so only the style listener can still bind the map.
     */
    private void loadVenuesThen(ReadyCallback<Boolean> callback) {
        this.venuesLoaded = false;
        ApiFilter.Builder apiFilterBuilder = new ApiFilter.Builder();
        if (this.mapOptions.getRestrictContentToOrganizationId() != null) {
            apiFilterBuilder.organizationId(this.mapOptions.getRestrictContentToOrganizationId());
        }
        if (this.mapOptions.getRestrictContentToVenueId() != null) {
            apiFilterBuilder.venueId(this.mapOptions.getRestrictContentToVenueId());
        }
        this.mapDataSource.getVenues(apiFilterBuilder.build(), new MapDataSourceCallback() {
            public void applyOnlineVenues(List<Venue> result) {
                loadVenueList(result, callback);
            }

            @Override
            public void onFailure(Exception exception) {

            }

            public void applyOfflineVenues(List<Venue> result) {
                loadVenueList(result, callback);
            }

            @Override
            public void onOfflineResponse(Object result) {
                applyOfflineVenues((List<Venue>) result);
            }

            @Override
            public void onOnlineResponse(Object result) {
                applyOnlineVenues((List<Venue>) result);
            }
        });
    }

    @Override
    public void refreshMarkers() {
        // Re-evaluates every marker's visibility against the floor currently shown.
        updateMarkersForFloor(this.getFloor());
    }

    /**
     * Central floor path. With no active venue, the floor is only stored as pendingFloor, where
     * the latest call wins and null clears it. Otherwise layers are redrawn synchronously and
     * floor listeners are notified later on the main looper.
     */
    private void setFloorInternal(final Double floor) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (!this.hasActiveVenue()) {
            this.pendingFloor = floor;
            return;
        }
        this.currentVenue.setActiveFloor(floor);

        this.updateVenueLayers(this.currentVenue);
        this.postFloorChange(floor);
    }

    private boolean hasActiveVenue() {
        return this.currentVenue != null;
    }

    /**
     * The event type rises from map to venue to place, and the last match wins. For example, a
     * click on a clickable place inside a venue gives PLACE_CLICK carrying both the venue and the
     * place. The floor is the current floor. false leaves the click to Mapbox.
     */
    private boolean notifyClick(LatLng latLng) {
        if (clickListeners.isEmpty())
            return false;
        ClickEvent.Builder builder = new ClickEvent.Builder();

        builder.setLatLngFloor(new LatLngFloor(latLng.getLatitude(), latLng.getLongitude(), this.getFloor()));
        builder.setEventType(ClickEvent.MAP_CLICK);
        Venue venue = findVenueAt(latLng);
        if (venue != null) {
            builder.setVenue(venue);
            builder.setEventType(ClickEvent.VENUE_CLICK);
        }
        Place place = findPlaceAt(latLng);
        if (place != null) {
            builder.setPlace(place);
            builder.setEventType(ClickEvent.PLACE_CLICK);
        }

        for (PellatroPlugin.OnClickListener clickListener : clickListeners) {
            clickListener.onClickEvent(builder.build());
        }
        return false;
    }

    /**
     * Selected places are cleared before the state is dropped. The floor control clear, place
     * clear, null floor and exit notification are all posted to the main looper; the venue list is
     * then re-posted without a current venue.
     */
    private void exitVenue() {
        if (this.mapView.isDestroyed()) {
            return;
        }
        if (this.currentVenue != null) {
            if (this.floorControllerView != null) {
                new Handler(Looper.getMainLooper()).post(() -> this.clearFloorControl());
            }

            Venue venue = this.currentVenue.getVenue();
            this.currentVenue.clearSelectedPlaces();
            this.currentVenue = null;

            new Handler(Looper.getMainLooper()).post(() -> this.clearPlaces());

            this.postFloorChange(null);
            new Handler(Looper.getMainLooper()).post(() -> this.notifyVenueExit(venue));
            this.refreshVenues();
        }
    }

    /**
     * After exit listeners, floors listeners get an empty list and floor listeners get null, so
     * UIs tied to the venue reset.
     */
    private void notifyVenueExit(Venue venue) {
        for (PellatroPlugin.OnVenueExitListener listener : venueExitListeners) {
            listener.onVenueExit(venue);
        }
        if (this.floorControllerView != null) {
            this.floorControllerView.clear();
        }
        for (PellatroPlugin.OnFloorsChangeListener floorsChangeListener : floorsChangeListeners) {
            floorsChangeListener.onFloorsChange(new ArrayList<>());
        }
        for (PellatroPlugin.OnFloorChangeListener floorChangeListener : floorChangeListeners) {
            floorChangeListener.onFloorChange(null);
        }
    }

    private void clearFloorControl() {
        this.floorControllerView.clear();
    }

    /**
     * Fill updates are posted only for the venue currently shown; a change to another venue waits
     * until it is entered and redrawn.
     */
    private void postFillSourcesUpdate(VenueState venueState) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (venueState != null) {
            if (venueState == this.currentVenue) {
                new Handler(Looper.getMainLooper()).post(() -> updatePlaceFills(venueState));
            }
        }
    }

    /**
     * Icon and label source updates are posted only for the venue currently shown.
     */
    private void postPlaceSourcesUpdate(VenueState venueState) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (venueState != null) {
            if (venueState == this.currentVenue) {
                new Handler(Looper.getMainLooper()).post(() -> updatePlaceIcons(venueState));
            }
        }
    }

    /**
     * Refreshes only place sources (icons and labels), which is enough after a language change.
     */
    private void notifyVenueUpdate(VenueState venueState) {
        if (mapView.isDestroyed() || venueState == null) {
            return;
        }
        this.postPlaceSourcesUpdate(venueState);
    }

    /**
     * Updates the floor control first, then marker visibility, the location style and the
     * listeners, in that order.
     */
    private void notifyFloorChange(Double floor) {
        if (this.floorControllerView != null) {
            this.floorControllerView.setSelectedFloor(floor);
        }
        if (mapView.isDestroyed()) {
            return;
        }
        this.updateMarkersForFloor(floor);
        this.updateLocationLayer(floor);
        for (PellatroPlugin.OnFloorChangeListener floorChangeListener : floorChangeListeners) {
            floorChangeListener.onFloorChange(floor);
        }
    }

    /**
     * The current venue's active floor is passed along so the control keeps its selection when the
     * list of floors changes.
     */
    private void notifyFloorsChange(@NonNull List<Double> floors) {
        if (this.floorControllerView != null) {
            this.floorControllerView.setFloors(floors, this.currentVenue.getActiveFloor());
        }
        for (PellatroPlugin.OnFloorsChangeListener floorsChangeListener : floorsChangeListeners) {
            floorsChangeListener.onFloorsChange(floors);
        }
    }

    private void refreshVenues() {
        if (mapView.isDestroyed()) {
            return;
        }
        this.postVenueList(this.venues);
    }

    /**
     * A marker is hidden only when it has a floor, a floor is shown, and the two differ; otherwise
     * it is re-added from its stored options if missing. Example: a marker on 1.0 while 2.0 is
     * shown is removed; when floor null is shown, it is added back as a new Mapbox marker.
     */
    private void updateMarkersForFloor(Double floor) {
        if (mapView.isDestroyed()) {
            return;
        }
        for (Marker marker : markers) {
            Double markerFloor = marker.getFloor();
            if (markerFloor != null && !markerFloor.equals(floor) && floor != null) {
                if (marker.getMapboxMarker() != null) {
                    this.mapboxMap.removeMarker(marker.getMapboxMarker());
                    marker.setMapboxMarker(null);
                }
            } else if (marker.getMapboxMarker() == null) {
                marker.setMapboxMarker(this.mapboxMap.addMarker(marker.getMarkerOptions()));
            }
        }
    }

    /**
     * Picking a floor by hand turns follow mode off, so the next location fix cannot switch the
     * floor back.
     */
    private void setFloorFromControl(Double floor) {
        this.setFollowUserMode(0);
        this.setFloorInternal(floor);
    }

    /**
     * Needs onMapReady to have run, since it uses mapboxMap and uiLayout. Compass margins become
     * margin plus padding. The floor control's maximum height is the map height minus the follow
     * button's bottom margin and the top and bottom padding. With the compass on, compass margins,
     * compass height and 200 px are also subtracted. Example: height 1600, bottom margin 20, no
     * padding, compass off gives 1580.
     */
    private void updatePadding() {
        if (mapView.isDestroyed()) {
            return;
        }
        if (uiSettings.isPellatroCompassEnabled()) {
            this.mapboxMap.getUiSettings().setCompassMargins(
                    uiSettings.compassLeftMargin + uiSettings.leftPadding,
                    uiSettings.compassTopMargin + uiSettings.topPadding,
                    uiSettings.compassRightMargin + uiSettings.rightPadding,
                    uiSettings.compassBottomMargin + uiSettings.bottomPadding);
        }
        this.uiLayout.setPadding(uiSettings.leftPadding, uiSettings.topPadding, uiSettings.rightPadding, uiSettings.bottomPadding);
        if (this.floorControllerView != null) {
            int maxFloorControllerHeight = mapView.getHeight() - uiSettings.followButtonBottomMargin - uiSettings.bottomPadding - uiSettings.topPadding;
            if (uiSettings.isPellatroCompassEnabled()) {
                CompassView compassView = mapView.findViewById(R.id.compassView);
                maxFloorControllerHeight -= uiSettings.compassTopMargin + uiSettings.compassBottomMargin + compassView.getHeight() + 200;
            }
            this.floorControllerView.setMaxHeight(maxFloorControllerHeight);
            this.floorControllerView.requestLayout();
        }
    }

    /**
     * Pushes the state's visible places and active connectors to the symbol sources, in the
     * state's language.
     */
    private void updatePlaceIcons(VenueState venueState) {
        this.placeRenderer.updatePlaceSources(venueState.getVisiblePlaces(), venueState.getActiveConnectorPlaces(), venueState.getLanguage());
    }

    /**
     * The selection pass runs on the main looper after the caller returns; nothing is scheduled
     * once the view is destroyed.
     */
    private void scheduleRefresh() {
        if (mapView.isDestroyed()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> updateVisibleVenues());
    }

    private void updatePlaceFills(VenueState venueState) {
        this.placeRenderer.updateFillSources(venueState.getVisiblePlaces(), venueState.getActiveConnectorPlaces(), venueState.getLanguage());
    }

    /**
     * Skips the pass until the camera has moved at least 10 m from where the venue last changed.
     * Otherwise the current venue's visible floors are updated from the visible region, and the
     * selector is asked for the venue with onVenueChanged as its callback.
     */
    private void updateVisibleVenues() {
        if (this.venueStates == null) {
            return;
        }
        if (!isFarEnough(this.mapboxMap.getCameraPosition().target, lastCameraTarget)) {
            return;
        }
        if (this.currentVenue != null) {
            this.currentVenue.updateVisibleFloors(this.mapboxMap.getProjection().getVisibleRegion());
        }

        this.venueSelector.selectVenue(venues, this.mapboxMap.getProjection().getVisibleRegion().latLngBounds,
                this.mapboxMap.getCameraPosition(), venue -> onVenueChanged(venue));
    }

    /**
     * Visible floors are recomputed before enter listeners run. The floor change posted afterwards
     * makes the floor control, markers and location style match the entered venue's floor.
     */
    private void notifyVenueEntered(VenueState venueState) {
        this.currentVenue.updateVisibleFloors(this.mapboxMap.getProjection().getVisibleRegion());
        for (PellatroPlugin.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnter(venueState.getVenue());
        }
        this.postFloorChange(this.currentVenue.getActiveFloor());
    }

    /**
     * Tells listeners which venue is about to be entered, before its universes and content load.
     */
    private void notifyVenueEnter(Venue selectedVenue) {
        for (PellatroPlugin.OnVenueEnterListener listener : venueEnterListeners) {
            listener.willEnterInVenue(selectedVenue);
        }
    }

    /**
     * Every enter listener receives the content loading failure.
     */
    private void notifyEnterError(Throwable throwable) {
        for (PellatroPlugin.OnVenueEnterListener listener : venueEnterListeners) {
            listener.onVenueEnterError(throwable);
        }
    }

    private void clearPlaces() {
        this.placeRenderer.scheduleClear();
    }

    /**
     * Every style load sets the flag, but the map is requested only while none is bound; later
     * style loads just return from onMapReady's guard.
     */
    private void onStyleLoaded() {
        this.styleLoaded = true;
        if (this.mapboxMap == null) {
            this.mapView.getMapAsync(mapboxMap -> onMapReadyAsync(mapboxMap));
        }
    }

    /**
     * A zero delay still defers onMapLoaded to a later main-loop pass. When the style has not
     * loaded yet nothing happens here, and onStyleLoaded binds the map later.
     */
    private void onMapReadyDelayed(MapboxMap mapboxMap) {
        if (styleLoaded) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> this.onMapLoaded(mapboxMap), 0);
        }
    }

    //################################
    // Utils Functions
    //################################
    private float dpToPixels(float dp) {
        // DENSITY_DEFAULT is 160 dpi, so at 320 dpi the scale is 2 and 20 dp becomes 40 px.
        float scale = mapView.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return dp * scale;
    }

    /**
     * The symbol layer is checked before the fill layer, using only the first feature at the point
     * in each. Ids resolve in the current venue's places. A non-clickable place falls through to
     * the next layer, or to null, unless ignoreIsClickable is set.
     */
    private Place findPlaceAt(LatLng latLng) {
        List<Feature> features = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(latLng), "place-symbol-layer");
        if (features.size() > 0) {
            Place place = currentVenue.getPlacesById().get(features.get(0).getStringProperty("id"));
            if (place != null && (place.getClickable() || this.ignoreIsClickable)) {
                return place;
            }
        }

        features = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(latLng), "place-fill-layer");
        if (features.size() > 0) {
            Place place = currentVenue.getPlacesById().get(features.get(0).getStringProperty("id"));
            if (place != null && (place.getClickable() || this.ignoreIsClickable)) {
                return place;
            }
        }
        return null;
    }

    /**
     * Builds the event exactly as notifyClick does, then delivers it to long-click listeners and
     * returns false so Mapbox still sees the long click.
     */
    private boolean notifyLongClick(LatLng latLng) {
        if (longClickListeners.isEmpty())
            return false;
        ClickEvent.Builder builder = new ClickEvent.Builder();

        builder.setLatLngFloor(new LatLngFloor(latLng.getLatitude(), latLng.getLongitude(), this.getFloor()));
        builder.setEventType(ClickEvent.MAP_CLICK);
        Venue venue = findVenueAt(latLng);
        if (venue != null) {
            builder.setVenue(venue);
            builder.setEventType(ClickEvent.VENUE_CLICK);
        }
        Place place = findPlaceAt(latLng);
        if (place != null) {
            builder.setPlace(place);
            builder.setEventType(ClickEvent.PLACE_CLICK);
        }
        for (PellatroPlugin.OnLongClickListener longClickListener : longClickListeners) {
            longClickListener.onLongClickEvent(builder.build());
        }
        return false;
    }

    private void toggleFollowMode(View view) {
        // Follow the user, or follow with heading when already following
        if (this.followUserMode == 0 || this.followUserMode != 1) {
            this.setFollowUserMode(1);
        } else {
            this.setFollowUserMode(2);
        }
    }

    //####################################################
    // Method Overrides
    //####################################################
    @Override
    public void addOnLongClickListener(@NonNull PellatroPlugin.OnLongClickListener longClickListener) {
        // Registration lists keep duplicates, so a listener added twice is called twice per event.
        longClickListeners.add(longClickListener);
    }

    @Override
    public void addOnClickListener(@NonNull PellatroPlugin.OnClickListener clickListener) {
        clickListeners.add(clickListener);
    }

    @Override
    public void addOnVenueExitListener(@NonNull PellatroPlugin.OnVenueExitListener listener) {
        venueExitListeners.add(listener);
    }

    @Override
    public void addOnVenueEnterListener(@NonNull PellatroPlugin.OnVenueEnterListener listener) {
        venueEnterListeners.add(listener);
    }

    @Override
    public void addOnFloorChangeListener(@NonNull PellatroPlugin.OnFloorChangeListener listener) {
        floorChangeListeners.add(listener);
    }

    @Override
    public void addOnFloorsChangeListener(@NonNull PellatroPlugin.OnFloorsChangeListener listener) {
        floorsChangeListeners.add(listener);
    }

    @Override
    public void addOnMarkerClickListener(@NonNull PellatroPlugin.OnMarkerClickListener markerClickListener) {
        markerClickListeners.add(markerClickListener);
    }

    @Override
    public void addOnFollowUserModeChangeListener(@NonNull PellatroPlugin.OnFollowUserModeChange followUserModeChange) {
        followUserModeListeners.add(followUserModeChange);
    }

    /**
     * Assumes the place's venue is known. A place the state has not indexed is indexed first and
     * its icon queued, and only then selected. An indexed place is selected at once. Only the
     * current venue is redrawn.
     */
    @Override
    public void addPromotedPlace(@NonNull Place place) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(place.getVenueId());
        int index = venueState.getAllPlaces().indexOf(place);
        if (index == -1) {
            venueState.indexPlace(place);
            List<Place> tempPlaces = new ArrayList<>();
            tempPlaces.add(place);
            loadPlaceIcons(tempPlaces, new ArrayList<>(), iconsResult -> applyPromotedPlace(venueState, place, iconsResult));
        } else {
            venueState.selectPlace(place);
            if (this.currentVenue == venueState) {
                this.updateVenueLayers(this.currentVenue);
            }
        }
    }

    /**
     * Groups places by venue so selectPlaces runs once per venue, skipping places whose venue is
     * unknown. The current venue is redrawn once at the end.
     */
    @Override
    public void addPromotedPlaces(@NonNull List<Place> places) {
        if (mapView.isDestroyed()) {
            return;
        }
        Map<VenueState, List<Place>> venuePlaces = new HashMap<>();
        for (Place place : places) {
            VenueState venueState = this.venueStates.get(place.getVenueId());
            if (venueState == null) {
                continue;
            }
            int index = venueState.getAllPlaces().indexOf(place);
            if (index == -1) {
                venueState.indexPlace(place);
            }
            List<Place> venuePlaceList = venuePlaces.get(venueState);
            if (venuePlaceList == null) {
                venuePlaceList = new ArrayList<>();
                venuePlaces.put(venueState, venuePlaceList);
            }
            venuePlaceList.add(place);
        }
        Set<Map.Entry<VenueState, List<Place>>> entries = venuePlaces.entrySet();
        for (Map.Entry<VenueState, List<Place>> entry : entries) {
            VenueState venueState = entry.getKey();
            List<Place> placeList = entry.getValue();
            venueState.selectPlaces(placeList);
        }
        if (this.currentVenue != null) {
            this.updateVenueLayers(this.currentVenue);
        }
    }

    /**
     * Fits the place's bounds with 10 px padding only to find a target, then zooms to that target
     * at 18. If no position can be computed, the bounds fit itself is animated. The floor is set
     * first, or stored as pending when no venue is active.
     */
    @Override
    public void centerOnPlace(@NonNull Place place) {
        if (mapView.isDestroyed()) {
            return;
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(place.getBounds(), 10);
        CameraPosition position =  cameraUpdate.getCameraPosition(this.mapboxMap);
        if (position != null) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(position.target, 18.0);
        }

        this.setFloorInternal(place.getFloor());
        this.mapboxMap.animateCamera(cameraUpdate);
    }

    /**
     * Prefers the venue's default centre, at its default zoom or 16. Otherwise it fits the bounds
     * with 10 px padding and raises a zoom below 15 to 15.2. Example: a fit at zoom 14.3 becomes
     * 15.2, and a fit at 16 is kept.
     */
    @Override
    public void centerOnVenue(@NonNull Venue venue) {
        if (mapView.isDestroyed()) {
            return;
        }
        CameraUpdate cameraUpdate;
        if (venue.getDefaultCenter() != null) {
            double zoom = 16.0;
            if (venue.getDefaultZoom() != null) {
                zoom = venue.getDefaultZoom();
            }
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(venue.getDefaultCenter(), zoom);
        } else {
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(venue.getBounds(), 10);
            CameraPosition position =  cameraUpdate.getCameraPosition(this.mapboxMap);
            if (position != null && position.zoom < 15.0) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(position.target, 15.2);
            }
        }
        this.mapboxMap.animateCamera(cameraUpdate);
    }

    @Override
    public int getBottomPadding() {
        return uiSettings.bottomPadding;
    }

    @NonNull
    @Override
    public Icon getDefaultIcon() {
        return defaultIcon;
    }

    @Nullable
    @Override
    public Direction getDirection() {
        return this.directionController.getDirection();
    }

    @Nullable
    @Override
    public Double getFloor() {
        // Null outside a venue; inside one, it is the current state's active floor, which may also
        // be null.
        if (this.hasActiveVenue()) {
            return this.currentVenue.getActiveFloor();
        }
        return null;
    }

    @NonNull
    @Override
    public List<Double> getFloors() {
        // A new empty list outside a venue; otherwise the current venue's visible floors.
        if (this.hasActiveVenue()) {
            return this.currentVenue.getVisibleFloors();
        }
        return new ArrayList<>();
    }

    @Override
    public int getFollowUserMode() {
        return followUserMode;
    }

    @NonNull
    @Override
    public ImageButton getFollowUserModeButton() {
        return followUserModeButton;
    }

    @Nullable
    @Override
    public String getLanguage() {
        if (this.hasActiveVenue()) {
            return this.currentVenue.getLanguage();
        }
        return null;
    }

    @Nullable
    @Override
    public String getLanguageForVenue(@NonNull Venue venue) {
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            return venueState.getLanguage();
        }
        return null;
    }

    @Override
    public int getLeftPadding() {
        return uiSettings.leftPadding;
    }

    @NonNull
    @Override
    public String getMainColor() {
        return mainColor;
    }

    @Override
    public @NonNull MapOptions getMapOptions() {
        return mapOptions;
    }

    @Nullable
    @Override
    public MapboxMap.OnMarkerClickListener getMapboxMarkerClickListener() {
        return this.markerClickListener;
    }

    @Nullable
    @Override
    public MapboxMap.OnPolygonClickListener getMapboxPolygonClickListener() {
        return this.polygonClickListener;
    }

    @Nullable
    @Override
    public MapboxMap.OnPolylineClickListener getMapboxPolylineClickListener() {
        return this.polylineClickListener;
    }

    @NonNull
    @Override
    public String getPreferredLanguage() {
        return this.preferredLanguage;
    }

    @Override
    public int getRightPadding() {
        return uiSettings.rightPadding;
    }

    @Override
    public int getTopPadding() {
        return uiSettings.topPadding;
    }

    @NonNull
    @Override
    public RelativeLayout getUiLayout() {
        return uiLayout;
    }

    @Nullable
    @Override
    public Universe getUniverse() {
        if (currentVenue != null) {
            return currentVenue.getActiveUniverse();
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public Universe getUniverseForVenue(@NonNull Venue venue) {
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            return venueState.getActiveUniverse();
        }
        return null;
    }

    @Nullable
    @Override
    public Double getUserHeading() { return userHeading; }

    @Nullable
    @Override
    public IndoorLocation getUserPosition() {
        return userPosition;
    }

    @Nullable
    @Override
    public Venue getVenue() {
        if (this.currentVenue != null) {
            return this.currentVenue.getVenue();
        }
        return null;
    }

    @Override
    public void grantAccess(@NonNull String accessKey, @NonNull ApiCallback<Boolean> callback) {
        if (mapView.isDestroyed()) {
            return;
        }
        Api.getAccess(accessKey, new ApiCallback() {
            @Override
            public void onSuccess(Object result) {
                onAccessGranted((Boolean) result);
            }

            private void onAccessGranted(Boolean granted) {
                refresh(false, () -> notifyAccess(callback, granted));
            }

            private void notifyAccess(@NonNull ApiCallback<Boolean> callback, Boolean granted) {
                callback.onSuccess(granted);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Each camera stop schedules a venue selection pass, but only when no venue reload is in
     * flight.
     */
    @Override
    public void onCameraIdle() {
        this.cameraMoving = false;
        if (this.venuesLoaded) {
            this.scheduleRefresh();
        }
    }

    @Override
    public void onCameraMove() {
        this.cameraMoving = true;
    }

    /**
     * Only the location tracker is stopped here.
     */
    @Override
    public void onDestroy() {
        if (locationService != null) {
            locationService.stop();
        }
    }

    @Override
    public void onHeadingChanged(float heading) {
        this.userHeading = heading;
        if (this.followUserMode == 2 && !cameraMoving) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .bearing(heading)
                    .build();
            this.mapboxMap.setCameraPosition(cameraPosition);
        }
    }

    @Override
    public void onLocationChanged(@Nullable IndoorLocation location) {
        new Handler(Looper.getMainLooper()).post(() -> updateUserLocation(location));
    }

    @Override
    public void onPause() {
        if (locationService != null && locationService.isStarted()) {
            locationService.stop();
        }
    }

    @Override
    public void onResume() {
        if (locationService != null && locationService.isStarted()) {
            // onPause's stop cleared the tracker's listeners, so they are added again.
            locationService.addListener(this);
            directionController.setLocationTracker(locationService);
            locationService.start();
        }
    }

    @Override
    public void onVisibleFloorsChanged(@NonNull VenueState venueState, @NonNull List<Double> visibleFloors) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (this.currentVenue == venueState) {
            new Handler(Looper.getMainLooper()).post(() -> notifyFloorsChange(visibleFloors));
        }
    }

    @NonNull
    @Override
    public Marker addMarker(@NonNull LatLngFloor latLngFloor) {
        Marker marker;
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLngFloor)
                .icon(defaultIcon);
        if (latLngFloor.getFloor() != null && !latLngFloor.getFloor().equals(this.getFloor())) {
            marker = new Marker(null, markerOptions, latLngFloor.getFloor(), this);
        } else  {
            marker = new Marker(this.mapboxMap.addMarker(markerOptions), markerOptions, latLngFloor.getFloor(), this);
        }
        markers.add(marker);
        return marker;
    }

    @NonNull
    @Override
    public Marker addMarker(@NonNull LatLngFloor latLngFloor, @NonNull Icon icon) {
        Marker marker;
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLngFloor)
                .icon(icon);
        if (latLngFloor.getFloor() != null && !latLngFloor.getFloor().equals(this.getFloor())) {
            marker = new Marker(null, markerOptions, latLngFloor.getFloor(), this);
        } else  {
            marker = new Marker(this.mapboxMap.addMarker(markerOptions), markerOptions, latLngFloor.getFloor(), this);
        }
        markers.add(marker);
        return marker;
    }

    @NonNull
    @Override
    public Marker addMarker(@NonNull Place place) {
        // Uses the place's marker coordinate and floor, with the default icon.
        LatLngFloor latLngFloor = new LatLngFloor(
                place.getMarker().getLatitude(),
                place.getMarker().getLongitude(),
                place.getFloor());
        return addMarker(latLngFloor);
    }

    @NonNull
    @Override
    public Marker addMarker(@NonNull Place place, @NonNull Icon icon) {
        LatLngFloor latLngFloor = new LatLngFloor(
                place.getMarker().getLatitude(),
                place.getMarker().getLongitude(),
                place.getFloor());
        return addMarker(latLngFloor, icon);
    }

    /**
     * Looks up each requested id among the current venue's places. Ids that are not found are
     * skipped, the request order is kept, and the result is empty when no venue is active.
     */
    @Override
    public @NonNull List<Marker> addMarkers(@NonNull PlaceList placeList) {
        List<Marker> result = new ArrayList<>();
        if (currentVenue != null) {
            List<Place> places = currentVenue.getAllPlaces();
            for (String id : placeList.getPlaceIds()) {
                for (Place place : places) {
                    if (place.getId().equals(id)) {
                        result.add(addMarker(place));
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public @NonNull List<Marker> addMarkers(@NonNull PlaceList placeList, @NonNull Icon icon) {
        List<Marker> result = new ArrayList<>();
        if (currentVenue != null) {
            List<Place> places = currentVenue.getAllPlaces();
            for (String id : placeList.getPlaceIds()) {
                for (Place place : places) {
                    if (place.getId().equals(id)) {
                        result.add(addMarker(place, icon));
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void refresh(Venue venue, Universe universe, @NonNull OnAsyncTaskReady callback) {
        if (this.currentVenue != null && this.currentVenue.getVenue().getId().equals(venue.getId())) {
            loadVenueContent(this.currentVenue, universe, venueState -> notifyVenueReady(callback, venueState));
        }
    }

    @Override
    public void refresh(boolean clearVenues, @NonNull OnAsyncTaskReady callback) {
        // Exiting first lets exit listeners see the old venue. Resetting lastCameraTarget and the
        // selector lets the next pass reselect from scratch; new collections replace the old ones
        // before the reload.
        if (clearVenues) {
            if (this.currentVenue != null) {
                this.exitVenue();
            }
            this.lastCameraTarget = null;
            this.venueSelector.reset();
            this.venues = new ArrayList<>();
            this.venueStates = new HashMap<>();
        }
        this.loadVenues(callback);
    }

    @Override
    public void removeDirection() {
        setDirection(null);
    }

    @Override
    public void removeMarker(@NonNull Marker marker) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.markers.remove(marker);
        if (marker.getMapboxMarker() != null) {
            try {
                mapboxMap.removeMarker(marker.getMapboxMarker());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void removeMarkers() {
        if (mapView.isDestroyed()) {
            return;
        }
        for (Marker marker : this.markers) {
            if (marker.getMapboxMarker() != null) {
                this.mapboxMap.removeMarker(marker.getMapboxMarker());
            }
        }
        this.markers.clear();
    }

    @Override
    public void removePromotedPlace(@NonNull Place place) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(place.getVenueId());
        venueState.deselectPlace(place);
        if (venueState == this.currentVenue) {
            this.updateVenueLayers(this.currentVenue);
        }
    }

    @Override
    public void removePromotedPlaces(@NonNull List<Place> places) {
        if (mapView.isDestroyed()) {
            return;
        }
        Map<VenueState, List<Place>> venuePlaces = new HashMap<>();
        for (Place place : places) {
            VenueState venueState = this.venueStates.get(place.getVenueId());
            if (venueState == null) {
                continue;
            }
            List<Place> venuePlaceList = venuePlaces.get(venueState);
            if (venuePlaceList == null) {
                venuePlaceList = new ArrayList<>();
                venuePlaces.put(venueState, venuePlaceList);
            }
            venuePlaceList.add(place);
        }
        Set<Map.Entry<VenueState, List<Place>>> entries = venuePlaces.entrySet();
        for (Map.Entry<VenueState, List<Place>> entry : entries) {
            VenueState venueState = entry.getKey();
            List<Place> placeList = entry.getValue();
            venueState.deselectPlaces(placeList);
        }
        if (this.currentVenue != null) {
            this.updateVenueLayers(this.currentVenue);
        }
    }

    @Override
    public void removePromotedPlacesForVenue(@NonNull Venue venue) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            venueState.clearSelectedPlaces();
        }
        if (this.currentVenue != null) {
            this.updateVenueLayers(this.currentVenue);
        }
    }

    @Override
    public void setBottomPadding(int bottomPadding) {
        this.uiSettings.bottomPadding = bottomPadding;
        updatePadding();
    }

    @Override
    public void setDirection(@Nullable Direction direction) {
        if (mapView.isDestroyed()) {
            return;
        }
        DirectionOptions options = new DirectionOptions.Builder()
                .centerOnStart(true)
                .setToStartingFloor(true)
                .displayEndMarker(true)
                .endMarkerIcon(defaultIcon)
                .build();
        this.setDirection(direction, options);
    }

    @Override
    public void setDirection(@Nullable Direction direction, @NonNull DirectionOptions options) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.directionController.setDirection(direction, options);
    }

    @Override
    public void setFloor(@Nullable Double floor) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.setFollowUserMode(0);
        this.setFloorInternal(floor);
    }

    @Override
    public void setFloorForVenue(@NonNull Double floor, @NonNull Venue venue) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            if (venueState == this.currentVenue) {
                setFloorInternal(floor);
            } else {
                venueState.setActiveFloor(floor);
            }
        }
    }

    @Override
    public void setFollowUserMode(int followUserMode) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.followUserMode = followUserMode;
        if (this.getUserPosition() != null) {
            CameraPosition.Builder cameraPositionBuilder = null;
            if (this.followUserMode == 1) {
                // Example: a zoom of 16 is raised to 18, and a zoom of 19.5 is kept.
                double zoom = this.mapboxMap.getCameraPosition().zoom < 18 ? 18 : this.mapboxMap.getCameraPosition().zoom;
                cameraPositionBuilder = new CameraPosition.Builder()
                        .target(new LatLng(this.getUserPosition().getLatitude(), this.getUserPosition().getLongitude()))
                        .zoom(zoom);
            }
            if (this.followUserMode == 2) {
                double zoom = this.mapboxMap.getCameraPosition().zoom < 18 ? 18 : this.mapboxMap.getCameraPosition().zoom;
                cameraPositionBuilder = new CameraPosition.Builder()
                        .target(new LatLng(this.getUserPosition().getLatitude(), this.getUserPosition().getLongitude()))
                        .zoom(zoom);
                if (this.getUserHeading() != null) {
                    cameraPositionBuilder.bearing(this.getUserHeading());
                }
            }

            if (cameraPositionBuilder != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build());
                // The update is resolved against the current map; when that gives null, the camera
                // is left where it is.
                CameraPosition position =  cameraUpdate.getCameraPosition(this.mapboxMap);
                if (position != null) {
                    this.mapboxMap.setCameraPosition(position);
                    this.scheduleRefresh();
                }
            }
            // Only following modes pull the floor to the user's floor; mode 0 leaves the shown
            // floor alone.
            if (followUserMode != 0
                    && this.getUserPosition().getFloor() != null && !this.getUserPosition().getFloor().equals(this.getFloor())) {
                this.setFloorInternal(this.getUserPosition().getFloor());
            }
        }
        // Mode 0 is black, modes 1 and 2 use mainColor, and mode 2 also switches to the explore
        // icon.
        if (uiSettings.isShowUserPositionControl()) {
            if (followUserMode == 0) {
                followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
                followUserModeButton.setColorFilter(Color.BLACK);
            }
            if (followUserMode == 1) {
                followUserModeButton.setImageResource(R.drawable.ic_my_location_black_24dp);
                followUserModeButton.setColorFilter(Color.parseColor(mainColor));
            }
            if (followUserMode == 2) {
                followUserModeButton.setImageResource(R.drawable.ic_explore_black_24dp);
                followUserModeButton.setColorFilter(Color.parseColor(mainColor));
            }
        }
        for (PellatroPlugin.OnFollowUserModeChange listener : followUserModeListeners) {
            listener.followUserModeChange(followUserMode);
        }
    }

    @Override
    public void setIgnoreIsClickable(boolean ignoreIsClickable) {
        this.ignoreIsClickable = ignoreIsClickable;
    }

    @Override
    public void setLanguageForVenue(@NonNull String language, @NonNull Venue venue) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            if (venueState == this.currentVenue) {
                this.currentVenue.setLanguage(language);
                this.notifyVenueUpdate(this.currentVenue);
            } else {
                venueState.setLanguage(language);
            }
        }
    }

    @Override
    public void setLeftPadding(int leftPadding) {
        this.uiSettings.leftPadding = leftPadding;
        updatePadding();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void setLocationProvider(@NonNull IndoorLocationProvider locationProvider) {
        locationService = new IndoorLocationTracker(mapView.getContext());
        locationService.addListener(this);
        locationService.setProvider(locationProvider);

        directionController.setLocationTracker(locationService);

        locationService.start();
    }

    @Override
    public void setMapboxMarkerClickListener(@NonNull MapboxMap.OnMarkerClickListener markerClickListener) {
        this.markerClickListener = markerClickListener;
    }

    @Override
    public void setMapboxPolygonClickListener(@NonNull MapboxMap.OnPolygonClickListener polygonClickListener) {
        this.polygonClickListener = polygonClickListener;
    }

    @Override
    public void setMapboxPolylineClickListener(@NonNull MapboxMap.OnPolylineClickListener polylineClickListener) {
        this.polylineClickListener = polylineClickListener;
    }

    @Override
    public void setOnDidLoadListener(@NonNull OnDidLoadListener didLoadListener) {
        this.didLoadListener = didLoadListener;
    }

    @Override
    public void setPlaceStyle(@NonNull Place placeToSet, @Nullable Style style) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(placeToSet.getVenueId());
        if (venueState == null) {
            return;
        }
        Place place = null;
        for (Place candidate : venueState.getAllPlaces()) {
            if (candidate.getId().equals(placeToSet.getId())) {
                place = candidate;
                break;
            }
        }
        if (place == null) { return; }
        if (style == null) {
            place.setCustomStyle(null);
        } else {
            boolean loadIcon = true;
            // Any loaded icon with the same URL means no fetch is needed.
            for (IconImage loadedIcon : loadedIconImages) {
                if (loadedIcon.getUrl().equals(style.getMarkerUrl())) {
                    loadIcon = false;
                }
            }

            if (loadIcon && style.getMarkerUrl() != null) {
                Api.getImage(style.getMarkerUrl(), new ApiCallback<IconImage>() {
                    @Override
                    public void onSuccess(@Nullable IconImage iconImage) {
                        decodeIconImage(iconImage);
                    }

                    @Override
                    public void onFailure(@Nullable Throwable throwable) {
                    }
                });
                place.setCustomStyle(style);
                if (place.getFloor() != null && !place.getFloor().equals(this.getFloor())) {
                    return;
                }
            } else {
                place.setCustomStyle(style);
                if (place.getFloor() != null && !place.getFloor().equals(this.getFloor())) {
                    return;
                }
            }
        }
        postFillSourcesUpdate(venueState);
        postPlaceSourcesUpdate(venueState);
    }

    @Override
    public void setPreferredLanguage(@NonNull String language) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.preferredLanguage = language;
        if (this.hasActiveVenue()) {
            this.notifyVenueUpdate(this.currentVenue);
            this.refreshVenues();
        }
    }

    @Override
    public void setRightPadding(int rightPadding) {
        this.uiSettings.rightPadding = rightPadding;
        updatePadding();
    }

    @Override
    public void setTopPadding(int topPadding) {
        this.uiSettings.topPadding = topPadding;
        updatePadding();
    }

    @Override
    public void setUniverse(@NonNull Universe universe) {
        if (mapView.isDestroyed()) {
            return;
        }
        if (currentVenue != null && currentVenue.hasUniverse(universe)) {
            setUniverseForVenue(universe, this.currentVenue.getVenue());
        } else {
            pendingUniverse = universe;
        }
    }

    @Override
    public void setUniverseForVenue(@NonNull Universe universe, @NonNull Venue venue) {
        if (mapView.isDestroyed()) {
            return;
        }
        VenueState venueState = this.venueStates.get(venue.getId());
        if (venueState != null) {
            int universeIndex = venueState.getLoadedUniverses().indexOf(universe);

            if (universeIndex != -1) {
                this.applyUniverse(universe, venueState);
            } else {
                loadVenueContent(venueState, universe, loadedVenueState -> applyUniverseToVenue(universe, loadedVenueState));
            }
        } else {
            pendingUniverse = universe;
        }
    }

    @Override
    public void startNavigation(@Nullable Direction direction, @NonNull DirectionOptions options, @NonNull OnNavigationUpdateListener listener) {
        if (mapView.isDestroyed()) {
            return;
        }
        this.directionController.startNavigation(direction, options, listener);
    }

    @Override
    public void stopNavigation() {
        if (mapView.isDestroyed()) {
            return;
        }
        this.directionController.stopNavigation();
    }
}
