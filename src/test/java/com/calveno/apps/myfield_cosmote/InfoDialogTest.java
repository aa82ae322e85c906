package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.clickRow;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.indexOf;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.menu;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.openLabel;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.rows;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tab;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tapMarker;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.admin.users.PinInfoDialogFragment;
import app.map.marker.InfoViews;

/** The info dialogs opened from the map screen (J14–J18) on the stand-in's seeded data. */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {

    /** J14: the general tab of a box pin: address, coordinates, creator; copy; navigate after the warning. */
    @Test
    public void generalTabOfABoxPin() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // At zoom 21 the pin has a marker of its own. At 14 (see MapTest) the same key comes back
        // inside a cluster, whose tap lists rows instead of a label.
        tapMarker("PIN.11.1", 21);
        View general = tab(openLabel(main), 0);
        assertEquals("ΠΑΝΕΠΙΣΤΗΜΙΟΥ 11", text(general, R.id.pin_address));
        assertEquals("37.978400, 23.733300", text(general, R.id.pin_coordinates));
        assertEquals("1", text(general, R.id.pin_user));

        assertEquals(View.VISIBLE, general.findViewById(R.id.copy_coordinates).getVisibility());
        general.findViewById(R.id.copy_coordinates).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("37.978400, 23.733300", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Navigate first shows a warning. Only its positive button starts navigation.
        general.findViewById(R.id.pin_navigate).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapTestSupport.idle();
        // The navigation URI has no space after the comma, unlike the copied and displayed
        // coordinates.
        assertEquals("google.navigation:q=37.978400,23.733300", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** J15: a box pin's tab draws the seeded speed rows (all lines and the box's own); a cabinet without rows says so. */
    @Test
    public void measurementsTabDrawsSpeedRowsOrSaysNoData() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        tapMarker("PIN.11.1", 21);
        DialogFragment dialog = openLabel(main);
        LineChart chart = tab(dialog, 1).findViewById(R.id.speed_line_chart);
        // The chart data arrives asynchronously, so it is polled for before reading.
        waitFor(() -> chart.getData() != null);
        // Data set 0 covers all lines, with one entry per seeded day. Set 1 is the box's own, in
        // Mbps: 43000 is shown as 43.0.
        assertEquals(2, chart.getData().getDataSetByIndex(0).getEntryCount());
        LineDataSet box = (LineDataSet) chart.getData().getDataSetByIndex(1);
        assertEquals(43.0, box.getValues().get(0).getY(), 0.001);
        assertEquals(45.5, box.getValues().get(1).getY(), 0.001);
        // Dismissed so that only one fragment carries the pinInfo tag when the next label is
        // opened.
        dialog.dismiss();

        tapMarker("OMN.K102", 21);
        View measurements = tab(openLabel(main), 1);
        waitFor(() -> measurements.findViewById(R.id.no_data_msg).getVisibility() == View.VISIBLE);
    }

    /** J15: the upload button tapped before the speed data has come (here it never comes) keeps the tab. */
    @Test
    public void uploadTappedBeforeTheSpeedDataCame() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Every request whose path contains /speed/ fails, so the speed data never arrives.
        AppTestSupport.failRequests(path -> path.contains("/speed/"));
        try {
            tapMarker("KOL.K202", 21);
            View measurements = tab(openLabel(main), 1);
            // Tapped while no data exists. The tab must stay and show its no-data message.
            measurements.findViewById(R.id.btn_up).performClick();
            waitFor(() -> measurements.findViewById(R.id.no_data_msg).getVisibility() == View.VISIBLE);
        } finally {
            // Cleared in finally, so the failing rule does not outlive this test even when an
            // assertion above fails.
            AppTestSupport.failRequests(null);
        }
    }

    /** J14: the tabbed dialog made with no marker, element or mode shows its general and notes tabs. */
    @Test
    public void dialogWithoutArgumentsShowsItsTabs() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Built with no arguments, the way the system recreates a fragment.
        PinInfoDialogFragment dialog = new PinInfoDialogFragment();
        dialog.show(main.getSupportFragmentManager(), "pinInfo");
        MapTestSupport.idle();
        assertEquals("-", text(tab(dialog, 0), R.id.pin_address));
        // Without a marker the notes tab is at position 1. In the marker dialogs below it is at 2.
        ListView notes = tab(dialog, 1).findViewById(R.id.notes_listview);
        assertEquals(0, notes.getAdapter().getCount());
    }

    /** J14: the general tab's view of a pin whose first element is not a box (a cabinet, then a box). */
    @Test
    public void listInfoViewOfACabinetAndABox() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        assertNotNull(InfoViews.createListInfoView(main, main, Arrays.asList(
                NetworkDataCache.getElement("OMN.K101"), NetworkDataCache.getElement("OMN.K101.B1"))));
    }

    /**
     * J16: the tech department's general tab counts its cabinets by kind; its batteries tab lists the
     * latest completed order of each DSLAM.
     */
    @Test
    public void batteriesTabListsTheOrders() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // The batteries tab reads the latest records, which load after login; the dialog is opened
        // only once they are in.
        waitFor(() -> !NetworkDataCache.getAllLatestRecords().isEmpty());
        menu(main, R.id.action_dept_elements);
        DialogFragment dialog = openLabel(main);
        View general = tab(dialog, 0);
        assertEquals("1", text(general, R.id.kv_count));
        assertEquals("3", text(general, R.id.cab_count));
        View batteries = tab(dialog, 1);
        ListView orders = batteries.findViewById(R.id.net_element_listview);
        assertEquals(1, orders.getAdapter().getCount());
        assertTrue(orders.getAdapter().getItem(0).toString().contains("EXIDE"));
        // Tapped only to run the refresh handler; nothing is asserted after it.
        batteries.findViewById(R.id.net_element_refresh_layout).performClick();
    }

    /** J16 totals: the department page counts exchanges, cabinets, and boxes apart from entries. */
    @Test
    public void departmentPageCountsBoxesAndEntries() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0).performClick();
        MapTestSupport.idle();
        // The department page is found under the same pinInfo tag as the info dialogs.
        View page = main.getSupportFragmentManager().findFragmentByTag("pinInfo").getView();
        assertEquals("2", text(page, R.id.pin_le_count));
        assertEquals("4", text(page, R.id.pin_cab_count)); // main cabinets (C000) are not loaded
        // boxes (six, the unknown pin's, and those of other tests' pins the server keeps) apart from the two entries
        assertTrue(text(page, R.id.pin_box_count).endsWith(" / 2"));
    }

    /** J17: a note is edited and deleted by its author only. */
    @Test
    public void othersCannotEditANote() {
        // Logged in as admin, who is not the author of the first note.
        MainActivity main = AppTestSupport.loginToMap("admin", "admin123");
        tapMarker("OMN.K101", 21);
        ListView notes = tab(openLabel(main), 2).findViewById(R.id.notes_listview);
        // A null convert view makes the adapter build a fresh row.
        View row = notes.getAdapter().getView(0, null, notes);
        assertEquals(View.GONE, row.findViewById(R.id.note_show_functions).getVisibility());
    }

    /** J17: the notes tab of an info dialog the system recreated (a rotation) still lists the notes; its home item closes it. */
    @Test
    public void notesTabSurvivesARotation() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        tapMarker("OMN.K101", 21);
        ListView notes = tab(openLabel(main), 2).findViewById(R.id.notes_listview);
        int count = notes.getAdapter().getCount();
        MainActivity rotated = AppTestSupport.rotate(main);
        DialogFragment restored = (DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("pinInfo");
        View dialog = restored.getView();
        // The restored pager has not been laid out; laying it out makes it create its pages before
        // the count.
        MapTestSupport.layOut(dialog.findViewById(R.id.view_pager));
        MapTestSupport.idle();
        assertEquals(count, ((ListView) dialog.findViewById(R.id.notes_listview)).getAdapter().getCount());

        restored.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        MapTestSupport.idle();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("pinInfo"));
    }

    /** J18: the page of an exchange picked from the department's list counts its cabinets, boxes and entries. */
    @Test
    public void exchangePageShowsItsCounts() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        menu(main, R.id.action_dept_elements);
        clickRow(main, indexOf(rows(main), "ΟΜΟΝΟΙΑ"));
        View page = openLabel(main).getView();
        assertEquals("2", text(page, R.id.pin_cab_count));
        // Shown as boxes, then entries: "3 / 1".
        assertEquals("3 / 1", text(page, R.id.pin_box_count));
        assertEquals(View.GONE, page.findViewById(R.id.pin_user_card).getVisibility());
    }

    /** J18: a cable joint's page shows its creator. */
    @Test
    public void jointPageShowsItsCreator() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // The camera sits beside a cable joint, so the nearest list starts with it.
        MainActivity.getGoogleMap().moveCamera(MapTestSupport.at(37.977, 23.7378));
        MapTestSupport.idle();
        menu(main, R.id.action_nearest);
        // The nearest list is sorted closest first, so row 0 is the joint.
        clickRow(main, 0);
        assertEquals("1", text(openLabel(main).getView(), R.id.pin_user));
    }

    /** J18: a box's page shows its cabinet with the cabinet's kind and no counts. */
    @Test
    public void boxPageShowsItsCabinet() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        menu(main, R.id.action_my_pins);
        clickRow(main, indexOf(rows(main), "ΒΟΧ: 01"));
        View page = openLabel(main).getView();
        assertEquals("CAB: K101", text(page, R.id.pin_cab));
        // A box's page hides the box counts.
        assertEquals(View.GONE, page.findViewById(R.id.pin_box_count_layout).getVisibility());
    }
}
