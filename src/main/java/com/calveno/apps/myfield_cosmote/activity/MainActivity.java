package com.calveno.apps.myfield_cosmote.activity;

import android.Manifest;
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
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.UpdateProgressReceiver;
import com.calveno.apps.myfield_cosmote.network.ApiCallback;
import com.calveno.apps.myfield_cosmote.network.ApiRequest;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.admin.users.UserManagementFragment;
import app.field.model.MapPin;
import app.map.cluster.MarkerClusterer;
import app.map.marker.InfoViews;
import app.map.marker.MarkerManager;

/**
 * The map screen: the network of the user's tech department on the map, clustered, with the drawer.
 */
public class MainActivity extends BaseActivity implements OnMapReadyCallback, LocationListener {

    private static GoogleMap googleMap;
    private static Location lastLocation;
    private static MainActivity instance;
    // per MapItem type code (LE 0 … BT 11): whether items of that type take part in search
    private static final boolean[] searchFlags = new boolean[12];

    static {
        Arrays.fill(searchFlags, true);
    }

    private MarkerClusterer<MapPin> clusterer;
    private UpdateProgressReceiver progressReceiver;
    private DrawerLayout drawer;
    // InputActivity was started and its temporary marker is on the map
    private boolean measuring;

    public static GoogleMap getGoogleMap() {
        return googleMap;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    public static void setLoadingVisible(boolean visible) {
        if (instance != null) {
            instance.findViewById(R.id.loading_indicator).setVisibility(visible ? View.VISIBLE : View.GONE);
            if (!visible) {
                instance.drawer.post(instance::afterSync);
            }
        }
    }

    public static boolean isFlagSet(int type) {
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
            return true;
        });
        navigationView.getMenu().findItem(R.id.action_tech_dept).setVisible(AppPreferences.isNonLeafOpUnit(this));

        progressReceiver = new UpdateProgressReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("com.calveno.apps.myfield_cosmote.UPDATEDBPROGRESS"));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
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
        googleMap.setOnCameraIdleListener(clusterer::cluster);
        googleMap.setOnMarkerClickListener(clusterer::onMarkerClick);
        loadMarkers(false);
        MarkerManager.zoomToMarkers(new ArrayList<>(MarkerManager.getMarkers().values()), googleMap, false);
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
    public boolean isNetElementSelected() {
        boolean shown = clusterer != null;
        if (shown) {
            loadMarkers(false);
        }
        setLoadingVisible(false);
        return shown;
    }

    /** Asks the admin PIN, has the server confirm it, then opens the unit's user list (its menu exports the pin list). */
    private void askAdminPin() {
        EditText pinText = new EditText(this);
        pinText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.admin_pin_title).setView(pinText)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    String pin = pinText.getText().toString();
                    ApiRequest request = new ApiRequest(this, 0, getString(R.string.server_url) + "confirmadminaccess", null,
                            "confirmAdminAccessTag", -1, AppPreferences.getUserToken(this), pin, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray response, String tag) {
                            UserManagementFragment users = new UserManagementFragment();
                            Bundle args = new Bundle();
                            args.putString("infoAdminPin", pin);
                            users.setArguments(args);
                            users.setCallback((action, data) -> {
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
        File file = new File(getExternalFilesDir(null), "pins.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(NetworkDataCache.exportPinsCsv().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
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
        LatLng center = googleMap.getCameraPosition().target;
        MapDataStore.updateNearbyData(center, true);
        MarkerManager.addNewMarker(this, googleMap, center);
        measuring = true;
        // the geocoder may go to the network, so it runs off the main thread
        new Thread(() -> {
            Address address = null;
            try {
                List<Address> found = new Geocoder(this, Locale.forLanguageTag("el")).getFromLocation(center.latitude, center.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (IOException e) {
                // saved without an address
            }
            MarkerManager.setAddress(address);
            runOnUiThread(() -> startActivity(new Intent(this, InputActivity.class)));
        }).start();
    }

    /** Back from InputActivity: the temporary marker goes; after a save (isLoading) the markers, with the new pin, are redrawn. */
    private void endMeasurement() {
        if (measuring) {
            measuring = false;
            MarkerManager.removeNewMarker();
        }
        if (MapDataStore.isLoading() && clusterer != null) {
            MapDataStore.setLoading(false);
            clusterer.clearItems();
            clusterer.addItems(MarkerManager.getMarkers().values());
            clusterer.cluster();
        }
    }

    /** Back on the map from another screen: a sync round (J4). */
    @Override
    protected void onRestart() {
        super.onRestart();
        sync();
    }

    /**
     * J4: the token renewed when stale, the user's status, then the local changes up and the others'
     * down (DataSyncManager); the round ends with the loading indicator hidden, then afterSync.
     */
    private void sync() {
        // with the form data of a screen loaded, fetchUser only refreshes the user's status
        setLoadingVisible(!MapDataStore.isLoaded());
        DataSyncManager syncManager = DataSyncManager.getInstance(this);
        syncManager.refreshToken();
        syncManager.fetchUser(this);
    }

    /** After a sync round: a user the server refused goes back to the login; downloaded pins are drawn. */
    private void afterSync() {
        if (!AppPreferences.isUserActive(this)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (clusterer != null && DataSyncManager.isMainRefreshPending()) {
            DataSyncManager.clearMainRefreshPending();
            loadMarkers(false);
        }
    }

    private void logout() {
        AppPreferences.clearUserSession(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
