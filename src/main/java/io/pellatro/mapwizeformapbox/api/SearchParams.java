package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search filters built through Builder. Only toJson, which is package-visible, turns them into a
 * request body.
 */
public class SearchParams {

    private String query;
    private String venueId;
    private String organizationId;
    private String universeId;
    private String[] objectClass;

    private SearchParams(String query, String venueId, String organizationId, String universeId, String[] objectClass) {
        this.query = query;
        this.venueId = venueId;
        this.organizationId = organizationId;
        this.universeId = universeId;
        this.objectClass = objectClass;
    }

    /**
     * Only non-null fields become keys, so unset filters are absent from the JSON rather than sent
     * as null. objectClass is sent as a JSON array.
     */
    JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            if (query != null) {
                jsonObject.put("query", query);
            }
            if (venueId != null) {
                jsonObject.put("venueId", venueId);
            }
            if (organizationId != null) {
                jsonObject.put("organizationId", organizationId);
            }
            if (universeId != null) {
                jsonObject.put("universeId", universeId);
            }
            if (objectClass != null) {
                jsonObject.put("objectClass", new JSONArray(objectClass));
            }
            return jsonObject;
        } catch (JSONException e) {
            // On a JSON error, every filter is dropped and an empty object is returned.
            return new JSONObject();
        }
    }

    /**
     * Which object class to look for
     *
     */
    @Nullable
    public String[] getObjectClass() {
        return objectClass;
    }

    /**
     * The id of the organisation to search from
     *
     */
    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * The query to send (empty by default)
     *
     */
    @Nullable
    public String getQuery() {
        return query;
    }

    /**
     * The id of the universe to search from
     *
     */
    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    /**
     * The id of the venue to search from
     *
     */
    @Nullable
    public String getVenueId() {
        return venueId;
    }

    /**
     *  A SearchParams builder
     *
     * @see SearchParams
     */
    public static class Builder {
        /**
         * The query defaults to "", so it is sent as an empty string. Setting it to null omits the
         * key instead.
         */
        private String query = "";
        private String venueId = null;
        private String organizationId = null;
        private String universeId = null;
        private String[] objectClass = null;

        /**
         * Create a {@link SearchParams} with the values set by
         * {@link #setQuery(String)},
         * {@link #setVenueId(String)},
         * {@link #setOrganizationId(String)},
         * {@link #setUniverseId(String)},
         * {@link #setObjectClass(String[])}.
         *
         * @return SearchParams with specified parameters
         */
        @NonNull
        public SearchParams build() {
            // The objectClass array is passed by reference, so later changes to the caller's array
            // show through in the built params.
            return new SearchParams(query, venueId, organizationId, universeId, objectClass);
        }

        /**
         * Add object class to the query
         *
         * @param objectClass Set to null for no objectClass (default)
         * @return the same builder
         */
        @NonNull
        public Builder setObjectClass(@Nullable String[] objectClass) {
            this.objectClass = objectClass;
            return this;
        }

        /**
         * Add organizationId to the query
         *
         * @param organizationId Set to null for no organizationId (default)
         * @return the same builder
         */
        @NonNull
        public Builder setOrganizationId(@Nullable String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * Add query to the query
         *
         * @param query Set to null for no query (empty by default)
         * @return the same builder
         */
        @NonNull
        public Builder setQuery(@Nullable String query) {
            this.query = query;
            return this;
        }

        /**
         * Add universeId to the query
         *
         * @param universeId Set to null for no universeId (default)
         * @return the same builder
         */
        @NonNull
        public Builder setUniverseId(@Nullable String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * Add venueId to the query
         *
         * @param venueId Set to null for no venueId (default)
         * @return the same builder
         */
        @NonNull
        public Builder setVenueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }

}
