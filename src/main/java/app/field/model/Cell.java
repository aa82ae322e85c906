/*
 * Represents one antenna cell of a site, read from a cursor row. Several cells share a site, so
 * the key combines site id, azimuth, kind and system type. parentKey and getLookupKey both give
 * "CT." plus the site id, which ties the cell to its site. Search looks at system type, kind, cell
 * name and site name.
 */
package app.field.model;

import android.database.Cursor;

public class Cell extends MapItem {

    private String cellName;
    private int siteId;
    private String siteName;
    private String systemType;
    private int azimuth;

    public Cell(Cursor cursor, int row) {

        cursor.moveToPosition(row);

        this.siteId = cursor.getInt(cursor.getColumnIndex("site_id"));
        // For example, site 105 gives the parent key "CT.105".
        this.parentKey = "CT." + siteId;
        this.cellName = cursor.getString(cursor.getColumnIndex("cellname"));
        // name holds the site id as text rather than the cell name.
        this.name = String.valueOf(siteId);
        this.kind = cursor.getString(cursor.getColumnIndex("cell_type"));
        this.systemType = cursor.getString(cursor.getColumnIndex("systemtype"));
        this.siteName = cursor.getString(cursor.getColumnIndex("site_name"));
        cursor.getString(cursor.getColumnIndex("refdate"));
        azimuth = cursor.getInt(cursor.getColumnIndex("azimuth"));
        this.level = 0;

        this.type = MapItem.CL;
        // For example, site 105, azimuth 120, kind "3G" and system type "S1" give
        // "C:105:120:3G:S1".
        this.key = "C" + ":" + siteId + ":" + azimuth + ":" + kind + ":" + systemType;
    }

    public int getAzimuth() {
        return azimuth;
    }

    /**
     * Maps 2G, 3G and 4G to 0, 1 and 2, and any other kind to -1.
     */
    public int getGeneration(){
        switch (kind) {
            case "2G":
                return 0;
            case "3G":
                return 1;
            case "4G":
                return 2;
            default:
                return -1;
        }
    }

    public String getTechnology(){
        return getKind();
    }

    public String getSystemType(){
        return systemType;
    }

    @Override
    public boolean matchesQuery(String query) {
        if (!isEnabled()){
            return false;
        } else {
            // Every uppercased term must be found in at least one of the four non-null text
            // fields.
            String[] chunks = query.toUpperCase().split(" ");
            if (chunks.length==0) {return false;}
            int missCount = 0;
            for (int i=0; i<chunks.length; i++) {
                if ( (systemType!=null && systemType.contains(chunks[i])) || (kind!=null && kind.contains(chunks[i])) || (cellName!=null && cellName.contains(chunks[i])) || (siteName!=null && siteName.contains(chunks[i])) ){
                    // term matched
                } else {
                    missCount++;
                }
            }
            return (missCount==0);
        }
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public String getDescription() {
        return this.cellName;
    }

    @Override
    public int getTypeCode() {
        return MapItem.CL;
    }

    @Override
    public String getRecordKey() {
        // Cells always return null here, unlike Box and CableJoint.
        return null;
    }

    @Override
    public String getLabel() {
        return cellName;
    }

    @Override
    public String getParentLabel() {
        return siteName;
    }

    @Override
    public String getLookupKey() {
        return "CT." + siteId;
    }
}
