/*
 * Hosts the tabbed pin info dialog. onCreateView inflates the layout, reads the same argument keys
 * as the tabs, installs the toolbar as the support action bar and then builds the tabs. The
 * general and notes tabs are always added. A measurements tab is added only for element types CB
 * or BX, and a net element tab only in "infoTechDeptMode" when neither a marker nor an element
 * object is given. Actions from child tabs and menu items are translated into codes sent through
 * PinInfoListener, which must be set before the dialog is used.
 */
package app.admin.users;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.MapPin2;

import app.map.marker.Logger;

import com.google.android.material.tabs.TabLayout;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.TabPagerAdapter;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;

public class PinInfoDialogFragment extends androidx.fragment.app.DialogFragment {

    private static final String TAG = PinInfoDialogFragment.class.getSimpleName();

    /**
     * Receives every outgoing code: 0 (home), 101 (add box), 200 (move), 300 (delete), 700
     * (navigate) and 800 (net element tab action).
     */
    PinInfoListener listener;

    public PinInfoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * pin info tab adapter
     */

    private void setupViewPager() {

        // view must already be inflated, so this is called only at the end of onCreateView.
        ViewPager viewPager = view.findViewById(R.id.view_pager);

        // The adapter must be set on the pager before setupWithViewPager so the tab layout can
        // take its titles from it.
        setupAdapter(viewPager);

        TabLayout tabLayout;
        tabLayout = view.findViewById(R.id.tab_layout);

        tabLayout.setupWithViewPager(viewPager);
    }

    private PinNotesFragment pinNotesFragment;

    private void setupAdapter(ViewPager viewPager) {
        // The child fragment manager nests the tab fragments inside this dialog's lifecycle.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());

            boolean showMeasurements = true;
            boolean showNetElement = false;
            int netElementType = 0;

        // The marker's type wins over the element's. With neither, netElementType stays 0,
        // measurements are off, and only tech-dept mode turns on the net element tab.
        if (netElementMarker != null) {
            netElementType = netElementMarker.getElementType();
        } else if (netElement != null) {
            netElementType = netElement.getElementType();
        } else {
            showMeasurements = false;

            if ("infoTechDeptMode".equals(dialogMode)) {
                showNetElement = true;
            }
        }

             // measurements only for element types 1 and 7
             if (netElementType == MapItem.CB || netElementType==MapItem.BX) {
             } else {
                 // The empty branch keeps the flag as set above; any other type clears it, so a
                 // marker of type BX keeps the measurements tab.
                 showMeasurements = false;
             }

            PinGeneralInfoFragment pinGeneralInfoFragment = new PinGeneralInfoFragment();
            // The general, measurements and net element tabs share this one Bundle, so each reads
            // the same keys this dialog parsed.
            pinGeneralInfoFragment.setArguments(arguments);

            pinGeneralInfoFragment.setListener(new PinGeneralInfoFragment.PinDataListener() {
                @Override
                public void onAction(int code, Object[] args) {
                    // Child codes are remapped: navigate 100 goes out as 700, add box stays 101,
                    // and any other code is dropped.
                    switch (code) {
                        case 100: // navigate
                            listener.onAction(700, null);
                            break;
                        case 101: // add box
                            listener.onAction(101, null);
                            break;
                    }
                }
            });

            // Kept in a field so refreshPinInfo can reload its notes later.
            pinNotesFragment = new PinNotesFragment(this);
        // Tab order is fixed: general, then measurements, net element and notes last, as each is
        // added.
        adapter.addFragment(pinGeneralInfoFragment, "ΓΕΝΙΚΑ");

             if (showMeasurements) {
                 Fragment frag = PinMeasurementsFragment.newInstance();
                 frag.setArguments(this.arguments);
                 adapter.addFragment(frag, "ΜΕΤΡΗΣΕΙΣ");
             }

            if (showNetElement) {
                NetElementTabFragment netElementTabFragment = new NetElementTabFragment(this);
                netElementTabFragment.setArguments(arguments);
                netElementTabFragment.setListener(new NetElementTabFragment.TabActionListener() {
                    @Override
                    public void onAction(int code, Object[] args) {
                        switch(code) {
                            case 100:
                                listener.onAction(800, null);
                                break;
                        }
                    }
                });

                adapter.addFragment(netElementTabFragment,  "ΜΠΑΤΑΡΙΕΣ");
            }
            adapter.addFragment(pinNotesFragment, "ΣΗΜΕΙΩΣΕΙΣ");

            viewPager.setAdapter(adapter);
    }

    /**
     * Both are set in onCreateView and read by setupViewPager and setupAdapter, so those must run
     * after them.
     */
    private View view;
    private Bundle arguments;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed before the dialog is shown; the toolbar carries the title
        // instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Uses the element's title first, then the marker's summary, else an empty string.
     */
    public String getTitle() {
        if (netElement != null) {
            return netElement.getTitle();
        } else if (netElementMarker != null) {
            return netElementMarker.getSummary();
        }
        return  "";
    }

    MapPin netElementMarker;
    MapItem netElement;
    String dialogMode;

    /**
     * Comes only from the marker argument and decides which menu actions the user sees.
     */
    private MapPin2 pin;

    public MapPin2 getPin() {
        return pin;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from the host's menu out of this dialog's menu.
        menu.clear();
        Activity activity = getActivity();
        if (activity != null) {
            activity.getMenuInflater().inflate(R.menu.menu_pin_info, menu);
        }

        // Only the pin's creator gets delete made visible; move keeps its menu-resource
        // visibility. For anyone else, or with no pin, both are hidden.
        boolean isMyPin = pin != null && pin.getUserId() == AppPreferences.getUserId(getActivity());

        if (isMyPin) {
            menu.findItem(R.id.action_delete_pin).setVisible(true);
        } else {
            menu.findItem(R.id.action_move_pin).setVisible(false);
            menu.findItem(R.id.action_delete_pin).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_pin_info_tabs, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.pin_info));

        arguments = getArguments();
        if (arguments  != null) {
            // Null when the key is absent; the mode comparison in setupAdapter is written as a
            // constant .equals call, so null simply matches nothing.
            dialogMode = arguments.getString("infoDialogMode");
            if (arguments.containsKey("infoSelectedNetElementMarker")) {
                netElementMarker = (MapPin) arguments.getSerializable("infoSelectedNetElementMarker");
                if (netElementMarker != null) {
                    pin = netElementMarker.getPin();
                }
            }
            if (arguments.containsKey("infoSelectedNetElementObject")) {
                netElement = (MapItem) arguments.getSerializable("infoSelectedNetElementObject");
            }
        }

        // The host activity must be an AppCompatActivity for the toolbar to become its action bar.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();

        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
                upArrow.setTint(getResources().getColor(R.color.white));
                actionBar.setHomeAsUpIndicator(upArrow);
            }
            setHasOptionsMenu(true);
        }

        // Runs last because it needs the inflated view and the parsed arguments.
        setupViewPager();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home sends 0 and dismisses; move sends 200 and delete 300 without closing. True is
        // returned for every item, including unhandled ones.
        switch (id) {
            case android.R.id.home: {
                Logger.log(TAG, "cc- home!");
                listener.onAction(0, null);
                dismiss();
                break;
            }
            case R.id.action_move_pin: {
                listener.onAction(200, null);
                break;
            }
            case R.id.action_delete_pin: {
                listener.onAction(300, null);
                break;
            }
        }
        return true;
    }

    /**
     * Does nothing before the tabs are built; afterwards it reloads only the notes tab.
     */
    public void refreshPinInfo() {
        if (pinNotesFragment != null) {
            pinNotesFragment.loadNotes();
        }
    }

    public void setListener(PinInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog passes null params for every action it sends.
     */
    public interface PinInfoListener {
        void onAction(int action, Object params);
    }
}
