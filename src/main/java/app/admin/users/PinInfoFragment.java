/*
 * Shows a dialog with details about a map pin, a network element or the technical department,
 * chosen by the "infoDialogMode" argument. onCreateView reads the arguments, makes the dialog's
 * toolbar the activity's action bar, and shows or hides rows by element type. It then fills counts
 * from NetworkDataCache, fills labels, address and coordinates, and finally calls loadNotes.
 * loadNotes fills the notes list and sizes it through fitListViewHeight. User actions leave
 * through PinActionListener as integer codes, and every handler calls the listener directly, so
 * setListener has to run before the user can tap anything.
 */
package app.admin.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;

import app.field.model.CableJoint;
import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.MapPin2;
import app.map.marker.Logger;
import app.map.marker.ViewAnimations;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.ElementListAdapter;
import com.calveno.apps.myfield_cosmote.control.NoteListView;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The arguments bundle must carry the mode string before the view is created, because onCreateView
 * calls equals on it many times and switches on it.
 */
public class PinInfoFragment extends DialogFragment {

    private static final String TAG = PinInfoFragment.class.getSimpleName();

    TextView labelText;
    TextView coordinatesText;
    TextView addressText;
    TextView depthText;
    TextView leText;
    TextView cabText;
    TextView boxText;
    TextView leCountText;
    TextView cabCountText;
    TextView boxCountText;
    TextView userText;
    TextView dateText;
    TextView techDeptText;
    ImageButton copyCoordinatesButton;
    ImageButton toggleNotesButton;
    /**
     * Row layouts whose visibility is set by element type; the two count rows are read back later
     * to decide whether counts are loaded at all.
     */
    LinearLayout leLayout;
    LinearLayout cabLayout;
    LinearLayout boxLayout;
    LinearLayout depthLayout;
    LinearLayout leCountLayout;
    LinearLayout cabCountLayout;
    LinearLayout boxCountLayout;

    NoteListView notesListView;
    LinearLayout notesListLayout;
    CardView userCard;
    CardView notesCard;
    CardView locationCard;

    /**
     * "-" is the text shown for a missing value; depthValue is compared with it to decide whether
     * the depth row appears.
     */
    String elementName = "-";
    String cabinetLabel = "-";
    String coordinatesValue = "-";
    String depthValue = "-";
    String addressValue = "-";

    View rootView;
    ImageView pinImage;
    FloatingActionButton handleNotesButton;

    /**
     * Public, and also set through setListener; every action handler dereferences it without a
     * null check.
     */
    public PinActionListener listener;

    Context context;
    Toolbar toolbar;

    /**
     * Record taken from the marker in pin mode; its level is used both as the creator id on the
     * user card and to decide which menu items are shown.
     */
    MapPin2 pin;
    NestedScrollView scrollView;
    /**
     * Set in pin mode; selectedNetElement is set in element mode; tech department mode may use
     * neither.
     */
    MapPin selectedNetElementMarker;
    MapItem selectedNetElement;
    /**
     * Shown as the department line for pins and elements, and as the main label in tech department
     * mode.
     */
    String userOpUnit;
    String mode;

    /**
     * subMode is the action code; value carries a note key for codes 400, 500 and 600 and is null
     * otherwise.
     */
    public interface PinActionListener {
        void onAction(int subMode, Object value);
    }

    /**
     * Sizes the list to the sum of its rows plus dividers, so the list sits inside the scroll view
     * without its own scrolling, up to a cap. The cap is the screen height minus the status bar
     * and three action bar heights. Example: 3 rows of 120 px with a 10 px divider give 360 + 20 =
     * 380. On a 1920 px screen with a 63 px status bar and a 147 px action bar the cap is 1920 -
     * 63 - 441 = 1416, so the height becomes 380.
     */
    private void fitListViewHeight(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter there is nothing to measure and the list keeps its current height.
        if (listAdapter == null) return;

        int w = listView.getWidth();

        int totalHeight = 0;
        // The previous row view is passed back as the convert view, so the adapter may reuse one
        // view for measuring every row.
        View view = null;
        int wSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(wSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A height spec of 0 is UNSPECIFIED mode with size 0, so each row reports its natural
            // height.
            view.measure(wSpec, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are count minus one gaps between count rows.
        int sum = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        Logger.log(TAG, "cc- totalHeight->" + totalHeight + ", listView.getDividerHeight()->" + listView.getDividerHeight() +
                ", calc->" + (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1))));

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int statusBarHeight = 0;
        // The status bar height is looked up by its system dimension name; if the resource is not
        // found it stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // The action bar height comes from the theme's actionBarSize attribute, converted to
        // pixels; it stays 0 if the attribute does not resolve.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        Logger.log(TAG, "cc- metrics height->" + metrics.heightPixels + ", stb->" + statusBarHeight + ", actb->" + actionBarHeight + ", calc->" + (metrics.heightPixels - statusBarHeight - (actionBarHeight * 2)));


        int maxHeight = metrics.heightPixels - statusBarHeight - (actionBarHeight * 3);

        // Example: a sum of 2000 against a cap of 1416 sets the height to 1416, and the list then
        // scrolls inside that height.
        if (sum < maxHeight) params.height = sum;
        else params.height = maxHeight;

        listView.setLayoutParams(params);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window title is removed so that the toolbar inside the layout is the only header;
        // the feature must be requested here, before the dialog's content is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Public and rebuilds the adapter from current data on each call, so a caller can run it again
     * after notes change. It needs onCreateView to have run first, since it uses the views, the
     * mode and the context found there.
     */
    public void loadNotes() {

        if (mode.equals("infoTechDeptMode")) {
            notesCard.setVisibility(View.GONE);
            return;
        }

        // Stays empty if the mode matches neither branch below.
        ArrayList notes = new ArrayList<>();

        if (mode.equals("infoNetElementMode")) {
            // Element notes come from the cache by the element's key, and pin notes come from the
            // marker; each is put in a new list for the adapter.
            notes = new ArrayList<>(NetworkDataCache.getNotes(selectedNetElement.getKey()));
        } else if (mode.equals("infoPinMode")) {
            notes = new ArrayList<>(selectedNetElementMarker.getNotes());
        }

        ElementListAdapter adapter = new ElementListAdapter(getActivity(), R.layout.item_element_choose, notes);
        adapter.setChooseListener(new ElementListAdapter.ElementChooseListener() {
            @Override
            public void onChoose(int code, String key) {
                // Codes 400, 500 and 600 from a note row are passed on to the listener. Every
                // other code is dropped. The listener must be set before a note is chosen.
                switch (code) {
                    case 600:
                    case 400:
                        listener.onAction(code, key);
                        break;
                    case 500:
                        listener.onAction(code, key);
                        break;
                    default:
                        break;
                }
            }
        });
        // The adapter must be set before fitListViewHeight, which measures rows through it.
        notesListView.setAdapter(adapter);
        fitListViewHeight(notesListView);

        // With no notes the card is hidden and the add button is shown, so a first note can still
        // be added.
        if (notes.size() > 0) {
            notesCard.setVisibility(View.VISIBLE);
            // When the arrow rotation is 0 the list is collapsed, so the add-note button goes
            // through hide(). Otherwise it goes through show(). This matches the toggle handler, which
            // calls show() after expanding and hide() after collapsing.
            if (toggleNotesButton.getRotation() == 0) {
                handleNotesButton.hide();
            } else {
                handleNotesButton.show();
            }
        } else {
            notesCard.setVisibility(View.GONE);
            handleNotesButton.show();
        }

    }

    public void setListener(PinActionListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing first drops items added by the hosting activity, so only this dialog's menu is
     * shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        final Activity a = getActivity();
        if (a != null) {
            a.getMenuInflater().inflate(R.menu.menu_pin_info, menu);
        }

        // The pin counts as the user's own when its level equals the stored user id. If so, delete
        // is made visible and move keeps its menu default; otherwise both are hidden.
        boolean userPin = (pin != null) && (pin.getLevel() == AppPreferences.getUserId(getActivity()));

        if (userPin) {
            menu.findItem(R.id.action_delete_pin).setVisible(true);
        } else {
            menu.findItem(R.id.action_move_pin).setVisible(false);
            menu.findItem(R.id.action_delete_pin).setVisible(false);
        }

    }

    /**
     * Steps run in a fixed order. The arguments come first because everything below reads mode.
     * Views are then looked up before any mode-dependent setup, and loadNotes runs last because it
     * needs the notes list, the cards and the toggle arrow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_pin_info, container, false);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.pin_info));

        Bundle bundle = getArguments();
        if (bundle != null) {

            mode = bundle.getString("infoDialogMode");
            if (bundle.containsKey("infoSelectedNetElementMarker")) {
                // In pin mode the marker is the source of most fields, and pin is taken from it
                // for the date, creator and address.
                selectedNetElementMarker = (MapPin) bundle.getSerializable("infoSelectedNetElementMarker");
                if (selectedNetElementMarker != null) {
                    pin = selectedNetElementMarker.getRecord();
                }
            }

            if (bundle.containsKey("infoSelectedNetElementObject")) {
                selectedNetElement = (MapItem) bundle.getSerializable("infoSelectedNetElementObject");
            }

            userOpUnit = bundle.getString("infoUserOpUnit");
        }

        // The activity is kept as context for fitListViewHeight.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        context = activity;
        if (activity != null) {
            // With the toolbar as the support action bar, the up arrow and menu items are routed
            // to onOptionsItemSelected below.
            activity.setSupportActionBar(toolbar);

            final ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                // The back arrow drawable is tinted white before use as the up indicator.
                Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
                upArrow.setTint(getResources().getColor(R.color.white));
                ab.setHomeAsUpIndicator(upArrow);
            }

            // The options menu is requested only when an activity is attached.
            setHasOptionsMenu(true);
        }

        handleNotesButton = rootView.findViewById(R.id.hande_notes);
        pinImage = rootView.findViewById(R.id.pin_image);
        scrollView = rootView.findViewById(R.id.pin_data_scrollview);

        leLayout = rootView.findViewById(R.id.pin_le_layout);
        cabLayout = rootView.findViewById(R.id.pin_cab_layout);
        boxLayout = rootView.findViewById(R.id.pin_box_layout);
        leCountLayout = rootView.findViewById(R.id.pin_le_count_layout);
        cabCountLayout = rootView.findViewById(R.id.pin_cab_count_layout);
        boxCountLayout = rootView.findViewById(R.id.pin_box_count_layout);
        depthLayout = rootView.findViewById(R.id.pin_depth_layout);
        notesListLayout = rootView.findViewById(R.id.notes_list_layout);
        locationCard = rootView.findViewById(R.id.pin_location_card);
        userCard = rootView.findViewById(R.id.pin_user_card);
        notesCard = rootView.findViewById(R.id.pin_notes_card);

        labelText = rootView.findViewById(R.id.pin_label);
        techDeptText = rootView.findViewById(R.id.pin_techdept);
        leText = rootView.findViewById(R.id.pin_le);
        cabText = rootView.findViewById(R.id.pin_cab);
        boxText = rootView.findViewById(R.id.pin_box);
        leCountText = rootView.findViewById(R.id.pin_le_count);
        cabCountText = rootView.findViewById(R.id.pin_cab_count);
        boxCountText = rootView.findViewById(R.id.pin_box_count);
        coordinatesText = rootView.findViewById(R.id.pin_coordinates);
        addressText = rootView.findViewById(R.id.pin_address);
        depthText = rootView.findViewById(R.id.pin_depth);
        userText = rootView.findViewById(R.id.pin_user);
        dateText = rootView.findViewById(R.id.pin_date);
        copyCoordinatesButton = rootView.findViewById(R.id.copy_coordinates);

        toggleNotesButton = rootView.findViewById(R.id.bt_toggle_notes);

        // && binds tighter than ||. The add-note button goes through hide() for read-only users in
        // element or pin mode, and always in tech department mode.
        if (((mode.equals("infoNetElementMode")) || (mode.equals("infoPinMode"))) && AppPreferences.isReadOnlyUser(getActivity()) ||
                (mode.equals("infoTechDeptMode"))) {
            handleNotesButton.hide();
        }

        // There is no default case; an unknown mode leaves both texts as the layout sets them.
        switch (mode) {
            case "infoPinMode":
                labelText.setText(selectedNetElementMarker.getSummary());
                techDeptText.setText(userOpUnit);
                break;
            case "infoNetElementMode":
                labelText.setText(selectedNetElement.getTitle());
                techDeptText.setText(userOpUnit);
                break;
            case "infoTechDeptMode":
                // Fixed label for the department line in tech department mode, while the unit name
                // becomes the main label.
                techDeptText.setText("ΤΕΧΝΙΚΟ ΤΜΗΜΑ");
                labelText.setText(userOpUnit);
                break;
        }

        notesListView = rootView.findViewById(R.id.notes_listview);
        // With no divider drawable the height of 10 still leaves a 10 px gap between notes, and
        // fitListViewHeight counts these gaps.
        notesListView.setVerticalScrollBarEnabled(false);
        notesListView.setDivider(null);
        notesListView.setDividerHeight(10);
        notesListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Keep the parent scroll view from stealing the list's scroll gestures
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Δείκτης που ανοίγει ή κλείνει την λίστα με τα notes ώστε να φαίνονται ή να κρύβονται τα notes του pin.
        toggleNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from toggleArrow leads to expanding the list and a false one to
                // collapsing it.
                if (ViewAnimations.toggleArrow(toggleNotesButton)) {
                    ViewAnimations.expand(notesListLayout, new ViewAnimations.ExpandListener() {
                        @Override
                        public void onExpanded() {
                            // Once expanded, the outer scroll view is moved to the notes card so
                            // the opened list is in view, and then the add button appears.
                            ViewAnimations.scrollToView(scrollView, notesCard);
                            handleNotesButton.show();
                        }
                    });
                } else {
                    ViewAnimations.collapse(notesListLayout);
                    handleNotesButton.hide();
                }
            }
        });


        copyCoordinatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies whatever the coordinates row shows; that row is filled only in pin mode.
                Logger.copyToClipboard(getActivity(), coordinatesText.getText().toString());
            }
        });

        handleNotesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 100 asks the listener to add a note; there is no value.
                listener.onAction(100, null);
            }
        });


        if (mode.equals("infoPinMode") || mode.equals("infoNetElementMode")) {

            // The element type (0, 1, 7, 8) selects which rows and which image are shown
            int type = 99;
            if (mode.equals("infoPinMode")) {
                type = selectedNetElementMarker.getElementType();
            } else if (mode.equals("infoNetElementMode")) {
                type = selectedNetElement.getType();
            }

            switch (type) {
                case MapItem.LE:
                    // A local exchange shows only the cabinet and box count rows.
                    leLayout.setVisibility(View.GONE);
                    cabLayout.setVisibility(View.GONE);
                    boxLayout.setVisibility(View.GONE);
                    depthLayout.setVisibility(View.GONE);
                    leCountLayout.setVisibility(View.GONE);
                    cabCountLayout.setVisibility(View.VISIBLE);
                    boxCountLayout.setVisibility(View.VISIBLE);
                    pinImage.setImageResource(R.drawable.pin_line_exchange_144);
                    break;
                // A box shows the exchange and cabinet rows; the summary strings read here are not
                // shown.
                case MapItem.BX:
                    leLayout.setVisibility(View.VISIBLE);
                    cabLayout.setVisibility(View.VISIBLE);
                    boxLayout.setVisibility(View.GONE);
                    depthLayout.setVisibility(View.GONE);
                    leCountLayout.setVisibility(View.GONE);
                    cabCountLayout.setVisibility(View.GONE);
                    boxCountLayout.setVisibility(View.GONE);
                    if (this.mode.equals("infoPinMode")) {
                        String elementSummary = selectedNetElementMarker.getSummary();
                    } else if (this.mode.equals("infoNetElementMode")) {
                        String elementSummary = selectedNetElement.getDescription();
                    }
                    pinImage.setImageResource(R.drawable.box_128);
                    break;
                // A cabinet shows its exchange row and the box count row.
                case MapItem.CB:
                    leLayout.setVisibility(View.VISIBLE);
                    cabLayout.setVisibility(View.GONE);
                    boxLayout.setVisibility(View.GONE);
                    leCountLayout.setVisibility(View.GONE);
                    cabCountLayout.setVisibility(View.GONE);
                    depthLayout.setVisibility(View.GONE);
                    boxCountLayout.setVisibility(View.VISIBLE);
                    pinImage.setImageResource(R.drawable.pin_kv_144);
                    break;
                // A cable joint shows the exchange and cabinet rows, and the depth row only when a
                // depth is known.
                case MapItem.CJ:
                    leLayout.setVisibility(View.VISIBLE);
                    cabLayout.setVisibility(View.VISIBLE);
                    boxLayout.setVisibility(View.GONE);
                    leCountLayout.setVisibility(View.GONE);
                    cabCountLayout.setVisibility(View.GONE);
                    boxCountLayout.setVisibility(View.GONE);

                    // The depth comes from the marker in pin mode and from the joint in element mode.
                    depthValue = selectedNetElementMarker != null ? selectedNetElementMarker.getCode()
                            : ((CableJoint) selectedNetElement).getDepth();
                    // "-" means no depth; otherwise the unit suffix is added, so "1.5" becomes
                    // "1.5μ.".
                    if (depthValue.equals("-")) {
                        depthLayout.setVisibility(View.GONE);
                    } else {
                        depthValue += "μ.";
                        depthLayout.setVisibility(View.VISIBLE);
                    }

                    int subType = selectedNetElementMarker != null ? selectedNetElementMarker.getType()
                            : selectedNetElement.getTypeCode();
                    // The subtype is the joint's type code. 801 picks the copper joint image, and
                    // any other value picks the optical one.
                    if (subType == 801) {
                        pinImage.setImageResource(R.drawable.cj_copper_144);
                    } else {
                        pinImage.setImageResource(R.drawable.cj_optical_128);
                    }

                    break;
            }
        } else if (this.mode.equals("infoTechDeptMode")) {

            leLayout.setVisibility(View.GONE);
            cabLayout.setVisibility(View.GONE);
            boxLayout.setVisibility(View.GONE);
            depthLayout.setVisibility(View.GONE);

            leCountLayout.setVisibility(View.VISIBLE);
            cabCountLayout.setVisibility(View.VISIBLE);
            boxCountLayout.setVisibility(View.VISIBLE);

            pinImage.setImageResource(R.drawable.pin_tech_dept_144);
        }

        // Counts are loaded only if the type switch left a count row visible, which happens for
        // local exchanges and cabinets. In pin mode counts are read only when the marker holds
        // exactly one element; otherwise the map stays empty and both counts show 0.
        if (!mode.equals("infoTechDeptMode")) {
            if (cabCountLayout.getVisibility() == View.VISIBLE || boxCountLayout.getVisibility() == View.VISIBLE) {
                Map<Integer, Integer> elementCount = new HashMap<>();

                if (mode.equals("infoPinMode")) {
                    List<MapItem> elements = selectedNetElementMarker.getElements();
                    if (elements.size() == 1) {
                        if (elements.get(0).isLocalExchange()) {
                            elementCount = NetworkDataCache.getLocalExchangeCounts(elements.get(0).getKey());
                        } else if (elements.get(0).isCabinet()) {
                            elementCount = NetworkDataCache.getCabinetCounts(elements.get(0).getKey());
                        }
                    }
                } else if (mode.equals("infoNetElementMode")) {
                    if (selectedNetElement.isLocalExchange()) {
                        elementCount = NetworkDataCache.getLocalExchangeCounts(selectedNetElement.getKey());
                    } else if (selectedNetElement.isCabinet()) {
                        elementCount = NetworkDataCache.getCabinetCounts(selectedNetElement.getKey());
                    }
                }

                int cabinetCount = 0;
                // Key 1 holds the cabinet count, and keys 701 and 702 hold the two box counts. A
                // missing key counts as 0. Example: {1=12, 701=40} shows cabinets "12" and boxes
                // "40 / 0".
                if (elementCount.containsKey(1)) {
                    cabinetCount = elementCount.get(1);
                }

                int boxCount = 0;
                if (elementCount.containsKey(701)) {
                    boxCount = elementCount.get(701);
                }

                int secondaryBoxCount = elementCount.containsKey(702) ? elementCount.get(702) : 0;
                String boxCountValue = "" + boxCount + " / " + secondaryBoxCount;

                boxCountText.setText(boxCountValue);
                cabCountText.setText(String.valueOf(cabinetCount));
            }

        } else if (mode.equals("infoTechDeptMode")) {

            Map<Integer, Integer> elementCount = new HashMap<>();
            // Department totals use the same keys, plus key 0 for local exchanges.
            elementCount = NetworkDataCache.getTechDeptCounts();

            String leCount = String.valueOf(elementCount.get(0));
            String cabinetCount = String.valueOf(elementCount.get(1));

            String boxCountValue = "" + elementCount.get(701) + " / " + elementCount.get(702);

            leCountText.setText(leCount);
            cabCountText.setText(cabinetCount);
            boxCountText.setText(boxCountValue);
        }


        if (this.mode.equals("infoPinMode")) {
            // Exchange names containing VIRTUAL or NULL in any case are shown as "-".
            elementName = selectedNetElementMarker.getDetailLine();
            if (elementName.toUpperCase().contains("VIRTUAL") || elementName.toUpperCase().contains("NULL")) {
                elementName = "-";
            }
            leText.setText(elementName);

            String elementType = selectedNetElementMarker.getFirstSubtitle();
            String elementDescription = selectedNetElementMarker.getFirstDetail();
            // The cabinet line joins type and description with a colon when both are present.
            // Example: "KV" and "123" give "KV: 123". One part alone is shown by itself, neither
            // gives "-", and a type containing VIRTUAL gives "-".
            if (!elementType.contains("VIRTUAL")) {
                if (elementType.length() > 0 && elementDescription.length() > 0) {
                    cabinetLabel = elementType + ": " + elementDescription;
                } else if (elementType.length() > 0) {
                    cabinetLabel = elementType;
                } else if (elementDescription.length() > 0) {
                    cabinetLabel = elementDescription;
                } else {
                    cabinetLabel = "-";
                }
            } else cabinetLabel = "-";
            cabText.setText(cabinetLabel);

            boxText.setText("-");

            LatLng latLng = selectedNetElementMarker.getPosition();
            // Six decimals with Locale.US give a dot decimal separator whatever the device locale,
            // e.g. "37.983810, 23.727539".
            coordinatesValue = String.format(Locale.US, "%.6f", latLng.latitude) + ", " + String.format(Locale.US, "%.6f", latLng.longitude);
            coordinatesText.setText(coordinatesValue);

            // Greek and English markers for an unknown or unnamed address, or an empty address,
            // are shown as "-".
            addressValue = pin.getDetail();
            if (addressValue.toUpperCase().contains("ΑΓΝΩΣΤΟ") ||
                    addressValue.toUpperCase().contains("ΆΓΝΩΣΤΟ") ||
                    addressValue.toUpperCase().contains("UNKNOWN") ||
                    addressValue.toUpperCase().contains("UNNAMED") ||
                    (addressValue.length() == 0)) {
                addressValue = "-";
            }
            addressText.setText(addressValue);

            // depthValue holds a real depth only if the cable joint case set it; otherwise it is
            // the "-" placeholder.
            depthText.setText(depthValue);

        } else if (this.mode.equals("infoNetElementMode")) {
            // Elements have no location card, so coordinates and depth are not shown for them.
            locationCard.setVisibility(View.GONE);
            // The label is built as "label (name)" and then checked for VIRTUAL or NULL like the
            // pin line.
            elementName = selectedNetElement.getLocalExchangeLabel() + " (" + selectedNetElement.getLocalExchangeName() + ")";
            if (elementName.toUpperCase().contains("VIRTUAL") || elementName.toUpperCase().contains("NULL")) {
                elementName = "-";
            }
            leText.setText(elementName);

            String elementType = selectedNetElement.getParentType();
            String elementDescription = selectedNetElement.getParentName();
            if (!elementType.contains("VIRTUAL")) {
                if (elementType.length() > 0 && elementDescription.length() > 0) {
                    cabinetLabel = elementType + ": " + elementDescription;
                } else if (elementType.length() > 0) {
                    cabinetLabel = elementType;
                } else if (elementDescription.length() > 0) {
                    cabinetLabel = elementDescription;
                } else {
                    cabinetLabel = "-";
                }
            } else cabinetLabel = "-";
            cabText.setText(cabinetLabel);

            boxText.setText("-");

            addressValue = selectedNetElement.getDetail();
            if (addressValue.toUpperCase().contains("ΑΓΝΩΣΤΟ") ||
                    addressValue.toUpperCase().contains("ΆΓΝΩΣΤΟ") ||
                    addressValue.toUpperCase().contains("UNKNOWN") ||
                    addressValue.toUpperCase().contains("UNNAMED") ||
                    (addressValue.length() == 0)) {
                addressValue = "-";
            }
            addressText.setText(addressValue);

        } else if (this.mode.equals("infoTechDeptMode")) {
            locationCard.setVisibility(View.GONE);
        }

        // null and -1 mark "not found"; the user card needs both values to be replaced.
        String date = null;
        int userId = -1;

        if (pin != null) {
            date = Logger.formatDate(pin.getMeasurementDate());
            userId = pin.getLevel();
        }
        // For a cable joint, the date and the creator are the joint's own.
        if (selectedNetElement != null && selectedNetElement.isCj()) {
            date = Logger.formatDate(((CableJoint) selectedNetElement).getCreatedDate());
            userId = selectedNetElement.getLevel();
        }

        // The user card is shown only with both a date and a creator.
        if ((date != null) && (userId != -1)) {
            userCard.setVisibility(View.VISIBLE);
            // The creator is shown as the numeric id.
            userText.setText(String.valueOf(userId));
            dateText.setText(date);
        } else {
            userCard.setVisibility(View.GONE);
        }

        loadNotes();

        return rootView;
    }


    /**
     * Returns true for every item, including unknown ones, so no item is passed on for further
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.log(TAG, "cc- home");
                // Code 0 tells the listener the dialog is being left, and then dismiss() is called.
                // Codes 200 and 300 ask the listener to move or delete the pin.
                listener.onAction(0, null);
                dismiss();
                break;
            case R.id.action_move_pin:
                listener.onAction(200, null);
                break;
            case R.id.action_delete_pin:
                listener.onAction(300, null);
                break;
            default:
                break;
        }
        return true;

    }

}
