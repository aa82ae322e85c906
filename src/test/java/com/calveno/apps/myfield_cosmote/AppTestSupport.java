package com.calveno.apps.myfield_cosmote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.UpdateDbIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Drives the app as a user would, against the server stand-in (stubs/server). */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out (is the server stand-in running? node stubs/server/server.js)");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // the host runs the services the app starts
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && UpdateDbIntentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(UpdateDbIntentService.class, service).create().handleIntent();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void typeLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from the start and follows the app to its map screen. */
    public static MainActivity loginToMap(String user, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        typeLogin(login.get(), user, password);
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
