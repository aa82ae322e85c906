/*
 * Represents a map pin that a field user places, carrying its current and first-placed position,
 * the device fix at placement and a reverse-geocoded address. Pins come from a stored row through
 * the cursor constructor, or from a user tap through the LatLng constructor, which starts a
 * background Geocoder lookup that fills the address fields and then clears the geocoding flag.
 * Further pins come from the copy constructor and withAddress. Links to network elements are not
 * kept on the pin: the label, description and key getters query NetworkDataCache by the pin key on
 * each call. saveToDatabase turns the pin into a one-row JSON array and hands it to
 * SyncDataHelper, marked as a pending create or update.
 */
package app.field.model;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

import app.map.marker.Logger;
import app.map.marker.MarkerManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapPin2 extends MapItem {

    private static final String TAG = MapPin2.class.getSimpleName();

    /**
     * Where the pin was first placed; withAddress moves the inherited latitude and longitude but
     * keeps these, and they are saved to the init columns.
     */
    private double initLatitude;
    private double initLongitude;
    private Date measurementDate;
    private long measurementTime;
    private String addressLine;
    private String thoroughfare;
    private String subThoroughfare;
    private String feature;
    private String adminRegion;
    private String subAdminRegion;
    private String locality;
    private String postalCode;
    /**
     * Device fix at placement; only the tap constructor fills these, and only when given a
     * non-null Location; saveToDatabase writes them only at location record level 2.
     */
    private double deviceLatitude;
    private double deviceLongitude;
    private int deviceAccuracy;
    private double deviceAltitude;
    private int deviceVerticalAccuracy;
    private double deviceDistance; // distance from initial device location to pin
    private String recordStatus;
    /**
     * The defaults 0, 0 and -1 mean no geocoded point, and saveToDatabase omits a column whose
     * value still equals its default.
     */
    private double addrLatitude = 0.0f;
    private double addrLongitude = 0.0f;
    private double addrDistance = -1f;
    /**
     * Written by the geocoder thread and read by getAddressText on other threads, hence volatile;
     * it is true only from the tap constructor until the lookup ends.
     */
    private volatile boolean geocoding;
    private String addressError;
    /**
     * Filled by saveToDatabase at location record level 1.
     */
    private String distanceTierText;

    public MapPin2() {

    }

    /**
     * Copies the pin's own and inherited fields but sets geocoding to false, so a copy never
     * reports "waiting!"; the measurement Date object is shared with the source pin.
     */
    public MapPin2(MapPin2 p) {
        super();
        this.key = p.key;
        this.latitude = p.latitude;
        this.longitude = p.longitude;
        this.initLatitude = p.initLatitude;
        this.initLongitude = p.initLongitude;
        this.kind = p.kind;
        this.level = p.level;
        this.type = p.type;
        this.recordStatus = p.recordStatus;
        this.measurementDate = p.measurementDate;
        this.addrDistance = p.addrDistance;
        this.unitId = p.unitId;
        this.deviceLatitude = p.deviceLatitude;
        this.deviceLongitude = p.deviceLongitude;
        this.deviceDistance = p.deviceDistance;
        this.deviceAccuracy = p.deviceAccuracy;
        this.deviceVerticalAccuracy = p.deviceVerticalAccuracy;
        this.deviceAltitude = p.deviceAltitude;
        this.measurementTime = p.measurementTime;
        this.addressError = p.addressError;
        this.distanceTierText = p.distanceTierText;
        this.addressLine = p.addressLine;
        this.thoroughfare = p.thoroughfare;
        this.subThoroughfare = p.subThoroughfare;
        this.feature = p.feature;
        this.adminRegion = p.adminRegion;
        this.subAdminRegion = p.subAdminRegion;
        this.locality = p.locality;
        this.postalCode = p.postalCode;
        this.addrLatitude = p.addrLatitude;
        this.addrLongitude = p.addrLongitude;
        this.geocoding = false;
    }

    /**
     * Moves to row ix and reads the columns by name; created_user_id goes into level, which
     * isCreatedBy compares against, and type is forced to MapItem.PN. Device fields,
     * subThoroughfare and addressError are not read from the row, so they stay 0 or null.
     */
    public MapPin2(Cursor pinsCursor, int ix) {
        super();

        pinsCursor.moveToPosition(ix);

        this.key = pinsCursor.getString(pinsCursor.getColumnIndex("pin_pk"));
        this.latitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("lat"));
        this.longitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("lon"));
        this.initLatitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("init_lat"));
        this.initLongitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("init_lon"));
        this.kind = pinsCursor.getString(pinsCursor.getColumnIndex("type"));
        this.level = pinsCursor.getInt(pinsCursor.getColumnIndex("created_user_id"));
        this.recordStatus = pinsCursor.getString(pinsCursor.getColumnIndex("record_status"));
        this.measurementTime = pinsCursor.getLong(pinsCursor.getColumnIndex("measurement_time"));
        this.measurementDate = new Date(measurementTime);
        this.addressLine = pinsCursor.getString(pinsCursor.getColumnIndex("address_line"));
        this.thoroughfare = pinsCursor.getString(pinsCursor.getColumnIndex("thoroughfare"));
        this.feature = pinsCursor.getString(pinsCursor.getColumnIndex("feature"));
        this.adminRegion = pinsCursor.getString(pinsCursor.getColumnIndex("admin_region"));
        this.subAdminRegion = pinsCursor.getString(pinsCursor.getColumnIndex("subadmin_region"));
        this.locality = pinsCursor.getString(pinsCursor.getColumnIndex("locality"));
        this.postalCode = pinsCursor.getString(pinsCursor.getColumnIndex("postal_code"));
        this.addrLatitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("addr_latitude"));
        this.addrLongitude = pinsCursor.getDouble(pinsCursor.getColumnIndex("addr_longitude"));
        this.addrDistance = pinsCursor.getDouble(pinsCursor.getColumnIndex("addr_distance"));
        geocoding = false;
        type = MapItem.PN;
    }

    /**
     * Value/model constructor of pins, called when pins are created by user and contain location data
     *
     * @param latLng the location of the pin user created
     * @param loc the loc data that device was in, when creating this pin
     * @param ctx context to access geo-location services
     * @param id not used; the owner is read from the stored preferences
     * @param existingKey key to reuse, or null to generate a new one
     */
    public MapPin2(LatLng latLng, Location loc, Context ctx, int id, String existingKey) {
        this.type = MapItem.PN;
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
        this.initLatitude = latLng.latitude;
        this.initLongitude = latLng.longitude;
        this.level = AppPreferences.getUserId(ctx);
        this.measurementTime = System.currentTimeMillis();
        this.measurementDate = new Date(measurementTime);
        this.recordStatus = "A";// active
        this.kind = "UNKNOWN_ELEMENT";
        if (existingKey != null) {
            this.key = existingKey;
        } else {
            // A new key comes from Logger.generateKey for this pin type.
            this.key = Logger.generateKey(type, ctx);
        }
        // Set before the lookup thread starts, so getAddressText shows "waiting!" from the moment
        // the pin exists.
        this.geocoding = true;

        if (loc != null) {
            this.deviceLatitude = loc.getLatitude();
            this.deviceLongitude = loc.getLongitude();
            this.deviceAccuracy = Math.round(loc.getAccuracy());
            this.deviceAltitude = loc.getAltitude();
            // Vertical accuracy needs API 26 (O); on older devices the field stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                this.deviceVerticalAccuracy = Math.round(loc.getVerticalAccuracyMeters());

            // A temporary Location holds the pin point, so distanceTo gives the distance in metres
            // from the device fix, e.g. about 111 m for a 0.001 degree latitude difference.
            Location pinLocation = new Location("");
            pinLocation.setLatitude(latLng.latitude);
            pinLocation.setLongitude(latLng.longitude);
            deviceDistance = pinLocation.distanceTo(loc);
        }

        // getFromLocation blocks on a network lookup, so it runs on its own thread and writes into
        // this pin when it returns; a pin saved before then stores whatever address fields are set
        // at that moment.
        Thread addressThread = new Thread() {
            @Override
            public void run() {
                try {
                    // call getFromLocation() method in non-UI thread
                    Locale locale = Locale.forLanguageTag("el");
                    Geocoder geocoder = new Geocoder(ctx, locale);
                    // Uses the pin's latitude and longitude fields as they are when the thread
                    // runs, asks for at most one result, and uses the Greek locale.
                    List<Address> addrList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addrList != null && addrList.size() > 0) {
                        Address addr = addrList.get(0);
                        MapPin2.this.addressLine = addr.getAddressLine(0);
                        MapPin2.this.thoroughfare = addr.getThoroughfare();
                        MapPin2.this.feature = addr.getFeatureName();
                        MapPin2.this.adminRegion = addr.getAdminArea();
                        MapPin2.this.subAdminRegion = addr.getSubAdminArea();
                        MapPin2.this.locality = addr.getLocality();
                        MapPin2.this.postalCode = addr.getPostalCode();
                        // addrDistance is computed only when the result has coordinates; otherwise
                        // the address point keeps its 0, 0, -1 defaults.
                        if (addr.hasLatitude() && addr.hasLongitude()) {
                            MapPin2.this.addrLatitude = addr.getLatitude();
                            MapPin2.this.addrLongitude = addr.getLongitude();
                            MapPin2.this.addrDistance = MarkerManager.distanceBetween(latLng, new LatLng(MapPin2.this.addrLatitude, MapPin2.this.addrLongitude));
                        }
                    }
                    // Cleared after the address fields are written, so a reader that sees false
                    // through the volatile field also sees them; an empty result leaves
                    // addressLine null.
                    geocoding = false;
                    Logger.log(TAG, "cc- pin address -> " + MapPin2.this.addressLine);
                } catch (IOException e) {
                    // Only IOException is caught here; the flag is still cleared so the pin stops
                    // showing "waiting!", and the reason is kept in addressError.
                    MapPin2.this.addressError = "Failed to obtain address: " + e.getMessage();
                    geocoding = false;
                    Logger.log(TAG, "cc- error obtaining address");
                }
            }
        };
        addressThread.start();
    }

    @Override
    public boolean matchesQuery(String query) {
        return false;
    }

    @Override
    public String getDetail() {
        // Replaces null address parts with "" on this object itself. It returns "" when the
        // address line names an unknown or unnamed place (checked in upper case, including a Greek
        // form). Otherwise it returns the upper-cased street and feature joined by a space, or the
        // whole address line when both are empty; e.g. thoroughfare "Main" and feature "12" give
        // "MAIN 12".
        if (this.addressLine == null)
            this.addressLine = "";
        if (this.thoroughfare == null)
            this.thoroughfare = "";
        if (this.feature == null)
            this.feature = "";
        if (this.addressLine.toUpperCase().contains("UNKNOWN") || this.addressLine.toUpperCase().contains("ΑΓΝΩΣΤ") || this.addressLine.toUpperCase().contains("UNNAMED"))
            return "";
        if (!this.thoroughfare.equals("") || !this.feature.equals(""))
            return thoroughfare.toUpperCase() + " " + feature.toUpperCase();
        else
            return this.addressLine.toUpperCase();
    }

    @Override
    public int getLevel() {
        return level;
    }

    /**
     * level holds the creator's user id, from the created_user_id column or from the stored
     * preferences, so this is an ownership test.
     */
    public boolean isCreatedBy(int userId) {
        return this.level == userId;
    }

    @Override
    public String getDescription() {
        // Uses the first element linked to this pin in NetworkDataCache, and returns "" when there
        // is none.
        List<MapItem> parents = getParentItems();
        if (parents.size() > 0)
            return parents.get(0).getDescription();
        return "";
    }

    public double getAddrDistance() {
        return addrDistance;
    }

    // type code of a pin
    @Override
    public int getTypeCode() {
        return MapItem.PN;
    }

    public double getAddrLatitude() {
        return addrLatitude;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    public double getAddrLongitude() {
        return addrLongitude;
    }

    @Override
    public String getRecordKey() {
        return this.key;
    }

    /**
     * Returns the address acquired from geocoding when the pin was created, or "waiting!" while the lookup is still running.
     */
    public String getAddressText() {
        // After a failed or empty lookup this returns addressLine as it stands, which may be null.
        return this.geocoding ? "waiting!" : this.addressLine;
    }

    @Override
    public String getLabel() {
        // Each linked element is looked up again by key and its label overwrites output, so the
        // result is the last linked element's label, or "" when there are none.
        List<MapItem> elements = NetworkDataCache.getElementsForPin(key);
        String output = "";
        for (int i = 0; i < elements.size(); i++) {
            output = NetworkDataCache.getElement(elements.get(i).getKey()).getLabel();
        }
        return output;
    }

    public String getAdminRegion() {
        return adminRegion;
    }

    public String getSubAdminRegion() {
        return subAdminRegion;
    }

    public List<MapItem> getParentItems() {
        return NetworkDataCache.getElementsForPin(key);
    }

    @Override
    public String getParentLabel() {
        // Same lookup and result as getDescription.
        List<MapItem> parents = getParentItems();
        if (parents.size() > 0)
            return parents.get(0).getDescription();
        return "";
    }

    public String getFeature() {
        return feature;
    }

    @Override
    public String getLookupKey() {
        return "";
    }

    public String getFirstElementKey() {
        List<MapItem> items = NetworkDataCache.getElementsForPin(key);
        return items.size() > 0 ? items.get(0).getKey() : "";
    }

    public LatLng getInitLatLng() {
        return new LatLng(this.initLatitude, this.initLongitude);
    }

    public LatLng getPosition() {
        return getLocation();
    }

    public String getLocality() {
        return locality;
    }

    @Override
    public String getParentKey() {
        // Delegates to the first linked element, and returns "" when the pin has none;
        // getCompositeKey below works the same way.
        List<MapItem> items = NetworkDataCache.getElementsForPin(key);
        return items.size() > 0 ? items.get(0).getParentKey() : "";
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public Date getCreatedAt() {
        return getMeasurementDate();
    }

    @Override
    public String getCompositeKey() {
        List<MapItem> items = NetworkDataCache.getElementsForPin(key);
        return items.size() > 0 ? items.get(0).getCompositeKey() : "";
    }

    /**
     * Returns a new pin, under a new key of the pin's creator, at pinPosition. This pin is left
     * unchanged. A null addr clears every address field to "" and the coordinates to NaN.
     */
    public MapPin2 withAddress(LatLng pinPosition, Address addr) {
        MapPin2 p = new MapPin2(this);
        p.key = Logger.createMeasurementKey(level);
        p.latitude = pinPosition.latitude;
        p.longitude = pinPosition.longitude;

        if (addr != null) {
            p.addressLine = addr.getAddressLine(0);
            p.thoroughfare = addr.getThoroughfare();
            p.subThoroughfare = addr.getSubThoroughfare();
            p.feature = addr.getFeatureName();
            p.adminRegion = addr.getAdminArea();
            p.subAdminRegion = addr.getSubAdminArea();
            p.locality = addr.getLocality();
            p.postalCode = addr.getPostalCode();
            // Only thoroughfare and feature are turned from null into ""; the other address parts
            // may stay null, and saveToDatabase then omits their columns.
            if (p.thoroughfare == null)
                p.thoroughfare = "";
            if (p.feature == null)
                p.feature = "";
            // A missing latitude or longitude keeps the value copied from this pin, while
            // addrDistance becomes NaN unless both are present.
            if (addr.hasLatitude())
                p.addrLatitude = addr.getLatitude();
            if (addr.hasLongitude())
                p.addrLongitude = addr.getLongitude();
            if (addr.hasLatitude() && addr.hasLongitude()) {
                p.addrDistance = MarkerManager.distanceBetween(new LatLng(addr.getLatitude(), addr.getLongitude()), pinPosition);
            } else {
                p.addrDistance = Float.NaN;
            }
        } else {
            p.addressLine = "";
            p.thoroughfare = "";
            p.subThoroughfare = "";
            p.feature = "";
            p.adminRegion = "";
            p.subAdminRegion = "";
            p.locality = "";
            p.postalCode = "";
            // NaN equals neither 0 nor -1, so saveToDatabase still writes these three columns,
            // with NaN values.
            p.addrLatitude = Float.NaN;
            p.addrLongitude = Float.NaN;
            p.addrDistance = Float.NaN;
        }
        return p;
    }

    public int getSourceType() {
        return this.unitId;
    }

    public int getParentTypeCode() {
        // Starts at MapItem.PN and is overwritten by each linked element's type code, so it
        // returns the last element's code, or MapItem.PN when there are none.
        int typeCode = MapItem.PN;
        List<MapItem> parents = getParentItems();
        for (MapItem p : parents) {
            typeCode = p.getTypeCode();
        }
        return typeCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getRecordStatus() {
        return recordStatus;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public int getPinType() {
        return 1;
    }

    public boolean isRecordActive() {
        return recordStatus.equals("A");
    }

    public boolean isUnknown() {
        // kind holds the icon state that the three setters below switch between; the tap
        // constructor starts it as UNKNOWN_ELEMENT.
        return this.kind.equals("UNKNOWN_ELEMENT");
    }

    public void setNetworkIcon() {
        this.kind = "KNOWN_ELEMENT";
    }

    public void setNoteIcon() {
        this.kind = "NOTE";
    }

    public void setDefaultIcon() {
        this.kind = "UNKNOWN_ELEMENT";
    }

    public int saveToDatabase(Context context, boolean insert) {
        // Builds one column map using the names the cursor constructor reads, wraps it as a
        // one-element JSON array, and returns whatever SyncDataHelper.bulkInsertJson returns; the
        // op unit id comes from preferences, not from this pin's unitId.
        int unitId = AppPreferences.getOpUnitId(context);
        JSONObject pinObj = null;
        JSONArray pinsJson = new JSONArray();
        Map<String, Object> pinItems = new HashMap<>();
        /** pin properties */
        pinItems.put("pin_pk", this.key);
        pinItems.put("op_unit_id", unitId);
        pinItems.put("lat", this.latitude);
        pinItems.put("lon", this.longitude);
        // The initial position columns keep where the pin was first placed.
        pinItems.put("init_lat", this.initLatitude);
        pinItems.put("init_lon", this.initLongitude);
        pinItems.put("type", this.kind);
        // Null address parts are left out rather than written as null.
        if (this.addressLine != null)
            pinItems.put("address_line", this.addressLine);
        if (this.thoroughfare != null)
            pinItems.put("thoroughfare", this.thoroughfare);
        if (this.feature != null)
            pinItems.put("feature", this.feature);
        if (this.adminRegion != null)
            pinItems.put("admin_region", this.adminRegion);
        if (this.subAdminRegion != null)
            pinItems.put("subadmin_region", this.subAdminRegion);
        if (this.locality != null)
            pinItems.put("locality", this.locality);
        if (this.postalCode != null)
            pinItems.put("postal_code", this.postalCode);
        // Coordinates of exactly 0 and a distance of exactly -1 count as no geocoded point and are
        // left out.
        if (this.addrLatitude != 0)
            pinItems.put("addr_latitude", this.addrLatitude);
        if (this.addrLongitude != 0)
            pinItems.put("addr_longitude", this.addrLongitude);
        if (this.addrDistance != -1)
            pinItems.put("addr_distance", this.addrDistance);
        pinItems.put("measurement_time", this.measurementTime);
        pinItems.put("created_user_id", this.level);
        // Active is always written here, whatever recordStatus holds; the pending operation is C
        // when insert is true and U otherwise.
        pinItems.put("record_status", "A");
        pinItems.put("sync_status", "PE");// pending operation
        pinItems.put("pending_remote_operation", insert ? "C" : "U");
        int locationRecordLevel = AppPreferences.getLocationRecordLevel(context);
        // level 1 stores only a distance tier, level 2 the full device fix
        switch (locationRecordLevel) {
            // Level 1 keeps only a coarse tier and also stores it in distanceTierText, e.g. 42.5 m
            // gives "< 100m"; a pin with no device fix has distance 0 and gets "< 10m". Levels
            // other than 1 or 2 store no device data.
            case 1:
                if (this.deviceDistance < 10.0f)
                    this.distanceTierText = "< 10m";
                else if (this.deviceDistance < 100.0f)
                    this.distanceTierText = "< 100m";
                else
                    this.distanceTierText = "> 100m";
                pinItems.put("device_distance_tier", this.distanceTierText);
                break;
            case 2:
                pinItems.put("device_lat", this.deviceLatitude);
                pinItems.put("device_lon", this.deviceLongitude);
                pinItems.put("device_location_accuracy", this.deviceAccuracy);
                pinItems.put("device_location_altitude", this.deviceAltitude);
                pinItems.put("device_loc_vaccuracy", this.deviceVerticalAccuracy);
                pinItems.put("device_distance", this.deviceDistance);
                break;
            default:
                break;
        }
        pinObj = new JSONObject(pinItems);
        pinsJson.put(pinObj);
        return SyncDataHelper.bulkInsertJson(context, pinsJson, "PIN");
    }
}
