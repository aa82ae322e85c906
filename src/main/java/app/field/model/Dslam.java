/*
 * Models a DSLAM map item built from one database cursor row, with search matching and lookups of
 * its parent cabinet, rack record and connection state through the shared NetworkDataCache. The
 * cursor constructor fills the inherited key, name, kind, coordinates and unit id, then derives
 * the composite key from kentro and tek. Parent lookups go through parentKey and fall back to the
 * composite key when no parent key is set. Query matching and labels read only fields set by the
 * cursor constructor, so an instance made with the no-arg constructor leaves them null.
 */
package app.field.model;

import android.database.Cursor;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

@SuppressWarnings("serial")
public class Dslam extends MapItem {

    private String dslamName;
    private String eettCode;
    private String kentroCode;
    private String siteType;
    private String siteDescription;
    private String onuCode;
    private String vendor;
    private String technology;


    public Dslam() {
        super();
    }

    /**
     * Moves the cursor to row indx first, so every read below comes from that row wherever the
     * cursor was left.
     */
    public Dslam( Cursor cursor, int indx) {
        super();
        cursor.moveToPosition(indx);
        this.key = cursor.getString(cursor.getColumnIndex("dslam_sk"));
        this.name = cursor.getString(cursor.getColumnIndex("dslam_code"));
        this.eettCode = cursor.getString(cursor.getColumnIndex("eett_code"));
        this.tekCode = nullToEmpty(cursor.getString(cursor.getColumnIndex("tek")));
        this.kentroCode = nullToEmpty(cursor.getString(cursor.getColumnIndex("kentro")));
        // Built from the already nulled kentro and tek, so a row with kentro K1 and no tek gives
        // the composite key K1_.
        this.compositeKey = this.kentroCode + "_" + this.tekCode;
        this.parentKey = cursor.getString(cursor.getColumnIndex("kv_sk"));
        this.siteType = cursor.getString(cursor.getColumnIndex("site"));
        this.siteDescription = cursor.getString(cursor.getColumnIndex("site_description"));
        cursor.getInt(cursor.getColumnIndex("onu_sk"));
        this.onuCode = cursor.getString(cursor.getColumnIndex("onu_code"));
        this.dslamName = cursor.getString(cursor.getColumnIndex("dslam_name"));
        this.vendor = cursor.getString(cursor.getColumnIndex("dslam_vendor"));
        this.kind = cursor.getString(cursor.getColumnIndex("dslam_type"));
        this.technology = cursor.getString(cursor.getColumnIndex("dslam_technology"));
        this.latitude = cursor.getDouble(cursor.getColumnIndex("dslam_lat"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("dslam_lon"));
        cursor.getDouble(cursor.getColumnIndex("parent_site_lat"));
        cursor.getDouble(cursor.getColumnIndex("parent_site_lon"));
        this.unitId = cursor.getInt(cursor.getColumnIndex("op_unit_id"));
        this.level = 0;
        nullToEmpty(cursor.getString(cursor.getColumnIndex("par_dt")));
        // onuCode is made non-null before the equals check below. An ONU code of C000 then
        // overrides the site column with LE, which makes isAtLocalExchange report true.
        if (this.onuCode == null) this.onuCode = "";
        if (this.onuCode.equals("C000")) {
            this.siteType = "LE";
        }
        this.type = MapItem.DSLAM;
    }

    /**
     * The query is uppercased and split on single spaces. Every chunk must appear in at least one
     * field or in the literal DSLAM, and any miss rejects the item. For the query "dslam 5", DSLAM
     * hits the literal and 5 must then occur in a field. name is compared as stored, while the
     * other fields are uppercased first.
     */
    public  boolean matchesQuery(String query) {

        if (!isEnabled()) return false;

        String[] chunks = query.toUpperCase().split(" ");
        // Only a query made solely of spaces yields no chunks. An empty query gives one empty
        // chunk, which every contains call accepts, so it matches.
        if (chunks.length == 0) return false;

        int missCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            if (!name.contains(chunks[i]) && !kentroCode.toUpperCase().contains(chunks[i]) &&
                    !kind.toUpperCase().contains(chunks[i]) &&
                    !dslamName.toUpperCase().contains(chunks[i]) &&
                    !technology.toUpperCase().contains(chunks[i]) &&
                    !vendor.toUpperCase().contains(chunks[i]) &&
                    !("DSLAM").contains(chunks[i]) &&
                    !eettCode.toUpperCase().contains(chunks[i])) {
                missCount++;
            }
        }
        return missCount == 0;
    }

    public DatedItem getRack() { return NetworkDataCache.getLatestRecord(key); }

    public DatedItem resolveEntity() { return getRack(); }

    public String getEettCode() {
        return eettCode;
    }

    /**
     * Both cabinet getters return the empty string unless parentKey resolves in the cache to a
     * cabinet. getCabinetName gives that cabinet's label and getParentCabinetName gives its code.
     */
    public String getCabinetName() {
        MapItem ce = NetworkDataCache.getElement(parentKey);
        if (ce != null && ce.isCabinet()) return ce.getLabel();
        else return "";
    }

    public String getParentCabinetName() {
        MapItem ce = NetworkDataCache.getElement(parentKey);
        if (ce != null && ce.isCabinet()) return ((Cabinet)ce).getCode();
        else return "";
    }

    public String getSiteType() {
        return siteType;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public String getTechnology() {
        return technology;
    }

    public String getVendor() {
        return vendor;
    }

    public boolean isConnected() {
        return NetworkDataCache.isActive(key);
    }

    public boolean isAtLocalExchange() {
        return siteType.equals("LE");
    }

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return "";
    }

    @Override
    public int getTypeCode() {
        return MapItem.DSLAM;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    public String getLabel() {
        return dslamName;
    }

    /**
     * Resolves through getLookupKey, so a DSLAM without a parent key is described by whatever the
     * cache holds under its kentro_tek composite key, or by the empty string when nothing is
     * found.
     */
    public String getParentLabel () {
        MapItem ce = NetworkDataCache.getElement(getLookupKey());
        if (ce == null) return "";
        return ce.getDescription();
    }

    /**
     * A null or empty parent key falls back to the kentro_tek composite key.
     */
    public String getLookupKey() {
        // if a parent cabinet exists, return its key
        return parentKey == null || parentKey.equals("") ? compositeKey : parentKey;
    }

}
