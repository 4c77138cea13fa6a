package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

/**
 * This class represents an error while parse data.
 */
public class PellatroParseError extends Throwable {
    @Override
    @NonNull
    public String toString() {
        // A fixed text. No message or cause is carried.
        return "Error while parsing, please contact Pellatro";
    }
}
