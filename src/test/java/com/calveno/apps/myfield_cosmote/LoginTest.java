/*
 * Checks the login screen under Robolectric. A successful login must leave a saved token and user
 * name, cabinet rows readable through the content provider, and markers on the Google map. An
 * empty field or a wrong password must instead end in a toast with the matching string resource,
 * with no activity started.
 */
package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.AppTestSupport.typeLogin;
import static com.calveno.apps.myfield_cosmote.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.ElementContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** J1: user name and password → token and profile saved → the unit's data in SQLite → the map with them. */
    @Test
    public void loginDownloadsTheUnitAndOpensTheMap() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");

        assertTrue(AppPreferences.hasUserToken(main));
        assertEquals("nikos", AppPreferences.getUserName(main));
        // The cursor is closed by try-with-resources even when the assertion fails; a count above
        // zero shows only that some cabinet rows were written, not which ones.
        try (Cursor cabinets = main.getContentResolver().query(ElementContract.CabinColumns.contentUri, null, null, null, null)) {
            assertTrue(cabinets.getCount() > 0);
        }
        assertFalse(MainActivity.getGoogleMap().getMarkers().isEmpty());
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() {
        // setup() runs the login activity through create, start and resume, so its views exist
        // before typeLogin fills them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "nikos", "");
        // The empty-field toast is read at once, with no wait, because this refusal does not
        // depend on a reply.
        assertEquals(login.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefusedByTheServer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "nikos", "wrong");
        // The wrong password is refused in a reply that arrives later, so the test first waits for
        // any toast to appear and only then compares its text with login_failed.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
