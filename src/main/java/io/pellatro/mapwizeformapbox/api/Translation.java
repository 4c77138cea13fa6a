package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * The texts of a venue, place or place list in one language. Serializable, so the objects that
 * hold it can be put in a Parcel.
 */
public class Translation implements Serializable {
    private final String id;
    private final String title;
    private final String subTitle;
    private final String details;
    private final String language;

    Translation(String id, String title, String subTitle, String details, String language) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.details = details;
        this.language = language;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }
}
