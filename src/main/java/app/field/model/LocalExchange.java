/*
 * Models a local exchange read from one cursor row. Every string column is nulled to empty, so
 * matching and labels never see null. It counts the cabinets and fixed cables the shared
 * NetworkDataCache relates to its key and offers display names built from leName, code and tek.
 */
package app.field.model;

import android.database.Cursor;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.List;

@SuppressWarnings("serial")
public class LocalExchange extends MapItem {

    private String leName;

    public LocalExchange() {
    }

    public LocalExchange(Cursor cursor, int indx) {
        cursor.moveToPosition(indx);
        key = nullToEmpty(cursor.getString(cursor.getColumnIndex("le_sk")));
        tekCode = nullToEmpty(cursor.getString(cursor.getColumnIndex("tek")));
        name = nullToEmpty(cursor.getString(cursor.getColumnIndex("code")));
        leName = nullToEmpty(cursor.getString(cursor.getColumnIndex("le_name")));
        latitude = (cursor.getDouble(cursor.getColumnIndex("lat")));
        longitude = (cursor.getDouble(cursor.getColumnIndex("lon")));
        unitId = (cursor.getInt(cursor.getColumnIndex("op_unit_id")));
        level = 0;
        type = LE;
    }

    /**
     * Every uppercased chunk must appear in the code or the exchange name, compared as stored. A
     * single miss rejects the exchange.
     */
    public  boolean matchesQuery(String query) {

        if (!isEnabled()) return false;

        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length == 0) return false;

        int missCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            if (!name.contains(chunks[i]) &&
                    !leName.contains(chunks[i])) {
                missCount++;
            }
        }

        return missCount == 0;
    }

    /**
     * Both counters fetch the listAll relation for this key and count its members by type, and a
     * missing relation gives 0. For a relation holding two cabinets and one fixed cable,
     * countCabinets returns 2 and countFixedCables returns 1.
     */
    public int countCabinets() {
        List<MapItem> relatedItems = NetworkDataCache.findRelated(key, "listAll");
        if (relatedItems == null) return 0;
        int cCount = 0;
        for (MapItem item : relatedItems) {
            if (item.isCabinet()) cCount++;
        }

        return cCount;
    }

    public int countFixedCables() {
        List<MapItem> relatedItems = NetworkDataCache.findRelated(key, "listAll");
        if (relatedItems == null) return 0;
        int fcCount = 0;
        for (MapItem item : relatedItems) {
            if (item.isFixedCable()) fcCount++;
        }
        return fcCount;

    }

    public String getShortName() {
        return "Α/Κ: " + leName;
    }

    /**
     * Joins tek and code with a hyphen, so tek T1 and code 100 give T1-100.
     */
    public String getCodedName() {
        return tekCode + "-" + name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Gives the name followed by the code in brackets, so leName A with code 100 gives "A, (100)".
     */
    public String getDescription() {
        return leName + ", (" + name + ")";
    }

    @Override
    public int getTypeCode() {
        return MapItem.LE;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    public String getLabel() {
        return leName;
    }

    public String getParentLabel () {
        return "";
    }

    public String getLookupKey() {
        return "";
    }

}
