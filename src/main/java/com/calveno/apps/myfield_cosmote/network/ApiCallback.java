/*
 * Callbacks an API request reports to, each passed the request's own tag.
 */
package com.calveno.apps.myfield_cosmote.network;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface ApiCallback {

    void onError(VolleyError error, String requestTag);
    void onSuccess(JSONArray response, String requestTag);
}
