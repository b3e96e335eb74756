/*
 * Sends HTTP requests through the shared Volley request queue from AppModule and reports each
 * result, tagged by the caller's tag, to whichever listener is registered on the instance. JSON
 * GETs use JsonObjectRequest. POSTs are sent as multipart form data through MultipartRequest and
 * their string reply is parsed into a JSONObject. Raw GETs use InputStreamRequest and are read
 * fully into a byte array. Each send path installs a fresh accept-all CookieManager as the
 * process-wide default, tags the request, builds a retry policy from the caller's timeout and then
 * enqueues it. Failures are turned into negative codes by getErrorCode before they reach a
 * listener's onError.
 */
package jp.ne.melriro.messenger.data.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.ne.melriro.messenger.AppModule;
import jp.ne.melriro.messenger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * One listener per instance receives the results of every JSON request, GET and POST, sent
     * through this object, and the tag argument tells callers which request finished. The
     * callbacks read this field when the response arrives, so setting a new listener also
     * redirects requests that are already queued.
     */
    private JsonHttpRequestListener httpListener;
    /**
     * Receives results only from the raw-bytes GET path; the JSON paths never call it.
     */
    private ByteHttpRequestListener inputListener;


    public interface JsonHttpRequestListener {
        void onResponse(String tag, JSONObject response);
        void onError(String tag, int errorCode, String errMsg);
    }

    public interface ByteHttpRequestListener {
        void onResponse(String tag, byte[] data);
        void onError(String tag, int errorCode, String errMsg);
    }

    public void setJsonHttpRequestListener(JsonHttpRequestListener listener) {
        this.httpListener = listener;
    }

    public void setByteHttpRequestListener(ByteHttpRequestListener listener) {
        this.inputListener = listener;
    }

    /**
     * With callTwice true, any queued request carrying the same tag is cancelled before this one
     * is added, so the older request does not deliver its response.
     */
    public void getRequest(
            Context context,
            String url,
            JSONObject jsonObject,
            String tag,
            int timeoutMillis,
            boolean callTwice) {

        if (LOG) { Logger.d(TAG, "getRequest() tag : " + tag + "\nurl = " + url); }

        sendJsonGetRequest(context, url, jsonObject, tag, timeoutMillis, callTwice);
    }

    /**
     * Raw-bytes variant: results go to the ByteHttpRequestListener instead of the JSON listener,
     * and earlier requests with the same tag are never cancelled.
     */
    public void getRequest(
            Context context,
            String url,
            String tag,
            int timeoutMillis) {

        if (LOG) { Logger.d(TAG, "getRequest() tag = " + tag + "\nurl = " + url); }

        sendInputStreamRequest(context, Request.Method.GET, url, tag, timeoutMillis);
    }

    /**
     * The map passed as headers is handed on as the multipart form fields, not as HTTP headers.
     * Any request already queued under the same tag is always cancelled first.
     */
    public void postRequest(
            Context context,
            String url,
            Map<String, String> headers,
            JSONObject jsonObject,
            String tag,
            int timeoutMillis) {

        if (LOG) { Logger.d(TAG, "postRequest() tag = " + tag + "\nurl = " + url); }

        sendJsonPostRequest(context, url, headers, jsonObject, tag, timeoutMillis);
    }

    /**
     * Cancels every queued request whose tag equals this one; a null tag cancels nothing.
     */
    public void cancelRequest(String tag) {
        if (tag != null) {
            AppModule.getRequestQueue().cancelAll(tag);
        }
    }

    public void cancelAllRequest() {
        // A filter that accepts every request cancels everything in the queue, whatever its tag,
        // and the response cache is then cleared so no stored entry remains.
        cancelSameRequest(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        AppModule.getRequestQueue().getCache().clear();
    }

    /**
     * Cancels every request in the shared queue for which the filter returns true.
     */
    public void cancelSameRequest(RequestQueue.RequestFilter filter) {
        AppModule.getRequestQueue().cancelAll(filter);
    }

    private void sendJsonGetRequest(
            Context context,
            String url,
            JSONObject requestObj,
            final String tag,
            int timeoutMillis,
            boolean callTwice) {

        if (callTwice) {
            cancelSameRequest(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // request.getTag() is null for requests sent with an empty tag; equals then
                    // returns false and those requests are kept.
                    if (tag.equals(request.getTag())) {
                        if (LOG) { Logger.d(TAG, "cancelrequestfilter apply() true"); }
                        return true;
                    }
                    if (LOG) { Logger.d(TAG, "cancelrequestfilter apply() false"); }
                    return false;
                }
            });
        }

        // Each call replaces the process-wide default CookieHandler with a new, empty accept-all
        // manager, so cookies held by the previously installed manager are no longer in the
        // default.
        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cm);

        JsonObjectRequest request = new JsonObjectRequest(
                JsonObjectRequest.Method.GET,
                url,
                requestObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Pretty-printing with an indent of 4 can throw JSONException; the log
                        // then shows null and the callback carries on.
                        if (LOG) {
                            String out = null;
                            try {
                                out = response.toString(4);
                            } catch (JSONException e) {
                                out = null;
                            }
                            Logger.d(TAG, "GET Request onResponse() response = " + out);
                        }
                        // decode only logs a failure, so the listener always receives the same
                        // unmodified response object.
                        decode(response);
                        if (httpListener != null) {
                            httpListener.onResponse(tag, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (LOG) { Logger.d(TAG, "GET Request onErrorResponse() error = " + error);}
                        // For example, a 404 reply becomes -1404, and a timeout with no response
                        // becomes -1000.
                        int errorCode = getErrorCode(error);
                        if (httpListener != null) {
                            httpListener.onError(tag, errorCode, error.getMessage());
                        }
                    }
                }
        );

        // Requests with a null or empty tag stay untagged, so neither cancelRequest nor the
        // same-tag filters can reach them.
        if (! TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        int socketTimeout = timeoutMillis;
        // timeoutMillis becomes the initial socket timeout; Volley's default retry count and
        // backoff multiplier decide how often a request is retried and how the timeout grows
        // between tries.
        RetryPolicy policy =
                new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);
        AppModule.getRequestQueue().add(request);
    }


    private void sendJsonPostRequest(
            Context context,
            String url,
            Map<String, String> params,
            JSONObject requestObj,
            final String tag,
            int timeoutMillis) {

        // POST always cancels same-tag requests, whereas GET does so only when callTwice is set.
        cancelSameRequest(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if (tag.equals(request.getTag())) {
                    if (LOG) { Logger.d(TAG, "cancelrequestfilter apply() true"); }
                    return true;
                }
                if (LOG) { Logger.d(TAG, "cancelrequestfilter apply() false"); }
                return false;
            }
        });

        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cm);
        // makePostHeader supplies an empty map, so the request carries no custom HTTP headers, and
        // params become the form fields.
        Request request = new MultipartRequest(
                url,
                makePostHeader(),
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (LOG) {Logger.d(TAG, "POST Request onResponse() response = " + response); }
                        JSONObject jsonObject = null;
                        try {
                            // The reply arrives as a string. If it is not a JSON object, the error
                            // is reported through onError with code -4002 and onResponse is
                            // skipped.
                            jsonObject = new JSONObject(response);
                        } catch (JSONException e) {
                            if (httpListener != null) {
                                httpListener.onError(
                                        tag,
                                        -4002,
                                        e.getMessage());
                            }
                        }
                        // jsonObject is still null only when parsing failed, and that case has
                        // already been reported above.
                        if (jsonObject != null) {
                            decode(jsonObject);
                            if (httpListener != null) {
                                httpListener.onResponse(tag, jsonObject);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (LOG) { Logger.d(TAG,"GET Request onErrorResponse() error = " + error);}
                        int errorCode = getErrorCode(error);
                        if (httpListener != null) {
                            httpListener.onError(tag, errorCode, error.getMessage());
                        }
                    }
                });

        if (! TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        int socketTimeout = timeoutMillis;
        RetryPolicy policy =
                new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);

        AppModule.getRequestQueue().add(request);
    }



    private void sendInputStreamRequest(
            Context context,
            int method,
            String url,
            final String tag,
            int timeoutMillis) {

        CookieManager cm = new CookieManager();
        cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cm);

        Request request = new InputStreamRequest(
                method,
                url,
                new Response.Listener<InputStream>() {
                    @Override
                    public void onResponse(InputStream inputStream) {
                        if (LOG) {Logger.d(TAG, "GET Request onResponse() inputstream = " + inputStream); }
                        try {
                            if (inputListener != null) {
                                // readData drains the whole stream into memory before the listener
                                // sees any data.
                                inputListener.onResponse(tag, readData(inputStream));
                            }
                        } catch (IOException e) {
                            if (LOG) {Logger.e(TAG, e.getMessage()); }
                            if (inputListener != null) {
                                // A read failure is delivered as onResponse with null data rather
                                // than through onError, so listeners must check for null.
                                inputListener.onResponse(tag, null);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (LOG) { Logger.d(TAG, "GET Request onErrorResponse() error = " + error); }
                        int errorCode = getErrorCode(error);
                        if (inputListener != null) {
                            inputListener.onError(tag, errorCode, error.getMessage());
                        }
                    }
                });

        if (! TextUtils.isEmpty(tag)) {
            request.setTag(tag);
        }

        int socketTimeout = timeoutMillis;
        RetryPolicy policy =
                new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        request.setRetryPolicy(policy);
        AppModule.getRequestQueue().add(request);
    }

    // Only checks that the response can be URL-decoded; the result is not used.
    private void decode(JSONObject response) {

        if (response == null) {
            return;
        }

        try {
            // URLDecoder throws IllegalArgumentException on a percent sign not followed by two hex
            // digits; that case is logged and otherwise ignored.
            URLDecoder.decode(response.toString(), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            if (LOG) {Logger.e(TAG, e.getMessage()); }
        }
    }


    // HTTP errors map to -(status + 1000); errors without a response get fixed codes.
    private int getErrorCode(VolleyError volleyError) {
        if (volleyError.networkResponse == null) {
            if (volleyError instanceof AuthFailureError) {
                return -1001;
            } else if (volleyError instanceof ParseError) {
                return -1002;
            } else if (volleyError instanceof NoConnectionError) {
                return -1003;
            } else if (volleyError instanceof TimeoutError) {
                return -1000;
            } else {
                return -1999;
            }
        }

        // A response status takes precedence over the error's class. For example, status 500 gives
        // (500 + 1000) * -1 = -1500.
        return (volleyError.networkResponse.statusCode + 1000) * -1;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns everything that was
     * read; an empty stream yields an empty array.
     */
    private byte[] readData(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int readLen;
        byte[] buffer = new byte[1024];

        while ((readLen = inputStream.read(buffer)) >= 0) {
            output.write(buffer, 0, readLen);
        }

        return output.toByteArray();
    }

    /**
     * Returns a new empty map on each call, so every POST starts with no custom headers.
     */
    private Map<String, String> makePostHeader() {
        return new HashMap<String, String>();
    }


}
