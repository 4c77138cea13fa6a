/*
 * Wraps the server's REST API for the SDK. Each public method builds a URL from the scheme, host
 * and API path that the static block reads once from AccountManager, adds the api_key current at
 * call time, and enqueues the request on one shared OkHttpClient whose cookie jar is persisted.
 * Replies reach the caller's callback from background threads, through ParsingCallback or
 * ApiCallbackAdapter paired with a PellatroJsonParser method; failed argument checks and JSON
 * serialization errors are reported before the method returns. Many getters also read a cached
 * answer from VenueDatabase first and arm a 500 ms Timer: a server answer that comes before the
 * timer is delivered, at the timer a cached hit or a held-back failure is delivered if nothing has
 * been, and any later server answer is then dropped. Alias and name lookups reuse the filtered
 * list calls and keep the first element, and the place-paging methods follow the server's next
 * links page by page.
 */
package io.pellatro.mapwizeformapbox.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import io.pellatro.mapwizeformapbox.AccountManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Do all HTTP request
 */
public final class Api {
    /**
     * Content type used for every JSON POST body here (distances, directions, parse-url, search);
     * the charset parameter tells the server the body text is UTF-8.
     */
    private static final MediaType mediaTypeJson = MediaType.parse("application/json; charset=utf-8");

    /**
     * Queried once in the static block for the application and the server address, and again on
     * every request for the API key. A key change therefore takes effect on the next call, while a
     * change of host or path does not.
     */
    private static final AccountManager accountManager;
    /**
     * A single client serves every call, so all requests share OkHttp's connection pool and the
     * same cookie jar; cookies set by any response are sent on later requests, image downloads
     * included.
     */
    private static final OkHttpClient httpClient;
    /**
     * Scheme, host and API path are copied at class load and never read again. serverApiPath is
     * concatenated directly before resource names such as "venues", so it must be empty or end
     * with a slash; for example "v1/" + "venues" gives the two segments v1 and venues.
     */
    private static final String serverScheme;
    private static final String serverHost;
    private static final String serverApiPath;
    /**
     * Local store read synchronously by the getters that use the 500 ms cache fallback and by
     * getDirection's offline route finder; signout clears its venue cache.
     */
    private static final VenueDatabase localStore;

    static {
        // Everything in this block runs once, at the first use of Api. If any step throws, the JVM
        // wraps the IllegalStateException in an ExceptionInInitializerError, and every later use
        // of the class fails with NoClassDefFoundError, so AccountManager must be configured
        // before anything touches Api.
        try {
            accountManager = AccountManager.getInstance();

            // Create an ok http client with cookie store
            PersistentCookieJar cookieJar =
                    new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(accountManager.getApplication()));
            // SharedPrefsCookiePersistor writes cookies to the application's SharedPreferences and
            // SetCookieCache keeps them in memory, so stored cookies survive an app restart.
            httpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();
            serverScheme = accountManager.getServerScheme();
            serverHost = accountManager.getServerHost();
            serverApiPath = accountManager.getServerApiPath();

            // The store is opened here, before any request method can run, because the
            // cache-backed getters read it synchronously on the caller's thread.
            localStore = VenueDatabase.getInstance();
            localStore.open(accountManager.getApplication());
        } catch (Exception e) {
            // The caught exception is not chained as the cause, so any failure inside the block,
            // opening the database included, surfaces with this same message.
            throw new IllegalStateException("Api is called before AccountManager is configured");
        }
    }

    /**
     * No instances are made; every member is static and shares the state set up by the static
     * block.
     */
    private Api() {
    }

    /**
     * Lists venues without the cache fallback used by getVenues. The optional filter appends its
     * own query parameters after api_key, and ApiCallbackAdapter turns the reply into a JSONArray
     * with PellatroJsonParser.toJsonArray before calling the paged callback.
     */
    static void fetchVenues(@Nullable ApiFilter filter, final PagedApiCallback<JSONArray> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues")
                .addQueryParameter("api_key", accountManager.getApiKey());

        // A null filter sends only api_key, which asks for the unfiltered collection.
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ApiCallbackAdapter<>(callback, PellatroJsonParser::toJsonArray));
    }

    /**
     * Fetch a page of place list json data,
     * if there is another page available ("next" is not null) then call for another page
     * @param url Complete url of the page
     * @param callback called with each intermediate page and with the last page
     */
    static void fetchPlacesFromUrl(String url, final PagedApiCallback<JSONArray> callback) {
        // Handles one page. It receives the whole page object rather than the array because it
        // needs both the "places" array and the "next" link.
        PagedApiCallback<JSONObject> partialApiCallback= new PagedApiCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject jsonObject) {
                try {
                    // On Android, optString turns a JSON null into the text "null", so that
                    // string, not a Java null, marks the last page.
                    String apiUrlNext = jsonObject.optString("next");

                    // Only the last page produces onSuccess. Pages are not merged, so a caller
                    // that wants every place must keep what arrives through onPartial. Example:
                    // three pages give onPartial(p1), onPartial(p2), then onSuccess(p3).
                    if (apiUrlNext == null || apiUrlNext.equals("null")) {
                        callback.onSuccess(jsonObject.getJSONArray("places"));
                    }
                    else {
                        // An intermediate page is delivered first, then the next URL is requested
                        // exactly as the server gave it, without adding api_key. Each step is a
                        // fresh asynchronous call, so paging does not grow the stack.
                        callback.onPartial(jsonObject.getJSONArray("places"));
                        fetchPlacesFromUrl(apiUrlNext, callback);
                    }

                } catch (JSONException e) {
                    // A page without a "places" array ends here: the exception is printed, and
                    // neither onSuccess nor onError reaches the caller for that request.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable Throwable throwable) {
                // An error on any page stops the paging and is reported once through onError;
                // pages already passed to onPartial stay delivered.
                callback.onError(throwable);
            }
        };

        Request request = new Request.Builder()
                .url(url)
                .build();
        // toJsonObject is used rather than toJsonArray because each page is an object wrapping
        // places and next.
        httpClient.newCall(request).enqueue(new ApiCallbackAdapter<>(partialApiCallback, PellatroJsonParser::toJsonObject));
    }

    /**
     * Fetches the content of a venue for a universe
     * @param venueId : string
     * @param universeId : string
     * @param offline : boolean : sent as the offline query parameter
     * @param callback : called with the content json
     */
    static void getVenueContent(@NonNull final String venueId, @NonNull final String universeId, boolean offline, @NonNull final PagedApiCallback<JSONObject> callback) {
        // offline is sent as the literal "true" or "false" from String.valueOf. universeId goes in
        // the query while venueId is a path segment, so addPathSegments would split a venueId
        // containing a slash into several segments.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "content/venues/" + venueId)
                .addQueryParameter("api_key", accountManager.getApiKey())
                .addQueryParameter("universeId", universeId)
                .addQueryParameter("offline", String.valueOf(offline));
        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ApiCallbackAdapter<>(callback, PellatroJsonParser::toJsonObject));
    }

    static void getVenueContentPlaces(@NonNull final String venueId, @NonNull final String universeId, boolean offline, @NonNull final PagedApiCallback<JSONArray> callback) {
        // Same page handler as in fetchPlacesFromUrl. This method differs only in how the first
        // page is addressed; every following page goes through fetchPlacesFromUrl with the
        // server's next URL.
        PagedApiCallback<JSONObject> partialApiCallback = new PagedApiCallback<JSONObject>() {
            @Override
            public void onSuccess(@Nullable JSONObject jsonObject) {
                try {
                    String apiUrlNext = jsonObject.optString("next");

                    if (apiUrlNext == null || apiUrlNext.equals("null")) {
                        callback.onSuccess(jsonObject.getJSONArray("places"));
                    }
                    else {
                        callback.onPartial(jsonObject.getJSONArray("places"));
                        fetchPlacesFromUrl(apiUrlNext, callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@Nullable Throwable throwable) {
                callback.onError(throwable);
            }
        };

        // The first page is content/venues/{venueId}/places with api_key, universeId and offline.
        // Later pages carry only the parameters the server puts inside its next links.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "content/venues/" + venueId + "/places")
                .addQueryParameter("api_key", accountManager.getApiKey())
                .addQueryParameter("universeId", universeId)
                .addQueryParameter("offline", String.valueOf(offline));

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();
        httpClient.newCall(request).enqueue(new ApiCallbackAdapter<>(partialApiCallback, PellatroJsonParser::toJsonObject));
    }

    /**
     * Result of a signin request; the response content is not checked
     * @param httpResultJson : httpResult to a signing request, the response can be whatever the server gives
     * @return Always true
     */
    private static Boolean signinResult(String httpResultJson) throws JSONException {
        return true;
    }

    /**
     * The body is ignored and the parsed value is always true, so the callback's outcome rests on
     * ParsingCallback alone.
     */
    private static Boolean signoutResult(String httpResultJson) throws JSONException {
        return true;
    }

    /**
     * Used by getAccess; the body is ignored, so onSuccess always carries true.
     */
    private static Boolean accessResult(String httpResultJson) throws JSONException {
        return true;
    }


    /**
     * Exposes the shared client so other components can send requests with the same cookie jar and
     * connection pool. The client has no interceptor, so requests built elsewhere do not get
     * api_key added.
     */
    @NonNull
    public static OkHttpClient getPellatroOkHttpClient() {
        return httpClient;
    }

    /**
     * The key travels as a path segment under auth/token/ at the host root, without serverApiPath
     * and without an api_key query. Any cookies in the reply are stored by the shared persistent
     * jar, and addPathSegments would split a key containing a slash into several segments.
     */
    public static void signin(String apiKey, ApiCallback<Boolean> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments("auth/token/" + apiKey);

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, Api::signinResult));
    }

    public static void signout(ApiCallback<Boolean> callback) {
        // The venue cache is cleared before the request is sent, so it is emptied whether or not
        // the server call succeeds.
        localStore.clearVenueCache();

        // The trailing slash becomes an empty last segment in addPathSegments, so the URL ends in
        // /auth/signout/; this path also sits at the host root, outside serverApiPath.
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments("auth/signout/");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, Api::signoutResult));
    }

    /**
     * Resolves through getPlaceLists with alias and venue filters and keeps only the first match.
     * An empty list becomes a 404 PellatroApiError. Because getPlaceLists may answer from the
     * cache, the match can come from the local store.
     */
    public static void getPlaceListWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull final ApiCallback<PlaceList> callback) {
        // An empty alias fails synchronously, on the caller's thread, before any cache lookup or
        // request.
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        // Filters on the alias plus the venue id, so the same alias used in another venue is not
        // matched.
        ApiFilter filter = new ApiFilter.Builder()
                .alias(alias)
                .venueId(venue.getId())
                .build();

        getPlaceLists(filter, new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(@Nullable List<PlaceList> result) {
                // Only index 0 is kept. When several lists share the alias, which one comes first
                // depends on the order returned by the server or by localStore.filterPlaceLists.
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    // An empty result becomes a PellatroApiError carrying HTTP 404, so callers can
                    // test the status code for not found.
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Same flow as getPlaceListWithAlias with a name filter. getPlaceLists never delivers an empty
     * cached list, so an empty result, and with it the 404 error, can only come from the server's
     * reply.
     */
    public static void getPlaceListWithName(@NonNull String name, @NonNull Venue venue, @NonNull final ApiCallback<PlaceList> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(name)
                .venueId(venue.getId())
                .build();

        getPlaceLists(filter, new ApiCallback<List<PlaceList>>() {
            @Override
            public void onSuccess(@Nullable List<PlaceList> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    public static void getPlaceList(@NonNull String placeListId, @NonNull final ApiCallback<PlaceList> callback) {
        if (placeListId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        // State shared by the Timer thread and the OkHttp callback thread: callbackDone records
        // that the caller has been answered, timerFired that the 500 ms window is over, and
        // errorRef holds a network failure held back during the window.
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        // Read synchronously on the caller's thread before the request is sent, so this snapshot
        // is what the timer offers even if the store changes later; null means no cached copy.
        final PlaceList cachedPlaceList = localStore.getPlaceList(placeListId);
        // A new Timer per call runs one check after 500 ms. Example: with a cached list and a
        // server reply at 800 ms, the cached PlaceList goes out at 500 ms and the reply is
        // dropped. With a reply at 200 ms, the reply is delivered and the timer finds callbackDone
        // set and does nothing.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedPlaceList != null) {
                        callback.onSuccess(cachedPlaceList);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        // With neither a cached copy nor an error yet, the task returns without
                        // marking done, so the network result still reaches the caller whenever it
                        // arrives.
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "placeLists/" + placeListId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();



        // Sits between ParsingCallback and the caller so that the server answer obeys the timer
        // rules; ParsingCallback calls it once parsePlaceListText has produced a result or failed.
        ApiCallback<PlaceList> forwardingCallback = new ApiCallback<PlaceList>() {

            public void deliver(@Nullable PlaceList placeList) {
                // A server success that arrives after the cache has answered is dropped.
                // callbackDone is set in both cases, so a timer run after an early success stays
                // silent.
                if (!callbackDone.get()) {
                    callback.onSuccess(placeList);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable  PlaceList placeList) {
                deliver(placeList);
            }

            // A failure inside the 500 ms window is only stored, so the cache can still answer
            // instead. After the window, a failure is passed on at once unless the cache has
            // already answered.
            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        // The parser's result or error enters forwardingCallback, which decides whether the caller
        // sees it.
        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePlaceListText));
    }

    /**
     * List version of the cache fallback. localStore.filterPlaceLists applies the same ApiFilter
     * locally, and a null or empty cached list counts as a miss, so an empty local result never
     * beats the server.
     */
    public static void getPlaceLists(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<PlaceList>> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<PlaceList> cachedPlaceLists = localStore.filterPlaceLists(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    // Both null and size 0 count as a miss; the caller then waits for the server
                    // or gets the stored error.
                    if (cachedPlaceLists != null && cachedPlaceLists.size() > 0) {
                        callback.onSuccess(cachedPlaceLists);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "placeLists")
                .addQueryParameter("api_key", accountManager.getApiKey());

        // The same filter object drives both the local lookup above and these query parameters,
        // which follow api_key.
        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<PlaceList>> forwardingCallback = new ApiCallback<List<PlaceList>>() {

            public void deliver(@Nullable List<PlaceList> placeLists) {
                if (!callbackDone.get()) {
                    callback.onSuccess(placeLists);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<PlaceList> placeLists) {
                deliver(placeLists);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                // When the cache has already answered, the failure only lands in errorRef, and
                // nothing reads errorRef after that.
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePlaceLists));
    }

    /**
     * Resolves through getPlaces and keeps only the first match; an empty list becomes a 404
     * PellatroApiError. The match may come from the cache.
     */
    public static void getPlaceWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull final ApiCallback<Place> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(alias)
                .venueId(venue.getId())
                .build();

        getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                // Only the first place is returned. It may be the cached copy delivered at 500 ms,
                // which can differ from what the server would have sent.
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Name-based twin of getPlaceWithAlias. Both go through getPlaces, so they share its 500 ms
     * cache fallback and its first-match rule.
     */
    public static void getPlaceWithName(@NonNull String name, @NonNull Venue venue, @NonNull final ApiCallback<Place> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(name)
                .venueId(venue.getId())
                .build();

        getPlaces(filter, new ApiCallback<List<Place>>() {
            @Override
            public void onSuccess(@Nullable List<Place> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Same cache fallback as getPlaceList, keyed by place id: localStore.getPlace supplies the
     * fallback and parsePlace reads the server reply.
     */
    public static void getPlace(@NonNull String placeId, @NonNull final ApiCallback<Place> callback) {
        if (placeId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final Place cachedPlace = localStore.getPlace(placeId);
        Timer timer = new Timer();
        // A single cached Place counts as a hit whenever it is non-null; there is no emptiness
        // test as in the list getters.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedPlace != null) {
                        callback.onSuccess(cachedPlace);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "places/" + placeId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<Place> forwardingCallback = new ApiCallback<Place>() {

            public void deliver(@Nullable Place place) {
                if (!callbackDone.get()) {
                    callback.onSuccess(place);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable Place place) {
                deliver(place);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                // A failure while the timer has not yet fired is parked in errorRef and reported
                // at 500 ms, but only if no cached place exists.
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePlace));
    }

    /**
     * The list source for getPlaceWithAlias and getPlaceWithName: cached places come from
     * localStore.filterPlaces with the same filter, server places from parsePlaces.
     */
    public static void getPlaces(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<Place>> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<Place> cachedPlaces = localStore.filterPlaces(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    // Example: the filter matches two cached places and the server takes one
                    // second. The two cached places are delivered at 500 ms and the server list is
                    // discarded.
                    if (cachedPlaces != null && cachedPlaces.size() > 0) {
                        callback.onSuccess(cachedPlaces);
                    } else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    } else {
                        // On a cache miss with no error yet, the timer ends silently and the
                        // caller depends entirely on the network callback.
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "places")
                .addQueryParameter("api_key", accountManager.getApiKey());

        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<Place>> forwardingCallback = new ApiCallback<List<Place>>() {

            public void deliver(@Nullable List<Place> places) {
                if (!callbackDone.get()) {
                    callback.onSuccess(places);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<Place> places) {
                deliver(places);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                } else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePlaces));
    }

    /**
     * Layers have no local cache: getLayers goes straight to the server, so this lookup waits only
     * on the network, and an empty reply becomes the 404 error.
     */
    public static void getLayerWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull final ApiCallback<Layer> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(alias)
                .venueId(venue.getId())
                .build();

        getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(@Nullable List<Layer> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Name variant of getLayerWithAlias, with the same first-match and 404 rules.
     */
    public static void getLayerWithName(@NonNull String name, @NonNull Venue venue, @NonNull final ApiCallback<Layer> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(name)
                .venueId(venue.getId())
                .build();

        getLayers(filter, new ApiCallback<List<Layer>>() {
            @Override
            public void onSuccess(@Nullable List<Layer> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Fetches one layer by id directly from the server, with no cache or timer; ParsingCallback
     * and parseLayer decide between onSuccess and onFailure.
     */
    public static void getLayer(@NonNull String layerId, @NonNull final ApiCallback<Layer> callback) {
        if (layerId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "layers/" + layerId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseLayer));
    }

    /**
     * Plain filtered request with no cache and no timer; the parsed server list is passed to the
     * caller as is.
     */
    public static void getLayers(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<Layer>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "layers")
                .addQueryParameter("api_key", accountManager.getApiKey());

        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseLayers));
    }

    /**
     * Fetches venues/{venueId}/mainFroms with the cache fallback. The cached list comes from
     * localStore.getMainFroms, and the reply is parsed as places.
     */
    public static void getMainFromsForVenue(@NonNull String venueId, @NonNull final ApiCallback<List<Place>> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<Place> cachedMainFroms = localStore.getMainFroms(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    // An empty cached list is a miss here too, so a venue with no stored main
                    // froms waits for the server.
                    if (cachedMainFroms != null && cachedMainFroms.size() > 0) {
                        callback.onSuccess(cachedMainFroms);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/mainFroms")
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<Place>> forwardingCallback = new ApiCallback<List<Place>>() {

            public void deliver(@Nullable List<Place> places) {
                if (!callbackDone.get()) {
                    callback.onSuccess(places);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<Place> places) {
                deliver(places);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePlaces));
    }

    /**
     * Same cache fallback for venues/{venueId}/mainSearches. Results are PellatroObjects parsed by
     * parsePellatroObjects, with localStore.getMainSearches as the fallback.
     */
    public static void getMainSearchesForVenue(@NonNull String venueId, @NonNull final ApiCallback<List<PellatroObject>> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<PellatroObject> cachedMainSearches = localStore.getMainSearches(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedMainSearches != null && cachedMainSearches.size() > 0) {
                        callback.onSuccess(cachedMainSearches);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/mainSearches")
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<PellatroObject>> forwardingCallback = new ApiCallback<List<PellatroObject>>() {

            public void deliver(@Nullable List<PellatroObject> pellatroObjects) {
                if (!callbackDone.get()) {
                    callback.onSuccess(pellatroObjects);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<PellatroObject> pellatroObjects) {
                deliver(pellatroObjects);
           }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parsePellatroObjects));
    }

    /**
     * Connector places, like layers, have no cache: this goes through getConnectorPlaces straight
     * to the server and keeps the first match.
     */
    public static void getConnectorPlaceWithAlias(@NonNull String alias, @NonNull Venue venue, @NonNull final ApiCallback<ConnectorPlace> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(alias)
                .venueId(venue.getId())
                .build();

        getConnectorPlaces(filter, new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(@Nullable List<ConnectorPlace> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Name variant of getConnectorPlaceWithAlias; an empty reply becomes the 404 error.
     */
    public static void getConnectorPlaceWithName(@NonNull String name, @NonNull Venue venue, @NonNull final ApiCallback<ConnectorPlace> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(name)
                .venueId(venue.getId())
                .build();

        getConnectorPlaces(filter, new ApiCallback<List<ConnectorPlace>>() {
            @Override
            public void onSuccess(@Nullable List<ConnectorPlace> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Direct fetch of connectorPlaces/{id}, with no cache and no timer.
     */
    public static void getConnectorPlace(@NonNull String connectorPlaceId, @NonNull final ApiCallback<ConnectorPlace> callback) {
        if (connectorPlaceId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "connectorPlaces/" + connectorPlaceId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseConnectorPlace));
    }

    /**
     * Filtered list of connector places; the filter's query parameters follow api_key, and the
     * reply is passed on without a cache fallback.
     */
    public static void getConnectorPlaces(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<ConnectorPlace>> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "connectorPlaces")
                .addQueryParameter("api_key", accountManager.getApiKey());

        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseConnectorPlaces));
    }

    /**
     * Lists a venue's universes with the cache fallback. expand=true is sent only in the server
     * request; the cached list is used as localStore.getAccessibleUniverses returns it.
     */
    public static void getAccessibleUniversesForVenue(@NonNull String venueId, @NonNull final ApiCallback<List<Universe>> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<Universe> cachedAccessibleUniverses = localStore.getAccessibleUniverses(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedAccessibleUniverses != null && cachedAccessibleUniverses.size() > 0) {
                        callback.onSuccess(cachedAccessibleUniverses);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId + "/universes")
                .addQueryParameter("api_key", accountManager.getApiKey())
                .addQueryParameter("expand", "true");

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<Universe>> forwardingCallback = new ApiCallback<List<Universe>>() {

            public void deliver(@Nullable List<Universe> universes) {
                if (!callbackDone.get()) {
                    callback.onSuccess(universes);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<Universe> universes) {
                deliver(universes);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseUniverses));
    }

    /**
     * Cache fallback keyed by universe id, with localStore.getUniverse as the fallback and
     * parseUniverse for the server reply.
     */
    public static void getUniverse(@NonNull String universeId, @NonNull final ApiCallback<Universe> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final Universe cachedUniverse = localStore.getUniverse(universeId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedUniverse != null) {
                        callback.onSuccess(cachedUniverse);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "universes/" + universeId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<Universe> forwardingCallback = new ApiCallback<Universe>() {

            public void deliver(@Nullable Universe universe) {
                if (!callbackDone.get()) {
                    callback.onSuccess(universe);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable Universe universe) {
                deliver(universe);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseUniverse));
    }

    /**
     * Filtered universe list with the cache fallback. localStore.filterUniverses receives the same
     * filter, and null or empty cached lists count as misses.
     */
    public static void getUniverses(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<Universe>> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<Universe> cachedUniverses = localStore.filterUniverses(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedUniverses != null && cachedUniverses.size() > 0) {
                        callback.onSuccess(cachedUniverses);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "universes")
                .addQueryParameter("api_key", accountManager.getApiKey());

        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<Universe>> forwardingCallback = new ApiCallback<List<Universe>>() {

            public void deliver(@Nullable List<Universe> universes) {
                if (!callbackDone.get()) {
                    callback.onSuccess(universes);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<Universe> universes) {
                deliver(universes);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseUniverses));
    }

    /**
     * Looks up a venue by alias alone, with no scope to narrow it. It goes through getVenues, so a
     * cached match can answer at 500 ms, and an empty server reply becomes the 404 error.
     */
    public static void getVenueWithAlias(@NonNull String alias, @NonNull final ApiCallback<Venue> callback) {
        if (alias.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Alias should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .alias(alias)
                .build();

        getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(@Nullable List<Venue> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Name twin of getVenueWithAlias, with the same cache fallback through getVenues.
     */
    public static void getVenueWithName(@NonNull String name, @NonNull final ApiCallback<Venue> callback) {
        if (name.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Name should not be empty"));
            return;
        }

        ApiFilter filter = new ApiFilter.Builder()
                .name(name)
                .build();

        getVenues(filter, new ApiCallback<List<Venue>>() {
            @Override
            public void onSuccess(@Nullable List<Venue> result) {
                if (result.size() > 0) {
                    callback.onSuccess(result.get(0));
                }
                else {
                    callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_NOT_FOUND, "Object not found"));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                callback.onFailure(throwable);
            }
        });
    }

    /**
     * Venue by id with the cache fallback. The timer here sets callbackDone inside each branch
     * instead of returning early, which gives the same outcome: nothing is marked done when there
     * is neither a cached venue nor an error.
     */
    public static void getVenue(@NonNull String venueId, @NonNull final ApiCallback<Venue> callback) {
        if (venueId.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Venue id should not be empty"));
            return;
        }

        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final Venue cachedVenue = localStore.getVenue(venueId);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedVenue != null) {
                        callback.onSuccess(cachedVenue);
                        callbackDone.set(true);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                        callbackDone.set(true);
                    }
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues/" + venueId)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<Venue> forwardingCallback = new ApiCallback<Venue>() {

            public void deliver(@Nullable Venue venue) {
                if (!callbackDone.get()) {
                    callback.onSuccess(venue);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable Venue venue) {
                deliver(venue);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseVenue));
    }

    /**
     * Filtered venue list with the cache fallback. Unlike fetchVenues, it parses the reply into
     * Venue objects through parseVenueList and may answer from localStore.filterVenues.
     */
    public static void getVenues(@Nullable ApiFilter filter, @NonNull final ApiCallback<List<Venue>> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        final List<Venue> cachedVenues = localStore.filterVenues(filter);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedVenues != null && cachedVenues.size() > 0) {
                        callback.onSuccess(cachedVenues);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "venues")
                .addQueryParameter("api_key", accountManager.getApiKey());

        if (filter != null) {
            filter.addQueryParameters(urlBuilder);
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        ApiCallback<List<Venue>> forwardingCallback = new ApiCallback<List<Venue>>() {

            public void deliver(@Nullable List<Venue> venues) {
                if (!callbackDone.get()) {
                    callback.onSuccess(venues);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<Venue> venues) {
                deliver(venues);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseVenueList));
    }

    /**
     * Fetches any absolute URL, not only the configured server, through the shared client, so
     * stored cookies go along. No api_key is added.
     */
    public static void getImage(@NonNull String imageUrl, @NonNull final ApiCallback<IconImage> callback) {
        Request request = new Request.Builder()
                .url(imageUrl)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.body() != null) {
                    InputStream inputStream = response.body().byteStream();
                    // decodeStream returns null when the bytes are not a decodable image, for
                    // instance an HTML error page; that case closes the body and fails with "Not
                    // an image".
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if (bitmap == null) {
                        response.body().close();
                        callback.onFailure(new Throwable("Not an image"));
                        return;
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bitmap is re-encoded as PNG whatever the source format was. PNG is
                    // lossless, so Android ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    // Keyed by the URL of the request that produced this response, which after an
                    // HTTP redirect can differ from imageUrl.
                    IconImage iconImage = new IconImage(response.request().url().toString(), byteArray);

                    // The image is already in memory as bytes, so closing the body after onSuccess
                    // only releases the connection's resources.
                    callback.onSuccess(iconImage);
                    response.body().close();
                }
                else {
                    callback.onFailure(new Throwable("Wrong url"));
                }
            }
        });
    }

    /**
     * Checks an access key at access/{accessKey}. accessResult ignores the body, so onSuccess
     * always carries true, and only the outcome ParsingCallback reports matters.
     */
    public static void getAccess(@NonNull String accessKey, @NonNull final ApiCallback<Boolean> callback) {
        if (accessKey.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Access key should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "access/" + accessKey)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, Api::accessResult));
    }

    /**
     * Sends one origin and all targets in a single JSON POST; extraFlag is kept on the request but
     * is not written into the body. There is no cache and no timer.
     */
    @SuppressLint("LambdaLast")
    public static void getDistances(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> tos, boolean accessible, boolean extraFlag, @NonNull final ApiCallback<DistanceResponse> callback) {
        // Every target is converted with toDirectionWrapper and sent together in one body
        // alongside the single origin.
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> toDirectionPoints = new ArrayList<>();
        for (DirectionPoint to : tos) {
            toDirectionPoints.add(to.toDirectionWrapper());
        }
        directionRequest.setTo(toDirectionPoints);
        directionRequest.setAccessible(accessible);
        directionRequest.setExtraFlag(extraFlag);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "distances")
                .addQueryParameter("api_key", accountManager.getApiKey());

        RequestBody body;
        try {
            // routeToJson can throw JSONException. The caller then gets a 400 PellatroApiError
            // synchronously and no request is sent; the direction overloads below handle it the
            // same way.
            body = RequestBody.create(mediaTypeJson, DirectionJson.routeToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();


        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseDistanceResponse));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull DirectionPoint to, boolean accessible, @NonNull final ApiCallback<Direction> callback) {
        // The only getDirection overload with the cache fallback: an offline route computed from
        // localStore competes with the server's route under the same 500 ms rules as the getters.
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        Direction tempDirection = null;
        try {
            // DirectionFinder computes the route synchronously on the caller's thread before the
            // request, so this call costs whatever the offline search costs. A JSONException from
            // it just means there is no cached route.
            tempDirection = new DirectionFinder(localStore).getDirection(from, to, accessible);
        } catch (JSONException ignored) {
        }

        // Copied into a final local because the TimerTask can capture only effectively final
        // variables, and tempDirection is assigned twice.
        final Direction cachedDirection = tempDirection;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                if (!callbackDone.get()) {
                    if (cachedDirection != null) {
                        callback.onSuccess(cachedDirection);
                    }
                    else if (errorRef.get() != null) {
                        callback.onFailure(errorRef.get());
                    }
                    else {
                        return;
                    }
                    callbackDone.set(true);
                }
            }
        }, 500);

        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> toList = new ArrayList<>();
        toList.add(to.toDirectionWrapper());
        directionRequest.setTo(toList);
        directionRequest.setAccessible(accessible);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", accountManager.getApiKey());

        RequestBody body;
        try {
            body = RequestBody.create(mediaTypeJson, DirectionJson.routeToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        // Same logic as the getters' wrappers: a server route that arrives before anything is
        // delivered goes out, while one that arrives after the offline route was delivered is
        // dropped.
        ApiCallback<Direction> forwardingCallback = new ApiCallback<Direction>() {

            public void deliver(@Nullable Direction direction) {
                if (!callbackDone.get()) {
                    callback.onSuccess(direction);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable Direction direction) {
                deliver(direction);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> to, boolean accessible, @NonNull final ApiCallback<Direction> callback) {
        // All destinations go in the to list of one request, with no cache, no timer and no
        // waypoints.
        DirectionRequest directionRequest = new DirectionRequest();

        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> toList = new ArrayList<>();
        for (DirectionPoint dp : to) {
            toList.add(dp.toDirectionWrapper());
        }
        directionRequest.setTo(toList);
        directionRequest.setAccessible(accessible);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", accountManager.getApiKey());

        RequestBody body;
        try {
            body = RequestBody.create(mediaTypeJson, DirectionJson.routeToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull DirectionPoint to, @Nullable List<? extends DirectionPoint> multiTo, boolean accessible, boolean waypointOptimize, @NonNull final ApiCallback<Direction> callback) {
        // to is the single destination, and multiTo, when not null, becomes the waypoints list.
        // With null no waypoints are set at all; waypointOptimize is set on the request either
        // way.
        DirectionRequest directionRequest = new DirectionRequest();
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> toDirectionPoints = new ArrayList<>();
        toDirectionPoints.add(to.toDirectionWrapper());
        directionRequest.setTo(toDirectionPoints);

        if (multiTo != null) {
            List<DirectionPointWrapper> waypoints = new ArrayList<>();
            for (DirectionPoint dp : multiTo) {
                waypoints.add(dp.toDirectionWrapper());
            }
            directionRequest.setWaypoints(waypoints);
        }

        directionRequest.setAccessible(accessible);
        directionRequest.setWaypointOptimize(waypointOptimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", accountManager.getApiKey());

        RequestBody body;
        try {
            body = RequestBody.create(mediaTypeJson, DirectionJson.routeToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseDirection));
    }

    @SuppressLint("LambdaLast")
    public static void getDirection(@NonNull DirectionPoint from, @NonNull List<? extends DirectionPoint> tos, @Nullable List<? extends DirectionPoint> multiTo, boolean accessible, boolean waypointOptimize, final @NonNull ApiCallback<Direction> callback) {
        DirectionRequest directionRequest = new DirectionRequest();
        // An empty destination list is rejected synchronously, before any wrapper is built or
        // anything is serialized or sent.
        if (tos.isEmpty() ) {
            callback.onFailure(new IllegalArgumentException("To object cannot be null or empty"));
            return ;
        }
        directionRequest.setFrom(from.toDirectionWrapper());
        List<DirectionPointWrapper> toDirectionPoints = new ArrayList<>();
        for (DirectionPoint to : tos) {
            toDirectionPoints.add(to.toDirectionWrapper());
        }
        directionRequest.setTo(toDirectionPoints);

        if (multiTo != null) {
            List<DirectionPointWrapper> waypoints = new ArrayList<>();
            for (DirectionPoint dp : multiTo) {
                waypoints.add(dp.toDirectionWrapper());
            }
            directionRequest.setWaypoints(waypoints);
        }

        directionRequest.setAccessible(accessible);
        directionRequest.setWaypointOptimize(waypointOptimize);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "directions")
                .addQueryParameter("api_key", accountManager.getApiKey());

        RequestBody body;
        try {
            body = RequestBody.create(mediaTypeJson, DirectionJson.routeToJson(directionRequest).toString());
        } catch (JSONException e) {
            callback.onFailure(new PellatroApiError(HttpURLConnection.HTTP_BAD_REQUEST, "Serialization error"));
            return;
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();


        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseDirection));
    }

    /**
     * Returns the current user's profile from users/me, sent with api_key and any cookies held in
     * the shared jar.
     */
    public static void getUserInfo(ApiCallback<UserInfo> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "users/me")
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseUserInfo));
    }

    /**
     * Direct fetch of styleSheets/{id}, with no cache or timer.
     */
    public static void getStyleSheet(@NonNull String id, @NonNull final ApiCallback<StyleSheet> callback) {
        if (id.length() == 0) {
            callback.onFailure(new IllegalArgumentException("Id should not be empty"));
            return;
        }

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "styleSheets/" + id)
                .addQueryParameter("api_key", accountManager.getApiKey());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .build();

        httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseStyleSheet));
    }

    /**
     * The URL to interpret goes in a JSON POST body rather than the query string; the server's
     * answer is parsed by parseUrlObject.
     */
    public static void getParsedUrlObject(@NonNull String url, @NonNull final ApiCallback<ParsedUrlObject> callback) {
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "parse-url")
                .addQueryParameter("api_key", accountManager.getApiKey());

        JSONObject json = new JSONObject();
        try {
            // accumulate on a fresh object acts like put and yields {"url": url}. A JSONException
            // at any step in this block is passed to the caller, and nothing is enqueued.
            json.accumulate("url", url);
            RequestBody body = RequestBody.create(mediaTypeJson, json.toString());
            Request request = new Request.Builder()
                    .url(urlBuilder.build())
                    .post(body)
                    .build();

            httpClient.newCall(request).enqueue(new ParsingCallback<>(callback, PellatroJsonParser::parseUrlObject));

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(e);
        }


    }

    /**
     * Local hits are computed synchronously from the store before the request is sent, and are
     * held for the 500 ms timer. No local hits count as a miss, as an empty cached list does.
     */
    public static void search(@NonNull SearchParams params, @NonNull final ApiCallback<List<PellatroObject>> callback) {
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        final AtomicBoolean timerFired = new AtomicBoolean(false);
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();

        // localStore.search runs synchronously on the caller's thread. Its result must be
        // non-null, because the timer calls isEmpty on it.
        final List<PellatroObject> hits = localStore.search(params);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timerFired.set(true);
                // The callbackDone test is repeated in each branch rather than wrapping both, but
                // the order matches the getters: local hits first, then a stored error, else wait
                // for the server.
                if (!callbackDone.get() && !hits.isEmpty()) {
                    callback.onSuccess(hits);
                }
                else if (!callbackDone.get() && errorRef.get() != null){
                    callback.onFailure(errorRef.get());
                }
                else {
                    return;
                }
                callbackDone.set(true);
            }
        }, 500);

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme(serverScheme)
                .host(serverHost)
                .addPathSegments(serverApiPath + "search")
                .addQueryParameter("api_key", accountManager.getApiKey());

        // The same SearchParams drive the local search above and this POST body, so both sides run
        // the same query.
        RequestBody body = RequestBody.create(mediaTypeJson, params.toJson().toString());

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .post(body)
                .build();

        ApiCallback<List<PellatroObject>> forwardingCallback = new ApiCallback<List<PellatroObject>>() {

            public void deliver(@Nullable List<PellatroObject> results) {
                if (!callbackDone.get()) {
                    callback.onSuccess(results);
                }
                callbackDone.set(true);
            }

            @Override
            public void onSuccess(@Nullable List<PellatroObject> results) {
                deliver(results);
            }

            @Override
            public void onFailure(@Nullable Throwable throwable) {
                // As in the getters, a failure after the window reaches the caller only if neither
                // local hits nor an earlier error have been delivered.
                if (timerFired.get() && !callbackDone.get()) {
                    callback.onFailure(throwable);
                }
                else {
                    errorRef.set(throwable);
                }
            }
        };

        // parseSearchHits yields the same element type as the local hits, so the caller gets a
        // List of PellatroObject whichever side answered.
        httpClient.newCall(request).enqueue(new ParsingCallback<>(forwardingCallback, PellatroJsonParser::parseSearchHits));
    }
}
