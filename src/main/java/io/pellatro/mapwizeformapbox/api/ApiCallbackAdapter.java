/*
 * Adapts an OkHttp Callback to a PagedApiCallback. A transport failure passes its IOException
 * straight to onError. A response outside the success range becomes a PellatroApiError carrying
 * the status code and body text. A successful body goes through the ResponseParser before
 * onSuccess.
 */
package io.pellatro.mapwizeformapbox.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

class ApiCallbackAdapter<T> implements Callback {
    private final PagedApiCallback<T> callback;
    private final ResponseParser<T> parser;

    ApiCallbackAdapter(PagedApiCallback<T> callback, ResponseParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // isSuccessful covers status codes 200 to 299, so a 404 reaches onError as a
        // PellatroApiError with code 404.
        if (!response.isSuccessful()) {
            callback.onError(new PellatroApiError(response.code(), response.body().string()));
        } else {
            try {
                // A body that fails JSON parsing becomes PellatroParseError instead of reaching
                // onSuccess.
                T object = parser.parse(response.body().string());
                callback.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onError(new PellatroParseError());
            }
        }
    }
}
