/*
 * Builds a Volley request whose body is multipart/form-data made from the parts getByteData
 * returns, and sends the token in a JWT Authorization header. getBodyContentType and getBody both
 * read the same boundary field, so the header names the delimiter that separates the parts in the
 * body. The response is not parsed: it is wrapped whole with its cache headers and handed to the
 * listener.
 */
package com.calveno.apps.myfield_cosmote.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A multipart/form-data request with the user's token. Subclasses give the file parts in
 * getByteData, each sent under its map key; the raw response goes to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once, at construction, as "myfield-" followed by the clock in milliseconds; the
     * content type and every delimiter line of the body use this same value.
     */
    private final String boundary = "myfield-" + System.currentTimeMillis();
    private final String token;
    private final Response.Listener<NetworkResponse> listener;

    public MultipartRequest(String token, int method, String url,
                            Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.token = token;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The returned map is the whole header set, so the request carries only Authorization, as
        // "JWT " followed by the token.
        headers.put("Authorization", "JWT " + token);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // Each part opens with "--" and the boundary, then a Content-Disposition line
                    // that uses the map key as the field name with the part's file name, then its
                    // Content-Type and a blank line, all ending in CRLF.
                    body.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(part.getContent());
                    // This CRLF closes the part's content before the next delimiter line.
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The closing delimiter ends with "--" and is written even when there are no parts, so
            // a null or empty map gives a body of this one line.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    /** The file parts to send, by field name; none by default. */
    protected Map<String, DataPart> getByteData() {
        // Null means there are no file parts, and getBody then sends only the closing delimiter.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Status, data and headers are passed on unchanged; nothing is decoded here.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
