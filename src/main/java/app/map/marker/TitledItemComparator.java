package app.map.marker;

import java.util.Comparator;

import app.field.model.MapItem;

/**
 * Orders map items by title, then by name; missing values sort first.
 */
public class TitledItemComparator implements Comparator<MapItem> {

    @Override
    public int compare(MapItem a, MapItem b) {
        int result = compareText(a.getTitle(), b.getTitle());
        return result != 0 ? result : compareText(a.getName(), b.getName());
    }

    /**
     * Null sorts before any text, and two nulls are equal, so the name then decides. Text compares
     * case-sensitively.
     */
    private static int compareText(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
