/*
 * Wraps a Volley JSON-array request so every call to the app's server carries auth and device
 * headers, and hands Volley's result back to an ApiCallback together with a caller-chosen tag. The
 * constructor builds the request and, for two endpoints, its retry policy. The header map is built
 * later, when Volley sends the request, from the constructor arguments and the current
 * AppPreferences. The caller takes the request from getRequest and queues it.
 */
package com.calveno.apps.myfield_cosmote.network;

import com.calveno.apps.myfield_cosmote.R;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class ApiRequest implements Response.Listener<JSONArray>, Response.ErrorListener {

    private ApiCallback listener;
    /**
     * Passed back unchanged with every outcome so one ApiCallback can tell its requests apart.
     */
    private String requestTag;
    private JsonArrayRequest request;
    private static final String TAG = "c";

    /**
     * Passes no polygon key, so the p_key header is only produced through the package-private
     * constructor below.
     */
    public ApiRequest(final Context context, int method, final String url, final JSONArray jsonBody, final String requestTag, final int opUnitId, final String token, final String adminPass, final ApiCallback listener) {
        this(context, method, url, jsonBody, requestTag, opUnitId, token, adminPass, null, listener);
    }

    // constructor with the key sent by polygon requests
    ApiRequest(final Context context, int method, final String url, final JSONArray jsonBody, final String requestTag, final int opUnitId, final String token, final String adminPass, final String polygonKey, final ApiCallback listener) {

        this.listener = listener;
        this.requestTag = requestTag;

        // Passing this as both listeners makes Volley call onResponse or onErrorResponse below,
        // which forward to the ApiCallback.
        request = new JsonArrayRequest(method, url, jsonBody, this, this) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls getHeaders when it performs the request, so values such as the last
                // sync time are read at send time, not when this object was built; a fresh map is
                // made on each call.
                Map<String, String> params = new HashMap<>();

                params.put("Authorization", "JWT " + token);
                params.put("adminpass", adminPass);
                params.put("appversionname", AppPreferences.getAppVersion());
                params.put("appversioncode", String.valueOf(AppPreferences.getMinDbVersion()));
                // -1 means use the stored op unit: opUnitId -1 sends
                // AppPreferences.getOpUnitId(context), while 7 sends "7".
                params.put("opunitid", String.valueOf(
                        (opUnitId == -1) ?
                                AppPreferences.getOpUnitId(context)
                                :
                                opUnitId
                        ));

                params.put("datefrom", AppPreferences.getLastSync(context));

                // Endpoints are matched by exact string equality with server_url plus the path, so
                // a URL with a query string or another base matches none of these branches and
                // gets only the common headers.
                if (url.equals(context.getString(R.string.server_url) + "login")) {
                    params.put("deviceserial", AppPreferences.getDeviceSerial());
                    params.put("devicebrand", AppPreferences.getDeviceBrand());
                    params.put("deviceproduct", AppPreferences.getDeviceProduct());
                    params.put("devicename", AppPreferences.getDeviceName());
                    params.put("devicemodel", AppPreferences.getDeviceModel());
                } else {
                    // Every other endpoint still sends the serial, so deviceserial is present on
                    // all requests.
                    params.put("deviceserial", AppPreferences.getDeviceSerial());
                }

                if (url.equals(context.getString(R.string.server_url) + "confirmadminaccess")) {

                    params.put("userid", String.valueOf(AppPreferences.getUserId(context)));
                }

                // The user endpoint adds the manufacturer, which login does not send; its serial
                // comes from the else branch above.
                if (url.equals(context.getString(R.string.server_url) + "user")) {
                    params.put("devicemanufacturer", AppPreferences.getDeviceManufacturer());
                    params.put("devicebrand", AppPreferences.getDeviceBrand());
                    params.put("deviceproduct", AppPreferences.getDeviceProduct());
                    params.put("devicename", AppPreferences.getDeviceName());
                    params.put("devicemodel", AppPreferences.getDeviceModel());
                }

                if (url.equals(context.getString(R.string.server_url) + "polygons_le") || url.equals(context.getString(R.string.server_url) + "polygons_cab")) {
                    try {
                        // The key is URL-encoded as UTF-8 before going into the header; if
                        // encoding fails the header is left out and only a log line is written.
                        params.put("p_key", URLEncoder.encode(polygonKey, StandardCharsets.UTF_8.displayName()));
                    } catch (UnsupportedEncodingException e) {
                        Logger.log(TAG, "cc- error encoding polygon key");
                    }
                }

                return params;
            }
        };

        // The policy has a 0 ms timeout, which HttpURLConnection treats as no limit, and one
        // retry; all other endpoints keep Volley's default policy.
        if (url.equals(context.getString(R.string.server_url) + "user") || url.equals(context.getString(R.string.server_url) + "pins")) {
            // set timeout for only USER & PIN requests
            request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

    /**
     * ApiRequest never sends anything itself; the caller must add this request to a queue, such as
     * through SecureRequestQueue.addToRequestQueue.
     */
    public JsonArrayRequest getRequest() {
        return request;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Forwards the failure with the tag given at construction.
        listener.onError(volleyError, requestTag);
    }

    @Override
    public void onResponse(JSONArray jsonArray) {
        // Forwards the parsed array with the tag given at construction.
        listener.onSuccess(jsonArray, requestTag);
    }
}
