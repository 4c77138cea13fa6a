/*
 * Serves venue lists and venue content, reading the shared VenueDatabase where it can and the
 * network otherwise. Content for a venue-universe pair that is already downloaded is read from the
 * database on a single background thread. Otherwise the content is fetched, then its places page
 * by page. Both are either stored in the database and read back, or kept in memory and parsed,
 * depending on the content's authorizeCache flag and the account's cache setting. Venue lists get
 * two answers per call: the database as it stands, then the database after the fetched venues are
 * inserted.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;
import android.support.annotation.Nullable;

import io.pellatro.mapwizeformapbox.AccountManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataSource {
    private ExecutorService executor;
    /**
     * Shared singleton; the constructor opens it, so every method here relies on that call having
     * run.
     */
    private VenueDatabase cache = VenueDatabase.getInstance();

    public MapDataSource(Context context) {
        cache.open(context);
        // A single thread, so database reads submitted here run one at a time, in submission
        // order.
        executor = Executors.newSingleThreadExecutor();
    }

    private void loadOfflineResponse(ApiFilter filter, MapDataSourceCallback callback) {
        List<Venue> result = cache.filterVenues(filter);
        callback.onOfflineResponse(result);
    }

    private void loadOnlineResponse(MapDataSourceCallback callback, String venueId, String universeId) {
        VenueContent venueContent = cache.getVenueContent(venueId, universeId);
        callback.onOnlineResponse(venueContent);
    }

    public void getContent(String venueId, String universeId, MapDataSourceCallback<VenueContent> callback){

        // A downloaded pair never touches the network, and its result arrives through
        // onOnlineResponse, not onOfflineResponse.
        if(cache.isVenueUniverseDownloaded(venueId, universeId)){
            executor.submit(() -> loadOnlineResponse(callback, venueId, universeId));
        } else {
            // Holders let the anonymous callbacks share the content object and the gathered
            // places, since they can only capture effectively final locals. Both are used only on
            // the non-caching path.
            AtomicReference<JSONObject> contentJson = new AtomicReference<>();
            AtomicReference<JSONArray> places = new AtomicReference<>(new JSONArray());
            Api.getVenueContent(venueId, universeId, false, new PagedApiCallback<JSONObject>() {
                @Override
                public void onSuccess(@Nullable JSONObject object) {
                    try {
                        // When both checks pass, the content goes to the database and contentJson
                        // stays null. The places handlers repeat the same test on the same object,
                        // so every step of one call takes the same path.
                        if(object.optBoolean("authorizeCache", false) && AccountManager.getInstance().isCacheEnabled()){
                            cache.saveVenueContent(object, false);
                        } else {
                            contentJson.set(object);
                        }
                    } catch (JSONException exception){
                        // No return follows onFailure, so the places fetch below still starts.
                        callback.onFailure(exception);
                    }

                    // Places are requested only after the content has arrived, so object is always
                    // set when the handlers below run.
                    Api.getVenueContentPlaces(venueId, universeId, false, new PagedApiCallback() {
                        @Override
                        public void onSuccess(@Nullable Object result) {
                            handleFinalPlaces((JSONArray)result);
                        }

                        // Each partial page is either inserted into the database or appended to
                        // the in-memory array. Null entries from optJSONObject are skipped.
                        public void handlePartialPlaces(@Nullable JSONArray result) {
                            if (object.optBoolean("authorizeCache", false) && AccountManager.getInstance().isCacheEnabled()) {
                                cache.insertPlaces(venueId, universeId, result);
                            } else {
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject place = result.optJSONObject(i);
                                    if (place != null) {
                                        places.get().put(place);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onPartial(@Nullable Object result) {
                            handlePartialPlaces((JSONArray)result);
                        }

                        @Override
                        public void onError(@Nullable Throwable throwable) {
                            callback.onFailure(new Exception(throwable));
                        }

                        public void handleFinalPlaces(@Nullable JSONArray result) {
                            // The final batch, like the partial ones, is written to the database
                            // only on the caching path.
                            if (object.optBoolean("authorizeCache", false) && AccountManager.getInstance().isCacheEnabled()) {
                                cache.insertPlaces(venueId, universeId, result);
                                // On the caching path the answer is read back from the database
                                // after the last page is stored, not built from the JSON in hand.
                                VenueContent venueContent = cache.getVenueContent(venueId, universeId);
                                callback.onOnlineResponse(venueContent);
                            } else {
                                try {
                                    for (int i = 0; i < result.length(); i++) {
                                        JSONObject place = result.optJSONObject(i);
                                        if (place != null) {
                                            places.get().put(place);
                                        }
                                    }
                                    // The kept content is parsed together with every earlier page
                                    // plus this last one. On a JSONException the stack trace is
                                    // printed and no callback method is called.
                                    VenueContent venueContent = PellatroJsonParser.parseVenueContent(contentJson.get(), places.get());
                                    callback.onOnlineResponse(venueContent);
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }

                            }
                        }
                    });
                }

                @Override
                public void onError(@Nullable Throwable throwable) {
                    callback.onFailure(new Exception(throwable));
                }
            });
        }
    }

    /**
     * The offline read is queued on the executor while the fetch runs. Nothing in this method
     * fixes which of the two responses comes first.
     */
    public void getVenues(ApiFilter filter, MapDataSourceCallback<List<Venue>> callback) {
        executor.submit(() -> loadOfflineResponse(filter, callback));
        Api.fetchVenues(filter, new PagedApiCallback<JSONArray>() {
            @Override
            public void onSuccess(@Nullable JSONArray venuesJson) {
                // The online answer is also taken from the database after insertion, so the same
                // filter shapes both answers.
                cache.insertVenues(venuesJson);
                List<Venue> venues = cache.filterVenues(filter);
                callback.onOnlineResponse(venues);
            }

            @Override
            public void onError(@Nullable Throwable throwable) {
                callback.onFailure(new Exception(throwable));
            }
        });

    }

}
