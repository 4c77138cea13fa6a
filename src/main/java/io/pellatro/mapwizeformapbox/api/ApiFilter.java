package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Immutable set of optional filters, built through Builder. A null field means "do not filter on
 * this", and each field is applied only when set.
 */
public class ApiFilter {
    private final String venueId;
    private final String universeId;
    private final Boolean visible;
    private final String alias;
    private final String name;
    private final Double floor;
    private final String organizationId;
    private final Double latitudeMin;
    private final Double latitudeMax;
    private final Double longitudeMin;
    private final Double longitudeMax;

    private ApiFilter(String venueId, String universeId, Boolean visible, String alias, String name, Double floor,
                      String organizationId, Double latitudeMin, Double latitudeMax, Double longitudeMin, Double longitudeMax) {
        this.venueId = venueId;
        this.universeId = universeId;
        this.visible = visible;
        this.alias = alias;
        this.name = name;
        this.floor = floor;
        this.organizationId = organizationId;
        this.latitudeMin = latitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMin = longitudeMin;
        this.longitudeMax = longitudeMax;
    }

    /**
     * Always produces the lower-case text "true" or "false" for the query parameter.
     */
    private String booleanToString(boolean value) {
        if (value) {
            return "true";
        } else {
            return "false";
        }
    }

    /**
     * Adds a condition for each set field whose property name appears in properties, its value
     * added to args for the query's "?". Fields not listed are skipped even when set, and the four
     * bounds are never part of it. Example: venueId "a", name "b" and properties {"venueId",
     * "name"} give query + " WHERE venueId = ? AND name = ? " and args "a", "b". With no match the
     * query comes back unchanged, with no WHERE.
     */
    String appendWhereClause(String query, String[] properties, List<String> args) {
        boolean atLeastOneProperty = false;
        boolean isFirst = true;
        String whereClause = " WHERE ";
        List<String> propertyList = Arrays.asList(properties);
        // isFirst decides whether "AND " goes before the next condition. venueId is checked first,
        // so it never needs one.
        if (venueId != null && propertyList.contains("venueId")) {
            atLeastOneProperty = true;
            isFirst = false;
            whereClause += "venueId = ? ";
            args.add(venueId);
        }
        if (universeId != null && propertyList.contains("universeId")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            whereClause += "universeId = ? ";
            args.add(universeId);
        }
        // The property key is "isVisible", not "visible", both here and in the URL parameters.
        if (visible != null && propertyList.contains("isVisible")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            // Every value is bound as text: a Boolean gives "true", and a floor of 2 gives "2.0".
            whereClause += "isVisible = ? ";
            args.add(String.valueOf(visible));
        }
        if (alias != null && propertyList.contains("alias")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            whereClause += "alias = ? ";
            args.add(alias);
        }
        if (name != null && propertyList.contains("name")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            whereClause += "name = ? ";
            args.add(name);
        }
        if (floor != null && propertyList.contains("floor")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            whereClause += "floor = ? ";
            args.add(String.valueOf(floor));
        }
        if (organizationId != null && propertyList.contains("organizationId")) {
            atLeastOneProperty = true;
            if (!isFirst) {
                whereClause += "AND ";
            }
            isFirst = false;
            whereClause += "organizationId = ? ";
            args.add(organizationId);
        }
        if (atLeastOneProperty) {
            return query + whereClause;
        }
        return query;
    }

    /**
     * Adds one query parameter per non-null field. Unlike appendWhereClause, this includes the
     * four bounds. The builder is changed in place and returned for chaining.
     */
    HttpUrl.Builder addQueryParameters(HttpUrl.Builder urlBuilder) {
        if (venueId != null) {
            urlBuilder.addQueryParameter("venueId", venueId);
        }
        if (universeId != null) {
            urlBuilder.addQueryParameter("universeId", universeId);
        }
        if (visible != null) {
            urlBuilder.addQueryParameter("isVisible", booleanToString(visible));
        }
        if (alias != null) {
            urlBuilder.addQueryParameter("alias", alias);
        }
        if (name != null) {
            urlBuilder.addQueryParameter("name", name);
        }
        if (floor != null) {
            // Double.toString does not depend on locale, so a floor of 2 is sent as "2.0" and -1.5
            // as "-1.5".
            urlBuilder.addQueryParameter("floor", floor.toString());
        }
        if (organizationId != null) {
            urlBuilder.addQueryParameter("organizationId", organizationId);
        }
        if (latitudeMin != null) {
            urlBuilder.addQueryParameter("latitudeMin", latitudeMin.toString());
        }
        if (latitudeMax != null) {
            urlBuilder.addQueryParameter("latitudeMax", latitudeMax.toString());
        }
        if (longitudeMin != null) {
            urlBuilder.addQueryParameter("longitudeMin", longitudeMin.toString());
        }
        if (longitudeMax != null) {
            urlBuilder.addQueryParameter("longitudeMax", longitudeMax.toString());
        }
        return urlBuilder;
    }

    /**
     * The alias on which the filter is applied.
     *
     * @return The alias or null if not set.
     */
    @Nullable
    public String getAlias() {
        return alias;
    }

    /**
     * The floor on which the filter is applied.
     *
     * @return The floor or null if not set.
     */
    @Nullable
    public Double getFloor() {
        return floor;
    }

    /**
     * Max latitude of the area on which the filter is applied.
     *
     * @return The latitude or null if not set.
     */
    @Nullable
    public Double getLatitudeMax() {
        return latitudeMax;
    }

    /**
     * Min latitude of the area on which the filter is applied.
     *
     * @return The latitude or null if not set.
     */
    @Nullable
    public Double getLatitudeMin() {
        return latitudeMin;
    }

    /**
     * Max longitude of the area on which the filter is applied.
     *
     * @return The longitude or null if not set.
     */
    @Nullable
    public Double getLongitudeMax() {
        return longitudeMax;
    }

    /**
     * Min longitude of the area on which the filter is applied.
     *
     * @return The longitude or null if not set.
     */
    @Nullable
    public Double getLongitudeMin() {
        return longitudeMin;
    }

    /**
     * The name on which the filter is applied.
     *
     * @return The name or null if not set.
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * Indicate the organization id.
     *
     * @return Indicate the organization id. or null if not set.
     */
    @Nullable
    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Indicate the universe id.
     *
     * @return Indicate the universe id. or null if not set.
     */
    @Nullable
    public String getUniverseId() {
        return universeId;
    }

    /**
     * Indicate the venue id.
     *
     * @return The venue id or null if not set.
     */
    @Nullable
    public String getVenueId() {
        return venueId;
    }

    /**
     * Whether or not the returned data should be only visible or invisible data.
     *
     * @return True to return only visible data, false for hidden data or null for both.
     */
    @Nullable
    public Boolean getVisible() {
        return visible;
    }

    /**
     * Every field starts null, meaning no filter. Setters overwrite the value and accept null to
     * clear it. build() may be called more than once; each call takes the current values.
     */
    public static class Builder {
        private String venueId;
        private String universeId;
        private Boolean visible;
        private String alias;
        private String name;
        private Double floor;
        private String organizationId;
        private Double latitudeMin;
        private Double latitudeMax;
        private Double longitudeMin;
        private Double longitudeMax;

        /**
         * Build the api filter.
         *
         * @return The ApiFilter
         */
        @NonNull
        public ApiFilter build() {
            return new ApiFilter(venueId, universeId, visible, alias, name, floor, organizationId,
                    latitudeMin, latitudeMax, longitudeMin, longitudeMax);
        }

        /**
         * Set the alias.
         *
         * @param alias Indicate the alias. Set to null to not filter by alias.
         * @return The builder
         */
        @NonNull
        public Builder alias(@Nullable String alias) {
            this.alias = alias;
            return this;
        }

        /**
         * Set the floor.
         *
         * @param floor The floor on which the filter is applied. Set to null to not filter by
         *              floor.
         * @return The builder
         */
        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * Set the visible flag.
         *
         * @param visible Whether or not the returned data should be only visible or invisible
         *                data.
         * @return The builder
         */
        @NonNull
        public Builder isVisible(@Nullable Boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Set the max latitude.
         *
         * @param latitudeMax Max latitude of the area on which the filter is applied. Set to
         *                    null to not filter by latitude.
         * @return The builder
         */
        @NonNull
        public Builder latitudeMax(@Nullable Double latitudeMax) {
            this.latitudeMax = latitudeMax;
            return this;
        }

        /**
         * Set the min latitude.
         *
         * @param latitudeMin Min latitude of the area on which the filter is applied. Set to
         *                    null to not filter by latitude.
         * @return The builder
         */
        @NonNull
        public Builder latitudeMin(@Nullable Double latitudeMin) {
            this.latitudeMin = latitudeMin;
            return this;
        }

        /**
         * Set the max longitude.
         *
         * @param longitudeMax Max longitude of the area on which the filter is applied. Set to
         *                     null to not filter by longitude.
         * @return The builder
         */
        @NonNull
        public Builder longitudeMax(@Nullable Double longitudeMax) {
            this.longitudeMax = longitudeMax;
            return this;
        }

        /**
         * Set the min longitude.
         *
         * @param longitudeMin Min longitude of the area on which the filter is applied. Set to
         *                     null to not filter by longitude.
         * @return The builder
         */
        @NonNull
        public Builder longitudeMin(@Nullable Double longitudeMin) {
            this.longitudeMin = longitudeMin;
            return this;
        }

        /**
         * Set the name.
         *
         * @param name The name on which the filter is applied. Set to null to not filter by name.
         * @return The builder
         */
        @NonNull
        public Builder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        /**
         * Set the organization id.
         *
         * @param organizationId Indicate the organization id. Set to null to not filter by
         *                       organization id.
         * @return The builder
         */
        @NonNull
        public Builder organizationId(@Nullable String organizationId) {
            this.organizationId = organizationId;
            return this;
        }

        /**
         * Set the universe id.
         *
         * @param universeId Indicate the universe id. Set to null to not filter by universe id.
         * @return The builder
         */
        @NonNull
        public Builder universeId(@Nullable String universeId) {
            this.universeId = universeId;
            return this;
        }

        /**
         * Set the venue id.
         *
         * @param venueId Indicate the venue id. Set to null to not filter by venue id.
         * @return The builder
         */
        @NonNull
        public Builder venueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
