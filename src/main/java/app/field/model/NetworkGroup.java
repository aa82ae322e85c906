package app.field.model;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

/**
 * Map marker for a group of notes pinned at one location, built from a MapPin2.
 */
@SuppressWarnings("serial")
public class NetworkGroup extends MapItem {

    private MapPin2 network;

    public NetworkGroup(MapPin2 mp2) {
        // The "MN." prefix keeps these keys apart from other item keys.
        this.key = "MN." + mp2.getKey();
        this.network = mp2;
        this.latitude = mp2.getLatLng().latitude;
        this.longitude = mp2.getLatLng().longitude;
        this.level = mp2.getLevel();
        // The pin's source type is kept in unitId.
        this.unitId = mp2.getSourceType();
        this.type = MapItem.NT;
    }

    public  boolean matchesQuery(String query) {
        // Note groups never match a search.
        return false;
    }

    public int countNodes() {
        return NetworkDataCache.getNotesForPin(network.getKey()).size();
    }

    public int countSubItems() {
        int result = 0;
        // The total sums the sites of every note on this pin.
        for (Note lin : NetworkDataCache.getNotesForPin(network.getKey())) {
            result += NetworkDataCache.getPhotos(lin.getNoteKey()).size();
        }
        return result;
    }

    public String getLinkedKey() {
        return network.getKey();
    }

    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return "Σημείωση στο χάρτη";
    }

    @Override
    public int getTypeCode() {
        return type;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    public String getLabel() {
        return "Σημείωση";
    }

    public String getParentLabel () {
        // Returns null, not empty as the other types do.
        return null;
    }

    public String getLookupKey(){
        return "";
    }

}
