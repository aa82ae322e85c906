package com.calveno.apps.myfield_cosmote.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.UpdateProgressReceiver;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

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
        navigationView.setNavigationItemSelectedListener(item -> {
            drawer.closeDrawer(GravityCompat.START);
            if (item.getItemId() == R.id.action_logout) {
                logout();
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
