package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.failRequests;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.loginToMap;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.server;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.sync;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import app.field.model.MapPin2;
import app.field.model.Note;
import app.field.model.Photo;
import app.map.marker.Logger;

/** Issue 4: sync both ways (J4), token refresh (J5), switching department (J6), and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** The row of the stand-in's list at path whose field is value, or null. */
    static JSONObject serverRow(String path, String field, String value) {
        // Every read uses nikos's token. The first matching row is returned, and value must not be
        // null.
        JSONArray rows = server("GET", path, AppTestSupport.token("nikos", "nikos123"), null);
        for (int i = 0; i < rows.length(); i++) {
            if (value.equals(rows.optJSONObject(i).optString(field))) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }

    static boolean onServer(String path, String field, String value) {
        return serverRow(path, field, value) != null;
    }

    /** The value of column of the local row whose key column is key, or null. */
    static String column(Context ctx, Uri table, String keyColumn, String key, String column) {
        // The key is bound as an argument. Only the first matching row is read.
        try (Cursor c = ctx.getContentResolver().query(table, null, keyColumn + "=?", new String[] {key}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** A pin made on the device at the given point, as the pin screens save it. */
    static MapPin2 newPin(MainActivity main, double lat, double lon) {
        MapPin2 pin = new MapPin2(new LatLng(lat, lon), null, main, 0, null);
        // The save must report 1, otherwise the pin was not stored.
        assertEquals(1, pin.saveToDatabase(main, true));
        return pin;
    }

    /** J4 (and S9): a pin with a note and photo made on the device reach the stand-in, a joint added there reaches the map. */
    @Test
    public void syncSendsLocalRowsAndBringsOthers() throws Exception {
        MainActivity main = loginToMap("nikos", "nikos123");
        MapPin2 pin = newPin(main, 37.9790, 23.7350);
        Note note = new Note(main, "ΝΕΑ ΣΗΜΕΙΩΣΗ");
        note.saveToDb(main);
        SyncDataHelper.insertLocalRecord("PIN_HAS_NOTE", pin.getKey(), note.getNoteKey(), main, "A", "C");
        // The millisecond suffix keeps the file name unique across runs. The file is written to
        // the storage folder, where the Photo is created from.
        String fileName = "MF_1_" + System.currentTimeMillis() + ".jpg";
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(Logger.getStorageDir(), fileName));
        Photo photo = new Photo(fileName, main);
        photo.saveToDb(main);
        SyncDataHelper.insertLocalRecord("NOTEHASPHOTO", note.getNoteKey(), photo.getKey(), main, "A", "C");
        // The joint exists only on the server, so only the sync's download can bring it to the
        // map.
        String joint = "CJ.11.T" + System.currentTimeMillis();
        server("POST", "cablejoints", AppTestSupport.token("nikos", "nikos123"), "[{\"_key\":\"" + joint
                + "\",\"type\":\"ΧΑΛΚΟΣ\",\"lat\":37.9712,\"lon\":23.7452,\"created_user_id\":1,\"created_datetime\":1714636800000}]");

        String lastSync = AppPreferences.getLastSync(main);
        // Waiting one second lets the last-sync value stored by this round differ from the
        // previous one.
        Thread.sleep(1000);

        sync(main);

        assertNotEquals(lastSync, AppPreferences.getLastSync(main));
        assertTrue(onServer("pins", "pin_pk", pin.getKey()));
        assertTrue(onServer("notes", "note_pk", note.getNoteKey()));
        // A link row's key is the pin key and the note key joined by ":".
        assertTrue(onServer("pinhasnotes", "phn_pk", pin.getKey() + ":" + note.getNoteKey()));
        // The file upload finishes after the sync, so the test waits for the local status before
        // checking the server.
        waitFor(() -> "OK".equals(column(main, ElementContract.PhotoColumns.contentUri, "photo_pk", photo.getKey(), "file_upload_status")));
        assertEquals("OK", serverRow("photos", "photo_pk", photo.getKey()).optString("file_upload_status"));
        assertNotNull(NetworkDataCache.getElement(joint));
        assertTrue(AppTestSupport.onMap(joint));
    }

    /**
     * J4: a user the server refuses on /user (401/403), here with a pin form open, is marked disabled
     * and sent back to the login, where he can log in again.
     */
    @Test
    public void refusedUserIsMarkedDisabledAndSentToLogin() {
        MainActivity main = loginToMap("nikos", "nikos123");
        // a long press opens a pin form, which keeps the map data loaded
        MainActivity.getGoogleMap().getListener(GoogleMap.OnMapLongClickListener.class).onMapLongClick(new LatLng(37.9741, 23.7322));
        // The token is replaced but stays fresh for an hour. The sync therefore does not renew it,
        // and the server refuses it.
        AppPreferences.saveToken(main, "revoked", 3600);

        sync(main);
        waitFor(main::isFinishing);

        assertFalse(AppPreferences.isUserActive(main));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logging in again must clear the disabled mark and load the map data.
        loginToMap("nikos", "nikos123");
        assertTrue(AppTestSupport.onMap("OMN.K101"));
    }

    /** J5: a token older than 30 minutes is renewed by the sync, and the stand-in takes the new one. */
    @Test
    public void staleTokenIsRenewed() {
        MainActivity main = loginToMap("nikos", "nikos123");
        String old = AppPreferences.getUserToken(main);
        // The token start is set 31 minutes back, one minute past the 30-minute limit.
        AppTestSupport.prefs().edit().putString("appUserTokenStart", Logger.getDateString("m", -31)).commit();

        sync(main);
        waitFor(() -> !AppPreferences.getUserToken(main).equals(old));

        assertFalse(AppPreferences.isTokenStale(main));
        // The server answers the new token with nikos's own user row.
        assertEquals("nikos", server("GET", "user", AppPreferences.getUserToken(main), null).optJSONObject(0).optString("user_name"));
    }

    /** J6: from the map maria switches to another department (found by search); its elements replace the others. */
    @Test
    public void switchingDepartmentReloadsItsElements() {
        MainActivity main = loginToMap("maria", "maria123", "ΑΘΗΝ");
        assertTrue(AppTestSupport.onMap("OMN.K101"));

        AppTestSupport.menu(main, R.id.action_tech_dept);
        AppTestSupport.pickTechDepartment("ΚΗΦ");
        waitFor(() -> AppTestSupport.onMap("KIF.K101"));

        // The switch stores the new department's id and name, replacing the ones chosen at login.
        assertEquals(13, AppPreferences.getOpUnitId(main));
        assertEquals("Τ.Τ.Λ.Π. ΚΗΦΙΣΙΑΣ", MapTestSupport.text(((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0), R.id.drawer_op_unit));
        assertFalse(AppTestSupport.onMap("OMN.K101"));
        assertTrue(StartTest.cabinets(main).stream().allMatch(k -> k.startsWith("KIF.")));
    }

    /** S2, S3, S7: rows sent in a round are marked sent, so that no later round sends them again. */
    @Test
    public void sentRowsAreMarkedSent() throws Exception {
        MainActivity main = loginToMap("nikos", "nikos123");
        MapPin2 pin = newPin(main, 37.9795, 23.7355);
        Note note = new Note(main, "ΠΡΩΤΗ");
        note.saveToDb(main);
        String joint = "CJ_1_" + System.currentTimeMillis();
        // The joint is written as a local row pending creation, as if it had been made on the
        // device.
        SyncDataHelper.bulkInsertJson(main, new JSONArray("[{\"_key\":\"" + joint + "\",\"type\":\"ΟΠΤΙΚΗ ΙΝΑ\",\"depth\":1.0,"
                + "\"lat\":37.9796,\"lon\":23.7356,\"created_user_id\":1,\"created_datetime\":" + System.currentTimeMillis()
                + ",\"sync_status\":\"PE\",\"pending_remote_operation\":\"C\",\"record_status\":\"A\",\"op_unit_id\":11}]"), "CABLE_JOINT");
        // a download would replace these rows with the server's copies: after the first request to
        // each list (the round's POST), its requests fail
        Set<String> asked = new HashSet<>();
        // The regex matches list paths only. add() returns false for a path already seen, so the
        // first request to each list, the POST, passes and every later one fails.
        failRequests(path -> path.matches(".*/(pins|notes|cablejoints)") && !asked.add(path));
        try {
            sync(main);
            // After the first round the joint is marked sent. The second round must therefore not
            // post it again.
            assertEquals("OK", column(main, ElementContract.CableJointColumns.contentUri, "_key", joint, "sync_status"));
            // Saving with false records an update of an existing pin, which the second round
            // sends.
            pin.saveToDatabase(main, false);
            SyncDataHelper.updateNoteText(main, note.getNoteKey(), "ΔΕΥΤΕΡΗ");
            sync(main);
        } finally {
            failRequests(null);
        }

        assertEquals("OK", column(main, ElementContract.PinColumns.contentUri, "pin_pk", pin.getKey(), "sync_status"));
        assertEquals("OK", column(main, ElementContract.NoteColumns.contentUri, "note_pk", note.getNoteKey(), "sync_status"));
        assertTrue(onServer("cablejoints", "_key", joint) && onServer("notes", "note_text", "ΔΕΥΤΕΡΗ"));
    }

    /** A note made while the round's POST of notes is in flight stays pending, and the next round sends it. */
    @Test
    public void noteMadeDuringItsPostIsSentNext() {
        MainActivity main = loginToMap("nikos", "nikos123");
        new Note(main, "ΠΡΙΝ ΤΗΝ ΑΠΟΣΤΟΛΗ").saveToDb(main);
        // An array lets the lambda assign the note it creates.
        Note[] late = new Note[1];
        // no request fails: the first request to the notes list, the POST, only makes the new note
        failRequests(path -> {
            if (late[0] == null && path.endsWith("/notes")) {
                late[0] = new Note(main, "ΚΑΤΑ ΤΗΝ ΑΠΟΣΤΟΛΗ");
                late[0].saveToDb(main);
            }
            return false;
        });
        try {
            sync(main);
        } finally {
            failRequests(null);
        }
        // The note saved during the POST was not in it, so it must stay pending instead of being
        // marked sent.
        assertEquals("PE", column(main, ElementContract.NoteColumns.contentUri, "note_pk", late[0].getNoteKey(), "sync_status"));

        sync(main);

        assertTrue(onServer("notes", "note_pk", late[0].getNoteKey()));
    }

    /** S4: when every download fails the round ends (the loading indicator goes) instead of starting again and again. */
    @Test
    public void failedDownloadsEndTheRound() {
        MainActivity main = loginToMap("nikos", "nikos123");
        // User and token requests still succeed, so only the downloads fail and the session stays
        // valid.
        failRequests(path -> !path.endsWith("/user") && !path.endsWith("/refreshtoken"));
        try {
            sync(main);
        } finally {
            failRequests(null);
        }
    }

    /** S8: at the next login a PUT that fails no longer throws away the new rows not sent yet. */
    @Test
    public void failedUpdateAtLoginKeepsTheNewRows() {
        MainActivity main = loginToMap("nikos", "nikos123");
        MapPin2 pin = newPin(main, 37.9798, 23.7358);
        sync(main);
        // The pin is already on the server, so this change makes a PUT at the next login.
        pin.saveToDatabase(main, false);
        Note note = new Note(main, "ΠΡΙΝ ΤΗ ΣΥΝΔΕΣΗ");
        note.saveToDb(main);
        // "/pins/" matches only single-pin paths, so only that PUT fails.
        failRequests(path -> path.contains("/pins/"));
        try {
            loginToMap("nikos", "nikos123");
        } finally {
            failRequests(null);
        }

        // The note created before the login must still be sent despite the failed PUT.
        assertTrue(onServer("notes", "note_pk", note.getNoteKey()));
    }

    /** S1: a row the app cannot read is left out; the other rows of its table still arrive. */
    @Test
    public void unreadableRowIsLeftOutAlone() {
        MainActivity main = loginToMap("nikos", "nikos123");
        String key = "NOTE.11.1:TAG.T" + System.currentTimeMillis();
        // The second row lacks created_user_id and is the unreadable one. The first row must still
        // be stored.
        server("POST", "notehastags", AppTestSupport.token("nikos", "nikos123"), "[{\"_key\":\"" + key
                + "\",\"note_pk\":\"NOTE.11.1\",\"tag_key\":\"TAG.2\",\"created_user_id\":1},"
                + "{\"_key\":\"" + key + ".NO_USER\",\"note_pk\":\"NOTE.11.1\",\"tag_key\":\"TAG.3\"}]");

        sync(main);

        assertEquals("TAG.2", column(main, ElementContract.NoteHasTagColumns.contentUri, "_key", key, "tag_key"));
    }
}
