/*
 * Robolectric tests that drive login, the first download and logout against the server reached
 * through AppTestSupport.server, then check stored preferences, SQLite cabinet rows, the terms
 * dialog, map markers and the drawer header. The helper cabinets reads keys back from the content
 * provider, and termsDialogShown is polled by waitFor until the login flow reaches the terms
 * prompt. Tests that change server state, such as the terms status of user/5 or a failRequests
 * rule, put it back in a finally block, so later tests start from the same server.
 */
package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.failRequests;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.loginToMap;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.server;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.typeLogin;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.field.model.MapPin;

/** Issue 3: the start (J2, J3, J7, J8) and the rules of the first download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The cabinets in SQLite, by key. */
    static Set<String> cabinets(MainActivity main) {
        // A set drops duplicate keys, and an empty table gives an empty set.
        Set<String> keys = new HashSet<>();
        // Try-with-resources closes the cursor even when reading a row throws.
        try (Cursor c = main.getContentResolver().query(ElementContract.CabinColumns.contentUri, null, null, null, null)) {
            while (c.moveToNext()) {
                keys.add(c.getString(c.getColumnIndex("kv_sk")));
            }
        }
        return keys;
    }

    /**
     * The terms prompt is recognised as the latest dialog being a showing AlertDialog with a
     * positive button, and nothing more specific.
     */
    static boolean termsDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null;
    }

    /** J2: maria's unit has tech departments: she finds one with the picker's search box; it is stored and downloaded. */
    @Test
    public void nonLeafUserPicksTechDepartmentAtLogin() {
        // The third argument is the text typed into the department picker's search box, and here
        // it must lead to unit 12.
        MainActivity main = loginToMap("maria", "maria123", "ΠΕΙΡ");

        assertEquals(12, AppPreferences.getOpUnitId(main));
        assertEquals("Τ.Τ.Λ.Π. ΠΕΙΡΑΙΑ", AppPreferences.getUserOpUnitName(main));
        Set<String> cabinets = cabinets(main);
        assertFalse(cabinets.isEmpty());
        // The set's text is the failure message, so a failing run lists the keys that lack the
        // prefix.
        assertTrue(cabinets.toString(), cabinets.stream().allMatch(k -> k.startsWith("PIR.")));
    }

    /** J3 (and S13): eleni accepts the pending terms: the status is stored and reaches the server (with her token). */
    @Test
    public void pendingTermsAreAcceptedAndSent() {
        String token = AppTestSupport.token("eleni", "eleni123");
        // Setting the status to pending "P" with eleni's token makes the dialog appear whatever an
        // earlier run left behind.
        server("PUT", "user/5", token, "[{\"terms_accepted\":\"P\"}]");
        // nikos (terms accepted) used this device before, without logging out
        loginToMap("nikos", "nikos123");
        try {
            // A fresh login screen opens over the session nikos left open, since he never logged
            // out.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            typeLogin(login, "eleni", "eleni123");
            waitFor(StartTest::termsDialogShown);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Accepting lets the login go on to start the next activity, and waiting for that
            // comes before the stored status is read.
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

            assertEquals("A", AppPreferences.getUserTermsStatus(login));
            // The server copy is polled, because it can arrive after the local one is already "A".
            waitFor(() -> server("GET", "user", token, null).optJSONObject(0).optString("terms_accepted").equals("A"));
        } finally {
            // Restores pending so that other tests and reruns see the dialog again.
            server("PUT", "user/5", token, "[{\"terms_accepted\":\"P\"}]");
        }
    }

    /** J7 (and S13): log out → the login screen, with no token left; the next user does not inherit the terms. */
    @Test
    public void logoutClearsTheSessionForTheNextUser() {
        // Without this reset, eleni's later login could skip the dialog, and the test could not
        // tell inherited terms apart from accepted ones.
        server("PUT", "user/5", AppTestSupport.token("eleni", "eleni123"), "[{\"terms_accepted\":\"P\"}]");
        MainActivity main = loginToMap("nikos", "nikos123");
        AppTestSupport.menu(main, R.id.action_logout);

        // The same intent is reused below to open the login screen, just as the app would.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // An empty string here means that no token is left.
        assertEquals("", AppPreferences.getUserToken(main));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        typeLogin(login, "eleni", "eleni123");
        // Getting the dialog for eleni shows that the terms nikos accepted were not carried over.
        waitFor(StartTest::termsDialogShown);
    }

    /** J8: the unit's exchanges, cabinets, DSLAMs, site, joint and pins as markers with icons, near ones clustered. */
    @Test
    public void mapShowsTheUnitClusteredWithTheUserInTheDrawer() {
        MainActivity main = loginToMap("nikos", "nikos123");
        GoogleMap map = MainActivity.getGoogleMap();

        Set<Integer> types = new HashSet<>();
        int clusters = 0;
        for (Marker m : map.getMarkers()) {
            assertTrue(m.getIcon() != null && m.getIcon().getBitmap() != null);
            // A cluster marker carries a list of MapPin as its tag, and its title is the list
            // size, so three pins give "3"; a lone marker carries one MapPin.
            if (m.getTag() instanceof List) {
                List<?> items = (List<?>) m.getTag();
                assertEquals(String.valueOf(items.size()), m.getTitle());
                items.forEach(p -> types.add(((MapPin) p).getType()));
                clusters++;
            } else {
                types.add(((MapPin) m.getTag()).getType());
            }
        }
        // exchange 0, cabinet 1, DSLAM 3, site 5, box pin 701, copper joint 801
        assertTrue(types.toString(), types.containsAll(List.of(0, 1, 3, 5, 701, 801)));
        assertTrue(clusters > 0);
        int markers = map.getMarkers().size();
        // Zooming to level 21 at the current target, then idling the main looper so re-clustering
        // runs, should split clusters into more markers.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 21));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(map.getMarkers().size() > markers);

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        assertEquals("ΝΙΚΟΣ ΠΑΠΑΔΟΠΟΥΛΟΣ", ((TextView) drawer.getHeaderView(0).findViewById(R.id.drawer_username)).getText().toString());
        assertEquals("Τ.Τ.Λ.Π. ΑΘΗΝΑΣ", ((TextView) drawer.getHeaderView(0).findViewById(R.id.drawer_op_unit)).getText().toString());
    }

    /** S5: when one list of the full load fails, the login does not go on to a map with that table empty. */
    @Test
    public void failedListOfTheFullLoadOpensNoMap() {
        // Every request whose path ends in /myfield/le fails until the rule is reset.
        failRequests(path -> path.endsWith("/myfield/le"));
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            typeLogin(login, "nikos", "nikos123");
            // Waits for either end, all answers received or an activity started, so the asserts
            // see the final state.
            waitFor(() -> DataSyncManager.allRequestsReceived() || shadowOf(login).peekNextStartedActivity() != null);

            // The latest toast must name the failed request.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("request_le"));
            // No started activity means the map screen was never opened.
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // A null rule clears the failures so later tests get normal answers.
            failRequests(null);
        }
    }
}
