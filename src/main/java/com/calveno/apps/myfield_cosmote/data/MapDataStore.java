/*
 * Keeps static state for the map screen, shared across the whole process. It holds lists of nearby
 * MapItem.CB and MapItem.FC elements, each rebuilt from NetworkDataCache around a position. It
 * also holds two string-keyed maps of arbitrary objects, chosen by the type string "element" or
 * "measurement". The update methods clear their lists before refilling them, so the getters return
 * whatever the latest update produced, and getCabins and getFixedCableCabins hand out the live
 * lists themselves.
 */
package com.calveno.apps.myfield_cosmote.data;

import app.field.model.MapItem;
import app.map.marker.Logger;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapDataStore {
    // GENERAL
    public final static String TAG = "b";
    /**
     * Both flags are only stored and returned here; setLoaded(false) also empties both data maps.
     */
    private static boolean loaded = false, loading = false;
    private static LatLng center;
    /**
     * Keyed by the caller's id. putData, getData, removeData and hasData use this map when type is
     * "element", and measurementData when type is "measurement".
     */
    private static Map<String,Object> elementData = new HashMap<>();
    private static Map<String,Object> measurementData = new HashMap<>();

    // CABINS
    private static List<String> cabinLabels = new ArrayList<>();
    /**
     * These three lists are index-aligned: position i of elementTitles and of elementDistances
     * describes the MapItem at position i of elements, which getElement(i) returns.
     */
    private static List<String> elementTitles = new ArrayList<>();
    private static List<Double> elementDistances = new ArrayList<>();
    private static List<MapItem> elements = new ArrayList<>();
    private static List<MapItem> cabins = new ArrayList<>();

    // FIXED CABLES
    private static List<String> fcTitles = new ArrayList<>();
    private static List<String> fcLabels = new ArrayList<>();
    private static List<MapItem> fcElements = new ArrayList<>();
    private static List<MapItem> fcCabins = new ArrayList<>();
    private static List<Double> fcDistances = new ArrayList<>();

    /**
     * Distance ceilings applied after the search; a hit farther than this is dropped even though
     * the search returned it.
     */
    private static int maxElementDistance = 8000, maxFcDistance = 8000;

    /**
     * Rebuilds the nearby lists around mapPosition. The first three lists stay index-aligned, one
     * entry per accepted element, while the cabin lists hold each resolved cabin only once.
     */
    public static void updateNearbyData(LatLng mapPosition, boolean isLoaded) {
        center = mapPosition;
        loaded = isLoaded;
        // Cleared first, so a position with no hits leaves empty lists rather than the previous
        // position's results.
        cabinLabels.clear(); cabins.clear();
        elementTitles.clear(); elementDistances.clear(); elements.clear();
        List<Integer> elementsToSearchArr = new ArrayList<>();
        elementsToSearchArr.add(MapItem.CB);

        // Only MapItem.CB elements are searched. Results come back as element name to distance and
        // are walked in the returned map's key order.
        Map<String, Double> eleNames = NetworkDataCache.nearestElements(center, 3, -1, 200.0, elementsToSearchArr);
        String prevCabinId = "";
        for(String eleName : eleNames.keySet()) {
            Double dist = eleNames.get(eleName);
            MapItem ele = NetworkDataCache.getElement(eleName);
            // Written as !(dist > max), so a distance equal to the limit is kept: 8000 passes and
            // 8000.5 does not.
            if(dist != null && ele != null && !(dist > maxElementDistance)) {
                elementTitles.add(ele.getSubtitle());
                elementDistances.add(dist);
                elements.add(ele);

                Logger.log(TAG, "cc- check data: title->" + ele.getSubtitle() + ", le->" + ele.getLocalExchangeName() + ", dist->" + dist);
                // add the resolved cabin once
                MapItem cabin = NetworkDataCache.getResolvedElement(eleName);
                // The prevCabinId test skips a cabin equal to the one just added without scanning
                // the list. contains then catches repeats that are not adjacent.
                if(cabin != null && !cabin.getKey().equals(prevCabinId) && !cabins.contains(cabin)) {
                    cabinLabels.add(cabin.getLabel());
                    cabins.add(cabin);
                    prevCabinId = cabin.getKey();
                }
            }
        }
    }

    /**
     * Mirrors updateNearbyData for MapItem.FC elements, using a 9000.0 search argument and
     * maxFcDistance, and fills the fc lists. The parameter shadows the static center field, which
     * this method leaves unchanged.
     */
    public static void updateFixedCableData(LatLng center) {
        fcLabels.clear(); fcCabins.clear();
        fcTitles.clear(); fcElements.clear(); fcDistances.clear();
        List<Integer> elementsToSearchArr = new ArrayList<>();
        elementsToSearchArr.add(MapItem.FC);
        Map<String, Double> eleNames = NetworkDataCache.nearestElements(center, 3, -1, 9000.0, elementsToSearchArr);
        String prevCabinId = "";
        for(String eleName : eleNames.keySet()) {
            Double dist = eleNames.get(eleName);
            MapItem ele = NetworkDataCache.getElement(eleName);
            if(dist != null && ele != null && !(dist > maxFcDistance)) {
                fcTitles.add(ele.getSubtitle());
                fcDistances.add(dist);
                fcElements.add(ele);

                Logger.log(TAG, "cc- fc->" + ele.getSubtitle());
                Logger.log(TAG, "cc- check data: title->" + ele.getSubtitle() + ", le->" + ele.getLocalExchangeName() + ", dist->" + dist);
                // add the resolved cabin once
                MapItem cabin = NetworkDataCache.getResolvedElement(eleName);
                if(cabin != null && !cabin.getKey().equals(prevCabinId) && !fcCabins.contains(cabin)) {
                    fcLabels.add(cabin.getLabel());
                    fcCabins.add(cabin);
                    prevCabinId = cabin.getKey();
                    Logger.log(TAG, "cc- fc.le->" + cabin.getLabel());
                }
            }
        }
        // The cb count is read from the cabins list that updateNearbyData fills, not from anything
        // this method builds.
        Logger.log(TAG, "cc- updateData, cb->" + cabins.size() + ", fc->" + fcCabins.size());
    }

    // SETTERS
    public static void setElements(List<MapItem> elements) {
        // Stores a copy, so later changes to the caller's list do not reach this store. Only
        // elements is replaced; elementTitles and elementDistances are not touched.
        MapDataStore.elements = new ArrayList<>(elements);
    }

    public static void setLoaded(boolean loaded) {
        MapDataStore.loaded = loaded;
        if(loaded == false) {
            elementData.clear();
            measurementData.clear();
        }
    }

    public static void setLoading(boolean state) {
        loading = state;
    }

    public static void putData(String key, Object data, String type) {
        // A type other than the two recognised strings is ignored; a null type throws.
        if(type.equals("element")) elementData.put(key,data);
        else if(type.equals("measurement")) measurementData.put(key,data);
    }

    // GETTERS
    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static Object getData(String key, String type) {
        // Returns null for a missing key, for a key stored with a null value, and for any
        // unrecognised type.
        if(type.equals("element") && elementData.containsKey(key)) return elementData.get(key);
        else if(type.equals("measurement") && measurementData.containsKey(key)) return measurementData.get(key);
        return null;
    }

    public static List<MapItem> getCabins() {
        // Returns the live list, so the next updateNearbyData call clears and refills what the
        // caller holds.
        return cabins;
    }

    public static List<MapItem> getFixedCableCabins() {
        return fcCabins;
    }

    public static LatLng getCenter() {
        return center;
    }

    public static MapItem getCabin(int index) {
        // The index follows the order of the cabins list; an index outside it throws
        // IndexOutOfBoundsException.
        return cabins.get(index);
    }

    public static MapItem getElement(int index) {
         return elements.get(index);
    }

    public static void removeData(String id, String type) {
        if(type.equals("element") && elementData.containsKey(id)) elementData.remove(id);
        else if(type.equals("measurement") && measurementData.containsKey(id)) measurementData.remove(id);
    }

    public static boolean hasData(String id, String type) {
        return (type.equals("element") && elementData.containsKey(id)) ||
                (type.equals("measurement") && measurementData.containsKey(id));
    }

}
