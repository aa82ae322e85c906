/*
 * Runs the pin-data dialogs for a BaseActivity and writes what the user picks back into a
 * PinDataFragment. showSelector opens a single-choice list for one of seven selector codes: pin
 * types, radius labels, cabin exchanges, fixed-cable exchanges, nearby cabinets grouped by radius,
 * fixed cables, or related items. Its accept button sends the picked index through
 * acceptSelection. showChooser opens a multi-choice list of the items related to the chosen
 * cabinet or fixed cable, with limits per type code, and hands the box map to the fragment;
 * showDepthPicker maps a NumberPicker index to a depth. The candidate lists and shown counts are
 * static, so lists loaded by one call (elementChoices, subElementChoices, currentItems) are read
 * by later calls, and each show method returns early while dialogOpen is set.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.admin.users.PinDataFragment;
import app.field.model.Cabinet;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.map.marker.Logger;
import app.map.marker.TitledItemComparator;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.activity.BaseActivity;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One instance serves one BaseActivity, whose window manager, layout inflater and resources back
 * every dialog here; the static lists are shared by all instances.
 */
public class ElementChooser {

    /**
     * Tag passed to Logger.debug for the selector and dialog-width traces.
     */
    private final static String TAG = "d";
    /**
     * Kept as a field so the depth picker's button listeners can dismiss the dialog they belong
     * to.
     */
    AlertDialog pickerDialog;
    /**
     * Replaced with a fixed four-name list by every constructor call; selector 0 shows it and
     * accept maps row i to pin type i + 1.
     */
    private static List<String> typeNames = new ArrayList<>();
    /**
     * Filled by selector 2 from MapDataStore.getCabins(); cabLineExchangeIndex points into it.
     */
    private static List<MapItem> cabLineExchanges = new ArrayList<>();
    /**
     * Filled by selectors 3 and 5 from MapDataStore.getFixedCableCabins(); fcLineExchangeIndex
     * points into it and getSubElements reads it.
     */
    private static List<MapItem> fcLineExchanges = new ArrayList<>();

    /**
     * Cabinets near the map centre, loaded by selector 4 and rebuilt by increase, decrease and the
     * more listener, each of which also publishes it through MapDataStore.setElements; showChooser
     * with net selection 1 reads it at elementIndex.
     */
    private static List<MapItem> elementChoices = new ArrayList<>();
    /**
     * Fixed cables loaded by selector 5 through getSubElements; showChooser with net selection 2
     * reads it at fcIndex.
     */
    private static List<MapItem> subElementChoices = new ArrayList<>();
    /**
     * Items related to the chosen cabinet or cable, set by showChooser and listed again by
     * selector 6; it keeps its last value between calls.
     */
    private static List<MapItem> currentItems = new ArrayList<>();
    /**
     * The more listener raises shownCount by countStep until it reaches maxCount; being static,
     * the raised count carries over to later dialogs, e.g. 3, 6, 9, 12, 15, 18, then 21 clamped to
     * 20.
     */
    static int shownCount = 3;
    static int maxCount = 20;
    static int countStep = 3;

    /**
     * Eight labels set by the constructor and shown as the rows of selector 1.
     */
    private static List<String> radiusLabels;
    AlertDialog choiceDialog;
    /**
     * Rows of the list built by the current showSelector call; each ChoiceItem carries label,
     * detail, selected flag and map flag.
     */
    ArrayList<ChoiceItem> items;
    /**
     * Row currently marked; each dialog opening resets it to 0 or to the stored index, a row click
     * moves it, and decrease moves it to 0 when its row is dropped.
     */
    int selectedIndex;
    ListView listView;
    /**
     * Set by setupList on every rebuild, so the click listener always walks the adapter of the
     * list on screen.
     */
    ArrayAdapter<ChoiceItem> adapter;
    /**
     * Label of the last clicked row in a single-choice list.
     */
    private String selectedKey;
    private Button increaseRadiusBtn;
    private Button decreaseRadiusBtn;
    TextView radiusText;

    /**
     * Box key to row index, loaded from the fragment when showChooser opens and replaced by a copy
     * of chosenBoxes on accept before it is passed to setBoxes.
     */
    private HashMap <String, Integer> boxChoices = new HashMap<>();
    /**
     * Working copy edited by row clicks in showChooser; declining leaves the fragment's boxes as
     * they were because only accept copies it back.
     */
    private HashMap <String, Integer> chosenBoxes = new HashMap<>();
    /**
     * Radius keys from the last loadCandidateElements call: smallest and largest group key,
     * largest group listed, and number of items loaded; 0 means not yet set.
     */
    private int minRadius = 0;
    private int maxRadius = 0;
    private int currentRadius = 0;
    private int itemCount = 0;
    /**
     * loadCandidateElements keeps adding whole radius groups until at least this many items are
     * listed; selector 4 raises it so the preselected row is among them.
     */
    private int itemNumberToShow = 3;
    /**
     * Limit passed to NetworkDataCache.groupByRadius whenever radius groups are loaded.
     */
    private int showUntil = 100;
    /**
     * Set after a dialog is shown and cleared by its accept or decline button; while set every
     * show method returns at once, so only one dialog is open at a time.
     */
    private boolean dialogOpen = false;
    private BaseActivity activity;
    /**
     * True once a click or a decrease fallback has moved the selection; accept then sends
     * selectedIndex instead of the index preselected at opening.
     */
    boolean elementChanged = false;

    private int cabinetIndex = -1;
    private int fcTypeIndex = -1;

    /**
     * Row in cabLineExchanges; set by selector 2 accept, taken from the fragment by selector 4,
     * and used by MapDataStore.getCabin in every radius load; -1 means none.
     */
    private int cabLineExchangeIndex = -1;
    /**
     * Row in fcLineExchanges; taken from the fragment by selectors 3 and 5 and set on selector 3
     * accept; -1 makes getSubElements return an empty list.
     */
    private int fcLineExchangeIndex = -1;

    /**
     * Row in elementChoices chosen for a cabinet; showChooser reads the cabinet at this index for
     * net selection 1.
     */
    private int elementIndex = -1;
    /**
     * Row in subElementChoices chosen for a fixed cable; showChooser reads the cable at this index
     * for net selection 2.
     */
    private int fcIndex = -1;

    /**
     * When not -1, preselects this row in showChooser and in selector 6.
     */
    private int elementIndexInDialog = -1;
    /**
     * Last accepted depth; 999 stands for the "-" row of the picker.
     */
    private double depth = 0;

    /**
     * Each call rebuilds the static radiusLabels and typeNames, so every instance sees the same
     * labels.
     */
    public ElementChooser(BaseActivity baseActivity) {
        this.activity = baseActivity;
        radiusLabels = new ArrayList<String>();
        radiusLabels.add("0,5 μ.");
        radiusLabels.add("1 μ.");
        radiusLabels.add("1,5 μ.");
        radiusLabels.add("2 μ.");
        radiusLabels.add("2,5 μ.");
        radiusLabels.add("3 μ.");
        radiusLabels.add("3,5 μ.");
        radiusLabels.add("4 μ.");
        // the pin types of selector 0, in PinDataFragment.setPinType's order 1..4
        typeNames = Arrays.asList("BOX / ΕΙΣΑΓΩΓΗ", "ΣΥΝΔΕΣΜΟΣ ΟΠΤΙΚΟΥ ΚΑΛΩΔΙΟΥ", "ΣΥΝΔΕΣΜΟΣ ΚΑΛΩΔΙΟΥ ΧΑΛΚΟΥ", "ΣΗΜΕΙΩΣΗ ΣΤΟ ΧΑΡΤΗ");

    }




    /**
     * Returns the screen width in pixels less padding dp on each side, capped at max dp; e.g. with
     * 16 and 360 a 400 dp screen gives min(368, 360) = 360 dp and a 340 dp screen gives 308 dp,
     * both converted by Logger.dpToPx.
     */
    private int dialogWidth(int padding, int max) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return  Math.min(size.x - Logger.dpToPx(padding*2, activity.getApplicationContext()),
                Logger.dpToPx(max, activity.getApplicationContext()));
    }



    /**
     * Builds the chosen-elements line of showChooser: "-" for no box, the element's label for one
     * box, and for several the names sorted by TitledItemComparator, joined by ", " and prefixed
     * with "BOX: ", e.g. "BOX: A1, B2".
     */
    private String getBoxes() {
        StringBuilder label = new StringBuilder();
        if (chosenBoxes.size() == 0) {
            label.append("-");
        } else if (chosenBoxes.size() == 1) {
            String key= "";
            // With exactly one entry, the loop leaves key holding that single key.
            Iterator<String> iter = chosenBoxes.keySet().iterator();
            while (iter.hasNext()) {
                key = iter.next();
            }
            // A single box shows its label, while several boxes show their names.
            label.append(NetworkDataCache.getElement(key).getLabel());
        } else {
            List<MapItem> elms = new ArrayList<>();
            for (String key: chosenBoxes.keySet()) {
                elms.add(NetworkDataCache.getElement(key));
            }
            Collections.sort(elms, new TitledItemComparator());
            for (int i=0; i<elms.size(); i++) {
                label.append(elms.get(i).getName());
                if (i<elms.size()-1) {
                    label.append(", ");
                }
            }
            label.insert(0, "BOX: ");
        }
        return label.toString();

    }


    /**
     * Stores the index picked in showSelector for the given selector and passes the matching item
     * to the fragment; selector 0 passes the pin type. Selector 1 keeps nothing. Does nothing when
     * the fragment is null; a null item at the index stops the call before the fragment is updated.
     */
    private void acceptSelection(PinDataFragment pinDataFragment, int selector, int elmIndex) {
        if (pinDataFragment == null) return;
        switch (selector) {
            case 0:
                pinDataFragment.setPinType(elmIndex + 1);
                break;
            case 1:
                break;
            case 2:
                cabLineExchangeIndex = elmIndex;
                // cabLineExchanges and fcLineExchanges are cast to LocalExchange, so they must hold
                // only that type or the cast throws.
                LocalExchange le = (LocalExchange) cabLineExchanges.get(elmIndex);
                if (le == null) return;
                pinDataFragment.setLineExchange(le, elmIndex);

                break;
            case 3:
                fcLineExchangeIndex = elmIndex;
                le = (LocalExchange) fcLineExchanges.get(elmIndex);
                if (le == null) return;
                pinDataFragment.setLineExchange(le, elmIndex);
                break;
            case 4:
                elementIndex = elmIndex;
                MapItem el = elementChoices.get(elmIndex);
                if (el != null)
                    pinDataFragment.setCab(el, elmIndex);
                break;

            case 5:
                fcIndex = elmIndex;
                MapItem fc = subElementChoices.get(elmIndex);
                if (fc != null)
                    pinDataFragment.setFc(fc, elmIndex);
                break;
            case 6:
                pinDataFragment.setBoxes(boxChoices);

                break;

        }

    }

    /**
     * Used only by showChooser's accept button, whose fragment was already used to open the
     * dialog, so no null check is made here.
     */
    private void acceptSelection(PinDataFragment pinDataFragment) {
        pinDataFragment.setBoxes(boxChoices);
    }





    /**
     * Resets the radius bounds, asks NetworkDataCache.groupByRadius for cabinets (type CB) around
     * the map centre belonging to the cabin at cabLineExchangeIndex, and walks the groups by
     * ascending radius key. Every group sets the bounds; whole groups are added while fewer than
     * itemNumberToShow items are listed. Example: groups 10 (2 items), 20 (1), 40 (3) with
     * itemNumberToShow 3 add 10 and 20, stop at 3 items, and leave min 10, max 40, current 20.
     */
    private List<MapItem> loadCandidateElements() {
        maxRadius = 0;
        minRadius = 0;
        itemCount = 0;
        currentRadius = 0;
        List<Integer> types = new ArrayList<>();
        types.add(MapItem.CB);

        TreeMap<Integer, Map<String, Double>> distanceGroups =
                NetworkDataCache.groupByRadius(MapDataStore.getCenter(), MapDataStore.getCabin(cabLineExchangeIndex).getKey(), types,  showUntil);
        List<MapItem> elm = new ArrayList<>();
        for (Integer key : distanceGroups.keySet()) {
            Map<String, Double> values = distanceGroups.get(key);
            // Since TreeMap keys come in ascending order and 0 marks an unset bound, the first key
            // becomes minRadius.
            if (minRadius == 0 || minRadius > key) {
                minRadius = key;
            }
            if (maxRadius < key) {
                maxRadius = key;
            }
            // Groups are added whole, so itemCount can pass itemNumberToShow, e.g. counts 2 then 5
            // when the second group holds 3.
            if (itemCount < itemNumberToShow) {
                currentRadius = key;
                for (String elmKey : values.keySet()) {
                    elm.add(NetworkDataCache.getElement(elmKey));
                }
                itemCount += values.size();
            }

        }
        return elm;
    }




    /**
     * Widens the list by exactly one radius group: every group up to the current radius stays,
     * plus the first group beyond it. The new current radius is the largest key kept. Returns at
     * once when already at the largest radius; minRadius and maxRadius come from the last
     * loadCandidateElements call.
     */
    private void increase() {
        ArrayList<ChoiceItem> nextList = new ArrayList<>();
        // Returning before clear() leaves the list and buttons untouched at the largest radius.
        if (currentRadius == maxRadius) return;
        int startRadius = currentRadius;
        elementChoices.clear();
        List<Integer> types = new ArrayList<>();
        types.add(MapItem.CB);

        TreeMap<Integer, Map<String, Double>> distanceGroups =
                NetworkDataCache.groupByRadius(MapDataStore.getCenter(), MapDataStore.getCabin(cabLineExchangeIndex).getKey(), types,  showUntil);

        // keep every radius up to the current one plus the first larger one
        boolean firstLarger = true;
        // Once enabled turns false it stays false, so every group after the first larger one is
        // skipped; e.g. current 20 with groups 10, 20, 40, 80 keeps 10, 20 and 40 and ends at 40.
        boolean enabled = true;
        for (Integer key : distanceGroups.keySet()) {
            Map<String, Double> values = distanceGroups.get(key);
            if (key > startRadius) {
                    if (firstLarger)
                        firstLarger = false;
                    else
                        enabled = false;
            }
            if (enabled) {
                currentRadius = key;
                for (String elmKey : values.keySet()) {
                    elementChoices.add(NetworkDataCache.getElement(elmKey));
                }
            }
        }

        // Row flags are rebuilt from selectedIndex, so the same position stays marked after the
        // list grows.
        for (int i=0; i<elementChoices.size(); i++) {
            nextList.add(new ChoiceItem(elementChoices.get(i).getLabel(), elementChoices.get(i).getDetail(), i == selectedIndex, false));
        }
        // Publishes the new list before redrawing so MapDataStore and the dialog show the same
        // cabinets.
        MapDataStore.setElements(elementChoices);

        setupList(R.layout.item_element_choose, listView, nextList);
        String label = currentRadius + "μ.";
        radiusText.setText(label);
        decreaseRadiusBtn.setEnabled(true);
        // Increase stays enabled until the largest group is listed; decrease is always possible
        // after a widening.
        increaseRadiusBtn.setEnabled(currentRadius != maxRadius);

    }

    /**
     * Drops the largest listed group: keeps every group below the current radius, and the new
     * current radius is the largest of those, e.g. 40 with groups 10, 20, 40 becomes 20. Returns
     * at once at minRadius, which also guarantees at least one group remains.
     */
    private void decrease() {
        ArrayList<ChoiceItem> nextList = new ArrayList<>();

        if (currentRadius == minRadius) return;

        int startRadius = currentRadius;
        elementChoices.clear();
        List<Integer> types = new ArrayList<>();
        types.add(MapItem.CB);
        TreeMap<Integer, Map<String, Double>> distanceGroups =
                NetworkDataCache.groupByRadius(MapDataStore.getCenter(), MapDataStore.getCabin(cabLineExchangeIndex).getKey(), types, showUntil);

        // keep only the radii below the current one
        for (Integer key : distanceGroups.keySet()) {
            // TreeMap order makes the last group kept the largest one below startRadius, so
            // currentRadius ends there.
            Map<String, Double> values = distanceGroups.get(key);
            if (key < startRadius) {
                currentRadius = key;
                for (String elmKey : values.keySet()) {
                    elementChoices.add(NetworkDataCache.getElement(elmKey));
                }
            }
        }

        // The nearer groups keep their places, so the selected row stays unless it was left out;
        // then the first row is selected, as when the dialog opens.
        if (selectedIndex >= elementChoices.size()) {
            selectedIndex = 0;
            elementChanged = true;
        }
        for (int i=0; i<elementChoices.size(); i++) {
            nextList.add(new ChoiceItem(elementChoices.get(i).getLabel(), elementChoices.get(i).getDetail(), i == selectedIndex, false));
        }
        MapDataStore.setElements(elementChoices);

        setupList(R.layout.item_element_choose, listView, nextList);

        String label = currentRadius + "μ.";
        radiusText.setText(label);
        increaseRadiusBtn.setEnabled(true);
        decreaseRadiusBtn.setEnabled(currentRadius != minRadius);

    }


    /**
     * Returns the fixed-cable items related to the chosen box type, or an empty list when no type
     * is chosen or nothing is related.
     */
    private List<MapItem> getSubElements() {
        // -1 means no fixed-cable exchange is chosen in the fragment.
        if ((fcLineExchangeIndex == -1) || (fcLineExchanges.size() == 0)) return new ArrayList<>();
        MapItem el = fcLineExchanges.get(fcLineExchangeIndex);
        if (el == null) return new ArrayList<>();
        // findRelated returns every related element; only the fixed cables among them are kept
        // below.
        List<MapItem> elems = NetworkDataCache.findRelated(el.getKey(), "listInit");
        if ((elems == null) || (elems.size() == 0)) return new ArrayList<>();
        List<MapItem> elms = new ArrayList<>();
        for (MapItem elem: elems) {
            if (elem.isFixedCable())
                elms.add(elem);
        }
        return elms;
    }



    /**
     * Creates a new ElementChoiceAdapter for elements, binds it, and installs a click listener
     * that marks the clicked row as the only selected one. Rebuilding replaces the adapter field,
     * which the listener reads, so clicks always act on the rows just shown.
     */
    private void setupList(int code, ListView list, ArrayList<ChoiceItem> elements) {
        adapter = new ElementChoiceAdapter(activity.getApplicationContext(), code, elements);
        list.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recorded together with the row position; accept itself uses selectedIndex.
                selectedKey = elements.get(position).getLabel();
                elementChanged = true;
                selectedIndex = position;
                // Clearing every other flag keeps the list to one marked row.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItem(i) != null) {
                        ChoiceItem ci = adapter.getItem(i);

                        if (position == i) {
                            ci.setSelected(true);
                        } else {
                            ci.setSelected(false);
                        }
                    }
                }
                // The flags live in the ChoiceItems, so the rows are redrawn to show the new mark.
                adapter.notifyDataSetChanged();
            }
        });

    }



    /**
     * Opens the multi-choice box dialog over the items related to the cabinet (net selection 1) or
     * fixed cable (net selection 2) chosen in the fragment. Other selections keep currentItems
     * from an earlier call. Shows a toast and returns without opening a dialog when no items are
     * found; otherwise rows start selected when their key is in the fragment's box codes.
     */
    public void showChooser(PinDataFragment pinDataFragment) {

        if (dialogOpen) return;
        // Per-opening state is reset first so a previous dialog's choices and click flag do not
        // leak into this one.
        chosenBoxes = new HashMap<>();
        boxChoices = new HashMap<>();
        selectedIndex = 0;
        elementChanged = false;

        List<String> elementNames = new ArrayList<>();

        List<String> elementDescs = new ArrayList<>();

        List<Integer> elementTypeCodes = new ArrayList<>();
        List<Boolean> hasCoords = new ArrayList<>();
        List<Boolean> isSelected = new ArrayList<Boolean>();

        if (elementIndexInDialog != -1) {
            selectedIndex = elementIndexInDialog;
        }


        int selector = pinDataFragment.getNetSelection();


        if (selector == 2) {
            // fcIndex and elementIndex must point into lists loaded by an earlier showSelector
            // call; an index of -1 makes get throw.
            currentItems = NetworkDataCache.findRelated(subElementChoices.get(fcIndex).getKey(), "listInit");

        } else if (selector == 1) {
            // The items found here also become the rows of any later selector 6 list.
            currentItems = NetworkDataCache.findRelated(elementChoices.get(elementIndex).getKey(), "listInit");
        }

        if ((currentItems == null) || (currentItems.size() == 0))  {
            Toast.makeText(activity.getApplicationContext(), "Δεν έχει επιλεγεί Υπαίθριος κατανεμητής ή σταθερό καλώδιο", Toast.LENGTH_LONG).show();
            return;
        }

        // These parallel lists are indexed by row, the same as currentItems, and the click
        // listener reads them by position.
        for (int i = 0; i < currentItems.size(); i++) {
            elementNames.add(currentItems.get(i).getLabel());
            elementDescs.add(currentItems.get(i).getDetail());
            hasCoords.add(currentItems.get(i).loadCoordinates());
            elementTypeCodes.add(currentItems.get(i).getTypeCode());
            isSelected.add(false);

        }

        ArrayList<ChoiceItem> items = new ArrayList<>();
        boolean sel = false;
        // The fragment's map replaces boxChoices, so rows whose key it holds open already
        // selected.
        boxChoices = pinDataFragment.getBoxCodes();
        int i = 0;
        for (MapItem it : currentItems) {
            sel = false;

            // isSelected mirrors the ChoiceItem flags, and the limit check counts from it.
            if ( boxChoices.containsKey(it.getKey())) {
                    sel = true;
                    isSelected.set(i, true);
                } else {
                    isSelected.set(i, false);

                }

            items.add(new ChoiceItem(it.getLabel(), it.getDetail(), sel, hasCoords.get(i)));
            i++;
        }



        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The same dialog layout as showSelector, with the radius controls hidden and the
        // chosen-elements line shown.
        View dialogView = inflater.inflate(R.layout.dialog_choose_data, null);
        TextView kvTitleTv = dialogView.findViewById(R.id.choose_data_title);
        LinearLayout chosenElementsLayout = dialogView.findViewById(R.id.chosen_elements_layout);
        chosenElementsLayout.setVisibility(View.VISIBLE);
        TextView chosenElements = dialogView.findViewById(R.id.chosen_elements);
        kvTitleTv.setText(activity.getResources().getString(R.string.hint_box));
        LinearLayout increaseDecreaseLayout = dialogView.findViewById(R.id.kv_radius_layout);
        increaseDecreaseLayout.setVisibility(View.GONE);
        listView = dialogView.findViewById(R.id.element_choice_lv);
        builder.setView(dialogView);
        // Not cancelable, so only the buttons close it and reset dialogOpen.
        builder.setCancelable(false);

        // Edits go to this copy; boxChoices keeps the fragment's boxes until accept.
        chosenBoxes = new HashMap<>(boxChoices);
        chosenElements.setText(getBoxes());

        Button acceptButton = dialogView.findViewById(R.id.choose_button_accept);
        Button declineButton = dialogView.findViewById(R.id.choose_button_decline);
        Button moreButton = dialogView.findViewById(R.id.choose_button_more);
        moreButton.setVisibility(View.GONE);

        choiceDialog = builder.create();
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept copies the edited boxes back and passes them to the fragment through the
                // one-argument acceptSelection.
                dialogOpen = false;
                boxChoices = new HashMap<>(chosenBoxes);
                acceptSelection(pinDataFragment);

                choiceDialog.dismiss();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining drops the chosenBoxes edits; the fragment is not called.
                dialogOpen = false;
                choiceDialog.dismiss();
            }
        });
        // A local adapter, separate from the field used by setupList, so the single-choice
        // listener is not involved here.
        final ArrayAdapter<ChoiceItem> adapter = new ElementChoiceAdapter(activity.getApplicationContext(), R.layout.item_element_choose, items);
        listView.setAdapter(adapter);
        // Selection is tracked by isSelected and the ChoiceItem flags, which the listener sets
        // itself.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A click toggles its row: a selected row is cleared and its key removed; an unselected
        // row is checked against the type limits first and then added with its key mapped to its
        // row index.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                elementChanged  = true;
                selectedIndex = i;
                for (int j = 0; j < adapter.getCount(); j++) {
                    if (adapter.getItem(j) != null) {

                        // The loop visits every row but acts only on the clicked one.
                        if (i == j) {
                            boolean selected = isSelected.get(j);
                            if (selected) {
                                adapter.getItem(j).setSelected(false);
                                isSelected.set(j, false);
                                chosenBoxes.remove(currentItems.get(j).getKey());
                            } else {
                                // Only a notice: a row that already has coordinates still goes
                                // through the limit check during the pin-add step.
                                if (hasCoords.get(i) && pinDataFragment.isPinAddStep()) {
                                    Toast.makeText(activity.getApplicationContext(), "Το στοιχείο διαθέτει ήδη συντεταγμένες", Toast.LENGTH_SHORT).show();
                                }
                                int jointCount = 0;
                                int boxCount = 0;
                                int entryCount = 0;
                                // Counts the rows already selected by type code: 701 as boxes, 8
                                // as joints, 702 as entries.
                                for (int q=0;q<isSelected.size(); q++) {
                                    if (isSelected.get(q)) {
                                        switch (elementTypeCodes.get(q)) {
                                            case 701:
                                                boxCount++;
                                                break;
                                            case 8:
                                                jointCount++;
                                                break;
                                            case 702:
                                                entryCount++;
                                                break;
                                        }
                                    }
                                }
                                boolean insertable = false;
                                String limitedAmountBoxesMessage = "";


                                boolean jointOrEntrySelected = false;
                                if (jointCount > 0 || entryCount > 0) {
                                    jointOrEntrySelected = true;
                                }
                                // Up to five 701 rows with no 8 or 702 row, or a single 8 row
                                // alone, or a single 702 row alone; any other code is never added.
                                // E.g. with three 701 rows chosen a fourth 701 is allowed (3 < 5),
                                // an 8 is refused (boxCount 3), and a sixth 701 is refused once
                                // five are chosen.
                                switch (elementTypeCodes.get(i)) {
                                    case 701:
                                        if (boxCount < 5 && !jointOrEntrySelected) {
                                            insertable = true;
                                        } else {
                                            limitedAmountBoxesMessage = "Επιτρέπεται να επιλέξετε έναν τύπο στοιχείου. Όχι περισσότερα από " + 5 + " BOX";
                                        }
                                        break;
                                    case 8:
                                        if (jointCount < 1 && boxCount == 0 && entryCount == 0) {
                                            insertable = true;
                                        } else {
                                            limitedAmountBoxesMessage = "Επιτρέπεται να επιλέξετε έναν τύπο στοιχείου. Όχι περισσότερα από " + 1 + " μούφα";

                                        }
                                        break;
                                    case 702:
                                        if (entryCount < 1 && boxCount == 0 && jointCount == 0) {
                                            insertable = true;
                                        } else {
                                            limitedAmountBoxesMessage = "Επιτρέπεται να επιλέξετε έναν τύπο στοιχείου. Όχι περισσότερα από " + 1 + " εισαγωγή";

                                        }
                                        break;
                                    default:
                                        insertable = false;
                                        break;
                                }

                                if (insertable) {
                                    adapter.getItem(i).setSelected(true);
                                    isSelected.set(i, true);
                                    chosenBoxes.put(currentItems.get(i).getKey(), i);
                                } else {
                                    // The toast carries the limit message of the refused type; a
                                    // row with another code gets an empty message.
                                    Toast.makeText(activity.getApplicationContext(), limitedAmountBoxesMessage, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                // The chosen-elements line is rebuilt from chosenBoxes after every click.
                chosenElements.setText(getBoxes());
            }
        });
        choiceDialog.show();
        // Set only after show, and the toast return above never sets it, so a failed opening does
        // not block later dialogs.
        dialogOpen = true;

        // Width is min(screen less 16 dp per side, 360 dp); height wraps the content; the
        // transparent background lets the layout draw its own frame.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(choiceDialog.getWindow().getAttributes());
        layoutParams.width = dialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.debug(TAG, "cc- layout. datachoice.width->" + layoutParams.width);
        choiceDialog.getWindow().setAttributes(layoutParams);
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return;

    }




    /**
     * Shows a wheel of nine depth labels with currentValue as the starting row; accept maps the
     * row to doubleRealValues and passes both the depth and the row to the fragment. Returns at
     * once when another dialog is open or the fragment is null.
     */
    public void showDepthPicker(PinDataFragment pinDataFragment, int currentValue) {

        if (dialogOpen) return;
        if (pinDataFragment == null) return;
        // Labels and doubleRealValues share indices: row 0 "-" maps to 999 and row k maps to k ×
        // 0.5, e.g. row 3 gives 1.5.
        String[] values = {"-", "0,5 μ.", "1,0 μ.", "1,5 μ.","2,0 μ.", "2,5 μ.",  "3,0 μ.", "3,5 μ.", "4,0 μ."};
        Double[] doubleRealValues = {999d, 0.5d, 1d, 1.5d, 2d, 2.5d, 3d, 3.5d, 4d };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.picker_layout, null);
        NumberPicker nuPicker = dialogView.findViewById(R.id.picker_element);
        ConstraintLayout searchLayout = dialogView.findViewById(R.id.search_picker_layout);
        searchLayout.setVisibility(View.GONE);
        Button acceptButton = dialogView.findViewById(R.id.pick_accept);
        Button declineButton = dialogView.findViewById(R.id.pick_decline);
        TextView pickTitle = dialogView.findViewById(R.id.pick_title);
        nuPicker.setMinValue(0);
        nuPicker.setMaxValue(values.length - 1);
        nuPicker.setDisplayedValues(values);
        nuPicker.setValue(currentValue);
        // No wrapping, so the wheel stops at "-" and at the last depth.
        nuPicker.setWrapSelectorWheel(false);
        // Blocks keyboard editing, so only the nine listed values can be picked.
        nuPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickTitle.setText(activity.getResources().getString(R.string.hint_joint_depth));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment gets the row as well as the depth so it can reopen the picker at
                // the same row.
                depth = doubleRealValues[nuPicker.getValue()];

                pinDataFragment.setDepth(depth, nuPicker.getValue());
                dialogOpen = false;
                pickerDialog.dismiss();
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickerDialog.dismiss();
                dialogOpen = false;

            }
        });

        builder.setView(dialogView);
        pickerDialog = builder.create();
        pickerDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (pickerDialog.getWindow()!= null)
            layoutParams.copyFrom(pickerDialog.getWindow().getAttributes());
        layoutParams.width = dialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.debug(TAG, "cc- layout. numberpicker.width->" + layoutParams.width);
        pickerDialog.getWindow().setAttributes(layoutParams);
        pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set after the window is sized; the accept and decline buttons clear it.
        dialogOpen = true;
        return;


    }

    /**
     * Builds a single-choice list for the given selector code, preselecting the stored or fragment
     * index, then opens it with hint as title. Code 4 adds radius controls fed by
     * loadCandidateElements, increase and decrease. Accept sends the index preselected at opening,
     * or the clicked one when a click changed it, to acceptSelection with the same code.
     */
    public void showSelector(PinDataFragment pinDataFragment, String hint, int code) {

        if (dialogOpen) return;
        selectedIndex = 0;
        elementChanged = false;

        List<String> elementNames = new ArrayList<>();

        List<String> elementDescs = new ArrayList<>();

        List<Boolean> hasCoords = new ArrayList<>();

        boolean mappable = false;
        // Each case fills elementNames (and for most codes elementDescs) and may move
        // selectedIndex; only case 6 fills hasCoords.
        switch (code) {
            case 0:
                if (cabinetIndex != -1) {
                    selectedIndex = cabinetIndex;
                }
                elementNames = typeNames;
                break;

            case 1:
                if (fcTypeIndex != -1) {
                    selectedIndex = fcTypeIndex;
                }
                elementNames = radiusLabels;
                break;

            case 2:
                if (cabLineExchangeIndex != -1) {
                    selectedIndex = cabLineExchangeIndex;
                }

                // Reloaded on each opening, so the stored index refers to the current list.
                cabLineExchanges = MapDataStore.getCabins();
                for (MapItem cab : cabLineExchanges) {

                    elementNames.add(cab.getLabel());
                    elementDescs.add(cab.getDetail());

                }
                break;

            case 3:
                // The fragment's exchange index wins over the stored one, so the list opens on the
                // fragment's choice.
                fcLineExchangeIndex = pinDataFragment.getLineExchangeIndex();
                if (fcLineExchangeIndex != -1) {
                    selectedIndex = fcLineExchangeIndex;
                }
                fcLineExchanges = MapDataStore.getFixedCableCabins();
                for (MapItem nc : fcLineExchanges) {
                    elementNames.add(nc.getLabel());
                    elementDescs.add(nc.getDetail());

                }
                break;
            case 4:
                elementIndex = pinDataFragment.getCabIndex();
                if (elementIndex != -1) {
                    selectedIndex = elementIndex;
                }
                // load enough elements for the preselected one to be listed
                itemNumberToShow = selectedIndex >= 3 ? selectedIndex + 1 : 3;
                // loadCandidateElements reads cabLineExchangeIndex, so it has to be set before the call.
                cabLineExchangeIndex = pinDataFragment.getLineExchangeIndex();
                elementChoices.clear();
                elementChoices = loadCandidateElements();

                for (MapItem nc : elementChoices) {

                    elementNames.add(nc.getLabel());
                    elementDescs.add(nc.getDetail());
                }
                break;
            case 5:

                // The fragment's cable index preselects the row, the same as for selector 4.
                fcIndex = pinDataFragment.getFcIndex();
                if (fcIndex != -1) {
                    selectedIndex = fcIndex;
                }
                // getSubElements reads the fragment's exchange in the fixed-cable exchange list,
                // which the fragment may have chosen without selector 3 (a single candidate).
                fcLineExchangeIndex = pinDataFragment.getLineExchangeIndex();
                fcLineExchanges = MapDataStore.getFixedCableCabins();
                subElementChoices.clear();
                subElementChoices = getSubElements();
                // Returning here happens before dialogOpen is set, so later dialogs are not
                // blocked.
                if (subElementChoices.isEmpty()) {
                    Toast.makeText(activity.getApplicationContext(), "Δεν βρέθηκε σταθερό καλώδιο", Toast.LENGTH_LONG).show();
                    return;
                }

                for (MapItem nm : subElementChoices) {

                    elementNames.add(nm.getLabel());
                    elementDescs.add(nm.getDetail());

                }

                break;
            case 6:

                if (elementIndexInDialog != -1) {
                    selectedIndex = elementIndexInDialog;
                }

                // Lists the related items left by the last showChooser call, with a coordinate
                // flag per row.
                for (int i =0; i < currentItems.size(); i++) {
                    elementNames.add(currentItems.get(i).getLabel());
                    elementDescs.add(currentItems.get(i).getDetail());
                    hasCoords.add(currentItems.get(i).loadCoordinates());
                    Logger.debug(TAG, "cc- adding "+ currentItems.get(i).loadCoordinates()  + " for " + currentItems.get(i).getLabel());

                }

                break;
            default:
                selectedIndex = 0;
                break;
        }
        int selectedElement = selectedIndex;
        // selectedIndex must fall inside elementNames, so the preselected index has to fit the
        // list just built.
        String elementName = elementNames.get(selectedIndex);
        listView = new ListView(activity.getApplicationContext());

        items = new ArrayList<>();
        Logger.debug(TAG, "cc- selector->"+code +", hasCoords.size()->"+hasCoords.size()+", elements.size()->"+elementNames.size());

        // One ChoiceItem per name, marked when its index equals the preselected row.
        for (int i = 0; i < elementNames.size(); i++) {
            boolean selected = (i == selectedIndex) ? true : false;
            // A map flag is set only when there is one coordinate flag per name, which only case 6
            // gives; it reads currentItems at the same index.
            if (hasCoords.size() == elementNames.size()) {
                mappable = currentItems.get(i).loadCoordinates();
                Logger.debug(TAG, "cc- has coord->"+mappable +", elm->"+currentItems.get(i).getLabel());
            } else {
                mappable = false;
            }


            // Details are used only when there is one per name; codes 0 and 1 have none, so their
            // rows get an empty detail.
            if ((elementDescs.size() == 0) || (elementDescs.size() != elementNames.size())) {
                items.add(new ChoiceItem(elementNames.get(i), "", selected, mappable));
            } else {
                items.add(new ChoiceItem(elementNames.get(i), elementDescs.get(i), selected, mappable));

            }

        }


        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_choose_data, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        builder.setView(dialogView);
        LinearLayout increaseDecreaseLayout = dialogView.findViewById(R.id.kv_radius_layout);
        increaseRadiusBtn = dialogView.findViewById(R.id.btn_increase_radius);
        decreaseRadiusBtn = dialogView.findViewById(R.id.btn_decrease_radius);
        radiusText = dialogView.findViewById(R.id.kv_radius_description);

        // Radius buttons start from the bounds found by loadCandidateElements: decrease is
        // disabled at minRadius, increase at maxRadius, and both are enabled in between.
        if (code == 4) {
            increaseDecreaseLayout.setVisibility(View.VISIBLE);
            increaseRadiusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    increase();
                }
            });
            decreaseRadiusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    decrease();
                }
            });
            if (currentRadius == minRadius) {
                decreaseRadiusBtn.setEnabled(false);
                increaseRadiusBtn.setEnabled(true);
            } else if (currentRadius == maxRadius) {
                decreaseRadiusBtn.setEnabled(true);
                increaseRadiusBtn.setEnabled(false);
            } else {
                decreaseRadiusBtn.setEnabled(true);
                increaseRadiusBtn.setEnabled(true);
            }
            String label = currentRadius + "μ.";
            radiusText.setText(label);
        } else {
            increaseDecreaseLayout.setVisibility(View.GONE);
        }
        Button moreButton = dialogView.findViewById(R.id.choose_button_more);
        Button acceptButton = dialogView.findViewById(R.id.choose_button_accept);
        Button declineButton = dialogView.findViewById(R.id.choose_button_decline);
        TextView kvTitleTv = dialogView.findViewById(R.id.choose_data_title);
        kvTitleTv.setText(hint);

        LinearLayout chosenElementsLayout = dialogView.findViewById(R.id.chosen_elements_layout);
        chosenElementsLayout.setVisibility(View.GONE);


        listView = dialogView.findViewById(R.id.element_choice_lv);
        // setupList below replaces this adapter with one built from items.
        listView.setAdapter(adapter);

        choiceDialog = builder.create();
        setupList(R.layout.item_element_choose, listView, items);
        moreButton.setVisibility(View.GONE);
        if (code == 4) {

            // Widens the cabinet list by count instead of radius: raises shownCount by countStep
            // up to maxCount, asks nearestElements for that many cabinets within 8000 around the
            // centre, and rebuilds elementChoices from them.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // shownCount is static, so after maxCount is reached in any dialog, later
                    // clicks do nothing.
                    if (shownCount == maxCount) return;

                    shownCount +=countStep;
                    if (shownCount > maxCount) {
                        shownCount = maxCount;
                    }

                    ArrayList<ChoiceItem> nextList = new ArrayList<>();
                    List<Integer> types = new ArrayList<>();
                    types.add(MapItem.CB);
                    Map<String, Double> nearestCabs = NetworkDataCache.nearestElements(MapDataStore.getCenter(), shownCount, -1, 8000, types);
                    String leKey = MapDataStore.getCabin(cabLineExchangeIndex).getKey();
                    elementChoices.clear();
                    int n = 0;
                    for (String key : nearestCabs.keySet()) {

                        // Keys that getCabinet does not resolve are skipped.
                        Cabinet nc = NetworkDataCache.getCabinet(key);
                        // Only cables whose exchange key matches the key of the chosen cabin type are
                        // kept, so the list can be shorter than shownCount.
                        if ((nc != null) && (nc.getLineExchangeKey().equals(leKey))) {
                            elementChoices.add(nc);
                            boolean selected = false;
                            // n counts only kept cabinets, so the mark goes to the kept row whose
                            // position equals selectedIndex.
                            if (selectedIndex == n) {selected = true;}
                            nextList.add(new ChoiceItem(nc.getLabel(), nc.getDetail(), selected, false));
                            n++;
                        }

                    }
                    MapDataStore.setElements(elementChoices);
                    setupList(R.layout.item_element_choose, listView, nextList);
                    NetworkDataCache.groupByRadius(MapDataStore.getCenter(), leKey, types, 100);

                }
            });

        } else {
            moreButton.setVisibility(View.GONE);
        }

        // selectedElement is captured at opening so accept without a click still sends the
        // preselected row.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int item = selectedElement;
                if (elementChanged) {
                    item = selectedIndex;
                }

                acceptSelection(pinDataFragment, code, item);
                choiceDialog.dismiss();
                dialogOpen = false;
            }
        });
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dismiss();
                dialogOpen = false;
            }
        });
        // Shown before the window is sized because the window attributes are copied from the shown
        // dialog; dialogOpen is set last.
        choiceDialog.show();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (choiceDialog.getWindow()!= null)
            layoutParams.copyFrom(choiceDialog.getWindow().getAttributes());
        layoutParams.width = dialogWidth(16, 360);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        Logger.debug(TAG, "cc- layout. datachoice.width->" + layoutParams.width);
        choiceDialog.getWindow().setAttributes(layoutParams);
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogOpen = true;
    }







}
