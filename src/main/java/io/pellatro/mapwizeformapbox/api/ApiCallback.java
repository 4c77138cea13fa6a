/*
 * Generic callback with a success method taking a nullable result and a failure method taking a
 * nullable throwable.
 */
package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.Nullable;

public interface ApiCallback <T> {
    void onSuccess(@Nullable T result);
    void onFailure(@Nullable Throwable throwable);
}
