package com.calveno.apps.myfield_cosmote.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.ElementChooser;
import com.calveno.apps.myfield_cosmote.control.ItemAdapter;
import com.calveno.apps.myfield_cosmote.control.PhotoPagerAdapter;
import com.calveno.apps.myfield_cosmote.control.PinInfoWindowAdapter;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;
import com.calveno.apps.myfield_cosmote.data.UpdateProgressReceiver;
import com.calveno.apps.myfield_cosmote.network.ApiCallback;
import com.calveno.apps.myfield_cosmote.network.ApiRequest;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.admin.users.PinDataFragment;
import app.admin.users.PinInfoDialogFragment;
import app.admin.users.PinInfoFragment;
import app.admin.users.UserManagementFragment;
import app.field.model.Box;
import app.field.model.CableJoint;
import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.MapPin2;
import app.field.model.NetworkGroup;
import app.field.model.Note;
import app.field.model.Photo;
import app.map.cluster.MarkerClusterer;
import app.map.marker.InfoViews;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;

/**
 * The map screen: the network of the user's tech department on the map, clustered, with the drawer.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback, LocationListener, PinDataFragment.Callback {

    /**
     * Static so that other classes can reach the map through getGoogleMap. It holds the map of the
     * last activity whose map became ready.
     */
    private static GoogleMap googleMap;
    private static Location lastLocation;
    /**
     * Set in onCreate and cleared in onDestroy only when it is still this activity. A newer
     * activity created before the old one is destroyed keeps its reference.
     */
    private static MainActivity instance;
    // per MapItem type code (LE 0 … BT 11): whether items of that type take part in search
    private static final boolean[] searchFlags = new boolean[12];

    static {
        // Every type starts searchable. The array is static, so the choices last for the process,
        // across activities.
        Arrays.fill(searchFlags, true);
    }

    private MarkerClusterer<MapPin> clusterer;
    private UpdateProgressReceiver progressReceiver;
    private DrawerLayout drawer;
    // InputActivity was started and its temporary marker is on the map
    private boolean measuring;

    // map interactions: the list under the map, the marker or element selected, the open info dialog
    // type codes the nearest list looks for: exchanges, cabinets, DSLAMs, boxes, cable joints
    private static final List<Integer> NEAREST_TYPES = Arrays.asList(MapItem.LE, MapItem.CB, MapItem.DSLAM, 701, 702, 801, 802);
    private ItemAdapter itemAdapter;
    private MapPin selectedPin;
    private PinInfoDialogFragment infoDialog;
    private PinInfoFragment infoPage;
    private LatLng infoPosition;

    public static GoogleMap getGoogleMap() {
        return googleMap;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Static so that sync code can call it. It does nothing while no activity exists. Hiding posts
     * afterSync, so it runs later on the UI thread.
     */
    public static void setLoadingVisible(boolean visible) {
        if (instance != null) {
            instance.findViewById(R.id.loading_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                instance.drawer.post(instance::afterSync);
            }
        }
    }

    public static boolean isFlagSet(int type) {
        // Type codes outside the array always count as searchable.
        return type < 0 || type >= searchFlags.length || searchFlags[type];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        drawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> drawer.openDrawer(GravityCompat.START));

        NavigationView navigationView = findViewById(R.id.navigation_view);
        InfoViews.bindDrawerHeader(AppPreferences.getUserFullName(this), AppPreferences.getUserOpUnitName(this), navigationView);
        navigationView.getMenu().findItem(R.id.action_user_management).setVisible(AppPreferences.isAdminUser(this));
        navigationView.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.action_logout) {
                logout();
            } else if (item.getItemId() == R.id.action_user_management) {
                askAdminPin();
            } else if (item.getItemId() == R.id.action_measurement) {
                startMeasurement();
            } else if (item.getItemId() == R.id.action_sync) {
                sync();
            } else if (item.getItemId() == R.id.action_tech_dept) {
                // the local changes go up first; the picker then opens and reloads all for another department
                DataSyncManager.getInstance(this).sendUpdates(this, true);
            }
            // Every drawer item also goes to onMapMenu, which ignores ids it does not handle.
            onMapMenu(item.getItemId());
            return true;
        });
        navigationView.getMenu().findItem(R.id.action_tech_dept).setVisible(AppPreferences.isNonLeafOpUnit(this));

        progressReceiver = new UpdateProgressReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("com.calveno.apps.myfield_cosmote.UPDATEDBPROGRESS"));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later. Until then clusterer is null, which the null checks elsewhere
        // allow for.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission a request is made. Updates start on a later onResume once it is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Updates come at most every 5000 ms and after at least 5 m of movement. They are
            // removed again in onPause.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        // onResume also runs on return from InputActivity, which is when a measurement ends.
        endMeasurement();
    }

    @Override
    protected void onPause() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = MarkerManager.setupMap(map, findViewById(R.id.toolbar).getHeight(), this);
        clusterer = new MarkerClusterer<>(this, googleMap);
        clusterer.setItemIconProvider(pin -> MarkerManager.createMarkerIcon(this, pin, false));
        // Clustering runs on every camera stop, so zoom changes regroup the markers.
        googleMap.setOnCameraIdleListener(clusterer::cluster);
        // The clusterer handles its own markers and returns false for any other marker.
        googleMap.setOnMarkerClickListener(this::onMarkerTap);
        googleMap.setOnMapLongClickListener(this::onMapLongClick);
        loadMarkers(false);
        MarkerManager.zoomToMarkers(new ArrayList<>(MarkerManager.getMarkers().values()), googleMap, false);
        // Runs after the clusterer exists, since it sets the clusterer's listeners.
        joinMapActions();
    }

    /** Puts the cached network (reloaded from the database when asked) on the map, clustered. */
    private void loadMarkers(boolean reload) {
        HashMap<String, MapPin> pins = MarkerManager.loadMarkers(this, NetworkDataCache.loadNetworkData(this, reload), false);
        clusterer.clearItems();
        clusterer.addItems(pins.values());
        clusterer.cluster();
    }

    /**
     * Called when the database has been rebuilt (a tech department change): the map is redrawn from it.
     * @return whether the map already showed a network
     */
    public boolean reloadNetwork() {
        // Before the map is ready there is nothing to redraw. onMapReady will draw from the
        // rebuilt database.
        boolean shown = clusterer != null;
        if (shown) {
            loadMarkers(false);
        }
        InfoViews.bindDrawerHeader(AppPreferences.getUserFullName(this), AppPreferences.getUserOpUnitName(this), findViewById(R.id.navigation_view));
        // Hiding the indicator also posts afterSync.
        setLoadingVisible(false);
        return shown;
    }

    /** Asks the admin PIN, has the server confirm it, then opens the unit's user list (its menu exports the pin list). */
    private void askAdminPin() {
        EditText pinText = new EditText(this);
        // Digits only, masked while typed.
        pinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.admin_pin_title).setView(pinText)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    String pin = pinText.getText().toString();
                    ApiRequest request = new ApiRequest(this, Request.Method.GET, getString(R.string.server_url) + "confirmadminaccess", null,
                            "confirmAdminAccessTag", -1, AppPreferences.getUserToken(this), pin, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, String tag) {
                            UserManagementFragment users = new UserManagementFragment();
                            Bundle args = new Bundle();
                            // The PIN the server confirmed goes to the user list in its arguments.
                            args.putString("infoAdminPin", pin);
                            users.setArguments(args);
                            users.setCallback((action, data) -> {
                                // Only action 200 is handled here.
                                if (action == 200) {
                                    exportPinList();
                                }
                            });
                            users.show(getSupportFragmentManager(), "userManagement");
                        }

                        @Override
                        public void onError(VolleyError error, String tag) {
                            Toast.makeText(MainActivity.this, R.string.admin_pin_refused, Toast.LENGTH_SHORT).show();
                        }
                    });
                    SecureRequestQueue.getInstance(this).addToRequestQueue(request.getRequest(), this);
                }).show();
    }

    /** Writes the unit's pin list to a CSV file in the app's files and offers it to other apps. */
    private void exportPinList() {
        // The file lives in the app's external files folder. Each export overwrites pins.csv.
        File file = new File(getExternalFilesDir(null), "pins.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(NetworkDataCache.exportPinsCsv().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            // When the write fails, nothing is shared.
            return;
        }
        // The authority must match the FileProvider declared as the package name + ".files". The
        // camera uses the same one.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.action_download_pinlist)));
    }

    /**
     * Drawer "measurement": InputActivity takes no extras and reads everything from static stores, so
     * the exchanges near the map centre, the temporary marker there and its address are set first.
     */
    private void startMeasurement() {
        // The measurement is taken at the map centre, not at the GPS fix.
        LatLng center = googleMap.getCameraPosition().target;
        MapDataStore.updateNearbyData(center, true);
        MarkerManager.addNewMarker(this, googleMap, center);
        // This flag makes endMeasurement in onResume remove the temporary marker.
        measuring = true;
        // the geocoder may go to the network, so it runs off the main thread
        new Thread(() -> {
            MarkerManager.setAddress(addressAt(center));
            // InputActivity starts only after the address is set, since it reads the address from
            // MarkerManager.
            runOnUiThread(() -> startActivity(new Intent(this, InputActivity.class)));
        }).start();
    }

    /** Back from InputActivity: the temporary marker goes; after a save (isLoading) the markers, with the new pin, are redrawn. */
    private void endMeasurement() {
        if (measuring) {
            // onResume also runs on the first start, when measuring is false and nothing is
            // removed.
            measuring = false;
            MarkerManager.removeNewMarker();
        }
        // isLoading marks that a save happened. It is cleared so the redraw happens once.
        if (MapDataStore.isLoading() && clusterer != null) {
            MapDataStore.setLoading(false);
            clusterer.clearItems();
            clusterer.addItems(MarkerManager.getMarkers().values());
            clusterer.cluster();
        }
    }

    /** Back on the map from another screen: a sync round. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only when coming back from the stopped state, not on the first start.
        sync();
    }

    /**
     * The token renewed when stale, the user's status, then the local changes up and the others'
     * down (DataSyncManager); the round ends with the loading indicator hidden, then afterSync.
     */
    private void sync() {
        // with the form data of a screen loaded, fetchUser only refreshes the user's status
        setLoadingVisible(!MapDataStore.isLoaded());
        DataSyncManager syncManager = DataSyncManager.getInstance(this);
        // The token refresh is queued before fetchUser.
        syncManager.refreshToken();
        syncManager.fetchUser(this);
    }

    /** After a sync round: a user the server refused goes back to the login; downloaded pins are drawn. */
    private void afterSync() {
        if (!AppPreferences.isUserActive(this)) {
            // Cleared so the next screen loads its form data again.
            MapDataStore.setLoaded(false);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (clusterer != null && DataSyncManager.isMainRefreshPending()) {
            // The flag is cleared before the reload, so each download is drawn once.
            DataSyncManager.clearMainRefreshPending();
            loadMarkers(false);
        }
    }

    /** What the map screen answers: cluster and label taps, the list under the map, search, drawings, a tasks file. */
    private void joinMapActions() {
        googleMap.setInfoWindowAdapter(new PinInfoWindowAdapter(this));
        // A single pin's label opens the tabbed dialog (onePage false).
        clusterer.setOnClusterItemClickListener(pin ->
                showLabel(InfoViews.createGroupLabel(this, this, pin), pin, v -> openInfo(pin, null, false)));
        clusterer.setOnClusterClickListener(pins -> {
            List<MapItem> items = new ArrayList<>();
            for (MapPin pin : pins) {
                items.addAll(pin.getElements());
            }
            // Header 103 counts the elements of all pins, which can be more than the number of
            // pins.
            showList(103, new String[]{String.valueOf(items.size())}, items, null);
        });
        itemAdapter = new ItemAdapter(this, new ArrayList<>());
        itemAdapter.setOnItemClickListener((view, item, position) -> {
            // A tapped row zooms to its element at zoom 18.
            googleMap.animateCamera(MarkerManager.newLatLngZoom(item.getLocation(), 18));
            // A temporary MapPin wraps the element, so the drawing buttons get a position and
            // keys.
            showLabel(InfoViews.createItemLabel(this, this, item, null), new MapPin(item.getLocation(), item),
                    v -> openInfo(null, item, true));
        });
        ((RecyclerView) findViewById(R.id.items_list)).setAdapter(itemAdapter);
        ((EditText) findViewById(R.id.search_text)).setOnEditorActionListener((v, actionId, event) -> {
            List<MapItem> found = NetworkDataCache.findElementsByName(v.getText().toString());
            // The second header text is "N" for an empty result and "Y" otherwise.
            showList(102, new String[]{String.valueOf(found.size()), found.isEmpty() ? "N" : "Y"}, found, null);
            return true;
        });
        ((NavigationView) findViewById(R.id.navigation_view)).getHeaderView(0).setOnClickListener(v -> openInfo(null, null, true));

        // These buttons act on selectedPin, the pin of the last label shown.
        findViewById(R.id.polygon_button).setOnClickListener(v -> MarkerManager.drawPolygon(this, selectedPin));
        // 200 m: the reach within which nearby cabinets are offered (MapDataStore)
        findViewById(R.id.circle_button).setOnClickListener(v -> MarkerManager.drawCircle(this, selectedPin.getPosition(), 200));
        findViewById(R.id.outline_button).setOnClickListener(v -> {
            List<MapPin> related = new ArrayList<>();
            // Related items are looked up from the pin's first key.
            for (MapItem item : NetworkDataCache.findRelated(selectedPin.getKeys().get(0), "listInit")) {
                MapPin pin = MarkerManager.getMarker(item.getRecordKey());
                // Related items without a marker are left out of the outline.
                if (pin != null) {
                    related.add(pin);
                }
            }
            MarkerManager.drawPolylineFromMarkers(this, related);
        });
        findViewById(R.id.street_view_button).setOnClickListener(v -> {
            View streetView = findViewById(R.id.street_view_layout);
            // The panel toggles on each click, and the panorama moves to the pin every time.
            streetView.setVisibility(streetView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            ((SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.street_view))
                    .getStreetViewPanoramaAsync(panorama -> MarkerManager.animateToLocation(panorama, selectedPin.getPosition()));
        });

        // The app was opened with a file: its tasks are loaded.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            loadTaskFile(getIntent().getData());
        }
    }

    /** A tap on one of the clusterer's markers: a single pin's marker also shows its info window. */
    private boolean onMarkerTap(Marker marker) {
        // A cluster marker's tag is a list, so only single pins show an info window here. The
        // clusterer returns true for its markers, which stops the map's default window.
        if (marker.getTag() instanceof MapPin) {
            marker.showInfoWindow();
        }
        return clusterer.onMarkerClick(marker);
    }

    /** Drawer items of the map: map type, search types, lists. */
    private void onMapMenu(int id) {
        if (id == R.id.action_map_type) {
            // Cycles the map types 1 to 4: 4 gives 1, 2 gives 3, and 0 gives 1.
            MarkerManager.setMapType(MarkerManager.getMapType() % 4 + 1, this);
        } else if (id == R.id.action_search_types) {
            String[] names = new String[searchFlags.length];
            for (int type = 0; type < names.length; type++) {
                // The names are indexed by type code, the same index as searchFlags.
                names[type] = MapItem.typeCode(type);
            }
            new AlertDialog.Builder(this).setTitle(R.string.action_search_types)
                    .setMultiChoiceItems(names, searchFlags, (dialog, type, on) -> searchFlags[type] = on).show();
        } else if (id == R.id.action_nearest) {
            // The GPS fix is used when there is one, otherwise the map centre.
            LatLng center = lastLocation != null ? new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())
                    : googleMap.getCameraPosition().target;
            List<MapItem> items = new ArrayList<>();
            for (String key : NetworkDataCache.nearestElements(center, 3, -1, 200.0, NEAREST_TYPES).keySet()) {
                items.add(NetworkDataCache.getElement(key));
            }
            showList(105, new String[]{String.valueOf(items.size()), items.isEmpty() ? "N" : "Y"}, items, null);
        } else if (id == R.id.action_my_pins) {
            List<MapItem> items = NetworkDataCache.getMatchingElements(AppPreferences.getUserId(this));
            showList(104, new String[]{String.valueOf(items.size())}, items, null);
        } else if (id == R.id.action_dept_elements) {
            List<MapItem> items = NetworkDataCache.getSortedElements();
            // The header shows the unit name and count. A click on it opens the department's tabs.
            showList(100, new String[]{AppPreferences.getUserOpUnitName(this), String.valueOf(items.size())}, items,
                    v -> openInfo(null, null, false));
        }
    }

    /**
     * The tasks of a delimited text file opened with the app, one task a line with its fields
     * split by tabs in the column order of Task's constructor; they go on the map and in the list.
     */
    private void loadTaskFile(Uri file) {
        List<String[]> records = new ArrayList<>();
        // Read as UTF-8. A file that cannot be opened or read ends here without loading anything.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(file), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // split drops trailing empty fields, so "a\tb\t\t" gives ["a", "b"] and an empty
                // line gives [""].
                records.add(line.split("\t"));
            }
        } catch (IOException e) {
            Logger.log("MainActivity", "cc- tasks file not read -> " + e.getMessage());
            return;
        }
        NetworkDataCache.loadTasks(records, this);
        // Reloaded with true, since the cache now holds the tasks.
        loadMarkers(true);
        List<MapItem> tasks = NetworkDataCache.getTasks();
        showList(101, new String[]{String.valueOf(tasks.size())}, tasks, null);
    }

    /** Shows a label under the map; a marker's or a row's element also gets the drawing buttons. */
    private void showLabel(View label, MapPin pin, View.OnClickListener open) {
        // Replaced even with null, which happens for lists.
        selectedPin = pin;
        ViewGroup container = findViewById(R.id.label_container);
        // Only one label is shown at a time.
        container.removeAllViews();
        if (label != null) {
            label.setOnClickListener(open);
            container.addView(label);
        }
        // A label hides the list, and showList shows it again afterwards.
        findViewById(R.id.items_list).setVisibility(View.GONE);
        boolean element = pin != null && !pin.getElements().isEmpty();
        findViewById(R.id.element_actions).setVisibility(element ? View.VISIBLE : View.GONE);
        ImageView polygonButton = findViewById(R.id.polygon_button);
        // The button starts hidden. loadPolygon receives it for the first element.
        polygonButton.setVisibility(View.GONE);
        if (element) {
            DataSyncManager.loadPolygon(this, pin.getElements().get(0), polygonButton);
        }
    }

    /** A list (ItemAdapter) under its header (InfoViews.createShortLabel). */
    private void showList(int labelType, String[] labelTexts, List<MapItem> items, View.OnClickListener open) {
        showLabel(InfoViews.createShortLabel(this, labelType, labelTexts), null, open);
        // Filled after showLabel, which hides the list.
        itemAdapter.replaceItems(items);
        findViewById(R.id.items_list).setVisibility(View.VISIBLE);
    }

    /**
     * The info dialog with the argument bundle its tabs read: a marker's tabs, an element's
     * page, the tech department's tabs (batteries) or page (totals).
     */
    private void openInfo(MapPin pin, MapItem item, boolean onePage) {
        Bundle args = new Bundle();
        // The mode is chosen by what is given: a pin first, then an item, then neither.
        args.putString("infoDialogMode", pin != null ? "infoPinMode" : item != null ? "infoNetElementMode" : "infoTechDeptMode");
        args.putString("infoUserOpUnit", AppPreferences.getUserOpUnitName(this));
        if (pin != null) {
            args.putSerializable("infoSelectedNetElementMarker", pin);
            if (!pin.getKeys().isEmpty()) {
                args.putString("infoSpeedKey", pin.getKeys().get(0));
            }
        }
        if (item != null) {
            args.putSerializable("infoSelectedNetElementObject", item);
            // When both a pin and an item are given, the item's key wins.
            args.putString("infoSpeedKey", item.getKey());
        }
        // navigate uses this position. It is null for the department view.
        infoPosition = pin != null ? pin.getPosition() : item != null ? item.getLocation() : null;
        // Both references are cleared, so only the dialog shown now gets refreshed.
        infoDialog = null;
        infoPage = null;
        if (onePage) {
            infoPage = new PinInfoFragment();
            infoPage.setArguments(args);
            infoPage.setListener(this::onPinInfoAction);
            infoPage.show(getSupportFragmentManager(), "pinInfo");
        } else {
            infoDialog = new PinInfoDialogFragment();
            infoDialog.setArguments(args);
            infoDialog.setListener(this::onPinInfoAction);
            infoDialog.show(getSupportFragmentManager(), "pinInfo");
        }
    }

    /** An info dialog the system restored (a rotation) is joined again, as openInfo joins a new one. */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // The system restores the fragment without its listener, so it is joined again here.
        if (fragment instanceof PinInfoDialogFragment) {
            infoDialog = (PinInfoDialogFragment) fragment;
            infoDialog.setListener(this::onPinInfoAction);
        } else if (fragment instanceof PinInfoFragment) {
            infoPage = (PinInfoFragment) fragment;
            infoPage.setListener(this::onPinInfoAction);
        }
    }

    /** The codes of the info dialogs (PinInfoDialogFragment and PinInfoFragment listeners). */
    private void onPinInfoAction(int action, Object params) {
        switch (action) {
            case 0: // home: the dialog closes itself
                infoDialog = null;
                infoPage = null;
                break;
            case 400: // edit a note (its author)
                editNote((String) params);
                break;
            case 500: // delete a note (its author)
                // The record is invalidated in the database, then removed from the cache, then the
                // dialog is refreshed.
                SyncDataHelper.invalidateRecord("NOTE", (String) params, 0, this);
                NetworkDataCache.removeNote((String) params);
                refreshPinInfo();
                break;
            case 700: // navigate to the element, after the routing warning
                if (AppPreferences.shouldShowRoutingWarning(this)) {
                    showRoutingWarning();
                } else {
                    navigate();
                }
                break;
            case 800: // batteries tab: the orders again
                // Asked again with a null second argument.
                DataSyncManager.fetchBatteryOrders(this, null);
                break;
            default: // 100, 101, 200, 300, 600: pins and notes
                onPinAction(action, params);
                break;
        }
    }

    private void editNote(String noteKey) {
        EditText text = new EditText(this);
        text.setText(NetworkDataCache.getNote(noteKey).getText());
        new AlertDialog.Builder(this).setTitle(R.string.pin_note_edit_title).setView(text)
                .setPositiveButton(R.string.button_save, (dialog, which) -> {
                    // The text is saved to the database, then to the cache, then the dialog is
                    // refreshed.
                    SyncDataHelper.updateNoteText(this, noteKey, text.getText().toString());
                    NetworkDataCache.updateNote(noteKey, text.getText().toString());
                    refreshPinInfo();
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    private void refreshPinInfo() {
        if (infoDialog != null) {
            infoDialog.refreshPinInfo();
        }
        if (infoPage != null) {
            infoPage.loadNotes();
        }
    }

    private void showRoutingWarning() {
        new AlertDialog.Builder(this).setMessage(R.string.routing_warning)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> navigate())
                .setNeutralButton(R.string.routing_warning_hide, (dialog, which) -> {
                    AppPreferences.setShowRoutingWarning(this, false);
                    navigate();
                })
                .setNegativeButton(R.string.button_cancel, null).show();
    }

    private void navigate() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + MarkerManager.formatLatLng(infoPosition).replace(" ", ""))));
    }

    private void logout() {
        AppPreferences.clearUserSession(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ---- Pins and notes: PinDataFragment and its choosers, the camera, the photo viewer ----
    private final ElementChooser chooser = new ElementChooser(this);
    private PinDataFragment pinData;
    // the mode PinDataFragment was opened in and its key (pin, element or note key)
    private String pinDataMode, pinDataKey, photoName;
    /**
     * Registered as a field initializer, since registration must happen before the activity
     * starts.
     */
    private final ActivityResultLauncher<Uri> camera = registerForActivityResult(new ActivityResultContracts.TakePicture(),
            taken -> {
                // photoName is set by code 300 before launch. The photo is added only when one was
                // taken and the form still exists.
                if (taken && pinData != null) pinData.addPhoto(photoName);
            });
    // a pin whose move (info code 200) waits for the long press on its new point
    private MapPin2 movingPin;

    /** A long press on the map starts a new pin there or, after "move", moves the pin there. */
    private void onMapLongClick(LatLng point) {
        if (movingPin != null) {
            MapPin2 pin = movingPin;
            // Cleared first, so the next long press starts a new pin.
            movingPin = null;
            // the geocoder may go to the network, so it runs off the main thread
            new Thread(() -> {
                Address address = addressAt(point);
                runOnUiThread(() -> {
                    // Set on the UI thread just before the save.
                    MarkerManager.setAddress(address);
                    SyncDataHelper.savePinMove(this, point, pin, lastLocation);
                    // the moved pin has a new key: the cache is read again with its links
                    loadMarkers(false);
                });
            }).start();
            return;
        }
        // loaded: while the form is open, a sync (on return from the camera) only refreshes the user
        MapDataStore.updateNearbyData(point, true);
        // The stores are prepared for the point before the form opens.
        MapDataStore.updateFixedCableData(point);
        MarkerManager.addNewMarker(this, googleMap, point);
        // A null key and "pinCreate" mean a new pin.
        openPinData(new MapPin2(point, lastLocation, this, 0, null), null, "pinCreate");
    }

    /** The address at the point, or null (then saved without one). */
    private Address addressAt(LatLng point) {
        try {
            // One result, in Greek. The call blocks.
            List<Address> found = new Geocoder(this, Locale.forLanguageTag("el")).getFromLocation(point.latitude, point.longitude, 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    private void openPinData(MapPin2 host, String key, String mode) {
        pinData = new PinDataFragment(host, key, mode, this);
        pinDataMode = mode;
        pinDataKey = key;
        pinData.setCallback(this);
        pinData.show(getSupportFragmentManager(), mode);
        // Runs the show now, so requireDialog finds the dialog.
        getSupportFragmentManager().executePendingTransactions();
        // the back key goes to the fragment, which closes, asks before discarding or leaves edit mode
        pinData.requireDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                pinData.onBackPressed();
            }
            // Both the down and up of the back key are consumed. Acting only on up handles each
            // press once.
            return keyCode == KeyEvent.KEYCODE_BACK;
        });
    }

    private void closePinData() {
        pinData.dismiss();
        // Cleared so the next sync fetches in full again.
        MapDataStore.setLoaded(false);
        // Only a new pin has the temporary marker.
        if (pinDataMode.equals("pinCreate")) {
            MarkerManager.removeNewMarker();
        }
    }

    /** PinDataFragment's callback (its ACTION_ codes). */
    @Override
    @SuppressWarnings("unchecked")
    public void onAction(int action, Object[] params) {
        switch (action) {
            case 100:
            case 102:
                closePinData();
                break;
            case 101:
                new AlertDialog.Builder(this).setTitle(R.string.confirm_pin_create_cancellation_title)
                        .setMessage(R.string.confirm_pin_create_cancellation_msg)
                        .setPositiveButton(R.string.confirm_pin_create_cancellation_accept, (d, w) -> closePinData())
                        .setNegativeButton(R.string.button_no, null).show();
                break;
            case 103:
                chooser.showSelector(pinData, getString(R.string.hint_element_type), 0);
                break;
            case 104:
            case 105:
                // 104 opens the selector in mode 2 and 105 in mode 3.
                chooser.showSelector(pinData, getString(R.string.hint_line_exchange), action == 104 ? 2 : 3);
                break;
            case 106:
                chooser.showDepthPicker(pinData, (Integer) params[0]);
                break;
            case 107:
                chooser.showSelector(pinData, getString(R.string.hint_cabin), 4);
                break;
            case 108:
                chooser.showSelector(pinData, getString(R.string.input_fc_prompt), 5);
                break;
            case 109:
                chooser.showChooser(pinData);
                break;
            case 200:
                savePinData();
                break;
            case 300:
                // For example "MF_12_1700000000000.jpg": the user id and the time.
                photoName = "MF_" + AppPreferences.getUserId(this) + "_" + System.currentTimeMillis() + ".jpg";
                // The camera writes into the storage folder through the same provider authority as
                // the export.
                camera.launch(FileProvider.getUriForFile(this, getPackageName() + ".files",
                        new File(Logger.getStorageDir(), photoName)));
                break;
            case 400:
                ViewPager pager = new ViewPager(this);
                // params[0] is the index to open and params[1] the list of photos.
                pager.setAdapter(new PhotoPagerAdapter(this, (List<String>) params[1]));
                pager.setCurrentItem((Integer) params[0]);
                Dialog viewer = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                viewer.setContentView(pager);
                viewer.show();
                break;
        }
    }

    /**
     * Code 200: stores what the fragment built as pending rows (PIN, ELEMENT_HAS_PIN, CABLE_JOINT,
     * the note with its link and photos), puts it in the cache and redraws the markers.
     */
    private void savePinData() {
        // All three records are built before the branch chooses one.
        MapPin2 pin = pinData.getHostPin();
        CableJoint joint = pinData.buildPinRecord();
        Box placeholder = pinData.buildAddBoxRecord();
        Note note = pinData.buildNote();
        if (pinDataMode.equals("noteView")) {
            // saving from view mode means the author switched it to edit: pinDataKey is the note's key
            SyncDataHelper.updateNoteText(this, pinDataKey, note.getText());
            NetworkDataCache.updateNote(pinDataKey, note.getText());
            savePhotos(pinDataKey);
        } else if (joint != null) {
            joint.saveToServer(this);
            NetworkDataCache.cacheElement(joint);
            saveNote(note, joint.getKey());
        } else if (pin != null) {
            // true only when a new pin is created.
            pin.saveToDatabase(this, pinDataMode.equals("pinCreate"));
            NetworkDataCache.cacheElement(pin);
            for (String key : pinData.getElementKeys()) {
                // One link row and one cache link for each element chosen in the form.
                SyncDataHelper.insertLocalRecord("ELEMENT_HAS_PIN", key, pin.getKey(), this, "A", "C");
                NetworkDataCache.linkPinToElement(pin, key);
            }
            // an unknown box gets a placeholder box of its own; a box number given later replaces it
            if (placeholder != null && pinDataMode.equals("pinAddBox")) {
                // In "pinAddBox" the placeholder is removed from the cache.
                NetworkDataCache.getNetworkData().remove(placeholder.getKey());
            } else if (placeholder != null) {
                NetworkDataCache.cacheElement(placeholder);
                NetworkDataCache.linkPinToElement(pin, placeholder.getKey());
            }
            saveNote(note, pin.getKey());
            // Pin type 4 also gets a NetworkGroup.
            if (pinData.getPinType() == 4) {
                NetworkDataCache.cacheElement(new NetworkGroup(pin));
            }
        } else {
            // noteCreate: pinDataKey is the pin or element the note hangs on.
            saveNote(note, pinDataKey);
        }
        // The form closes before the redraw. closePinData also removes a new pin's temporary
        // marker.
        closePinData();
        loadMarkers(true);
        refreshPinInfo();
    }

    /** The note, its link to the pin or element with this key and its photos. */
    private void saveNote(Note note, String key) {
        if (note == null) {
            return;
        }
        note.saveToDb(this);
        // The link table depends on whether the key is a pin's: a pin gets PIN_HAS_NOTE, anything
        // else ELEMENT_HAS_NOTE.
        MapPin2 pin = NetworkDataCache.getPin(key);
        SyncDataHelper.insertLocalRecord(pin != null ? "PIN_HAS_NOTE" : "ELEMENT_HAS_NOTE", key, note.getNoteKey(), this, "A", "C");
        NetworkDataCache.linkNote(note, pin != null ? null : Collections.singletonList(key), pin);
        savePhotos(note.getNoteKey());
    }

    /** The fragment's photos not yet linked to the note: PHOTO and NOTEHASPHOTO rows, cache links. */
    private void savePhotos(String noteKey) {
        if (pinData.getPhotos() == null) {
            return;
        }
        for (Photo photo : pinData.getPhotos()) {
            // Photos already linked are skipped, so saving twice adds no duplicate rows.
            if (!NetworkDataCache.getPhotos(noteKey).contains(photo)) {
                photo.saveToDb(this);
                SyncDataHelper.insertLocalRecord("NOTEHASPHOTO", noteKey, photo.getKey(), this, "A", "C");
                NetworkDataCache.linkPhotoToNotes(photo, Collections.singletonList(noteKey));
            }
        }
    }

    /** The info dialog's pin and note codes: add note 100, add box 101, move 200, delete 300, open note 600. */
    private void onPinAction(int action, Object params) {
        // Whichever info dialog is open. Its arguments come from openInfo.
        DialogFragment info = infoDialog != null ? infoDialog : infoPage;
        MapPin marker = (MapPin) info.getArguments().getSerializable("infoSelectedNetElementMarker");
        MapItem element = (MapItem) info.getArguments().getSerializable("infoSelectedNetElementObject");
        MapPin2 pin = marker != null ? marker.getPin() : null;
        switch (action) {
            case 100:
                // a map note's notes hang on its pin, any other marker's on its (first) element
                openPinData(null, element != null ? element.getKey()
                        : marker.getType() == MapItem.NT ? pin.getKey() : marker.getKeys().get(0), "noteCreate");
                break;
            case 101:
                // The stores are prepared as for a long press.
                MapDataStore.updateNearbyData(pin.getPosition(), true);
                MapDataStore.updateFixedCableData(pin.getPosition());
                openPinData(pin, pin.getKey(), "pinAddBox");
                break;
            case 200:
                // The move waits for the next long press on the map.
                movingPin = pin;
                info.dismiss();
                // The references are cleared as on home.
                onPinInfoAction(0, null);
                Toast.makeText(this, R.string.pin_move_prompt, Toast.LENGTH_LONG).show();
                break;
            case 300:
                new AlertDialog.Builder(this).setTitle(R.string.action_delete_pin)
                        .setPositiveButton(R.string.button_delete, (d, w) -> {
                            // The record is invalidated in the database, removed from the cache,
                            // the dialog closed and the markers reloaded.
                            SyncDataHelper.invalidateRecord("PIN", pin.getKey(), pin.getPinType(), this);
                            NetworkDataCache.removePin(pin.getKey());
                            info.dismiss();
                            onPinInfoAction(0, null);
                            loadMarkers(true);
                        })
                        .setNegativeButton(R.string.button_cancel, null).show();
                break;
            case 600:
                openPinData(null, (String) params, "noteView");
                break;
        }
    }
}
