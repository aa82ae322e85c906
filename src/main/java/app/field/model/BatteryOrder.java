/*
 * Parses one battery-order JSON record into plain fields and links it to the network map. The
 * constructor reads the record and the getters return its fields unchanged. resolveDslam looks the
 * stored dslam key up in NetworkDataCache and returns the element only when it reports itself as a
 * DSLAM. isCompleted compares the parsed status against one fixed text.
 */
package app.field.model;

import android.content.Context;

import app.map.marker.Logger;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryOrder {

    public static final String TAG = "b";

    String orderKey;
    String dslamKey;
    String status;

    String manufacturer;
    String batteryType;
    String comments;
    long completionDate;

    /**
     * Only a missing or mistyped order_pk stops parsing with a JSONException; any other missing
     * field keeps its default ("" or 0) and the fields after it are still read.
     */
    public BatteryOrder(JSONObject json, Context context) {
        try {
            orderKey = json.getString("order_pk");
            dslamKey = json.optString("dslam_sk");
            status = json.optString("order_status");

            manufacturer = json.optString("manufacturer");
            batteryType = json.optString("battery_type");
            comments = json.optString("user_comments");
            // completion_date is read as seconds and scaled to milliseconds, so 5 becomes 5000; a
            // missing value gives 0.
            completionDate = json.optLong("completion_date")*1000L;

        } catch (JSONException e) {
            // The error is only logged and the object is still built. When order_pk fails, every
            // String field stays null and completionDate stays 0.
            Logger.log(TAG, "cc- error creating BatteryOrder object -> " + e.getMessage());
        }
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getBatteryType() {
        return batteryType;
    }

    public String getComments() {
        return comments;
    }

    public long getCompletionDate() {
        return completionDate;
    }

    /**
     * Returns null both when the key is not cached and when the cached element is not a DSLAM, so
     * callers must check for null.
     */
    public Dslam resolveDslam() {
        MapItem candidateDslam = NetworkDataCache.getElement(dslamKey);
        if (candidateDslam!=null && candidateDslam.isDslam()) {
            return (Dslam) candidateDslam;
        }
        return null;
    }

    public String getDslamKey() {
        return dslamKey;
    }

    public String getOrderKey() {
        return orderKey;
    }

    /**
     * False when parsing failed before order_status was read.
     */
    public boolean isCompleted() {
        if ("COMPLETED".equals(status)) {
            return true;
        } else {
            return false;
        }
    }

}
