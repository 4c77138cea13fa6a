/*
 * Holds the display state of one venue: per-universe places, layers and floor lists stored by
 * loadUniverse, plus the active universe, floor, language and place selection. Floor lists come
 * from layer floors and are kept highest first, and the active floor defaults to the lowest
 * non-negative floor of the active universe. Readers such as getActiveFloorLayers and
 * getVisiblePlaces look up the active universe's entries without null checks, so that universe
 * must be loaded before they run. updateVisibleFloors intersects the camera region with layer
 * geometry and notifies the FloorListener only when the resulting floor list differs.
 */
package io.pellatro.mapwizeformapbox.map;

import android.os.Build;
import android.support.annotation.NonNull;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

import io.pellatro.mapwizeformapbox.api.ConnectorPlace;
import io.pellatro.mapwizeformapbox.api.Layer;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Universe;
import io.pellatro.mapwizeformapbox.api.Venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

class VenueState {
    /**
     * Keyed by universe id, as are the layer and floor maps below.
     */
    private Map<String, List<Place>> placesByUniverse;
    private Map<String, List<Layer>> layersByUniverse;
    /**
     * Each list holds distinct floors in descending order, as built by computeFloors.
     */
    private Map<String, List<Double>> floorsByUniverse;
    private List<Place> selectedPlaces;
    private List<ConnectorPlace> connectorPlaces;
    private Map<String, Place> placesById;
    private Universe activeUniverse;
    private List<Universe> loadedUniverses;
    private String activeLanguage;
    private Venue venue;
    private Double activeFloor;
    /**
     * Highest floor first; replaced wholesale by updateVisibleFloors or setVisibleFloors.
     */
    private List<Double> visibleFloors;
    private FloorListener floorListener;

    interface FloorListener {
        void onVisibleFloorsChanged(@NonNull VenueState venueState, @NonNull List<Double> floors);
    }

    VenueState(Venue venue) {
        this.venue = venue;

        placesByUniverse = new HashMap<>();
        layersByUniverse = new HashMap<>();
        floorsByUniverse = new HashMap<>();
        selectedPlaces = new ArrayList<>();
        connectorPlaces = new ArrayList<>();
        placesById = new HashMap<>();
        activeUniverse = venue.getDefaultUniverse();
        loadedUniverses = new ArrayList<>();
        activeLanguage = null;
        visibleFloors = new ArrayList<>();
    }

    void setActiveUniverse(Universe universe) {
        activeUniverse = universe;
    }

    void loadUniverse(Universe universe, List<Place> places, List<Layer> layers, List<ConnectorPlace> connectorPlaces) {
        this.placesByUniverse.put(universe.getId(), places);
        this.layersByUniverse.put(universe.getId(), layers);
        // The floor list is derived from this call's layers only, so reloading a universe id
        // overwrites its places, layers and floors together.
        this.floorsByUniverse.put(universe.getId(), computeFloors(layers));
        for (Place place : places) {
            placesById.put(place.getId(), place);
        }

        // Connector places are not kept per universe: each load replaces the whole list with the
        // latest call's argument.
        this.connectorPlaces = connectorPlaces;

        loadedUniverses.add(universe);

        // The default floor is chosen only once, by the first load that can resolve one;
        // findDefaultFloor reads the active universe, so loading some other universe leaves
        // activeFloor null and the choice is retried on later loads or by getActiveFloor.
        if (activeFloor == null) {
            this.activeFloor = findDefaultFloor();
        }
    }

    /**
     * Collects the distinct floors of the layers, highest floor first.
     */
    private List<Double> computeFloors(List<Layer> layers) {
        SortedSet<Double> floorSet = new TreeSet<>();
        List<Double> floors = new ArrayList<>();
        for (Layer layer : layers) {
            if (layer.getFloor() != null) {
                floorSet.add(layer.getFloor());
            }
        }
        for (Double floor : floorSet) {
            // The TreeSet iterates in ascending order, and inserting each floor at index 0
            // reverses it; for example {-1, 0, 2} becomes [2, 0, -1].
            floors.add(0, floor);
        }
        return floors;
    }

    void indexPlace(Place place) {
        // Appends the place to each of its universes' lists, creating a list when that universe
        // has none yet; placesById is not updated here and no duplicate check is made.
        for (Universe universe : place.getUniverses()) {
            List<Place> places = this.placesByUniverse.get(universe.getId());
            if (places == null) {
                places = new ArrayList<>();
                this.placesByUniverse.put(universe.getId(), places);
            }
            places.add(place);
        }
    }

    void setLanguage(String language) {
        // A null or unsupported language never matches, so the venue's default language is used
        // instead.
        for (String supportedLang : venue.getSupportedLanguages()) {
            if (supportedLang.equals(language)) {
                this.activeLanguage = language;
                return;
            }
        }
        this.activeLanguage = venue.getDefaultLanguage();
    }

    void setActiveFloor(Double floor) {
        // Compared with the floor getActiveFloor gives, the default one while none is set.
        if (Objects.equals(getActiveFloor(), floor)) {
            return;
        }
        // Requires the active universe to be loaded; a floor absent from its list is ignored, and
        // no FloorListener call is made either way.
        List<Double> activeVenueFloors = floorsByUniverse.get(activeUniverse.getId());
        if (activeVenueFloors.indexOf(floor) == -1) {
            return;
        }
        this.activeFloor = floor;
    }

    protected Double getActiveFloor() {
        if (activeFloor == null) {
            activeFloor = findDefaultFloor();
        }
        return activeFloor;
    }

    /**
     * Returns the lowest non-negative floor, or the lowest floor if all floors are negative.
     */
    private Double findDefaultFloor() {
        List<Double> activeVenueFloors = floorsByUniverse.get(activeUniverse.getId());
        if (activeVenueFloors != null && activeVenueFloors.size() > 0) {
            // The list is descending, so the walk starts at the lowest floor and moves upward; i
            // counts positions from the end. With [2, 1, 0, -1] it reads -1, then 0 at i = 2 and
            // returns 0. With [-1, -2] it reads -2, then -1, then i = 3 exceeds the size and it
            // returns -2.
            int index = activeVenueFloors.size() - 1;
            Double floor = activeVenueFloors.get(index);
            int i = 2;
            while (floor < 0) {
                if (i > activeVenueFloors.size()) {
                    return activeVenueFloors.get(activeVenueFloors.size() - 1);
                }
                floor = activeVenueFloors.get(activeVenueFloors.size() - i);
                i += 1;
            }
            return floor;
        }
        return null;
    }

    void setFloorListener(FloorListener listener) {
        this.floorListener = listener;
    }

    void selectPlace(Place place) {
        // No duplicate check, so the same place can be selected twice; remove in deselectPlace
        // drops one occurrence per call.
        selectedPlaces.add(place);
    }

    void deselectPlace(Place place) {
        selectedPlaces.remove(place);
    }

    void selectPlaces(List<Place> places) {
        for (Place place : places) {
            selectPlace(place);
        }
    }

    void deselectPlaces(List<Place> places) {
        for (Place place : places) {
            deselectPlace(place);
        }
    }

    void clearSelectedPlaces() {
        selectedPlaces.clear();
    }

    protected List<Layer> getActiveFloorLayers() {
        List<Layer> activeVenueLayers = layersByUniverse.get(this.activeUniverse.getId());
        // Keeps only Tiles layers with a non-empty URL template and GeoJSON layers on the
        // activeFloor field; layers without a floor are served by getLayersWithoutFloor instead.
        List<Layer> layers = new ArrayList<>();
        for (Layer layer : activeVenueLayers) {
            if (layer.getFloor() == null) {
                continue;
            }
            if (layer.getFloor().equals(this.activeFloor)) {
                if (layer.getType().equals("Tiles") && layer.getTilesUrlTemplate() != null && layer.getTilesUrlTemplate().length() > 0) {
                    layers.add(layer);
                }
                if (layer.getType().equals("GeoJSON")) {
                    layers.add(layer);
                }
            }
        }
        // List.sort needs API 24, so on older devices the layers keep the order they were stored
        // in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layers.sort((layer1, layer2) -> compareLayersByOrder(layer1, layer2));
        }
        return layers;
    }

    private static int compareLayersByOrder(Layer layer1, Layer layer2) {
        return (layer1.getOrder().compareTo(layer2.getOrder()));
    }

    List<Layer> getLayersWithoutFloor() {
        List<Layer> activeVenueLayers = layersByUniverse.get(this.activeUniverse.getId());
        List<Layer> layers = new ArrayList<>();
        for (Layer layer : activeVenueLayers) {
            if (layer.getFloor() == null) {
                layers.add(layer);
            }
        }
        return layers;
    }

    /**
     * Returns the visible places of the active floor sorted by order, with the selected places put in front.
     */
    protected List<Place> getVisiblePlaces() {
        List<Place> activeVenuePlaces = placesByUniverse.get(this.activeUniverse.getId());
        List<Place> places = new ArrayList<>();
        // Places with no floor pass on every floor; selected places are skipped here so the second
        // loop can put them in front without duplicates.
        for (Place place : activeVenuePlaces) {
            if (place.getFloor() != null && !place.getFloor().equals(activeFloor)) {
                continue;
            }
            if (selectedPlaces.indexOf(place) < 0 && place.getVisible()) {
                places.add(place);
            }
        }

        Collections.sort(places, (p1, p2) -> comparePlacesByOrder(p1, p2));
        // Each selected place is inserted at index 0, so the most recently selected one ends
        // first; these bypass the getVisible check but must belong to the active universe and
        // match the floor.
        for (Place place : selectedPlaces) {
            if (place.getUniverses().indexOf(activeUniverse) > -1 && (place.getFloor() == null || place.getFloor().equals(activeFloor))) {
                if (selectedPlaces.indexOf(place) > -1) {
                    places.add(0, place);
                }
            }
        }
        return places;
    }

    private static int comparePlacesByOrder(Place p1, Place p2) {
        // Orders ascending by the integer part of getOrder.
        return (p1.getOrder().intValue() - p2.getOrder().intValue());
    }

    List<Double> getVisibleFloors() {
        return visibleFloors;
    }

    void setVisibleFloors(List<Double> visibleFloors) {
        this.visibleFloors = visibleFloors;
    }

    List<Place> getAllPlaces() {
        List<Place> places = new ArrayList<>();

        // A place indexed into several universes appears once per universe in the result.
        Set<String> keys = placesByUniverse.keySet();
        for (String key : keys) {
            places.addAll(placesByUniverse.get(key));
        }

        return places;
    }

    List<ConnectorPlace> getConnectorPlaces() {
        return connectorPlaces;
    }

    /**
     * Returns the connector places on the active floor or without a floor.
     */
    List<ConnectorPlace> getActiveConnectorPlaces() {
        List<ConnectorPlace> activeConnectorPlaces = new ArrayList<>();
        for (ConnectorPlace connectorPlace : connectorPlaces) {
            if (connectorPlace.getFloor() != null) {
                if (!connectorPlace.getFloor().equals(activeFloor)) {
                    continue;
                }
            }
            activeConnectorPlaces.add(connectorPlace);
        }
        return activeConnectorPlaces;
    }

    /**
     * Checks the venue's declared universes by id, whether or not they have been loaded.
     */
    boolean hasUniverse(Universe universe) {
        for (Universe existingUniverse : venue.getUniverses()) {
            if (universe.getId().equals(existingUniverse.getId())) {
                return true;
            }
        }
        return false;
    }

    void updateVisibleFloors(VisibleRegion region) {
        List<Double> activeVenueFloors = floorsByUniverse.get(activeUniverse.getId());
        SortedSet<Double> visibleFloors = new TreeSet<>();

        // Returns with the previous visibleFloors unchanged when the active universe has no floor
        // list yet.
        if (activeVenueFloors == null) {
            return;
        }

        // A floor counts as visible when any one of its layers' geometry intersects the region;
        // the TreeSet removes repeats when several layers match.
        for (Double floor : activeVenueFloors) {
            for (Layer layer : layersByUniverse.get(activeUniverse.getId())) {
                if (layer.getFloor() == null) {
                    continue;
                }
                if (layer.getFloor().equals(floor)) {
                    if (regionIntersects(region, layer.getGeometry())) {
                        visibleFloors.add(floor);
                    }
                }

            }
        }

        List<Double> orderedVisibleFloors = new ArrayList<>();
        for (Double floor : visibleFloors) {
            orderedVisibleFloors.add(0, floor);
        }

        boolean visibleFloorChanged = false;
        // Compares element by element so that only a real change in the descending list triggers
        // the listener; for example [1, 0] to [2, 1, 0] differs by size and fires.
        if (this.visibleFloors.size() != orderedVisibleFloors.size()) {
            visibleFloorChanged = true;
        } else {
            for (int i = 0; i < this.visibleFloors.size(); i++) {
                if (!this.visibleFloors.get(i).equals(orderedVisibleFloors.get(i))) {
                    visibleFloorChanged = true;
                }
            }
        }

        if (visibleFloorChanged) {
            this.visibleFloors = orderedVisibleFloors;
            if (floorListener != null) {
                floorListener.onVisibleFloorsChanged(this, this.visibleFloors);
            }
        }
    }

    private boolean regionIntersects(VisibleRegion region, Polygon polygon) {
        // The four camera corners are taken in nearLeft, farLeft, farRight, nearRight order so
        // consecutive points trace the quadrilateral's edges.
        double[][] regionPolygon = new double[4][2];
        regionPolygon[0][0] = region.nearLeft.getLongitude();
        regionPolygon[0][1] = region.nearLeft.getLatitude();
        regionPolygon[1][0] = region.farLeft.getLongitude();
        regionPolygon[1][1] = region.farLeft.getLatitude();
        regionPolygon[2][0] = region.farRight.getLongitude();
        regionPolygon[2][1] = region.farRight.getLatitude();
        regionPolygon[3][0] = region.nearRight.getLongitude();
        regionPolygon[3][1] = region.nearRight.getLatitude();

        // Only the first ring of the polygon, its outer boundary, is converted; holes are not
        // passed on.
        double[][] polygonArray = new double[polygon.coordinates().get(0).size()][2];
        int i = 0;
        for (Point point : polygon.coordinates().get(0)) {
            polygonArray[i][0] = point.longitude();
            polygonArray[i][1] = point.latitude();
            i++;
        }

        // Both shapes are passed as [longitude, latitude] rows, matching the Point coordinate
        // order used above.
        return MarkerIconFactory.polygonsIntersect(polygonArray, regionPolygon);
    }

    protected Venue getVenue() {
        return venue;
    }

    Universe getActiveUniverse() {
        return this.activeUniverse;
    }

    Map<String, Place> getPlacesById() {
        return placesById;
    }

    List<Universe> getLoadedUniverses() {
        return loadedUniverses;
    }

    String getLanguage() {
        return activeLanguage;
    }

    @Override
    public String toString() {
        return "VenueState{" +
                ", loadedUniverses=" + loadedUniverses +
                ", activeFloor=" + activeFloor +
                ", activeUniverse=" + activeUniverse +
                '}';
    }
}
