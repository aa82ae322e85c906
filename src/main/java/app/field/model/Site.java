/*
 * Models a cell site read from one cursor row, to which Cell objects are added afterwards through
 * addItem. getSectorCodes summarises those cells per azimuth, so it reflects only the cells added
 * before the call. Search matches the site id, name, municipality or the literal CELL.
 */
package app.field.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("serial")
public class Site extends MapItem {

    /**
     * Starts empty and the cursor constructor does not fill it, so cells must be added before
     * sector codes are built.
     */
    List<Cell> items = new ArrayList<>();
    private int siteId;
    private String area;
    private String prefecture;
    private String region;
    private String municipality;

    public Site (Cursor cursor, int indx) {
        cursor.moveToPosition(indx);
        siteId = cursor.getInt(cursor.getColumnIndex("site_id"));
        key = "CT." + siteId;
        name = cursor.getString(cursor.getColumnIndex("site_name"));
        area = cursor.getString(cursor.getColumnIndex("area"));
        prefecture = cursor.getString(cursor.getColumnIndex("prefecture"));
        region = cursor.getString(cursor.getColumnIndex("region"));
        municipality = cursor.getString(cursor.getColumnIndex("dimos_kallikr"));
        cursor.getString(cursor.getColumnIndex("post_code"));
        latitude = (cursor.getDouble(cursor.getColumnIndex("latitude")));
        longitude = (cursor.getDouble(cursor.getColumnIndex("longitude")));
        level = 0;
        key = "CT." + siteId;
        type = MapItem.CT;

    }

    /**
     * Every space-separated chunk of the uppercased query must hit one field; a single miss
     * rejects the site. The name and municipality are uppercased before the comparison.
     */
    public boolean matchesQuery(String query) {

        if (!isEnabled()) return false;

        String[] chunks = query.toUpperCase().split(" ");
        if (chunks.length == 0) return false;

        int missCount = 0;
        for (int i = 0; i < chunks.length; i++) {
            // The site id is matched as its decimal string, so the chunk 12 hits site 3125.
            if (!String.valueOf(siteId).contains(chunks[i])
                    && !name.toUpperCase().contains(chunks[i])
                    && !municipality.toUpperCase().contains(chunks[i])
                    && !("CELL").contains(chunks[i])) {
                missCount++;
            }
        }

        return missCount == 0;
    }

    public void addItem(Cell item) {
        items.add(item);
    }

    public String getArea() {
        return area;
    }

    public HashMap<Integer, String> getSectorCodes() {
        // maps each azimuth to a flag string of the generations its cells cover
        HashMap<Integer, Integer[]> visitedAzi = new HashMap<>();
        for (Cell c : items) {
            int azi = c.getAzimuth();
            int generation = c.getGeneration();
            // Each new azimuth gets a fresh three-slot array, while an azimuth seen before reuses
            // and updates its stored array.
            Integer[] genArr = {0, 0, 0};
            if (visitedAzi.containsKey(azi)) {
                genArr = visitedAzi.get(azi);
            }
            // generation is used directly as an index, so it must be 0, 1 or 2. Any other value
            // throws ArrayIndexOutOfBoundsException.
            genArr[generation] = 1;
            visitedAzi.put(azi, genArr);
        }
        HashMap<Integer, String> sectorCodes = new HashMap<Integer, String>();
        for (int azim : visitedAzi.keySet()) {
            Integer[] gens = visitedAzi.get(azim);
            // Slots are joined in index order, so cells of generations 0 and 2 on azimuth 120 give
            // 120 -> "101".
            sectorCodes.put(azim, gens[0].toString() + gens[1].toString() + gens[2].toString());
        }
        return sectorCodes;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getPrefecture() {
        return prefecture;
    }

    public String getRegion() {
        return region;
    }

    public int getSiteId() {
        return siteId;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public String getDescription() {
        return name;
    }

    @Override
    public int getTypeCode() {
        return MapItem.CT;
    }

    @Override
    public String getRecordKey() {
        return key;
    }

    public String getLabel() {
        return name;
    }

    public String getParentLabel () {
        return "";
    }

    public String getLookupKey(){
        return "";
    }
}
