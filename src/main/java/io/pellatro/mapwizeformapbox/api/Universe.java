/*
 * Identifies a universe by id and name and can travel through an Android Parcel. equals and
 * hashCode use the id alone, so two instances with the same id but different names are equal and
 * share a hash bucket.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Universe implements Parcelable {

    private String id;
    private String name;

    /**
     * Reads fields in the order writeToParcel writes them: id, then name.
     */
    private Universe(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
    }

    Universe(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Universe universe = (Universe) o;
        // Needs a non-null id on this instance, or equals throws NullPointerException.
        return id.equals(universe.id);
    }

    /**
     * The identifier of the universe
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * The name of the universe
     */
    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "Universe{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances; both overrides delegate to
     * the helper methods above them.
     */
    @NonNull
    public static final Parcelable.Creator<Universe> CREATOR = new Parcelable.Creator<Universe>() {
        public Universe createUniverse(Parcel in) {
            return new Universe(in);
        }

        public Universe[] createUniverseArray(int size) {
            return new Universe[size];
        }

        @Override
        public Universe createFromParcel(Parcel source) {
            return createUniverse(source);
        }

        @Override
        public Universe[] newArray(int size) {
            return createUniverseArray(size);
        }
    };
}
