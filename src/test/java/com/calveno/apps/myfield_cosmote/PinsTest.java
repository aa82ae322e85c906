package com.calveno.apps.myfield_cosmote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.control.ChoiceItem;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import app.admin.users.PinDataFragment;
import app.field.model.MapPin;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;

/** J19, J22 (map note): pins and notes made from the map screen through PinDataFragment. */
@RunWith(RobolectricTestRunner.class)
public class PinsTest {

    // beside the seeded cabinet OMN.K102 of nikos's unit
    private static final LatLng NEAR_K102 = new LatLng(37.9807, 23.7311);

    private MainActivity main;

    @Before
    public void logIn() {
        main = AppTestSupport.loginToMap("nikos", "nikos123");
        // Android starts the manifest's providers with the process, Robolectric at first use: Picasso's
        main.getContentResolver().acquireContentProviderClient(main.getPackageName() + ".com.squareup.picasso").close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PinDataFragment longPress(LatLng point) {
        MainActivity.getGoogleMap().getListener(GoogleMap.OnMapLongClickListener.class).onMapLongClick(point);
        idle();
        return (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("pinCreate");
    }

    private static void tap(PinDataFragment pinData, int id) {
        pinData.getView().findViewById(id).performClick();
        idle();
    }

    /** In the chooser dialog on top: taps the row whose title holds text, then accepts. */
    private static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.element_choice_lv);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ChoiceItem) list.getAdapter().getItem(i)).getTitle().contains(text)) {
                row = i;
            }
        }
        assertTrue("no row " + text, row >= 0);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog.findViewById(R.id.choose_button_accept).performClick();
        idle();
    }

    private int count(Uri table, String where, String... args) {
        try (Cursor cursor = main.getContentResolver().query(table, null, where, args, null)) {
            return cursor.getCount();
        }
    }

    /** Whether the map shows the marker with this key, alone or in a cluster. */
    private static boolean onMap(String markerKey) {
        MapPin pin = MarkerManager.getMarker(markerKey);
        for (Marker marker : MainActivity.getGoogleMap().getMarkers()) {
            Object tag = marker.getTag();
            if (pin != null && (tag == pin || tag instanceof List && ((List<?>) tag).contains(pin))) {
                return true;
            }
        }
        return false;
    }

    /** J19: a box on a cabinet's network, chosen exchange → cabinet → box, saved and shown as a marker. */
    @Test
    public void boxOnACabinetNetworkIsSavedAndShown() {
        PinDataFragment pinData = longPress(NEAR_K102);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_cab);
        tap(pinData, R.id.pin_line_exchange_card);
        choose("ΟΜΟΝΟΙΑ");
        tap(pinData, R.id.pin_cab_card);
        choose("K102");
        tap(pinData, R.id.pin_box_card);
        choose("01");
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);

        assertEquals(1, count(ElementContract.PinColumns.contentUri, "pin_pk=? AND type=? AND sync_status=? AND pending_remote_operation=?",
                pinKey, "KNOWN_ELEMENT", "PE", "C"));
        assertEquals(1, count(ElementContract.ElementHasPinColumns.contentUri, "ehp_pk=?", "OMN.K102.B1:" + pinKey));
        assertTrue(onMap(pinKey));
        assertEquals(NEAR_K102, MarkerManager.getMarker(pinKey).getPosition());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));
    }

    /** J19: a box on a fixed cable when only one exchange with fixed cables is in reach (8 km). */
    @Test
    public void boxOnTheOnlyFixedCableNetworkInReach() {
        // 8 km north-east of ΚΟΛΩΝΑΚΙ, 8.9 km from ΟΜΟΝΟΙΑ
        PinDataFragment pinData = longPress(new LatLng(38.0341, 23.8032));
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_fc);
        tap(pinData, R.id.pin_fc_card);
        choose("Σ2");
        tap(pinData, R.id.pin_box_card);
        choose("ΕΙΣ");
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);

        assertEquals(1, count(ElementContract.ElementHasPinColumns.contentUri, "ehp_pk=?", "KOL.FC1.B1:" + pinKey));
        assertTrue(onMap(pinKey));
    }

    /** J19: a copper cable joint with its depth. */
    @Test
    public void copperJointIsSavedWithItsDepth() {
        PinDataFragment pinData = longPress(new LatLng(37.9771, 23.7361));
        tap(pinData, R.id.pin_type_card);
        choose("ΧΑΛΚΟΥ");
        tap(pinData, R.id.pin_depth_card);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_element)).setValue(3);
        picker.findViewById(R.id.pick_accept).performClick();
        tap(pinData, R.id.save_pindata);

        try (Cursor joint = main.getContentResolver().query(ElementContract.CableJointColumns.contentUri, null,
                "pending_remote_operation=?", new String[]{"C"}, null)) {
            assertEquals(1, joint.getCount());
            joint.moveToFirst();
            assertEquals(37.9771, joint.getDouble(joint.getColumnIndex("lat")), 1e-9);
            assertEquals("ΧΑΛΚΟΣ", joint.getString(joint.getColumnIndex("type")));
            assertEquals(1.5, joint.getDouble(joint.getColumnIndex("depth")), 0);
            assertTrue(onMap(joint.getString(joint.getColumnIndex("_key"))));
        }
    }

    /** J19 error: a box pin on a known network without its box is refused. */
    @Test
    public void boxWithoutItsBoxIsRefused() {
        PinDataFragment pinData = longPress(NEAR_K102);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_cab);
        tap(pinData, R.id.save_pindata);

        assertEquals("Πρέπει να επιλέξετε box / εισαγωγή.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(ElementContract.PinColumns.contentUri, "pin_pk=?", pinData.getHostPin().getKey()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));

        // back: the form closes and the new pin's marker goes
        Marker newMarker = MarkerManager.getNewMarker();
        assertTrue(MainActivity.getGoogleMap().getMarkers().contains(newMarker));
        pinData.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pinData.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));
        assertFalse(MainActivity.getGoogleMap().getMarkers().contains(newMarker));
    }

    /** J19 error: no cabinet and no exchange within 8 km: neither network can be chosen. */
    @Test
    public void noNetworkOutOfReach() {
        PinDataFragment pinData = longPress(new LatLng(38.2, 23.9));
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_cab);
        assertEquals("Δεν υπάρχει υπαίθριος κατανεμητής σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων",
                ShadowToast.getTextOfLatestToast());
        tap(pinData, R.id.net_fc);
        assertEquals("Δεν υπάρχει αστικό κέντρο σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων",
                ShadowToast.getTextOfLatestToast());
        assertEquals(-2, pinData.getNetSelection());
    }

    /** J22: a map note with a photo from the camera → note, photo and their links stored and cached. */
    @Test
    public void mapNoteWithACameraPhotoIsStoredAndLinked() throws Exception {
        // one shared storage, as on a device (Robolectric splits it into two folders)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        PinDataFragment pinData = longPress(new LatLng(37.9741, 23.7322));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        ((EditText) pinData.getView().findViewById(R.id.note_input_text)).setText("ΣΠΑΣΜΕΝΟ ΦΡΕΑΤΙΟ");
        tap(pinData, R.id.add_photo_btn);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture into the folder the provider's address names
        try (OutputStream out = new FileOutputStream(new File(Logger.getStorageDir(), output.getLastPathSegment()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        String pinKey = pinData.getHostPin().getKey();
        String photoKey = pinData.getPhotos().get(0).getKey();
        tap(pinData, R.id.save_pindata);

        String noteKey;
        try (Cursor link = main.getContentResolver().query(ElementContract.PinHasNoteColumns.contentUri, null,
                "pin_pk=?", new String[]{pinKey}, null)) {
            assertEquals(1, link.getCount());
            link.moveToFirst();
            noteKey = link.getString(link.getColumnIndex("note_pk"));
        }
        assertEquals(1, count(ElementContract.NoteColumns.contentUri, "note_pk=? AND note_text=? AND pending_remote_operation=?",
                noteKey, "ΣΠΑΣΜΕΝΟ ΦΡΕΑΤΙΟ", "C"));
        assertEquals(1, count(ElementContract.PhotoColumns.contentUri, "photo_pk=? AND file_name=? AND file_upload_status=?",
                photoKey, photoKey + ".jpg", "PE"));
        assertEquals(1, count(ElementContract.NoteHasPhotoColumns.contentUri, "nhp_pk=?", noteKey + ":" + photoKey));
        assertEquals(photoKey, NetworkDataCache.getPhotos(noteKey).get(0).getKey());
        assertTrue(onMap("MN." + pinKey));
    }

    /** J22 error: a map note with neither text nor photo is refused. */
    @Test
    public void emptyMapNoteIsRefused() {
        PinDataFragment pinData = longPress(new LatLng(37.9741, 23.7322));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        tap(pinData, R.id.save_pindata);

        assertEquals("Προσθέστε κάποια παρατήρηση ή φωτογραφία.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(ElementContract.PinColumns.contentUri, "pin_pk=?", pinData.getHostPin().getKey()));
    }
}
