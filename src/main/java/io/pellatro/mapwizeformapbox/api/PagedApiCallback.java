/*
 * Receives an API result or error; onPartial is optional and does nothing by default.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.Nullable;

interface PagedApiCallback<T> {
    void onSuccess(@Nullable T object);
    void onError(@Nullable Throwable error);
    default void onPartial(@Nullable T object) {}
}
