package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Shared accessors of named map objects. Unlike the others, getUniverses may return null.
 */
public interface PellatroObject {

    /**
     * @return id of the object
     */
    @NonNull String getId();

     /**
     * @return name of the object
     */
    @NonNull String getName();

    /**
     * @return alias of the object
     */
    @NonNull String getAlias();

    /**
     * @return icon id of the object
     */
    @NonNull String getIcon();

    /**
     * @return translations of the object
     */
    @NonNull List<Translation> getTranslations();

    /**
     * @return translation for the specified locale
     * @param locale the locale of the translation
     */
    @NonNull Translation getTranslation(@NonNull String locale);

    /**
     * @return the universes of the object
     */
    @Nullable List<Universe> getUniverses();
}
