/*
 * Holds a dated entry tied to a DSLAM key and shown as a list row; matchesQuery always returns
 * false, so search never finds it. resolveEntity looks key2 up in NetworkDataCache and returns it
 * only when it is a DSLAM. getInstallDate prefers the numeric date and falls back to the supplied
 * text.
 */
package app.field.model;

import app.map.marker.Logger;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.Date;

public class DatedItem extends MapItem {

    String title;
    String detail2;
    String key2;
    String fallbackDate;
    long date;

    public DatedItem(String key, String title, String detail, String display, String fallbackDate, long date) {
        this.key2 = key;
        // A null detail, or the text "null" in any case, becomes "", so getLabel leaves out the
        // bracket.
        this.detail2 = ((detail==null) || detail.toLowerCase().equals("null")) ? "" : detail;
        this.title = display;
        this.fallbackDate = fallbackDate;
        this.date = date;
        // type is set to BT, but getTypeCode still returns 0.
        this.type = MapItem.BT;
    }

    @Override
    public boolean matchesQuery(String query) {
        return false;
    }

    public Dslam resolveEntity(){
        MapItem dslam = NetworkDataCache.getElement(key2);
        if (dslam!=null && dslam.isDslam()){
            return (Dslam)dslam;
        } else {
            return null;
        }
    }

    public long getDate() {
        return date;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getInstallDate() {
        // A date of zero or less counts as unknown, so the fallback text is returned as given.
        if (date>0) {
            return Logger.formatDate(new Date(date));
        }
        else {
            return fallbackDate;
        }
    }

    public String getDetail2() {
        // Shows "-" instead of an empty detail.
        if (detail2!=null && !detail2.toLowerCase().equals("null") && !detail2.equals("")) {
            return detail2;
        } else {
            return "-";
        }
    }

    @Override
    public int getLevel() {
    return 0;
    }

    @Override
    public String getDescription() {
        return "\u039c\u03a0\u0391\u03a4\u0391\u03a1\u0399\u0391 " + title + " (" + detail2 + ")";
    }

    @Override
    public int getTypeCode() {
        return 0;
    }

    @Override
    public String getRecordKey() {
        return null;
    }

    @Override
    public String getLabel() {
        // For example, title "T" with detail "D" gives "T (D)", and with no detail it gives just
        // "T".
        String info = detail2.equals("") ? title : title + " (" + detail2 + ")";
        return info;
    }

    @Override
    public String getParentLabel() {
        return null;
    }

    @Override
    public String getLookupKey() {
        return key2;
    }

}
