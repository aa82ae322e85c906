/*
 * Builds the general tab of the pin info dialog from the fragment arguments. It reads a serialized
 * marker (MapPin) and/or element object (MapItem); when both are present, the element's address
 * and coordinates replace the marker's. The dialog mode then picks which info view goes at the top
 * of the data layout and whether the depth row shows. After that it fills address and coordinates
 * with "-" fallbacks, wires the copy and navigate buttons, and picks creator and date from the
 * marker's pin, then a cable-joint element, then the marker's cable joint. Clicks go out through
 * PinDataListener as code 100 (navigate) or 101 (add box).
 */
package app.admin.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.field.model.CableJoint;
import app.field.model.MapItem;
import app.field.model.MapPin;
import app.field.model.MapPin2;

import app.map.marker.InfoViews;
import app.map.marker.Logger;
import app.map.marker.MarkerManager;

import com.google.android.gms.maps.model.LatLng;
import com.calveno.apps.myfield_cosmote.R;

import java.util.List;

/**
 * Shows the general tab of a pin info dialog: creator, creation date, coordinates, address and,
 * for some elements, depth. All values come from the fragment arguments read in onCreateView.
 */
public class PinGeneralInfoFragment extends Fragment {
    /**
     * PinGeneralInfoFragment
     *
     * user, date, coordinates, address, depth
     */

    private static final String TAG = PinGeneralInfoFragment.class.getSimpleName();

    /**
     * Assigned only in pin mode when the marker can take a box number; the button lives inside the
     * inserted list info view, not this fragment's layout.
     */
    Button addBoxButton;
    TextView coordinatesView;
    TextView addressView;

    TextView depthView;
    TextView userView;
    TextView dateView;
    ImageButton copyButton;
    ImageButton navigateButton;

    LinearLayout depthLayout;

    /**
     * Both start as "-" and are overwritten from the arguments; empty results are turned back into
     * "-" before display.
     */
    String coordinatesText = "-";
    String addressText = "-";
    /**
     * Stays null when neither argument supplies a location, which hides the navigate button and
     * makes its click do nothing.
     */
    LatLng latLng = null;
    private LinearLayout dataLayout;

    /**
     * Defaults to "" when the argument is absent, so the mode switch falls through without a
     * match.
     */
    String dialogMode = "";
    MapPin2 pin;

    private MapPin netElementMarker;
    private MapItem netElement;

    /**
     * The element object takes priority, then the first element in the marker's list. With
     * neither, or with an empty or null list, the result is -1, which never matches a type check
     * here, so depth stays hidden.
     */
    private int getNetElementType() {
        if (netElement != null) {
            return netElement.getTypeId();
        } else if (netElementMarker != null) {
            List<MapItem> list = netElementMarker.getNetElements();
            if (list != null && list.size() > 0) {
                return list.get(0).getTypeId();
            }
        }
        return -1;
    }

    /**
     * Sends code 100 with no arguments; setListener must have been called before the navigate
     * button can be clicked.
     */
    private void notifyNavigate() {
        listener.onAction(100, null);
    }

    /**
     * The marker is asked again at click time, so a click is ignored if the marker no longer
     * allows another box number.
     */
    private void notifyAddBox() {
        if (netElementMarker == null) return;
        boolean hasEmpty = netElementMarker.canAddBoxNumber();
        if (hasEmpty) {
            listener.onAction(101, null);
        }
    }

    private CardView locationCard, userCard;

    PinDataListener listener;

    public void setListener(PinDataListener listener) {
        this.listener = listener;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all data
     * arrives through arguments instead.
     */
    public PinGeneralInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_pin_general_info, container, false);
        Bundle args = getArguments();

        dataLayout = view.findViewById(R.id.pin_data_linearlayout);

        if (args != null) {
            dialogMode = args.getString("infoDialogMode", "");

            // The marker is read first; the pin, used later for creator and date, comes only from
            // it.
            if (args.containsKey("infoSelectedNetElementMarker")) {
                netElementMarker = (MapPin) args.getSerializable("infoSelectedNetElementMarker");
                if (netElementMarker != null) {
                    pin = netElementMarker.getPin();
                    addressText = netElementMarker.getAddress();
                    latLng = netElementMarker.getLatLng();
                    coordinatesText = MarkerManager.formatLatLng(latLng);
                }
            }

            // Read after the marker so its address, location and formatted coordinates win when
            // both keys are set.
            if (args.containsKey("infoSelectedNetElementObject")) {
                netElement = (MapItem) args.getSerializable("infoSelectedNetElementObject");

                if (netElement != null) {
                    addressText = netElement.getAddress();
                    latLng = netElement.getLatLng();
                            coordinatesText = MarkerManager.formatLatLng(latLng);
                }
            }

            args.getString("infoUserOpUnit");
        }
        locationCard = view.findViewById(R.id.pin_location_card);
        userCard = view.findViewById(R.id.pin_user_card);

        depthLayout = view.findViewById(R.id.pin_depth_layout);

        coordinatesView = view.findViewById(R.id.pin_coordinates);
        addressView = view.findViewById(R.id.pin_address);

        depthView = view.findViewById(R.id.pin_depth);
        userView = view.findViewById(R.id.pin_user);
        dateView = view.findViewById(R.id.pin_date);
        navigateButton = view.findViewById(R.id.pin_navigate);
        copyButton = view.findViewById(R.id.copy_coordinates);

        // Placeholder until the final coordinate text is set after the mode switch.
        coordinatesView.setText("-");
        androidx.fragment.app.FragmentActivity activity = getActivity();

        View infoView;
        // dialogMode comes straight from the arguments, empty when they have none. An unknown or
        // missing mode changes nothing and leaves every card visible.
        switch (dialogMode) {
            /*"infoTechDeptMode" "infoPinMode", "infoNetElementMode" */
            case "infoNetElementMode":
                // The isCableJoint check guards the cast below. Because netElement is non-null
                // here, getNetElementType returns that element's own type.
                if (getNetElementType() == MapItem.CJ && netElement != null && netElement.isCableJoint()) {
                    String depth = ((CableJoint) netElement).getDepth();
                    // A depth of "-" means none recorded and hides the row; any other value gets a
                    // unit suffix and is shown.
                    if (! depth.equals("-")) {
                        depth += "μ.";
                        depthView.setText(depth);
                        depthLayout.setVisibility(View.VISIBLE);
                    } else {
                        depthLayout.setVisibility(View.GONE);
                    }
                } else {
                    depthLayout.setVisibility(View.GONE);
                }

                if (activity != null && netElement != null)  {
                    infoView = InfoViews.createItemInfoView(activity, getContext(), netElement, null);
                    // Index 0 puts the info view above the layout's existing children.
                    dataLayout.addView(infoView, 0);
                } else {
                    Toast.makeText(getContext(), "MODE_NETELEMENT: No luck..", Toast.LENGTH_SHORT).show();
                }
                break;

            case "infoPinMode":
                String depth;
                // In pin mode the depth comes from the marker, but the type check still goes
                // through getNetElementType. A passed element object can therefore decide whether
                // the marker's depth is shown.
                if (getNetElementType() == MapItem.CJ && netElementMarker != null) {
                    depth = netElementMarker.getDepth();
                    if (! depth.equals("-")) {
                        depth += "μ.";
                        depthView.setText(depth);
                        depthLayout.setVisibility(View.VISIBLE);
                    } else {
                        depthLayout.setVisibility(View.GONE);
                    }
                } else {
                    depthLayout.setVisibility(View.GONE);
                }

                if ((activity != null && netElementMarker != null)) {
                    infoView = InfoViews.createListInfoView(activity, getContext(), netElementMarker.getNetElements());
                    dataLayout.addView(infoView, 0);
                    // The add-box handler is wired only when the marker allows a box number;
                    // otherwise the button found in the list view gets no listener.
                    if (netElementMarker.canAddBoxNumber()) {
                        addBoxButton = infoView.findViewById(R.id.add_box_number);
                        addBoxButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                notifyAddBox();
                            }
                        });
                    }
                } else {
                    Toast.makeText(getContext(), "MODE_PIN: No luck..", Toast.LENGTH_SHORT).show();
                }
                break;
            case "infoTechDeptMode":
                // Both cards are hidden here, but the creator step further down can make the user
                // card visible again if it finds a date and user id.
                if (activity != null) {
                    infoView = InfoViews.createTotalsView(activity, getContext());
                    dataLayout.addView(infoView, 0);
                }
                userCard.setVisibility(View.GONE);
                locationCard.setVisibility(View.GONE);
                break;
        }

        // Null, empty or one-character addresses are shown as "-".
        if (addressText == null || addressText.length() < 2) {
            addressText = "-";
        }
        addressView.setText(addressText);

        // Only null or empty coordinate text is replaced; any formatted value is shown as is.
        if (coordinatesText == null || coordinatesText.length() == 0) {
            coordinatesText = "-";
        }
        coordinatesView.setText(coordinatesText);

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched at click time because the fragment may have been
                // detached since the view was built. The copied text is what is displayed, so "-"
                // is copied when there are no coordinates.
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    Logger.copyToClipboard(activity, coordinatesView.getText().toString());
                }
            }
        });

        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latLng != null) {
                    notifyNavigate();
                }
            }
        });

        if (latLng == null) {
            navigateButton.setVisibility(View.GONE);
        } else {
            navigateButton.setVisibility(View.VISIBLE);
        }

        Logger.log(TAG, "cc- wtf. pin->" + ((pin == null) ? "null" : "ok") +
                ", netElement->" + ((netElement == null)?  "null" : "ok") +
                ", netElementMarker->" + ((netElementMarker == null) ? "null" : "ok") );

        // A null date or a userId of -1 means no creator was found and hides the user card.
        String date = null;
        int userId = -1;

        if (pin != null) {
            date = Logger.formatDate(pin.getCreatedAt());
            userId = pin.getUserId();
        }
        // Second source: a cable-joint element, used only when there is no pin.
        if (pin == null) {
            if (netElement != null && netElement.isCableJoint()) {
                date = Logger.formatDate(((CableJoint)netElement).getCreatedAt());
                userId = netElement.getUserId();
            }
        }

        // pin, netelement may be null..
        if (pin == null && netElement == null)  {
            // Last source, used only when neither a pin nor an element object exists. For example,
            // a non-cable-joint element with no pin skips both steps and leaves the card hidden.
            if  (netElementMarker != null) {
                CableJoint cj = netElementMarker.getCableJoint();
                if (cj != null) {
                    date = Logger.formatDate(cj.getCreatedAt());
                    userId = cj.getUserId();
                    // The final visibility is decided by the check below, which needs both a date
                    // and a user id.
                    userCard.setVisibility(View.VISIBLE);
                }
            }
        }

        if (date != null && userId != -1) {
            userCard.setVisibility(View.VISIBLE);
            // The numeric user id is shown as text, not resolved to a name.
            userView.setText(String.valueOf(userId));
            dateView.setText(date);
            Logger.log(TAG, "cc- ucard.3");
        } else {
            userCard.setVisibility(View.GONE);
            Logger.log(TAG, "cc- ucard.4");
        }
        return view;
    }

    /**
     * Receives 100 for navigate and 101 for add box; this fragment passes null args in both cases.
     */
    public interface PinDataListener {
        void onAction(int code, Object[] args);
    }
}
