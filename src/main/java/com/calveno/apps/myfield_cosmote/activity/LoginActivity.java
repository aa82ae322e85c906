/*
 * Logs the user in and starts the download. The name and password are posted to the server's login
 * endpoint. onSuccess stores the token and the user's details, asks for the terms when their
 * status is "P", and then goes to chooseTechDepartment. There, a non-leaf unit first picks a
 * department through the picker, whose onResult saves the choice; every path ends in
 * DataSyncManager.fetchUser. Progress broadcasts reach the receiver from onCreate until onDestroy.
 */
package com.calveno.apps.myfield_cosmote.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.TechDepartmentPicker;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.UpdateProgressReceiver;
import com.calveno.apps.myfield_cosmote.network.ApiCallback;
import com.calveno.apps.myfield_cosmote.network.ApiRequest;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: logs the user in, has the terms accepted and a tech department chosen where needed, and
 * downloads the user's data; UpdateProgressReceiver then opens MainActivity.
 */
public class LoginActivity extends BaseActivity implements ApiCallback, TechDepartmentPicker.OnResultListener {

    private UpdateProgressReceiver progressReceiver;
    /**
     * Kept as a field because onResult reads the chosen unit from it.
     */
    private TechDepartmentPicker picker;
    private EditText userNameInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userNameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(v -> login());

        progressReceiver = new UpdateProgressReceiver(this);
        // Registered here and unregistered in onDestroy, so progress broadcasts reach this screen
        // for its whole life; the action string must equal the one the broadcasts are sent with.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("com.calveno.apps.myfield_cosmote.UPDATEDBPROGRESS"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    private void login() {
        // Only the name is trimmed; the password goes as typed, so spaces in it count.
        String userName = userNameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (userName.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray body = new JSONArray();
        try {
            // The body is a JSON array that holds one object with the name and password.
            body.put(new JSONObject().put("user_name", userName).put("password", password));
        } catch (JSONException e) {
            // If the JSON can't be built, nothing is sent and no message is shown.
            return;
        }
        ApiRequest request = new ApiRequest(this, Request.Method.POST, getString(R.string.server_url) + "login",
                body, "login", -1, null, null, this);
        // The tag "login" and this activity as callback bring the answer to onSuccess or onError.
        SecureRequestQueue.getInstance(this).addToRequestQueue(request.getRequest(), this);
    }

    @Override
    public void onSuccess(JSONArray response, String tag) {
        try {
            // The user is the first object of the response. A missing or wrongly typed field ends
            // here with the failure message; by then saveToken may already have stored the token.
            JSONObject user = response.getJSONObject(0);
            AppPreferences.saveToken(this, user.getString("token"), user.getInt("exp_time"));
            AppPreferences.saveUserInfo(this, user.getInt("id"), user.getInt("op_unit_level"), user.getString("user_name"),
                    user.getInt("base_op_unit_id"), user.getInt("op_unit_id"), user.getString("first_name"),
                    user.getString("last_name"), user.getString("vpn"), user.getString("base_op_unit_name"),
                    user.getString("op_unit_name"), user.getString("status"), user.getString("company"),
                    user.getString("type"), user.getString("admin_privilege"), user.getString("read_only"),
                    user.getInt("location_record_level"), user.getString("time_zone"),
                    user.getString("terms_accepted"), user.getInt("db_version"));
        } catch (JSONException e) {
            Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // With terms status "P" the terms dialog comes first. Accept stores "A", reports it to the
        // server and goes on to the department step. Decline clears the session, and the login
        // stops there.
        if (AppPreferences.getUserTermsStatus(this).equals("P")) {
            // It can't be cancelled, so it ends only through one of its buttons.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.terms_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.terms_accept, (d, w) -> {
                        AppPreferences.setUserTermsStatus(this, "A");
                        DataSyncManager.getInstance(this).updateTermsAccepted();
                        chooseTechDepartment();
                    })
                    .setNegativeButton(R.string.terms_decline, (d, w) -> AppPreferences.clearUserSession(this))
                    .show();
        } else {
            chooseTechDepartment();
        }
    }

    @Override
    public void onError(VolleyError error, String tag) {
        Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
    }

    private void chooseTechDepartment() {
        // Only a non-leaf unit chooses a department; any other user's data are fetched at once.
        if (AppPreferences.isNonLeafOpUnit(this)) {
            picker = new TechDepartmentPicker(this);
            picker.setResultListener(this);
        } else {
            DataSyncManager.getInstance(this).fetchUser(this);
        }
    }

    /** The picker's accept: the chosen unit becomes the user's, and its data are downloaded. */
    @Override
    public void onResult(int id, Object data) {
        // picker is set, because this listener is only registered on the picker made in
        // chooseTechDepartment.
        AppPreferences.setOpUnitId(this, picker.getSelectedId());
        AppPreferences.setUserOpUnitName(this, picker.getSelectedName());
        DataSyncManager.getInstance(this).fetchUser(this);
    }
}
