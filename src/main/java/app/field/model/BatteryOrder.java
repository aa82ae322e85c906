package app.field.model;

import android.content.Context;

import app.map.marker.Logger;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryOrder {

    public static final String TAG;

    static {
        TAG = "b";
    }

    String orderKey;
    String dslamKey;
    String status;

    String manufacturer;
    String batteryType;
    String comments;
    long completionDate;

    /**
     * On the first missing or mistyped field the JSONException stops parsing, so every later field
     * keeps its default (null or 0) and only a log line records it.
     */
    public BatteryOrder(JSONObject json, Context context) {
        try {
            orderKey = json.getString("order_pk");
            // Several fields are read only to make their absence raise JSONException; the values
            // are discarded.
            json.getString("order_type");
            dslamKey = json.getString("dslam_sk");
            json.getLong("order_date");
            json.getInt("order_submitted_by");
            json.getLong("installation_schedule_date");
            status = json.getString("order_status");

            manufacturer = json.getString("manufacturer");
            batteryType = json.getString("battery_type");
            json.getString("battery_type_removed");
            json.getString("contractor");
            json.getString("processed_by");
            comments = json.getString("user_comments");
            // The JSON value is in seconds; multiplying by 1000 gives milliseconds for Date, e.g.
            // 1700000000 becomes 1700000000000.
            completionDate = json.getLong("completion_date")*1000L;

        } catch (JSONException e) {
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
     * Throws NullPointerException when parsing failed before order_status was read.
     */
    public boolean isCompleted() {
        if (status.equals("COMPLETED")) {
            return true;
        } else {
            return false;
        }
    }

}
