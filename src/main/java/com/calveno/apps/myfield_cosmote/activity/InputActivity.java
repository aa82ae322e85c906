/*
 * Runs a step-by-step form that records a measurement pin at the map centre held by MapDataStore.
 * The steps are element type, joint depth (shown only for the two joint types), LE, cabinet, box
 * elements and an optional note. Each choice is written into MapDataStore under the "element" and
 * "measurement" groups, while stepCompleted and the index fields (-1 meaning unset) track progress
 * and validateStep loads the next step's candidates. Changing an earlier choice goes through
 * handleChangeAction, which resets that step and the ones after it. saveMeasurement reads the
 * groups back, bulk-inserts joint, pin, link and note rows, updates NetworkDataCache and the
 * markers, then finishes the activity.
 */
package com.calveno.apps.myfield_cosmote.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.field.model.Cabinet;
import app.field.model.MapItem;
import app.field.model.MapPin2;
import app.field.model.Note;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;
import app.map.marker.TitledItemComparator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.ChoiceItem;
import com.calveno.apps.myfield_cosmote.control.ElementChoiceAdapter;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.calveno.apps.myfield_cosmote.data.SyncDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputActivity extends AppCompatActivity {

    private final static String TAG = InputActivity.class.getSimpleName();

    /**
     * Step rows in form order: element type, joint depth, LE, cabinet, element, notes. Positions
     * here match stepCompleted and the step numbers passed to validateStep, markStepComplete and
     * markStepIncomplete, so the six entries must stay in this order. Being static, the list is
     * shared by every instance of the activity; bindStepClickListeners clears and refills it on
     * each create.
     */
    private static List<RelativeLayout> stepLayouts = new ArrayList<>();

    /**
     * Mirrors whether the joint depth card is visible; only setJdepthVisible writes it.
     * validateStep(0) reads it to step past step 1 when the card is hidden, so a box measurement
     * moves straight on to the LE step.
     */
    private static boolean jdepthVisible = false;

    /**
     * Labels filled in onCreate: position 0 is the entry beginning "BOX /", positions 1 and 2 are
     * the two joint entries. elementTypeIndex is a position in this list, and isOptionalStep,
     * isSaveReady and onSelectorResult treat positions 1 and 2 alike.
     */
    private static List<String> elementTypes  = new ArrayList<>();
    /**
     * Candidate lists for steps 2, 3 and 4. lineExchanges comes from MapDataStore.getCabins();
     * cabins is refilled by validateStep(2) and changeRadius; elements by validateStep(3) through
     * NetworkDataCache.findRelated. cabinIndex and boxIndex are positions in cabins and elements,
     * so they refer to whatever those lists hold when read. Being static, they are cleared by
     * saveMeasurement and the cancel confirmation before the activity finishes.
     */
    private  static List<MapItem> lineExchanges = new ArrayList<>();
    private static List<MapItem> cabins = new ArrayList<>();
    private static List<MapItem> elements = new ArrayList<>();
    private static List<String> jointDepths = new ArrayList<>();

    /**
     * True while a joint type is chosen. When set, the LE, cabinet and element choices are also
     * written as parent keys into the "element" group, and saveMeasurement writes a CABLE_JOINT
     * row and links the pin to the new joint key instead of the chosen boxes. Static, so its value
     * outlives a single instance.
     */
    private  static boolean jointSelected;
    /**
     * Placeholder parent keys built in onCreate from a fixed prefix plus the op unit id; a joint
     * record takes them as parent_le_key or parent_od_Key until a real LE or cabinet is chosen.
     */
    private  static String virtualLeKey;
    private  static String virtualOdKey;

    static int boxRadius = 3;
    static int maxBoxRadius = 20;
    static int boxRadiusStep = 3;

    /**
     * Geocoded address taken from MarkerManager once in onCreate; its parts are copied into the
     * "measurement" group.
     */
    private Address address;
    /**
     * Set by the note dialog's finish button when text was entered and set to null when the text
     * was emptied; saveMeasurement writes NOTE and ELEMENT_HAS_NOTE rows only when it is non-null.
     */
    private Note note;
    /**
     * Completion flags for the six steps, created in bindStepClickListeners. isSaveReady reads
     * them and refreshStepViews paints from them, so code that changes a choice must set the
     * matching flag itself.
     */
    private List<Boolean> stepCompleted;

    private View rootView;
    /**
     * Committed box choice: element key mapped to its position in elements. pendingBoxes is the
     * working copy edited while showBoxChooser is open; accepting copies it into selectedBoxes,
     * and markStepIncomplete(4) empties both. saveMeasurement links the pin to every key here when
     * no joint is chosen.
     */
    private HashMap<String, Integer> selectedBoxes  = new HashMap<String, Integer>();
    private HashMap<String, Integer> pendingBoxes  = new HashMap<String, Integer>();
    /**
     * Set on every chooser tap: the row title in setupChoiceList, the element label in
     * showBoxChooser.
     */
    private String selectedElementKey;

    /**
     * One past the highest step advanced to; advanceToStep only ever raises it.
     */
    private int furthestStep = 0;
    /**
     * Distance bounds set by loadCandidateElements from the cabinet distance groups: minRadius and
     * maxRadius are the smallest and largest group keys, selectedRadius the last group taken.
     * changeRadius moves selectedRadius between group keys, and showSelector enables the radius
     * buttons from these three values.
     */
    private int minRadius=0;
    private int maxRadius=0;
    private int selectedRadius =0;
    /**
     * Cabinets taken so far by loadCandidateElements; whole groups keep being added while it is
     * below minElementCount. searchLimit is the limit passed to NetworkDataCache.groupByRadius.
     */
    private int elementTotal =0;
    private int minElementCount =3;
    private int searchLimit = 100;
    // blocks opening a second chooser while one is shown
    private boolean dialogOpen =false;

    /**
     * Chosen position per step, -1 meaning none. elementTypeIndex indexes elementTypes (0 box, 1
     * and 2 joints), lineExchangeIndex the MapDataStore cabin list, cabinIndex the cabins list and
     * boxIndex the elements list. validateStep rejects an unset mandatory step by this -1, and
     * handleChangeAction returns early for a step that is already -1.
     */
    private int elementTypeIndex = -1;
    private int lineExchangeIndex = -1;
    private int cabinIndex = -1;
    private int boxIndex = -1;
    private int jdepthIndex = -1;
    /**
     * Last accepted depth taken from the picker's value array; the same value is stored as "depth"
     * in the "measurement" group.
     */
    private double jointDepth = 0.0;

    /**
     * Working text of the note dialog and the text its undo button restores; both are reloaded
     * from the notes card title each time the dialog opens.
     */
    private String noteText = "";
    private String previousNoteText = "";

    // set once the user picks an item in the open chooser
    boolean itemSelected = false;

    // save and cancel buttons
    ImageButton saveButton;
    ImageButton cancelButton;

    // element type, joint depth, le, od, box, notes
    CardView elementTypeCard, jdepthCard, leCard, odCard, elementCard, notesCard;

    TextView titleElementType, titleJdepth, titleLe, titleOd, titleElement, titleNotes;
    TextView subtitleElementType, subtitleJdepth, subtitleLe, subtitleOd, subtitleElement, subtitleNotes;
    /**
     * Step number labels; setStepLabels renumbers them when the depth step is shown or hidden.
     */
    TextView stepElementTypeLabel, stepJdepthLabel, stepLeLabel, stepOdLabel, stepElementLabel, stepNotesLabel;

    /**
     * Views of the chooser currently or last shown. Each showSelector or showBoxChooser call
     * replaces them, so button and list callbacks act on the newest dialog.
     */
    ListView choiceList;
    ArrayAdapter<ChoiceItem> choiceAdapter;
    AlertDialog chooseDialog;
    AlertDialog depthPickerDialog;
    /**
     * Position highlighted in the open chooser: the previous choice, or 0, when it opens, then the
     * tapped row. Accept uses it only when itemSelected is true.
     */
    int selectedIndex;
    /**
     * Radius buttons and label of the cabinet chooser, assigned on every showSelector call and
     * updated by changeRadius.
     */
    private Button increaseRadiusButton, decreaseRadiusButton;
    TextView radiusDescription;

    /**
     * Shows the trimmed note length as "n/500" in the note dialog.
     */
    TextView noteLengthIndicator;
    ArrayList<ChoiceItem> choiceItems;

    /**
     * Repaints each step row from stepCompleted: green when done; otherwise markStepIncomplete
     * restyles it as optional or mandatory and resets its title. Because markStepIncomplete(4)
     * also empties selectedBoxes and pendingBoxes, any refresh while step 4 is unfinished drops a
     * box choice. Errors on one row are logged so the other rows still repaint. The save button
     * turns green only when isSaveReady holds.
     */
    private void refreshStepViews() {

        for (int stepIndex=0; stepIndex<stepCompleted.size(); stepIndex++) {
            try {
                RelativeLayout layout = stepLayouts.get(stepIndex);
                if (stepCompleted.get(stepIndex)) {
                    layout.setBackground (getResources().getDrawable(R.drawable.shape_round_green));
                }
                else {
                    markStepIncomplete(stepIndex);
                }
            } catch (Exception e) {
                Logger.log (TAG, "cc- error in check() ->"+e.getMessage());
            }
        }
        if ( isSaveReady()) {
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_round_48_green));
        } else {
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_round_48_grey));
        }
    }

    private void trackEvent (String eventDescription) {
    }

    /**
     * Marks currentStep green unless skipCurrentStep is set, repaints all rows, then raises
     * furthestStep to currentStep + 1 when that is higher. Example: with furthestStep 3,
     * advanceToStep(4, false) sets 5, and a later advanceToStep(1, false) leaves it at 5. A
     * skipped step is left to refreshStepViews, which styles it from its flag.
     */
    private void advanceToStep(int currentStep, boolean skipCurrentStep) {
        if (!skipCurrentStep)  {
            markStepComplete (currentStep);
        }
        refreshStepViews();
        int furtherStep = currentStep +1;
        furthestStep = (furtherStep > furthestStep) ? furtherStep : furthestStep;
    }

    /**
     * Width for chooser dialogs: the screen width less a dp margin on each side, capped at maxDp,
     * with both converted to pixels by Logger.dpToPx. For instance, on a 1080 px wide screen where
     * the 32 dp margin converts to 96 px and the 360 dp cap to 1080 px, the result is 984 px.
     */
    private int computeDialogWidth( int dp, int maxDp) {

        Display display = getWindowManager(). getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return Math.min(size.x - Logger.dpToPx(2 * dp, getApplicationContext()), Logger.dpToPx(maxDp, getApplicationContext()));
    }

    /**
     * Summary shown above the box chooser list, built from pendingBoxes: "-" when empty, the
     * element's label for a single key, and otherwise the elements' names sorted by
     * TitledItemComparator, joined with ", " and prefixed "BOX: ". Example: two keys whose names
     * sort as A1 and B2 give "BOX: A1, B2". Each element is looked up in NetworkDataCache by its
     * key.
     */
    private String describeSelectedBoxes () {

        String res ="";

        if (pendingBoxes.size()==0) {
            res="-";
        }
        else if (pendingBoxes.size()==1) {

            // The loop only lifts the single key out of the map.
            for (String key:pendingBoxes.keySet()) {
                res = key;
            }
            res = NetworkDataCache.getElement(res).getLabel();
        }
        else {
            ArrayList<MapItem> selectedItems = new ArrayList<>();
            for (String key:pendingBoxes.keySet()) {
                selectedItems.add(NetworkDataCache.getElement(key));
            }
            Collections.sort(selectedItems, new TitledItemComparator());

            for (int k=0; k < selectedItems.size(); k++) {
                res +=  selectedItems.get(k).getName();
                if (k<selectedItems.size()-1) {
                    res +=", ";
                }
            }
            res = "BOX: "+res;
        }

        return res;
    }

    /**
     * Applies the position accepted in showSelector to a step: selector 0 element type, 2 LE, 3
     * cabinet, 4 element; selector 1 does nothing here because the depth step uses its own picker.
     * Each case updates the card text, writes keys into MapDataStore where needed, then calls
     * validateStep for that step, which marks it done and loads the next step's candidates.
     */
    private void onSelectorResult(int selector, int sel) {

        switch (selector) {
            case 0:
                // on a change from a joint type to BOX reset dependent steps if required
                if ((elementTypeIndex==1 || elementTypeIndex==2) && sel==0) {
                    // LE, cabinet and element are reset only when one of them is still unset; if
                    // all three were chosen under the joint type they are kept for the box
                    // measurement.
                    if (lineExchangeIndex==-1||cabinIndex==-1||boxIndex==-1) {
                        markStepIncomplete(2);
                        markStepIncomplete(3);
                        markStepIncomplete(4);
                        lineExchangeIndex = -1;
                        cabinIndex = -1;
                        boxIndex = -1;
                        selectedBoxes.clear();
                        stepCompleted.set(2,false);
                        stepCompleted.set(3,false);
                        stepCompleted.set(4,false);
                        cabins.clear();
                        elements.clear();
                    }
                    // In this branch the depth is cleared unconditionally and its stored "depth"
                    // value removed, so saveMeasurement finds no depth for the box measurement.
                    markStepIncomplete(1);
                    jdepthIndex = -1;
                    jointDepth = 0;
                    MapDataStore.removeData ("depth", "measurement");
                    stepCompleted.set (1,false);
                }
                elementTypeIndex = sel;
                titleElementType.setText(elementTypes.get(sel));
                subtitleElementType.setText(getResources().getString(R.string.label_element_type));

                String virtualKey ="";

                // Only the two joint types make a joint record; the element store gets a new key
                // and is parented to the LE and OD chosen so far, else to the virtual ones.
                if (elementTypes.get(sel).equals("\u039c\u039f\u03a5\u03a6\u0391 \u03a7\u0391\u039b\u039a\u039f\u03a5")
                        || elementTypes.get(sel).equals("\u039c\u039f\u03a5\u03a6\u0391 \u039f\u03a0\u03a4\u0399\u039a\u039f\u03a5")) {
                    jointSelected = true;
                    setJdepthVisible(true);
                    String code;
                    // Position 2 of elementTypes matches the string tested first and records
                    // COPPER with code J_CPR; position 1 records OPTICAL with code J_OPT.
                    if (elementTypes.get(sel).equals("\u039c\u039f\u03a5\u03a6\u0391 \u03a7\u0391\u039b\u039a\u039f\u03a5")) {
                        MapDataStore.putData ("cableMaterial", "COPPER", "element");
                        code = "J_CPR";
                    }
                    else {
                        MapDataStore.putData ("cableMaterial", "OPTICAL", "element");
                        code = "J_OPT";
                    }
                    // The key built from the joint code and user id becomes the joint's _key and,
                    // further down, the measurement's element_key, which saveMeasurement uses as
                    // the pin's link target.
                    virtualKey = Logger.createElementKey(code, AppPreferences.getUserId(getApplicationContext()));
                    MapDataStore.putData ("_key", virtualKey, "element");
                    MapDataStore.putData ("type", "JOINT", "element");
                    MapDataStore.putData ("address", null, "element");
                    MapDataStore.putData ("sync_type", "USER", "element");
                    MapDataStore.putData ("created_user_id", AppPreferences.getUserId(getApplicationContext()), "element");
                    // Parents follow what is already chosen: the LE at lineExchangeIndex (set
                    // early when onCreate finds a single LE) or else the virtual LE key, and the
                    // cabinet at cabinIndex or else the virtual cabinet key.
                    MapDataStore.putData ("parent_le_key", lineExchangeIndex != -1 ? MapDataStore.getCabin(lineExchangeIndex).getKey() : virtualLeKey, "element");
                    MapDataStore.putData ("parent_od_Key", cabinIndex != -1 ? cabins.get(cabinIndex).getKey() : virtualOdKey, "element");
                    MapDataStore.putData ("sync_status", "PE", "element");
                }
                else {
                    // For the box type the measurement's element_key starts empty; a single
                    // element choice fills it later, while with several boxes the links come from
                    // selectedBoxes in saveMeasurement.
                    virtualKey = "";
                    jointSelected = false;
                    setJdepthVisible(false);
                }

                // set measurement data
                String measurementKey = Logger.createMeasurementKey(AppPreferences.getUserId(getApplicationContext()));
                // Each type choice rewrites the measurement group with a fresh measurement key and
                // the current map centre, so choosing the type again yields a new pin key.
                MapDataStore.putData ("_key", measurementKey, "measurement");
                MapDataStore.putData ("element_key",virtualKey, "measurement");
                MapDataStore.putData ("lat", MapDataStore.getCenter().latitude, "measurement");
                MapDataStore.putData ("lon", MapDataStore.getCenter().longitude, "measurement");
                MapDataStore.putData ("created_user_id", AppPreferences.getUserId(getApplicationContext()), "measurement");
                MapDataStore.putData ("sync_status", "PE", "measurement");


                trackEvent ("select obj");
                validateStep(0);
                break;
            case 1: break;

            case 2:
                // Choosing the LE already chosen changes nothing here but still runs
                // validateStep(2), which reloads the cabinet candidates. A different LE first
                // clears the cabinet and element through handleChangeAction, then validateStep
                // loads cabinets for the new LE.
                if (lineExchangeIndex != sel) {
                    lineExchangeIndex = sel;
                    titleLe.setText(MapDataStore.getCabin(sel).getLabel());
                    subtitleLe.setText(getResources().getString(R.string.label_line_exchange));
                    handleChangeAction("change_od");
                    if (jointSelected) {
                        MapDataStore.putData ("parent_le_key", MapDataStore.getCabin(sel).getKey(), "element");
                        // The joint's cabinet parent falls back to the virtual key and its element
                        // parent is dropped, so no parent from the previous LE remains.
                        MapDataStore.putData ("parent_od_Key", virtualOdKey, "element");
                        MapDataStore.removeData ("parent_element_key", "element");
                    }
                }
                validateStep(2);
                break;

            case 3:
                // A new cabinet clears the element step first; its detail text replaces the
                // generic cabinet subtitle only when non-empty.
                if (cabinIndex != sel) {
                    cabinIndex = sel;
                    handleChangeAction("change_el");
                    String label = cabins.get(sel).getLabel();
                    String address = cabins.get(sel).getDetail();

                    titleOd.setText(label);
                    if (address != null && address.length()>0) {
                        subtitleOd.setText(address);
                    }
                    else {
                        subtitleOd.setText(getResources().getString(R.string.label_cabin));
                    }

                    if (jointSelected) {
                        MapDataStore.putData("parent_od_Key",cabins.get(sel).getKey(), "element");
                        MapDataStore.removeData ("parent_element_key", "element");
                    }

                    // For a JOINT the cabinet key is also stored as parent_element_key; choosing
                    // an element later replaces it with the element's key.
                    if (MapDataStore.hasData("type", "element") &&
                            MapDataStore.getData("type", "element").equals("JOINT")) {

                        MapDataStore.putData ("parent_element_key", cabins.get(sel).getKey(), "element");
                    }

                }
                trackEvent ("select od");
                validateStep(3);
                break;

            case 4:
                // Single-item path for the element step. The detail text is shown only when longer
                // than 3 characters. For a joint the element becomes the parent; otherwise its key
                // becomes the measurement's element_key, so a joint measurement keeps pointing at
                // its own new key.
                boxIndex = sel;
                String label = elements.get(sel).getLabel();

                String address = elements.get(sel).getDetail();

                titleElement.setText(label);
                if (address != null && address.length()>3) {
                    subtitleElement.setText(address);
                }
                else {
                    subtitleElement.setText(getResources().getString(R.string.label_box));
                }

                if (jointSelected) {
                    MapDataStore.putData ("parent_element_key", elements.get(sel).getKey(), "element");
                }

                if (!MapDataStore.hasData("type", "element") ||
                        !MapDataStore.getData("type", "element").equals("JOINT")) {
                    MapDataStore.putData ("element_key", elements.get(sel).getKey(), "measurement");
                }

                trackEvent ("select element");
                validateStep(4);
                break;
        }

    }

    /**
     * Commits the box chooser result held in selectedBoxes. Empty: handleChangeAction("change_el")
     * resets step 4 if an element was set, and the method returns without validating. One box:
     * title and subtitle as for a single choice, and the measurement's element_key is set unless
     * the element group is a JOINT. Several: the title lists the sorted names after "BOX: " with
     * the generic subtitle. Then a joint gets parent_element_key and validateStep(4) completes the
     * step.
     */
    private void applySelectedBoxes() {

        // handle change
        if (selectedBoxes.size()==0) {
            handleChangeAction ("change_el");
            return;
        }
        else {

            String elementKey="";
            // HashMap order is unspecified, so boxIndex becomes one of the chosen positions, not
            // necessarily the first one tapped; the joint parent set below uses it.
            for (Map.Entry<String, Integer> entry: selectedBoxes.entrySet()) {
                elementKey= entry.getKey();
                boxIndex = entry.getValue();
                break;
            }

            if (selectedBoxes.size()==1) {
                String label = elements.get(boxIndex).getLabel();
                titleElement.setText(label);

                String address = elements.get(boxIndex).getDetail();
                if (address != null && address.length() > 3) {
                    subtitleElement.setText(address);
                } else {
                    subtitleElement.setText(getResources().getString(R.string.label_box));
                }

                if (!MapDataStore.hasData("type", "element") ||
                        !MapDataStore.getData("type", "element").equals("JOINT")) {
                    MapDataStore.putData("element_key", elements.get(boxIndex).getKey(), "measurement");
                }
            }
            else {

                ArrayList<MapItem> selectedItems = new ArrayList<>();
                for (String key:selectedBoxes.keySet()) {
                    selectedItems.add(NetworkDataCache.getElement(key));
                }
                Collections.sort(selectedItems, new TitledItemComparator());
                String addr ="";
                for (int k=0; k<selectedItems.size(); k++) {
                    addr += selectedItems.get(k).getName();
                    if (k < selectedItems.size() - 1) {
                        addr += ", ";
                    }
                }

                addr="BOX: "+addr;
                titleElement.setText(addr);
                subtitleElement.setText(getResources().getString(R.string.label_box));


            }

        }
        if (jointSelected) {
            MapDataStore.putData ("parent_element_key", elements.get(boxIndex).getKey(), "element");
        }
        trackEvent ("select element");
        validateStep(4);

    }

    /**
     * Builds the cabinet candidates for the chosen LE: groupByRadius returns keys grouped by
     * distance, iterated in ascending TreeMap order, and whole groups are taken until at least
     * minElementCount cabinets are in. Example: groups 5→2, 12→1 and 30→4 take 5 and 12 (total 3),
     * skip 30, and leave minRadius 5, selectedRadius 12, maxRadius 30. A group can overshoot: 5→2
     * then 12→4 gives 6. Needs lineExchangeIndex set; validateStep(2) calls it only then.
     */
    private List<MapItem> loadCandidateElements() {

        maxRadius=0;
        minRadius=0;
        elementTotal = 0;
        selectedRadius = 0;

        // CB is the type filter passed to the cache lookup; shadows the static elementTypes list
        // inside this method.
        List <Integer> elementTypes = new ArrayList<>();
        elementTypes.add(MapItem.CB);

        // distance -> keys of the elements within that distance group
        TreeMap<Integer, Map<String, Double>> distanceGroups = NetworkDataCache.groupByRadius(MapDataStore.getCenter(),
                MapDataStore.getCabin(lineExchangeIndex).getKey(), elementTypes, searchLimit);

        List<MapItem>candidates = new ArrayList<>();

        // min and max are tracked over every group, including those not taken, so changeRadius can
        // later widen or narrow within them.
        for (Integer dist: distanceGroups.keySet()) {
            Map<String, Double> elmGroup = distanceGroups.get(dist);

            if (minRadius==0 || minRadius>dist) {
                minRadius=dist;
            }
            if (maxRadius<dist) {
                maxRadius=dist;
            }
            // take whole groups until the minimum element count is reached
            if (elementTotal < minElementCount) {
                selectedRadius = dist;

                for (String key: elmGroup.keySet()) {
                    candidates.add(NetworkDataCache.getElement(key));
                }
                elementTotal += elmGroup.size();
            }

        }
        return candidates;

    }

    /**
     * Sets up step state and click handling: stepLayouts and a fresh all-false stepCompleted, both
     * needed before validateStep, markStepIncomplete or refreshStepViews run, then the hidden soft
     * keyboard and one listener per step card. Each listener records activeSelector and opens that
     * step's dialog; the LE card reloads lineExchanges first, and the cabinet and element cards
     * open only when their list has entries, otherwise showing a hint.
     */
    private void bindStepClickListeners () {
        stepLayouts.clear();
        stepLayouts.add(findViewById(R.id.step_el_type));
        stepLayouts.add(findViewById(R.id.step_jdepth));
        stepLayouts.add(findViewById(R.id.step_le));
        stepLayouts.add(findViewById(R.id.step_od));
        stepLayouts.add(findViewById(R.id.step_el));
        stepLayouts.add(findViewById(R.id.step_notes));

        stepCompleted = new ArrayList<>();
        stepCompleted.add(false); // step 1
        stepCompleted.add(false); // step 2
        stepCompleted.add(false); // step 3
        stepCompleted.add(false); // step 4
        stepCompleted.add (false); // step 5
        stepCompleted.add(false); // step 6

        configureSoftInput();

        // select element type
        elementTypeCard.setOnClickListener( new View.OnClickListener () {
             @Override
             public void onClick(View view) {

                 activeSelector = 0;
                 showSelector(getResources().getString(R.string.hint_element_type), 0);

             }
         }
        );

        // joint depth
        jdepthCard.setOnClickListener( new View.OnClickListener () {
                 @Override
                 public void onClick(View view) {
                     activeSelector =1;
                     // no selection needed
                     showJointDepthPicker();
                 }
             }
        );

        // LE
        leCard.setOnClickListener( new View.OnClickListener () {
                    @Override
                    public void onClick(View view) {
                        activeSelector =2;

                        lineExchanges = MapDataStore.getCabins();
                        showSelector(getResources().getString(R.string.hint_line_exchange), 2);
                    }
                }
        );

        // OD
        odCard.setOnClickListener( new View.OnClickListener () {
                   @Override
                   public void onClick(View view) {
                       activeSelector =3;

                       // cabins stays empty until validateStep(2) loads it, so an LE has to be
                       // chosen first.
                       if (cabins.size()>0) {
                           showSelector(getResources().getString(R.string.hint_cabin), 3);
                       }
                       else {
                           Snackbar.make(rootView, getResources().getString(R.string.hint_line_exchange), Snackbar.LENGTH_SHORT).show();
                       }
                   }
               }
        );

        // Element
        elementCard.setOnClickListener( new View.OnClickListener () {
                  @Override
                  public void onClick(View view) {

                      activeSelector =4;

                      // elements fills only after a cabinet is chosen, through validateStep(3).
                      if (elements.size()>0) {
                          showBoxChooser();
                      }
                      else {
                          // inform: need to select LE and OD first
                          Snackbar.make(rootView, "\u0395\u03a0\u0399\u039b\u0395\u039e\u03a4\u0395 \u0391\u03a3\u03a4\u0399\u039a\u039f \u039a\u0395\u039d\u03a4\u03a1\u039f \u039a\u0391\u0399 \u03a5\u03a0\u0391\u0399\u0398\u03a1\u0399\u039f \u039a\u0391\u03a4\u0391\u039d\u0395\u039c\u0397\u03a4\u0397", Snackbar.LENGTH_SHORT).show();
                      }
                  }
              }
        );

        // Notes
        notesCard.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                activeSelector = 5;
                showNoteDialog();
            }
        });

    }

    private void setupToolbar() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.pin_header_title_create));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

    }

    /**
     * Writes the finished form to the local database and closes. Rows go in through
     * SyncDataHelper.bulkInsertJson in this order: CABLE_JOINT for a joint, PIN, ELEMENT_HAS_PIN,
     * then NOTE and ELEMENT_HAS_NOTE when a note exists; each of these rows is marked sync_status
     * PE and pending operation C. NetworkDataCache gets the joint and the pin only when their
     * insert reports exactly one row. Nothing is written unless isSaveReady holds.
     */
    private void saveMeasurement() {

        String insertedElementKey;

        if (!isSaveReady()) {
            Snackbar.make(rootView, getResources().getString(R.string.pop_input_data_missing), Snackbar.LENGTH_SHORT).show();
        }
        else {

            // element_key is the joint key for a joint, or for a box measurement the key of a
            // single chosen element if one was set; pinKey is the measurement key made at the type
            // choice.
            String elementKey = (String) MapDataStore.getData ("element_key", "measurement");
            String pinKey = (String) MapDataStore.getData ("_key", "measurement");

            if (jointSelected) {

                NetworkDataCache.containsElement(elementKey);

                // build data to store within network dataset
                Map<String, Object> rowData = new HashMap<>();
                // The joint row is assembled from the "element" group filled by onSelectorResult;
                // code is empty and the parent keys may be the virtual ones.
                rowData.put("_key", MapDataStore.getData("_key", "element"));
                rowData.put("parent_le_key", MapDataStore.getData("parent_le_key", "element"));
                rowData.put("parent_od_Key", MapDataStore.getData("parent_od_Key", "element"));
                rowData.put("parent_element_key", MapDataStore.getData("parent_element_key", "element"));
                rowData.put("op_unit_id", AppPreferences.getOpUnitId(getApplicationContext()));
                rowData.put("code", "");
                // the type column holds the material, as CableJoint reads it
                if (MapDataStore.hasData("type", "element")) {
                    rowData.put("type", "COPPER".equals(MapDataStore.getData("cableMaterial", "element"))
                            ? "\u03a7\u0391\u039b\u039a\u039f\u03a3" : "\u039f\u03a0\u03a4\u0399\u039a\u0397 \u0399\u039d\u0391");
                }
                if (MapDataStore.hasData("depth", "measurement")) {
                    rowData.put("depth", MapDataStore.getData("depth", "measurement"));
                }
                rowData.put("lat", MapDataStore.getData("lat", "measurement"));
                rowData.put("lon", MapDataStore.getData("lon", "measurement"));
                rowData.put("created_datetime", Logger.getDate("h", 0).getTime());
                rowData.put("cableMaterial", MapDataStore.getData("cableMaterial", "element"));
                rowData.put("address", MapDataStore.getData("address", "element"));
                rowData.put("created_user_id", AppPreferences.getUserId(getApplicationContext()));
                rowData.put("sync_status", "PE");
                rowData.put("record_status", "A");
                rowData.put("sync_type", "USER");
                rowData.put("version", 1);
                rowData.put("pending_remote_operation", "C");
                rowData.put("created_at", Logger.getTimestamp("h", 0));

                // write row into DB
                JSONObject row = new JSONObject (rowData);
                JSONArray rows = new JSONArray ();
                rows.put(row);
                // Returns the inserted row count; the joint enters NetworkDataCache only when it
                // is exactly 1.
                int insertedElementRows = SyncDataHelper.bulkInsertJson (InputActivity.this, rows, "CABLE_JOINT");

                // parent element of the joint, if any
                insertedElementKey = null;
                // parent_element_key is absent when neither cabinet nor element was chosen for the
                // joint, and null is passed to the cache then.
                if (MapDataStore.hasData("parent_element_key", "element")) {
                    insertedElementKey = (String) MapDataStore.getData("parent_element_key", "element");
                }

                Logger.log (TAG, "cc- mkey found->"+pinKey);
                if (insertedElementRows==1) {
                    NetworkDataCache.addElement ((String) MapDataStore.getData("_key", "element"),
                            (String) MapDataStore.getData("parent_od_Key", "element"), (String) MapDataStore.getData("parent_le_key", "element"),
                            insertedElementKey, (String) MapDataStore.getData("code", "element"),
                            (String) MapDataStore.getData("type", "element"), (String) MapDataStore.getData("cableMaterial", "element"), (String) MapDataStore.getData("address", "element"),"A",1);
                }
            }

            // set pin partial data
            Map<String, Object> rowData = new HashMap<>();
            // Pin row keyed by the measurement key; init_lat and init_lon start equal to lat and
            // lon.
            rowData.put("pin_pk", MapDataStore.getData("_key", "measurement"));
            rowData.put("op_unit_id",AppPreferences.getOpUnitId(getApplicationContext()));
            // the pin is linked to its element(s) below
            rowData.put("type", "KNOWN_ELEMENT");
            rowData.put("lat", MapDataStore.getData("lat", "measurement"));
            rowData.put("lon", MapDataStore.getData("lon", "measurement"));
            rowData.put("init_lat", MapDataStore.getData("lat", "measurement"));
            rowData.put("init_lon", MapDataStore.getData("lon", "measurement"));

            if (MapDataStore.hasData("note_text", "measurement")) {
                rowData.put("note_text", MapDataStore.getData("note_text", "measurement"));
            }

            // address values

            if (MapDataStore.hasData("address_line", "measurement")) {
                // Address parts are present only for the values onCreate found non-null in the
                // geocoded address.
                rowData.put("address_line", MapDataStore.getData("address_line", "measurement"));
            }
            if (MapDataStore.hasData("thoroughfare", "measurement")) {
                rowData.put("thoroughfare", MapDataStore.getData("thoroughfare", "measurement"));
            }
            if (MapDataStore.hasData("feature", "measurement")) {
                rowData.put("feature", MapDataStore.getData("feature", "measurement"));
            }
            if (MapDataStore.hasData("admin_region", "measurement")) {
                rowData.put("admin_region", MapDataStore.getData("admin_region", "measurement"));
            }
            if (MapDataStore.hasData("subadmin_region", "measurement")) {
                rowData.put("subadmin_region", MapDataStore.getData("subadmin_region", "measurement"));
            }
            if (MapDataStore.hasData("locality", "measurement")) {
                rowData.put("locality", MapDataStore.getData("locality", "measurement"));
            }
            if (MapDataStore.hasData("postal_code", "measurement")) {
                rowData.put("postal_code", MapDataStore.getData("postal_code", "measurement"));
            }
            if (MapDataStore.hasData("addr_latitude", "measurement")) {
                rowData.put("addr_latitude", MapDataStore.getData("addr_latitude", "measurement"));
            }
            if (MapDataStore.hasData("addr_longitude", "measurement")) {
                rowData.put("addr_longitude", MapDataStore.getData("addr_longitude", "measurement"));
            }
            if (MapDataStore.hasData("addr_distance", "measurement")) {
                rowData.put("addr_distance", MapDataStore.getData("addr_distance", "measurement"));
            }

            // sync values
            rowData.put("created_user_id", AppPreferences.getUserId(getApplicationContext()));
            rowData.put("sync_status", "PE");
            rowData.put("record_status", "A");
            rowData.put("sync_type", "USER");
            rowData.put("version", 1);

            // add device position values (if available)
            Location deviceLocation = MainActivity.getLastLocation();
            double distanceMeters;
            String recordLocation;
            int usrLocLevel = AppPreferences.getLocationRecordLevel(getApplicationContext());
            // With a last device location known, the pin-to-device distance is recorded at the
            // user's chosen level: 1 stores only a distance tier; 2 stores device coordinates,
            // rounded accuracy, altitude, vertical accuracy on API 26 and up, and the exact
            // distance; other levels add nothing.
            if (deviceLocation != null) {
                Location pinLocation = new Location("");
                pinLocation.setLatitude((Double)MapDataStore.getData("lat", "measurement"));
                pinLocation.setLongitude((Double)MapDataStore.getData("lon", "measurement"));
                distanceMeters = pinLocation.distanceTo(deviceLocation);
                // Tiers by metres: 7.5 gives "< 10m", 42 gives "< 100m", and exactly 100 falls to
                // "> 100m".
                if (distanceMeters < 10) {
                    recordLocation = "< 10m";
                }
                else if (distanceMeters < 100) {
                    recordLocation = "< 100m";
                }
                else {
                    recordLocation = "> 100m";
                }
                switch (usrLocLevel) {
                    case 1:
                        rowData.put("device_distance_tier", recordLocation);
                        break;

                    case 2:
                        rowData.put("device_lat", deviceLocation.getLatitude());
                        rowData.put("device_lon", deviceLocation.getLongitude());
                        if (deviceLocation.hasAccuracy()) {
                            rowData.put("device_location_accuracy", Math.round(deviceLocation.getAccuracy()));
                        }
                        if (deviceLocation.hasAltitude()) {
                            rowData.put("device_location_altitude", deviceLocation.getAltitude());
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (deviceLocation.hasVerticalAccuracy()) {
                                rowData.put("device_loc_vaccuracy", Math.round(deviceLocation.getVerticalAccuracyMeters()));
                            }
                        }
                        rowData.put("device_distance", distanceMeters);
                        break;

                }

            }

            rowData.put("pending_remote_operation", "C");
            rowData.put("measurement_time", Logger.getDate("h", 0).getTime());
            rowData.put("created_at", Logger.getTimestamp("h", 0));

            // write row into DB
            JSONObject row = new JSONObject (rowData);
            JSONArray rows = new JSONArray ();
            rows.put(row);
            int insertedPinRows = SyncDataHelper.bulkInsertJson(InputActivity.this, rows, "PIN");
            Logger.log (TAG, "cc- inserted "+insertedPinRows+" pins");

            // store pin-to-element link
            List<String> elementKeys = new ArrayList<>();
            // Link targets: the joint key alone for a joint, otherwise every committed box key.
            // With neither, the list is empty and no link or note-link rows are built.
            if (jointSelected) {
                elementKeys.add(elementKey);
            }
            else if (selectedBoxes.size()>0) {
                for (String selectedKey:selectedBoxes.keySet()) {
                    elementKeys.add(selectedKey);
                }
            }

            // one link row per linked element
            JSONArray linkRows = new JSONArray ();
            for (int k=0; k<elementKeys.size(); k++) {

                Map<String, Object> linkData = new HashMap<>();
                int userId = AppPreferences.getUserId (getApplicationContext());
                int opUnitId = AppPreferences.getOpUnitId (getApplicationContext());
                // The link key joins element key, pin key and user id with colons; element K1, pin
                // P9 and user 42 give "K1:P9:42".
                linkData.put("ehp_pk",elementKeys.get(k)+":"+pinKey+":"+userId);
                linkData.put("element_key",elementKeys.get(k));
                linkData.put("pin_pk", pinKey);
                linkData.put("op_unit_id", opUnitId);
                linkData.put("created_user_id", userId);
                linkData.put("sync_status", "PE");
                linkData.put("pending_remote_operation", "C");
                linkData.put("record_status", "A");

                row = new JSONObject(linkData);
                linkRows.put(row);
            }
            int insertedLinkRows = SyncDataHelper.bulkInsertJson (InputActivity.this, linkRows, "ELEMENT_HAS_PIN");
            Logger.log (TAG, "cc- mapping: elm->"+elementKeys.size()+", rowsIn->"+ insertedLinkRows);

            try {
                ((Double) MapDataStore.getData("depth", "measurement")).doubleValue();
            }
            catch (Exception ex) {}

            // The pin object carries the measurement coordinates, device location and pin key; it
            // is linked into NetworkDataCache only after a one-row pin insert.
            MapPin2 pin = new MapPin2 (new LatLng((Double)MapDataStore.getData("lat", "measurement"),(Double)MapDataStore.getData("lon", "measurement")), deviceLocation, getApplicationContext(), 0, pinKey);

            // update network cache
            if (insertedPinRows==1) {
                NetworkDataCache.linkPinToElements(pin, elementKeys);
            }

            // process note, if any
            if (note != null) {

                // add note in db
                int userId = AppPreferences.getUserId (getApplicationContext());
                int opUnitId = AppPreferences.getOpUnitId (getApplicationContext());
                // The NOTE row comes from the Note object's key, text, time and user name,
                // followed by one ELEMENT_HAS_NOTE row per link target and a cache link.
                JSONArray noteRows = new JSONArray ();
                Map<String, Object> noteData = new HashMap<>();
                noteData.put("note_pk", note.getNoteKey());
                noteData.put("op_unit_id", opUnitId);
                noteData.put("note_text", note.getText());
                noteData.put("note_time", note.getTimeMillis());
                noteData.put("created_user_id", userId);
                noteData.put("created_user_fullname", note.getUserName());
                noteData.put("sync_status", "PE");
                noteData.put("pending_remote_operation", "C");
                noteData.put("record_status", "A");

                row = new JSONObject(noteData);
                noteRows.put(row);

                int insertedRows = SyncDataHelper.bulkInsertJson (InputActivity.this, noteRows, "NOTE");
                Logger.log (TAG, "cc- notes. rowsIn->"+insertedRows);

                // add element-note links in db
                JSONArray noteLinkRows = new JSONArray ();
                for (int k=0; k<elementKeys.size(); k++) {

                    Map<String, Object> noteLinkData = new HashMap<>();
                    // Link key from Logger.joinKeys on the element key and the note key.
                    noteLinkData.put("ehn_pk", Logger.joinKeys(elementKeys.get(k), note.getNoteKey()));
                    noteLinkData.put("element_key", elementKeys.get(k));
                    noteLinkData.put("note_pk", note.getNoteKey());
                    noteLinkData.put("op_unit_id", opUnitId);
                    noteLinkData.put("created_user_id", userId);
                    noteLinkData.put("sync_status", "PE");
                    noteLinkData.put("pending_remote_operation", "C");
                    noteLinkData.put("record_status", "A");
                    row = new JSONObject(noteLinkData);
                    noteLinkRows.put(row);
                }
                insertedRows = SyncDataHelper.bulkInsertJson (InputActivity.this, noteLinkRows, "ELEMENT_HAS_NOTE");
                Logger.log (TAG, "cc- mapping: ehn->"+elementKeys.size()+", rowsIn->"+ insertedRows);

                // add notes in network cache
                NetworkDataCache.linkNote(note, elementKeys, null);

            }

            Logger.log (TAG, "cc- got element key for commit: "+elementKey);

            // add a pin marker
            MarkerManager.addMarkerFromRecord(getApplicationContext(), pin);

            // Marks MapDataStore as loading before finishing; the cancel path sets it false
            // instead.
            MapDataStore.setLoading(true);
            // drops this measurement's keyed data, so the next one starts clean
            MapDataStore.setLoaded(false);
            // Static candidate lists and the box choice are emptied so a later instance starts
            // without them.
            lineExchanges.clear();
            cabins.clear();
            elements.clear();
            selectedBoxes.clear();

            // close activity
            finish();

        }
    }

    /**
     * Decides how an unfinished step is styled: steps 1 and 5 are optional, steps 2 to 4 are
     * optional for the joint types, and everything else, including step 0 and steps 2 to 4 with
     * the box type or no type, is mandatory. Example: elementTypeIndex 2 and step 3 give optional;
     * elementTypeIndex -1 and step 3 give mandatory.
     */
    private boolean isOptionalStep(int stepIndex) {
        boolean optional = true;
        if (stepIndex==1 || stepIndex==5) {
            optional = true;
        }
        else if ( (elementTypeIndex==1||elementTypeIndex==2) &&
                (stepIndex==2||stepIndex==3||stepIndex==4)) {
            optional = true;
        }
        else {
            optional = false;
        }
        return optional;
    }

    /**
     * Saving is allowed for the box type once type, LE, cabinet and element are done, and for a
     * joint type once the type is done; with no type chosen it is refused. Depth and notes never
     * count.
     */
    private boolean isSaveReady() {

        if (elementTypeIndex==0) {
            return stepCompleted.get(0) && stepCompleted.get(2) &&
                    stepCompleted.get(3) && stepCompleted.get(4);
        }
        else if (elementTypeIndex==1||elementTypeIndex==2) {
            return stepCompleted.get(0);
        }

        return false;
    }

    /**
     * Only paints the row green; callers set the stepCompleted flag themselves.
     */
    private void markStepComplete (int stepIndex) {
        RelativeLayout layout = stepLayouts.get (stepIndex);
        layout.setBackground(getResources().getDrawable(R.drawable.shape_round_green));
    }

    /**
     * Restyles an unfinished row: title back to its hint, subtitle to the optional or mandatory
     * label from isOptionalStep, and a matching background. For step 4 it also empties
     * selectedBoxes and pendingBoxes. It changes neither stepCompleted nor the index fields;
     * callers reset those.
     */
    private void markStepIncomplete (int stepIndex) {

        RelativeLayout layout = stepLayouts.get (stepIndex);
        int bgLayout;
        String opMessage;

        if (isOptionalStep(stepIndex))  {
            bgLayout = R.drawable.shape_round_primary;
            opMessage = getResources().getString(R.string.label_optional);
        }
        else {
            bgLayout = R.drawable.shape_round_accent;
            opMessage = getResources().getString(R.string.label_mandatory);
        }

        switch (stepIndex) {
            case 0: // Elementtype
                titleElementType.setText(getResources().getString(R.string.hint_element_type));
                subtitleElementType.setText(opMessage);
                break;
            case 1: // Joint depth
                titleJdepth.setText(getResources().getString(R.string.hint_joint_depth));
                subtitleJdepth.setText(opMessage);
                break;

            case 2: // LE
                titleLe.setText(getResources().getString(R.string.hint_line_exchange));
                subtitleLe.setText(opMessage);
                break;

            case 3: //OD
                titleOd.setText(getResources().getString(R.string.hint_cabin));
                subtitleOd.setText(opMessage);
                break;

            case 4: // element
                titleElement.setText(getResources().getString(R.string.hint_box));
                subtitleElement.setText(opMessage);
                selectedBoxes.clear();
                pendingBoxes.clear();

                break;

            case 5: //Note
                titleNotes.setText(getResources().getString(R.string.hint_notes));
                subtitleNotes.setText(opMessage);
                break;
        }

        layout.setBackground(getResources().getDrawable(bgLayout));
    }

    /**
     * Non-cancellable confirmation, also reached through the back button. Accepting clears the
     * static candidate lists and the box choice, sets MapDataStore loading and loaded to false,
     * and finishes without writing anything; declining only dismisses.
     */
    private void showCancelConfirmation () {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView confirmTitle = dialog.findViewById(R.id.confirm_title);
        TextView confirmMessage = dialog.findViewById(R.id.confirm_message);
        Button allowButton = dialog.findViewById(R.id.confirm_button_accept);
        Button dismissButton = dialog.findViewById(R.id.confirm_button_decline);

        confirmTitle.setText(getResources().getString(R.string.confirm_pin_create_cancellation_title));
        confirmMessage.setText(getResources().getString(R.string.confirm_pin_create_cancellation_msg));
        allowButton.setText(getResources().getString(R.string.confirm_pin_create_cancellation_accept));

        allowButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                lineExchanges.clear();
                cabins.clear();
                elements.clear();
                selectedBoxes.clear();
                MapDataStore.setLoading(false);
                MapDataStore.setLoaded(false);
                finish();
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Attributes are copied from the dialog's window so only width and height change, and they
        // are applied after show.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Cancellable legend dialog opened from the options menu, sized to its content.
     */
    private void showFieldInfoDialog () {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.input_legend);
        dialog.setCancelable(true);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        Window window = dialog.getWindow();

        if (window != null) {
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        }

        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Binds the items to a new ElementChoiceAdapter and makes the list single-select: a tap marks
     * that row selected, clears the others, and records selectedIndex and itemSelected for the
     * accept button. The listener goes on the choiceList field; each caller passes that same
     * field, so it is the list just bound. Rebinding after a radius change replaces the adapter
     * and its items.
     */
    private void setupChoiceList(int layoutId, ListView choiceList, ArrayList<ChoiceItem> choiceItems) {

        // set adapter
        choiceAdapter = new ElementChoiceAdapter(getApplicationContext(), layoutId, choiceItems);
        choiceList.setAdapter(choiceAdapter);

        // set listener to deactivate other
        this.choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // selected element
                selectedElementKey = choiceItems.get(position).getTitle();
                itemSelected = true;
                selectedIndex = position;

                // refresh selected flag to reflect changes
                for (int i=0; i<choiceAdapter.getCount(); i++) {

                    if (choiceAdapter.getItem(i)!=null) {
                        ChoiceItem c = choiceAdapter.getItem(i);
                        if (position==i)
                            c.setSelected(true);
                        else
                            c.setSelected(false);
                    }
                }
                choiceAdapter.notifyDataSetChanged();

            }

        });

    }

    /**
     * Renumbers the step labels: with the depth step the six rows read step 1 to 6; without it the
     * depth row shows a dash and LE, cabinet, element and notes become steps 2 to 5.
     */
    private void setStepLabels (boolean jointEnabled) {

        if (jointEnabled) {
            stepElementTypeLabel.setText(getResources().getString(R.string.label_step_1));
            stepJdepthLabel.setText(getResources().getString(R.string.label_step_2));
            stepLeLabel.setText(getResources().getString(R.string.label_step_3));
            stepOdLabel.setText(getResources().getString(R.string.label_step_4));
            stepElementLabel.setText(getResources().getString(R.string.label_step_5));
            stepNotesLabel.setText(getResources().getString(R.string.label_step_6));
        }
        else {
            stepElementTypeLabel.setText(getResources().getString(R.string.label_step_1));
            stepJdepthLabel.setText(getResources().getString(R.string.label_step_dash));
            stepLeLabel.setText(getResources().getString(R.string.label_step_2));
            stepOdLabel.setText(getResources().getString(R.string.label_step_3));
            stepElementLabel.setText(getResources().getString(R.string.label_step_4));
            stepNotesLabel.setText(getResources().getString(R.string.label_step_5));
        }
    }

    /**
     * Keeps jdepthVisible, the card's visibility and the step numbering together; onSelectorResult
     * calls it on every type choice.
     */
    private void setJdepthVisible(boolean visible) {

        jdepthVisible = visible;
        jdepthCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        setStepLabels(visible);

    }

    /**
     * Picker for joint depth in eight 0.5 m steps from 0.5 to 4.0. depthLabels and depthValues
     * must stay the same length and order, since the picker value indexes both. Does nothing while
     * another chooser is open.
     */
    private void showJointDepthPicker() {

        if (dialogOpen) {
            return;
        }
        final String[] depthLabels = new String[] { "0,5 \u03bc.", "1,0 \u03bc.", "1,5 \u03bc.",
                "2,0 \u03bc.","2,5 \u03bc.","3,0 \u03bc.","3,5 \u03bc.","4,0 \u03bc."};
        final Double[] depthValues = new Double[] { 0.5, 1.0, 1.5,
                2.0,2.5,3.0,3.5,4.0};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable (false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.picker_layout, null);
        NumberPicker picker = dialogView.findViewById(R.id.picker_element);
        ConstraintLayout searchPicker = dialogView.findViewById(R.id.search_picker_layout);
        searchPicker.setVisibility(View.GONE);
        Button allowButton = dialogView.findViewById(R.id.pick_accept);
        Button dismissButton = dialogView.findViewById(R.id.pick_decline);
        TextView title = dialogView.findViewById(R.id.pick_title);
        picker.setMinValue(0);
        picker.setMaxValue(depthLabels.length-1);
        picker.setDisplayedValues(depthLabels);
        // Opens on the second entry, value 1.0, until the user scrolls.
        picker.setValue(1);

        picker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // chosen by scrolling, not typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        title.setText(getResources().getString(R.string.hint_joint_depth));

        allowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // record
                jointDepth = depthValues[picker.getValue()];
                // The picker value indexes both arrays: value 3 stores 2.0 and shows the fourth
                // label. validateStep(1) then advances past the step.
                MapDataStore.putData ("depth", jointDepth,"measurement");
                titleJdepth.setText(depthLabels[picker.getValue()]);
                subtitleJdepth.setText(getResources().getString(R.string.label_joint_depth));
                markStepComplete(1);
                stepCompleted.set(1, true);
                validateStep(1);

                dialogOpen = false;
                depthPickerDialog.dismiss();

           }

        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                depthPickerDialog.dismiss();
                dialogOpen = false;
            }
        });

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        depthPickerDialog = dialog;
        depthPickerDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(depthPickerDialog.getWindow().getAttributes());
        // Same width rule as the choosers: screen width less a 16 dp margin per side, at most 360
        // dp.
        layoutParams.width = computeDialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.log(TAG, "cc- layout. numberpicker.width->"+layoutParams.width);
        depthPickerDialog.getWindow().setAttributes(layoutParams);
        depthPickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set after show; both buttons clear it when the dialog closes.
        dialogOpen = true;

    }

    /**
     * Single-choice chooser for a selector: fills names and, where available, subtitles,
     * preselects the current choice, builds ChoiceItems and shows a non-cancellable dialog. Needs
     * at least one name, since the preselected name is read by position. Selector 3 adds radius
     * buttons that call changeRadius. Accept passes the chosen position to onSelectorResult;
     * decline changes nothing.
     */
    private void showSelector(String title, int selector) {

        if (dialogOpen) {
            return;
        }

        // Without a prior choice the first entry is preselected, and accepting without a tap takes
        // it.
        selectedIndex = 0;
        itemSelected = false;

        List<String> names = new ArrayList<String>();
        List<String> subtitles = new ArrayList<String>();
        List<Boolean> hasCoords = new ArrayList<>();
        boolean showKvSlider = false;

        switch (selector) {

            case 0:
                if (elementTypeIndex!=-1) {
                    selectedIndex = elementTypeIndex;
                }
                names = elementTypes;
                break;

            case 1:
                if (jdepthIndex!=-1) {
                    selectedIndex = jdepthIndex;
                }
                // no subtitles for now
                names = jointDepths;

                break;

            case 2:
                if (lineExchangeIndex!=-1) {
                    selectedIndex = lineExchangeIndex;
                }
                // line exchanges
                for (int k=0; k<lineExchanges.size(); k++) {
                    names.add(lineExchanges.get(k).getLabel());
                    subtitles.add(lineExchanges.get(k).getDetail());
                }
                break;

            case 3:
                showKvSlider = true;
                // a radius change since the choice may have left the chosen cabinet out of the list
                if (cabinIndex!=-1 && cabinIndex<cabins.size()) {
                    selectedIndex = cabinIndex;
                }
                // cabinets of the selected LE
                for (int k=0; k<cabins.size(); k++) {
                    names.add(cabins.get(k).getLabel());
                    subtitles.add(cabins.get(k).getDetail());
                }
                break;

            case 4:
                if (boxIndex!=-1) {
                    selectedIndex = boxIndex;
                }

                for (int k=0; k<elements.size(); k++) {
                    names.add(elements.get(k).getLabel());
                    subtitles.add(elements.get(k).getDetail());
                    hasCoords.add(elements.get(k).loadCoordinates());
                    Logger.log(TAG, "cc- adding "+ elements.get(k).loadCoordinates()+" for "+ elements.get(k).getLabel());
                }

                break;
        }

        // initially selected name
        String selectedName=names.get(selectedIndex);
        final int initialIndex = selectedIndex;

        choiceList = new ListView(this);
        choiceItems = new ArrayList<ChoiceItem>();
        Logger.log(TAG, "cc- selector->"+selector+", hasCoords.size()->"+hasCoords.size()+", elements.size()->"+names.size());
        for (int i=0; i<names.size(); i++) {
            boolean selected = (i==selectedIndex) ? true: false;
            boolean mappable;
            // Only the element step fills hasCoords, so only then can its size match.
            if (hasCoords.size()==names.size()) {
                mappable = elements.get(i).loadCoordinates();
                Logger.log(TAG, "cc- has coord->"+mappable+", elm->"+elements.get(i).getLabel());
            }
            else {
                mappable = false;
            }
            // Subtitles are used only when there is one per name; otherwise every row gets an
            // empty subtitle, as for the type list.
            if (subtitles.size()==0 || (subtitles.size()!=names.size())) {
                ChoiceItem ch = new ChoiceItem(names.get(i), "", selected, mappable);
                choiceItems.add(ch);
            }
            else {
                ChoiceItem ch = new ChoiceItem(names.get(i), subtitles.get(i), selected, mappable);
                choiceItems.add(ch);
            }
        }

        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_choose_data, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable (false);
        builder.setView(dialogView);

        LinearLayout kvLayout = dialogView.findViewById(R.id.kv_radius_layout);
        increaseRadiusButton = dialogView.findViewById(R.id.btn_increase_radius);
        decreaseRadiusButton = dialogView.findViewById(R.id.btn_decrease_radius);
        radiusDescription = dialogView.findViewById(R.id.kv_radius_description);

        // Radius controls only for the cabinet list. Button states follow the current radius: at
        // minRadius decrease is off, at maxRadius increase is off, in between both are on; bounds
        // 5 and 30 with 12 selected enable both. When min equals max the first branch applies,
        // leaving decrease off and increase on.
        if (showKvSlider) {
            kvLayout.setVisibility(View.VISIBLE);
            increaseRadiusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeRadius(1);
                }
            });


            decreaseRadiusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    changeRadius(-1);
                }
            });

            // disable control if limit reached
            if (selectedRadius==minRadius) {
                decreaseRadiusButton.setEnabled(false);
                increaseRadiusButton.setEnabled(true);

            }
            else if(selectedRadius == maxRadius){
                decreaseRadiusButton.setEnabled(true);
                increaseRadiusButton.setEnabled(false);
            }
            else {
                decreaseRadiusButton.setEnabled(true);
                increaseRadiusButton.setEnabled(true);
            }

            // The label is the radius number followed by a unit suffix.
            String msg= selectedRadius+"\u03bc.";
            radiusDescription.setText(msg);

        }
        else {
            kvLayout.setVisibility(View.GONE);
        }

        Button moreButton = dialogView.findViewById(R.id.choose_button_more);
        Button allowButton = dialogView.findViewById(R.id.choose_button_accept);
        Button dismissButton = dialogView.findViewById(R.id.choose_button_decline);
        TextView chooseTitle = dialogView.findViewById(R.id.choose_data_title);
        chooseTitle.setText(title);

        LinearLayout hasSelectedLayout = dialogView.findViewById(R.id.chosen_elements_layout);
        hasSelectedLayout.setVisibility(View.GONE);

        choiceList = dialogView.findViewById(R.id.element_choice_lv);
        choiceList.setAdapter(choiceAdapter);
        chooseDialog= builder.create();

        // set adapter
        setupChoiceList(R.layout.item_element_choose, choiceList, choiceItems);

        moreButton.setVisibility(View.GONE);

        if (selector == 3) {
            // logic for adding additional cabins
            moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (boxRadius==maxBoxRadius) {
                        return;
                    }
                    boxRadius+=boxRadiusStep;
                    if (boxRadius>maxBoxRadius) {
                        boxRadius=maxBoxRadius;
                    }
                    ArrayList<ChoiceItem> addedItems = new ArrayList<ChoiceItem>();
                    List<Integer> types = new ArrayList<Integer>();
                    types.add(MapItem.CB);
                    int counter=0;

                    Map<String,Double> nearestCabs = NetworkDataCache.nearestElements(MapDataStore.getCenter(),boxRadius,-1,8000.0,types);
                    String leKey = MapDataStore.getCabin(lineExchangeIndex).getKey();
                    cabins.clear();
                    // keep only the cabinets that belong to the selected LE
                    for (String cabKey: nearestCabs.keySet()) {
                        Cabinet cabinet = NetworkDataCache.getCabinet(cabKey);
                        if (cabinet!=null && cabinet.getLineExchangeKey().equals(leKey)) {
                            cabins.add(cabinet);
                            boolean selected = (selectedIndex==counter) ? true : false;
                            ChoiceItem choiceItem = new ChoiceItem(cabinet.getLabel(), cabinet.getDetail(), selected, false);
                            addedItems.add(choiceItem);
                            counter++;
                        }
                    }
                    MapDataStore.setElements(cabins);
                    setupChoiceList(R.layout.item_element_choose, choiceList, addedItems);
                    NetworkDataCache.groupByRadius(MapDataStore.getCenter(),leKey,types,100);
                }
            });
        }
        else {
            moreButton.setVisibility(View.GONE);
        }
        // Without a tap the preselected position is taken; onSelectorResult runs before the dialog
        // closes.
        allowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int sel = itemSelected ? selectedIndex : initialIndex;
                onSelectorResult(selector, sel);
                chooseDialog.dismiss();
                dialogOpen = false;

            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseDialog.dismiss();
                dialogOpen = false;
            }
        });

        chooseDialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(chooseDialog.getWindow().getAttributes());
        layoutParams.width = computeDialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.log(TAG, "cc- layout. datachoice.width->"+layoutParams.width);
        chooseDialog.getWindow().setAttributes(layoutParams);
        chooseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set after show; the guard at the top then ignores further card taps until a button
        // clears it.
        dialogOpen = true;

    }

    /**
     * Multi-select chooser for the element step. Rows are built from elements with the committed
     * keys of selectedBoxes preselected; taps edit pendingBoxes, a copy made on open, under
     * per-type limits, so edits are dropped on decline. Accept copies pendingBoxes into
     * selectedBoxes and calls applySelectedBoxes. Needs elements to be non-empty, which the
     * element card checks.
     */
    private void showBoxChooser() {

        if (dialogOpen) {
            return;
        }

        selectedIndex = 0;
        itemSelected = false;

        final List<String> names = new ArrayList<String>();
        final List<String> subtitles = new ArrayList<String>();
        final List<Integer> typeCodes = new ArrayList<Integer>();
        List<Boolean> hasCoords = new ArrayList<>();
        // selectedItems mirrors each row's selected state by position in elements; typeCodes gives
        // each row's type code for the limits.
        final List<Boolean> selectedItems = new ArrayList<Boolean>();

        if (boxIndex!=-1) {
            selectedIndex = boxIndex;
        }

        for (int k=0; k<elements.size(); k++) {
            names.add(elements.get(k).getLabel());
            subtitles.add(elements.get(k).getDetail());
            hasCoords.add(elements.get(k).loadCoordinates());
            typeCodes.add(elements.get(k).getTypeCode());
            selectedItems.add(false);
        }

        // initially selected name
        final String selectedName=names.get(selectedIndex);

        ArrayList<ChoiceItem> boxItems = new ArrayList<ChoiceItem>();

        for (int i=0; i<names.size(); i++) {

            boolean selected;
            if (selectedBoxes.containsKey(elements.get(i).getKey())) {
                selected = true;
                selectedItems.set(i, true);
            }
            else {
                selectedItems.set(i,false);
                selected = false;
            }

            boolean mappable = hasCoords.get(i);
            if (subtitles.size()==0 || (subtitles.size()!=names.size())) {
                ChoiceItem ch = new ChoiceItem(names.get(i), "", selected,  mappable);
                boxItems.add(ch);
            }
            else {
                ChoiceItem ch = new ChoiceItem(names.get(i), subtitles.get(i), selected, mappable);
                boxItems.add(ch);
            }

        }

        // initial selection
        final List<String> choiceElementNames = new ArrayList<String>(names);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_choose_data, null);

        TextView chooseTitle = dialogView.findViewById(R.id.choose_data_title);
        LinearLayout hasSelectedLayout = dialogView.findViewById(R.id.chosen_elements_layout);
        hasSelectedLayout.setVisibility(View.VISIBLE);

        final TextView chosenElements = dialogView.findViewById(R.id.chosen_elements);
        chooseTitle.setText(getResources().getString(R.string.hint_box));

        // hide slider
        LinearLayout kvLayout = dialogView.findViewById(R.id.kv_radius_layout);
        kvLayout.setVisibility(View.GONE);

        choiceList = dialogView.findViewById(R.id.element_choice_lv);
        builder.setView(dialogView);
        builder.setCancelable (false);

        // start with initial items
        pendingBoxes = new HashMap<String, Integer> (selectedBoxes);
        chosenElements.setText(describeSelectedBoxes());

        Button allowButton = dialogView.findViewById(R.id.choose_button_accept);
        Button dismissButton = dialogView.findViewById(R.id.choose_button_decline);
        Button moreButton = dialogView.findViewById(R.id.choose_button_more);

        moreButton.setVisibility(View.GONE);

        chooseDialog = builder.create();
        final ArrayAdapter adapter = new ElementChoiceAdapter(getApplicationContext(), R.layout.item_element_choose, boxItems);
        choiceList.setAdapter(adapter);

        choiceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // selected element
                selectedElementKey = choiceElementNames.get(position);
                itemSelected = true;
                selectedIndex = position;

                // toggle the clicked item; a new selection is validated against the type rules
                for (int i=0; i<adapter.getCount(); i++) {

                    if (adapter.getItem(i)!=null) {
                        if (position==i) {
                            if (selectedItems.get(i)) {
                                ((ChoiceItem)adapter.getItem(i)).setSelected(false);
                                selectedItems.set(i, false);
                                pendingBoxes.remove(elements.get(i).getKey());
                            }
                            else {

                                // Tapping a row with coordinates while the type at position 0 is
                                // chosen shows an informational toast; the type limits below still
                                // decide the outcome.
                                if (hasCoords.get(i) && elementTypeIndex != -1 && elementTypes.get(elementTypeIndex).equals("BOX / \u0395\u0399\u03a3\u0391\u0393\u03a9\u0393\u0397")) {
                                    Toast.makeText(getApplicationContext(), "\u03a4\u03bf \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf \u03b4\u03b9\u03b1\u03b8\u03ad\u03c4\u03b5\u03b9 \u03ae\u03b4\u03b7 \u03c3\u03c5\u03bd\u03c4\u03b5\u03c4\u03b1\u03b3\u03bc\u03ad\u03bd\u03b5\u03c2", Toast.LENGTH_SHORT).show();
                                }

                                // count the already selected items per type code
                                int type8select =0;
                                int type701select =0;
                                int type702select =0;
                                for (int k=0; k<selectedItems.size(); k++) {
                                    if (selectedItems.get(k)) {
                                        switch (typeCodes.get(k)) {
                                            case 8 : type8select++; break;
                                            case 701 : type701select++; break;
                                            case 702 : type702select++; break;
                                        }
                                    }
                                }

                                String msg="";
                                boolean allowed;

                                // Rows with a type code other than 8, 701 or 702 are refused.
                                // Example: with two 701 rows selected, a third 701 passes (2 is
                                // below 5), while a 702 or type 8 row is refused with a toast.
                                switch (typeCodes.get(position)) {

                                    case 8:
                                        // at most 1 item of type 8, not mixed with other types
                                        if (type8select<1 && type701select==0 && type702select==0) {
                                            allowed=true;
                                        }
                                        else {
                                            msg="\u0395\u03c0\u03b9\u03c4\u03c1\u03ad\u03c0\u03b5\u03c4\u03b1\u03b9 \u03bd\u03b1 \u03b5\u03c0\u03b9\u03bb\u03ad\u03be\u03b5\u03c4\u03b5 \u03ad\u03bd\u03b1\u03bd \u03c4\u03cd\u03c0\u03bf \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf\u03c5. \u038c\u03c7\u03b9 \u03c0\u03b5\u03c1\u03b9\u03c3\u03c3\u03cc\u03c4\u03b5\u03c1\u03b1 \u03b1\u03c0\u03cc "+1+" \u03bc\u03bf\u03cd\u03c6\u03b1";
                                            allowed = false;
                                        }
                                        break;

                                    case 701:
                                        // at most 5 items of type 701, not mixed with other types
                                        if (type701select<5 && type702select==0 && type8select==0) {
                                            allowed=true;
                                        }
                                        else {
                                            msg="\u0395\u03c0\u03b9\u03c4\u03c1\u03ad\u03c0\u03b5\u03c4\u03b1\u03b9 \u03bd\u03b1 \u03b5\u03c0\u03b9\u03bb\u03ad\u03be\u03b5\u03c4\u03b5 \u03ad\u03bd\u03b1\u03bd \u03c4\u03cd\u03c0\u03bf \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf\u03c5. \u038c\u03c7\u03b9 \u03c0\u03b5\u03c1\u03b9\u03c3\u03c3\u03cc\u03c4\u03b5\u03c1\u03b1 \u03b1\u03c0\u03cc "+5+" BOX";
                                            allowed = false;
                                        }
                                        break;

                                    case 702:
                                        // at most 1 item of type 702, not mixed with other types
                                        if (type702select<1 && type701select==0 && type8select==0) {
                                            allowed=true;
                                        }
                                        else {
                                            msg="\u0395\u03c0\u03b9\u03c4\u03c1\u03ad\u03c0\u03b5\u03c4\u03b1\u03b9 \u03bd\u03b1 \u03b5\u03c0\u03b9\u03bb\u03ad\u03be\u03b5\u03c4\u03b5 \u03ad\u03bd\u03b1\u03bd \u03c4\u03cd\u03c0\u03bf \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf\u03c5. \u038c\u03c7\u03b9 \u03c0\u03b5\u03c1\u03b9\u03c3\u03c3\u03cc\u03c4\u03b5\u03c1\u03b1 \u03b1\u03c0\u03cc "+1+" \u03b5\u03b9\u03c3\u03b1\u03b3\u03c9\u03b3\u03ae";
                                            allowed = false;
                                        }
                                        break;

                                    default:
                                        allowed=false;
                                }

                                if (allowed) {
                                    ((ChoiceItem)adapter.getItem(i)).setSelected(true);
                                    selectedItems.set(i, true);
                                    pendingBoxes.put(elements.get(i).getKey(), i);
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // The summary is recomputed from pendingBoxes after every tap.
                chosenElements.setText(describeSelectedBoxes());

            }

        });

        allowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialogOpen=false;
                // A fresh copy, so the committed map and pendingBoxes do not share entries.
                selectedBoxes = new HashMap<String, Integer> (pendingBoxes);
                applySelectedBoxes();
                chooseDialog.dismiss();

            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogOpen=false;
                chooseDialog.dismiss();
            }
        });

        chooseDialog.show();
        dialogOpen = true;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(chooseDialog.getWindow().getAttributes());
        layoutParams.width = computeDialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.log(TAG, "cc- layout. datachoice.width->"+layoutParams.width);
        chooseDialog.getWindow().setAttributes(layoutParams);
        chooseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Moves the cabinet list one distance step: direction -1 keeps every group closer than the
     * current radius and ends on the largest of them; +1 keeps every group up to the current
     * radius plus the next one beyond it. Other directions, and moves past minRadius or maxRadius,
     * are ignored. Example: groups 5, 12 and 30 with 12 selected give the cabinets of group 5
     * (radius 5) going down, or of all three (radius 30) going up. The list is rebuilt with
     * nothing selected and MapDataStore gets the new cabins.
     */
    private void changeRadius(int direction) {

        if (direction!=-1 && direction!=1) {
            return;
        }

        if (direction==-1 && selectedRadius==minRadius) {
            return;
        }
        if (direction==+1 && selectedRadius==maxRadius) {
            return;
        }

        boolean skippedUpperGroup=false;

        int startRadius = selectedRadius;
        cabins.clear();

        List<Integer> elementTypes = new ArrayList<>();
        elementTypes.add(MapItem.CB);

        TreeMap<Integer, Map<String, Double>> distanceGroups = NetworkDataCache.groupByRadius(MapDataStore.getCenter(),
                MapDataStore.getCabin(lineExchangeIndex).getKey(), elementTypes, searchLimit);

        for (Integer dist: distanceGroups.keySet()) {

            Map<String, Double> elmGroup = distanceGroups.get(dist);
            if (direction==-1) {
                // all groups below the current radius
                if (dist<startRadius) {
                    selectedRadius = dist;
                    for (String key: elmGroup.keySet()) {
                        cabins.add(NetworkDataCache.getElement(key));
                    }
                }
            }

            else {
                // groups up to and including the first one above the current radius
                if (dist>startRadius) {
                    // The first group beyond the start radius is taken; reaching a second one
                    // stops the loop.
                    if (!skippedUpperGroup) {
                        skippedUpperGroup = true;
                    }
                    else {
                        break;
                    }
                }
                selectedRadius = dist;
                for (String key: elmGroup.keySet()) {
                    cabins.add(NetworkDataCache.getElement(key));
                }
            }

        }

        ArrayList<ChoiceItem> choiceItems = new ArrayList<ChoiceItem>();
        for (int i=0; i<cabins.size(); i++) {
            ChoiceItem ch = new ChoiceItem(cabins.get(i).getLabel(), cabins.get(i).getDetail(), false, false);
            choiceItems.add(ch);
        }
        MapDataStore.setElements(cabins);
        setupChoiceList(R.layout.item_element_choose, choiceList, choiceItems);
        String msg= selectedRadius+"\u03bc.";
        radiusDescription.setText(msg);

    }

    private int activeSelector; // index of the step card last clicked

    /**
     * Opens the dialog for a step by its index, 0 to 5, with the same checks as the card
     * listeners: the LE list is reloaded first, and the cabinet and element choosers open only
     * when their lists have entries.
     */
    public void onStepClicked (int step) {
        switch (step) {
            case 0:
                showSelector(getResources().getString(R.string.hint_element_type), 0);
                break;
            case 1:
                // no selection needed
                showJointDepthPicker();
                break;
            case 2:
                lineExchanges = MapDataStore.getCabins();
                showSelector(getResources().getString(R.string.hint_line_exchange), 2);
                break;
            case 3:

                if (cabins.size()>0) {
                    showSelector(getResources().getString(R.string.hint_cabin), 3);
                }
                else {
                    Snackbar.make(rootView, getResources().getString(R.string.hint_line_exchange), Snackbar.LENGTH_SHORT).show();
                }

                break;
            case 4:

                if (elements.size()>0) {
                    showBoxChooser();
                }
                else {
                    // inform: need to select LE and OD first
                    Snackbar.make(rootView, "\u0395\u03a0\u0399\u039b\u0395\u039e\u03a4\u0395 \u0391\u03a3\u03a4\u0399\u039a\u039f \u039a\u0395\u039d\u03a4\u03a1\u039f \u03ba\u03b1\u03b9 \u03a5\u03a0\u0391\u0399\u0398\u03a1\u0399\u039f \u039a\u0391\u03a4\u0391\u039d\u0395\u039c\u0397\u03a4\u0397", Snackbar.LENGTH_SHORT).show();
                }

                break;
            case 5:
                showNoteDialog();
                break;

        }
    }

    /**
     * Resets a step named by its id and the steps that depend on it: type resets type and depth
     * and hides the depth card; LE resets LE, cabinet and element and empties cabins and elements;
     * cabinet resets cabinet and element; element resets only itself. For type, LE, cabinet and
     * element an already unset step returns before any repaint; an unknown id resets nothing but
     * still repaints.
     */
    public void handleChangeAction(String targetId) {

        int applyAt;
        switch (targetId) {

            case "change_el_type":
                applyAt=0;
                break;

            case "change_jdepth":
                applyAt=1;
                break;
            case "change_le":
                applyAt =2;
                break;

            case "change_od":
                applyAt=3;
                break;

            case "change_el":
                applyAt=4;
                break;

            default: applyAt = -1;
        }


        switch (applyAt) {
           case 0:

               Logger.log(TAG, "cc- click change bt_delete_el_type");
               if (elementTypeIndex==-1) {
                   return;
               }
                titleElementType.setText(getResources().getString(R.string.hint_element_type));
               elementTypeIndex = -1;
               stepCompleted.set(0, false);
               markStepIncomplete(0);

               // reset joint depth
               jdepthIndex = 0;
               titleJdepth.setText(getResources().getString(R.string.hint_joint_depth));
               markStepIncomplete(1);
               stepCompleted.set(1, false);
               setJdepthVisible(false);
               break;

           case 1:
               Logger.log(TAG, "cc- click change bt_delete_jdepth");
                jdepthIndex = 0;
                stepCompleted.set(1, false);
                markStepIncomplete(1);
                break;

            case 2:
                 if (lineExchangeIndex==-1) {
                     return;
                 }

                 lineExchangeIndex =-1;
                 stepCompleted.set(2, false);
                 markStepIncomplete(2);

                 // reset OD
                 cabinIndex=-1;
                 stepCompleted.set(3, false);
                 markStepIncomplete(3);
                 cabins.clear();

                 // reset element
                 boxIndex=-1;
                 stepCompleted.set(4, false);
                 markStepIncomplete(4);
                 elements.clear();

                break;

            case 3:

                Logger.log(TAG, "cc- click change bt_delete_od");
                if (cabinIndex==-1) {
                    return;
                }
                cabinIndex=-1;
                stepCompleted.set(3, false);
                markStepIncomplete(3);

                // reset element
                boxIndex=-1;
                stepCompleted.set(4, false);
                elements.clear();
                selectedBoxes.clear();
                markStepIncomplete(4);

                break;

            case 4:
                Logger.log(TAG, "cc- click change bt_delete_el");
                if (boxIndex==-1) {
                    return;
                }
                boxIndex=-1;
                selectedBoxes.clear();
                stepCompleted.set(4, false);
                markStepIncomplete(4);
                break;
        }

         refreshStepViews();

    }

    /**
     * Marks a step done after a choice and prepares the next one. Type needs a chosen type, then
     * advances. LE and cabinet are rejected with a snackbar only when unset and the type index is
     * 0 or 1; otherwise a set LE loads cabins through loadCandidateElements and a set cabinet
     * loads elements through NetworkDataCache.findRelated. The element step applies the same check
     * to boxIndex. Depth is simply marked done.
     */
    public void validateStep (int index) {

        switch (index) {
            case 0:

                if (elementTypeIndex!=-1) {

                    stepCompleted.set(0, true);
                    advanceToStep(0, false);

                    if (!jdepthVisible) {
                        // Stepping past the hidden depth row raises furthestStep to at least 2
                        // without painting the row green.
                        advanceToStep (1, true);
                    }
                }
                else {
                    Snackbar.make(rootView,"\u0395\u03c0\u03b9\u03bb\u03ad\u03be\u03c4\u03b5 \u03c4\u03cd\u03c0\u03bf \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf\u03c5", Snackbar.LENGTH_SHORT).show();
                }
                break;
            case 1:
                stepCompleted.set(1, true);
                advanceToStep(1, false);
                break;
            case 2:
                // LE is mandatory for element types 0 and 1; load the cabinets of the chosen LE
                if (lineExchangeIndex==-1 && (elementTypeIndex==0||(elementTypeIndex==1))) {
                    Snackbar.make(rootView,"\u0395\u03c0\u03b9\u03bb\u03ad\u03be\u03c4\u03b5 \u03b1\u03c3\u03c4\u03b9\u03ba\u03cc \u03ba\u03ad\u03bd\u03c4\u03c1\u03bf", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                else {

                    if (lineExchangeIndex!=-1) {
                        cabins.clear();
                        // Replaces cabins and the radius fields for the chosen LE; an earlier
                        // cabinIndex now points into this new list.
                        cabins = loadCandidateElements();
                        Logger.log (TAG, "cc- sort.test, minR->"+minRadius+", maxR->"+maxRadius+", R->"+selectedRadius);
                    }
                    stepCompleted.set(2, true);
                    advanceToStep(2, false);
                }
                break;
            case 3:
                // OD is mandatory for element types 0 and 1; load the elements of the chosen OD
                if (cabinIndex==-1 && (elementTypeIndex==0||(elementTypeIndex==1))) {
                    Snackbar.make(rootView,"\u0395\u03c0\u03b9\u03bb\u03ad\u03be\u03c4\u03b5 \u03c5\u03c0\u03b1\u03af\u03b8\u03c1\u03b9\u03bf \u03ba\u03b1\u03c4\u03b1\u03bd\u03b5\u03bc\u03b7\u03c4\u03ae", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                else {
                    if (cabinIndex!=-1) {
                        // Reloads the element candidates for the chosen cabinet on every call.
                        elements = NetworkDataCache.findRelated(cabins.get(cabinIndex).getKey(), "listInit");
                    }
                    stepCompleted.set(3, true);
                    advanceToStep(3, false);

                }

                break;
            case 4:
                if (boxIndex==-1 &&(elementTypeIndex==0||(elementTypeIndex==1))) {
                    Snackbar.make(rootView,"\u0395\u03c0\u03b9\u03bb\u03ad\u03be\u03c4\u03b5 \u03c3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                else {
                    stepCompleted.set(4, true);
                    advanceToStep(4, false);
                }

                break;

        }
    }

    /**
     * Keeps the soft keyboard hidden when the form window opens.
     */
    public void configureSoftInput() {
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

   @Override
    public void onBackPressed() {
        showCancelConfirmation();
    }

    /**
     * Order matters: layout and views first, then bindStepClickListeners, which creates
     * stepCompleted and stepLayouts before the single-LE shortcut calls validateStep; the step
     * labels and hidden depth card are set last, so the form starts in its five-step box layout.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super. onCreate (savedInstanceState);

        Logger.log (TAG, "cc- starting InputActivity");

        setContentView (R.layout.activity_input);
        rootView = findViewById(android.R.id.content);

        // Virtual keys depend on the op unit id; a joint chosen before any LE or cabinet gets
        // these as parents.
        virtualLeKey = "VIRTUAL_LE_OP_"+ AppPreferences.getOpUnitId(InputActivity.this);
        virtualOdKey = "VIRTUAL_OD_OP_"+ AppPreferences.getOpUnitId(InputActivity.this);

        // initialize data
        elementTypes.clear();
        // Cleared first because the list is static and would otherwise keep entries from an
        // earlier instance.
        elementTypes.add("BOX / \u0395\u0399\u03a3\u0391\u0393\u03a9\u0393\u0397");
        elementTypes.add("\u039c\u039f\u03a5\u03a6\u0391 \u039f\u03a0\u03a4\u0399\u039a\u039f\u03a5");
        elementTypes.add("\u039c\u039f\u03a5\u03a6\u0391 \u03a7\u0391\u039b\u039a\u039f\u03a5");

        jointDepths.clear();
        jointDepths.add("0,5 \u03bc.");
        jointDepths.add("1 \u03bc.");
        jointDepths.add("1,5 \u03bc.");
        jointDepths.add("2 \u03bc.");
        jointDepths.add("2,5 \u03bc.");
        jointDepths.add("3 \u03bc.");
        jointDepths.add("3,5 \u03bc.");
        jointDepths.add("4 \u03bc.");

        elementTypeCard = findViewById(R.id.cardview_el_type);
        jdepthCard = findViewById(R.id.cardview_jdepth);
        leCard = findViewById(R.id.cardview_le);
        odCard = findViewById(R.id.cardview_od);
        elementCard = findViewById(R.id.cardview_el);
        notesCard = findViewById(R.id.cardview_notes);

        // add listeners to step card views
        elementTypeCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(0); }
        });
        jdepthCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(1); }
        });
        leCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(2); }
        });
        odCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(3); }
        });
        elementCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(4); }
        });
        notesCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onStepClicked(5); }
        });

        titleElementType = findViewById(R.id.title_el_type);
        titleJdepth = findViewById(R.id.title_jdepth);
        titleLe = findViewById(R.id.title_le);
        titleOd = findViewById(R.id.title_od);
        titleElement = findViewById(R.id.title_el);
        titleNotes = findViewById(R.id.title_notes);

        subtitleElementType = findViewById(R.id.subtitle_el_type);
        subtitleJdepth = findViewById(R.id.subtitle_jdepth);
        subtitleLe = findViewById(R.id.subtitle_le);
        subtitleOd = findViewById(R.id.subtitle_od);
        subtitleElement = findViewById(R.id.subtitle_el);
        subtitleNotes = findViewById(R.id.subtitle_notes);

        stepElementTypeLabel = (TextView) findViewById (R.id.step_el_type_label);
        stepJdepthLabel = (TextView) findViewById (R.id.step_jdepth_label);
        stepLeLabel = (TextView) findViewById (R.id.step_le_label);
        stepOdLabel = (TextView) findViewById (R.id.step_od_label);
        stepElementLabel = (TextView) findViewById (R.id.step_el_label);
        stepNotesLabel = (TextView) findViewById (R.id.step_notes_label);

        // Save runs saveMeasurement, which refuses while isSaveReady is false; cancel asks for
        // confirmation first.
        saveButton = findViewById(R.id.save_data_btn);
        cancelButton = findViewById(R.id.cancel_data_btn);
        saveButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                saveMeasurement();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                showCancelConfirmation();
            }
        });

        // initialize toolbar and other action control events
        setupToolbar();
        bindStepClickListeners();

        // get any location lookup information
        address = MarkerManager.getAddress();
        // Only a known address is stored: addr_distance is the distance from the address point to
        // the map centre, followed by each address part that is present.
        if (address != null) {
            MapDataStore.putData("addr_distance", MarkerManager.distanceBetween(new LatLng(address.getLatitude(), address.getLongitude()), new LatLng(MapDataStore.getCenter().latitude, MapDataStore.getCenter().longitude)), "measurement");

            // store the address parts with the measurement
            String addressLine = address.getAddressLine(0);
            String thoroughfare = address.getThoroughfare();
            String feature = address.getFeatureName();
            String admin_region = address.getAdminArea();
            String subadmin_region = address.getSubAdminArea();
            String locality = address.getLocality();
            String postal_code = address.getPostalCode();
            if (address.hasLatitude()) {
                MapDataStore.putData("addr_latitude", address.getLatitude(), "measurement");
            }
            if (address.hasLongitude()) {
                MapDataStore.putData("addr_longitude", address.getLongitude(), "measurement");
            }
            if (addressLine != null) {
                MapDataStore.putData("address_line", addressLine, "measurement");
            }
            if (thoroughfare != null) {
                MapDataStore.putData("thoroughfare", thoroughfare, "measurement");
            }
            if (feature != null) {
                MapDataStore.putData("feature", feature, "measurement");
            }
            if (admin_region != null) {
                MapDataStore.putData("admin_region", admin_region, "measurement");
            }
            if (subadmin_region != null) {
                MapDataStore.putData("subadmin_region", subadmin_region, "measurement");
            }
            if (locality != null) {
                MapDataStore.putData("locality", locality, "measurement");
            }
            if (postal_code != null) {
                MapDataStore.putData("postal_code", postal_code, "measurement");
            }

        }

        // With exactly one LE it is chosen at once and validateStep(2) loads its cabinets, so the
        // user can go straight to the cabinet step. On a fresh instance lineExchangeIndex is -1,
        // so the inner block runs.
        lineExchanges =MapDataStore.getCabins();

        // if single le element exists, then directly jump to step 2
        if (lineExchanges.size()==1) {

            if (lineExchangeIndex!=0) {
                lineExchangeIndex =0;
                titleLe.setText(MapDataStore.getCabin(0).getLabel());
                subtitleLe.setText(getResources().getString(R.string.label_line_exchange));
                handleChangeAction("change_od");
                if (jointSelected) {
                    MapDataStore.putData ("parent_le_key", MapDataStore.getCabin(0).getKey(), "element");
                    MapDataStore.putData ("parent_od_Key", virtualOdKey, "element");
                    MapDataStore.removeData ("parent_element_key", "element");
                }
            }

            validateStep(2);

        }

        // Starts with the depth step hidden and five-step numbering; a joint type choice shows it
        // later.
        setStepLabels(false);
        jdepthCard.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate (R.menu.menu_input , menu);
        return true;
    }

    /**
     * The field info item opens the legend dialog; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.show_field_info:
                showFieldInfoDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // LIFECYCLE MANAGEMENT
    // =============================================
    @Override
    protected void onPause() {
        // Lifecycle hooks only log and delegate.
        Logger.log (TAG, "cc- pausing InputActivity");
        super.onPause();
    }

    @Override
    protected void onResume() {

        Logger.log (TAG, "cc- resuming InputActivity");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Logger.log (TAG, "cc- stopping InputActivity");
        super.onStop();
    }

// ====================================  NOTE  ================================= //

    private void showNoteDialog () {

        // Full-screen note editor. The current note is read back from the notes card title, with
        // the hint text counted as empty; finish stays disabled until the text changes. Finish
        // with text stores it as note_text and creates a Note; finish when empty removes both.
        // Closing with changes asks for confirmation, and either close path sets the step state
        // from the text the dialog opened with.
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_note);
        dialog.setCancelable(true);

        ImageButton closeButton = dialog.findViewById(R.id.bt_note_close);
        ImageButton finishButton = dialog.findViewById(R.id.bt_note_done);
        ImageButton deleteTextButton = dialog.findViewById(R.id.bt_note_delete);
        ImageButton undoDeleteTextButton = dialog.findViewById(R.id.bt_note_undodelete);
        noteLengthIndicator = dialog.findViewById(R.id.note_length_indicator);

        finishButton.setEnabled(false);
        finishButton.setAlpha(0.5f);

        undoDeleteTextButton.setEnabled(false);
        undoDeleteTextButton.setAlpha(0.5f);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // Without a window the dialog is never shown.
        if (dialog.getWindow() == null) {
            return;
        }
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        EditText editText = dialog.findViewById(R.id.et_post);
        // The card title doubles as the stored note, so reopening the dialog shows the last
        // finished text.
        String stored = titleNotes.getText().toString();
        noteText = stored;
        previousNoteText = stored;

        String notesHint = getResources().getString(R.string.hint_notes);
        // set previous note (if any)
        if (noteText.equals(notesHint)) {
            stored="";
            noteText="";
            previousNoteText="";
        }
        // The text at open, compared on close to detect edits.
        final String original = stored;
        // check whether to disable delete button

        if (stored.length()>0)  {
            deleteTextButton.setEnabled(true);
            deleteTextButton.setAlpha (1f);
        }
        else {
            deleteTextButton.setEnabled(false);
            deleteTextButton.setAlpha (0.5f);
        }
        editText.setText((stored));

        // The counter starts from the opening text; a 42-character note shows "42/500".
        int noteLength = stored.length();
        String lengthStr = noteLength+"/500";
        noteLengthIndicator.setText(lengthStr);

        TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every change enables finish and counts the trimmed text, so "  abc " shows "3/500".
            // Non-empty text becomes previousNoteText and disables undo; empty text disables
            // delete but keeps previousNoteText, so undo after delete restores the last non-empty
            // text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean validEditText = !s.toString().trim().isEmpty();
                noteText = s.toString().trim();
                int textLength = noteText.length();
                String lengthStr = textLength+"/500";
                noteLengthIndicator.setText(lengthStr);

                finishButton.setEnabled(true);
                finishButton.setAlpha (1f);

                // undo deletion
                if (validEditText) {
                    deleteTextButton.setEnabled(true);
                    deleteTextButton.setAlpha(1f);

                    // undo action
                    undoDeleteTextButton.setEnabled(false);
                    undoDeleteTextButton.setAlpha(0.5f);

                    previousNoteText = noteText;
                }
                else {
                    deleteTextButton.setEnabled(false);
                    deleteTextButton.setAlpha (0.5f);
                }
                // cut the note at 500 characters
                if (noteText.length()> 500) {
                    // setText re-enters this listener with the first 500 characters of the trimmed
                    // text; 503 characters become 500 and the counter reads "500/500".
                    editText.setText(noteText.substring(0, 500));
                }

            }


        };

        editText.addTextChangedListener(tw);

        deleteTextButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                // Clearing runs the watcher with empty text, which disables delete; undo is
                // enabled after that.
                editText.setText("");
                undoDeleteTextButton.setEnabled(true);
                undoDeleteTextButton.setAlpha(1f);

            }
        });

        undoDeleteTextButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View view) {
                // Restoring runs the watcher again, which re-enables delete and disables undo.
                editText.setText(previousNoteText);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // no change has occurred
                if (noteText.equals(original)) {
                    // Hides the keyboard, then sets the notes step from the text at open: done
                    // when it was non-empty, otherwise unfinished.
                    View myView = dialog.getCurrentFocus();
                    if (myView != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                        }
                    }

                    if (original.length() > 0) {
                        stepCompleted.set(5, true);
                        markStepComplete(5);

                    } else {
                        stepCompleted.set(5, false);
                        markStepIncomplete(5);
                    }

                    dialog.dismiss();
                }

                // ask for confirmation
                else {
                    // The positive answer closes with the same step state as the unchanged path;
                    // the negative answer keeps the editor open.
                    AlertDialog alert = new AlertDialog.Builder(InputActivity.this).create();
                    alert.setTitle("\u0391\u039a\u03a5\u03a1\u03a9\u03a3\u0397 \u03a0\u0391\u03a1\u0391\u03a4\u0397\u03a1\u0397\u03a3\u0395\u03a9\u039d");
                    alert.setMessage("\u039f\u03b9 \u03c4\u03b5\u03bb\u03b5\u03c5\u03c4\u03b1\u03af\u03b5\u03c2 \u03b1\u03bb\u03bb\u03b1\u03b3\u03ad\u03c2 \u03c3\u03c4\u03b9\u03c2 \u03c0\u03b1\u03c1\u03b1\u03c4\u03b7\u03c1\u03ae\u03c3\u03b5\u03b9\u03c2 \u03b8\u03b1 \u03c7\u03b1\u03b8\u03bf\u03cd\u03bd. \u0395\u03af\u03c3\u03c4\u03b5 \u03b2\u03ad\u03b2\u03b1\u03b9\u03bf\u03b9;");
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "\u039d\u0391\u0399", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int which) {

                            View myView = dialog.getCurrentFocus();
                            if (myView != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                                }
                            }

                            if (original.length() > 0) {
                                stepCompleted.set(5, true);
                                markStepComplete(5);
                            } else {
                                stepCompleted.set(5, false);
                                markStepIncomplete(5);
                            }

                            dialog.dismiss();
                        }
                    });
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "\u039f\u03a7\u0399", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog2, int which) {
                            dialog2.dismiss();
                        }
                    });
                    alert.show();

                }

            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finish with text puts it on the card title and into note_text and builds a new
                // Note; otherwise the card returns to its hint, note_text is removed and note set
                // to null, so saveMeasurement writes no note.
                if (noteText.length()>0) {
                    titleNotes.setText(noteText);
                    subtitleNotes.setText("\u03a3\u0397\u039c\u0395\u0399\u03a9\u03a3\u0397");
                    MapDataStore.putData ("note_text", noteText, "measurement");
                    stepCompleted.set(5, true);

                    // create new note
                    Logger.createNoteKey(AppPreferences.getUserId(getApplicationContext()));
                    Logger.getDate("h", 0);
                    AppPreferences.getUserFullName(getApplicationContext());
                    AppPreferences.getOpUnitId(getApplicationContext());
                    // Note built from the application context and the text; saveMeasurement later
                    // reads its key, time and user name.
                    note = new Note(getApplicationContext(), noteText);
                    markStepComplete(5);
                }
                else {
                    titleNotes.setText(notesHint);
                    subtitleNotes.setText("\u03a0\u03a1\u039f\u0391\u0399\u03a1\u0395\u03a4\u0399\u039a\u039f \u03a0\u0395\u0394\u0399\u039f");
                    MapDataStore.removeData ("note_text", "measurement");
                    stepCompleted.set(5, false);
                    note = null;
                    markStepIncomplete(5);
                }

                View myView = dialog.getCurrentFocus();
                if (myView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(myView.getWindowToken(), 0);
                    }
                }

                dialog.dismiss();

            }
        });

        dialog.show();
        // The full-screen size is applied after show.
        dialog.getWindow().setAttributes(layoutParams);

    }
}
