/*
 * Tests the admin user-management screen through the map screen. Each test logs in, enters the
 * admin PIN in a dialog opened from the drawer, and then checks either the user list with a user's
 * details and devices, the refusal of a wrong PIN, the hidden menu item for a non-admin, or the
 * CSV pin list shared with other apps. Expected counts are computed by activeRowsOf from the app's
 * own downloaded tables, so the screen is compared with the synced data rather than with fixed
 * numbers. waitFor idles the main looper until the asynchronous answers arrive.
 */
package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.ElementContract;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.admin.users.UserManagementFragment;
import app.field.model.AppUser;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /** Enters the admin PIN from the drawer of the map screen. */
    private static void openUserManagement(MainActivity main, String pin) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.action_user_management, 0);
        // The drawer action shows the PIN dialog, taken here as the latest dialog; its first
        // EditText gets the PIN, and the positive button submits it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search: it returns the view itself if it is of the type, otherwise the first
     * match among its children in order, or null. The loop condition checks for ViewGroup, so a
     * plain View has no children to search.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static UserManagementFragment userManagement(MainActivity main) {
        // The fragment is looked up by tag and is null until a PIN is accepted;
        // wrongAdminPinIsRefusedByTheServer relies on that.
        return (UserManagementFragment) main.getSupportFragmentManager().findFragmentByTag("userManagement");
    }

    /** Active rows of a user in a downloaded table, as the user list shows them: what the server counts. */
    private static String activeRowsOf(MainActivity main, Uri table, int userId) {
        int count = 0;
        try (Cursor c = main.getContentResolver().query(table, null, null, null, null)) {
            while (c.moveToNext()) {
                // Only rows whose record_status is "A" and whose created_user_id matches are
                // counted, so rows with any other status are left out.
                if ("A".equals(c.getString(c.getColumnIndex("record_status"))) && c.getInt(c.getColumnIndex("created_user_id")) == userId) {
                    count++;
                }
            }
        }
        // Zero appears as "-", the way the screen shows it: no active rows gives "-", three gives
        // "3".
        return count > 0 ? String.valueOf(count) : "-";
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** J25: the right PIN → the unit's users with their counts → a user's details, password, devices. */
    @Test
    public void adminPinListsTheUnitsUsersWithDetailsAndDevices() {
        MainActivity main = AppTestSupport.loginToMap("admin", "admin123");
        openUserManagement(main, "4321");
        // The list is filled only after the server answers, so the test waits for the fragment,
        // its view and the list's adapter.
        waitFor(() -> userManagement(main) != null && userManagement(main).getView() != null
                && ((ListView) userManagement(main).getView().findViewById(R.id.users_listview)).getAdapter() != null);
        View root = userManagement(main).getView();
        ListView list = root.findViewById(R.id.users_listview);

        // unit 11 holds nikos (1) and admin (3); each row shows the user's pin count
        Uri pins = ElementContract.PinColumns.contentUri;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AppUser user = (AppUser) list.getAdapter().getItem(i);
            // A null convertView makes the adapter build a fresh row for each check.
            View row = list.getAdapter().getView(i, null, list);
            names.add(user.getUsername());
            assertEquals(activeRowsOf(main, pins, user.getUserId()), text(row, R.id.item_user_measurements_count));
            if (user.getUserId() == 1) {
                // Clicking user 1's row fills the details panel that is checked below.
                list.performItemClick(row, i, i);
            }
        }
        // The list order is not asserted, so the names are sorted before they are compared.
        Collections.sort(names);
        assertEquals(Arrays.asList("admin", "nikos"), names);

        assertEquals("ΝΙΚΟΣ ΠΑΠΑΔΟΠΟΥΛΟΣ", text(root, R.id.user_fullname));
        assertEquals(activeRowsOf(main, pins, 1), text(root, R.id.user_element_count));
        assertEquals(activeRowsOf(main, ElementContract.NoteColumns.contentUri, 1), text(root, R.id.user_note_count));
        // The password is masked until the view-password control is clicked.
        assertEquals("******", text(root, R.id.user_password));
        root.findViewById(R.id.user_view_password).performClick();
        assertEquals("nikos123", text(root, R.id.user_password));

        LinearLayout devices = root.findViewById(R.id.list_devices);
        // Device rows are added later, so the test waits for at least one.
        waitFor(() -> devices.getChildCount() > 0);
        List<String> models = new ArrayList<>();
        for (int i = 0; i < devices.getChildCount(); i++) {
            models.add(text(devices.getChildAt(i), R.id.user_dev_model));
        }
        assertTrue(models.toString(), models.contains("SM-G991B"));
    }

    @Test
    public void wrongAdminPinIsRefusedByTheServer() {
        MainActivity main = AppTestSupport.loginToMap("admin", "admin123");
        openUserManagement(main, "1111");
        // A refusal is reported only by a toast; the assertNull below then shows that no fragment
        // was added.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.admin_pin_refused), ShadowToast.getTextOfLatestToast());
        assertNull(userManagement(main));
    }

    @Test
    public void nonAdminHasNoUserManagementItem() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The item exists in the menu for every user but is hidden for a non-admin.
        assertFalse(drawer.getMenu().findItem(R.id.action_user_management).isVisible());
    }

    /** J26: the admin menu's pin list download → a CSV file handed to other apps, one row per pin. */
    @Test
    public void pinListDownloadSharesACsvWithOneRowPerPin() throws Exception {
        MainActivity main = AppTestSupport.loginToMap("admin", "admin123");
        openUserManagement(main, "4321");
        waitFor(() -> userManagement(main) != null && userManagement(main).getView() != null);
        // This is an options-menu item of the activity, not a drawer item, so it is clicked
        // through the shadow.
        shadowOf(main).clickMenuItem(R.id.action_download_pinlist);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The app starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the shared content: uri (closing the provider's stream fails under Robolectric on Java 17, so the file is read)
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calveno.apps.myfield_cosmote.files", uri.getAuthority());
        // The file is found under the app's external files directory by the last path segment of
        // the shared uri.
        String csv = new String(Files.readAllBytes(new File(main.getExternalFilesDir(null), uri.getLastPathSegment()).toPath()),
                StandardCharsets.UTF_8);
        // Lines are split on "\n" alone; the first line is the header and names the 12 columns.
        String[] lines = csv.split("\n");
        List<String> header = fields(lines[0]);
        assertEquals(12, header.size());
        Map<String, List<String>> rows = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            List<String> row = fields(lines[i]);
            assertEquals(lines[i], header.size(), row.size());
            // Rows are keyed by their first field; put returns the old row when a key repeats, so
            // a duplicate pin fails the test.
            assertNull(lines[i], rows.put(row.get(0), row));
        }
        // the active seeded box pins of unit 11 (PIN.11.9 on a box without number); not the note pin
        // PIN.11.8 nor the deleted PIN.11.7
        for (String key : new String[]{"PIN.11.1", "PIN.11.2", "PIN.11.9"}) {
            List<String> row = rows.get(key);
            // Columns are looked up by header name through indexOf, so column order is not fixed.
            // Coordinates are compared on their first five characters, as in "37.97".
            assertEquals(csv, "1", row.get(header.indexOf("ΧΡΗΣΤΗΣ")));
            assertEquals("1", row.get(header.indexOf("ΠΛΗΘΟΣ ΣΤΟΙΧΕΙΩΝ")));
            assertEquals("37.97", row.get(header.indexOf("ΓΕΩΓΡ. ΠΛΑΤΟΣ")).substring(0, 5));
            assertEquals("23.73", row.get(header.indexOf("ΓΕΩΓΡ. ΜΗΚΟΣ")).substring(0, 5));
        }
        assertEquals("ΠΑΝΕΠΙΣΤΗΜΙΟΥ 11", rows.get("PIN.11.1").get(header.indexOf("ΔΙΕΥΘΥΝΣΗ")));
        assertEquals("ΟΜΟΝΟΙΑ", rows.get("PIN.11.2").get(header.indexOf("ΑΣΤΙΚΟ ΚΕΝΤΡΟ")));
        assertFalse(rows.containsKey("PIN.11.8"));
        assertFalse(rows.containsKey("PIN.11.7"));
    }

    /** The fields of one line of quoted, comma-separated values. */
    private static List<String> fields(String line) {
        // The whole line must be quoted fields separated by commas, with a quote written twice
        // inside a field. Each field is then extracted with its doubled quotes undone: "a""b","c"
        // gives a"b and c.
        assertTrue(line, line.matches("\"([^\"]|\"\")*\"(,\"([^\"]|\"\")*\")*"));
        List<String> fields = new ArrayList<>();
        Matcher m = Pattern.compile("\"((?:[^\"]|\"\")*)\"").matcher(line);
        while (m.find()) {
            fields.add(m.group(1).replace("\"\"", "\""));
        }
        return fields;
    }
}
