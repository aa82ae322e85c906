/*
 * Models a fixed cable map item read from one cursor row, searchable by its id and counted through
 * the shared NetworkDataCache. Its label prefixes the id with the fixed kind set in the
 * constructor. getLookupKey returns the kentro_tek composite key rather than a parent key.
 */
package app.field.model;

import android.database.Cursor;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.List;

@SuppressWarnings("serial")
public class FixedCable extends MapItem {

    private String activeFlag;
    private String kentroCode;

    public FixedCable() {
        super();
    }

    public FixedCable (Cursor cursor, int indx) {
        super();
        cursor.moveToPosition(indx);
        this.key = cursor.getString(cursor.getColumnIndex("fixed_cable_sk"));
        this.tekCode = cursor.getString(cursor.getColumnIndex("tek"));
        this.kentroCode = cursor.getString(cursor.getColumnIndex("kentro"));
        // Kentro and tek are nulled to empty only inside the composite key, so a null tek gives a
        // key such as "K1_".
        this.compositeKey = nullToEmpty(cursor.getString(cursor.getColumnIndex("kentro"))) + "_" + nullToEmpty(tekCode);
        this.name = cursor.getString(cursor.getColumnIndex("fixed_cable_id"));
        // active_ind is kept raw. isActive counts the cable as active only when this is exactly Y.
        this.activeFlag = cursor.getString(cursor.getColumnIndex("active_ind"));
        this.unitId = cursor.getInt(cursor.getColumnIndex("op_unit_id"));
        this.level = 0;
        nullToEmpty(cursor.getString(cursor.getColumnIndex("par_dt")));
        this.kind = "ΣΤΑΘΕΡΟ";
        this.type = FC;
    }

    /**
     * Each uppercased chunk must occur in the cable id as stored, and any miss rejects the item.
     * For example, the query "12 A" needs both 12 and A in the id.
     */
    public  boolean matchesQuery(String query) {

        if (!isEnabled()) return false;

        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length == 0) return false;

        int missCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            if (!name.contains(chunks[i])) {
                missCount++;
            }
        }

        return missCount == 0;
    }

    /**
     * Counts the items the cache relates to this cable under listInit, and returns 0 when the
     * cache has no such list.
     */
    public int countInitItems() {
        List<MapItem> relatedItems = NetworkDataCache.findRelated(key, "listInit");
        if (relatedItems == null) return 0;
        else return relatedItems.size();
    }

    public String getKentroCode() {
        return kentroCode;
    }

    @Override
    public boolean isActive() {
        return activeFlag.equals("Y");
    }

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return "";
    }

    @Override
    public int getTypeCode() {
        return MapItem.FC;
    }

    @Override
    public String getRecordKey() {
        return "";
    }

    public String getLabel() {
        return kind + ": " + name;
    }

    public String getParentLabel () {
        return "";
    }

    public String getLookupKey() {
        return compositeKey;
    }

    @Override
    public String getSubtitle() {
        return getLabel();
    }

}
