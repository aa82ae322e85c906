package app.map.marker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.field.model.MapItem;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;

/**
 * Static helpers: logging, keys for locally created records, dates, dp sizes, CSV fields, search
 * text, clipboard and photo locations.
 */
public final class Logger {

    /**
     * Format of the date strings kept in preferences, sent to the server and written to the
     * TIMESTAMP columns.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Display format, the same as Note.getDate.
     */
    private static final String DISPLAY_FORMAT = "dd/MM/yyyy HH:mm";
    /**
     * Shared by every thread. The AtomicInteger gives concurrent callers distinct numbers; it
     * starts at 1 and is never reset while the process lives.
     */
    private static final AtomicInteger keySequence = new AtomicInteger();

    private Logger() {
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Key of a new local record: the type prefix, the user id and the creation time, plus a
     * sequence number so that keys made in the same millisecond differ, e.g. "NT_12_1700000000000_3".
     */
    private static String newKey(String prefix, int userId) {
        // Keys made in the same millisecond still differ by the sequence number. Keys from
        // separate runs differ by their time part.
        return prefix + "_" + userId + "_" + System.currentTimeMillis() + "_" + keySequence.incrementAndGet();
    }

    public static String generateKey(int type, Context ctx) {
        // The user id is read from the stored preferences, not passed in.
        return newKey(MapItem.typeCode(type), AppPreferences.getUserId(ctx));
    }

    public static String createElementKey(String code, int userId) {
        return newKey(code, userId);
    }

    public static String createMeasurementKey(int userId) {
        return newKey(MapItem.typeCode(MapItem.PN), userId);
    }

    public static String createNoteKey(int userId) {
        return newKey(MapItem.typeCode(MapItem.NT), userId);
    }

    /**
     * Key of a link row, in the same form as SyncDataHelper.insertLocalRecord builds it.
     */
    public static String joinKeys(String key1, String key2) {
        // The order matters: joinKeys(a, b) differs from joinKeys(b, a).
        return key1 + ":" + key2;
    }

    /**
     * The names of the items, sorted and joined with ", ", e.g. "A1, B2".
     */
    public static String joinNames(List<MapItem> items) {
        List<String> names = new ArrayList<>();
        for (MapItem item : items) {
            names.add(item.getName());
        }
        // The sort uses String.compareTo, so upper case sorts before lower case and "A10" before
        // "A2".
        Collections.sort(names);
        return TextUtils.join(", ", names);
    }

    private static int calendarField(String unit) {
        switch (unit) {
            case "h":
                return Calendar.HOUR_OF_DAY;
            case "m":
                return Calendar.MINUTE;
            case "s":
                return Calendar.SECOND;
            default:
                // An unknown unit fails here instead of silently adding nothing.
                throw new IllegalArgumentException("unknown time unit " + unit);
        }
    }

    /**
     * Adds amount units ("h" hours, "m" minutes, "s" seconds) to the date.
     */
    public static Date addToDate(Date date, String unit, int amount) {
        // Calendar uses the device time zone, and add rolls over larger fields. For example, 23:30
        // plus 45 "m" gives 00:15 of the next day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField(unit), amount);
        return calendar.getTime();
    }

    /**
     * Now, shifted by offset units.
     */
    public static Date getDate(String unit, int offset) {
        return addToDate(new Date(), unit, offset);
    }

    public static Date loadDate(String unit, int offset) {
        return getDate(unit, offset);
    }

    public static Date parseDate(String unit, int offset) {
        return getDate(unit, offset);
    }

    /**
     * Reads a string made by getDateString; an empty or unreadable one gives the epoch.
     */
    public static Date parseDate(String dateString) {
        // A null string gives the epoch, the same as an unreadable one, so such dates compare as
        // the oldest.
        if (dateString == null) {
            return new Date(0);
        }
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps the digits ASCII whatever the device language. Parsing is lenient
            // and reads only a leading match, so trailing text is ignored.
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(dateString);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    public static String getDateString(String unit, int offset) {
        // The time is formatted in the device time zone.
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(getDate(unit, offset));
    }

    public static String getTimestamp(String unit, int offset) {
        return getDateString(unit, offset);
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "-";
        }
        // Dates show in the Greek locale. A null date shows as "-".
        return new SimpleDateFormat(DISPLAY_FORMAT, Locale.forLanguageTag("el-GR")).format(date);
    }

    public static int dpToPx(int dp, Context context) {
        // The result is rounded to the nearest pixel. For example, 10 dp at density 2.625 gives
        // 26.25, which becomes 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp(int dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * The text in double quotes, with inner quotes doubled; null gives "".
     */
    public static String csvField(String value) {
        // Example: He said "hi" becomes "He said ""hi""", with the outer quotes added.
        return "\"" + (value == null ? "" : value.replace("\"", "\"\"")) + "\"";
    }

    /**
     * Upper case without accents, e.g. "αθήνα" gives "ΑΘΗΝΑ", to match the stored Greek names.
     * Applying it twice gives the same text.
     */
    public static String normalize(String text) {
        // NFD splits each accented letter into its base letter and a combining mark, and \p{M}
        // then removes the mark.
        String stripped = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return stripped.toUpperCase(Locale.forLanguageTag("el-GR"));
    }

    /**
     * As normalize, with outer spaces trimmed and inner runs of spaces made single, since
     * matchesQuery splits the query on single spaces.
     */
    public static String normalizeQuery(String query) {
        // \s+ also matches tabs and line breaks, which become single spaces as well.
        return normalize(query).trim().replaceAll("\\s+", " ");
    }

    /**
     * A copy ordered by ascending value.
     */
    public static Map<String, Double> sortByValue(Map<String, Double> map) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
                // Collections.sort is stable, so entries with equal values keep the input map's
                // iteration order.
                return a.getValue().compareTo(b.getValue());
            }
        });
        // A LinkedHashMap keeps the sorted insertion order. A plain HashMap would lose it.
        Map<String, Double> result = new LinkedHashMap<>();
        for (Map.Entry<String, Double> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Cell-tower locations and details are always part of the full download.
     */
    public static boolean isCellTowerEnabled(Context context) {
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("coordinates", text));
    }

    /**
     * Folder where photos taken for notes are kept; created when missing.
     */
    public static File getStorageDir() {
        // mkdirs does nothing when the folder already exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FieldNotes");
        dir.mkdirs();
        return dir;
    }

    /**
     * Picasso address of a photo, by photo key or file name: its file in the storage folder.
     */
    public static String getImageUrl(String photo) {
        // "abc" becomes "abc.jpg" and "abc.jpg" stays as it is. The check is case-sensitive, so
        // "abc.JPG" becomes "abc.JPG.jpg".
        String fileName = photo.endsWith(".jpg") ? photo : photo + ".jpg";
        return Uri.fromFile(new File(getStorageDir(), fileName)).toString();
    }

    /**
     * As getImageUrl, except that a full address is kept as it is.
     */
    public static String formatUrl(String photo) {
        // Any text containing "://", such as an http or file address, is returned unchanged.
        if (photo.contains("://")) {
            return photo;
        }
        return getImageUrl(photo);
    }

    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90. Transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
