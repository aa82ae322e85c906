package com.calveno.apps.myfield_cosmote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.RuntimeEnvironment;

import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.UpdateDbIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.field.model.MapPin;

/** Drives the app as a user would, against the server stand-in (stubs/server). */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time, including the sleeps and any service run inline.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out (is the server stand-in running? node stubs/server/server.js)");
            }
            // Idling first delivers what Volley has already posted before the condition is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
            // the host runs the services the app starts
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Only UpdateDbIntentService is run; any other started service is taken off the queue
            // and dropped.
            if (service != null && UpdateDbIntentService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(UpdateDbIntentService.class, service).create().handleIntent();
            }
            try {
                // The short sleep lets network threads progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted while the condition became true before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void typeLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in from the start and follows the app to its map screen. */
    public static MainActivity loginToMap(String user, String password) {
        return loginToMap(user, password, null);
    }

    /** As loginToMap; a user of a non-leaf unit picks the tech department found by the search text. */
    public static MainActivity loginToMap(String user, String password, String department) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // the started activities are the process's: the ones an earlier screen left are dropped
        shadowOf(login.get()).clearNextStartedActivities();
        typeLogin(login.get(), user, password);
        if (department != null) {
            pickTechDepartment(department);
        }
        // Login starts the next activity asynchronously, so its intent is awaited before the map
        // screen is built from it.
        waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idles so work the map screen posts during setup runs before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Recreates the map screen as the system does on a rotation, and returns the new one. */
    public static MainActivity rotate(MainActivity main) {
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys this instance; the resumed MainActivity is the new one to use.
        return (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).stream().filter(a -> a instanceof MainActivity).findFirst().get();
    }

    /** In the tech department picker once it shows: types the search text and accepts the first match. */
    public static void pickTechDepartment(String search) {
        // Waits for a showing dialog that holds pick_accept, so an earlier dialog is not taken for
        // the picker.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pick_accept) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.search_picker)).setText(search);
        picker.findViewById(R.id.pick_accept).performClick();
    }

    /** Whether the map shows the element or pin with this key, alone or in a cluster. */
    public static boolean onMap(String key) {
        for (Marker marker : MainActivity.getGoogleMap().getMarkers()) {
            Object tag = marker.getTag();
            // A cluster marker's tag is a list of pins, a single marker's tag the pin itself; both
            // are searched.
            for (Object pin : tag instanceof List ? (List<?>) tag : Collections.singletonList(tag)) {
                if (pin instanceof MapPin && key.equals(((MapPin) pin).getOwnKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps an item of the map screen's drawer menu. */
    public static void menu(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sync round started from the drawer menu, until the map's loading indicator goes. */
    public static void sync(MainActivity main) {
        menu(main, R.id.action_sync);
        View loading = main.findViewById(R.id.loading_indicator);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    /** The preferences file the app reads (AppPreferences keeps the first one it opened). */
    public static SharedPreferences prefs() {
        try {
            // getPrefs is private and static, so it is reached by reflection and invoked with the
            // application.
            Method getPrefs = AppPreferences.class.getDeclaredMethod("getPrefs", Context.class);
            getPrefs.setAccessible(true);
            return (SharedPreferences) getPrefs.invoke(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's answer to a request the test sends itself, as another device would. */
    public static JSONArray server(String method, String path, String token, String body) {
        Context app = RuntimeEnvironment.getApplication();
        try (InputStream cert = app.getResources().openRawResource(R.raw.myfield)) {
            // A keystore holding only the app's bundled certificate, so the test trusts the same
            // server the app does.
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(null, null);
            keys.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(cert));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keys);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            URL url = new URL(app.getString(R.string.server_url) + path);
            // NO_PROXY bypasses the selector set by failRequests, so the test's own calls still
            // reach the server.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setSSLSocketFactory(ssl.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setRequestMethod(method);
            if (token != null) {
                connection.setRequestProperty("Authorization", "JWT " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The answer must be a JSON array; an error status throws here and becomes an
            // AssertionError naming the request.
            try (InputStream in = connection.getInputStream()) {
                return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(method + " " + path + " (is the server stand-in running?)", e);
        }
    }

    /** A token of the user from the stand-in's login. */
    public static String token(String user, String password) {
        try {
            String body = new JSONArray().put(new JSONObject().put("user_name", user).put("password", password)).toString();
            // The login body is a one-element array of an object with user_name and password; the
            // token is read from the first answer element.
            return server("POST", "login", null, body).getJSONObject(0).getString("token");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's requests to the paths that match fail from now on, as without a network; null ends it. */
    public static void failRequests(Predicate<String> path) {
        // Replaces the JVM-wide default selector; it stays in force for later tests until called
        // with null.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // nothing listens on port 9 of this machine: the connection is refused
                return Collections.singletonList(path != null && path.test(uri.getPath())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            // Nothing is done on failure; the refused connection reaches the app as its own
            // network error.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
