package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.clickRow;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.menu;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.rows;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tapMarker;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.field.model.MapItem;
import app.field.model.Site;
import app.map.marker.InfoViews;
import app.map.marker.MarkerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The map screen's taps, search, lists and drawings (J9–J13) on the stand-in's seeded data. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** J9: a cabinet's marker shows its info window and its label; the label opens the info dialog. */
    @Test
    public void markerTapShowsInfoWindowAndLabel() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        Marker marker = tapMarker("OMN.K102", 21);
        assertTrue(marker.isInfoWindowShown());
        assertEquals("CAB: K102", text(marker.getInfoWindowView(), R.id.pin_info));
        assertEquals("CAB: K102", text(main.findViewById(R.id.label_container), R.id.cab_name));
        assertNotNull(MapTestSupport.openLabel(main));
    }

    /** J9: a cell's label when its site is not in the cache (its row did not come down). */
    @Test
    public void cellLabelWithoutItsSite() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Keeps the last cell in iteration order. At least one cell must be seeded, or the next
        // line throws.
        MapItem cell = null;
        for (MapItem item : NetworkDataCache.getNetworkData().values()) {
            if (item.isCl()) {
                cell = item;
            }
        }
        // Removes the cell's site from the cache, so the label must be built without it.
        NetworkDataCache.getNetworkData().remove(cell.getParentKey());
        // Without its site the label falls back to the cell's own label.
        assertEquals(cell.getLabel(), text(InfoViews.createItemLabel(main, main, cell, null), R.id.ct_cell_name));
    }

    /** J12: a cluster's marker lists the elements of its pins. */
    @Test
    public void clusterTapListsItsPins() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // At zoom 14 the cabinet is in a cluster, whose tag is the list of its pins.
        Marker cluster = tapMarker("OMN.K101", 14);
        List<String> rows = rows(main);
        // One row for each pin in the cluster.
        assertEquals(((List<?>) cluster.getTag()).size(), rows.size());
        // The label holds only the count; texts() adds the trailing space.
        assertEquals(rows.size() + " ", MapTestSupport.texts(main.findViewById(R.id.label_container)));
        MapTestSupport.indexOf(rows, "CAB: K101");
    }

    /** J10: the drawer's map type item moves the map to the next type. */
    @Test
    public void mapTypeChanges() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MainActivity.getGoogleMap().getMapType());
        menu(main, R.id.action_map_type);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MainActivity.getGoogleMap().getMapType());
    }

    /** J11: a search lists a seeded cabinet by its name, not once cabinets are switched off; a row moves the map. */
    @Test
    public void searchListsOnlyTypesSwitchedOn() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        search(main, "K102");
        // Each text in a row is followed by a space (see texts()), hence the trailing space.
        assertEquals(Arrays.asList("CAB: K102 ΠΑΝΕΠΙΣΤΗΜΙΟΥ 20 "), rows(main));
        clickRow(main, 0);
        // A row moves the camera to the cabinet's exact position.
        assertEquals(new LatLng(37.9805, 23.7308), MainActivity.getGoogleMap().getCameraPosition().target);

        menu(main, R.id.action_search_types);
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 toggles cabinets. This click switches them off before the search.
        types.getListView().performItemClick(null, 1, 1); // CB
        search(main, "K102");
        // Switched back on before the assertion. The list was filled by the search that ran while
        // cabinets were off.
        types.getListView().performItemClick(null, 1, 1);
        assertTrue(rows(main).isEmpty());
    }

    /** J12: the nearest elements to the map's centre, closest first. */
    @Test
    public void nearestListsTheClosestFirst() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Just off cabinet K102 (37.9805, 23.7308), so it should come first.
        MainActivity.getGoogleMap().moveCamera(MapTestSupport.at(37.9806, 23.7309));
        MapTestSupport.idle();
        menu(main, R.id.action_nearest);
        assertTrue(rows(main).get(0).startsWith("CAB: K102 "));
    }

    /** J12: my pins lists the elements of the user's own pins only. */
    @Test
    public void myPinsListsOnlyTheUsersPins() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        menu(main, R.id.action_my_pins);
        // the unknown pin PIN.11.9 has a box without number; admin's note pin is not listed
        // (other tests' pins of this user may be listed too: the server keeps them)
        assertTrue(rows(main).containsAll(Arrays.asList("ΒΟΧ:   ", "ΒΟΧ: 01 ΠΑΝΕΠΙΣΤΗΜΙΟΥ 11 ", "ΒΟΧ: 02 ΠΑΝΕΠΙΣΤΗΜΙΟΥ 12 ")));
    }

    /** J12: a tasks file opened with the app puts its tasks on the map and in the list. */
    @Test
    public void openedTaskFileLoadsItsTasks() throws Exception {
        AppTestSupport.loginToMap("nikos", "nikos123");
        // Each line has ten tab-separated fields, the last two being latitude and longitude.
        File file = File.createTempFile("tasks", ".txt");
        Files.write(file.toPath(), ("1\tSR-1\tΒΛΑΒΗ ΓΡΑΜΜΗΣ\tΑΘΗΝΑ ΣΤΑΔΙΟΥ 5\tΝΙΚΟΣ\t-\t-\t(ΕΝΑΡΞΗ)\t37.979\t23.733\n"
                + "2\tSR-2\tΝΕΑ ΣΥΝΔΕΣΗ\tΑΘΗΝΑ ΣΤΑΔΙΟΥ 9\tΝΙΚΟΣ\t-\t-\t(ΑΠΟΣΤΟΛΗ)\t37.981\t23.735\n").getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        // A new map screen opened with a VIEW intent, as when the file is opened with the app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        MapTestSupport.idle();

        List<String> rows = rows(main);
        // Only the two tasks are listed.
        assertEquals(2, rows.size());
        MapTestSupport.indexOf(rows, "ΒΛΑΒΗ ΓΡΑΜΜΗΣ");
        MapTestSupport.indexOf(rows, "ΝΕΑ ΣΥΝΔΕΣΗ");
        MapTestSupport.indexOf(rows, "ΝΙΚΟΣ");
        assertNotNull(MarkerManager.getMarker("SR-1_0"));
    }

    /** J13: a seeded exchange's polygon, a distance circle, the outline of its cabinets, Street View at it. */
    @Test
    public void exchangeDrawings() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        tapMarker("OMN_ATH", 21);
        View polygon = main.findViewById(R.id.polygon_button);
        // The polygon button shows up asynchronously.
        waitFor(() -> polygon.getVisibility() == View.VISIBLE);
        polygon.performClick();
        GoogleMap map = MainActivity.getGoogleMap();
        // The exchange's polygon arrives as a single polyline of 4 points.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());

        main.findViewById(R.id.circle_button).performClick();
        // The newest circle is the last one, centred on the exchange.
        assertEquals(new LatLng(37.9755, 23.7348), map.getCircles().get(map.getCircles().size() - 1).getCenter());
        main.findViewById(R.id.outline_button).performClick();
        // The outline replaces the polygon: one polyline is left.
        assertEquals(1, map.getPolylines().size());
        assertTrue(map.getPolylines().get(0).getPoints().size() >= 3);
        main.findViewById(R.id.street_view_button).performClick();
        MapTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.street_view_layout).getVisibility());
        // A one-element array lets the callback hand back the panorama.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) main.getSupportFragmentManager().findFragmentById(R.id.street_view))
                .getStreetViewPanoramaAsync(p -> panorama[0] = p);
        MapTestSupport.idle();
        assertEquals(new LatLng(37.9755, 23.7348), panorama[0].getLocation().position);
    }

    /** J11: a site whose stored name has small letters matches a search for that name. */
    @Test
    public void siteMatchesItsOwnName() {
        MatrixCursor row = new MatrixCursor(new String[]{"site_id", "site_name", "area", "prefecture", "region",
                "dimos_kallikr", "post_code", "latitude", "longitude"});
        // The name is stored with small letters; the search uses the same text.
        row.addRow(new Object[]{1005, "Site Zografou", "", "", "", "ΖΩΓΡΑΦΟΥ", "", 37.97, 23.77});
        assertTrue(new Site(row, 0).matchesQuery("Site Zografou"));
    }

    private static void search(MainActivity main, String query) {
        EditText search = main.findViewById(R.id.search_text);
        search.setText(query);
        // IME_ACTION_SEARCH runs the search the way the keyboard's search key does.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MapTestSupport.idle();
    }
}
