/*
 * Robolectric tests for creating, moving, deleting and annotating pins from the map screen. Each
 * test first calls logIn, which sets the shared MainActivity field; it then drives a
 * PinDataFragment form, opened either by a long press on the test GoogleMap or from a marker's
 * info dialog. Helpers simulate taps, chooser selections, the back key and camera captures, and
 * each one idles the main looper so posted work finishes before the next step. The tests check the
 * results as rows read through the ContentResolver, as markers through MarkerManager and onMap,
 * and sometimes as rows on the server after a sync.
 */
package com.calveno.apps.myfield_cosmote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.onMap;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.sync;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.openLabel;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tab;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tapMarker;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.control.ChoiceItem;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import app.admin.users.PinDataFragment;
import app.field.model.Photo;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;

/** J19-J23: pins and notes made from the map screen and its info dialog, through PinDataFragment. */
@RunWith(RobolectricTestRunner.class)
public class PinsTest {

    // beside the seeded cabinet OMN.K102 of nikos's unit
    private static final LatLng NEAR_K102 = new LatLng(37.9807, 23.7311);

    /**
     * Static, so it outlives a single test: it is captured once from the public storage directory
     * of the first login in this JVM, and takePhoto later points every test's storage at it.
     */
    private static Path SHARED_STORAGE;

    /**
     * Set only by logIn; count, longPress, takePhoto and the other helpers read it, so each test
     * has to call logIn first.
     */
    private MainActivity main;

    private void logIn(String user, String password) {
        main = AppTestSupport.loginToMap(user, password);
        // Only the first call records the directory; later tests keep that same path.
        if (SHARED_STORAGE == null) {
            SHARED_STORAGE = Environment.getExternalStoragePublicDirectory(null).toPath();
        }
        // Android starts the manifest's providers with the process, Robolectric at first use: Picasso's
        main.getContentResolver().acquireContentProviderClient(main.getPackageName() + ".com.squareup.picasso").close();
    }

    /**
     * Runs every task queued on the main looper, so that dialogs, fragment transactions and saves
     * posted by a click have finished before the test goes on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the map's registered long-click listener directly with the point, then returns the
     * form shown under the tag pinCreate, or null if no such fragment was added.
     */
    private PinDataFragment longPress(LatLng point) {
        MainActivity.getGoogleMap().getListener(GoogleMap.OnMapLongClickListener.class).onMapLongClick(point);
        idle();
        return (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("pinCreate");
    }

    /**
     * Clicks the view with this id inside the form and lets the resulting work run.
     */
    private static void tap(PinDataFragment pinData, int id) {
        pinData.getView().findViewById(id).performClick();
        idle();
    }

    private static void back(PinDataFragment pinData) {
        // Dialog treats back as a full press, so a down event is sent followed by an up event.
        pinData.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pinData.requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** In the chooser dialog on top: taps the row whose title holds text, then accepts. */
    private static void choose(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.element_choice_lv);
        // Stays -1 if nothing matches, which makes the assertion below fail with the missing text
        // in its message.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The loop does not stop at a match, so when several titles contain the text, the last
            // of them is chosen; for example, choose("01") takes the last row whose title holds
            // 01.
            if (((ChoiceItem) list.getAdapter().getItem(i)).getTitle().contains(text)) {
                row = i;
            }
        }
        assertTrue("no row " + text, row >= 0);
        // Selects the row as a user tap would, passing its position as both position and id,
        // before the accept button reads the selection.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        dialog.findViewById(R.id.choose_button_accept).performClick();
        idle();
    }

    /**
     * Counts the rows of a provider table that match the selection; the varargs fill its ?
     * placeholders in order, and the cursor is closed on return.
     */
    private int count(Uri table, String where, String... args) {
        try (Cursor cursor = main.getContentResolver().query(table, null, where, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Creates a BOX pin with an unknown network at the point and returns its key. The key is read
     * before the save tap, while the form is still open; saving closes the form.
     */
    private String newUnknownPin(LatLng point) {
        PinDataFragment pinData = longPress(point);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_unknown);
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);
        return pinKey;
    }

    /** A photo taken with the camera for the open PinDataFragment. */
    private void takePhoto(PinDataFragment pinData) throws Exception {
        // one shared storage, as on a device (Robolectric splits it into two folders per test, while
        // FileProvider keeps the first one it saw for the process)
        ShadowEnvironment.setExternalStorageDirectory(SHARED_STORAGE);
        // Sets both the external storage directory and the public directory, so the path used by
        // the provider and the path Logger writes to are the same folder.
        ShadowEnvironment.setExternalStoragePublicDirectory(SHARED_STORAGE);
        tap(pinData, R.id.add_photo_btn);
        // Takes the camera intent that the add-photo tap started, without any real camera running.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file is named by the last path segment of this output address.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture into the folder the provider's address names
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(Logger.getStorageDir(), output.getLastPathSegment()));
        // Reports success with no result data; the picture is only in the file written above.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /** The info dialog of the marker with this key, opened as the user opens it (the marker, then its label). */
    private DialogFragment info(String markerKey) {
        // Taps the marker first and then its label, since the info dialog is reached through the
        // label.
        tapMarker(markerKey, 21);
        return openLabel(main);
    }

    /** The note form opened from an info dialog's notes tab, with the text typed in. */
    private PinDataFragment newNote(View notesTab, String text) {
        // Opens the note form from the tab and types the text without saving it; callers tap save
        // themselves, which lets them add photos first.
        notesTab.findViewById(R.id.add_note_layout).performClick();
        idle();
        PinDataFragment pinData = (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("noteCreate");
        ((EditText) pinData.getView().findViewById(R.id.note_input_text)).setText(text);
        return pinData;
    }

    /** The form's box on a cabinet's network: exchange ΟΜΟΝΟΙΑ, then the given cabinet. */
    private static void chooseCabinet(PinDataFragment pinData, String cabinet) {
        tap(pinData, R.id.net_cab);
        tap(pinData, R.id.pin_line_exchange_card);
        choose("ΟΜΟΝΟΙΑ");
        tap(pinData, R.id.pin_cab_card);
        // The cabinet is matched by part of its title, so "K102" picks the last row that contains
        // it.
        choose(cabinet);
    }

    /** An item of the info dialog's menu (its toolbar is the screen's action bar). */
    private static MenuItem menuItem(DialogFragment info, int id) {
        // Idles first, so the menu has been built and its visibility set before the item is read.
        idle();
        return ((Toolbar) info.getView().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** J19: a box on a cabinet's network, chosen exchange → cabinet → box, saved and shown as a marker. */
    @Test
    public void boxOnACabinetNetworkIsSavedAndShown() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(NEAR_K102);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        chooseCabinet(pinData, "K102");
        tap(pinData, R.id.pin_box_card);
        choose("01");
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);

        // A saved box on a chosen cabinet becomes a KNOWN_ELEMENT pin that is still pending
        // upload: sync_status PE and pending operation C.
        assertEquals(1, count(ElementContract.PinColumns.contentUri, "pin_pk=? AND type=? AND sync_status=? AND pending_remote_operation=?",
                pinKey, "KNOWN_ELEMENT", "PE", "C"));
        // The link key is the box's element key, a colon and the pin key; choosing "01" under K102
        // gives the box OMN.K102.B1.
        assertEquals(1, count(ElementContract.ElementHasPinColumns.contentUri, "ehp_pk=?", "OMN.K102.B1:" + pinKey));
        assertTrue(onMap(pinKey));
        assertEquals(NEAR_K102, MarkerManager.getMarker(pinKey).getPosition());
        // Saving also dismisses the form.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));

        // After the sync, both the pin and its link row must be found on the server.
        sync(main);
        assertTrue(SyncTest.onServer("pins", "pin_pk", pinKey));
        assertTrue(SyncTest.onServer("elementhaspins", "ehp_pk", "OMN.K102.B1:" + pinKey));
    }

    /** J19: a pin form the system recreated (a rotation) has lost its pin: it closes, the map stays. */
    @Test
    public void pinFormClosesOnARotation() {
        logIn("nikos", "nikos123");
        longPress(NEAR_K102);
        MainActivity rotated = AppTestSupport.rotate(main);
        // After recreation, the new activity must no longer hold the form.
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("pinCreate"));
    }

    /** J19: a box on a fixed cable when only one exchange with fixed cables is in reach (8 km). */
    @Test
    public void boxOnTheOnlyFixedCableNetworkInReach() {
        logIn("nikos", "nikos123");
        // 8 km north-east of ΚΟΛΩΝΑΚΙ, 8.9 km from ΟΜΟΝΟΙΑ
        PinDataFragment pinData = longPress(new LatLng(38.0341, 23.8032));
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        // The fixed cable network is chosen, and its cable and box come from the Σ2 and ΕΙΣ rows
        // of the choosers.
        tap(pinData, R.id.net_fc);
        tap(pinData, R.id.pin_fc_card);
        choose("Σ2");
        tap(pinData, R.id.pin_box_card);
        choose("ΕΙΣ");
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);

        // The box linked is KOL.FC1.B1, which sits under the ΚΟΛΩΝΑΚΙ exchange key and not under
        // ΟΜΟΝΟΙΑ.
        assertEquals(1, count(ElementContract.ElementHasPinColumns.contentUri, "ehp_pk=?", "KOL.FC1.B1:" + pinKey));
        assertTrue(onMap(pinKey));
    }

    /** J19: a copper cable joint with its depth. */
    @Test
    public void copperJointIsSavedWithItsDepth() {
        logIn("nikos", "nikos123");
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
            // Only the joint saved by this test is expected to be pending creation.
            assertEquals(1, joint.getCount());
            joint.moveToFirst();
            assertEquals(37.9771, joint.getDouble(joint.getColumnIndex("lat")), 1e-9);
            assertEquals("ΧΑΛΚΟΣ", joint.getString(joint.getColumnIndex("type")));
            assertEquals(1.5, joint.getDouble(joint.getColumnIndex("depth")), 0);
            // The joint's _key column is also the key of its marker.
            assertTrue(onMap(joint.getString(joint.getColumnIndex("_key"))));
        }
    }

    /** J19 error: a box pin on a known network without its box is refused. */
    @Test
    public void boxWithoutItsBoxIsRefused() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(NEAR_K102);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_cab);
        tap(pinData, R.id.save_pindata);

        assertEquals("Πρέπει να επιλέξετε box / εισαγωγή.", ShadowToast.getTextOfLatestToast());
        // A refused save writes no pin row and leaves the form open.
        assertEquals(0, count(ElementContract.PinColumns.contentUri, "pin_pk=?", pinData.getHostPin().getKey()));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));

        // back: the form closes and the new pin's marker goes
        Marker newMarker = MarkerManager.getNewMarker();
        assertTrue(MainActivity.getGoogleMap().getMarkers().contains(newMarker));
        back(pinData);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("pinCreate"));
        assertFalse(MainActivity.getGoogleMap().getMarkers().contains(newMarker));
    }

    /** J19 error: no cabinet and no exchange within 8 km: neither network can be chosen. */
    @Test
    public void noNetworkOutOfReach() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(new LatLng(38.2, 23.9));
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        tap(pinData, R.id.net_cab);
        assertEquals("Δεν υπάρχει υπαίθριος κατανεμητής σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων",
                ShadowToast.getTextOfLatestToast());
        tap(pinData, R.id.net_fc);
        assertEquals("Δεν υπάρχει αστικό κέντρο σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων",
                ShadowToast.getTextOfLatestToast());
        // The network selection is still -2, so neither refused choice was taken.
        assertEquals(-2, pinData.getNetSelection());
        back(pinData);
    }

    /** J22: a map note with a photo from the camera → note, photo and their links stored and cached. */
    @Test
    public void mapNoteWithACameraPhotoIsStoredAndLinked() throws Exception {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(new LatLng(37.9741, 23.7322));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        ((EditText) pinData.getView().findViewById(R.id.note_input_text)).setText("ΣΠΑΣΜΕΝΟ ΦΡΕΑΤΙΟ");
        takePhoto(pinData);
        // Both keys are read from the form before saving.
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
        // The photo row's file name is its key plus .jpg, and its file upload status is still PE
        // before the sync.
        assertEquals(1, count(ElementContract.PhotoColumns.contentUri, "photo_pk=? AND file_name=? AND file_upload_status=?",
                photoKey, photoKey + ".jpg", "PE"));
        // The link key is the note key, a colon and the photo key; the cache has to return the
        // same photo for the note.
        assertEquals(1, count(ElementContract.NoteHasPhotoColumns.contentUri, "nhp_pk=?", noteKey + ":" + photoKey));
        assertEquals(photoKey, NetworkDataCache.getPhotos(noteKey).get(0).getKey());
        // A map note's marker key is the pin key with the MN. prefix.
        assertTrue(onMap("MN." + pinKey));

        sync(main);
        // The pin-to-note link key on the server is pinKey:noteKey.
        assertTrue(SyncTest.onServer("pinhasnotes", "phn_pk", pinKey + ":" + noteKey));
        assertTrue(SyncTest.onServer("notehasphotos", "nhp_pk", noteKey + ":" + photoKey));
        // The photo file upload status is polled until the server reports OK, since the upload can
        // finish after the sync returns.
        waitFor(() -> "OK".equals(SyncTest.serverRow("photos", "photo_pk", photoKey).optString("file_upload_status")));
    }

    /** J22 error: a map note with neither text nor photo is refused. */
    @Test
    public void emptyMapNoteIsRefused() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(new LatLng(37.9741, 23.7322));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        tap(pinData, R.id.save_pindata);

        assertEquals("Προσθέστε κάποια παρατήρηση ή φωτογραφία.", ShadowToast.getTextOfLatestToast());
        // A refused note leaves no pin row, and the form is closed with back afterwards.
        assertEquals(0, count(ElementContract.PinColumns.contentUri, "pin_pk=?", pinData.getHostPin().getKey()));
        back(pinData);
    }

    /** J20: the box number given to an unknown pin from its info dialog. */
    @Test
    public void unknownPinIsGivenItsBoxNumber() {
        logIn("nikos", "nikos123");
        String pinKey = newUnknownPin(new LatLng(37.9809, 23.7303));
        // An unknown pin offers the box number action before it has a box, and stops offering it
        // afterwards.
        assertTrue(MarkerManager.getMarker(pinKey).canAddBoxNumber());
        tab(info(pinKey), 0).findViewById(R.id.add_box_number).performClick();
        idle();
        // The box number form opens under its own tag, pinAddBox, and not under pinCreate.
        PinDataFragment pinData = (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("pinAddBox");
        chooseCabinet(pinData, "K102");
        tap(pinData, R.id.pin_box_card);
        choose("01");
        tap(pinData, R.id.save_pindata);

        // Once the box is saved, the same pin key becomes KNOWN_ELEMENT and is linked to
        // OMN.K102.B1.
        assertEquals(1, count(ElementContract.PinColumns.contentUri, "pin_pk=? AND type=?", pinKey, "KNOWN_ELEMENT"));
        assertEquals(1, count(ElementContract.ElementHasPinColumns.contentUri, "ehp_pk=?", "OMN.K102.B1:" + pinKey));
        assertFalse(MarkerManager.getMarker(pinKey).canAddBoxNumber());
        assertTrue(onMap(pinKey));
    }

    /** J21: the creator moves his pin (menu, then a long press on the new point); its note goes with it. */
    @Test
    public void creatorMovesHisPin() {
        logIn("nikos", "nikos123");
        String pinKey = newUnknownPin(new LatLng(37.9751, 23.7301));
        DialogFragment info = info(pinKey);
        // A note is added to the pin first, so the test can check below that the note follows the
        // move.
        tap(newNote(tab(info, 2), "ΦΡΕΑΤΙΟ ΧΩΡΙΣ ΣΗΜΑΝΣΗ"), R.id.save_pindata);
        assertTrue(menuItem(info, R.id.action_move_pin).isVisible());
        ((Toolbar) info.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_move_pin, 0);
        idle();
        assertEquals(main.getString(R.string.pin_move_prompt), ShadowToast.getTextOfLatestToast());
        LatLng to = new LatLng(37.9753, 23.7305);
        // The next long press gives the new point, instead of opening a new pin form.
        MainActivity.getGoogleMap().getListener(GoogleMap.OnMapLongClickListener.class).onMapLongClick(to);
        // A move marks the old pin as deleted, with record_status D; the wait lasts until that row
        // appears.
        waitFor(() -> count(ElementContract.PinColumns.contentUri, "pin_pk=? AND record_status=?", pinKey, "D") == 1);
        String movedKey;
        try (Cursor moved = main.getContentResolver().query(ElementContract.PinColumns.contentUri, null,
                "pending_remote_operation=? AND type=? AND pin_pk<>?", new String[]{"C", "UNKNOWN_ELEMENT", pinKey}, null)) {
            assertEquals(1, moved.getCount());
            moved.moveToFirst();
            assertEquals(to.latitude, moved.getDouble(moved.getColumnIndex("lat")), 1e-9);
            movedKey = moved.getString(moved.getColumnIndex("pin_pk"));
        }
        assertEquals(to, MarkerManager.getMarker(movedKey).getPosition());
        assertTrue(onMap(movedKey));
        assertFalse(onMap(pinKey));
        ListView notes = tab(info(movedKey), 2).findViewById(R.id.notes_listview);
        // The moved pin's notes tab lists the one note that was added before the move.
        assertEquals(1, notes.getAdapter().getCount());

        // given its box number later, the moved pin keeps the point where it was first placed
        tab(info(movedKey), 0).findViewById(R.id.add_box_number).performClick();
        idle();
        PinDataFragment pinData = (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("pinAddBox");
        chooseCabinet(pinData, "K101");
        tap(pinData, R.id.pin_box_card);
        choose("01");
        tap(pinData, R.id.save_pindata);
        try (Cursor boxed = main.getContentResolver().query(ElementContract.PinColumns.contentUri, null,
                "pin_pk=?", new String[]{movedKey}, null)) {
            boxed.moveToFirst();
            // init_lat stays at the first point, 37.9751, and not the moved point 37.9753.
            assertEquals(37.9751, boxed.getDouble(boxed.getColumnIndex("init_lat")), 1e-9);
        }
    }

    /** J19: the cabinet list narrowed below the cabinet chosen before, then accepted, takes its first row. */
    @Test
    public void narrowedCabinetListTakesItsFirstRow() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(NEAR_K102);
        tap(pinData, R.id.pin_type_card);
        choose("BOX");
        chooseCabinet(pinData, "K101");
        tap(pinData, R.id.pin_cab_card);
        Dialog cabinets = ShadowDialog.getLatestDialog();
        // Narrowing the radius removes the cabinet chosen before, K101, from the list.
        cabinets.findViewById(R.id.btn_decrease_radius).performClick();
        // Accept is pressed without tapping a row, so the form takes the narrowed list's first
        // row, which is expected to show K102.
        cabinets.findViewById(R.id.choose_button_accept).performClick();
        idle();
        assertTrue(MapTestSupport.text(pinData.getView(), R.id.pin_cab_code).contains("K102"));
        back(pinData);
    }

    /** J21: the creator deletes his pin after confirming. */
    @Test
    public void creatorDeletesHisPin() {
        logIn("nikos", "nikos123");
        String pinKey = newUnknownPin(new LatLng(37.9749, 23.7297));
        DialogFragment info = info(pinKey);
        assertTrue(menuItem(info, R.id.action_delete_pin).isVisible());
        ((Toolbar) info.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete_pin, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Deleting keeps the row: record_status becomes D and the pending operation becomes U,
        // while the marker is removed.
        assertEquals(1, count(ElementContract.PinColumns.contentUri, "pin_pk=? AND record_status=? AND pending_remote_operation=?",
                pinKey, "D", "U"));
        assertNull(MarkerManager.getMarker(pinKey));
        assertFalse(onMap(pinKey));
    }

    /** J21: another user's pin (nikos's unknown box, seen by admin) offers neither move nor delete. */
    @Test
    public void anotherUsersPinCanBeNeitherMovedNorDeleted() {
        logIn("admin", "admin123");
        // PIN.11.9 is a seeded pin made by nikos and opened here as admin.
        DialogFragment info = info("PIN.11.9");
        assertFalse(menuItem(info, R.id.action_move_pin).isVisible());
        assertFalse(menuItem(info, R.id.action_delete_pin).isVisible());
    }

    /** J22: a note with a photo added to a cable joint from the notes tab of its info dialog. */
    @Test
    public void noteWithAPhotoOnAJoint() throws Exception {
        logIn("nikos", "nikos123");
        PinDataFragment joint = longPress(new LatLng(37.9768, 23.7371));
        tap(joint, R.id.pin_type_card);
        choose("ΟΠΤΙΚΟΥ");
        tap(joint, R.id.save_pindata);
        String jointKey;
        // The new joint is found as the row pending creation, since its key is not known before
        // saving.
        try (Cursor cursor = main.getContentResolver().query(ElementContract.CableJointColumns.contentUri, null,
                "pending_remote_operation=?", new String[]{"C"}, null)) {
            cursor.moveToFirst();
            jointKey = cursor.getString(cursor.getColumnIndex("_key"));
        }
        // For a joint, the notes are on tab index 1, while the pins above use index 2.
        View notesTab = tab(info(jointKey), 1);
        PinDataFragment pinData = newNote(notesTab, "ΝΕΡΑ ΣΤΟ ΦΡΕΑΤΙΟ");
        takePhoto(pinData);
        String photoKey = pinData.getPhotos().get(0).getKey();
        tap(pinData, R.id.save_pindata);

        String noteKey = NetworkDataCache.getNotesForElement(jointKey).get(0).getNoteKey();
        // The link from the element to the note uses the key jointKey:noteKey.
        assertEquals(1, count(ElementContract.ElementHasNoteColumns.contentUri, "ehn_pk=?", jointKey + ":" + noteKey));
        assertEquals(1, count(ElementContract.NoteColumns.contentUri, "note_pk=? AND note_text=?", noteKey, "ΝΕΡΑ ΣΤΟ ΦΡΕΑΤΙΟ"));
        assertEquals(1, count(ElementContract.NoteHasPhotoColumns.contentUri, "nhp_pk=?", noteKey + ":" + photoKey));
        ListView notes = notesTab.findViewById(R.id.notes_listview);
        // The tab's list already shows the new note after the save, without being opened again.
        assertEquals(1, notes.getAdapter().getCount());
    }

    /** J23: a note opened from the notes tab shows its photos; a tapped one opens full screen at it. */
    @Test
    public void viewerOpensAtTheTappedPhoto() throws Exception {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(new LatLng(37.9738, 23.7318));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        // Two photos are taken, so the strip holds two thumbnails in a known order.
        takePhoto(pinData);
        takePhoto(pinData);
        List<Photo> photos = pinData.getPhotos();
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);
        ListView notes = tab(info("MN." + pinKey), 1).findViewById(R.id.notes_listview);
        // Tapping the note row opens the note in a form tagged noteView.
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.note_layout).performClick();
        idle();
        PinDataFragment note = (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("noteView");
        LinearLayout thumbnails = note.getView().findViewById(R.id.photo_list);
        assertEquals(2, thumbnails.getChildCount());
        assertEquals(2, note.getPhotos().size());

        // the strip shows the newest first: its second thumbnail is the first photo taken
        thumbnails.getChildAt(1).performClick();
        idle();
        ViewPager pager = MapTestSupport.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(photos.get(0).getKey(), thumbnails.getChildAt(1).getTag());
    }

    /** J23: a note no longer in the cache opens in view mode without photos. */
    @Test
    public void noteMissingFromTheCacheOpensInViewMode() {
        logIn("nikos", "nikos123");
        // The fragment is built directly with a note key that is not in the cache, in noteView
        // mode.
        PinDataFragment note = new PinDataFragment(null, "NOTE.11.999", "noteView", main);
        note.show(main.getSupportFragmentManager(), "noteView");
        idle();
        // With no cached note to show, the photos card is hidden.
        assertEquals(View.GONE, note.getView().findViewById(R.id.pin_photos_card).getVisibility());
    }

    /** S2: the author of a note edits it from its view. */
    @Test
    public void authorEditsHisNoteFromItsView() {
        logIn("nikos", "nikos123");
        PinDataFragment pinData = longPress(new LatLng(37.9736, 23.7315));
        tap(pinData, R.id.pin_type_card);
        choose("ΣΗΜΕΙΩΣΗ");
        ((EditText) pinData.getView().findViewById(R.id.note_input_text)).setText("ΠΡΩΤΟ");
        String pinKey = pinData.getHostPin().getKey();
        tap(pinData, R.id.save_pindata);
        ListView notes = tab(info("MN." + pinKey), 1).findViewById(R.id.notes_listview);
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.note_layout).performClick();
        idle();
        PinDataFragment note = (PinDataFragment) main.getSupportFragmentManager().findFragmentByTag("noteView");
        // The edit button is visible because nikos is the note's author.
        assertEquals(View.VISIBLE, note.getView().findViewById(R.id.edit_note_btn_layout).getVisibility());
        // Edit switches the view into an editable form, so the text can be changed and saved.
        tap(note, R.id.edit_note_btn_layout);
        ((EditText) note.getView().findViewById(R.id.note_input_text)).setText("ΔΕΥΤΕΡΟ");
        tap(note, R.id.save_pindata);

        // The note key is taken from the cache's notes for the pin.
        String noteKey = NetworkDataCache.getNotesForPin(pinKey).get(0).getNoteKey();
        assertEquals(1, count(ElementContract.NoteColumns.contentUri, "note_pk=? AND note_text=?", noteKey, "ΔΕΥΤΕΡΟ"));
        // The new text is checked both in the database row and in the cached note.
        assertEquals("ΔΕΥΤΕΡΟ", NetworkDataCache.getNote(noteKey).getText());
    }
}
