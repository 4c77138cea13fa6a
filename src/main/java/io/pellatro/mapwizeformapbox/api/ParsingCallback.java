package io.pellatro.mapwizeformapbox.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Hands an OkHttp response to an ApiCallback: a 2xx body through the parser, any other status as
 * a PellatroApiError, a body that does not parse as a PellatroParseError. Callbacks run on
 * OkHttp's thread.
 */
class ParsingCallback<T> implements Callback {
    private final ApiCallback<T> callback;
    private final ResponseParser<T> parser;

    ParsingCallback(ApiCallback<T> callback, ResponseParser<T> parser) {
        this.callback = callback;
        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.onFailure(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body().string();
        if (!response.isSuccessful()) {
            callback.onFailure(new PellatroApiError(response.code(), body));
            return;
        }
        T object;
        try {
            object = parser.parse(body);
        } catch (JSONException e) {
            callback.onFailure(new PellatroParseError());
            return;
        }
        callback.onSuccess(object);
    }
}
