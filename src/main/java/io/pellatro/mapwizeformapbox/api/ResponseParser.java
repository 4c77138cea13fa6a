package io.pellatro.mapwizeformapbox.api;

import org.json.JSONException;

/**
 * Turns a response body into the object a request asked for.
 */
interface ResponseParser<T> {
    T parse(String text) throws JSONException;
}
