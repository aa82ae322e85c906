/*
 * Serializable base for every map item. It holds shared identity, keys, coordinates and a type
 * code, and answers type, parent and location queries by consulting the shared NetworkDataCache.
 * Subclasses set type in their constructors, and the is-methods, typeCode and isEnabled all key
 * off that int. Location and parent lookups resolve keys through the cache on each call, so their
 * results follow the cache's current content. Subclasses supply matching, labels, level and their
 * lookup key.
 */
package app.field.model;

import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.io.Serializable;
import java.util.List;

public abstract class MapItem implements Serializable {

    protected int type;
    protected String key;
    protected String parentKey;
    protected String compositeKey;
    protected int level;
    protected String tekCode;
    protected String name;
    protected String detail;
    protected String kind;
    protected double latitude = 0.0d;
    protected double longitude = 0.0d;
    protected int unitId;

    /**
     * Maps a type constant to its short code, and any unknown number gives the empty string. The
     * cases mirror the constants below: DSLAM (3) gives "DSLAM" and BT (11) gives "BT".
     */
    public static String typeCode(int type) {
        String result;
        switch (type) {
            case 0:
                result = "LE";
                break;
            case 2:
                result = "FC";
                break;
            case 3:
                result = "DSLAM";
                break;
            case 9:
                result = "TS";
                break;
            case 1:
                result = "CB";
                break;
            case 4:
                result = "PN";
                break;
            case 5:
                result = "CT";
                break;
            case 6:
                result = "CL";
                break;
            case 7:
                result = "BX";
                break;
            case 8:
                result = "CJ";
                break;
            case 10:
                result = "NT";
                break;
            case 11:
                result = "BT";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    public static final int LE = 0;
    public static final int FC = 2;
    public static final int DSLAM = 3;
    public static final int CT = 5;
    public static final int BX = 7;
    public static final int NT = 10;
    public static final int PN = 4;
    public static final int CB = 1;
    public static final int CL = 6;
    public static final int CJ = 8;
    public static final int TS = 9;
    public static final int BT = 11;

    protected String nullToEmpty(String source) {
        if (source == null) {
            return "";
        }
        return source;
    }

    public boolean isBx() {
        return type == BX;
    }

    public boolean isCabinet() {
        return type == CB;
    }

    public boolean isCj() {
        return type == CJ;
    }

    public boolean isCableJoint() { return isCj(); }

    public boolean isCl() { return type == CL; }

    public boolean isCt() {
        return type == CT;
    }

    public boolean isDslam() {
        return type == DSLAM;
    }

    /**
     * Groups boxes, DSLAMs, CL items and cable joints. Cabinets, fixed cables and exchanges are
     * not included.
     */
    public boolean isNetworkElement() {
        return type == BX
                || type == DSLAM
                || type == CL
                || type == CJ;
    }

    public boolean isFixedCable() {
        return type == FC;
    }

    public boolean isLocalExchange() {return type == LE; }

    public boolean isNt() { return type == NT; }

    public boolean isPn() { return type == PN;}

    public boolean isTask() {
        return type == TS;
    }

    /**
     * A box counts as empty when its name is the empty string. The name must be non-null for a
     * box.
     */
    public boolean isEmptyBx() {
        return (type == BX && this.name.equals(""));
    }

    /**
     * The result depends only on the item's type and the flag MainActivity holds for it, so all
     * items of one type are enabled or disabled together.
     */
    public boolean isEnabled() { return MainActivity.isFlagSet(type); }

    public abstract boolean matchesQuery(String query);

    public String getDetail() {
        return detail == null ? "" : detail;
    }

    public String getAddress() { return getDetail(); }

    public int getType() { return type; }

    public int getTypeId() { return getType(); }

    public int getElementType() { return getType(); }

    public String getName() { return name; }

    public String getCode() { return getName(); }

    /**
     * Items of type FC, DSLAM or CL with both coordinates at zero borrow the location of the
     * element the cache resolves for their key, and that location may itself be resolved the same
     * way. Otherwise, or when nothing resolves, the stored coordinates are returned as they are,
     * which may be 0,0.
     */
    public LatLng getLocation() {
        if ((latitude == 0.0d) && (longitude == 0.0d) && (isFixedCable() || isDslam() || isCl())) {
            MapItem feeder = NetworkDataCache.getResolvedElement(key);
            if (feeder != null) return feeder.getLocation();
        }
        return new LatLng(latitude, longitude);
    }

    public LatLng getLatLng() { return getLocation(); }

    public abstract int getLevel();

    /**
     * Pins and joints keep the creating user's id in level.
     */
    public int getUserId() { return getLevel(); }

    public abstract String getDescription();

    public abstract int getTypeCode();

    public String getKey() {
        return key;
    }

    public abstract String getRecordKey();

    public abstract String getLabel();

    public String getTitle() { return getLabel(); }

    /**
     * Network inventory is active unless a subclass reads an active flag.
     */
    public boolean isActive() { return true; }

    public boolean isValid() { return isActive(); }

    /**
     * Only user-created items (pins and cable joints) may be dropped from the cache.
     */
    public boolean isRemovable() { return type == PN || type == CJ; }

    /**
     * A cabinet looks itself up by its own key and returns the cached cabinet's name. Any other
     * item returns its parent's name. The result is empty when parentKey is null or does not
     * resolve, or when a cabinet is missing from the cache.
     */
    public String getParentName() {
        String result = "";
        Cabinet parent = null;
        if (isCabinet()) {
            parent = (Cabinet) NetworkDataCache.getElement(key);
        } else {
            if (parentKey != null) {
                MapItem ce = NetworkDataCache.getElement(parentKey);
                if (ce != null) {
                    result = ce.getName();
                }
            }
        }
        return parent == null ? result : parent.getName();
    }

    /**
     * Only cabinets, boxes and DSLAMs have a parent type, and other types return empty. The result
     * is the kind of the element found in the cache, or empty when none resolves.
     */
    public String getParentType() {

        if (getTypeCode() != CB && getType() != BX && getTypeCode() != DSLAM) {
            return "";
        }
        String result = "";
        MapItem ce;
        if (isCabinet()) {
            ce = (Cabinet) NetworkDataCache.getElement(key);
        } else {
            // A box's parent is a cabinet or a fixed cable; either gives its kind.
            ce = parentKey == null ? null : NetworkDataCache.getElement(parentKey);
        }
        return ce == null ? result : ce.getKind();
    }

    public abstract String getParentLabel();

    public abstract String getLookupKey();

    /**
     * Returns null when the item has no composite key and empty when the cache holds nothing under
     * it. The cached element must be a LocalExchange, or the cast fails.
     */
    public String getLocalExchangeName() {
        if (compositeKey == null) return null;
        LocalExchange le = (LocalExchange) NetworkDataCache.getElement(compositeKey);
        return le == null ? "" : le.getName();
    }

    public String getLocalExchangeLabel() {
        if (compositeKey == null) return null;
        LocalExchange le = (LocalExchange) NetworkDataCache.getElement(compositeKey);
        return le == null ? "" : le.getLabel();
    }

    public String getParentKey() {
        return parentKey == null ? "" : parentKey;
    }

    public String getCompositeKey() { return compositeKey == null ? "" : compositeKey; }

    public String getTekCode() {
        return tekCode;
    }

    public String getSubtitle() {
        return "";
    }

    public String getKind() { return kind; }

    public boolean hasInitItems() {
        List<MapItem> relatedItems = NetworkDataCache.findRelated(key, "listInit");
        if (relatedItems == null) return false;
        return relatedItems.size() > 0;
    }

    /**
     * Fills zero coordinates from the resolved element, as getLocation does, but stores them on
     * this item. Returns true only when neither coordinate is zero afterwards.
     */
    public boolean loadCoordinates() {
        if ((latitude == 0.0d) && (longitude == 0.0d) && (isFixedCable() || isDslam() || isCl())) {
            MapItem feeder = NetworkDataCache.getResolvedElement(key);
            if (feeder != null) {
                latitude = feeder.getLocation().latitude;
                longitude = feeder.getLocation().longitude;
            }
        }
        return !((latitude == 0.0d) || (longitude == 0.0d));
    }

    /**
     * An item counts as persisted when the cache holds notes for its key.
     */
    public boolean isPersisted() {
        return NetworkDataCache.hasNotes(key);
    }

}
