package io.pellatro.mapwizeformapbox.api;

import android.support.annotation.NonNull;

/**
 * This class represents an error from the Pellatro API response.
 */
public class PellatroApiError extends Throwable {

    /**
     * The code is shown only by toString. getMessage returns the message alone.
     */
    private final Integer errorCode;
    private final String errorMessage;

    /**
     * Constructor with error code  and error message.
     *
     * @param errorCode    the code of the error
     * @param errorMessage the error message
     */
    PellatroApiError(@NonNull Integer errorCode, @NonNull String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * No message is passed to the Throwable constructor, so without this override getMessage would
     * return null.
     */
    @Override
    @NonNull
    public String getMessage() {
        return this.errorMessage;
    }

    @Override
    @NonNull
    public String toString() {
        return "PellatroApiError{" +
                "ErrorCode=" + errorCode +
                ", ErrorMessage='" + errorMessage + '\'' +
                '}';
    }
}
