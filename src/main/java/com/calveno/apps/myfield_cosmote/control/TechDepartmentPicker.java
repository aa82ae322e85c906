/*
 * Shows a modal picker of tech departments and acts on the chosen one. The list comes either from
 * a GET to the server's techdepartments endpoint, parsed into parallel id and name lists, or from
 * lists the caller passes. In both cases showPicker builds the dialog. Typed search text is
 * normalized, written back and used to filter both lists in step, and the NumberPicker's range and
 * labels are rebuilt to match. On accept in MainActivity a changed id is saved to preferences and
 * a full data reload starts; in LoginActivity the result listener is called. A static flag blocks
 * a second fetch until the dialog closes or the request fails.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.map.marker.InfoViews;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.activity.BaseActivity;
import com.calveno.apps.myfield_cosmote.activity.LoginActivity;
import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.network.ApiCallback;
import com.calveno.apps.myfield_cosmote.network.ApiRequest;
import com.calveno.apps.myfield_cosmote.network.DataSyncManager;
import com.calveno.apps.myfield_cosmote.network.SecureRequestQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TechDepartmentPicker {
    private static final String logTag = "k";

    private BaseActivity activity;
    private Context context;

    /**
     * Parallel lists: index i of allIds and allNames describe the same department, and showPicker
     * refuses to open if either is empty or their sizes differ.
     */
    private List<Integer> allIds;
    private List<String> allNames;
    // Set while a request is pending or the picker dialog is open
    private static boolean requesting = false;

    private NumberPicker picker;
    private ConstraintLayout searchLayout;
    private Button acceptButton, declineButton;
    private ImageButton clearSearchButton;
    private EditText searchInput;
    private TextView titleView;
    private AlertDialog dialog;

    /**
     * selectedIndex points into the full list while the dialog is open, but into the filtered list
     * once accept is pressed; selectedId starts as the stored op unit id.
     */
    private int selectedIndex, selectedId, initialIndex;
    private String selectedName;
    private String[] allLabels;
    /**
     * Kept aligned with filteredIds; applyFilter and resetPicker always rebuild the two together.
     */
    private List<String> filteredLabels;
    private List<Integer> filteredIds;
    /**
     * True while the filtered lists hold only the placeholder row, so accept does nothing.
     */
    private boolean noMatches = false;
    // Skips the text change caused by writing back the normalized input
    private boolean updatingText = false;

    /**
     * Must be set before accept is pressed from LoginActivity, where it is called without a null
     * check.
     */
    public OnResultListener resultListener;

    public TechDepartmentPicker(BaseActivity activity) {
        this.activity = activity;
        // The application context serves preferences, strings and requests, while the activity
        // itself is kept for the dialog builder.
        this.context = activity.getApplicationContext();
        fetchTechDepartments();
    }

    /**
     * Copies the given lists so later changes by the caller don't reach the picker, and opens the
     * dialog at once without a network call.
     */
    public TechDepartmentPicker(BaseActivity activity, List<Integer> ids, List<String> names ) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        allIds = new ArrayList<>(ids);
        allNames = new ArrayList<>(names);
        showPicker();
    }

    private void fetchTechDepartments() {
        // requesting is static, so a fetch from any instance blocks another until a dialog button
        // is pressed, the server call fails, or the list can't be shown.
        if (requesting) {
            Toast.makeText(context, "Έχει ήδη κληθεί.. ", Toast.LENGTH_SHORT).show();
            return;
        }
        requesting = true;

        String token = AppPreferences.getUserToken(context);
        int rootOpUnitId = AppPreferences.getRootOpUnitId(context);
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onSuccess(JSONArray response, String tag) {
                allIds = new ArrayList<>();
                allNames = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Both fields are read before either is added, so an entry missing its id
                        // or name leaves the two lists the same length.
                        JSONObject obj = response.getJSONObject(i);
                        int id = obj.getInt("id");
                        String name = obj.getString("name");
                        allIds.add(id);
                        allNames.add(name);
                    } catch (JSONException e) {
                        Logger.log(logTag, "cc- error response: " + e.getMessage());
                        // A malformed entry is left out; the picker shows the others.
                        continue;
                    }
                }
                Logger.log(logTag, "cc- found " + allIds.size() + " tds");
                // requesting stays true here; the dialog's buttons or showPicker's early return
                // clear it.
                showPicker();
            }

            @Override
            public void onError(VolleyError error, String tag) {
                Toast.makeText(context, "Δεν είναι εφικτή η επικοινωνία με το διακομιστή.", Toast.LENGTH_SHORT).show();
                requesting = false;
            }
        };

        // The URL is the server_url string plus techdepartments; the root op unit id and user
        // token are handed to ApiRequest along with the callback above.
        ApiRequest request = new ApiRequest(context, Request.Method.GET, context.getString(R.string.server_url) + "techdepartments", null, "request_techdepartments", rootOpUnitId, token, null, callback);
        SecureRequestQueue queue = SecureRequestQueue.getInstance(context);
        queue.addToRequestQueue(request.getRequest(), context);
        Logger.log(logTag, "cc- request send");
    }

    /**
     * Rebuilds the filtered lists from every name that contains the input once the prefix is
     * removed. The prefix is removed so that a name like "Τ.Τ.Λ.Π. X" is tested as "X", and typing
     * "Τ" doesn't match every entry through the shared prefix. The input arrives already passed
     * through Logger.normalize, while names are compared as stored.
     */
    private void applyFilter(String input) {
        Logger.log(logTag, "cc- picker.f.input->" + input);
        filteredIds.clear();
        filteredLabels.clear();
        for (int i = 0; i < allNames.size(); i++) {
            if (allNames.get(i).replace("Τ.Τ.Λ.Π. ", "").contains(input)) {
                filteredLabels.add(allNames.get(i));
                filteredIds.add(allIds.get(i));
            }
        }
        if (filteredLabels.size() > 0) {
            noMatches = false;
        } else {
            // An empty result gets one placeholder row with id 0, so the picker always has at
            // least one value; noMatches keeps accept from using it.
            noMatches = true;
            filteredLabels.add("ΔΕ ΒΡΕΘΗΚΕ Τ.Τ.Λ.Π.");
            filteredIds.add(0);
        }
        final String[] displayValues = filteredLabels.toArray(new String[0]);
        Logger.log(logTag, "cc- picker.f.labels->" + (displayValues.length - 1));
        for (int i = 0; i < displayValues.length; i++) {
            Logger.log(logTag, "cc- picker.f.labels->" + displayValues[i]);
        }
        Logger.log(logTag, "cc- picker.index--------------- MaxV->" + (displayValues.length - 1));
        // Clearing the labels first stops NumberPicker from indexing the old label array while
        // min, max and value change. For example, with 3 old labels and a new max of 7, the old
        // array would be too short.
        picker.setDisplayedValues(null);
        picker.setValue(0);
        picker.setMinValue(0);
        picker.setMaxValue(displayValues.length - 1);
        picker.setDisplayedValues(displayValues);
        // Ends the write-back guard the text watcher set before calling here.
        updatingText = false;
    }

    /**
     * Restores the full list when the search text is emptied and reselects selectedIndex, so the
     * wheel returns to the entry that was current when the dialog opened.
     */
    private void resetPicker() {
        Logger.log(logTag, "cc- picker.clear.pickLabels->" + (allLabels.length - 1));
        picker.setDisplayedValues(null);
        filteredLabels = new ArrayList<>(allNames);
        filteredIds = new ArrayList<>(allIds);
        picker.setMinValue(0);
        picker.setMaxValue(allLabels.length - 1);
        picker.setDisplayedValues(allLabels);
        picker.setValue(selectedIndex);
        noMatches = false;
    }

    private void showPicker() {
        // Guards the parallel-list invariant. On failure no dialog opens, and the fetch flag is
        // released so a later attempt can run.
        if (allIds.size() == 0 || allNames.size() == 0 || allIds.size() != allNames.size()) {
            Logger.log(logTag, "cc- error on show tech dept picker");
            requesting = false;
            return;
        }
        Logger.log(logTag, "cc- picker. here.. -1");
        final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.picker_layout, null);
        searchInput = dialogView.findViewById(R.id.search_picker);
        selectedId = AppPreferences.getOpUnitId(context);
        allLabels = allNames.toArray(new String[0]);
        picker = dialogView.findViewById(R.id.picker_element);
        searchLayout = dialogView.findViewById(R.id.search_picker_layout);
        acceptButton = dialogView.findViewById(R.id.pick_accept);
        declineButton = dialogView.findViewById(R.id.pick_decline);
        clearSearchButton = dialogView.findViewById(R.id.clear_picker_search);
        titleView = dialogView.findViewById(R.id.pick_title);

        filteredLabels = new ArrayList<>(allNames);
        filteredIds = new ArrayList<>(allIds);
        // Search is offered only for more than 10 entries; at 10 or fewer, both the input and its
        // layout below are hidden.
        if (filteredLabels.size() > 10) {
            searchInput.setVisibility(View.VISIBLE);
        } else {
            searchInput.setVisibility(View.GONE);
        }

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Emptying the field restores the full list instead of filtering on an empty
                // string.
                if (cs.length() == 0) {
                    resetPicker();
                    Logger.log(logTag, "cc- picker.text.zero-length");
                    return;
                }
                if (updatingText) {
                    Logger.log(logTag, "cc- picker.norm.true");
                    updatingText = false;
                    return;
                }
                // Set before setText, whose own change notification then hits the check above and
                // returns without filtering twice. The cursor is moved to the end, since setText
                // resets it.
                updatingText = true;
                String input = Logger.normalize(cs.toString());
                searchInput.setText(input);
                searchInput.setSelection(input.length());
                applyFilter(input);
            }

            @Override
            public void afterTextChanged(Editable e) {}
        };
        searchInput.addTextChangedListener(textWatcher);

        if (allIds.size() > 10) {
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            searchLayout.setVisibility(View.GONE);
        }
        // Finds the index of the stored op unit id. With no match, selectedIndex keeps its default
        // 0; with duplicate ids, the last one wins.
        int i = 0;
        while (i < allIds.size()) {
            int k = allIds.get(i);
            if (selectedId == k) selectedIndex = i;
            i++;
        }
        // Logged on a change; accept compares the chosen id with the stored one, since an index of
        // a filtered list can equal the initial index while holding a different id.
        initialIndex = selectedIndex;
        titleView.setText(context.getResources().getString(R.string.action_select_tech_dept));
        picker.setMinValue(0);
        picker.setMaxValue(allLabels.length - 1);
        picker.setDisplayedValues(allLabels);
        picker.setValue(selectedIndex);
        // No wrapping, and descendant focus is blocked so the wheel's inner text can't be edited
        // from the keyboard.
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        adb.setView(dialogView);
        // Not cancelable, so the dialog closes only through accept or decline, and both clear
        // requesting.
        adb.setCancelable(false);
        Logger.log(logTag, "cc- picker. here.. ");
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder row stands for no department, so accept is ignored until a
                // filter matches.
                if (noMatches) {
                    return;
                }
                // The value indexes the filtered lists, which equal the full lists when no search
                // is active.
                selectedIndex = picker.getValue();
                selectedId = filteredIds.get(selectedIndex);
                selectedName = filteredLabels.get(selectedIndex);
                // Exact class match: a subclass of either activity takes neither branch, but the
                // dialog still closes.
                if (activity.getClass().equals(MainActivity.class)) {
                    // Picking the department already stored changes nothing. A different id clears
                    // the last sync, saves the new name and id, marks the database for recreation,
                    // then requests all data and clears the map polyline.
                    if (selectedId != AppPreferences.getOpUnitId(context))  {
                        AppPreferences.clearLastSync(context);
                        DataSyncManager sm = DataSyncManager.getInstance(context);
                        Logger.log(logTag, "cc- changing from initIdx->" + initialIndex + " to idx->" + selectedIndex);
                        AppPreferences.setUserOpUnitName(context, selectedName);
                        AppPreferences.setOpUnitId(context, selectedId);
                        AppPreferences.setForceDbRecreation(context, true);
                        sm.requestAllData(context, activity);
                        MarkerManager.clearPolyline();
                        if (activity.getClass().equals(MainActivity.class)) {
                            MainActivity.setLoadingVisible(true);
                        }
                    }
                } else if (activity.getClass().equals(LoginActivity.class)) {
                    // The login flow gets code 100 and reads the choice through getSelectedId and
                    // getSelectedName; nothing is saved to preferences here.
                    resultListener.onResult(100, null);
                }
                requesting = false;
                dialog.dismiss();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requesting = false;
                dialog.dismiss();
            }
        });
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fires the text watcher with an empty string, which resets the picker.
                searchInput.setText("");
            }
        });
        dialog = adb.create();
        dialog.show();
        // Copies the shown window's attributes and overrides only width and height.
        // ColorDrawable(0) then makes the window background fully transparent.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = InfoViews.computeLabelWidth(activity, 16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.log(logTag, "cc- layout. numberpicker.width->" + layoutParams.width);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setResultListener(OnResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Holds the stored op unit id until accept is pressed, then the chosen id.
     */
    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Null until accept is pressed with a real match.
     */
    public String getSelectedName() {
        return selectedName;
    }

    public interface OnResultListener {
        void onResult(int id, Object data);
    }
}
