/*
 * Keeps the app's in-memory copy of network map data in static maps: elements, pins, tasks, notes,
 * photos and tags, plus the many-to-many links between them, stored as key lists in both
 * directions. loadNetworkData fills these maps from content provider queries and creates most of
 * them, so almost every other method needs it (or clearAll) to have run first. Lookup, search and
 * count methods read networkData, while the link and remove methods keep the paired link maps in
 * step. Two CSV exporters and the radius and nearest-distance queries build on these lookups, and
 * a separate record store keeps the latest completed BatteryOrder per DSLAM key.
 */
package com.calveno.apps.myfield_cosmote.data;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import app.field.model.BatteryOrder;
import app.field.model.Box;
import app.field.model.Cabinet;
import app.field.model.Cell;
import app.field.model.DatedItem;
import app.field.model.Dslam;
import app.field.model.FixedCable;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.field.model.MapPin2;
import app.field.model.NetworkGroup;
import app.field.model.Note;
import app.field.model.Photo;
import app.field.model.Site;
import app.field.model.StringTriple;
import app.field.model.Task;
import app.field.model.CableJoint;

import app.map.marker.Logger;
import app.map.marker.MarkerManager;
import app.map.marker.TitledItemComparator;

import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public class NetworkDataCache
{
    private static final String TAG = "f";

    /**
     * Compared with pin levels in findPinForElement. loadNetworkData sets it from
     * AppPreferences.getUserId on every call, and it stays 0 until the first call.
     */
    private static int currentPeriod;

    /**
     * Returns the live field, not a copy, so changes a caller makes land in the cache. It is null
     * until loadNetworkData or clearAll has created the map.
     */
    public static HashMap<String, MapItem> getNetworkData()
    {
        return networkData;
    }

    /**
     * Every cached item by its key. Provider elements, pins, tasks and NetworkGroup entries share
     * this one map and are told apart only by the MapItem is... tests.
     */
    private static HashMap<String, MapItem> networkData;
    /**
     * Tasks from the last loadTasks call. They are kept apart so that loadNetworkData can swap
     * them into networkData without querying the providers again.
     */
    private static HashMap<String, MapItem> taskData;
    /**
     * Cached JSON arrays. jsonCacheTimes below holds their expiry under the same keys, and
     * getCachedJson reads both maps together.
     */
    private static HashMap<String, JSONArray> jsonCache;
    private static HashMap<String, Note> notes;
    private static HashMap<String, Photo> photos;
    private static HashMap<String, StringTriple> tags;
    private static HashMap<String, Long> jsonCacheTimes;
    /**
     * Key/value settings. This map is created only on the full-load path of loadNetworkData, so
     * setSetting, hasSetting and getSetting need that to have run first.
     */
    private static HashMap<String, String> settings;
    /**
     * Element key to the keys of its linked pins. pinElements is the reverse direction, and
     * linkPinToElements, removePin and the loader update both maps.
     */
    private static HashMap<String, List<String>> elementPins;
    private static HashMap<String, List<String>> pinElements;
    /**
     * Element key to note keys. noteTags maps a note key to tag keys, pinNotes maps a pin key to
     * note keys, and notePhotos maps a note key to photo keys.
     */
    private static HashMap<String, List<String>> elementNotes;
    private static HashMap<String, List<String>> noteTags;
    private static HashMap<String, List<String>> pinNotes;
    private static HashMap<String, List<String>> notePhotos;

    /**
     * One DatedItem per DSLAM key: the completed order with the latest date, as chosen by
     * loadRecords. Unlike the cache maps, this map exists from class load.
     */
    private static HashMap<String, DatedItem> latestRecords = new HashMap<>();

    /**
     * Every order from the last refresh, completed or not, keyed by order key.
     */
    private static HashMap<String, BatteryOrder> rawRecords = new HashMap<>();

    /**
     * Keys of resolved items that have a kept record, plus their parent keys. It is a List, so the
     * contains checks here and in isActive scan it linearly.
     */
    private static List<String> activeKeys = new ArrayList<>();

    /**
     * Returns null when no completed order has been kept for the key.
     */
    public static DatedItem getLatestRecord(String key)
    {
        return latestRecords.get(key);
    }

    public static ArrayList<DatedItem> getAllLatestRecords()
    {
        // The copy lets callers sort or change the list without touching the map. Its order
        // follows HashMap iteration and is not defined.
        ArrayList<DatedItem> result = new ArrayList<>(latestRecords.values());
        return result;
    }

    /**
     * Rebuilds the three record collections only when refresh is true and data is non-null;
     * otherwise the previous state stays as it is. Every order goes into rawRecords, but only
     * completed orders compete for latestRecords, where the later date wins per DSLAM key.
     * Example: completed orders for key K dated 100 and then 200 leave the 200 record. In the
     * order 200 then 100, the second order hits the continue and changes nothing.
     */
    public static void loadRecords(List<BatteryOrder> data, boolean refresh)
    {
        if (refresh && data != null)
        {
            // Fresh collections drop every record and active key left from the previous refresh.
            activeKeys = new ArrayList<>();
            latestRecords = new HashMap<>();
            rawRecords = new HashMap<>();
            for (BatteryOrder item : data)
            {
                rawRecords.put(item.getOrderKey(), item);

                if (item.isCompleted())
                {
                    DatedItem record = new DatedItem(item.getDslamKey(),
                            item.getOrderKey(), item.getManufacturer(),
                            item.getBatteryType(), item.getComments(),
                            item.getCompletionDate());

                    String dKey = null;
                    String bxKey = null;

                    // resolveDslam may give null. The record is still stored in that case, but
                    // neither a resolved key nor a parent key is marked active.
                    MapItem dslam = item.resolveDslam();

                    if (dslam != null)
                    {
                        dKey = dslam.getKey();
                        bxKey = dslam.getParentKey();
                    }


                    // This is the first completed order seen for the DSLAM key, so it is kept
                    // whatever its date.
                    if (!latestRecords.containsKey(item.getDslamKey()))
                    {
                        latestRecords.put(item.getDslamKey(), record);

                        if (dKey != null)
                        {
                            if (!activeKeys.contains(dKey))
                            {
                                activeKeys.add(dKey);
                            }

                        }
                    }
                    else
                    {
                        DatedItem d = latestRecords.get(item.getDslamKey());

                        // The strict greater-than keeps the stored record on equal dates. Example:
                        // two orders dated 150 keep the one that came first.
                        if(d == null || record.getDate() > d.getDate()) {
                            latestRecords.put(item.getDslamKey(), record);

                            if (dKey != null)
                            {
                                if (!activeKeys.contains(dKey))
                                {
                                    activeKeys.add(dKey);
                                }

                            }
                        }
                        else
                        {
                            // An older order leaves latestRecords and activeKeys unchanged, and it
                            // also skips the parent-key step below.
                            continue;
                        }
                    }


                    // The parent key of the resolved item is marked active too, so isActive also
                    // answers true for it. This step is skipped when nothing was resolved.
                    if (bxKey == null)
                    {
                        continue;
                    }

                    if (!activeKeys.contains(bxKey))
                    {
                        activeKeys.add(bxKey);
                    }
                }
            }
        }
    }

    public static boolean isActive(String key)
    {
        return activeKeys.contains(key);
    }

    /**
     * Returns null for both an unknown key and a non-cabinet item, so callers never get a
     * ClassCastException from the cast.
     */
    public static Cabinet getCabinet(String key)
    {
        MapItem result = getElement(key);

        if (result == null)
        {
            return null;
        }

        if (!result.isCabinet())
        {
            return null;
        }

        return (Cabinet) result;
    }

    /**
     * Answers false while the cache is null or empty instead of failing.
     */
    public static boolean containsElement(String key)
    {
        if (networkData == null || networkData.size() == 0)
        {
            return false;
        }

        return networkData.containsKey(key);
    }

    /**
     * Maps an item to a related one by its kind: a Dslam goes through its lookup key, a network
     * element through its parent key, and a cabinet or fixed cable through its composite key. Any
     * other kind, an unknown key, or a resolved key that is missing from the cache gives null.
     */
    public static synchronized MapItem getResolvedElement(String key)
    {
        if (networkData == null || networkData.size() == 0)
        {
            return null;
        }

        MapItem result = null;

        MapItem item = networkData.get(key);

        if (item != null)
        {
            if (item.isDslam())
            {
                result = networkData.get(((Dslam) item).getLookupKey());
            }
            else if (item.isNetworkElement())
            {
                result = networkData.get(item.getParentKey());
            }
            else if (item.isCabinet() || item.isFixedCable())
            {
                result = networkData.get(item.getCompositeKey());
            }
        }

        return result;
    }

    /**
     * Reads networkData directly, without the null and empty check that getElement has, so the
     * cache must already exist. A non-isPn item gives null rather than a failed cast.
     */
    public static MapPin2 getPin(String k)
    {
        MapItem result = networkData.get(k);

        if (result == null)
        {
            return null;
        }

        if (!result.isPn())
        {
            return null;
        }


        return (MapPin2) result;
    }

    /**
     * Scans all of networkData each call. Tasks appear here only after loadNetworkData has copied
     * them in from taskData.
     */
    public static List<MapItem> getTasks()
    {
        List<MapItem> result = new ArrayList<>();

        for (MapItem item : networkData.values())
        {
            if (item.isTask())
            {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Does nothing unless the item is cached and isRemovable is true. Only networkData is changed
     * here; the link maps keep any keys that point at the item.
     */
    public static synchronized void removeElement(MapItem item)
    {
        if (item == null || !networkData.containsKey(item.getKey()))
        {
            return;
        }

        if (!item.isRemovable())
        {
            return;
        }

        networkData.remove(item.getKey());
    }

    public static void setSetting(String key, String value)
    {
        settings.put(key, value);
    }

    /**
     * The expiry is stored as a Unix time in seconds four hours ahead: 60*60*4 = 14400 s.
     * After it, getCachedJson returns null.
     */
    public static void cacheJson(String key, JSONArray data)
    {
        long expirationTime = (System.currentTimeMillis() / 1000)
                + (60 * 60 * 4);

        // Both maps take the same key, so caching the key again replaces the array and restarts
        // the four-hour window.
        jsonCache.put(key, data);
        jsonCacheTimes.put(key, expirationTime);
    }

    /**
     * Replaces taskData with one Task per row, passing a running index that starts at 0 and
     * follows list order. If two rows give the same key, the later one wins. networkData sees
     * these tasks only on the next loadNetworkData call.
     */
    public static void loadTasks(List<String[]> list, Context ctx)
    {
        taskData = new HashMap<>();

        int runningTaskCounter = 0;

        for (String[] arr : list)
        {
            Task t = new Task(runningTaskCounter, arr);
            taskData.put(t.getKey(), t);
            Logger.debug(TAG, "cc- task " + t.getKey() + " added to taskData");
            runningTaskCounter++;
        }
    }

    public static boolean hasSetting(String key)
    {
        return settings.containsKey(key);
    }

    public static String getSetting(String key)
    {
        // A missing key gives null, the same as HashMap.get would give.
        if (!settings.containsKey(key))
        {
            return null;
        }

        return settings.get(key);
    }

    /**
     * Example: an entry cached at second 1000 expires at 15400. It is still returned at 15400 and
     * null from 15401 on. An unknown key also gives null, and expired entries are not removed from
     * either map.
     */
    public static JSONArray getCachedJson(String key)
    {
        Long expirationTime = jsonCacheTimes.get(key);
        if (expirationTime == null || expirationTime < System.currentTimeMillis() / 1000)
        {
            return null;
        }
        return jsonCache.get(key);
    }

    /**
     * Empties the element, link, note, photo and tag maps, or creates them if the cache was never
     * loaded. jsonCache, jsonCacheTimes, settings, taskData and the record maps are not touched by
     * this method. Afterwards, the map polyline and circle are cleared through MarkerManager.
     */
    public static void clearAll()
    {

        // A non-null networkData is taken to mean the other maps exist as well, because
        // loadNetworkData and this method always create them together.
        if (networkData != null)
        {
            networkData.clear();
            elementPins.clear();
            pinElements.clear();
            notes.clear();
            photos.clear();
            elementNotes.clear();
            notePhotos.clear();
            pinNotes.clear();
            noteTags.clear();
            tags.clear();
        }
        else
        {
            networkData = new HashMap<>();
            elementPins = new HashMap<>();
            pinElements = new HashMap<>();
            notes = new HashMap<>();
            photos = new HashMap<>();
            elementNotes = new HashMap<>();
            notePhotos = new HashMap<>();
            pinNotes = new HashMap<>();
            noteTags = new HashMap<>();
            tags = new HashMap<>();
        }

        MarkerManager.clearPolyline();
        MarkerManager.clearCircle();
    }

    /**
     * Counts non-virtual items with type codes 0 and 1, and boxes under their type codes 701 and
     * 702. All four keys are always present in the result, even with a count of zero.
     */
    public static HashMap<Integer, Integer> getTechDeptCounts()
    {
        HashMap<Integer, Integer> result = new HashMap<>();

        int leCount = 0;
        int cabinetCount = 0;
        int boxCount = 0;
        int secondaryBoxCount = 0;

        for (String k : networkData.keySet())
        {
            MapItem i = networkData.get(k);

            // Items whose label contains VIRTUAL are skipped before the switch, so they add to no
            // count.
            if (i.getLabel().contains("VIRTUAL"))
            {
                continue;
            }

            // The switch runs on getType, while boxes are split by getTypeCode. A box whose type
            // code is neither 701 nor 702 is counted nowhere.
            switch (i.getType())
            {
                case MapItem.LE:
                    leCount += 1;
                    break;
                case MapItem.CB:
                    cabinetCount += 1;
                    break;
                case MapItem.BX:
                    if (i.getTypeCode() == 701)
                    {
                        boxCount += 1;
                    }
                    else if (i.getTypeCode() == 702)
                    {
                        secondaryBoxCount += 1;
                    }
                    break;

                default:
                    break;
            }
        }

        result.put(MapItem.LE, leCount);
        result.put(MapItem.CB, cabinetCount);
        result.put(701, boxCount);
        result.put(702, secondaryBoxCount);

        return result;
    }

    public static List<MapItem> getEmptyList()
    {
        // Returns a new mutable list on each call, so callers may fill it.
        return new ArrayList<>();
    }

    /**
     * Counts cabinets under key 1 and boxes under their type codes 701 and 702 for a composite key.
     */
    public static HashMap<Integer,Integer> getLocalExchangeCounts(String cKey) {
        HashMap<Integer,Integer> result = new HashMap<>();
        int cabinetCount = 0;
        int boxCount =0;
        int secondaryBoxCount = 0;

        for (MapItem item : networkData.values()) {
            // The cabinet test comes first, so each item is counted at most once. Example: for
            // cKey X, two cabinets and one box with code 701 give {MapItem.CB: 2, 701: 1, 702: 0}.
            if (item.isCabinet() && item.getCompositeKey().equals(cKey)) {
                cabinetCount++;
            }
            else if (item.isBx() && item.getCompositeKey().equals(cKey)) {
                if (item.getTypeCode() == 701) {
                    boxCount++;
                }
                else if (item.getTypeCode() == 702) {
                    secondaryBoxCount++;
                }
            }
        }

        result.put(MapItem.CB, cabinetCount);
        result.put(701, boxCount);
        result.put(702, secondaryBoxCount);

        return result;
    }

    /**
     * Matches boxes and DSLAMs by getParentKey, unlike getLocalExchangeCounts, which matches by
     * composite key. All three result keys are present even when a count is zero. Boxes with other
     * type codes add nothing.
     */
    public static HashMap<Integer, Integer> getCabinetCounts(String catKey)
    {
        HashMap<Integer, Integer> result = new HashMap<>();

        int boxCount = 0;
        int secondaryBoxCount = 0;
        int dslamCount = 0;

        for (MapItem item : networkData.values())
        {
            if (item.isBx() && item.getParentKey().equals(catKey))
            {
                if (item.getTypeCode() == 701)
                {
                    boxCount += 1;
                }
                else if (item.getTypeCode() == 702)
                {
                    secondaryBoxCount += 1;
                }
            }
            else if (item.isDslam() && item.getParentKey().equals(catKey))
            {
                dslamCount += 1;
            }
        }

        result.put(701, boxCount);
        result.put(702, secondaryBoxCount);
        result.put(MapItem.DSLAM, dslamCount);

        return result;
    }

    /**
     * True once any note link has been stored for the key. An entry whose list removeNote has
     * emptied still counts.
     */
    public static boolean hasNotes(String parentKey)
    {
        return elementNotes.containsKey(parentKey);
    }

    /**
     * Returns the children of parentKey, sorted. The result is an empty list when the cache is
     * empty or the parent is a network element, an isPn item or a task, but null when the key is
     * unknown, so callers must tell these two cases apart.
     */
    public static synchronized List<MapItem> findRelated(String parentKey,
                                                         String searchMode)
    {
        Logger.debug(TAG, "cc- debug->" + parentKey);

        List<MapItem> result = new ArrayList<>();

        if (networkData == null || networkData.size() == 0)
        {
            return result;
        }

        MapItem parent = networkData.get(parentKey);

        if (parent == null)
        {
            return null;
        }

        if (parent.isNetworkElement() || parent.isPn() || parent.isTask())
        {
            return result;
        }

        for (MapItem i : networkData.values())
        {
            // An item counts as a child if either its parent key or its composite key equals
            // parentKey.
            if (!(parentKey.equals(i.getParentKey()) || parentKey.equals(i
                    .getCompositeKey())))
            {
                continue;
            }

            boolean valid = false;

            // Allowed kinds: cabinets and fixed cables under a local exchange, DSLAMs under any
            // parent, network elements under a cabinet, isCl items under an isCt parent, and boxes
            // under a fixed cable. Other items linked by key are dropped.
            if (parent.isLocalExchange()
                    && (i.isCabinet() || i.isFixedCable()))
            {
                valid = true;
            }
            else if (i.isDslam())
            {
                valid = true;
            }
            else if (parent.isCabinet() && i.isNetworkElement())
            {
                valid = true;
            }
            else if (parent.isCt() && i.isCl())
            {
                valid = true;
            }
            else if (parent.isFixedCable() && i.isBx())
            {
                valid = true;
            }

            if (!valid)
            {
                continue;
            }

            // Any searchMode other than these two applies no level filter at all.
            if (searchMode.equals("listInit"))
            {
                // network elements with a level are left out
                if (i.isNetworkElement() && i.getLevel() != 0)
                {
                    valid = false;
                }
            }
            else if (searchMode.equals("listAll"))
            {
                // network elements with a level are left out unless they have coordinates
                if (i.isNetworkElement() && i.getLevel() != 0
                        && !i.loadCoordinates())
                {
                    valid = false;
                }
            }

            if (valid)
            {
                result.add(i);
            }
        }

        Collections.sort(result, new TitledItemComparator());

        return result;


    }

    /**
     * Does nothing for an unknown key. Otherwise it strips the key from every element note list
     * and every pin note list, then drops the note itself. Lists left empty stay in their maps.
     */
    public static void removeNote(String k)
    {
        if (!notes.containsKey(k))
        {
            return;
        }

        for (List<String> noteList : elementNotes.values())
        {
            noteList.remove(k);
        }


        // Inside this loop the local variable notes hides the field. The final notes.remove after
        // the loop acts on the field again.
        for (String key : pinNotes.keySet())
        {
            List<String> notes = pinNotes.get(key);

            if (notes != null)
            {
                String noteToRemove = null;

                for (String cNoteKey : notes)
                {
                    if (cNoteKey.equals(k))
                    {
                        noteToRemove = cNoteKey;
                    }
                }

                notes.remove(noteToRemove);
            }
        }

        notes.remove(k);
    }

    /**
     * Changes the cached Note object in place, so every holder of that Note sees the new text.
     * Unknown keys are ignored.
     */
    public static void updateNote(String k, String text)
    {
        if (!notes.containsKey(k))
        {
            return;
        }

        Note n = notes.get(k);

        if (n != null)
        {
            n.setText(text);
        }
    }

    /**
     * getPin gives null for an unknown or non-pin key, and the method then stops. Otherwise the
     * pin key is stripped from every element's pin list, element entries left empty are dropped,
     * and the pin's note and element entries and its cache entry are removed.
     */
    public static synchronized void removePin(String k)
    {
        MapPin2 pin = getPin(k);

        List<String> pinsToUnlink = new ArrayList<>();

        if (pin == null)
        {
            return;
        }

        // Lists are edited during the keySet loop, but map entries are removed only afterwards
        // through pinsToUnlink. Removing entries during the loop would throw
        // ConcurrentModificationException.
        for (String key : elementPins.keySet())
        {
            if (elementPins.get(key).contains(pin.getKey()))
            {
                elementPins.get(key).remove(pin.getKey());

                if (elementPins.get(key).size() == 0)
                {
                    pinsToUnlink.add(key);
                }
            }


        }

        pinNotes.remove(k);

        for (int i = 0; i < pinsToUnlink.size(); i++)
        {
            elementPins.remove(pinsToUnlink.get(i));
        }

        pinElements.remove(k);
        networkData.remove(k);
    }

    /**
     * Collects the elements linked to any pin created by currentUser. An element shared by several
     * pins appears once, checked with contains. The sort runs only when something was found.
     */
    public static synchronized List<MapItem> getMatchingElements(int currentUser)
    {
        List<MapItem> result = new ArrayList<>();

        if (networkData == null || networkData.size() == 0)
        {
            return result;
        }

        for (MapItem item : networkData.values())
        {
            if (!item.isPn())
            {
                continue;
            }

            MapPin2 pin = (MapPin2) item;

            Logger.debug(TAG, "cc- found measurement->" + pin.getKey());

            if (pin.isCreatedBy(currentUser))
            {
                Logger.debug(TAG,
                        "cc- found my measurement->" + pin.getKey());

                List<MapItem> matches = getElementsForPin(pin.getKey());

                for (int i = 0; i < matches.size(); i++)
                {
                    MapItem element = matches.get(i);

                    if (!result.contains(element))
                    {
                        result.add(element);

                        Logger.debug(TAG,
                                "cc- found element with key->"
                                        + element.getKey() + ", name->"
                                        + element.getLabel());

                    }
                }
            }
        }

        Logger.debug(TAG, "cc- found " + result.size() + " matching elements");

        if (result.size() > 0)
        {
            Collections.sort(result, new TitledItemComparator());
        }

        return result;
    }

    /**
     * Builds CSV text: a header line of nine quoted column titles, then one row for each element
     * from getMatchingElements. Rows are separated by newlines with none after the last row, so an
     * empty result gives only the header and its newline.
     */
    public static String exportElementsCsv(Context ctx, int currentUser)
    {
        // This value fills the sixth column of every row alike.
        String opUnit = AppPreferences.getUserOpUnitName(ctx);

        StringBuilder sb = new StringBuilder();

        sb.append("\"");

        sb.append("ΑΝΑΓΝΩΡΙΣΤΙΚΟ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΤΥΠΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("BOX/ΕΙΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΥΠ. ΚΑΤΑΝΕΜΗΤΗΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΑΣΤΙΚΟ ΚΕΝΤΡΟ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΤΕΧΝΙΚΟ ΤΜΗΜΑ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΓΕΩΓΡ. ΠΛΑΤΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΓΕΩΓΡ. ΜΗΚΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΔΙΕΥΘΥΝΣΗ");
        sb.append("\"");

        sb.append("\n");

        List<MapItem> data = getMatchingElements(currentUser);

        for (int i = 0; i < data.size(); i++)
        {
            MapItem item = data.get(i);

            String key = item.getKey();
            String label = "";
            String type = "";

            // Only boxes and cable joints fill the label and type columns. Other types export them
            // empty.
            switch (item.getType())
            {
                case MapItem.BX:
                {
                    label = item.getKind();
                    type = item.getLabel();
                }
                break;
                case MapItem.CJ:
                {
                    label = item.getLabel();
                }
                break;
            }

            String boxes = "";

            // The two tests differ. The box column is blank only when the parent type equals
            // VIRTUAL exactly, while the exchange column is blank for any parent type that
            // contains VIRTUAL. A parent type such as VIRTUAL_X therefore fills the first column
            // and blanks the second.
            if (!item.getParentType().equals("VIRTUAL"))
            {
                boxes = item.getParentType() + ": " + item.getParentName();
            }

            String tKey = "";

            if (!item.getParentType().contains("VIRTUAL"))
            {
                tKey = item.getLocalExchangeLabel();
            }

            // Locale.US keeps a dot as the decimal separator on any device locale, so a coordinate
            // never adds a comma to the row. Values get six decimal places, for example 37.98
            // becomes 37.980000.
            String latitude = String.format(Locale.US, "%.6f", item
                    .getLocation().latitude);
            String longitude = String.format(Locale.US, "%.6f", item
                    .getLocation().longitude);
            String direction = item.getDetail();

            String s = Logger.csvField(key) + "," + Logger.csvField(label)
                    + "," + Logger.csvField(type) + "," + Logger.csvField(boxes) + ","
                    + Logger.csvField(tKey) + "," + Logger.csvField(opUnit) + ","
                    + Logger.csvField(latitude) + "," + Logger.csvField(longitude) + ","
                    + Logger.csvField(direction);

            // Newlines are stripped from the joined row, so a multi-line field such as the address
            // cannot split a row in two.
            sb.append(s.replace("\n", ""));

            if (i < data.size() - 1)
            {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Builds a Box from the given fields and stores it under its own key, replacing any item
     * already stored there. No link map is touched.
     */
    public static synchronized MapItem addElement(String key, String parentBx,
                                                  String parentExchange, String tunePhone, String name,
                                                  String address, String location, String longitude,
                                                  String latitude, int parentType)
    {
        MapItem result = new Box(key, parentBx, parentExchange, tunePhone,
                name, address, location, longitude, latitude, parentType);

        networkData.put(result.getKey(), result);

        Logger.debug(TAG, "cc- added element key: " + result.getKey()
                + ", pcbk->" + parentBx + ", plek->" + parentExchange);

        return result;
    }

    /**
     * Ignores null, and replaces any item already stored under the same key.
     */
    public static synchronized void cacheElement(MapItem item)
    {
        if (item != null)
        {
            networkData.put(item.getKey(), item);
        }
    }

    /**
     * Exports active pins that have a nonzero level and at least one linked element. The header
     * line and each data row are comma-separated with twelve columns; the rows hold the constant
     * "1" as tech department and end with a newline.
     */
    public static String exportPinsCsv()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\"");

        sb.append("ΑΝΑΓΝΩΡΙΣΤΙΚΟ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΧΡΗΣΤΗΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΗΜ. ΔΗΜΙΟΥΡΓΙΑΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΤΥΠΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΠΛΗΘΟΣ ΣΤΟΙΧΕΙΩΝ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("BOX/ΕΙΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΥΠ. ΚΑΤΑΝΕΜΗΤΗΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΑΣΤΙΚΟ ΚΕΝΤΡΟ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΤΕΧΝΙΚΟ ΤΜΗΜΑ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΓΕΩΓΡ. ΠΛΑΤΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΓΕΩΓΡ. ΜΗΚΟΣ");
        sb.append("\"");
        sb.append(",");

        sb.append("\"");
        sb.append("ΔΙΕΥΘΥΝΣΗ");
        sb.append("\"");

        sb.append("\n");

        // Rows follow HashMap iteration order, which is not defined.
        for (MapItem item : networkData.values())
        {
            if (!item.isPn())
            {
                continue;
            }

            MapPin2 pin = (MapPin2) item;

            // Filters, in order: record status A, a nonzero level, and at least one linked element
            // still present in the cache.
            if (!pin.getRecordStatus().equals("A"))
            {
                continue;
            }

            if (pin.getLevel() == 0)
            {
                continue;
            }

            List<MapItem> elements = getElementsForPin(pin.getKey());

            if (elements.size() == 0)
            {
                Logger.debug(TAG, "cc- no boxes found for mKey->"
                        + pin.getKey());
                continue;
            }

            int boxes = elements.size();
            // The constant value exported in the ninth column, "ΤΕΧΝΙΚΟ ΤΜΗΜΑ".
            String techDepartment = "1";

            // The first linked element supplies the type, box code and exchange columns for the
            // whole row. With several elements, which one comes first depends on the order of the
            // pin's link list.
            MapItem firstElement = elements.get(0);

            String type = firstElement.getKind();
            String boxCode = firstElement.getParentType() + ": "
                    + firstElement.getParentName();


            String tKey = firstElement.getLocalExchangeLabel();

            String boxName = "";

            // One element contributes its label; several contribute BOX: followed by their names
            // joined with a comma and a space. Example: names A and B give BOX: A, B.
            if (elements.size() == 1)
            {
                boxName = firstElement.getLabel();
            }
            else
            {
                String tmp = "";

                for (int i = 0; i < elements.size(); i++)
                {
                    MapItem mi = elements.get(i);
                    tmp += mi.getName();
                    if (i < elements.size() - 1)
                    {
                        tmp += ", ";
                    }
                }

                boxName = "BOX: " + tmp;
            }

            String key = pin.getKey();
            // The pin's level is what goes into the second column.
            int takenByKey = pin.getLevel();
            String measurementDate = Logger.formatDate(pin.getMeasurementDate());
            String latitude = String.format(Locale.US, "%.6f", pin
                    .getLocation().latitude);
            String longitude = String.format(Locale.US, "%.6f", pin
                    .getLocation().longitude);

            String direction = "";

            // Carriage returns and newlines are removed from the address here, because this row is
            // not stripped again afterwards.
            if (pin.getAddressText() != null)
            {
                direction = pin.getAddressText().replace("\n", "").replace("\r",
                        "");
            }

            String line = Logger.csvField(key) + "," + Logger.csvField(String.valueOf(takenByKey))
                    + "," + Logger.csvField(measurementDate) + "," + Logger.csvField(type)
                    + "," + Logger.csvField(String.valueOf(boxes)) + ","
                    + Logger.csvField(boxName) + "," + Logger.csvField(boxCode) + ","
                    + Logger.csvField(tKey) + "," + Logger.csvField(techDepartment) + ","
                    + Logger.csvField(latitude) + "," + Logger.csvField(longitude) + ","
                    + Logger.csvField(direction) + "\n";

            sb.append(line);
        }

        return sb.toString();
    }

    /**
     * Groups items that have coordinates, a type code in types and composite key cKey into rings
     * of width radius metres around center. Each ring is keyed by its outer edge, ascending in the
     * TreeMap. Example: with radius 100, a distance of 250 gives (floor(2.5) + 1) * 100 = 300. A
     * distance of exactly 200 also lands in 300, and a distance of 0 lands in 100.
     */
    public static TreeMap<Integer, Map<String, Double>> groupByRadius(LatLng center, String cKey, List<Integer> types,
                                                                      int radius)
    {
        TreeMap<Integer, Map<String, Double>> result = new TreeMap<>();

        // Both Location objects are reused for every item. l2 is overwritten on each pass, and
        // distanceTo returns metres.
        Location l1 = new Location("");
        Location l2 = new Location("");

        l1.setLatitude(center.latitude);
        l1.setLongitude(center.longitude);

        for (MapItem item : networkData.values())
        {
            if (!item.loadCoordinates())
            {
                continue;
            }

            if (!types.contains(item.getTypeCode()))
            {
                continue;
            }

            if (!item.getCompositeKey().equals(cKey))
            {
                continue;
            }

            l2.setLatitude(item.getLocation().latitude);
            l2.setLongitude(item.getLocation().longitude);

            double distance = l1.distanceTo(l2);

            // With radius 0 the division gives infinity or NaN, and the int cast turns the result
            // into 0, so every item falls into bucket 0.
            double outerRadius = (Math.floor(distance / radius) + 1) * radius;

            int rad = (int) outerRadius;

            Map<String, Double> radiusList = new HashMap<>();

            // An existing bucket's map is fetched and extended. The put below then stores the same
            // object again for it, and stores new buckets for the first time.
            if (result.containsKey(rad))
            {
                radiusList = result.get(rad);
            }

            radiusList.put(item.getKey(), distance);
            result.put(rad, radiusList);
        }

        // This loop only logs the bucket sizes and changes nothing.
        for (int bucket : result.keySet())
        {

            Map<String, Double> bucketItems = result.get(bucket);
            Logger.debug(TAG, "cc- sort.test, radius->" + bucket + ", kvs->" + bucketItems.size());

        }
        return result;
    }

    /**
     * A null pin is ignored. The element key is passed on without any check.
     */
    public static void linkPinToElement(MapPin2 pin, String elementKey)
    {
        if (pin == null)
        {
            return;
        }

        List<String> elements = new ArrayList<>();

        elements.add(elementKey);
        linkPinToElements(pin, elements);
    }

    /**
     * Stores the pin in networkData, merges the element keys into its pinElements list, and adds
     * the pin key to each element's elementPins list, skipping duplicates both ways. A second call
     * with the same keys therefore changes nothing. The element keys are not checked against the
     * cache.
     */
    public static synchronized void linkPinToElements(MapPin2 pin, List<String> elements)
    {
        if (pin == null)
        {
            return;
        }

        networkData.put(pin.getKey(), pin);

        List<String> allElements = new ArrayList<>();

        // An existing list is extended in place and put back, so anyone else holding that list
        // sees the change.
        if (pinElements.containsKey(pin.getKey()))
        {
            allElements = pinElements.get(pin.getKey());

            if (allElements == null)
            {
                allElements = new ArrayList<>();
            }
        }

        for (String ele : elements)
        {
            if (!allElements.contains(ele))
            {
                allElements.add(ele);
            }

        }

        pinElements.put(pin.getKey(), allElements);

        for (String k : elements)
        {
            List<String> allPins = new ArrayList<>();

            if (elementPins.containsKey(k))
            {
                allPins = elementPins.get(k);

                if (allPins == null)
                {
                    allPins = new ArrayList<>();
                }
            }

            if (!allPins.contains(pin.getKey()))
            {
                allPins.add(pin.getKey());
            }

            elementPins.put(k, allPins);

        }
    }

    /**
     * Picks one pin for an element. If the key holds an isNt entry whose linked key holds a pin,
     * that pin wins. Otherwise, among the element's linked pins, a pin whose level equals
     * currentPeriod is preferred, and if there is none, the pin with the latest measurement date.
     * Example: pins at levels 3 and 5 dated 10 and 20 with currentPeriod 3 give the level-3 pin,
     * even though it is older. With currentPeriod 4 they give the pin dated 20.
     */
    public static MapPin2 findPinForElement(String elementKey)
    {


        MapItem virtualItem = networkData.get(elementKey);

        if (virtualItem != null && virtualItem.isNt())
        {
            NetworkGroup vg = (NetworkGroup) virtualItem;
            MapItem pinElement = networkData.get(vg.getLinkedKey());

            if (pinElement != null && pinElement.isPn())
            {
                return (MapPin2) pinElement;
            }
        }


        List<String> pins = elementPins.get(elementKey);

        MapPin2 result = null;

        MapPin2 mostRecent = null;

        if (pins != null)
        {

            for (String pinKey : pins)
            {
                MapItem candidate = networkData.get(pinKey);

                // Keys whose item has left the cache, or is not isPn, are skipped.
                if (candidate == null)
                {
                    continue;
                }

                if (!candidate.isPn())
                {
                    continue;
                }

                MapPin2 currentCandidate = (MapPin2) candidate;

                // With several pins at the current level, the last one in list order wins.
                if (currentCandidate.getLevel() == currentPeriod)
                {
                    result = currentCandidate;
                }

                if (mostRecent == null)
                {
                    mostRecent = currentCandidate;
                }
                else
                {
                    // The strict before keeps the earlier candidate when two dates are equal.
                    if (mostRecent.getMeasurementDate().before(currentCandidate.getMeasurementDate()))
                    {
                        mostRecent = currentCandidate;
                    }
                }
            }
        }

        // No linked pins, or none still cached, leaves both values null, so the result is null.
        if (result == null)
        {
            result = mostRecent;
        }

        return result;
    }

    /**
     * Returns pins that have at least one note but no element link. A pin with a pinElements entry
     * is left out even if that list is empty. loadNetworkData wraps each returned pin in a
     * NetworkGroup.
     */
    public static List<MapPin2> getPinsWithNotes() {
        List<MapPin2> result = new ArrayList<>();

        for (MapItem i : networkData.values())
        {
            if (!i.isPn())
            {
                continue;
            }

            if (pinElements.containsKey(i.getKey()))
            {
                continue;
            }

            Logger.debug(TAG, "cc- mapnote.debug k->"+i.getKey());

            List<String> notes = pinNotes.get(i.getKey());

            if (notes != null && notes.size() > 0)
            {
                MapPin2 pin = (MapPin2) i;
                result.add(pin);
            }
            else {
                Logger.debug(TAG, "cc- mapnote.debug(hn) k->"+i.getKey());
            }
        }

        return result;
    }

    /**
     * Needs a note and at least one target, a non-empty element list or a pin; otherwise nothing
     * is stored. The note is cached, its key is appended to each element's list, and it is added
     * to the pin's list unless already present. Element lists get the key on every call, so
     * linking the same note to one element twice lists it twice.
     */
    public static void linkNote(Note n, List<String> elements, MapPin2 pin)
    {
        if (n == null)
        {
            return;
        }

        if ((elements == null || elements.size() == 0) && pin == null)
        {
            return;
        }

        notes.put(n.getNoteKey(), n);

        if (elements != null)
        {
            for (String element : elements)
            {
                List<String> allNotes = elementNotes.get(element);

                if (allNotes == null)
                {
                    allNotes = new ArrayList<>();
                }

                allNotes.add(n.getNoteKey());

                elementNotes.put(element, allNotes);
            }
        }

        if (pin != null)
        {
            List<String> allNotes = pinNotes.get(pin.getKey());

            if (allNotes == null)
            {
                allNotes = new ArrayList<>();
            }

            if (!allNotes.contains(n.getNoteKey()))
            {
                allNotes.add(n.getNoteKey());
            }

            if (allNotes.size() > 0)
            {
                pinNotes.put(pin.getKey(), allNotes);
            }
        }
    }

    public static void linkNoteToElement(Note n, String elementKey)
    {

        // A null or empty element key is rejected here before linkNote runs, so no note is cached
        // without a target.
        if (n == null || elementKey == null || elementKey.length() == 0)
        {
            return;
        }

        List<String> elements = new ArrayList<>();

        elements.add(elementKey);
        linkNote(n, elements, null);
    }

    /**
     * Resolves the pin's note keys in list order and skips keys that have no cached note. An
     * unknown pin gives an empty list.
     */
    public static List<Note> getNotesForPin(String pinKey)
    {
        List<Note> result = new ArrayList<>();
        List<String> nts = pinNotes.get(pinKey);

        if (nts != null)
        {
            for (String k : nts)
            {
                Note n = notes.get(k);

                if (n != null)
                {
                    result.add(n);
                }
            }
        }

        return result;
    }

    /**
     * Caches the photo and adds its key to the photo list of each note key, unless that list
     * already holds it; the note's other photos stay.
     */
    public static void linkPhotoToNotes(Photo photo,
                                        List<String> notes)
    {
        if (photo == null || notes == null)
        {
            return;
        }

        // The photo is cached even when the note list is empty.
        photos.put(photo.getKey(), photo);

        for (String k : notes)
        {
            List<String> allPhotos = notePhotos.get(k);

            if (allPhotos == null)
            {
                allPhotos = new ArrayList<>();
            }

            if (!allPhotos.contains(photo.getKey()))
            {
                allPhotos.add(photo.getKey());
            }

            notePhotos.put(k, allPhotos);
        }

    }

    /**
     * Resolves photo keys in list order and skips keys not in photos. An unknown note gives an
     * empty list.
     */
    public static List<Photo> getPhotos(String noteKey)
    {
        List<String> array = notePhotos.get(noteKey);
        List<Photo> result = new ArrayList<>();
        if (array != null)
        {
            for (String k : array)
            {
                Photo s = photos.get(k);

                if (s != null)
                {
                    result.add(s);
                }
            }
        }

        return result;
    }

    public static Note getNote(String noteKey)
    {
        return notes.get(noteKey);
    }

    public static List<MapItem> findElementsByName(String query)
    {
        List<MapItem> result = new ArrayList<>();

        // The query is normalized once, before the empty-cache check, and the same form is passed
        // to each item's matchesQuery.
        String q = Logger.normalizeQuery(query);

        if (networkData == null || networkData.size() == 0)
        {
            Logger.debug(TAG, "cc- zero size.. ");
            return result;
        }

        for (MapItem item : networkData.values())
        {
            // Boxes are never returned by a name search.
            if (item.isBx())
            {
                continue;
            }

            if (item.matchesQuery(q))
            {
                result.add(item);
            }


        }

        Collections.sort(result, new TitledItemComparator());

        return result;

    }

    /**
     * Distances of items of the given types, nearest first. An item is kept while
     * its type has fewer than perTypeLimit hits or it lies closer than maxDistance.
     * Stops once any type reaches stopCount hits, if stopCount is positive.
     */
    public static Map<String, Double> nearestElements(LatLng center, int perTypeLimit, int stopCount,
                                                  double maxDistance, List<Integer> types)
    {
        // Only items with a type code in types and with coordinates get a distance. sortByValue
        // then reorders the entries by distance, so the key order of this TreeMap does not matter.
        Map<String, Double> distances = new TreeMap<>();
        Map<String, Double> result = new LinkedHashMap<>();

        Location l1 = new Location("");
        Location l2 = new Location("");

        l1.setLatitude(center.latitude);
        l1.setLongitude(center.longitude);

        for (MapItem item : networkData.values())
        {
            if (types.contains(item.getTypeCode()) && item.loadCoordinates())
            {
                l2.setLatitude(item.getLocation().latitude);
                l2.setLongitude(item.getLocation().longitude);

                double distance = l1.distanceTo(l2);

                distances.put(item.getKey(), distance);
            }
        }

        // sortByValue gives distance order; the cut-off loop relies on it and the result keeps it.
        Map<String, Double> sorted = Logger.sortByValue(distances);

        // Every requested type starts at 0. Every item in sorted has passed the types filter, so
        // counts.get below always finds a value to unbox.
        Map<Integer, Integer> counts = new HashMap<>();

        for (Integer type : types)
        {
            counts.put(type, 0);
        }

        for (Map.Entry<String, Double> entry : sorted.entrySet())
        {
            String key = entry.getKey();
            Double distance = entry.getValue();

            MapItem item = networkData.get(key);

            Integer count = counts.get(item.getTypeCode());

            // Example: types [701], perTypeLimit 2, maxDistance 50, stopCount 0, with distances
            // 10, 30, 40, 80. The first two items are kept by count, 40 is kept because it is
            // under 50, and 80 is dropped.
            if (count < perTypeLimit || distance < maxDistance)
            {
                result.put(key, distance);
            }

            // The count rises for every item seen, kept or not, so perTypeLimit counts nearer
            // items of the type rather than kept ones.
            Integer newCount = count + 1;

            counts.put(item.getTypeCode(), newCount);

            // The break happens after the current item has been handled. With stopCount 3 the loop
            // ends on the third item of any one type.
            if (stopCount > 0 && newCount >= stopCount)
            {
                break;
            }
        }

        return result;
    }

    public static MapItem getElement(String k)
    {
        // Gives null while the cache is null or empty, so it is usable before loading, unlike
        // getPin.
        if (networkData == null || networkData.size() == 0)
        {
            return null;
        }

        return networkData.get(k);
    }

    public static List<Note> getNotes(String elementKey)
    {
        return getNotesForElement(elementKey);
    }

    /**
     * Resolves note keys in list order and skips keys with no cached note. An element that was
     * linked to the same note twice lists that note twice.
     */
    public static synchronized List<Note> getNotesForElement(String key)
    {
        List<Note> n = new ArrayList<>();

        List<String> nts = elementNotes.get(key);

        if (nts != null)
        {
            for (String k : nts)
            {
                Note r = notes.get(k);

                if (r != null)
                {
                    n.add(r);
                }
            }
        }

        return n;
    }

    /**
     * Returns only local exchanges whose label lacks VIRTUAL, sorted with TitledItemComparator.
     */
    public static List<MapItem> getSortedElements()
    {
        List<MapItem> result = new ArrayList<>();

        if (networkData == null || networkData.size() == 0)
        {
            return result;
        }

        for (MapItem item : networkData.values())
        {
            if (!(item.isLocalExchange()))
            {
                continue;
            }

            if (item.getLabel().contains("VIRTUAL"))
            {
                continue;
            }

            result.add(item);


        }

        Collections.sort(result, new TitledItemComparator());

        return result;

    }

    /**
     * Resolves the pin's element keys in list order, skipping keys that have left the cache and
     * items already added. An unknown pin gives an empty list.
     */
    public static synchronized List<MapItem> getElementsForPin(String pinKey)
    {
        List<MapItem> elements = new ArrayList<>();

        List<String> eles = pinElements.get(pinKey);

        if (eles != null)
        {
            for (String k : eles)
            {
                MapItem e = networkData.get(k);

                if (e != null && !elements.contains(e))
                {
                    elements.add(e);
                }
            }
        }

        return elements;
    }


    /**
     * Builds or refreshes the cache. A first load, or reload set to false, recreates every map,
     * merges in the tasks and reads each provider table in a fixed order. reload set to true with
     * an existing cache only swaps the tasks and returns early. The order matters: pins and
     * elements must be loaded before the element–pin links, notes before the element–note links,
     * and sites before cells, because each later step looks up keys stored by the earlier one.
     */
    public static synchronized HashMap<String, MapItem> loadNetworkData(
            Context ctx, boolean reload)
    {
        // Runs on every call, including the early-return path.
        DataSyncManager.fetchBatteryOrders(ctx, null);

        currentPeriod = AppPreferences.getUserId(ctx);

        // reload true with an existing cache skips this branch and re-queries no provider, so
        // elements, pins and notes keep their cached state.
        if (networkData == null || !reload)
        {
            networkData = new HashMap<>();
            notes = new HashMap<>();
            tags = new HashMap<>();
            photos = new HashMap<>();
            jsonCache = new HashMap<>();
            jsonCacheTimes = new HashMap<>();
            settings = new HashMap<>();
            elementPins = new HashMap<>();
            pinElements = new HashMap<>();
            elementNotes = new HashMap<>();
            pinNotes = new HashMap<>();
            notePhotos = new HashMap<>();
            noteTags = new HashMap<>();

            if (taskData != null)
            {
                for (String t : taskData.keySet())
                {
                    networkData.put(t, taskData.get(t));
                    Logger.debug(TAG, "cc- added task " + t + " to networkdata");
                }
            }

        }
        else
        {
            if (taskData != null)
            {
                // Task keys are collected first and removed afterwards, because removing from
                // networkData while iterating its values would throw
                // ConcurrentModificationException.
                List<String> toRemove = new ArrayList<>();

                for (MapItem item : networkData.values())
                {
                    if (!item.isTask())
                    {
                        continue;
                    }

                    toRemove.add(item.getKey());
                    Logger.debug(TAG, "cc- task removed " + item.getKey() + " from networkdata");
                }

                for (String k : toRemove)
                {
                    networkData.remove(k);
                }

                for (String k : taskData.keySet())
                {
                    networkData.put(k, taskData.get(k));
                    Logger.debug(TAG, "cc- task added " + k + " to networkdata");
                }
            }

            return networkData;
        }

        // Pins, photos and every note and link table are queried with record_status = A. The
        // element tables read first are queried unfiltered.
        String[] selectionArgs = {"A"};

        String selection = "record_status=?";

        Cursor cur = null;

        {
            Logger.debug(TAG, "cc- (sync) netdata cursor le start");
            Uri allRows = ElementContract.LineExchangeColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            if (cur != null)
            {
                Logger.debug(TAG, "cc- (sync) netdata cursor le size: " + cur.getCount());

            }

            // Each element row is turned into a model object from the cursor and its position. A
            // later row with a key that already exists replaces the earlier item.
            if (cur != null && cur.getCount() > 0)
            {
                int index = 0;
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    LocalExchange t = new LocalExchange(cur, position);

                    String k = t.getKey();
                    networkData.put(k, t);

                    index++;
                }

                Logger.debug(TAG, "cc- (sync) net cursor le -> " + index + " records");

                cur.close();
            }

            allRows = ElementContract.CabinColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0)
            {
                int added = 0;
                int fail = 0;
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    Cabinet t = new Cabinet(cur, position);

                    String k = t.getKey();

                    // Main cabinets and inactive cabinets are left out and counted as failed.
                    if(t.isMainCabinet() || !t.isActive()) {
                        fail++;
                        continue;
                    }
                    else {
                        networkData.put(k, t);
                        added++;
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor cab -> " + added + " records. failed->"+fail);

                cur.close();
            }



            allRows = ElementContract.FixedCableColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0)
            {
                int added = 0;
                int fail = 0;
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    FixedCable t = new FixedCable(cur, position);

                    String k = t.getKey();

                    // Fixed cables that fail isValid are left out and counted as failed.
                    if(t.isValid()) {
                        networkData.put(k, t);
                        added++;
                    }
                    else {
                        fail++;
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor fixed cable -> " + added + " records. failed->"+fail);

                cur.close();
            }

            allRows = ElementContract.DslamColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            int dslamCount = 0;

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    Dslam t = new Dslam(cur, position);

                    String k = t.getKey();
                    networkData.put(k, t);
                    dslamCount++;
                }

                Logger.debug(TAG, "cc- (sync) net cursor dslam -> " + dslamCount + " records.");

                cur.close();
            }
            else
            {
                Logger.debug(TAG, "cc- (sync) net cursor dslam -> NO DATA FOUND.. ");
            }

            allRows = ElementContract.BoxColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0)
            {
                int added = 0;
                int fail = 0;
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    Box t = new Box(cur, position);

                    String k = t.getKey();

                    // Invalid boxes are skipped without being counted. Candidate boxes are counted
                    // as failed and left out.
                    if (!t.isValid())
                    {
                        continue;
                    }

                    if(t.isCandidate()) {
                        fail++;
                    }
                    else {
                        networkData.put(k, t);
                        added++;
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor box: " + cur.getCount() + ", added->"+added + ", failed->"+fail);
                cur.close();
            }


            allRows = ElementContract.CableJointColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, null, null, null);

            if (cur != null && cur.getCount() > 0)
            {
                int added = 0;
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();

                    CableJoint t = new CableJoint(cur, position);

                    String k = t.getKey();

                    networkData.put(k, t);
                    added++;
                }

                Logger.debug(TAG, "cc- (sync) net cursor cablejoint: " + cur.getCount() + ", added->" + added
                        + ", failed->0");

                cur.close();
            }

            // The two cell tower tables are read only when Logger.isCellTowerEnabled answers true.
            boolean checkCellTowerItems = Logger.isCellTowerEnabled(ctx);

            if (checkCellTowerItems)
            {

                allRows = ElementContract.CtLocationColumns.contentUri;
                cur = ctx.getApplicationContext().getContentResolver().query(
                        allRows, null, null, null, null);

                if (cur != null && cur.getCount() > 0)
                {
                    while (cur.moveToNext())
                    {
                        int position = cur.getPosition();

                        Site t = new Site(cur, position);

                        String k = t.getKey();

                        networkData.put(k, t);
                    }

                    Logger.debug(TAG, "cc- (sync) net cursor cell tower: "
                            + cur.getCount() + ", added->0");

                    cur.close();
                }

                allRows = ElementContract.CtDetailColumns.contentUri;
                cur = ctx.getApplicationContext().getContentResolver().query(
                        allRows, null, null, null, null);

                if (cur != null && cur.getCount() > 0)
                {
                    while (cur.moveToNext())
                    {
                        int position = cur.getPosition();

                        Cell t = new Cell(cur, position);

                        // Sites are loaded first, so each Cell can be attached to the Site stored
                        // under its lookup key. The cast expects that key to hold a Site. Each
                        // Cell is also stored under its own key.
                        String k = t.getLookupKey();

                        Site n = (Site) networkData.get(k);

                        if (n != null)
                        {
                            n.addItem(t);
                            networkData.put(n.getKey(), n);
                        }

                        networkData.put(t.getKey(), t);
                    }

                    Logger.debug(TAG, "cc- (sync) net cursor cell: "
                            + cur.getCount() + ", added->0");

                    cur.close();
                }
            }

            allRows = ElementContract.PinColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    int position = cur.getPosition();
                    MapPin2 item = new MapPin2(cur, position);
                    String pinKey = item.getKey();

                    // Only active pins enter networkData, but the UNKNOWN_ELEMENT check below runs
                    // for every row.
                    if (item.isRecordActive())
                    {
                        networkData.put(pinKey, item);
                    }

                    if (item.getKind().equals("UNKNOWN_ELEMENT"))
                    {
                        // Such a pin gets a Box built from it, linked in both directions through
                        // single-key lists. These put calls replace any lists already stored for
                        // either key.
                        MapItem anergoBox = new Box(ctx, item);
                        networkData.put(anergoBox.getKey(), anergoBox);
                        List<String> singleKey = new ArrayList<>();
                        List<String> singlePin = new ArrayList<>();
                        singleKey.add(item.getKey());
                        singlePin.add(anergoBox.getKey());

                        elementPins.put(anergoBox.getKey(), singleKey);
                        pinElements.put(item.getKey(), singlePin);
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor pins: " + cur.getCount());

                cur.close();
            }

            allRows = ElementContract.PhotoColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    Photo p = new Photo(cur, cur.getPosition());

                    photos.put(p.getKey(), p);
                }

                cur.close();
            }

            allRows = ElementContract.ElementHasPinColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String elementKey = cur
                            .getString(cur
                                    .getColumnIndex("element_key"));
                    String pinKey = cur
                            .getString(cur
                                    .getColumnIndex("pin_pk"));
                    String recordStatus = cur
                            .getString(cur
                                    .getColumnIndex("record_status"));

                    // The status is checked again per row, on top of the query filter.
                    if (!recordStatus.equals("A"))
                    {
                        continue;
                    }

                    // Rows whose element or pin is not cached are dropped, so this table must be
                    // read after the element and pin tables.
                    if (!networkData.containsKey(elementKey)
                            || !networkData.containsKey(pinKey))
                    {
                        continue;
                    }

                    List<String> allElementPins = elementPins.get(elementKey);

                    if (allElementPins == null)
                    {
                        allElementPins = new ArrayList<>();
                    }

                    MapItem data = networkData.get(pinKey);

                    // Only isPn items enter an element's pin list, and the list is stored only
                    // when it ends up non-empty.
                    if (data != null && data.isPn()
                            && !allElementPins.contains(data.getKey()))
                    {
                        allElementPins.add(data.getKey());
                    }

                    if (allElementPins.size() > 0)
                    {
                        elementPins.put(elementKey, allElementPins);
                    }

                    List<String> allPinElements = pinElements.get(pinKey);

                    if (allPinElements == null)
                    {
                        allPinElements = new ArrayList<>();
                    }

                    MapItem currentElement = networkData.get(elementKey);

                    if (currentElement != null
                            && !allPinElements.contains(currentElement
                            .getKey()))
                    {
                        allPinElements.add(currentElement.getKey());

                        pinElements.put(pinKey, allPinElements);
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor el-ms mapping: " + cur.getCount());
                Logger.debug(TAG, "cc- (sync) networkdatasize return: " + networkData.size());

                cur.close();
            }

            allRows = ElementContract.NoteColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    Note n = new Note(cur, cur.getPosition());

                    notes.put(n.getNoteKey(), n);
                }

                Logger.debug(TAG, "cc- (sync) net cursor notes: " + cur.getCount());
                Logger.debug(TAG, "cc- (sync) networkdatasize return: " + networkData.size());

                cur.close();
            }

            allRows = ElementContract.ElementHasNoteColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String elementKey = cur
                            .getString(cur
                                    .getColumnIndex("element_key"));

                    String noteKey = cur
                            .getString(cur
                                    .getColumnIndex("note_pk"));

                    // Notes must be loaded first, because rows naming a note that is not in notes
                    // are skipped.
                    if (!notes.containsKey(noteKey))
                    {
                        continue;
                    }

                    List<String> noteKeys = elementNotes.get(elementKey);

                    Note note = notes.get(noteKey);

                    if (note != null)
                    {
                        if (noteKeys == null)
                        {
                            noteKeys = new ArrayList<>();
                        }

                        if (!noteKeys.contains(note.getNoteKey()))
                        {
                            noteKeys.add(note.getNoteKey());
                        }

                        if (noteKeys.size() > 0)
                        {
                            elementNotes.put(elementKey, noteKeys);
                        }
                    }
                }

                Logger.debug(TAG, "cc- (sync) net cursor elhasnotes: " + cur.getCount());
                Logger.debug(TAG, "cc- (sync) networkdatasize return: " + networkData.size());


                cur.close();
            }

            allRows = ElementContract.NoteTagColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String key = cur
                            .getString(cur
                                    .getColumnIndex("_key"));
                    String name = cur
                            .getString(cur
                                    .getColumnIndex("name"));
                    String description = cur
                            .getString(cur
                                    .getColumnIndex("description"));
                    // Tags are stored under their own key, and a repeated key replaces the earlier
                    // tag.
                    StringTriple s = new StringTriple(key, name, description);
                    tags.put(key, s);
                }

                Logger.debug(TAG, "cc- (sync) net cursor tags: " + cur.getCount());
                Logger.debug(TAG, "cc- (sync) networkdatasize return: " + networkData.size());

                cur.close();
            }

            allRows = ElementContract.NoteHasTagColumns.contentUri;

            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String noteKey = cur
                            .getString(cur
                                    .getColumnIndex("note_pk"));

                    String tagKey = cur
                            .getString(cur
                                    .getColumnIndex("tag_key"));

                    // The list comes out of noteTags when one exists and is updated in place; a
                    // new list for an unseen note is put in noteTags.
                    List<String> tagKeys = new ArrayList<String>();

                    if (noteTags.containsKey(noteKey))
                    {
                        tagKeys = noteTags.get(noteKey);
                    }

                    if (!tagKeys.contains(tagKey))
                    {
                        tagKeys.add(tagKey);
                    }
                    noteTags.put(noteKey, tagKeys);
                }

                Logger.debug(TAG, "cc- (sync) net cursor nht: " + cur.getCount());
                Logger.debug(TAG, "cc- (sync) networkdatasize return: " + networkData.size());

                cur.close();
            }


            // This loop only logs the note keys and any null entries.
            for (String k : notes.keySet())
            {

                Logger.debug(TAG, "cc- found note->" + k);
                if (notes.get(k) == null)
                {
                    Logger.debug(TAG, "cc- note->" + k + " is null");
                }
            }

            allRows = ElementContract.PinHasNoteColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String k = cur
                            .getString(cur
                                    .getColumnIndex("pin_pk"));
                    String noteKey = cur
                            .getString(cur
                                    .getColumnIndex("note_pk"));

                    // Pin and note keys are stored as they are read, without checking either
                    // against the cache.
                    List<String> allNotes = pinNotes.get(k);

                    if (allNotes == null)
                    {
                        allNotes = new ArrayList<>();
                    }

                    if (!allNotes.contains(noteKey))
                    {
                        allNotes.add(noteKey);
                    }

                    if (allNotes.size() > 0)
                    {
                        pinNotes.put(k, allNotes);
                    }

                }

                cur.close();
            }


            allRows = ElementContract.NoteHasPhotoColumns.contentUri;
            cur = ctx.getApplicationContext().getContentResolver().query(allRows,
                    null, selection, selectionArgs, null);

            if (cur != null && cur.getCount() > 0)
            {
                while (cur.moveToNext())
                {
                    String noteKey = cur
                            .getString(cur
                                    .getColumnIndex("note_pk"));
                    String photoKey = cur
                            .getString(cur
                                    .getColumnIndex("photo_pk"));

                    // Photo keys are stored without checking them against the photos map.
                    // getPhotos later skips any key that has no photo.
                    List<String> allPhotos = notePhotos.get(noteKey);

                    if (allPhotos == null)
                    {
                        allPhotos = new ArrayList<>();
                    }

                    if (!allPhotos.contains(photoKey))
                    {
                        allPhotos.add(photoKey);
                    }

                    if (allPhotos.size() > 0)
                    {
                        notePhotos.put(noteKey, allPhotos);
                    }
                }

                cur.close();
            }
        }

        // create map notes
        List<MapPin2> l = getPinsWithNotes();

        for (MapPin2 pin : l)
        {
            MapItem n = new NetworkGroup(pin);
            cacheElement(n);
            Logger.debug(TAG, "cc- added mapnote->" + n.getKey());

        }

        Logger.debug(TAG, "cc- added " + networkData.size() + " records to networkData hashtable");
        // Returns the live map, the same object that getNetworkData hands out.
        return networkData;
    }

    /**
     * Adds clone under its key only when the original pin is cached, and leaves the original entry
     * in place. In each element's pin list the original key is removed and the clone key appended
     * at the end, so [p1, p2] with p1 replaced by c becomes [p2, c]. pinElements and pinNotes keep
     * their entries under the original key.
     */
    public static void replacePin(MapPin2 pin, MapPin2 clone)
    {
        if (networkData.containsKey(pin.getKey()))
        {
            networkData.put(clone.getKey(), clone);
        }

        for (List<String> pinList : elementPins.values())
        {
            if (pinList.contains(pin.getKey()))
            {
                pinList.remove(pin.getKey());
                pinList.add(clone.getKey());
            }
        }
    }

}
