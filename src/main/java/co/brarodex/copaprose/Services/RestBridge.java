/*
 * Sends HTTP requests through OkHttp and returns each response body as a String. A caller first
 * stores a request with setup or setupFile, then calls invoke, which picks get, post, delete, put
 * or postFile from the stored method; those methods can also be called directly with their own
 * arguments. Each call builds a fresh client with 90-second connect and read timeouts and runs the
 * request synchronously on the calling thread. The stored payload type decides how post, delete
 * and put encode parameters, while get always puts them in the query string.
 */
package co.brarodex.copaprose.Services;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of Bridge that uses RESTful web services.
 *
 */
public class RestBridge implements Bridge {
    /**
     * Set by setup to choose the request in invoke; setupFile overwrites it with FILE.
     */
    private Bridge.RequestMethod method;
    private String url;
    /**
     * Only read when method is FILE; setup leaves a file stored earlier in place.
     */
    private File fileToUpload;
    /**
     * Read by post, delete and put even when they are called directly, so it must be set through
     * setup before those; setupFile does not change it.
     */
    private Bridge.PayloadType payloadType;
    /**
     * Held by reference, so post, delete, put and postFile may add a Content-Type or cache-control
     * entry to this same map when run through invoke.
     */
    private HashMap<String, String> headers;
    /**
     * Values can be any object; they become strings through concatenation with an empty string, or
     * through JSONObject in the JSON case.
     */
    private HashMap<String, Object> parameters;

    /**
     * Stores everything invoke needs and returns this, so a call can be chained as
     * bridge.setup(...).invoke().
     */
    @Override
    public RestBridge setup(Bridge.RequestMethod method, String url, Bridge.PayloadType payloadType, HashMap<String, String> headers, HashMap<String, Object> parameters) {
        this.method = method;
        this.url = url;
        this.payloadType = payloadType;
        this.headers = headers;
        this.parameters = parameters;
        return this;
    }

    /**
     * Switches to a multipart upload that invoke routes to postFile; parameters and payloadType
     * keep whatever values they had.
     */
    @Override
    public RestBridge setupFile(String url, HashMap<String, String> headers, File fileToUpload) {
        this.method = Bridge.RequestMethod.FILE;
        this.url = url;
        this.headers = headers;
        this.fileToUpload = fileToUpload;
        return this;
    }

    /**
     * Dispatches on the stored method; calling it before setup or setupFile leaves method null,
     * and switching on a null enum throws a NullPointerException. The default branch returns null
     * for any method value not listed.
     */
    @Override
    public String invoke() throws IOException, JSONException {
        String result;
        switch (this.method) {
            case GET:
                result = this.get(this.url, this.headers, this.parameters);
                break;
            case POST:
                result = this.post(this.url, this.headers, this.parameters);
                break;
            case DELETE:
                result = this.delete(this.url, this.headers, this.parameters);
            break;
            case PUT:
                result = this.put(this.url, this.headers, this.parameters);
                break;
            case FILE:
                result = this.postFile(this.url, this.headers, this.fileToUpload);
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Builds the query string by hand: for params {a=1, b=x y} it appends ?a=1&b=x+y, since each
     * value goes through URLEncoder with UTF-8 while keys are appended as given. A 404 reply
     * yields the literal string "404" instead of the body; any other status returns the body text.
     */
    @Override
    public String get(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Each call builds its own client, so timeouts and connection pools are not shared between
        // requests.
        clientBuilder.connectTimeout(90L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(90L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        Headers requestHeaders = null;
        Request request = null;
        if(headers != null) {
            requestHeaders = Headers.of(headers);
        }

        // The ? is added only when there is at least one parameter, so an empty or null map leaves
        // the URL unchanged.
        if(params != null && !params.isEmpty())
        {
            url += "?";
        }

        // i counts the pairs written so that & goes between pairs but not after the last one.
        int i =0;
        if(params != null)
        {
            // Pair order follows HashMap iteration, so it is not fixed.
            for ( String key : params.keySet() )
            {
                url += key+"="+URLEncoder.encode(""+params.get(key),"UTF-8");
                if(i != params.size()-1)
                {
                    url += "&";
                }
                i++;
            }
        }

        Log.i("RestBridge","URL formada: "+url);
        // Constructing a URL throws MalformedURLException, which is an IOException, if the
        // assembled string is not a valid URL.
        URL finalURL = new URL(url);

        if(requestHeaders != null)
        {
            request = new Request.Builder().url(finalURL.toString()).headers(requestHeaders).get().build();
        }
        else
        {
            request = new Request.Builder().url(finalURL.toString()).get().build();
        }

        // execute blocks until the reply arrives or a timeout fires; on Android, network calls on
        // the main thread throw NetworkOnMainThreadException, so this must run elsewhere.
        Response response = client.newCall(request).execute();

        // string() reads the whole body and closes it; this happens before the 404 check, so the
        // body is consumed even when "404" is returned.
        String strResponse = response.body().string();
        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
            return "404";
        }
        Log.d("RestBridge", "(" + finalURL.toString() + ") GET result: " + strResponse);
        return strResponse;
    }

    /**
     * Encodes params by the stored payloadType, sends a POST and returns the body text whatever
     * the status code. The caller's headers are used only when the map is non-empty, except in the
     * JSON and form-urlencoded cases, which always send a header set that includes the added
     * Content-Type.
     */
    @Override
    public String post(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException, JSONException {

        Log.d("RestBridge", "Invocando [" + url + "] por POST");
        if(params != null) {
            for (String key : params.keySet()) {
                Log.d("RestBridge", "Enviando parametro [" + key + "]-->" + params.get(key));
            }
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(90L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(90L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();
        RequestBody formBody = null;
        Headers requestHeaders = null;

        if(headers != null && !headers.isEmpty()) {
            requestHeaders = Headers.of(headers);
        }
        // A null payloadType makes this switch throw a NullPointerException, so setup must have
        // run with a type.
        switch (this.payloadType) {
            // FormBody and FormUrlEncodedBody both build an OkHttp form body, and the latter also
            // writes an explicit Content-Type header; both iterate params directly, so they need a
            // non-null map.
            case FormBody:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    formBuilder.add(key, ""+params.get(key));
                }
                formBody = formBuilder.build();
                break;
            case JSONBody:
                MediaType JSON = MediaType.parse("application/json");
                JSONObject jsonBody;
                // A null map becomes an empty JSON object, so the body sent is {} rather than
                // nothing.
                if (params != null) {
                    jsonBody = new JSONObject(params);
                } else {
                    jsonBody = new JSONObject();
                }
                Log.d("REQUEST", "NEW REQUEST:\nJSON TO SEND:\n" + jsonBody.toString() + "\n");
                formBody = RequestBody.create(JSON, jsonBody.toString());
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                // Writing into the caller's map means that map keeps the Content-Type after the
                // call; Headers.of then rebuilds the header set so that it includes it.
                headers.put("Content-Type", "application/json");
                requestHeaders = Headers.of(headers);
                break;
            case FormUrlEncodedBody:
                FormBody.Builder urlEncodedFormBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    urlEncodedFormBuilder.add(key, ""+params.get(key));
                }
                formBody = urlEncodedFormBuilder.build();
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                requestHeaders = Headers.of(headers);
                break;
            // Parameters go into the URL as in get, but values are appended through concatenation
            // without URLEncoder; OkHttp requires a body for POST, so an empty form body is sent.
            case UrlQueryString:
                if(params != null && !params.isEmpty())
                {
                    url += "?";
                }

                int i = 0;
                if(params != null)
                {
                    for ( String key : params.keySet() )
                    {
                        url += key + "=" + params.get(key);
                        if (i != params.size() - 1) {
                            url += "&";
                        }
                        i++;
                    }
                }
                formBody = new FormBody.Builder().build();
                break;
        }

        final Request request;
        if (requestHeaders != null)
            request = new Request.Builder().url(url).post(formBody).headers(requestHeaders).build();
        else
            request = new Request.Builder().url(url).post(formBody).build();
        okhttp3.Response response = client.newCall(request).execute();
        String strResponse = response.body().string();
        Log.d("RestBridge", "(" + url + ") POST result: " + strResponse);
        return strResponse;
    }

    /**
     * Follows the same encoding rules as post but sends DELETE with the built body, returning the
     * body text for any status code.
     */
    @Override
    public String delete(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException, JSONException {

        Log.d("RestBridge", "Invocando [" + url + "] por DELETE");
        if(params != null) {
            for (String key : params.keySet()) {
                Log.d("RestBridge", "Enviando parametro [" + key + "]-->" + params.get(key));
            }
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(90L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(90L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();
        RequestBody formBody = null;
        Headers requestHeaders = null;

        // Like post, an empty caller map sends no custom headers unless a branch below adds
        // Content-Type.
        if(headers != null && !headers.isEmpty()) {
            requestHeaders = Headers.of(headers);
        }
        switch (this.payloadType) {
            case FormBody:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    formBuilder.add(key, ""+params.get(key));
                }
                formBody = formBuilder.build();
                break;
            case JSONBody:
                MediaType JSON = MediaType.parse("application/json");
                JSONObject jsonBody;
                if (params != null) {
                    jsonBody = new JSONObject(params);
                } else {
                    jsonBody = new JSONObject();
                }
                Log.d("REQUEST", "NEW REQUEST:\nJSON TO SEND:\n" + jsonBody.toString() + "\n");
                formBody = RequestBody.create(JSON, jsonBody.toString());
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                // This changes the caller's map, so later calls that reuse it also send this
                // Content-Type.
                headers.put("Content-Type", "application/json");
                requestHeaders = Headers.of(headers);
                break;
            case FormUrlEncodedBody:
                FormBody.Builder urlEncodedFormBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    urlEncodedFormBuilder.add(key, ""+params.get(key));
                }
                formBody = urlEncodedFormBuilder.build();
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                requestHeaders = Headers.of(headers);
                break;
            case UrlQueryString:
                if(params != null && !params.isEmpty())
                {
                    url += "?";
                }

                int i = 0;
                if(params != null)
                {
                    for ( String key : params.keySet() )
                    {
                        url += key + "=" + params.get(key);
                        if (i != params.size() - 1) {
                            url += "&";
                        }
                        i++;
                    }
                }
                // The query-string case still gives delete an empty form body, so the request
                // carries a body in every branch.
                formBody = new FormBody.Builder().build();
                break;
        }

        final Request request;
        if (requestHeaders != null)
            request = new Request.Builder().url(url).delete(formBody).headers(requestHeaders).build();
        else
            request = new Request.Builder().url(url).delete(formBody).build();
        okhttp3.Response response = client.newCall(request).execute();
        String strResponse = response.body().string();
        Log.d("RestBridge", "(" + url + ") DELETE result: " + strResponse);
        return strResponse;
    }

    /**
     * Mirrors post with the PUT verb, returning the body text for any status code; the first log
     * line reads POST.
     */
    public String put(String url, HashMap<String, String> headers, HashMap<String, Object> params) throws IOException, JSONException {

        Log.d("RestBridge", "Invocando [" + url + "] por POST");
        if(params != null) {
            for (String key : params.keySet()) {
                Log.d("RestBridge", "Enviando parametro [" + key + "]-->" + params.get(key));
            }
        }
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(90L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(90L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();
        RequestBody formBody = null;
        Headers requestHeaders = null;

        if(headers != null && !headers.isEmpty()) {
            requestHeaders = Headers.of(headers);
        }
        switch (this.payloadType) {
            case FormBody:
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    formBuilder.add(key, ""+params.get(key));
                }
                formBody = formBuilder.build();
                break;
            case JSONBody:
                MediaType JSON = MediaType.parse("application/json");
                JSONObject jsonBody;
                if (params != null) {
                    jsonBody = new JSONObject(params);
                } else {
                    jsonBody = new JSONObject();
                }
                Log.d("REQUEST", "NEW REQUEST:\nJSON TO SEND:\n" + jsonBody.toString() + "\n");
                // The JSON text is sent exactly as JSONObject renders it, with application/json as
                // its media type.
                formBody = RequestBody.create(JSON, jsonBody.toString());
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Content-Type", "application/json");
                requestHeaders = Headers.of(headers);
                break;
            case FormUrlEncodedBody:
                FormBody.Builder urlEncodedFormBuilder = new FormBody.Builder();
                for (String key : params.keySet()) {
                    urlEncodedFormBuilder.add(key, ""+params.get(key));
                }
                formBody = urlEncodedFormBuilder.build();
                if (headers == null) {
                    headers = new HashMap<String, String>();
                }
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                requestHeaders = Headers.of(headers);
                break;
            case UrlQueryString:
                if(params != null && !params.isEmpty())
                {
                    url += "?";
                }

                int i = 0;
                if(params != null)
                {
                    for ( String key : params.keySet() )
                    {
                        url += key + "=" + params.get(key);
                        if (i != params.size() - 1) {
                            url += "&";
                        }
                        i++;
                    }
                }
                // OkHttp requires a non-null body for PUT, so the query-string case still supplies
                // an empty form body.
                formBody = new FormBody.Builder().build();
                break;
        }

        final Request request;
        if (requestHeaders != null)
            request = new Request.Builder().url(url).put(formBody).headers(requestHeaders).build();
        else
            request = new Request.Builder().url(url).put(formBody).build();
        okhttp3.Response response = client.newCall(request).execute();
        String strResponse = response.body().string();
        Log.d("RestBridge", "(" + url + ") PUT result: " + strResponse);
        return strResponse;
    }

    /**
     * Sends one multipart/form-data request with the file under the form field name file, and
     * returns the body text or the literal "ERROR 500" when the server answers with status 500.
     */
    @Override
    public String postFile(String url, HashMap<String, String> headers, File fileToUpload) throws IOException {
        Log.d("RestBridge", "POST (" + url + ")");
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(90L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(90L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();
        // Prepare headers before invoke

        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // Adds cache-control: no-cache to the caller's map, which keeps the entry afterwards; with
        // a null map, a new map holds only this header.
        headers.put("cache-control", "no-cache");
        Headers requestHeaders  = Headers.of(headers);

        // Prepare file
        RequestBody requestBody;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        // The file part is added only when the file exists on disk.
        if(fileToUpload.exists())
        {
            // Sent as generic binary, with the part's filename set to the file's own name without
            // its directory path.
            MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");

            builder.addFormDataPart("file", fileToUpload.getName(), RequestBody.create(MEDIA_TYPE, fileToUpload));
        }
        requestBody = builder.build();

        final Request request;
        request = new Request.Builder().url(url).post(requestBody).headers(requestHeaders).build();

        okhttp3.Response response = client.newCall(request).execute();
        String result = response.body().string();
        Log.d("RestBridge", "RESULT of POST FILE-->"+result);
        // The body has already been read at this point, so a 500 reply discards it and returns the
        // fixed marker instead.
        if(response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            return "ERROR 500";
        }
        return result;
    }

    private TrustManager createTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException { }
            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException  { }
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return null; }
        };
    }

}
