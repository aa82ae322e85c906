/*
 * Models a cabinet read from one cursor row; unlike Box, it keeps its own latitude and longitude.
 * The exchange is found in NetworkDataCache through compositeKey, which joins kentro and tek.
 * DSLAMs are found through findRelated on the cabinet key. getDatedItems resolves each DSLAM's
 * dated entity, and hasDatedItems runs that whole lookup just to test for any.
 */
package app.field.model;

import android.database.Cursor;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.ArrayList;
import java.util.List;

public class Cabinet extends MapItem {

    private String kentro;
    private String cabinetType;
    private String activeFlag;

    public Cabinet() {
    }

    public Cabinet(Cursor cursor, int row) {
        cursor.moveToPosition(row);
        this.key = cursor.getString(cursor.getColumnIndex("kv_sk"));
        this.parentKey = cursor.getString(cursor.getColumnIndex("parent_kv_sk"));
        // name, tek, detail and cabinetType pass through nullToEmpty, so matchesQuery and getCode
        // can work on them without null checks. kentro and kind are stored as read.
        this.name = nullToEmpty(cursor.getString(cursor.getColumnIndex("kv_id")));
        this.kind = cursor.getString(cursor.getColumnIndex("kv_type"));
        this.tekCode = nullToEmpty(cursor.getString(cursor.getColumnIndex("tek")));
        this.kentro = cursor.getString(cursor.getColumnIndex("kentro"));
        this.compositeKey = kentro + "_" + tekCode;
        this.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        this.longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
        this.detail = nullToEmpty(cursor.getString(cursor.getColumnIndex("kv_address")));
        this.cabinetType = nullToEmpty(cursor.getString(cursor.getColumnIndex("cabinet_type")));
        activeFlag = cursor.getString(cursor.getColumnIndex("active_ind"));
        this.unitId = cursor.getInt(cursor.getColumnIndex("op_unit_id"));
        this.level = 0;
        nullToEmpty(cursor.getString(cursor.getColumnIndex("par_dt")));
        this.type = MapItem.CB;
    }

    @Override
    public boolean matchesQuery(String query) {
        if (!isEnabled()) {
            return false;
        }
        // Uses the same all-terms rule as Box, and also searches kentro and the cabinet type.
        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length==0) {return false;}
        int missCount = 0;
        for (int i=0; i<chunks.length; i++) {
            if ( name.contains(chunks[i]) ||
                 kind.contains(chunks[i]) ||
                 detail.contains(chunks[i]) ||
                 kentro.contains(chunks[i]) ||
                 cabinetType.contains(chunks[i])
                 ) {
                // term matched
            } else {
                missCount++;
            }
        }
        return (missCount==0);
    }

    @Override
    public boolean isActive() {
        return activeFlag.equals("Y");
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getDescription() {
        // Addresses of three characters or fewer are treated as empty.
        return ((detail != null) && (detail.length() > 3)) ? detail : "";
    }

    @Override
    public int getTypeCode() {
        return MapItem.CB;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    @Override
    public String getLabel() {
        return (kind + ": " + name);
    }

    @Override
    public String getParentLabel() {
        MapItem exchangeElement = NetworkDataCache.getElement(this.compositeKey);
        if (exchangeElement == null) {
            return "";
        }
        return exchangeElement.getLabel();
    }

    @Override
    public String getLookupKey() {
        // A cabinet with no parent cabinet falls back to the exchange composite key. parentKey
        // must not be null here.
        return parentKey.equals("") ? compositeKey : parentKey;
    }

    public boolean isMainCabinet() {
        // A cabinet counts as the main cabinet only when its name is exactly "C000".
        return name.equals("C000");
    }

    public List<DatedItem> getDatedItems(){
        List<DatedItem> result = new ArrayList<DatedItem>();
        List<Dslam> dslams = getDslams();
        for (Dslam dslam : dslams){
            DatedItem dslamData = dslam.resolveEntity();
            if (dslamData!=null){
                result.add(dslamData);
            }
        }
        return result;
    }

    public List<Dslam> getDslams(){
        List<Dslam> dslams = new ArrayList<Dslam>();
        // A null result from findRelated gives an empty list. Related elements that are not DSLAMs
        // are dropped.
        List<MapItem> allDslams = NetworkDataCache.findRelated(key, "listInit");
        if (allDslams==null){ return dslams;}
        for (MapItem entity : allDslams){
            if (entity.isDslam()){
                dslams.add((Dslam) entity);
            }
        }
        return dslams;
    }

    public String getLineExchangeKey() {
        return compositeKey;
    }

    @Override
    public String getCode() {
        // For example, tek "34", kentro "12" and name "C001" give "34-12-C001".
        return tekCode + "-" + kentro + "-" + name;
    }

    public boolean hasDatedItems(){
        // Rebuilds and resolves the full DSLAM list on every call.
        return getDatedItems().size()>0;
    }

    @Override
    public String getTekCode() {
        return tekCode;
    }

    @Override
    public String getSubtitle() {
        String subtitle = getLabel();
        String detail = getDescription();
        // getDescription already returns "" for short addresses, so this test only skips that
        // empty case.
        if (detail.length()>3) {
            subtitle += " (" + detail + ")";
        }
        return subtitle;
    }

}
