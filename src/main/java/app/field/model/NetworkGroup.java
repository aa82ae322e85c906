/*
 * Wraps a map pin as a note group on the map. It takes its key, position and level from the pin at
 * construction and counts the pin's notes and their photos through the shared NetworkDataCache. It
 * never matches a search query.
 */
package app.field.model;

import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

@SuppressWarnings("serial")
public class NetworkGroup extends MapItem {

    private MapPin2 pin;

    public NetworkGroup(MapPin2 pin) {
        // The MN. prefix gives this item a key distinct from the pin's own key. getLinkedKey still
        // returns the plain pin key for cache lookups.
        this.key = "MN." + pin.getKey();
        this.pin = pin;
        this.latitude = pin.getLatLng().latitude;
        this.longitude = pin.getLatLng().longitude;
        this.level = pin.getLevel();
        // unitId is filled with the pin's source type.
        this.unitId = pin.getSourceType();
        this.type = MapItem.NT;
    }

    public  boolean matchesQuery(String query) {
        return false;
    }

    public int countNotes() {
        return NetworkDataCache.getNotesForPin(pin.getKey()).size();
    }

    /**
     * Reads the notes from the cache on each call, so a pin with two notes holding 3 and 1 photos
     * gives 4.
     */
    public int countSubItems() {
        int result = 0;
        // The total sums the photos of every note on this pin.
        for (Note note : NetworkDataCache.getNotesForPin(pin.getKey())) {
            result += NetworkDataCache.getPhotos(note.getNoteKey()).size();
        }
        return result;
    }

    public String getLinkedKey() {
        return pin.getKey();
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
        return null;
    }

    public String getLookupKey(){
        return "";
    }

}
