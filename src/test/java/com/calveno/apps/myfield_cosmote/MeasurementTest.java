/*
 * Drives the measurement wizard (InputActivity) from the map screen under Robolectric and checks
 * what it writes. Each test logs in, records the pin keys shown on the map, and opens the wizard
 * beside a seeded cabinet with openWizard. It answers the step cards with choose, pickDepth and
 * writeNote, then saves or cancels. backToMap resumes the map and compares its pin keys with the
 * earlier set to find the new pin. Its rows are read through the content provider with query and
 * count, and sync with serverRow checks that the next sync sent them to the server.
 */
package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calveno.apps.myfield_cosmote.activity.InputActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.control.ChoiceItem;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.field.model.MapItem;
import app.field.model.MapPin;
import app.map.marker.MarkerManager;

/** J24: the measurement wizard (InputActivity) started from the map, its rows and the next sync. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {

    // beside the seeded cabinet OMN.K101 (37.978, 23.7328) of exchange OMN_ATH (unit 11), boxes OMN.K101.B1 ("01")
    // and B2; not on it, so that the new pins stay apart from its marker
    private static final LatLng NEAR_K101 = new LatLng(37.9781, 23.7329);
    /**
     * Kept as escaped literals; choose matches each one with contains against choice titles, so it
     * only has to be part of a title.
     */
    private static final String OMONOIA = "\u039f\u039c\u039f\u039d\u039f\u0399\u0391";
    private static final String COPPER = "\u03a7\u0391\u039b\u039a\u039f\u03a3";
    private static final String OPTICAL = "\u039f\u03a0\u03a4\u0399\u039a\u0397 \u0399\u039d\u0391";

    /** Each test logs in as a new app process would; a wizard left open by a failed test must not hold its sync back. */
    @Before
    public void freshProcess() {
        // Static fields of app classes keep their values from one test method to the next, so the
        // loaded flag is cleared before each login.
        MapDataStore.setLoaded(false);
    }

    @Test
    public void boxMeasurementIsSavedWithItsLinkAndSentByTheNextSync() throws JSONException {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Pin keys on the map before the wizard opens; backToMap subtracts them to find the pin
        // this test adds.
        Set<String> before = mapKeys();
        InputActivity input = openWizard(main, NEAR_K101);
        // clickMenuItem returns whether the menu item was handled; the legend dialog it opens is
        // then read as the latest dialog.
        assertTrue(shadowOf(input).clickMenuItem(R.id.show_field_info));
        Dialog legend = ShadowDialog.getLatestDialog();
        // Takes the first child of the dialog's content frame, whose own first child must be a
        // TextView titled menu_legend.
        ViewGroup legendView = (ViewGroup) ((ViewGroup) legend.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(input.getString(R.string.menu_legend), ((TextView) legendView.getChildAt(0)).getText().toString());
        legend.dismiss();

        choose(input, R.id.cardview_el_type, "BOX");
        choose(input, R.id.cardview_le, OMONOIA);
        choose(input, R.id.cardview_od, "K101");
        // The box choice is matched on ": 01", so that only a title holding that box number is
        // picked.
        choose(input, R.id.cardview_el, ": 01");
        input.findViewById(R.id.save_data_btn).performClick();
        // isFinishing is checked right after the click, with no idle, so the save must finish the
        // wizard within the click itself.
        assertTrue(input.isFinishing());

        // single fails the test unless exactly one new pin key appeared on the map.
        String pinKey = single(backToMap(main, before));
        try (Cursor pin = query(main, ElementContract.PinColumns.contentUri, "pin_pk=?", pinKey)) {
            assertEquals(1, pin.getCount());
            pin.moveToFirst();
            assertEquals("KNOWN_ELEMENT", pin.getString(pin.getColumnIndexOrThrow("type")));
            assertEquals(NEAR_K101.latitude, pin.getDouble(pin.getColumnIndexOrThrow("lat")), 1e-9);
            assertEquals("\u03a0\u0391\u039d\u0395\u03a0\u0399\u03a3\u03a4\u0397\u039c\u0399\u039f\u03a5 10", pin.getString(pin.getColumnIndexOrThrow("address_line")));
            // The geocoder address set in openWizard lies 0.0001 degrees of latitude north of the
            // pin; with about 111 km to a degree, that is about 11.1 m, checked here within 0.5.
            assertEquals(11.1, pin.getDouble(pin.getColumnIndexOrThrow("addr_distance")), 0.5);
        }
        String ehpKey;
        try (Cursor link = query(main, ElementContract.ElementHasPinColumns.contentUri, "pin_pk=?", pinKey)) {
            assertEquals(1, link.getCount());
            link.moveToFirst();
            assertEquals("OMN.K101.B1", link.getString(link.getColumnIndexOrThrow("element_key")));
            // The link's own key is kept so that its upload can be found on the server after the
            // sync.
            ehpKey = link.getString(link.getColumnIndexOrThrow("ehp_pk"));
        }

        // Waits on the pin row; once it is no longer pending, both the pin and its link are
        // expected in the server's lists.
        sync(main, ElementContract.PinColumns.contentUri, "pin_pk", pinKey);
        assertNotNull(serverRow(main, "pins", "pin_pk", pinKey));
        assertEquals("OMN.K101.B1", serverRow(main, "elementhaspins", "ehp_pk", ehpKey).getString("element_key"));
    }

    @Test
    public void copperJointOnTheCabinetIsSavedWithDepthAndNoteAndSentByTheNextSync() throws JSONException {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        Set<String> before = mapKeys();
        InputActivity input = openWizard(main, NEAR_K101);
        choose(input, R.id.cardview_le, OMONOIA);
        // Here the exchange is chosen before the element type, the reverse of the box test's
        // order.
        choose(input, R.id.cardview_el_type, "\u03a7\u0391\u039b\u039a\u039f\u03a5");
        // Picker index 3 is expected to give a depth of 2.0 in the joint row (and "2,0" on the
        // card in a later test).
        pickDepth(input, 3);
        choose(input, R.id.cardview_od, "K101");
        String note = writeNote(input, repeat("\u03a6", 600));
        // 600 characters are typed but the note editor keeps 500, so the saved note must be
        // exactly those 500.
        assertEquals(500, note.length());
        input.findViewById(R.id.save_data_btn).performClick();
        assertTrue(input.isFinishing());

        String pinKey = single(backToMap(main, before));
        String jointKey;
        try (Cursor link = query(main, ElementContract.ElementHasPinColumns.contentUri, "pin_pk=?", pinKey)) {
            assertEquals(1, link.getCount());
            link.moveToFirst();
            jointKey = link.getString(link.getColumnIndexOrThrow("element_key"));
        }
        // The joint row is found through the element_key that the pin's link points to.
        try (Cursor joint = query(main, ElementContract.CableJointColumns.contentUri, "_key=?", jointKey)) {
            assertEquals(1, joint.getCount());
            joint.moveToFirst();
            assertEquals(COPPER, joint.getString(joint.getColumnIndexOrThrow("type")));
            assertEquals(2.0, joint.getDouble(joint.getColumnIndexOrThrow("depth")), 1e-9);
            assertEquals(NEAR_K101.longitude, joint.getDouble(joint.getColumnIndexOrThrow("lon")), 1e-9);
        }
        // Saving a joint still writes exactly one pin row.
        assertEquals(1, count(main, ElementContract.PinColumns.contentUri, "pin_pk=?", pinKey));
        String noteKey;
        try (Cursor link = query(main, ElementContract.ElementHasNoteColumns.contentUri, "element_key=?", jointKey)) {
            assertEquals(1, link.getCount());
            link.moveToFirst();
            noteKey = link.getString(link.getColumnIndexOrThrow("note_pk"));
        }
        try (Cursor saved = query(main, ElementContract.NoteColumns.contentUri, "note_pk=?", noteKey)) {
            saved.moveToFirst();
            assertEquals(note, saved.getString(saved.getColumnIndexOrThrow("note_text")));
        }
        // the joint is kept under the cabinet and exchange chosen on the screen
        MapItem cached = NetworkDataCache.getElement(jointKey);
        // The joint is cached under the cabinet and exchange that were chosen, not under the
        // nearest element.
        assertEquals("OMN.K101", cached.getParentKey());
        assertEquals("OMN_ATH", cached.getCompositeKey());

        // This sync waits on the joint row rather than the pin, then checks that the depth reached
        // the server, along with the pin and the note.
        sync(main, ElementContract.CableJointColumns.contentUri, "_key", jointKey);
        assertEquals(2.0, serverRow(main, "cablejoints", "_key", jointKey).getDouble("depth"), 1e-9);
        assertNotNull(serverRow(main, "pins", "pin_pk", pinKey));
        assertNotNull(serverRow(main, "notes", "note_pk", noteKey));
    }

    @Test
    public void boxMeasurementWithoutBoxIsRefused() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Total pin rows before the attempt; count passes null arguments when given none, so this
        // counts every row.
        int pins = count(main, ElementContract.PinColumns.contentUri, null);
        InputActivity input = openWizard(main, NEAR_K101);
        choose(input, R.id.cardview_el_type, "BOX");
        choose(input, R.id.cardview_le, OMONOIA);
        choose(input, R.id.cardview_od, "K101");
        input.findViewById(R.id.save_data_btn).performClick();
        // The refusal appears as a snackbar after the save click, so the test waits for its text
        // before comparing it.
        waitFor(() -> snackbar(input) != null);

        assertEquals(input.getString(R.string.pop_input_data_missing), snackbar(input));
        assertFalse(input.isFinishing());
        // The pin count is unchanged, so a refused save wrote no pin row.
        assertEquals(pins, count(main, ElementContract.PinColumns.contentUri, null));
        input.onBackPressed();
        // Back opens a confirm dialog; the wizard finishes only after its accept button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button_accept).performClick();
        assertTrue(input.isFinishing());
    }

    /** A cancelled measurement leaves nothing behind: the next one is saved with its own choices only. */
    @Test
    public void nextMeasurementStartsClean() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        Set<String> before = mapKeys();
        InputActivity first = openWizard(main, NEAR_K101);
        choose(first, R.id.cardview_el_type, "\u03a7\u0391\u039b\u039a\u039f\u03a5");
        pickDepth(first, 3);
        first.findViewById(R.id.cancel_data_btn).performClick();
        // Cancel also asks for confirmation before the wizard finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button_accept).performClick();
        assertTrue(first.isFinishing());
        // A cancelled wizard must add no pin to the map.
        assertTrue(backToMap(main, before).isEmpty());

        InputActivity second = openWizard(main, NEAR_K101);
        choose(second, R.id.cardview_el_type, "\u03a7\u0391\u039b\u039a\u039f\u03a5");
        // The second wizard chooses only the type; a null depth in its joint row shows that the
        // first wizard's depth did not carry over.
        second.findViewById(R.id.save_data_btn).performClick();
        String pinKey = single(backToMap(main, before));
        try (Cursor link = query(main, ElementContract.ElementHasPinColumns.contentUri, "pin_pk=?", pinKey)) {
            link.moveToFirst();
            try (Cursor joint = query(main, ElementContract.CableJointColumns.contentUri, "_key=?",
                    link.getString(link.getColumnIndexOrThrow("element_key")))) {
                assertTrue(joint.moveToFirst());
                assertTrue(joint.isNull(joint.getColumnIndexOrThrow("depth")));
            }
        }
    }

    /** Changing a joint's material keeps the depth chosen for it, on the card and in the row. */
    @Test
    public void jointMaterialChangeKeepsTheDepth() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        Set<String> before = mapKeys();
        InputActivity input = openWizard(main, NEAR_K101);
        choose(input, R.id.cardview_el_type, "\u03a7\u0391\u039b\u039a\u039f\u03a5");
        pickDepth(input, 3);
        // Switches the joint to the other material after the depth was picked; the depth card must
        // still read "2,0 μ." and the saved row must have the new type and depth 2.0.
        choose(input, R.id.cardview_el_type, "\u039f\u03a0\u03a4\u0399\u039a\u039f\u03a5");
        assertEquals("2,0 \u03bc.", ((TextView) input.findViewById(R.id.title_jdepth)).getText().toString());
        input.findViewById(R.id.save_data_btn).performClick();

        String pinKey = single(backToMap(main, before));
        try (Cursor link = query(main, ElementContract.ElementHasPinColumns.contentUri, "pin_pk=?", pinKey)) {
            link.moveToFirst();
            try (Cursor joint = query(main, ElementContract.CableJointColumns.contentUri, "_key=?",
                    link.getString(link.getColumnIndexOrThrow("element_key")))) {
                assertTrue(joint.moveToFirst());
                assertEquals(OPTICAL, joint.getString(joint.getColumnIndexOrThrow("type")));
                assertEquals(2.0, joint.getDouble(joint.getColumnIndexOrThrow("depth")), 1e-9);
            }
        }
    }

    /** Exchange and cabinet may be chosen before the element type: a box that has a pin can still be picked. */
    @Test
    public void boxWithAPinPickedBeforeTheType() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        InputActivity input = openWizard(main, NEAR_K101);
        choose(input, R.id.cardview_le, OMONOIA);
        choose(input, R.id.cardview_od, "K101");
        choose(input, R.id.cardview_el, ": 01");
        // With no element type chosen, the box card still takes box 01 of the chosen cabinet.
        assertTrue(((TextView) input.findViewById(R.id.title_el)).getText().toString().contains("01"));
        input.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button_accept).performClick();
    }

    /** The cabinet list narrowed below the chosen cabinet and dismissed opens again. */
    @Test
    public void cabinetListOpensAgainAfterItWasNarrowed() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        InputActivity input = openWizard(main, NEAR_K101);
        choose(input, R.id.cardview_le, OMONOIA);
        choose(input, R.id.cardview_od, "K102");
        input.findViewById(R.id.cardview_od).performClick();
        Dialog narrowed = ShadowDialog.getLatestDialog();
        ListView cabinets = narrowed.findViewById(R.id.element_choice_lv);
        int all = cabinets.getAdapter().getCount();
        // The reopened cabinet list is narrowed with the radius button; declining it must leave
        // the card able to open a full list again, checked by choosing K101.
        narrowed.findViewById(R.id.btn_decrease_radius).performClick();
        assertTrue(cabinets.getAdapter().getCount() < all);
        narrowed.findViewById(R.id.choose_button_decline).performClick();
        choose(input, R.id.cardview_od, "K101");
        assertTrue(((TextView) input.findViewById(R.id.title_od)).getText().toString().contains("K101"));
        input.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button_accept).performClick();
    }

    /** Pans the map to the point and picks "measurement" in the drawer; returns the wizard it starts. */
    private static InputActivity openWizard(MainActivity main, LatLng at) {
        // Zoom 17 at the point; the drawer item is run through performIdentifierAction instead of
        // a tap.
        MainActivity.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(at, 17));
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_measurement, 0);
        Intent[] started = new Intent[1];
        // (the map screen also asks for the location permission when it resumes)
        waitFor(() -> {
            // Drains the queue of started intents and skips any that are not for InputActivity;
            // the loop condition stops draining once the wizard's intent is found.
            for (Intent next; started[0] == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(InputActivity.class.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        // The wizard's intent carries no extras.
        assertNull(intent.getExtras());
        // what the device's geocoder (none under Robolectric) answers for the cabinet's corner
        Address address = new Address(Locale.forLanguageTag("el"));
        address.setAddressLine(0, "\u03a0\u0391\u039d\u0395\u03a0\u0399\u03a3\u03a4\u0397\u039c\u0399\u039f\u03a5 10");
        // Puts the address 0.0001 degrees north of the point, which gives the distance of about
        // 11.1 m checked after saving.
        address.setLatitude(at.latitude + 0.0001);
        address.setLongitude(at.longitude);
        MarkerManager.setAddress(address);
        // Pauses the map as starting another activity would; backToMap resumes it later.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        // The wizard is built from the captured intent and taken through setup, so it is resumed
        // before the test taps its cards.
        return Robolectric.buildActivity(InputActivity.class, intent).setup().get();
    }

    /** Back on the map: the temporary marker is gone; returns the keys of the pins it shows now that it didn't before. */
    private static Set<String> backToMap(MainActivity main, Set<String> before) {
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        for (Marker marker : MainActivity.getGoogleMap().getMarkers()) {
            // No marker may still be draggable once the map is back, which shows that the
            // temporary marker was removed.
            assertFalse(marker.isDraggable());
        }
        Set<String> added = mapKeys();
        // Only pins new since the snapshot remain; pins that left the map do not appear in the
        // result.
        added.removeAll(before);
        return added;
    }

    private static String single(Set<String> keys) {
        assertEquals(1, keys.size());
        return keys.iterator().next();
    }

    /** The record keys of the pins the map shows (a cluster marker carries its list of pins). */
    private static Set<String> mapKeys() {
        Set<String> keys = new HashSet<>();
        for (Marker marker : MainActivity.getGoogleMap().getMarkers()) {
            // A cluster's tag is a list of pins and a single marker's tag is one object; tags that
            // are not a MapPin, null included, are skipped.
            List<?> pins = marker.getTag() instanceof List ? (List<?>) marker.getTag() : Collections.singletonList(marker.getTag());
            for (Object pin : pins) {
                if (pin instanceof MapPin) {
                    keys.add(((MapPin) pin).getOwnKey());
                }
            }
        }
        return keys;
    }

    /** Taps the step card and accepts the first item whose title contains the text. */
    private static void choose(InputActivity input, int card, String text) {
        input.findViewById(card).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.element_choice_lv);
        int position = -1;
        // Stops at the first title containing the text; if none does, position stays -1 and the
        // assertion fails with the text as its message.
        for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
            if (((ChoiceItem) list.getAdapter().getItem(i)).getTitle().contains(text)) {
                position = i;
            }
        }
        assertTrue(text, position >= 0);
        // The item view is built by the adapter for this position, so the click does not depend on
        // the dialog's ListView having laid out its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.findViewById(R.id.choose_button_accept).performClick();
    }

    private static void pickDepth(InputActivity input, int index) {
        input.findViewById(R.id.cardview_jdepth).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_element)).setValue(index);
        dialog.findViewById(R.id.pick_accept).performClick();
    }

    /** Types the text into the note editor and closes it with done; returns the text the editor kept. */
    private static String writeNote(InputActivity input, String text) {
        input.findViewById(R.id.cardview_notes).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText editor = dialog.findViewById(R.id.et_post);
        editor.setText(text);
        String kept = editor.getText().toString();
        // The length indicator must read the kept length over 500, for example "500/500" after 600
        // characters are typed.
        assertEquals(kept.length() + "/500", ((TextView) dialog.findViewById(R.id.note_length_indicator)).getText().toString());
        dialog.findViewById(R.id.bt_note_done).performClick();
        return kept;
    }

    private static String snackbar(InputActivity input) {
        TextView text = input.findViewById(com.google.android.material.R.id.snackbar_text);
        // Gives null until a snackbar view exists in the wizard's hierarchy.
        return text == null ? null : text.getText().toString();
    }

    /** The sync MainActivity runs (user refresh, then uploads): waits until the row is no longer pending. */
    private static void sync(MainActivity main, Uri table, String keyColumn, String key) {
        // fetchUser starts the same sync the map screen runs; the test then waits until no row
        // with this key still has sync_status 'PE'. A key that was never written passes at once.
        DataSyncManager.getInstance(main).fetchUser(main);
        waitFor(() -> {
            try (Cursor row = query(main, table, keyColumn + "=? AND sync_status='PE'", key)) {
                return row.getCount() == 0;
            }
        });
    }

    /** The stand-in's row of the list (GET myfield/<list>) with that key, or null. */
    private static JSONObject serverRow(Context ctx, String list, String keyField, String key) throws JSONException {
        JSONArray[] rows = new JSONArray[1];
        // Lists are fetched from server_url plus the list name with a JWT header built from the
        // saved token; an error gives an empty array, so the wait ends and the lookup returns
        // null.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, ctx.getString(R.string.server_url) + list, null,
                response -> rows[0] = response, error -> rows[0] = new JSONArray()) {
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Authorization", "JWT " + AppPreferences.getUserToken(ctx));
            }
        };
        SecureRequestQueue.getInstance(ctx).addToRequestQueue(request, ctx);
        waitFor(() -> rows[0] != null);
        for (int i = 0; i < rows[0].length(); i++) {
            // optString gives an empty string when a row lacks the field, so rows without the key
            // are skipped rather than throwing; the first matching row is returned.
            if (key.equals(rows[0].getJSONObject(i).optString(keyField))) {
                return rows[0].getJSONObject(i);
            }
        }
        return null;
    }

    private static Cursor query(Context ctx, Uri table, String where, String... args) {
        // The caller must close the cursor it gets back.
        return ctx.getContentResolver().query(table, null, where, args, null);
    }

    private static int count(Context ctx, Uri table, String where, String... args) {
        // An empty argument list becomes null, which a where clause with no placeholders needs.
        try (Cursor c = query(ctx, table, where, args.length == 0 ? null : args)) {
            return c.getCount();
        }
    }

    private static String repeat(String s, int n) {
        // Builds n NUL characters and replaces each with s; for example, repeat("x", 3) gives
        // "xxx", and n = 0 gives an empty string.
        return new String(new char[n]).replace("\0", s);
    }
}
