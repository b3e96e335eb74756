/*
 * A POST request that encodes a string-to-string map as a multipart/form-data body and returns the
 * reply as a string. When sending, Volley asks for getHeaders, getBodyContentType and getBody.
 * getBody writes one text part per map entry, each opened by a boundary line, and then the closing
 * boundary.
 */
package jp.ne.melriro.messenger.data.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartRequest extends StringRequest {

    private static final String TAG = MultipartRequest.class.getSimpleName();
    private static final boolean LOG = true;

    /**
     * Null maps given to the constructor are replaced by empty ones, so these fields are never
     * null; non-null maps are kept by reference, not copied.
     */
    private Map<String, String> header;
    private Map<String, String> body;

    /**
     * This same fixed boundary appears in every delimiter line and in the Content-Type value
     * returned by getBodyContentType.
     */
    private final String boundary = "2b820dda";
    private final static String CRLF = "\r\n";


    public MultipartRequest(
            String url,
            Map<String, String> header,
            Map<String, String> body,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener) {

        super(Method.POST, url, listener, errorListener);

        this.header = new HashMap<String, String>();
        this.body = new HashMap<String, String>();

        if (header != null) {
            this.header = header;
        }

        if (body != null) {
            this.body = body;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return this.header;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);

        try {
            writeTextPart(dos);

            // The closing delimiter ends with two dashes. With an empty map, the body is this line
            // alone.
            dos.writeBytes("--" + boundary + "--" + CRLF);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    /**
     * For a map {name=abc}, the output is the boundary line, the Content-Disposition line, a blank
     * line, then abc, each ended by CRLF. Parts follow the map's iteration order, which is
     * unspecified for a HashMap.
     */
    private void writeTextPart(DataOutputStream dos) throws IOException {

        Iterator<Map.Entry<String, String>> it = body.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            // writeBytes keeps only the low byte of each char, which is enough for the ASCII
            // boundary and CRLF. The header line and the values go through encodeToByteArray
            // instead, so non-ASCII text keeps its encoding.
            dos.writeBytes("--" + boundary + CRLF);
            dos.write(encodeToByteArray(
                    "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF));
            dos.writeBytes(CRLF);
            dos.write(encodeToByteArray(entry.getValue()));
            dos.writeBytes(CRLF);
        }
    }

    private byte[] encodeToByteArray(String text) {
        // String.getBytes() with no argument uses the platform default charset.
        return text.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }
}
