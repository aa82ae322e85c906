/*
 * Represents a cable joint on the map, either loaded from a local database row or created on the
 * spot from a location, an optional depth and a kind. The kind drives the icon, label and type
 * code through parallel switches over the same two escaped values. saveToServer packs the fields
 * into one JSON record marked for creation, hands it to SyncDataHelper for the CABLE_JOINT table,
 * and returns the count that call reports.
 */
package app.field.model;

import android.content.Context;
import android.database.Cursor;

import app.map.marker.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CableJoint extends MapItem {

    public static final String TAG = CableJoint.class.getSimpleName();

    private double depth;
    private long createdAt;

    public CableJoint(Cursor cursor, int row) {
        cursor.moveToPosition(row);
        this.key = cursor.getString(cursor.getColumnIndex("_key"));
        // A NULL code is stored as "", so matchesQuery can call contains on name.
        this.name = cursor.isNull(cursor.getColumnIndex("code")) ? "" : cursor.getString(cursor.getColumnIndex("code"));
        this.kind = cursor.getString(cursor.getColumnIndex("type"));
        this.depth = cursor.getDouble(cursor.getColumnIndex("depth"));
        this.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
        // level holds the id of the user who created the joint, not a depth in the map hierarchy.
        this.level = cursor.getInt(cursor.getColumnIndex("created_user_id"));
        // The stored value is used as milliseconds, since getCreatedDate passes it straight to
        // Date.
        this.createdAt = cursor.getLong(cursor.getColumnIndex("created_datetime"));
        this.unitId = cursor.getInt(cursor.getColumnIndex("op_unit_id"));

        this.type = MapItem.CJ;

        // 999 marks an unknown depth
        if (this.depth==0){this.depth = 999;}
    }

    public CableJoint(LatLng location, Double depth, String kind, Context context) {
        this.type = MapItem.CJ;
        this.key = Logger.generateKey(MapItem.CJ, context);
        this.name = "";
        this.kind = kind;
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        this.level = AppPreferences.getUserId(context);
        this.unitId = AppPreferences.getOpUnitId(context);
        // A null depth becomes the same 999 marker that a zero depth from the database gets.
        this.depth = (depth!=null) ? depth : 999;
        // The creation time is taken at construction; refreshTimestamp can reset it before
        // saveToServer is called.
        this.createdAt = System.currentTimeMillis();
    }

    @Override
    public boolean matchesQuery(String query) {
        if (!isEnabled()) {
            return false;
        }
        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length==0) {return false;}
        int missCount = 0;
        for (int i=0; i<chunks.length; i++) {
            // A term matches the key, the code, or either of two fixed escaped words. Because of
            // those words, a term that is part of either word matches every joint.
            if ( key.contains(chunks[i]) || name.contains(chunks[i]) || "\u03a3\u03a5\u039d\u0394\u0395\u03a3\u039c\u039f\u03a3".contains(chunks[i]) || "\u039c\u039f\u03a5\u03a6\u0391".contains(chunks[i]) ) {
                // term matched
            } else {
                missCount++;
            }
        }
        return (missCount==0);
    }

    public Date getCreatedDate(){
        return new Date(createdAt);
    }

    public Date getCreatedAt(){
        return getCreatedDate();
    }

    public LatLng getPosition(){
        return getLocation();
    }

    public String getDepth() {
        // The 999 marker is shown as "-". Other depths use Java double text, so 2 becomes "2.0".
        return (this.depth!=999) ? String.valueOf(this.depth) : "-";
    }

    public int getIconResource() {
        return getIconResId();
    }

    public int getIconResId() {
        // Any other kind returns -1, which is not a valid drawable id.
        switch (kind) {
            case "\u03a7\u0391\u039b\u039a\u039f\u03a3": return R.drawable.cj_copper_144;
            case "\u039f\u03a0\u03a4\u0399\u039a\u0397 \u0399\u039d\u0391": return R.drawable.cj_optical_128;
            default: return -1;
        }
    }

    public void refreshTimestamp(){
        this.createdAt = System.currentTimeMillis();
    }

    public int saveToServer(Context context){

        JSONArray resultJA = new JSONArray();

        Map<String, Object> cjMap = new HashMap<>();

        cjMap.put("_key", key);
        cjMap.put("code", name);
        cjMap.put("type", kind);
        cjMap.put("depth", depth);
        cjMap.put("lat", latitude);
        cjMap.put("lon", longitude);
        cjMap.put("op_unit_id", unitId);
        cjMap.put("created_user_id", level);
        cjMap.put("created_datetime", createdAt);
        // The record is flagged with sync status "PE", pending operation "C" and record status
        // "A", so it is stored as an entry still waiting to be sent.
        cjMap.put("sync_status", "PE");
        cjMap.put("pending_remote_operation", "C");
        cjMap.put("record_status", "A");

        JSONObject cjJO = new JSONObject(cjMap);

        resultJA.put(cjJO);


        // The return value is the row count from bulkInsertJson, which is also logged.
        int insertResult = SyncDataHelper.bulkInsertJson(context, resultJA, "CABLE_JOINT");
        Logger.log(TAG, "cc- cablejoints inserted: " + insertResult);

        return insertResult;

    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getTypeCode() {
        int typeCode;
        // Each of the two escaped kinds gets its own code, 802 or 801, and any other kind gets -1.
        switch (kind) {
            case "\u039f\u03a0\u03a4\u0399\u039a\u0397 \u0399\u039d\u0391":
                typeCode = 802;
                break;
            case "\u03a7\u0391\u039b\u039a\u039f\u03a3":
                typeCode = 801;
                break;
            default:
                typeCode = -1;
                break;
        }
        return typeCode;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    @Override
    public String getLabel() {
        String label;
        // The label is one of two fixed escaped texts chosen by kind, or "" for any other kind.
        switch (kind) {
            case "\u03a7\u0391\u039b\u039a\u039f\u03a3":
                label = "\u03a3\u03a5\u039d\u0394\u0395\u03a3\u039c\u039f\u03a3 \u039a\u0391\u039b\u03a9\u0394\u0399\u039f\u03a5 \u03a7\u0391\u039b\u039a\u039f\u03a5";
                break;
            case "\u039f\u03a0\u03a4\u0399\u039a\u0397 \u0399\u039d\u0391":
                label = "\u03a3\u03a5\u039d\u0394\u0395\u03a3\u039c\u039f\u03a3 \u039f\u03a0\u03a4\u0399\u039a\u0397\u03a3 \u0399\u039d\u0391\u03a3";
                break;
            default:
                label = "";
        }
        return label;
    }

    @Override
    public String getParentLabel() {
        return "";
    }

    @Override
    public String getLookupKey() {
        return "";
    }

}
