/*
 * Creates and versions the local SQLite cache, stored as pellatro.db, with twelve tables keyed
 * mainly by venue, universe and object ids. Most tables keep a serialized object column beside a
 * few columns that can be queried. Android calls onCreate when the file has no schema and
 * onUpgrade when DATABASE_VERSION is higher than the stored version. The upgrade path drops every
 * table through dropAllTables and rebuilds it, so cached rows are discarded rather than migrated.
 */
package io.pellatro.mapwizeformapbox.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which clears
     * every cached table.
     */
    private static final int DATABASE_VERSION = 20;
    private static final String DATABASE_NAME = "pellatro.db";

    /**
     * Column name lists for venues, placelists, universes and places; each listed name exists in
     * the matching table created in onCreate, which may also hold further columns such as object.
     */
    static final String[] venueColumns = new String[]{"venueId", "name", "alias", "organizationId"};
    static final String[] placelistColumns = new String[]{"placelistId", "venueId", "universeId", "name", "alias"};
    static final String[] universeColumns = new String[]{"universeId", "name"};
    static final String[] placeColumns = new String[]{"placeId", "venueId", "universeId", "name", "alias", "floor", "isVisible"};


    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * IF EXISTS keeps this from failing when a table was never created. The list must name every
     * table onCreate makes, or recreating it in onUpgrade would fail on a table that still exists.
     */
    public void dropAllTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "venues");
        db.execSQL("DROP TABLE IF EXISTS " + "venues_universes");
        db.execSQL("DROP TABLE IF EXISTS " + "layers");
        db.execSQL("DROP TABLE IF EXISTS " + "places");
        db.execSQL("DROP TABLE IF EXISTS " + "universes");
        db.execSQL("DROP TABLE IF EXISTS " + "connector_places");
        db.execSQL("DROP TABLE IF EXISTS " + "placelists");
        db.execSQL("DROP TABLE IF EXISTS " + "direction_graph");
        db.execSQL("DROP TABLE IF EXISTS " + "main_froms");
        db.execSQL("DROP TABLE IF EXISTS " + "main_searches");
        db.execSQL("DROP TABLE IF EXISTS " + "accessible_universes");
        db.execSQL("DROP TABLE IF EXISTS " + "stylesheets");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns carry no declared type, which SQLite accepts, so values keep the type they are
        // inserted with. Each table's PRIMARY KEY decides which rows count as duplicates.
        db.execSQL("create table venues (" +
                "venueId, name, alias, organizationId, search, object," +
                " PRIMARY KEY (venueId)" +
                ")");
        db.execSQL("create table venues_universes (" +
                "venueId, universeId, timestamp," +
                " PRIMARY KEY (venueId, universeId)" +
                ")");
        db.execSQL("create table layers (" +
                "layerId, venueId, universeId, object," +
                " PRIMARY KEY (layerId, venueId, universeId)" +
                ")");
        // Places are keyed by place and universe together, so one placeId can have one row per
        // universe.
        db.execSQL("create table places (" +
                "placeId, venueId, universeId, name, alias, floor, isVisible, search, object," +
                " PRIMARY KEY (placeId, universeId)" +
                ")");
        db.execSQL("create table connector_places (" +
                "connectorPlaceId, venueId, universeId, object," +
                " PRIMARY KEY (connectorPlaceId)" +
                ")");
        db.execSQL("create table universes (" +
                "universeId, name, object," +
                " PRIMARY KEY (universeId)" +
                ")");
        db.execSQL("create table placelists (" +
                "placelistId, venueId, universeId, organizationId, name, alias, search, object," +
                " PRIMARY KEY (placelistId)" +
                ")");
        db.execSQL("create table direction_graph (" +
                "venueId, object," +
                " PRIMARY KEY (venueId)" +
                ")");
        db.execSQL("create table main_searches (" +
                "venueId, object," +
                " PRIMARY KEY (venueId)" +
                ")");
        db.execSQL("create table main_froms (" +
                "venueId, object," +
                " PRIMARY KEY (venueId)" +
                ")");
        db.execSQL("create table accessible_universes (" +
                "venueId, object," +
                " PRIMARY KEY (venueId)" +
                ")");
        db.execSQL("create table stylesheets (" +
                "stylesheetId, venueId, object," +
                " PRIMARY KEY (stylesheetId)" +
                ")");
    }

    /**
     * Both version numbers are ignored: an upgrade from any older version is a full drop and
     * recreate on the same database handle.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        dropAllTables(database);
        onCreate(database);
    }

}
