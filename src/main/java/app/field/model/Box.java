/*
 * Models a box element of the network map. It is built from one cursor row, from explicit values,
 * or as a blank box bound to a map pin. Its related elements are found in NetworkDataCache by
 * stored keys: parentKey gives the cabinet or fixed cable, compositeKey gives the exchange, and
 * the box's own key gives the pin that supplies its location. Search, labels and type codes come
 * from the name, kind and address fields set at construction.
 */
package app.field.model;

import android.content.Context;
import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

public class Box extends MapItem {

    private String kvId;
    private String fixedCableKey;
    private String fixedCableId;
    private String relatedKey;

    private String activeFlag;

    public Box() {
    }

    /**
     * Moves the cursor to row and reads columns by name, so row must be a valid position.
     * parent_kv_sk, fixed_cable_sk and box_id must not be null, because equals and split are
     * called on them below.
     */
    public Box(Cursor cursor, int row) {

        cursor.moveToPosition(row);

        this.key = cursor.getString(cursor.getColumnIndex("box_sk"));
        this.parentKey = cursor.getString(cursor.getColumnIndex("kv_sk"));
        this.kvId = cursor.getString(cursor.getColumnIndex("kv_id"));
        this.fixedCableId = cursor.getString(cursor.getColumnIndex("fixed_cable_id"));
        this.name = cursor.getString(cursor.getColumnIndex("box_id"));
        this.kind = cursor.getString(cursor.getColumnIndex("box_type"));
        this.tekCode = cursor.getString(cursor.getColumnIndex("tek"));
        // kentro and tek are joined with an underscore, so "12" and "34" give "12_34". This is the
        // key that getLocalExchangeName and getTekCode look up.
        this.compositeKey = cursor.getString(cursor.getColumnIndex("kentro")) + "_" + tekCode;
        this.detail = cursor.getString(cursor.getColumnIndex("box_address"));
        this.fixedCableKey = cursor.getString(cursor.getColumnIndex("fixed_cable_sk"));
        this.activeFlag = cursor.getString(cursor.getColumnIndex("active_ind"));
        cursor.getString(cursor.getColumnIndex("spare_ind"));
        this.unitId = cursor.getInt(cursor.getColumnIndex("op_unit_id"));
        this.level = 0;
        cursor.getString(cursor.getColumnIndex("par_dt"));

        // without a cabinet key, the fixed cable key becomes the parent key
        if (parentKey.equals("") & !fixedCableKey.equals("")) {
            parentKey = fixedCableKey;
        }
        // a box id prefixed with the cable or cabinet id keeps only its own part
        String[] boxCodeParts = name.split(" ");
        // For example, "F12 07" with fixedCableId "F12" is shortened to "07". "F12 07 A" splits
        // into three parts and keeps its full name.
        boolean flag_composite_code = (boxCodeParts.length == 2);
        boolean flag_cable_code_correct = (boxCodeParts[0].equals(fixedCableId) || (boxCodeParts[0].equals(kvId)));

        if (flag_composite_code & flag_cable_code_correct) {
            name = boxCodeParts[1];
        }

        this.type = MapItem.BX;

    }

    /**
     * activeFlag "A" becomes "Y" and any other value becomes "N", so isActive reads the same as it
     * does for cursor rows. activeFlag must not be null. kvId and fixedCableKey stay null here.
     */
    public Box(String boxKey, String kvKey, String compositeKey, String relatedKey, String boxId, String boxType, String tek, String address, String activeFlag, int unitId) {
        this.key = boxKey;
        this.parentKey = kvKey;
        this.compositeKey = compositeKey;
        this.relatedKey = relatedKey;
        this.name = boxId;
        this.kind = boxType;
        this.detail = address;
        this.tekCode = tek;
        this.unitId = unitId;
        this.type = MapItem.BX;
        this.activeFlag = activeFlag.equals("A") ? "Y" : "N";
    }

    /**
     * The key is the type code text for BX, a colon and the pin key. kind gets the value that
     * getTypeCode maps to 701, and level holds the current user id instead of 0.
     */
    public Box(Context context, MapPin2 pin) {
        this.type = MapItem.BX;
        this.key = MapItem.typeCode(this.type) + ":" + pin.getKey();

        this.parentKey = "";
        this.kvId = "";
        this.fixedCableId = "";
        this.name = "";
        this.kind = "\u0392\u039f\u03a7";
        this.tekCode = "";
        this.compositeKey = "";
        this.detail = "";
        this.fixedCableKey = "";
        this.activeFlag = "Y";
        this.unitId = AppPreferences.getOpUnitId(context);
        this.level = AppPreferences.getUserId(context);
    }

    @Override
    public boolean matchesQuery(String query) {

        if (!isEnabled()){
            return false;
        } else {
            // Every space-separated term, uppercased, must appear in name, kind or detail, and a
            // single miss fails the query. A query of only spaces splits into no chunks and
            // returns false. An empty query gives one empty chunk, which any non-null field
            // contains, so it matches.
            String[] chunks = query.toUpperCase().split(" ");
            if (chunks.length==0) {return false;}
            int missCount = 0;
            for (int i=0; i<chunks.length; i++) {
                if ( (name!=null && name.contains(chunks[i])) || (kind!=null && kind.contains(chunks[i])) || (detail!=null && detail.contains(chunks[i])) ){
                    // term matched
                } else {
                    missCount++;
                }
            }
            return (missCount==0);
        }
    }

    public boolean isCandidate() {
        // The box is a candidate only when it has no pin yet and it passes one of two tests. The
        // first needs the first escaped kind plus either escaped address word. The second needs
        // the other kind, its address word, and "99" in the name.
        if ((kind.equals("\u0395\u0399\u03a3") && (detail.contains("\u0395\u0399\u039a\u039f\u039d\u0399\u039a\u039f") || detail.contains("\u0395\u0399\u039a\u039f\u039d\u0399\u039a\u0397")) && !loadCoordinates())
                || (kind.equals("\u0392\u039f\u03a7") && detail.contains("\u03a6\u0391\u039d\u03a4\u0391\u03a3\u03a4\u0399\u039a\u039f") && name.contains("99") && !loadCoordinates())) {
            return true;
        } else {
            return false;
        }
    }

    public String getKvLabel() {
        if (parentKey!=null) {
            // Returns "" when there is no parent key or the parent is not cached.
            MapItem parentElement = NetworkDataCache.getElement(parentKey);
            if (parentElement!=null) {
                return parentElement.getLabel();
            }
        }
        return "";
    }

    @Override
    public boolean isActive() {
        return activeFlag.equals("Y");
    }

    @Override
    public LatLng getLocation() {
        // A box stores no coordinates; its position is the position of the pin cached for its key,
        // or null when there is none.
        MapItem pin = NetworkDataCache.findPinForElement(key);
        if (pin!=null) {
           return pin.getLocation();
        } else {
            return null;
        }
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getDescription() {
        return compositeKey + ", " + parentKey;
    }

    @Override
    public int getTypeCode() {
        int code;
        // Each of the two escaped kinds gets its own code, 701 or 702, and any other kind gets -1.
        switch (kind) {
            case "\u0392\u039f\u03a7":
                code = 701;
                break;
            case "\u0395\u0399\u03a3":
                code = 702;
                break;
            default:
                code = -1;
        }
        return code;
    }

    @Override
    public String getRecordKey() {
        // Returns the pin's own key, not the box key, or null when no pin exists.
        MapPin2 pin = NetworkDataCache.findPinForElement(key);
        return pin!=null ? pin.getKey() : null;
    }

    @Override
    public String getLabel() {
        return (kind + ": " + name);
    }

    @Override
    public String getParentLabel() {

        // Builds a label of the form exchange, then parent label, then related label, joined by "
        // | ". The exchange is found through the parent element's compositeKey.
        MapItem parentElement = NetworkDataCache.getElement(parentKey);
        String exchangeName = null;

        if (parentElement != null) {
            MapItem exchangeElement = NetworkDataCache.getElement(parentElement.getCompositeKey());
            if (exchangeElement!=null) {
                exchangeName = exchangeElement.getName();
            }
        }

        // With no exchange name, the text "null", or VIRTUAL anywhere in the name, the whole label
        // is empty.
        if (exchangeName==null || exchangeName.equals("null") || exchangeName.toUpperCase().contains("VIRTUAL")) {
            return "";
        }

        String parentLabel = "\u0391/\u039a: " + exchangeName;
        if (parentElement.getLabel() != null) {
            if (parentElement.getLabel().toUpperCase().contains("VIRTUAL")) {
                return parentLabel;
            }
            parentLabel += " | " + parentElement.getLabel();
        } else {
            return parentLabel;
        }

        // The related label is added only when relatedKey differs from both parentKey and
        // compositeKey, so the same element is not listed twice. The label stops at the parent
        // part when the related element is missing or its label contains VIRTUAL.
        if (relatedKey!=null && relatedKey.length()>0 && !relatedKey.equals(parentKey) && !relatedKey.equals(compositeKey)) {
            MapItem relatedElement = NetworkDataCache.getElement(relatedKey);
            if (relatedElement != null) {
                if (relatedElement.getLabel().toUpperCase().contains("VIRTUAL")) {
                    return parentLabel;
                }
                parentLabel += " | " + relatedElement.getLabel();
            } else {
                return parentLabel;
            }
        }
        return parentLabel;
    }

    @Override
    public String getLookupKey() {
        return parentKey;
    }

    @Override
    public String getLocalExchangeName() {
        if (compositeKey!=null) {
            MapItem exchangeElement = NetworkDataCache.getElement(compositeKey);
            if (exchangeElement != null) {
                return exchangeElement.getName();
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public String getTekCode() {
        MapItem exchangeElement = NetworkDataCache.getElement(compositeKey);
        return (exchangeElement!=null) ? exchangeElement.getTekCode() : "";
    }

    @Override
    public String getSubtitle() {
        String subtitle = getLabel();
        // The address is appended only when it is longer than three characters, so "A1" gives just
        // the label.
        if (detail!=null && detail.length()>3) {
            subtitle += " (" + detail + ")";
        }
        return subtitle;
    }

    @Override
    public boolean loadCoordinates() {
        // isCandidate uses the negation of this to require a box that has no pin yet.
        return NetworkDataCache.findPinForElement(key)!=null;
    }


}
