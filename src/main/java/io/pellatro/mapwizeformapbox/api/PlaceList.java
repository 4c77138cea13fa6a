/*
 * Holds a named list of place ids for one venue, with names, icon, translations and a searchable
 * flag, built by the package-private constructor or rebuilt from a Parcel. The ids are stored
 * joined into one string with a ",,,," delimiter and split apart again by getPlaceIds. It can
 * serve as a direction point through toDirectionWrapper, which refers to it by its own id.
 * writeToParcel and the Parcel constructor must handle the fields in one order.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceList implements Parcelable, DirectionPoint, PellatroObject {
    @NonNull
    public static final Creator<PlaceList> CREATOR = new Creator<PlaceList>() {
        public PlaceList createFromParcel(Parcel in) {
            return new PlaceList(in);
        }

        public PlaceList[] newArray(int size) {
            return new PlaceList[size];
        }
    };
    private String id;
    private String name;
    private String alias;
    private String icon;
    /**
     * The place ids joined by ",,,,"; the ids "a" and "b" are stored as "a,,,,b".
     */
    private String placeIds;
    private List<Translation> translations;
    private boolean searchable;
    private String venueId;

    PlaceList(String id, String name, String alias, List<Translation> translations, List<String> placeIds, String icon, boolean searchable, String venueId) {
        this.id = id;
        this.name = name;
        this.alias = alias;
        this.translations = translations;
        // TextUtils.join puts the delimiter only between elements, so a single id is stored
        // unchanged.
        this.placeIds = TextUtils.join(",,,,", placeIds);
        this.icon = icon;
        this.searchable = searchable;
        this.venueId = venueId;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private PlaceList(@NonNull Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.alias = in.readString();
        this.translations = new ArrayList<>();
        in.readList(this.translations, Translation.class.getClassLoader());
        this.placeIds = in.readString();
        this.icon = in.readString();
        this.searchable = in.readByte() != 0;
        this.venueId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String getAlias() {
        return alias;
    }

    @NonNull
    @Override
    public String getIcon() {
        return icon;
    }

    @NonNull
    @Override
    public String getId() {
        return id;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    public List<String> getPlaceIds() {
        // Splitting undoes the join, so "a,,,,b" gives ["a","b"]. Arrays.asList returns a
        // fixed-size list backed by the split array, so adding or removing throws
        // UnsupportedOperationException.
        return Arrays.asList(placeIds.split(",,,,"));
    }

    @NonNull
    @Override
    public Translation getTranslation(@NonNull String lang) {
        // An exact language match wins. Otherwise the first translation is returned, so the list
        // must not be empty.
        for (Translation translation : translations) {
            if (translation.getLanguage().equals(lang)) {
                return translation;
            }
        }
        // if no translation is available in the specified language, return the first one
        return translations.get(0);
    }

    @NonNull
    @Override
    public List<Translation> getTranslations() {
        return translations;
    }

    @Nullable
    @Override
    public List<Universe> getUniverses() {
        // Place lists carry no universes, so this always returns null.
        return null;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    public boolean isSearchable() {
        return searchable;
    }

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Refers to the list through placeListId by its own id, not to any of its places.
        return new DirectionPointWrapper.Builder()
                .placeListId(this.id)
                .build();
    }

    @NonNull
    @Override
    public String toString() {
        return "PlaceList{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", alias='" + alias + '\'' +
                ", translations=" + translations +
                ", placeIds='" + placeIds + '\'' +
                ", icon='" + icon + '\'' +
                ", isSearchable=" + searchable +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.alias);
        dest.writeList(this.translations);
        dest.writeString(this.placeIds);
        dest.writeString(this.icon);
        // Must stay in step with the Parcel constructor.
        dest.writeByte((byte) (this.searchable ? 1 : 0));
        dest.writeString(this.venueId);
    }
}
