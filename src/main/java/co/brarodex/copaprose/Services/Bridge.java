package co.brarodex.copaprose.Services;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * A way to reach the backend: setup or setupFile describes one request, invoke sends it and gives
 * back the answer's body.
 */
public interface Bridge {

    enum RequestMethod { GET, POST, DELETE, PUT, FILE }

    /** How the parameters of a POST, PUT or DELETE travel. */
    enum PayloadType { FormBody, JSONBody, FormUrlEncodedBody, UrlQueryString }

    Bridge setup(RequestMethod method, String url, PayloadType payloadType, HashMap<String, String> headers, HashMap<String, Object> parameters);

    Bridge setupFile(String url, HashMap<String, String> headers, File fileToUpload);

    String invoke() throws IOException, JSONException;

    String get(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException;

    String post(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException, JSONException;

    String delete(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException, JSONException;

    String postFile(String url, HashMap<String, String> headers, File fileToUpload) throws IOException;
}
