/*
 * Makes a venue-universe pair available offline and removes it again. A download first clears any
 * old data, then starts three tasks: a Mapbox offline region for the map's current style, the
 * venue content with its tile layers, and the places. Each task raises a shared counter once when
 * it ends, and the downloadFailed field records any failure. The task that brings the counter to
 * three tells the caller, and on failure removes the pair's data first. The other public methods
 * read from or delete what the VenueDatabase holds.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineManager {

    public interface DownloadTaskListener {
        void onSuccess();
        void onProgress(int progress);
        void onFailure(Exception exception);
    }

    private MapboxMap mapboxMap;
    private Context context;
    private VenueDatabase cache;
    /**
     * Any failing task of the current download sets this, and it is read when the counter reaches
     * three. Each downloadData call resets it.
     */
    private boolean downloadFailed;

    public OfflineManager(Context context, MapboxMap mapboxMap) {
        this.context = context;
        this.mapboxMap = mapboxMap;
        cache = VenueDatabase.getInstance();
        cache.open(context);
    }

    private void createWorldRegion(DownloadTaskListener listener) {
        com.mapbox.mapboxsdk.offline.OfflineManager manager = com.mapbox.mapboxsdk.offline.OfflineManager.getInstance(context);
        // Corners at the poles and at longitude ±180, so the region spans the whole globe.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(-90, -180))
                .include(new LatLng(90, 180))
                .build();
        // Min and max zoom are both 0, so only the zoom-0 tiles of the current style are stored,
        // at the screen's pixel density.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(mapboxMap.getStyle().getUrl(), bounds, 0, 0, context.getResources().getDisplayMetrics().density);
        // If building the metadata throws, metaData stays null and the region is still created.
        byte[] metaData = null;
        try {
            JSONObject jsonMetaData = new JSONObject();
            jsonMetaData.put("region_name", "world");
            metaData = jsonMetaData.toString().getBytes(Charset.defaultCharset());
        } catch (Exception exception) {
        }

        // Only the first outcome (limit exceeded, error or completion) reaches the listener. Later
        // ones are dropped.
        AtomicBoolean reported = new AtomicBoolean(false);
        manager.createOfflineRegion(definition, metaData, new com.mapbox.mapboxsdk.offline.OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
                // STATE_ACTIVE starts the tile download.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        if (!reported.getAndSet(true)) {
                            listener.onFailure(new Exception("Limit exceeded"));
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        if(!reported.getAndSet(true)) {
                            listener.onFailure(new Exception(error.getMessage()));
                        }
                    }

                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        // Status updates that are not complete are ignored, so region progress
                        // never reaches the listener.
                        if(status.isComplete() && !reported.getAndSet(true)) {
                            listener.onSuccess();
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Reached when region creation itself fails; this report does not go through the
                // reported flag.
                listener.onFailure(new Exception(error));
            }
        });
    }

    /**
     * Every layer counts toward completion. Non-tile layers count at once, and "Tiles" layers
     * count when their download finishes. The listener is told once, when every layer has counted;
     * an empty layer list is a success at once.
     */
    private void downloadTiles(Venue venue, Universe universe, DownloadTaskListener listener) {
        // For each layer
        List<Layer> layers = cache.getLayers(venue.getId(), universe.getId());
        // Layers are read from the database, so this relies on the venue content having been saved
        // first, as downloadData does just before calling it.
        AtomicInteger completed = new AtomicInteger(0);
        if (layers.isEmpty()) {
            listener.onSuccess();
        }
        for(Layer layer : layers) {
            // The match is exact and case-sensitive; every other type needs no download.
            if(layer.getType().equals("Tiles")) {
                String styleUrl = layer.getStyleUrl();
                LayerDownloader.downloadAndExtract(this.context, styleUrl, new LayerDownloader.DownloadCallback() {
                    @Override
                    public void onSuccess(String folderPath) {
                        String newTilesUrl = "file://" + folderPath + "{z}/{x}/{y}.png";
                        cache.updateLayerTilesUrl(venue.getId(), universe.getId(), layer.getId(), newTilesUrl);
                        int completedValue = completed.incrementAndGet();
                        // Progress is a whole-number share of all layers, not just tile layers:
                        // the second of three gives 200 / 3 = 66. Only successful tile downloads
                        // report progress.
                        listener.onProgress((completedValue * 100) / layers.size());
                        if (completedValue == layers.size()) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        // A failed layer is counted and fails the whole download, which the
                        // outer listener checks when all three tasks are done.
                        downloadFailed = true;
                        // An error from a layer that does not finish last is not passed on here.
                        // If a later layer ends last, onSuccess is called and only downloadFailed
                        // carries the failure.
                        if (completed.incrementAndGet() == layers.size()) {
                            listener.onFailure(exception);
                        }
                    }
                });
            } else {
                // Non-tile layers count at once, so a list of only non-tile layers reports success
                // during this loop.
                if(completed.incrementAndGet() == layers.size()) {
                    listener.onSuccess();
                }
            }
        }
    }


    /**
     * The listener gets onProgress(0) first. The final report comes from whichever of the three
     * tasks ends third.
     */
    public void downloadData(@NonNull Venue venue, @NonNull Universe universe, @NonNull DownloadTaskListener listener) {
        // Remove data if exists
        removeData(venue, universe);
        this.downloadFailed = false;
        // Counts the region, content-plus-tiles and places tasks; each raises it once when it
        // ends.
        AtomicInteger completed = new AtomicInteger(0);
        listener.onProgress(0);

        // Create a region covering the whole world
        createWorldRegion(new DownloadTaskListener() {
            @Override
            public void onSuccess() {
                // Example: the region succeeds (1), places fail and set downloadFailed (2), then
                // content and tiles succeed (3). That third arrival sees the flag, removes the
                // data and reports failure.
                if(completed.incrementAndGet() == 3) {
                    if (downloadFailed) {
                        removeData(venue, universe);
                        listener.onFailure(new Exception("Something went wrong"));
                    } else {
                        listener.onSuccess();
                    }
                }
            }

            // Region progress is dropped, so the caller's percentages come from tile layers alone.
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFailure(Exception exception) {
                // The flag is set before the increment, so whichever task ends third sees it.
                downloadFailed = true;
                if(completed.incrementAndGet() == 3) {
                    removeData(venue, universe);
                    listener.onFailure(exception);
                }
            }
        });


        // Fetch venue content for specified universe
        Api.getVenueContent(venue.getId(), universe.getId(), true, new PagedApiCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject object) {
                try{
                    // Without authorizeOffline, nothing is saved or downloaded for this content
                    // and the whole download fails.
                    if(object.optBoolean("authorizeOffline", false)) {
                        // Saving is skipped once another task has failed; the task that ends third
                        // then removes the pair's data.
                        if (!downloadFailed) {
                            // Save data and download tiles
                            cache.saveVenueContent(object, true);
                        }
                        // This task counts only when downloadTiles reports back, so the tile
                        // downloads are part of the content task.
                        downloadTiles(venue, universe, new DownloadTaskListener() {
                            @Override
                            public void onSuccess() {
                                if (completed.incrementAndGet() == 3) {
                                    if (downloadFailed) {
                                        removeData(venue, universe);
                                        listener.onFailure(new Exception("Something went wrong"));
                                    } else {
                                        listener.onSuccess();
                                    }
                                }
                            }

                            @Override
                            public void onProgress(int progress) {
                                listener.onProgress(progress);
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                downloadFailed = true;
                                if (completed.incrementAndGet() == 3) {
                                    removeData(venue, universe);
                                    listener.onFailure(exception);
                                }
                            }
                        });
                    } else {
                        // Not authorized
                        downloadFailed = true;
                        if (completed.incrementAndGet() == 3) {
                            removeData(venue, universe);
                            listener.onFailure(new Exception("Venue unauthorized to be downloaded"));
                        }
                    }
                } catch (JSONException e) {
                    // Reached when saving the content throws; it counts as a failed task.
                    downloadFailed = true;
                    if (completed.incrementAndGet() == 3) {
                        removeData(venue, universe);
                        listener.onFailure(e);
                    }
                }
            }


            @Override
            public void onError(@Nullable Throwable throwable) {
                downloadFailed = true;
                if (completed.incrementAndGet() == 3) {
                    removeData(venue, universe);
                    listener.onFailure(new Exception(throwable.getMessage()));
                }
            }
        });

        // Fetch all places
        Api.getVenueContentPlaces(venue.getId(), universe.getId(), true, new PagedApiCallback() {

            @Override
            public void onSuccess(@Nullable Object result) {
                handleFinalPlaces((JSONArray)result);
            }

            // Places are saved page by page as they arrive, independent of the content task.
            // Writing stops once any task has failed, but pages already written stay until
            // removeData runs.
            public void handleFinalPlaces(@Nullable JSONArray result) {
                if(!downloadFailed) {
                    // Save places in database
                    cache.insertPlaces(venue.getId(), universe.getId(), result);
                }

                // Places count as one task, raised only on the final page and never on partial
                // ones.
                if (completed.incrementAndGet() == 3) {
                    if (downloadFailed) {
                        removeData(venue, universe);
                        listener.onFailure(new Exception("Something went wrong"));
                    } else {
                        listener.onSuccess();
                    }
                }
            }

            public void handlePartialPlaces(@Nullable JSONArray result) {
                if(!downloadFailed) {
                    // Save places in database
                    cache.insertPlaces(venue.getId(), universe.getId(), result);
                }
            }

            @Override
            public void onPartial(@Nullable Object result) {
                handlePartialPlaces((JSONArray)result);
            }

            @Override
            public void onError(@Nullable Throwable throwable) {
                downloadFailed = true;
                if (completed.incrementAndGet() == 3) {
                    removeData(venue, universe);
                    listener.onFailure(new Exception("Something went wrong"));
                }
            }
        });
    }

    @NonNull
    public List<Universe> getOfflineUniversesForVenue(Venue venue) {
        return cache.getUniversesForVenue(venue);
    }

    @NonNull
    public List<Venue> getOfflineVenues() {
        return cache.getDownloadedVenues();
    }

    public boolean isVenueUniverseOffline(@NonNull Venue venue, @NonNull Universe universe) {
        return cache.isVenueUniverseDownloaded(venue.getId(), universe.getId());
    }

    /**
     * Layers are read before the content is deleted because the layer ids passed to deleteLayer
     * come from that stored content.
     */
    public void removeData(@NonNull Venue venue, @NonNull Universe universe) {
        List<Layer> layers = cache.getLayers(venue.getId(), universe.getId());
        for (Layer layer : layers) {
            LayerDownloader.deleteLayer(context, layer.getId());
        }
        cache.deleteVenueContent(venue.getId(), universe.getId());
    }
}
