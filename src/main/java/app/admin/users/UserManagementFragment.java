/*
 * Shows a full-screen admin dialog that fetches a list of users from the server, lets the admin
 * pick one to see that user's details, and then fetches and lists the devices registered to that
 * user. onCreateView binds the views, reads the admin token from preferences and the admin PIN
 * from the fragment arguments, and starts the user list request; both requests send that token and
 * PIN. A tap on a list row stores the chosen user in selectedUser, fills the detail panel and
 * makes it visible, and only then requests that user's devices, whose URL is built from
 * selectedUser. The toolbar's up button closes the detail panel first and closes the dialog only
 * when the panel is hidden, while the download menu item is handed to the ActionListener set
 * through setCallback.
 */
package app.admin.users;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.map.marker.Logger;
import app.field.model.AppUser;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.UserListAdapter;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.network.ApiRequest;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;
import com.calveno.apps.myfield_cosmote.network.ApiCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends DialogFragment, it installs its own toolbar as the host activity's support
 * action bar, so the up arrow and menu items arrive through onCreateOptionsMenu and
 * onOptionsItemSelected.
 */
public class UserManagementFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = UserManagementFragment.class.getSimpleName();

    /**
     * Receives actions that the dialog hands back to its host as an integer id plus optional data;
     * here only the pin-list download item raises one, with id 200 and null data.
     */
    public interface ActionListener { void onAction(int actionId, Object data); }

    /**
     * Set to the host activity in onCreateView and used for preferences, toasts, string resources
     * and request queueing; it is null if no activity is attached when the view is created.
     */
    Context context;
    View rootView;
    Toolbar toolbar;

    ListView usersListView;
    LinearLayout userDataLayout;

    TextView fullNameText, baseOpUnitText, statusText, writeText,
            usernameText, passwordText, techDeptText, emailText,
            vpnText, termsStatusText, elementCountText, noteCountText;
    Switch statusSwitch, writeStatusSwitch;
    ImageButton viewPasswordButton;
    LinearLayout devicesLayout;

    /**
     * Credentials sent with both requests: the token comes from AppPreferences and the PIN from
     * the infoAdminPin argument, and either stays null when its source is missing.
     */
    String adminToken, adminPin;

    /**
     * Tracks whether passwordText shows the real password or the masked placeholder; it is reset
     * to false each time a user is selected.
     */
    boolean passwordVisible;
    /**
     * The user last tapped in the list; the password toggle reads it, and loadUserDevices uses it
     * to build the device URL.
     */
    AppUser selectedUser;

    public ActionListener callback;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items the host already added before inflating the admin download menu, so
        // only this dialog's items show while it is open.
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) activity.getMenuInflater().inflate(R.menu.menu_admin_download, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dialog_manage_users, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.user_management_title));
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        // The cast assumes the host is an AppCompatActivity; installing the toolbar as its support
        // action bar is what routes the up arrow and menu clicks to this fragment.
        context =  activity;
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The back arrow is tinted white so it shows against the toolbar.
                Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
                upArrow.setTint(getResources().getColor(R.color.white));
                actionBar.setHomeAsUpIndicator(upArrow);
            }
            // The options menu is requested only when an activity is present, because
            // onCreateOptionsMenu inflates through that activity.
            setHasOptionsMenu(true);
        }

        CardView userDevicesCard = rootView.findViewById(R.id.user_devices_card);
        fullNameText = rootView.findViewById(R.id.user_fullname);
        baseOpUnitText = rootView.findViewById(R.id.user_base_op_unit);
        statusText = rootView.findViewById(R.id.user_status);
        statusSwitch = rootView.findViewById(R.id.user_status_switch);
        writeText = rootView.findViewById(R.id.user_write);
        writeStatusSwitch = rootView.findViewById(R.id.user_write_status_switch);
        usernameText = rootView.findViewById(R.id.user_username);
        passwordText = rootView.findViewById(R.id.user_password);
        viewPasswordButton = rootView.findViewById(R.id.user_view_password);
        techDeptText = rootView.findViewById(R.id.user_techdept);
        emailText = rootView.findViewById(R.id.user_email);
        vpnText = rootView.findViewById(R.id.user_vpn);
        termsStatusText = rootView.findViewById(R.id.user_terms_status);
        elementCountText = rootView.findViewById(R.id.user_element_count);
        noteCountText = rootView.findViewById(R.id.user_note_count);
        devicesLayout = rootView.findViewById(R.id.list_devices);
        // Switches between the masked placeholder and the selected user's stored password and
        // swaps the eye icon to match; selectedUser is set before the detail panel that holds this
        // button becomes visible.
        viewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordVisible) {
                    passwordText.setText("******");
                    viewPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_black_24dp));
                    passwordVisible = false;
                } else {
                    passwordText.setText(selectedUser.getPassword());
                    viewPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility_off_black_24dp));
                    passwordVisible = true;
                }
            }
        });
        // The token is read only when a context exists; otherwise it stays null and the requests
        // go out with a null token.
        if (context != null) {
            adminToken = AppPreferences.getUserToken(context);
        }
        Bundle args = getArguments();
        // The PIN is optional in the arguments; a bundle without infoAdminPin leaves adminPin
        // null.
        if (args != null && args.containsKey("infoAdminPin")) {
            adminPin = args.getString("infoAdminPin");
        }
        usersListView = rootView.findViewById(R.id.users_listview);
        userDataLayout = rootView.findViewById(R.id.user_data_layout);
        // The detail panel starts hidden, so the list is the first screen until a row is tapped.
        userDataLayout.setVisibility(View.GONE);
        usersListView.setVerticalScrollBarEnabled(false);
        // Starts the asynchronous user list fetch; the list stays empty until the response
        // arrives.
        loadUsers();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Inside the dialog, up acts as back: when details are shown it returns to the
                // list and restores the list title; otherwise it closes the dialog.
                if (userDataLayout.getVisibility() == View.VISIBLE) {
                    userDataLayout.setVisibility(View.GONE);
                    toolbar.setTitle(getResources().getString(R.string.user_management_title));
                } else {
                    dismiss();
                }
                break;
            case R.id.action_download_pinlist:
                // Forwards the download request to the host with action id 200 and no data; the
                // dialog does nothing else for this item.
                callback.onAction(200, null);
                break;
        }
        // Returns true for every item, including ids not matched above, which marks each event as
        // consumed.
        return true;
    }

    private void loadUsers() {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                if (tag.equals("getUsersListTag")) {
                    ArrayList<AppUser> userList = new ArrayList<>();
                    try {
                        // The response is read as an array of three arrays: users at index 0,
                        // per-user pin counts at index 1 and per-user note counts at index 2. A
                        // missing or non-array element throws JSONException.
                        JSONArray users = response.getJSONArray(0);
                        JSONArray pinCountData = response.getJSONArray(1);
                        JSONArray noteCountData = response.getJSONArray(2);
                        // Counts are keyed by created_user_id so each user is matched with one
                        // lookup, and a repeated id keeps the last count. For example, pin entries
                        // {created_user_id 7, user_pins 3} followed by {7, 5} leave user 7 mapped
                        // to 5.
                        HashMap<Integer, Integer> pinCounts = new HashMap<>();
                        HashMap<Integer, Integer> noteCounts = new HashMap<>();
                        for (int j = 0; j < pinCountData.length(); j++) {
                            JSONObject pinCount = pinCountData.getJSONObject(j);
                            int userId = pinCount.getInt("created_user_id");
                            int counter = pinCount.getInt("user_pins");
                            pinCounts.put(userId, counter);
                        }
                        for (int j = 0; j < noteCountData.length(); j++) {
                            JSONObject noteCount = noteCountData.getJSONObject(j);
                            int userId = noteCount.getInt("created_user_id");
                            int counter = noteCount.getInt("user_notes");
                            noteCounts.put(userId, counter);
                        }
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.getJSONObject(i);
                            AppUser userObj = new AppUser(user);
                            // Users missing from a count array keep the count AppUser gave them;
                            // only ids present in the map overwrite it.
                            if (pinCounts.containsKey(userObj.getUserId())) userObj.setPinCount(pinCounts.get(userObj.getUserId()));
                            if (noteCounts.containsKey(userObj.getUserId())) userObj.setNoteCount(noteCounts.get(userObj.getUserId()));
                            userList.add(userObj);
                        }
                        // A new adapter and click listener are built on each successful response
                        // and replace any earlier ones.
                        UserListAdapter adapter = new UserListAdapter(context, R.layout.item_user, userList);
                        usersListView.setAdapter(adapter);
                        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The item comes from the adapter captured when the response
                                // arrived, so the position indexes into the userList built above.
                                selectedUser = (AppUser) adapter.getItem(position);
                                fullNameText.setText(selectedUser.getFullName());
                                baseOpUnitText.setText(selectedUser.getBaseOpUnit());
                                statusText.setText(selectedUser.getStatus());
                                // The switches mirror the user's flags but are disabled, so the
                                // panel cannot change them.
                                statusSwitch.setChecked(selectedUser.isStatusEnabled()); statusSwitch.setEnabled(false);
                                writeText.setText(selectedUser.getWriteStatus());
                                writeStatusSwitch.setChecked(selectedUser.isWriteEnabled()); writeStatusSwitch.setEnabled(false);
                                usernameText.setText(selectedUser.getUsername());
                                // Each selection masks the password again and resets the toggle
                                // state, so a password revealed for the previous user does not
                                // carry over.
                                passwordText.setText("******"); passwordVisible = false;
                                techDeptText.setText(selectedUser.getTechDept());
                                emailText.setText(selectedUser.getEmail());
                                vpnText.setText(selectedUser.getVpn());
                                termsStatusText.setText(selectedUser.getTermsStatus());
                                elementCountText.setText(selectedUser.getElementCount());
                                noteCountText.setText(selectedUser.getNoteCount());
                                // The title changes to a fixed user-details heading, and the up
                                // button restores the list title.
                                toolbar.setTitle("ΠΛΗΡΟΦΟΡΙΕΣ ΧΡΗΣΤΗ");
                                userDataLayout.setVisibility(View.VISIBLE);
                                // Devices are fetched after selectedUser is set, because the
                                // request URL uses its user id.
                                loadUserDevices();
                            }
                        });

                    } catch (JSONException e) {
                        // Any parse error abandons the whole list: users parsed before the failure
                        // are not shown because the adapter is never set.
                        Logger.log(TAG, "cc- could not read user list response->" + e.getMessage());
                    }

                } else {
                    // Responses that carry any other tag are only logged.
                    Logger.log(TAG, "cc- nah.. ");
                }
            }

            @Override
            public void onError(VolleyError error, String tag) {
                // On a network or server failure a toast is shown and the list stays as it was.
                Toast.makeText(context, "Σφάλμα κατά την ανάκτηση της λίστας χρηστών..", Toast.LENGTH_SHORT).show();
                Logger.log(TAG, "cc- " + error.toString());
            }
        };
        // A GET on server_url plus "users" with no body; the tag is passed so the callback can
        // match the response, and -1 is passed through to ApiRequest as given.
        ApiRequest usersRequest = new ApiRequest(context, Request.Method.GET,
                context.getString(R.string.server_url) + "users", null,
                "getUsersListTag", -1, adminToken, adminPin, callback);
        // The built request is queued on the shared SecureRequestQueue instance.
        SecureRequestQueue.getInstance(context).addToRequestQueue(usersRequest.getRequest(), context);
    }

    private void loadUserDevices() {
        Logger.log(TAG, "cc- getUserDevices");
        // drop the devices shown for a previously selected user
        devicesLayout.removeAllViews();
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                Logger.log(TAG, "cc- response->" + tag);
                if (tag.equals("getUserDevTag")) {
                    // Each element of the response is one device, and the device count is both
                    // shown in a toast and logged.
                    Toast.makeText(context, "found " + response.length() + " devices", Toast.LENGTH_SHORT).show();
                    Logger.log(TAG, "cc- found " + response.length() + " devices");
                    for (int i=0; i<response.length(); i++) {
                        try {
                            JSONObject device = response.getJSONObject(i);
                            // Each device row is inflated without a parent and appended to
                            // devicesLayout in the order of the response.
                            View deviceView = getLayoutInflater().inflate(R.layout.item_device, null);
                            TextView modelText = deviceView.findViewById(R.id.user_dev_model);
                            TextView brandText = deviceView.findViewById(R.id.user_dev_brand);
                            String model = device.getString("model");
                            String brand = device.getString("brand");
                            modelText.setText(model);
                            brandText.setText(brand);
                            devicesLayout.addView(deviceView);

                        } catch (JSONException e) {
                            // A malformed device entry is skipped and the loop moves on to the
                            // next one, so one bad entry does not hide the others.
                            Logger.log(TAG, "cc- error reading device data");
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError error, String tag) {
                // The toast shows the error's text as it is, with no retry.
                Toast.makeText(context, "error->" + error, Toast.LENGTH_SHORT).show();
                Logger.log(TAG, "cc- error->" + error);
            }
        };
        // The URL is server_url plus "userdevicelist/" plus the selected user's id, so user id 42
        // gives a path ending in userdevicelist/42.
        String url = context.getString(R.string.server_url) + "userdevicelist/" + selectedUser.getUserId();
        ApiRequest userDevRequest = new ApiRequest(context, Request.Method.GET,
                url, null, "getUserDevTag", -1, adminToken, adminPin, callback);
        SecureRequestQueue.getInstance(context).addToRequestQueue(userDevRequest.getRequest(), context);
    }

    /**
     * The host sets the listener here, and onOptionsItemSelected calls it directly when the
     * download item is chosen, so it must be set before that item is used.
     */
    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }
}
