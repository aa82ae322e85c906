/*
 * Keeps one Google Map and the pins, icons and overlays drawn on it, all in static fields shared
 * by every caller. setupMap must run first to store the map, because getMap, setMapType, the
 * drawing methods and setPaddingTop read that field. loadMarkers fills the key-to-pin map and
 * starts IconCacheTask, which renders icons off the UI thread through createMarkerIcon;
 * createMarkerIcon reuses iconCache entries for unselected pins. At most one circle and one
 * polyline exist at a time, and their colors follow the map type, so setMapType re-applies them
 * through updateShapes. Top and bottom padding are stored so that changing one side re-sends the
 * other unchanged.
 */
package app.map.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.field.model.CableJoint;
import app.field.model.Cell;
import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.MapPin2;
import app.field.model.Site;
import app.field.model.Task;
import app.map.cluster.MarkerClusterer;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.ui.IconGenerator;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MarkerManager {
    private static final String TAG = "b";

    /**
     * Pins keyed by record key. Stays null until loadMarkers runs, so addMarker and
     * addMarkerFromRecord need loadMarkers to have run first.
     */
    private static HashMap<String, MapPin> markers;
    /**
     * The draggable pin placed by addNewMarker. addMarkerFromRecord reads its position and
     * removeNewMarker takes it off the map.
     */
    private static Marker newMarker;
    private static Polyline polyline;
    private static Circle circle;
    private static GoogleMap map;
    private static Address address;
    /**
     * Rendered icons keyed by a pin's own key. Only unselected renders are written here, so a
     * selected pin is rendered again on every call.
     */
    private static HashMap<String, BitmapDescriptor> iconCache = new HashMap<>();
    /**
     * Set for the whole of IconCacheTask.doInBackground. cacheIcon checks it before it stores
     * anything.
     */
    private static boolean caching = false;
    /**
     * Last top and bottom padding sent to the map. Each setter re-sends the other stored side, so
     * a bottom change does not reset the top.
     */
    private static int paddingTop = 0;
    private static int paddingBottom = 0;
    /**
     * Record key of the pin last added by addMarkerFromRecord. removeNewMarker sets it back to
     * null.
     */
    private static String lastKey;

    /**
     * Renders icons in the background for type 0 and type 1 pins that have no iconCache entry. It
     * holds the context only weakly, so a finished activity can still be collected while the task
     * runs.
     */
    private static class IconCacheTask extends AsyncTask<Integer, Integer, Integer> {
        private WeakReference<Context> contextRef;
        private List<MapPin> pins;

        IconCacheTask(Context context){
            this.contextRef = new WeakReference<>(context);
            // a copy, so the markers map may change while the task runs
            this.pins = new ArrayList<>(markers.values());
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            caching = true;
            int cached = 0;
            Logger.log(TAG, "cc- cacheIcons.start");
            // Iterates the pins the markers map held when the task was made, so loadMarkers,
            // addMarker or addMarkerFromRecord may put into the map meanwhile.
            for (MapPin marker: pins) {
                if (marker!=null) {
                    // Only types 0 and 1 are rendered ahead of time. Every other type is drawn
                    // when createMarkerIcon is first called for it.
                    if (marker.getType() == 0 || marker.getType() == 1) {
                        if (!iconCache.containsKey(marker.getOwnKey())) {
                            // The context is cleared once the activity is gone; then there is
                            // nothing left to draw for.
                            Context context = this.contextRef.get();
                            if (context == null) break;
                            // Passes selected as false, so the unselected layout is the one
                            // rendered here.
                            MarkerManager.createMarkerIcon(context, marker,false);
                            cached++;
                        }
                    }
                }
            }
            Logger.log(TAG, "cc- cacheIcons.end, cached " + cached + " icons");
            caching = false;
            return null;
        }
    }

    /**
     * Builds a site bitmap from pin_ct_layout. Each getSectorCodes entry adds one sector image,
     * rotated by its key in degrees, and the center image is added last. Example: {120: "011",
     * 240: "100"} stacks cell_011 turned 120° and cell_100 turned 240°. A code outside the seven
     * listed still adds an ImageView, but with no image.
     */
    public static Bitmap createCellIcon(Context context, Site cellElement){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView subImage;
        IconGenerator iconFactory = new IconGenerator(context);
        FrameLayout cellLayout;
        View customPin = layoutInflater.inflate(R.layout.pin_ct_layout, null);
        cellLayout = customPin.findViewById(R.id.cell_layout);
        HashMap<Integer, String> sectors = cellElement.getSectorCodes();
        for (Integer azimuth: sectors.keySet()) {
            String type = sectors.get(azimuth);
            float rotation = azimuth;
            subImage = new ImageView(context);
            switch (type) {
                case "001":
                    subImage.setImageResource(R.drawable.cell_001);
                    break;
                case "010":
                    subImage.setImageResource(R.drawable.cell_010);
                    break;
                case "011":
                    subImage.setImageResource(R.drawable.cell_011);
                    break;
                case "100":
                    subImage.setImageResource(R.drawable.cell_100);
                    break;
                case "101":
                    subImage.setImageResource(R.drawable.cell_101);
                    break;
                case "110":
                    subImage.setImageResource(R.drawable.cell_110);
                    break;
                case "111":
                    subImage.setImageResource(R.drawable.cell_111);
                    break;
            }
            subImage.setRotation(rotation);
            cellLayout.addView(subImage);
        }
        pin(cellLayout, context);
        iconFactory.setContentView(customPin);
        // A null background drops IconGenerator's default bubble, so the bitmap holds only the
        // inflated view.
        iconFactory.setBackground(null);
        return iconFactory.makeIcon();
    }


    private static BitmapDescriptor createCellMarkerIcon(Context context, Site cellElement){
        return BitmapDescriptorFactory.fromBitmap(createCellIcon(context, cellElement));
    }

    /** adds the center image on top of the cell sectors **/
    private static void pin(FrameLayout cellLayout, Context context) {
        ImageView subImage = new ImageView(context);
        subImage.setImageResource(R.drawable.cell_center);
        cellLayout.addView(subImage);
    }

    /**
     * Returns null when the key has no entry, and createMarkerIcon treats null as "render now".
     */
    private static BitmapDescriptor getCachedIcon(String markerKey) {
        if (iconCache.containsKey(markerKey)) return iconCache.get(markerKey);
        else return null;
    }

    /**
     * Returns the cached icon for an unselected pin that has one. Otherwise it inflates a layout
     * chosen by getType, fills it in, renders it through IconGenerator and, for unselected pins,
     * stores the result. Type 5 and unknown types return early and skip the shared render step at
     * the end. The result can be null for type 5, so callers must allow for that.
     */
    public static BitmapDescriptor createMarkerIcon(Context context, MapPin marker, boolean selected){
        BitmapDescriptor mappinIcon = getCachedIcon(marker.getOwnKey());
        if (mappinIcon != null && !selected) {
            return mappinIcon;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        IconGenerator iconFactory = new IconGenerator(context);
        ImageView icon;

        boolean cache= true;
        View customPin;

        switch (marker.getType()){
            case 0:
                // Type 0 uses the selected or plain layout and shows the pin's label text.
                customPin = layoutInflater.inflate(selected?
                                R.layout.pin_selected_le_layout:R.layout.pin_le_layout,
                        null
                );
                TextView textLeLabel = customPin.findViewById(R.id.pin_le_label);
                textLeLabel.setText(marker.getLabel());
                break;
            case 1:
                // Type 1 chooses between four drawables: selected or not, and the battery variant
                // when the pin is linked.
                if (selected) {
                    customPin = layoutInflater.inflate(R.layout.pin_selected_od_layout, null);
                    icon = customPin.findViewById(R.id.marker_icon);
                    boolean linked = marker.isLinked();
                    icon.setImageDrawable(context.getResources().getDrawable(
                            linked? R.drawable.pin_selected_battery_96 : R.drawable.pin_selected_96
                    ));
                } else {
                    customPin = layoutInflater.inflate(R.layout.pin_od_layout, null);
                    icon = customPin.findViewById(R.id.marker_icon);
                    boolean linked = marker.isLinked();
                    icon.setImageDrawable(context.getResources().getDrawable(
                            linked? R.drawable.pin_od_battery_96:R.drawable.pin_od_96
                    ));
                }
                // The type and code text come from the first subtitle and first detail. The cache
                // flag set below only affects the store at the end of the method.
                TextView label = customPin.findViewById(R.id.pin_type);
                TextView subtitle = customPin.findViewById(R.id.pin_code);
                // pins without a full label are not cached
                if (marker.getFirstSubtitle().length()==0 || marker.getFirstDetail().length()==0) {
                    cache = false;
                }
                label.setText(marker.getFirstSubtitle());
                subtitle.setText(marker.getFirstDetail());
                break;
            case 3:
                // Type 3 is never drawn differently when selected; only the linked flag changes
                // its drawable.
                customPin = layoutInflater.inflate(R.layout.pin_dslam_layout, null);
                icon = customPin.findViewById(R.id.marker_icon);
                boolean linked = marker.isLinked();
                icon.setImageDrawable(context.getResources().getDrawable(
                        linked? R.drawable.pin_dslam_battery_96:R.drawable.pin_dslam
                ));
                break;
            case 10:
                customPin = layoutInflater.inflate(R.layout.pin_mapnote_layout, null);
                break;
            case 5:
                // Type 5 draws the site from NetworkDataCache. When no site is found it returns
                // the earlier lookup, which is null for an unselected pin. For a selected pin it
                // returns the cached unselected icon, or null if there is none.
                Site cellElement = (Site) NetworkDataCache.getElement(marker.getOwnKey());
                if (cellElement!=null) {
                    mappinIcon = createCellMarkerIcon(context, cellElement);
                    if (!selected) cacheIcon(marker.getOwnKey(), mappinIcon);
                }
                return mappinIcon;
            case 7:
            case 701:
            case 702:
                // Types 7, 701 and 702 share this branch. A badge of "?" picks the unknown-box
                // layout; any other badge is written into the box layout's code field.
                String code = marker.getBadge();
                if (!code.equals("?")) {
                    customPin = layoutInflater.inflate(selected?R.layout.pin_selected_layout:R.layout.pin_box_layout, null);
                    TextView codeTextView = customPin.findViewById(R.id.pin_code);
                    codeTextView.setText(code);
                    break;
                } else {
                    customPin = layoutInflater.inflate(selected?R.layout.pin_selected_box_unknown_layout:R.layout.pin_box_unknown_layout, null);
                }
                break;
            case 801:
                customPin = layoutInflater.inflate(R.layout.pin_cj_copper_layout, null);
                break;
            case 802:
                customPin = layoutInflater.inflate(R.layout.pin_cj_optical_layout, null);
                break;
            case 9:
                customPin = layoutInflater.inflate(R.layout.pin_task_layout, null);
                ImageView taskIcon = customPin.findViewById(R.id.task_icon);
                // Type 9 picks its icon from the task status, compared against four fixed status
                // strings. A missing task leaves the status empty, which matches no case, so the
                // layout's own image stays.
                Task task = (Task) NetworkDataCache.getElement(marker.getOwnKey());
                String status = "";
                if (task != null) status = task.getStatus();
                switch (status) {
                    case "\u0391\u03a0\u039f\u03a3\u03a4\u039f\u039b\u0397":
                        taskIcon.setImageResource(R.drawable.pin_task_pending);
                        break;
                    case "\u0395\u039d\u0391\u03a1\u039e\u0397":
                        taskIcon.setImageResource(R.drawable.pin_task_ongoing);
                        break;
                    case "\u039f\u039b\u039f\u039a\u039b\u0397\u03a1\u03a9\u03a3\u0397":
                        taskIcon.setImageResource(R.drawable.pin_task_complete);
                        break;
                    case "\u039c\u0397 \u039f\u039b\u039f\u039a\u039b\u0397\u03a1\u03a9\u03a3\u0397":
                        taskIcon.setImageResource(R.drawable.pin_task_failed);
                        break;
                }
                break;
            // Unknown types get the library's stock marker at hue 60 (yellow). It is logged and
            // never cached.
            default:
                Logger.log(TAG, "cc- marker for element: " + marker.getType() + ", " + marker.getOwnKey());
                return BitmapDescriptorFactory.defaultMarker(60F);
        }
        iconFactory.setContentView(customPin);
        iconFactory.setBackground(null);

        BitmapDescriptor renderedIcon = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
        // Only the type 1 check above can clear the cache flag. Every other type that reaches this
        // line is stored when unselected.
        if (cache && !selected) cacheIcon(marker.getOwnKey(), renderedIcon);
        return renderedIcon;
    }

    /**
     * A later store under the same key replaces the earlier icon.
     */
    private static void cacheIcon(String code, BitmapDescriptor icon) {
        if(caching) return;
        iconCache.put(code, icon);
    }

    /**
     * Returns the first address line of the nearest match, upper-cased with Greek locale rules. It
     * returns "-" for a null position, for an empty result, or when the lookup throws IOException.
     */
    static String reverseGeocode(Context context, LatLng latLng) {
        String address = "-";
        if (latLng == null) return address;
        Locale greek = Locale.forLanguageTag("el");
        Geocoder geocoder = new Geocoder(context, greek);
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0) {
                Address currentAddress = addresses.get(0);
                address = currentAddress.getAddressLine(0).toUpperCase(greek);
            }
        } catch (IOException e) {
            Logger.log(TAG, "cc- error retrieving address -> " + e.getMessage());
        }
        return address;
    }


    public static Address getAddress() {
        return address;
    }

    /**
     * Returns -1 before setupMap has stored a map.
     */
    public static int getMapType() {
        if (map!=null) return map.getMapType();
        else return -1;
    }

    /**
     * Returns null while the pin map is unset or empty, as well as for an unknown key.
     */
    public static MapPin getMarker(String markerKey) {
        if (markers!=null && markers.size()>0) {
            return markers.get(markerKey);
        } else return null;
    }

    public static HashMap<String, MapPin> getMarkers() {
        return markers;
    }

    /**
     * A null list returns a copy of every pin. For any other list, the result is the pins whose
     * hasFirstMarked() is true, and the list's entries are only written to the log.
     */
    public static List<MapPin> filterMarkers(List<Integer> types) {
        if (types==null) return new ArrayList<>(markers.values());

        for (int filter: types) {
            Logger.log(TAG, "cc- filter: " + filter);
        }

        if (types.contains(9)) Logger.log(TAG, "cc- filter found: 9");

        List<MapPin> filteredMarkers = new ArrayList<>();
        for (MapPin marker:markers.values()) {
            if (marker.hasFirstMarked()) {
                filteredMarkers.add(marker);
            }
        }
        return filteredMarkers;
    }

    public static Marker getNewMarker() {
        return newMarker;
    }

    /**
     * Satellite and hybrid imagery get the light overlay colors; normal, terrain and any other
     * type get the dark ones. Needs the stored map.
     */
    private static String getShapeMode() {
        String mode;
        GoogleMap map = MarkerManager.getMap();
        if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE || map.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
            mode = "lightMode";
        else
            mode = "darkMode";
        Logger.log(TAG, "cc- shape, getPatternMode()->" + mode);
        return mode;
    }



    /**     FORMAT: (x1,y1),(x2,y2),(x3,y3)...     **/
    private static List<LatLng> parsePolygonPoints(String polygonData) {
        // Tokens alternate longitude then latitude. Example: "(23.7,37.9),(23.8,37.9),(23.8,38.0)"
        // splits into six tokens and gives LatLng(37.9,23.7), LatLng(37.9,23.8) and
        // LatLng(38.0,23.8).
        List<LatLng> points = new ArrayList<>();
        String[] tokens = polygonData.split(",");
        // An odd token count, or fewer than three pairs, returns an empty list. drawPolyline then
        // draws nothing.
        if (tokens.length%2!=0 || tokens.length<6) {
            Logger.log(TAG, "cc- error in polygon data");
            return points;
        }

        double lat = 0, lng = 0;
        List<String> pointsList = new ArrayList<>();

        try {
            for (int i = 0; i < tokens.length; i++) {
                if (i % 2 == 0) {
                    lng = Double.parseDouble(tokens[i].replace("(", "").replace(")", ""));
                } else {
                    lat = Double.parseDouble(tokens[i].replace("(", "").replace(")", ""));
                    points.add(new LatLng(lat, lng));
                    String id = lat + "|" + lng;
                    // The point is added before this check, so a repeated coordinate still enters
                    // the result. pointsList only drives the log line.
                    if (pointsList.contains(id)) {
                        Logger.log(TAG, "cc- polygon: possible multi -> " + id);
                        continue;
                    }
                    pointsList.add(id);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "cc- error extracting polygon points: " + e.getMessage());
        }
        return points;
    }

    public static CameraUpdate newCameraCenter(LatLng latLng) {
        return CameraUpdateFactory.newLatLng(latLng);
    }

    public static void clearCluster(MarkerClusterer<MapPin> cluster) {
        cluster.clearItems();
        cluster.cluster();
    }

    private static void setPaddingTop(int topPadding) {
        // Only applies when getUiSettings().isCompassEnabled() returns true. paddingTop is left
        // unchanged otherwise.
        if (map.getUiSettings().isCompassEnabled()) {
            paddingTop = topPadding;
            map.setPadding(0,topPadding,0,paddingBottom);
        }
    }

    public static void setAddress(Address address) {
        MarkerManager.address = address;
    }

    /**
     * Before setupMap, the map is taken from MainActivity. The stored top padding is kept.
     */
    public static void setPaddingBottom(int paddingBottom) {
        MarkerManager.paddingBottom = paddingBottom;
        if (map==null) {
            map = MainActivity.getGoogleMap();
        }
        map.setPadding(0,paddingTop,0,paddingBottom);
    }

    /**
     * Codes 1 to 4 select normal, satellite, terrain and hybrid. These equal the GoogleMap
     * constants, so the early return compares like with like. Another code leaves the type as it
     * is but still refreshes the shapes. Before setupMap, nothing happens.
     */
    public static void setMapType(int type, Context context) {
        if (map==null) return;
        if (map.getMapType()==type) return;
        switch (type) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        // Overlay colors depend on the map type, so they are re-applied after every change.
        updateShapes(context);
    }

    /**
     * Uses the map passed in, not the stored one. The new marker is draggable, and its reference
     * replaces newMarker.
     */
    public static void addNewMarker(Context context, GoogleMap map, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.visible(true);
        markerOptions.position(position);
        markerOptions.draggable(true);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        IconGenerator iconFactory = new IconGenerator(context);
        iconFactory.setContentView(layoutInflater.inflate(R.layout.pin_new_layout, null));
        iconFactory.setBackground(null);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));
        newMarker = map.addMarker(markerOptions);
    }

    /* SHAPE PATTERNS CODE*/
    private static void setShapePattern(Context context, String shape, String mode) {
        List<PatternItem> pattern = new ArrayList<>();
        int fillColor = -1;
        int strokeColor = -1;
        com.google.android.gms.maps.model.Dash dash = new com.google.android.gms.maps.model.Dash(60F);
        com.google.android.gms.maps.model.Gap gap = new com.google.android.gms.maps.model.Gap(20F);
        pattern.add(dash);
        pattern.add(gap);

        int overlayDark = context.getResources().getColor(R.color.overlay_dark_20);
        int overlayLight = context.getResources().getColor(R.color.overlay_light_50);
        int grey = context.getResources().getColor(R.color.grey_60);
        int white  = context.getResources().getColor(R.color.white);
        switch (mode) {
            case "darkMode":
                Logger.log(TAG, "cc- shape, setShapePattern(), shape->" + shape + ", mode->darkMode");
                fillColor = overlayDark;
                strokeColor = grey;
                break;
            case "lightMode":
                Logger.log(TAG, "cc- shape, setShapePattern(), shape->" + shape + ", mode->lightMode");
                fillColor = overlayLight;
                strokeColor = white;
                break;
        }

        // The circle takes both fill and stroke colors. The polyline's second setColor overrides
        // the first, so it shows the stroke color.
        switch (shape) {
            case "shapeCircle":
                // Returns without styling when no shape of that kind has been drawn yet.
                if (circle==null) {
                    Logger.log(TAG, "cc- shape, setShapePattern(), return..");
                    return;
                }
                circle.setFillColor(fillColor);
                circle.setStrokeColor(strokeColor);
                circle.setStrokePattern(pattern);
                circle.setStrokeWidth(10);
                break;
            case "shapePolyline":
                if (polyline==null) {
                    Logger.log(TAG, "cc- shape, setShapePattern(), return..");
                    return;
                }
                polyline.setColor(fillColor);
                polyline.setColor(strokeColor);
                polyline.setPattern(pattern);
                polyline.setWidth(10);
                break;
            default:
                return;
        }
        Logger.log(TAG, "cc- shape, setShapePattern(), set pattern..");
    }

    public static void animateToLocation(StreetViewPanorama panorama, LatLng location) {
        // Looks for outdoor Street View imagery within 50 meters of the location.
        panorama.setPosition(location,50, StreetViewSource.OUTDOOR);
    }

    /**
     * @param markers - loaded map items
     * @param recreateIcons - if set, the already loaded markers are kept and returned when there are any
     */
    public static HashMap<String, MapPin> loadMarkers(Context context, HashMap<String, MapItem> markers, boolean recreateIcons) {
        // With recreateIcons set and a non-empty pin map, the existing map is returned without a
        // rebuild or a task. In every other case it starts from an empty map, except that
        // recreateIcons keeps an existing empty map and fills it.
        if (!recreateIcons || MarkerManager.markers==null) MarkerManager.markers = new HashMap<>();
        if ((recreateIcons) && (MarkerManager.markers.size()>0)) {
            return MarkerManager.markers;
        }

        MapItem item;
        MapPin marker;
        for (String key : markers.keySet()) {
            item = markers.get(key);
            if (item!=null && item.isTask()) Logger.log(TAG, "cc- test, hasCoordinates->" + item.loadCoordinates() + ", markerKey->" + item.getRecordKey());
            // Items without coordinates are skipped, and so are PN items. An empty or null record
            // key is skipped too, and for a repeated key the first item wins.
            if (item!=null && item.loadCoordinates()) {
                /**  all pns **/
                if (item.isPn()) {
                    continue;
                }
                String markerKey = item.getRecordKey();
                if (markerKey!=null && !markerKey.equals("")) {
                    if (!MarkerManager.markers.containsKey(markerKey)) {
                        LatLng location = item.getLocation();
                        // Cable joints are built with their own MapPin constructor, so the pin's
                        // position comes from that constructor rather than from getLocation.
                        if (item.isCj()) {
                            Logger.log(TAG, "cc- cablejoint marker!");
                            marker = new MapPin((CableJoint) item);
                        } else {
                            marker = new MapPin(location, item);
                        }
                        MarkerManager.markers.put(markerKey, marker);
                        if (item.getTypeCode()==9) Logger.log(TAG, "cc- added marker -> " + marker.getOwnKey());
                    }
                }
            }
        }

        // doInBackground never reads the three arguments. The task copies the pin values when it
        // is constructed here.
        new IconCacheTask(context).execute(0,0,0);
        return MarkerManager.markers;
    }

    /**
     * getShapeMode is called again for each log line, which only matters for its logging and the
     * map.getMapType() calls.
     */
    private static void updateShapes(Context context) {
        if (polyline!=null) {
            setShapePattern(context, "shapePolyline", MarkerManager.getShapeMode());
            Logger.log(TAG, "cc- shape, updateShapes(), shape->shapePolyline, mode->" + MarkerManager.getShapeMode());
        }
        if (circle!=null) {
            setShapePattern(context, "shapeCircle", MarkerManager.getShapeMode());
            Logger.log(TAG, "cc- shape, updateShapes(), shape->shapeCircle, mode->" + MarkerManager.getShapeMode());
        }
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoomLevel) {
        return CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
    }

    /**
     * The zoom comes from half the diagonal of the bounds: zoom = int(16 - log2(d / 500)).
     * Example: a 4000 m diagonal gives d = 2000, log2(4) = 2, so zoom 14; d = 1500 gives 14.42,
     * cut to 14. Bearing and tilt are reset to 0, and the move is always animated.
     */
    private static void moveToBounds(LatLngBounds bounds, GoogleMap map, boolean smooth) {
        LatLng center = bounds.getCenter();
        LatLng northeast = bounds.northeast;
        LatLng southwest = bounds.southwest;

        Location location1 = new Location("");
        location1.setLatitude(northeast.latitude);
        location1.setLongitude(northeast.longitude);

        Location location2 = new Location("");
        location2.setLatitude(southwest.latitude);
        location2.setLongitude(southwest.longitude);

        // For bounds around a single point the distance is 0. The log is then minus infinity, and
        // the cast gives Integer.MAX_VALUE as the zoom.
        float distanceInMeters = location1.distanceTo(location2);
        double distance = distanceInMeters * 0.5; // Adjust this multiplier as desired

        // Calculate the appropriate zoom level
        float zoomLevel = (int) (16 - (Math.log(distance / 500) / Math.log(2)));
        Logger.log(TAG, "cc- zoomlevel: " + zoomLevel);
        CameraPosition.Builder builder = CameraPosition.builder();
        builder.bearing(0);
        builder.target(center);
        builder.tilt(0);
        builder.zoom(zoomLevel);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    /**
     * A null or empty list returns without moving the camera.
     */
    public static void zoomToPoints(List<LatLng> points, GoogleMap map, boolean smooth) {
        if (points==null || points.size()==0) {
            return;
        }

        /* Make a LatLngBounds to represent the points using their coordinates */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }

        try {
            // builder.build() builds the bounds. The catch handles the IllegalStateException that
            // building raises when nothing was included.
            LatLngBounds bounds = builder.build();
            moveToBounds(bounds, map, smooth);
        } catch (IllegalStateException e) {
            Logger.log(TAG, "cc- error founding bounds. Probably DB has not been initialized correctly.");
        }
    }

    /**
     * Same as zoomToPoints, but the bounds come from each pin's getPosition.
     */
    public static void zoomToMarkers(List<MapPin> markers, GoogleMap map, boolean smooth) {
        if (markers==null || markers.size()==0) {
            return;
        }

        /* Make a LatLngBounds to represent the markers using their coordinates */
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapPin marker : markers) {
            builder.include(marker.getPosition());
        }

        try {
            LatLngBounds bounds = builder.build();
            moveToBounds(bounds, map, smooth);
        } catch (IllegalStateException e) {
            Logger.log(TAG, "cc- error founding bounds. Probably DB has not been initialized correctly.");
        }
    }

    /**
     * A null pin is ignored. A pin with an existing key replaces the stored one.
     */
    public static void addMarker(MapPin marker) {
        if (marker==null) return;
        markers.put(marker.getOwnKey(),marker);
        return;
    }

    /**
     * With isHidden set, the top padding runs from 0 up to padding; otherwise it runs from padding
     * down to 0, over 200 ms. Example: padding 120 and isHidden true step the top padding 0 → 120.
     */
    public static void animatePadding(GoogleMap map,
                                      boolean isHidden,
                                      int padding)
    {
        int start = padding, end = 0;
        if (isHidden) {
            start = 0;
            end = padding;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Also overwrites the stored top padding; the bottom padding keeps paddingBottom.
                paddingTop = Integer.parseInt(animation.getAnimatedValue().toString());
                map.setPadding(0,paddingTop,0,paddingBottom);
            }
        });
        valueAnimator.start();
    }

    /**
     * Only elements whose loadCoordinates() is true enter the bounds, and the others are logged.
     * When none qualify, build() is never reached, so no IllegalStateException can occur, and the
     * camera stays where it is.
     */
    public static void zoomToElements(List<MapItem> elements, GoogleMap map) {
        int count = 0;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i = 0 ; i < elements.size(); i++) {
            if (elements.get(i).loadCoordinates()) {
                builder.include(elements.get(i).getLocation());
                count++;
            } else {
                String msg = elements.get(i).getKey() + " -> " + elements.get(i).getLocation().toString();
                Logger.log(TAG, "cc- WTF " + msg + " ?");
            }
        }
        if (count>0) {
            moveToBounds(builder.build(), map, false);
        } else {
            Logger.log(TAG, "cc- \u0391\u03c0\u03cc \u03c4\u03b1 " + elements.size()
                    + " \u03c3\u03b7\u03bc\u03b5\u03af\u03b1, \u03b4\u03b5 \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5 \u03ba\u03ac\u03c0\u03bf\u03b9\u03bf \u03bc\u03b5 \u03c3\u03c5\u03bd\u03c4\u03b5\u03c4\u03b1\u03b3\u03bc\u03ad\u03bd\u03b5\u03c2..");
        }
    }

    public static void clearCircle() {
        if(circle==null) {
            return;
        }
        // Unlike clearPolyline, the field is not nulled, so hasPolyline-style checks and
        // updateShapes still see the removed circle.
        circle.remove();
    }

    public static void clearPolyline() {
        if(polyline==null) {
            return;
        }
        polyline.remove();
        // Nulling the field makes hasPolyline false and makes updateShapes skip the polyline.
        polyline = null;
    }

    /**
     * The position comes from newMarker, so addNewMarker must have run first. The record key is
     * kept in lastKey.
     */
    public static void addMarkerFromRecord(Context context, MapPin2 record) {
        MapPin marker = new MapPin(newMarker.getPosition(), record);
        lastKey = record.getRecordKey();
        markers.put(lastKey, marker);
    }

    public static GoogleMap setupMap(GoogleMap map,
                                     int paddingTop,
                                     Context context)
    {

        // A null map returns null and leaves the stored map and padding as they are.
        if(map==null){
            return null;
        }

        MarkerManager.map = map;
        MarkerManager.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        MarkerManager.map.getUiSettings().setZoomControlsEnabled(false);
        MarkerManager.map.getUiSettings().setCompassEnabled(true);
        MarkerManager.map.getUiSettings().setRotateGesturesEnabled(true);
        MarkerManager.map.getUiSettings().setZoomGesturesEnabled(true);
        MarkerManager.map.getUiSettings().setTiltGesturesEnabled(true);
        MarkerManager.map.getUiSettings().setMapToolbarEnabled(true);
        MarkerManager.map.getUiSettings().setMyLocationButtonEnabled(false);
        // The compass is enabled just above, so the compass check in setPaddingTop passes and the
        // top padding is applied.
        MarkerManager.setPaddingTop(paddingTop);

        try {
            // setMapStyle returns false when the style cannot be parsed. loadRawResourceStyle
            // throws NotFoundException when the resource is missing; both cases are logged and the
            // map keeps its default style.
            boolean success = MarkerManager.map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.style_json));
            if (!success) {
                Logger.log(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Logger.log(TAG, "Can't find style. Error: " + e.getMessage());
        }
        return MarkerManager.map;
    }

    public static boolean hasPolyline() {
        return polyline!=null;
    }

    /**
     * Calls clearCircle before adding, so only the new circle stays on the map. Needs setupMap,
     * because the stored map draws it.
     */
    public static void drawCircle(Context context, LatLng center, double radiusInMeters) {
        Logger.log(TAG, "cc- shape, called clearCircle()");
        MarkerManager.clearCircle();
        CircleOptions circleParameters = new CircleOptions();
        circleParameters.center(center);
        circleParameters.radius(radiusInMeters);
        MarkerManager.circle = MarkerManager.getMap().addCircle(circleParameters);
        MarkerManager.setShapePattern(context,"shapeCircle", MarkerManager.getShapeMode());
    }

    /**
     * Clears the old polyline before the size check, so fewer than three pins leaves no polyline
     * drawn. The hull's points are added in the order ConvexHull returns them.
     */
    public static void drawPolylineFromMarkers(Context context, List<MapPin> markers) {
        MarkerManager.clearPolyline();
        List<LatLng> points = new ArrayList<>();
        if (markers.size() < 3 ) return;
        for (int i = 0; i < markers.size(); i++) {
            points.add(markers.get(i).getPosition());
        }
        /** pick the perimeter using the convex hull of the points **/
        ArrayList<LatLng> hull = ConvexHull.convexHull(points);

        com.google.android.gms.maps.model.PolylineOptions polylineParams = new com.google.android.gms.maps.model.PolylineOptions();

        for (int i = 0; i < hull.size() ; i++) {
            polylineParams.add(hull.get(i));
        }

        MarkerManager.polyline = MarkerManager.getMap().addPolyline(polylineParams);
        // Joint type 2 is JointType.ROUND.
        MarkerManager.polyline.setJointType(2);
        MarkerManager.setShapePattern(context, "shapePolyline", MarkerManager.getShapeMode());
    }

    public static void drawPolygon(Context context, MapPin polygon) {
        // Only exchanges, cabinets and DSLAMs carry polygon data. Every other pin returns without
        // changing the current polyline.
        if (polygon.isLocalExchange() || polygon.isCabinet() || polygon.isDslam()) {} // no op
        else return;
        // Polygon data is read from the settings under the pin's getExtra() key. A null value
        // leaves the current polyline in place.
        String polydata = NetworkDataCache.getSetting(polygon.getExtra());
        if (polydata == null) return;
        /* parsing
         * (x1,y1),(x2,y2),(x3,y3)...
         */
        polydata = polydata.replace("[","").replace("]","");
        List<LatLng> points = parsePolygonPoints(polydata);
        // The camera moves before the drawing. An empty parse result makes zoomToPoints return,
        // and drawPolyline then only clears.
        zoomToPoints(points, MarkerManager.getMap(), false);
        MarkerManager.drawPolyline(context, points);
    }

    /**
     * Set of points to be used in rendering polyline
     */
    public static void drawPolyline(Context context, List<LatLng> points) {
        MarkerManager.clearPolyline();
        if (points.size() < 3) return;
        com.google.android.gms.maps.model.PolylineOptions polylineParams = new com.google.android.gms.maps.model.PolylineOptions();
        for (int i = 0; i < points.size() ; i++) {
            polylineParams.add(points.get(i));
        }
        MarkerManager.polyline = MarkerManager.getMap().addPolyline(polylineParams);
        MarkerManager.polyline.setJointType(2);
        MarkerManager.setShapePattern(context,"shapePolyline", MarkerManager.getShapeMode());
    }

    public static void removeNewMarker() {
        // Requires that addNewMarker has run. remove() removes the marker from the map, but newMarker
        // keeps pointing at it.
        MarkerManager.newMarker.remove();
        // Resets the record key set by addMarkerFromRecord.
        MarkerManager.lastKey = null;
    }

    /**
     * Six decimals with Locale.US, so the decimal mark is always a dot. Example: (37.9838,
     * 23.7275) becomes "37.983800, 23.727500". A null position gives "".
     */
    public static String formatLatLng(LatLng position) {
        if (position==null)
            return "";
        return String.format(Locale.US,"%.6f",position.latitude) + ", " + String.format(Locale.US,"%.6f",position.longitude);
    }

    private static GoogleMap getMap() {
        return MarkerManager.map;
    }

    /**
     * Location.distanceTo measures the distance on the WGS84 ellipsoid, in meters.
     */
    public static double distanceBetween(LatLng point1, LatLng point2) {
        Location location1 = new Location("");
        Location location2 = new Location("");
        location1.setLatitude(point1.latitude);
        location1.setLongitude(point1.longitude);

        location2.setLatitude(point2.latitude);
        location2.setLongitude(point2.longitude);

        return location1.distanceTo(location2); // Returns distance in meters
    }

    /**
     * Draws a single sector for a cell on the same layout createCellIcon uses. 2G, 3G and 4G map
     * to cell_100, cell_010 and cell_001, rotated by the azimuth, with the center image on top.
     * Example: a 3G cell at azimuth 90 gives cell_010 turned 90°. Any other technology adds a
     * sector with no image.
     */
    public static Bitmap createSignalIcon(Context context, Cell cell) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView subImage = new ImageView(context);
        IconGenerator iconFactory = new IconGenerator(context);
        View customPin;
        FrameLayout cellLayout;
        int azimuth = cell.getAzimuth();
        customPin = layoutInflater.inflate(R.layout.pin_ct_layout, null);
        cellLayout = customPin.findViewById(R.id.cell_layout);

        String technology = cell.getTechnology();
        switch (technology) {
            case "2G":
                subImage.setImageResource(R.drawable.cell_100);
                break;
            case "3G":
                subImage.setImageResource(R.drawable.cell_010);
                break;
            case "4G":
                subImage.setImageResource(R.drawable.cell_001);
                break;
        }
        subImage.setRotation(azimuth);
        cellLayout.addView(subImage);
        pin(cellLayout, context);
        iconFactory.setContentView(customPin);
        iconFactory.setBackground(null);
        return iconFactory.makeIcon();
    }
}
