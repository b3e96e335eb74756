/*
 * A Volley request whose result is the raw response body, handed to the listener as an InputStream
 * instead of being parsed into text or JSON.
 */
package jp.ne.melriro.messenger.data.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class InputStreamRequest extends Request<InputStream> {

    private static final String TAG = InputStream.class.getSimpleName();
    private static final boolean LOG = true;

    private final Response.Listener<InputStream> listener;

    /**
     * errorListener goes to the Volley base class, which calls it on failure; listener is kept
     * here for successful delivery.
     */
    public InputStreamRequest(int method, String url, Response.Listener<InputStream> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Defaults the method to GET.
     */
    public InputStreamRequest(String url, Response.Listener<InputStream> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(InputStream response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
        // The stream wraps bytes that have already been downloaded, so reading it does no network
        // I/O. Cache headers are parsed so the queue's cache can store the entry.
        return Response.success(new ByteArrayInputStream(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
