/*
 * A process-wide singleton keeps venue data in SQLite so it can be read offline and reused as a
 * cache. Each table row holds the full JSON text of one object in an "object" column, plus a few
 * columns copied out for lookup, filtering and search. open must run before any other method,
 * because the database handle is set only there. saveVenueContent writes a whole
 * venue-and-universe bundle. A venues_universes row with timestamp 0.0 marks downloaded content;
 * any other timestamp marks a cache entry, and once five or more cache entries exist the oldest
 * one's content is removed. Read methods parse the stored JSON back into model objects, giving
 * null or an empty list when no row matches.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database responsible for saving data for offline use and application specific caching
 */
class VenueDatabase {

    /**
     * Handle used by every query; it stays null until open has run.
     */
    private SQLiteDatabase database;
    /**
     * Created once; its null check makes repeated open calls do nothing.
     */
    private DatabaseHelper helper;
    /**
     * Built eagerly when the class loads; no Context is needed until open.
     */
    private final static VenueDatabase ourInstance = new VenueDatabase();

    /**
     * Private, so ourInstance is the only instance and all callers share one database handle.
     */
    private VenueDatabase() {
    }

    public static final VenueDatabase getInstance() {
        return ourInstance;
    }

    /**
     * Each part comes from its own table, so the venue or universe can be null and any list can be
     * empty on its own. Only places flagged visible are included, and stylesheets are matched by
     * venue alone, whatever the universe.
     */
    VenueContent getVenueContent(String venueId, String universeId) {
        Venue venue =  getVenue(venueId);
        Universe universe = getUniverse(universeId);
        List<Layer> layers = getLayers(venueId, universeId);
        List<Place> places = getVisiblePlaces(venueId, universeId);
        List<ConnectorPlace> connectorPlaces = getConnectorPlaces(venueId, universeId);
        List<StyleSheet> stylesheets = getStylesheets(venueId);
        return new VenueContent(venue, universe, places, layers, connectorPlaces, stylesheets);
    }

    List<Venue> getDownloadedVenues() {
        // Get the downloaded universe, which contain the venueId
        String query = "SELECT DISTINCT * FROM venues_universes WHERE timestamp = " + 0.0;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        // All ids are read and the cursor is closed before any getVenue call, so only one cursor
        // is open at a time.
        List<String> venueIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            venueIds.add(cursor.getString(cursor.getColumnIndex("venueId")));
        }
        cursor.close();
        List<Venue> venues = new ArrayList<>();
        for (String venueId : venueIds) {
            // getVenue returns null when the venues row is missing or fails to parse, and that
            // null is added to the list as it is.
            venues.add(getVenue(venueId));
        }
        return venues;
    }

    /**
     * Only the first Context passed is used. getWritableDatabase lets the helper create or upgrade
     * the schema before the handle is stored.
     */
    void open(Context context) {
        if (helper == null) {
            helper = new DatabaseHelper(context);
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Every top-level key except directionsGraph is read with getJSONObject or getJSONArray before
     * any write, so a missing key throws JSONException and leaves the database untouched. When
     * isDownload is true, a missing directionsGraph throws only after the venue, the universe and
     * the venues_universes row are already stored.
     */
    void saveVenueContent(JSONObject venueContentJsonObject, boolean isDownload) throws JSONException {
        JSONObject venueJsonObject = venueContentJsonObject.getJSONObject("venue");
        JSONArray layers = venueContentJsonObject.getJSONArray("layers");
        JSONArray connectorPlaces = venueContentJsonObject.getJSONArray("connectorPlaces");
        JSONObject universeJsonObject = venueContentJsonObject.getJSONObject("universe");
        JSONArray accessibleUniverses = venueContentJsonObject.getJSONArray("accessibleUniverses");
        JSONArray placelists = venueContentJsonObject.getJSONArray("placeLists");
        JSONArray froms = venueContentJsonObject.getJSONArray("mainFroms");
        JSONArray mainSearches = venueContentJsonObject.getJSONArray("mainSearches");
        JSONArray stylesheets = venueContentJsonObject.getJSONArray("stylesheets");

        // insertVenue and insertUniverse throw if _id, name or the other required fields are
        // absent, and nothing after them runs.
        insertVenue(venueJsonObject);
        insertUniverse(universeJsonObject);
        String venueId = venueJsonObject.getString("_id");
        String universeId = universeJsonObject.getString("_id");

        // Downloaded content is stored with timestamp 0 and its direction graph; cached content gets the current time
        if (isDownload) {
            // The 0.0 written here is the marker that getDownloadedVenues,
            // isVenueUniverseDownloaded, getUniversesForVenue and the cache code all test for.
            insertVenueUniverse(venueId, universeId, 0.0);
            insertDirectionGraph(venueId, venueContentJsonObject.getJSONObject("directionsGraph"));
        } else {
            // Date.getTime gives milliseconds since the epoch, always above zero, so cached rows
            // never match the downloaded marker and larger values mean newer entries.
            insertVenueUniverse(venueId, universeId, new Date().getTime());
        }
        // Main froms, main searches and accessible universes are each stored as one whole JSON
        // array per venue. Stylesheets get one row per entry.
        insertMainFroms(venueId, froms);
        insertMainSearches(venueId, mainSearches);
        insertStylesheets(venueId, stylesheets);
        insertAccessibleUniverses(venueId, accessibleUniverses);
        // Each accessible universe also gets its own universes row, so getUniverse can resolve it
        // by id. A malformed entry is printed and skipped, and the loop goes on with the rest.
        for (int i = 0; i < accessibleUniverses.length(); i++) {
            try {
                insertUniverse(accessibleUniverses.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // All place-list inserts share one transaction and commit together. A JSONException on one
        // entry is caught inside the loop, so the transaction is still marked successful and the
        // other lists are kept.
        database.beginTransaction();
        for (int i = 0; i < placelists.length(); i++) {
            try {
                insertPlaceList(venueId, universeId, placelists.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        // Layers and connector places are written outside any transaction, so each insert commits
        // on its own.
        for (int i = 0; i < layers.length(); i++) {
            try {
                insertLayer(venueId, universeId, layers.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (int i = 0; i < connectorPlaces.length(); i++) {
            try {
                insertConnectorPlace(venueId, universeId, connectorPlaces.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after the new venues_universes row exists, so a cached save counts toward the
        // limit. Its current-time timestamp is the newest, so another entry is the one evicted.
        evictOldestVenueUniverse();
    }

    void clearVenueCache() {

        database.execSQL("delete from venues");

        // Delete all non downloaded things
        String query = "SELECT * FROM venues_universes WHERE not timestamp = 0.0";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            // With no cached rows, the method ends here, after the venues table has already been
            // emptied.
            return;
        }
        while (cursor.moveToNext()) {
            String venueId =  cursor.getString(cursor.getColumnIndex("venueId"));
            String universeId =  cursor.getString(cursor.getColumnIndex("universeId"));
            // deleteVenueContent also clears the tables keyed by venue alone, so those rows go for
            // the whole venue.
            deleteVenueContent(venueId, universeId);
            deleteVenue(venueId);
        }
        cursor.close();
    }

    /**
     * Removes at most one entry per call. With four cached rows it does nothing; with five it
     * removes the one with the smallest timestamp and leaves four.
     */
    void evictOldestVenueUniverse() {
        // Fewer than 5 cached (non downloaded) venue universes: no cache eviction needed
        if (DatabaseUtils.queryNumEntries(database, "venues_universes", "not timestamp = 0.0") < 5) {
            return;
        }
        // Uses the same condition as the count above, so this cursor holds the rows that were
        // counted.
        String query = "SELECT * FROM venues_universes WHERE not timestamp = 0.0";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        String lastVenueId = null;
        String lastUniverseId = null;
        // Boxed so that null can mean no row has been seen yet.
        Double lastTimestamp = null;
        while (cursor.moveToNext()) {
            String venueId =  cursor.getString(cursor.getColumnIndex("venueId"));
            String universeId =  cursor.getString(cursor.getColumnIndex("universeId"));
            Double timestamp =  cursor.getDouble(cursor.getColumnIndex("timestamp"));

            // A strict less-than keeps the first row read when timestamps tie. For example,
            // timestamps 100, 300, 50, 500, 400 leave 50 selected after the third row, and nothing
            // replaces it later.
            if (lastTimestamp == null || timestamp < lastTimestamp) {
                lastVenueId = venueId;
                lastUniverseId = universeId;
                lastTimestamp = timestamp;
            }
        }
        cursor.close();
        // Only the entry's content and its venues_universes row are removed; the venues row stays.
        deleteVenueContent(lastVenueId, lastUniverseId);
    }

    /**
     * Tables keyed by venueId alone (main froms, main searches, direction graph, stylesheets,
     * accessible universes) are cleared for every universe of the venue. The universes row is
     * removed by its id alone. No transaction wraps these deletes, so each one commits as it runs.
     */
    void deleteVenueContent(String venueId, String universeId) {
        deleteMainFroms(venueId);
        deleteConnectorPlaces(venueId, universeId);
        deleteDirectionGraph(venueId);
        deleteLayers(venueId, universeId);
        deleteMainSearches(venueId);
        deletePlaceLists(venueId, universeId);
        deletePlaces(venueId, universeId);
        deleteStylesheets(venueId);
        deleteUniverse(universeId);

        deleteVenueUniverse(venueId, universeId);
        deleteAccessibleUniverses(venueId);
    }

    void deleteVenue(String venueId) {
        // insertVenue writes the column as venueId; SQLite column names ignore case, so venueid
        // matches it.
        database.execSQL("delete from venues where venueid = ?", new Object[]{venueId});
    }

    void deleteVenueUniverse(String venueId, String universeId) {
        String sql = "DELETE FROM venues_universes WHERE venueId = ? AND universeId = ?";
        database.execSQL(sql, new Object[]{venueId, universeId});
    }

    void deleteLayers(String venueId, String universeId) {
        String sql = "DELETE FROM layers WHERE venueId = ? AND universeId = ?";
        database.execSQL(sql, new Object[]{venueId, universeId});
    }

    void deleteMainSearches(String venueId) {
        String sql = "DELETE FROM main_searches WHERE venueId = ?";
        database.execSQL(sql, new Object[]{venueId});
    }

    void deleteMainFroms(String venueId) {
        String sql = "DELETE FROM main_froms WHERE venueId = ?";
        database.execSQL(sql, new Object[]{venueId});
    }

    void deleteUniverse(String universeId) {
        String sql = "DELETE FROM universes WHERE universeId = ?";
        database.execSQL(sql, new Object[]{universeId});
    }

    void deletePlaceLists(String venueId, String universeId) {
        String sql = "DELETE FROM placelists WHERE venueId = ? AND universeId = ?";
        database.execSQL(sql, new Object[]{venueId, universeId});
    }

    void deletePlaces(String venueId, String universeId) {
        String sql = "DELETE FROM places WHERE venueId = ? AND universeId = ?";
        database.execSQL(sql, new Object[]{venueId, universeId});
    }

    void deleteStylesheets(String venueId) {
        String sql = "DELETE FROM stylesheets WHERE venueId = ?";
        database.execSQL(sql, new Object[]{venueId});
    }

    void deleteAccessibleUniverses(String venueId) {
        String sql = "DELETE FROM accessible_universes WHERE venueId = ?";
        database.execSQL(sql, new Object[]{venueId});
    }

    void deleteConnectorPlaces(String venueId, String universeId) {
        String sql = "DELETE FROM connector_places WHERE venueId = ? AND universeId = ?";
        database.execSQL(sql, new Object[]{venueId, universeId});
    }

    void deleteDirectionGraph(String venueId) {
        String sql = "DELETE FROM direction_graph WHERE venueId = ?";
        database.execSQL(sql, new Object[]{venueId});
    }

    /**
     * Returns true only for a pair stored with the 0.0 marker. A cache row for the same pair gives
     * false.
     */
    boolean isVenueUniverseDownloaded(String venueId, String universeId) {
        String query = "SELECT * FROM venues_universes WHERE venueId = ? AND universeId = ? AND timestamp = " + 0.0;
        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        } else {
            cursor.close();
            return true;
        }
    }

    /**
     * Finds the layer by layerId alone, takes its first row, sets tilesUrlTemplate in the stored
     * JSON and writes it back through insertLayer. The row is tagged with the venue and universe
     * passed in, replacing it on conflict. When no row matches, nothing changes.
     */
    void updateLayerTilesUrl(String venueId, String universeId, String layerId, String tilesTemplateUrl) {
        String query = "SELECT * FROM layers WHERE layerId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{layerId});
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        cursor.moveToFirst();
        try {
            JSONObject layerObject = new JSONObject(cursor.getString(cursor.getColumnIndex("object")));
            layerObject.put("tilesUrlTemplate", tilesTemplateUrl);
            insertLayer(venueId, universeId, layerObject);
        } catch (JSONException e){
        }
        cursor.close();
    }

    /**
     * Returns null when no venues row has the id or its stored JSON fails to parse.
     */
    Venue getVenue(String venueId) {
        String query = "SELECT * FROM venues WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        Venue venue;
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        try {
            venue = PellatroJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object")));
        } catch (JSONException e){
            cursor.close();
            return null;
        }
        cursor.close();
        return venue;
    }

    /**
     * The table is emptied first, so afterwards it holds exactly the entries of the array that
     * insertVenue accepted. Entries that throw are printed and skipped.
     */
    void insertVenues(JSONArray venuesJsonArray) {
        database.execSQL("delete from venues");
        for (int i = 0; i < venuesJsonArray.length(); i++) {
            try {
                insertVenue(venuesJsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * name, alias and owner are required through getString, while search falls back to an empty
     * string. owner is stored as organizationId, the column that the venue and place searches
     * filter on.
     */
    void insertVenue(JSONObject venueJSONObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueJSONObject.getString("_id"));
        contentValues.put("name", venueJSONObject.getString("name"));
        contentValues.put("alias", venueJSONObject.getString("alias"));
        contentValues.put("organizationId", venueJSONObject.getString("owner"));
        contentValues.put("search", venueJSONObject.optString("search", ""));
        contentValues.put("object", venueJSONObject.toString());
        // With CONFLICT_REPLACE, inserting an existing venue overwrites its row instead of
        // failing.
        database.insertWithOnConflict("venues", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertVenueUniverse(String venueId, String universeId, double timestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueId);
        contentValues.put("universeId", universeId);
        // Either the 0.0 download marker or a current-time value in milliseconds.
        contentValues.put("timestamp", timestamp);
        database.insertWithOnConflict("venues_universes", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertLayer(String venueId, String universeId, JSONObject layerJsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("layerId", layerJsonObject.getString("_id"));
        contentValues.put("venueId", venueId);
        contentValues.put("universeId", universeId);
        contentValues.put("object", layerJsonObject.toString());
        database.insertWithOnConflict("layers", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The whole array is one row per venue; getMainSearches parses it back from the first matching
     * row.
     */
    void insertMainSearches(String venueId, JSONArray mainSearchesJSONArray) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueId);
        contentValues.put("object", mainSearchesJSONArray.toString());
        database.insertWithOnConflict("main_searches", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All inserts share one transaction. Entries that throw are printed and skipped, yet the
     * transaction is still committed with the rest.
     */
    void insertPlaces(String venueId, String universeId, JSONArray placesJSONArray) {
        database.beginTransaction();
        for (int i = 0; i < placesJSONArray.length(); i++) {
            try {
                insertPlace(venueId, universeId, placesJSONArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    void insertPlace(String venueId, String universeId, JSONObject placeJSONObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("placeId", placeJSONObject.getString("_id"));
        contentValues.put("venueId", venueId);
        contentValues.put("universeId", universeId);
        contentValues.put("name", placeJSONObject.getString("name"));
        contentValues.put("alias", placeJSONObject.getString("alias"));
        // getVisiblePlaces selects isVisible = 1, which matches the boolean written here as true.
        contentValues.put("isVisible", placeJSONObject.getBoolean("isVisible"));
        // optDouble yields NaN when the place has no floor, instead of throwing.
        contentValues.put("floor", placeJSONObject.optDouble("floor"));
        // Unlike for venues, search is required here, so a place without it throws and is skipped
        // by insertPlaces.
        contentValues.put("search", placeJSONObject.getString("search"));
        contentValues.put("object", placeJSONObject.toString());
        database.insertWithOnConflict("places", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertPlaceList(String venueId, String universeId, JSONObject placelistJSONObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("placelistId", placelistJSONObject.getString("_id"));
        contentValues.put("venueId", venueId);
        contentValues.put("universeId", universeId);
        contentValues.put("search", placelistJSONObject.getString("search"));
        contentValues.put("object", placelistJSONObject.toString());
        database.insertWithOnConflict("placelists", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertStylesheet(String venueId, JSONObject stylesheetJSONObject) {
        ContentValues contentValues = new ContentValues();
        // optString gives an empty string when the stylesheet has no _id.
        contentValues.put("stylesheetId", stylesheetJSONObject.optString("_id"));
        contentValues.put("venueId", venueId);
        contentValues.put("object", stylesheetJSONObject.toString());
        database.insertWithOnConflict("stylesheets", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertStylesheets(String venueId, JSONArray stylesheetJSONArray) {
        for (int i = 0; i < stylesheetJSONArray.length(); i++) {
            // optJSONObject is used, so reading an entry never throws JSONException.
            insertStylesheet(venueId, stylesheetJSONArray.optJSONObject(i));
        }
    }

    void insertMainFroms(String venueId, JSONArray mainFromsJSONArray) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueId);
        contentValues.put("object", mainFromsJSONArray.toString());
        database.insertWithOnConflict("main_froms", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertConnectorPlace(String venueId, String universeId, JSONObject connectorPlaceJSONObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("connectorPlaceId", connectorPlaceJSONObject.getString("_id"));
        contentValues.put("venueId", venueId);
        contentValues.put("universeId", universeId);
        contentValues.put("object", connectorPlaceJSONObject.toString());
        database.insertWithOnConflict("connector_places", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stored as one array per venue; saveVenueContent also writes each element to universes.
     */
    void insertAccessibleUniverses(String venueId, JSONArray accessibleUniverseJSONArray) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueId);
        contentValues.put("object", accessibleUniverseJSONArray.toString());
        database.insertWithOnConflict("accessible_universes", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void insertDirectionGraph(String venueId, JSONObject directionGraphObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("venueId", venueId);
        contentValues.put("object", directionGraphObject.toString());
        database.insertWithOnConflict("direction_graph", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * name is required, so a universe without it throws before the insert.
     */
    void insertUniverse(JSONObject universeJSONObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        contentValues.put("universeId", universeJSONObject.getString("_id"));
        contentValues.put("name", universeJSONObject.getString("name"));
        contentValues.put("object", universeJSONObject.toString());
        database.insertWithOnConflict("universes", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no universes row has the id or its JSON fails to parse.
     */
    Universe getUniverse(String universeId) {
        String query = "SELECT * FROM universes WHERE universeId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{universeId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        Universe universe;
        try {
            universe = PellatroJsonParser.parseUniverse(cursor.getString(cursor.getColumnIndex("object")));
        } catch (JSONException e){
            cursor.close();
            return null;
        }
        cursor.close();
        return universe;
    }

    /**
     * Lists only universes downloaded for the venue, using the 0.0 marker. All ids are read and
     * the cursor is closed before getUniverse runs, and a missing universe adds a null.
     */
    List<Universe> getUniversesForVenue(Venue venue) {
        String query = "SELECT DISTINCT * FROM venues_universes WHERE timestamp = " + 0.0 + " AND venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venue.getId()});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<String> universeIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            universeIds.add(cursor.getString(cursor.getColumnIndex("universeId")));
        }
        cursor.close();
        List<Universe> universes = new ArrayList<>();
        for (String universeId : universeIds) {
            universes.add(getUniverse(universeId));
        }
        return universes;
    }

     /**
      * Returns null when the venue has no graph row (only downloads store one) or the JSON fails
      * to parse.
      */
     Graph getDirectionGraph(String venueId) {
        String query = "SELECT * FROM direction_graph WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        try {
            Graph graph = PellatroJsonParser.parseGraph(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
            return graph;
        } catch (JSONException e){
            cursor.close();
            return null;
        }
    }

     /**
      * Rows whose JSON fails to parse are printed and left out, so the list can be shorter than
      * the number of matching rows.
      */
     List<Layer> getLayers(String venueId, String universeId) {
        String query = "SELECT * FROM layers WHERE venueId = ? AND universeId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});

        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<Layer> layers = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                layers.add(PellatroJsonParser.parseLayer(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return layers;
    }

     /**
      * Hidden places are stored but never returned here; getPlace and the search methods still
      * reach them.
      */
     List<Place> getVisiblePlaces(String venueId, String universeId) {
        String query = "SELECT * FROM places WHERE venueId = ? AND universeId = ? AND isVisible = 1";
        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});

        if (cursor == null || cursor.getCount() == 0){
            return new ArrayList<>();
        }

        List<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                places.add(PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

     /**
      * Looks the place up by its id alone, whatever its venue or universe.
      */
     Place getPlace(String placeId) {
        String query = "SELECT * FROM places WHERE placeId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{placeId});
        Place place;
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        try {
            place = PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object")));
        } catch (JSONException e){
            cursor.close();
            return null;
        }
        cursor.close();
        return place;
    }

     /**
      * Runs one query per id and keeps the order of getPlaceIds. Ids with no stored place are
      * skipped, so an unknown list and a list of unknown ids both give an empty result.
      */
     List<Place> getPlacesFromPlaceList(String placeListId) {
        PlaceList placeList = getPlaceList(placeListId);
        if (placeList == null) {
            return new ArrayList<>();
        }
        List<Place> places = new ArrayList<>();
        for (String placeId : placeList.getPlaceIds()) {
            Place place = getPlace(placeId);
            if (place != null) {
                places.add(place);
            }
        }
        return places;
    }

     /**
      * Returns null when no placelists row has the id or its JSON fails to parse.
      */
     PlaceList getPlaceList(String placeListId) {
        String query = "SELECT * FROM placelists WHERE placelistId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{placeListId});
        PlaceList placelist;
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        cursor.moveToFirst();
        try {
            placelist = PellatroJsonParser.parsePlaceListText(cursor.getString(cursor.getColumnIndex("object")));
        } catch (JSONException e){
            cursor.close();
            return null;
        }
        cursor.close();
        return placelist;
    }

     /**
      * Rows that fail to parse are printed and skipped.
      */
     List<ConnectorPlace> getConnectorPlaces(String venueId, String universeId) {
        String query = "SELECT * FROM connector_places WHERE venueId = ? AND universeId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId, universeId});
        if (cursor == null || cursor.getCount() == 0){
            return new ArrayList<>();
        }
        List<ConnectorPlace> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                places.add(PellatroJsonParser.parseConnectorPlace(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

     /**
      * Matched by venue alone, as saveVenueContent stores them.
      */
     List<StyleSheet> getStylesheets(String venueId) {
        String query = "SELECT * FROM stylesheets WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0){
            return new ArrayList<>();
        }
        List<StyleSheet> styleSheets = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                styleSheets.add(PellatroJsonParser.parseStyleSheet(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return styleSheets;
    }

     /**
      * The whole main-froms array comes from the first matching row and is parsed in one go; a
      * parse failure gives an empty list.
      */
     List<Place> getMainFroms(String venueId) {
        String query = "SELECT * FROM main_froms WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        try {
            List<Place> places = PellatroJsonParser.parsePlaces(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
            return places;
        } catch (JSONException e){
            cursor.close();
            return new ArrayList<>();
        }
    }

    /**
     * The filter builds the full SQL from the base query and the allowed columns, and gives the
     * values bound to it. A null filter keeps every row.
     */
    private Cursor rawQueryFiltered(String query, ApiFilter filter, String[] columns) {
        // appendWhereClause fills args with the values for its placeholders. With a null filter
        // the list stays empty and the base query runs unchanged.
        List<String> args = new ArrayList<>();
        String filteredQuery = filter == null ? query : filter.appendWhereClause(query, columns, args);
        return database.rawQuery(filteredQuery, args.toArray(new String[0]));
    }

    /**
     * A null filter returns every stored venue; rows that fail to parse are skipped.
     */
    List<Venue> filterVenues(ApiFilter filter) {
        String query = "SELECT * FROM venues";
        Cursor cursor = rawQueryFiltered(query, filter, DatabaseHelper.venueColumns);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<Venue> venues = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                venues.add(PellatroJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        cursor.close();
        return venues;
    }

    /**
     * Same pattern as filterVenues, over universes with the universe column list.
     */
    List<Universe> filterUniverses(ApiFilter filter) {
        String query = "SELECT * FROM universes";
        Cursor cursor = rawQueryFiltered(query, filter, DatabaseHelper.universeColumns);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<Universe> universes = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                universes.add(PellatroJsonParser.parseUniverse(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        cursor.close();
        return universes;
    }

    /**
     * Unlike getVisiblePlaces, places are not filtered on isVisible unless the filter asks for it.
     */
    List<Place> filterPlaces(ApiFilter filter) {
        String query = "SELECT * FROM places";
        Cursor cursor = rawQueryFiltered(query, filter, DatabaseHelper.placeColumns);

        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                places.add(PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

    List<PlaceList> filterPlaceLists(ApiFilter filter) {
        String query = "SELECT * FROM placelists";
        Cursor cursor = rawQueryFiltered(query, filter, DatabaseHelper.placelistColumns);

        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        List<PlaceList> placelists = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                placelists.add(PellatroJsonParser.parsePlaceListText(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return placelists;
    }

    /**
     * Sections run in the order venues, place lists, places, and results keep that order. Venues
     * have no cap and place lists are capped at 20. Places get whatever is left of 20 after both:
     * with 3 venues and 12 place lists they get LIMIT 5; with 25 venues, max(0, -5) gives LIMIT 0
     * and no places.
     */
    List<PellatroObject> search(@NonNull SearchParams params) {
        List<PellatroObject> searchResults = new ArrayList<>();
        // Class names must match exactly: "venue", "placeList" or "place".
        List<String> objectClasses = Arrays.asList(params.getObjectClass());
        if (objectClasses.contains("venue")) {
            searchResults.addAll(searchVenues(params));
        }
        if (objectClasses.contains("placeList")) {
            searchResults.addAll(searchPlaceLists(params, 20));
        }
        if (objectClasses.contains("place")) {
            searchResults.addAll(searchPlaces(params, Math.max(0, 20 - searchResults.size())));
        }
        return searchResults;
    }

    private List<Venue> searchVenues(@NonNull SearchParams params) {
        String query;
        if (params.getQuery() != null && params.getQuery().length() > 0) {
            // sqlEscapeString quotes the whole pattern and doubles any single quotes. A % or _
            // typed in the query still acts as a LIKE wildcard, and SQLite LIKE ignores case for
            // ASCII letters.
            query = "SELECT * FROM venues WHERE search LIKE " + DatabaseUtils.sqlEscapeString("%" + params.getQuery() + "%");
        } else {
            // With no query text, the pattern "%" matches every non-null search value, and
            // insertVenue always writes at least an empty string.
            query = "SELECT * FROM venues WHERE search LIKE \"%\"";
        }
        if (params.getOrganizationId() != null) {
            // Each extra condition is joined with AND, so all filters given must hold.
            query += " AND organizationId = " + DatabaseUtils.sqlEscapeString(params.getOrganizationId()) + " ";
        }

        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<Venue> venues = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                venues.add(PellatroJsonParser.parseVenue(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return venues;
    }

    private List<PlaceList> searchPlaceLists(@NonNull SearchParams params, int limit) {
        String query;
        if (params.getQuery() != null && params.getQuery().length() > 0) {
            query = "SELECT * FROM placelists WHERE search LIKE " + DatabaseUtils.sqlEscapeString("%" + params.getQuery() + "%");
        } else {
            query = "SELECT * FROM placelists WHERE search LIKE \"%\"";
        }
        if (params.getVenueId() != null) {
            query += " AND venueId = " + DatabaseUtils.sqlEscapeString(params.getVenueId()) + " ";
        }
        if (params.getUniverseId() != null) {
            query += " AND universeId = " + DatabaseUtils.sqlEscapeString(params.getUniverseId()) + " ";
        }
        // The limit comes from search; a value of 0 returns no rows.
        query += " LIMIT " + limit;
        Cursor cursor = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<PlaceList> placeLists = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                placeLists.add(PellatroJsonParser.parsePlaceListText(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return placeLists;
    }

    private List<Place> searchPlaces(@NonNull SearchParams params, int limit) {
        String query;
        if (params.getQuery() != null && params.getQuery().length() > 0) {
            query = "SELECT * FROM places WHERE search LIKE " + DatabaseUtils.sqlEscapeString("%" + params.getQuery() + "%");
        } else {
            query = "SELECT * FROM places WHERE search LIKE \"%\"";
        }
        String[] args = null;
        if (params.getOrganizationId() != null) {
            // Places keep no organization id: they belong to it through their venue.
            query += " AND venueId IN (SELECT venueId FROM venues WHERE organizationId = ?) ";
            // args is set only when this placeholder exists, so it matches the single bound ? and
            // stays null otherwise.
            args = new String[]{params.getOrganizationId()};
        }
        if (params.getVenueId() != null) {
            // Venue and universe values are escaped and inlined rather than bound, so they add no
            // entries to args.
            query += " AND venueId = " + DatabaseUtils.sqlEscapeString(params.getVenueId()) + " ";
        }
        if (params.getUniverseId() != null) {
            query += " AND universeId = " + DatabaseUtils.sqlEscapeString(params.getUniverseId()) + " ";
        }
        query += " LIMIT " + limit;
        Cursor cursor = database.rawQuery(query, args);
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }

        List<Place> places = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                places.add(PellatroJsonParser.parsePlace(cursor.getString(cursor.getColumnIndex("object"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return places;
    }

    /**
     * The stored array can mix object kinds; the first matching row is parsed as a whole, and a
     * parse failure gives an empty list.
     */
    List<PellatroObject> getMainSearches(String venueId) {
        String query = "SELECT * FROM main_searches WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0){
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        try {
            List<PellatroObject> objects = PellatroJsonParser.parsePellatroObjects(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
            return objects;
        } catch (JSONException e){
            cursor.close();
            return new ArrayList<>();
        }
    }

    /**
     * Reads the array saved with the venue, whether the content was downloaded or cached;
     * getUniversesForVenue instead lists only downloaded universes.
     */
    List<Universe> getAccessibleUniverses(String venueId) {
        String query = "SELECT * FROM accessible_universes WHERE venueId = ?";
        Cursor cursor = database.rawQuery(query, new String[]{venueId});
        if (cursor == null || cursor.getCount() == 0) {
            return new ArrayList<>();
        }
        cursor.moveToFirst();
        try {
            List<Universe> universes = PellatroJsonParser.parseUniverses(cursor.getString(cursor.getColumnIndex("object")));
            cursor.close();
            return universes;
        } catch (JSONException e){
            cursor.close();
            return new ArrayList<>();
        }
    }
}
