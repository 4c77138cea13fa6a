/*
 * Keeps venue markers, place symbols, place fills and extra map layers in sync with data handed in
 * by callers. The constructor creates the fixed sources and layers through MapLayerFactory. The
 * update methods hand data to an AsyncLayerBuilder and get back a LayerSet.LayerResult. Results
 * for symbols and for whole layer sets are posted to the main looper and applied there.
 * transitionLayers swaps one LayerSet for the next: it removes and adds layers by id and fades
 * raster layers in and out with a 300 ms animator. currentLayers holds the set now on the map and
 * serves as the previous set for the next transition.
 */
package io.pellatro.mapwizeformapbox.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.FillExtrusionLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import io.pellatro.mapwizeformapbox.api.ConnectorPlace;
import io.pellatro.mapwizeformapbox.api.Layer;
import io.pellatro.mapwizeformapbox.api.Place;
import io.pellatro.mapwizeformapbox.api.Venue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class PlaceLayerController {
    private MapView mapView;
    private MapboxMap mapboxMap;

    private GeoJsonSource venueSource;
    private GeoJsonSource placeSymbolSource;
    private GeoJsonSource placeFillSource;
    /**
     * Null before the first transition and after a clear, which makes the next transition add
     * every layer of the new set.
     */
    private LayerSet currentLayers;
    /**
     * Only one animator exists at a time; a new transition ends the running one first.
     */
    private ValueAnimator opacityAnimator;
    private AsyncLayerBuilder layerBuilder;

    /**
     * The factory calls run in this order because each later layer is placed relative to one
     * created before it.
     */
    @MainThread
    PlaceLayerController(@NonNull MapView mapView, @NonNull MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        this.layerBuilder = new AsyncLayerBuilder(mapView.getContext());

        venueSource = MapLayerFactory.createVenueSource(mapboxMap);
        MapLayerFactory.createVenueLayer(mapboxMap);
        placeSymbolSource = MapLayerFactory.createPlaceSymbolSource(mapboxMap);
        MapLayerFactory.createPlaceSymbolLayer(mapboxMap);
        placeFillSource = MapLayerFactory.createPlaceFillSource(mapboxMap);
        MapLayerFactory.createPlaceFillLayer(mapboxMap);
        MapLayerFactory.createPlaceStrokeLayer(mapboxMap);
    }

    /**
     * Runs directly from the builder callback without posting to the main looper, and replaces
     * only the fill polygons.
     */
    private void updatePlaceFillSource(LayerSet.LayerResult result) {
        if (mapView.isDestroyed()) {
            return;
        }
        placeFillSource.setGeoJson(result.getLayerSet().fillGeoJson);
    }

    @MainThread
    private void transitionLayers(@Nullable LayerSet previous, @Nullable LayerSet next) {
        if (mapView.isDestroyed()) {
            return;
        }

        // Stop current animator if any
        if (opacityAnimator != null && opacityAnimator.isRunning()) {
            // Ending puts the previous transition's rasters at their final opacity and fires
            // onAnimationEnd, so its faded-out rasters and sources are removed before this one
            // starts.
            opacityAnimator.end();
        }

        // Ids found in both sets are left on the map
        List<String> commonIds = LayerSet.commonIds(previous, next);
        // Rasters leaving the map are not removed here; the animator fades them to 0 and its end
        // listener removes them and their sources.
        List<RasterLayer> animatedOutRasterLayers = new ArrayList<>();
        List<RasterSource> rasterSourcesToBeRemoved = new ArrayList<>();
        List<RasterLayer> animatedInRasterLayers = new ArrayList<>();

        // Non-raster layers and GeoJSON sources missing from next are removed at once, with no
        // fade. When next is null, nothing is kept.
        if (previous != null) {
            for (RasterLayer layer : previous.rasterLayers) {
                if (next == null || commonIds.indexOf(layer.getId()) == -1) {
                    animatedOutRasterLayers.add(layer);
                }
            }
            for (RasterSource source : previous.rasterSources) {
                if (next == null || commonIds.indexOf(source.getId()) == -1) {
                    rasterSourcesToBeRemoved.add(source);
                }
            }
            for (FillLayer layer : previous.fillLayers) {
                if (next == null || commonIds.indexOf(layer.getId()) == -1) {
                    mapboxMap.getStyle().removeLayer(layer.getId());
                }
            }
            for (FillExtrusionLayer layer : previous.fillExtrusionLayers) {
                if (next == null || commonIds.indexOf(layer.getId()) == -1) {
                    mapboxMap.getStyle().removeLayer(layer.getId());
                }
            }
            for (LineLayer layer : previous.lineLayers) {
                if (next == null || commonIds.indexOf(layer.getId()) == -1) {
                    mapboxMap.getStyle().removeLayer(layer.getId());
                }
            }
            for (GeoJsonSource source : previous.geoJsonSources) {
                if (next == null || commonIds.indexOf(source.getId()) == -1) {
                    mapboxMap.getStyle().removeSource(source.getId());
                }
            }
        }

        if (next != null) {
            // Update symbols and fill
            placeSymbolSource.setGeoJson(next.symbolGeoJson);
            placeFillSource.setGeoJson(next.fillGeoJson);

            // Add raster sources and layers (will be animated)
            for (RasterSource source : next.rasterSources) {
                // When previous is null every source is added without a check. Otherwise only ids
                // not yet in the style are added, so shared sources stay in place.
                if (previous == null || mapboxMap.getStyle().getSource(source.getId()) == null) {
                    mapboxMap.getStyle().addSource(source);
                }
            }

            // New raster layers start fully transparent, below the venue layer, and are faded up
            // by the animator; rasters already on the map keep their opacity.
            for (RasterLayer layer : next.rasterLayers) {
                if (previous == null || mapboxMap.getStyle().getLayer(layer.getId()) == null) {
                    animatedInRasterLayers.add(layer);
                    layer.setProperties(PropertyFactory.rasterOpacity(0f));
                    mapboxMap.getStyle().addLayerBelow(layer, "venue-layer");
                }
            }

            // Other layers
            for (GeoJsonSource source : next.geoJsonSources) {
                if (previous == null || mapboxMap.getStyle().getSource(source.getId()) == null) {
                    mapboxMap.getStyle().addSource(source);
                }
            }
            for (FillLayer layer : next.fillLayers) {
                if (previous == null || mapboxMap.getStyle().getLayer(layer.getId()) == null) {
                    mapboxMap.getStyle().addLayerBelow(layer, "venue-layer");
                }
            }
            for (LineLayer layer : next.lineLayers) {
                if (previous == null || mapboxMap.getStyle().getLayer(layer.getId()) == null) {
                    mapboxMap.getStyle().addLayerBelow(layer, "venue-layer");
                }
            }
            // Extrusions go just under the place symbol layer, so place icons and labels draw over
            // them.
            for (FillExtrusionLayer layer : next.fillExtrusionLayers) {
                if (previous == null || mapboxMap.getStyle().getLayer(layer.getId()) == null) {
                    mapboxMap.getStyle().addLayerBelow(layer, "place-symbol-layer");
                }
            }
        } else {
            // An empty FeatureCollection clears both sources while keeping the sources and their
            // layers in the style.
            placeSymbolSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
            placeFillSource.setGeoJson("{\"type\":\"FeatureCollection\", \"features\":[]}");
        }

        // The animated value runs from 0 to 1 over 300 ms. At 0.25, incoming rasters have opacity
        // 0.25 and outgoing ones 0.75.
        opacityAnimator = ValueAnimator.ofFloat(0f, 1f);
        opacityAnimator.setDuration(300);
        opacityAnimator.addUpdateListener(valueAnimator -> PlaceLayerController.updateOpacity(animatedInRasterLayers, animatedOutRasterLayers, valueAnimator));
        // Layers are removed before their raster sources, since a source cannot be removed while a
        // layer still reads it.
        opacityAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                for (RasterLayer layer : animatedOutRasterLayers) {
                    mapboxMap.getStyle().removeLayer(layer.getId());
                }

                for (RasterSource source : rasterSourcesToBeRemoved) {
                    mapboxMap.getStyle().removeSource(source.getId());
                }
            }
        });
        opacityAnimator.start();

        // Set right away, not at animation end, so a transition started mid-fade treats next as
        // the previous set.
        currentLayers = next;
    }

    /**
     * Incoming layers get the animated value and outgoing layers its complement, so the two always
     * add up to 1.
     */
    private static void updateOpacity(List<RasterLayer> layersIn, List<RasterLayer> layersOut, ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();
        float oppositeValue = 1 - value;
        for (RasterLayer layer : layersIn) {
            layer.setProperties(PropertyFactory.rasterOpacity(value));
        }
        for (RasterLayer layer : layersOut) {
            layer.setProperties(PropertyFactory.rasterOpacity(oppositeValue));
        }
    }

    /**
     * Moving to a null set removes every layer from currentLayers and empties the symbol and fill
     * sources.
     */
    private void clearLayers() {
        transitionLayers(currentLayers, null);
    }

    /**
     * Posted to the main looper because the builder's callback may run on another thread, and map
     * style changes are made there.
     */
    private void schedulePlaceSymbolSourceUpdate(LayerSet.LayerResult result) {
        new Handler(Looper.getMainLooper()).post(() -> applyPlaceSymbolSource(result));
    }

    private void applyPlaceSymbolSource(LayerSet.LayerResult result) {
        // The view may be destroyed between the build and this posted call, so the map is left
        // alone in that case.
        if (mapView.isDestroyed()) {
            return;
        }
        placeSymbolSource.setGeoJson(result.getLayerSet().symbolGeoJson);
    }

    private void scheduleLayersUpdate(LayerSet.LayerResult result) {
        new Handler(Looper.getMainLooper()).post(() -> applyLayers(result));
    }

    /**
     * Runs on the main looper after scheduleLayersUpdate; transitions from whatever set is current
     * at run time, not at request time.
     */
    private void applyLayers(LayerSet.LayerResult result) {
        if (mapView.isDestroyed()) {
            return;
        }
        transitionLayers(currentLayers, result.getLayerSet());
    }

    /**
     * Even when called on the main thread, the clear is posted, so it runs after updates already
     * queued on the main looper.
     */
    @MainThread
    void scheduleClear() {
        new Handler(Looper.getMainLooper()).post(this::clearLayers);
    }

    @MainThread
    void setVenueData(@NonNull List<Venue> venues, @Nullable Venue selectedVenue, @NonNull String locale) {
        if (mapView.isDestroyed()) {
            return;
        }
        // On a JSON error the stack trace is printed and the venue source keeps its previous data.
        try {
            venueSource.setGeoJson(GeoJsonBuilder.venuesToGeoJson(venues, selectedVenue, locale));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes an empty layer list so the build only produces place symbols; only the symbol source
     * is replaced, and raster and other layers stay unchanged.
     */
    @MainThread
    void updatePlaceSources(@NonNull List<Place> places, @NonNull List<ConnectorPlace> connectorPlaces, @NonNull String locale) {
        layerBuilder.buildLayers(
                new ArrayList<>(),
                places,
                connectorPlaces,
                locale,
                this::schedulePlaceSymbolSourceUpdate
        );
    }

    /**
     * The full path: the result goes through transitionLayers, which swaps layers, symbols and
     * fills together.
     */
    void updatePlaceLayers(@NonNull List<Layer> layers, @NonNull List<Place> places, @NonNull List<ConnectorPlace> connectorPlaces, @NonNull String locale) {
        layerBuilder.buildLayers(
                layers,
                places,
                connectorPlaces,
                locale,
                this::scheduleLayersUpdate
        );
    }

    /**
     * Like updatePlaceSources, it builds with no layers, but only the fill GeoJSON is applied.
     */
    @MainThread
    void updateFillSources(@NonNull List<Place> places, @NonNull List<ConnectorPlace> connectorPlaces, @NonNull String locale) {
        layerBuilder.buildLayers(
                new ArrayList<>(),
                places,
                connectorPlaces,
                locale,
                this::updatePlaceFillSource
        );
    }
}
