/*
 * Shows a dialog form for creating a map pin or for creating, viewing and editing a note with
 * photos. The user picks a pin type; a box then needs a network kind, local exchange, cabinet or
 * fixed cable and box codes, and a cable joint may take a depth. The fragment opens no chooser and
 * saves nothing itself: each card click sends an ACTION_ code through Callback, and the host
 * answers by calling setLineExchange, setCab, setFc, setBoxes, setDepth, setPinType or addPhoto,
 * then reads the result through the get and build methods. screenMode decides which cards
 * updateViews shows, and each setter ends in updateSaveState so the save button's opacity follows
 * the save rule. setCallback must be called before any click, and the setters need the views that
 * onCreateView looks up.
 */
package app.admin.users;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import app.field.model.Box;
import app.field.model.CableJoint;
import app.field.model.LocalExchange;
import app.field.model.MapItem;
import app.field.model.MapPin2;
import app.field.model.Note;
import app.field.model.Photo;
import app.map.marker.Logger;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;
import com.calveno.apps.myfield_cosmote.data.MapDataStore;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the form's state in plain fields next to the view references, so values last across mode
 * switches within one view; a recreated instance has none of them and onCreateView dismisses it.
 */
public class PinDataFragment extends DialogFragment {

	private static final String LOG_TAG = PinDataFragment.class.getSimpleName();

	/**
	 * Implemented by the host screen; action is one of the ACTION_ constants, and params is null
	 * or an action-specific array, such as the exchange code for ACTION_FC_CHOOSER or the index
	 * and reversed key list for ACTION_PHOTO_VIEW.
	 */
	public interface Callback {
		void onAction(int action, Object[] params);
	}

	/**
	 * Action codes passed to Callback.onAction; the host tells requests apart only by these
	 * numbers, so each one must stay unique.
	 */
	static final int ACTION_BACK = 100;
	static final int ACTION_DISCARD = 101;
	static final int ACTION_EXIT = 102;
	static final int ACTION_TYPE_CHOOSER = 103;
	static final int ACTION_CAB_LINE_EXCHANGE_CHOOSER = 104;
	static final int ACTION_FC_LINE_EXCHANGE_CHOOSER = 105;
	static final int ACTION_DEPTH_CHOOSER = 106;
	static final int ACTION_CAB_CHOOSER = 107;
	static final int ACTION_FC_CHOOSER = 108;
	static final int ACTION_BOX_CHOOSER = 109;
	static final int ACTION_SAVE = 200;
	static final int ACTION_PHOTO_INPUT = 300;
	static final int ACTION_PHOTO_VIEW = 400;

	/**
	 * Set through setCallback; every click handler calls it with no null check, so it must be set
	 * before the user can touch the form.
	 */
	Callback callback;
	/**
	 * Map pin the form belongs to; setNetSelection and setPinType change its icon, buildPinRecord
	 * reads its position and buildAddBoxRecord passes it to Box.
	 */
	private MapPin2 host;
	/**
	 * Keys of the chosen elements: the box keys from setBoxes, or the pin key in noteCreate.
	 * clearSelection replaces it with a new list instead of emptying it, so a list handed out
	 * earlier by getElementKeys keeps its old entries.
	 */
	private List<String> elementKeys = new ArrayList<>();
	/**
	 * Box key to integer map as received by setBoxes; only its key set is read here, and
	 * getBoxCodes returns it unchanged.
	 */
	private HashMap<String, Integer> boxCodes = new HashMap<>();
	private String pinKey;
	private Note note;
	// 0: none, 1: box, 2: optical cable joint, 3: copper cable joint, 4: note
	private int pinType = 0;
	// -1: unknown network, 1: cabinet, 2: fc
	private int netSelection = -2;
	// 999.0 means no depth set
	private double depth = 999.0;
	/**
	 * Stored by setDepth and sent unchanged with the next ACTION_DEPTH_CHOOSER, so the chooser
	 * gets back the index it last returned.
	 */
	private int jointIndex = 0;
	/**
	 * -1 means no cabinet (or fixed cable, for fcIndex) is chosen; confirmNetworkSelection checks
	 * both the item and its index.
	 */
	private int cabIndex = -1;
	private int fcIndex = -1;
	/**
	 * Set on every change to the note field; buildNote uses it as the note's date and also returns
	 * null when it is null and there are no photos.
	 */
	private Date noteTimestamp;
	/**
	 * Photo keys in the order they were added; thumbnails appear newest first, which is why
	 * onPhotoClicked reverses this list.
	 */
	private List<String> photoKeys = new ArrayList<>();
	/**
	 * photoItems stays null until the first addPhoto or a cache load; originalPhotoItems is a copy
	 * taken when a note is loaded, and noteEdit compares the two to detect photo changes.
	 */
	private List<Photo> photoItems, originalPhotoItems;
	/**
	 * Filled from MapDataStore in onCreateView; an empty list disables the matching network tab,
	 * and a list with one entry is taken as the local exchange without asking the user.
	 */
	private List<MapItem> cabCandidates;
	private List<MapItem> fcCandidates;
	/**
	 * Read from AppPreferences in the constructor and compared with the note's user id to decide
	 * whether the edit button shows.
	 */
	private int userId;
	/**
	 * Live text of the note field, updated on each change; savedNoteText holds the loaded note's
	 * text so noteEdit can tell whether the text differs.
	 */
	private String noteText = "";
	private String savedNoteText;
	/**
	 * One of "pinAddBox", "pinCreate", "pinEdit", "noteCreate", "noteView" or "noteEdit"; it stays
	 * null only after the no-argument constructor, which makes onCreateView dismiss.
	 */
	private String screenMode;
	/**
	 * -1 until an exchange is chosen; the single-candidate path in onCreateView passes 0.
	 */
	private int lineExchangeIndex = -1;
	private MapItem selectedCab;
	private MapItem selectedFc;
	private LocalExchange selectedLineExchange;

	// group created for the pin data layout
	private CardView pinTypeCard;
	private CardView netCategoryCard;
	private CardView unknownBoxInfoCard;
	private CardView depthCard;
	private CardView lineExchangeCard;
	private CardView cabCard;
	private CardView fcCard;
	private CardView boxCard;
	private CardView noteTextCard;
	private CardView photosCard;
	private CardView deleteNoteCard;

	// group created in the header layout
	private TextView noteUser;
	private TextView noteDate;
	private ImageView pinIcon;
	private TextView pinTitle;

	// group of elements created for the pin type card
	private ImageView pinTypeIcon;
	private TextView pinTypeDescription;
	private ImageButton pinTypeStatus;

	// group of elements created for the NET category card
	private ImageButton netCategoryStatus;

	// group of elements created for the line exchange card
	private LinearLayout lineExchangeInfoLayout;
	private TextView lineExchangePrompt;
	private TextView lineExchangeCode;
	private TextView lineExchangeName;
	private ImageButton lineExchangeStatus;

	// group of elements created for the CAB card
	private LinearLayout cabInfoLayout;
	private TextView cabPrompt;
	private TextView cabType;
	private TextView cabCode;
	private ImageButton cabStatus;
	private TextView cabAddress;

	// group of elements created for the FC card
	private TextView fcPrompt;
	private TextView fcType;
	private TextView fcCode;
	private ImageButton fcStatus;

	// group of elements created for the BOX card
	private LinearLayout boxInfoLayout;
	private TextView boxPrompt;
	private ImageButton boxStatusButton;
	private TextView boxType;
	private TextView boxCode;
	private TextView boxAddress;

	// group of elements created for the NET Category card
	private LinearLayout netCabLayout;
	private LinearLayout netFcLayout;
	private LinearLayout netUnknownLayout;
	private View netUnknownSeparator;
	private TextView netCabText1;
	private TextView netCabText2;
	private TextView netFcText;
	private TextView netUnknownText1;
	private TextView netUnknownText2;

	// group of elements created for the Pin Depth card
	private ImageButton depthStatus;
	private TextView depthDescription;

	// group of elements created for the comments card
	private TextInputLayout noteInputLayout;
	private TextInputEditText noteInputText;
	private LinearLayout cancelPinDataLayout;
	private LinearLayout savePinDataLayout;
	private LinearLayout noteHeaderLayout;
	private LinearLayout editNoteButtonLayout;
	private LinearLayout noteModButtons;
	private TextView addPhotoLabel;
	private ImageButton addPhotoButton;
	private ImageButton addPhotoButton2;
	LinearLayout photoList;
	private ImageButton closePinDataButton;

	/**
	 * Used when the system recreates the fragment; such an instance has no screenMode, so
	 * onCreateView closes it at once.
	 */
	public PinDataFragment() {
	}

    /**
     * mode must not be null, since equals is called on it here and throughout the class.
     */
    public PinDataFragment(MapPin2 host, String pinKey, String mode, Context context) {
        this.pinKey = pinKey;
        this.host = host;
        this.screenMode = mode;

        this.userId = AppPreferences.getUserId(context);

        // Only noteView loads the note from NetworkDataCache; noteEdit is reached from noteView
        // through setMode, so by then the note is already held.
        if (screenMode.equals("noteView")) {
			if (this.pinKey != null) {
				this.note = NetworkDataCache.getNote(this.pinKey);
			}
		}
	}

	/**
	 * Null counts as empty for both parts, so a new form with photoItems still null and no typed
	 * text is empty; one photo or one character makes it non-empty.
	 */
	private boolean notesAreEmpty() {
		return ((noteText == null || noteText.length() == 0) &&
				(photoItems == null || photoItems.size() == 0));
	}

	/**
	 * Each mode has its own idea of a change; modes not listed never report one, so cancelling in
	 * them goes straight to back or close.
	 */
	private boolean pendingNoteChangesExist() {
		switch (screenMode) {
			case "pinCreate":
			case "noteCreate":
				// In the create modes any text or any photo key counts as a change, since there is
				// nothing saved to compare with.
				return (noteText != null && noteText.length() > 0) ||
						(photoKeys != null && photoKeys.size() > 0);
			case "noteEdit":
				// Text and photos are each compared with the values updateViews loaded, and two
				// nulls count as equal. Example: savedNoteText "a" with noteText "a" and equal
				// lists gives false; typing "ab" makes the text test true. Photo lists are
				// compared with List.equals.
				return
					(noteText != null || savedNoteText != null) &&
							(noteText == null || !noteText.equals(savedNoteText)) ||
							(photoItems != null || originalPhotoItems != null) &&
									(photoItems == null || !photoItems.equals(originalPhotoItems));
			default:
				return false;
		}
	}

	/**
	 * Runs the save rule again with toasts on, so tapping a dimmed button still tells the user
	 * what is missing; on success it only logs and sends ACTION_SAVE, and the host then reads the
	 * form through the build and get methods.
	 */
	private void saveNote() {
		if (!updateSaveState(true, false))
			return;
		Logger.log(LOG_TAG,"cc- save.canSave()->" + updateSaveState(true, false)
		+", notesAreEmpty()->" + notesAreEmpty()
		+", pendingNoteChangesExist()->" + pendingNoteChangesExist());
		if (host != null)
			Logger.log(LOG_TAG,"cc- save.pin->" + host.getKey());
		for (String key : elementKeys) {
			Logger.log(LOG_TAG, "cc- save.elementKeyList->" + key);
		}
		Logger.log(LOG_TAG,"cc- save.mode->" + screenMode);
        callback.onAction(ACTION_SAVE, null);
	}

	/**
	 * Gate for the box card: the box chooser opens only once a cabinet (network 1) or a fixed
	 * cable (network 2) is chosen, with a toast naming the missing pick; with no network or the
	 * unknown network the click does nothing.
	 */
	private void confirmNetworkSelection() {
		switch (netSelection) {
			case 1:
				if (selectedCab == null || cabIndex == -1) {
					Toast.makeText(getContext(), "Επιλέξτε πρώτα KV/CAB.", Toast.LENGTH_LONG)
							.show();
					return;
				}
				break;
			case 2:
				if (selectedFc == null || fcIndex == -1) {
					Toast.makeText(getContext(), "Επιλέξτε πρώτα σταθερό καλώδιο.", Toast.LENGTH_LONG)
							.show();
					return;
				}
				break;
			default:
				return;
		}
		callback.onAction(ACTION_BOX_CHOOSER, null);
	}

	/**
	 * A cabinet is chosen within a local exchange, so the chooser is not requested until one is
	 * set.
	 */
	private void onCabCardClicked() {
		if (selectedLineExchange == null) {
			Toast.makeText(getContext(), "Επιλέξτε πρώτα αστικό κέντρο.", Toast.LENGTH_LONG)
					.show();
			return;
		}
        callback.onAction(ACTION_CAB_CHOOSER, null);
	}

	private void onFcCardClicked() {
		if (selectedLineExchange == null) {
			Toast.makeText(getContext(), "Επιλέξτε πρώτα αστικό κέντρο.", Toast.LENGTH_LONG)
					.show();
			return;
		}

		// The fixed cable chooser gets the exchange code so it can offer only that exchange's
		// cables.
		callback.onAction(ACTION_FC_CHOOSER, new Object[] {selectedLineExchange.getCode()});
	}

	private void requestFcLineExchangePick() {
		callback.onAction(ACTION_FC_LINE_EXCHANGE_CHOOSER, null);
	}

	private void requestCabLineExchangePick() {
        callback.onAction(ACTION_CAB_LINE_EXCHANGE_CHOOSER, null);
	}

	/**
	 * Thumbnails are inserted at position 0, so the screen shows photoKeys in reverse; the index
	 * is found in the reversed list so the viewer opens on the tapped photo. Example: keys [a, b,
	 * c] show as c, b, a, and tapping b sends index 1 with [c, b, a]. A tag that matches no key
	 * gives index 0, and a repeated key gives its last position.
	 */
	private void onPhotoClicked(View v) {
		// The tag is the photo key that addPhoto put on the thumbnail.
		String tag = v.getTag().toString();
		int photoIndex = 0;

		if (photoKeys.size() == 0)
			return;
		List<String> photoReversed = new ArrayList<>(photoKeys);
		Collections.reverse(photoReversed);

		// find photo index in list
		int i = 0;
		for (String key : photoReversed) {
			if (key.equals(tag))
				photoIndex = i;
			i++;
		}
		callback.onAction(ACTION_PHOTO_VIEW, new Object[]{photoIndex, photoReversed});
	}

	private void onDepthClicked() {
		callback.onAction(ACTION_DEPTH_CHOOSER, new Object[]{jointIndex});
	}

	private void onTypeClicked() {
		callback.onAction(ACTION_TYPE_CHOOSER, null);
	}

	private void onAddPhotoClicked() {
		callback.onAction(ACTION_PHOTO_INPUT, null);
	}

	/**
	 * The save rule depends on screenMode and pinType. showMessage shows a toast giving the reason
	 * saving is blocked, and showEnabledState dims the save button to half opacity while saving is
	 * blocked.
	 */
	private boolean updateSaveState(boolean showMessage, boolean showEnabledState) {
		boolean enabled = false;
		switch (screenMode) {
			// Adding a box to an existing pin needs the box type, an exchange, network 1 or 2 with
			// a cabinet or fixed cable, and at least one box key; this mode shows no toast.
			case "pinAddBox":
				if (pinType == 1 && selectedLineExchange != null &&
						(netSelection == 1 || netSelection == 2) &&
						(selectedCab != null || selectedFc != null) &&
						elementKeys != null && elementKeys.size() > 0)
					enabled = true;
				break;
			case "pinCreate":
				switch (pinType) {
					case 0:
						if (showMessage)
							Toast.makeText(getContext(), "Πρέπει να επιλέξετε τι είδους σημείο θέλετε να καταχωρήσετε.", Toast.LENGTH_LONG)
									.show();
						break;
					case 1:
						// The unknown network needs no further picks, so the box pin can be saved
						// right away.
						if (netSelection == -1) {
							enabled = true;
							break;
						}
						// Cabinet and fixed cable networks need a box chosen through setBoxes;
						// while netSelection is still -2 this branch also applies.
						if (elementKeys == null || elementKeys.size() <= 0) {
							if (showMessage)
								Toast.makeText(getContext(), "Πρέπει να επιλέξετε box / εισαγωγή.", Toast.LENGTH_LONG)
										.show();
						}
						else {
							enabled = true;
						}
						break;
					// Both cable joint types can always be saved; depth is optional and
					// buildPinRecord turns the 999 marker into null.
					case 2:
					case 3:
						enabled = true;
						break;
					// A note pin needs some text or a photo; in pinCreate a pending change only
					// means that text or a photo key exists.
					case 4:
						if (!pendingNoteChangesExist() || notesAreEmpty()) {
							if (notesAreEmpty() && showMessage)
								Toast.makeText(getContext(), "Προσθέστε κάποια παρατήρηση ή φωτογραφία.", Toast.LENGTH_LONG)
										.show();
						}
						else {
							enabled = true;
						}
						break;
				}
				break;
			case "noteCreate":
			case "noteEdit":
				// Both conditions must hold. Example: opening an edit and saving without touching
				// anything shows the toast about no change, and deleting all text and photos shows
				// the toast asking for content.
				if (pendingNoteChangesExist() && !notesAreEmpty()) {
					enabled = true;
				}
				else if (showMessage) {
					if (!pendingNoteChangesExist())
						Toast.makeText(getContext(), "Δεν έχετε κάνει κάποια αλλαγή.", Toast.LENGTH_LONG)
								.show();
					else if (notesAreEmpty())
						Toast.makeText(getContext(), "Προσθέστε κάποια παρατήρηση ή φωτογραφία.", Toast.LENGTH_LONG)
								.show();
				}
				break;
		}
		// Modes not listed, such as pinEdit and noteView, leave enabled false. The opacity is the
		// only visible state: the button stays clickable and saveNote repeats this check.
		if (showEnabledState)
			savePinDataLayout.setAlpha(enabled ? 1.0f : 0.5f);
		return enabled;
	}

	private void requestDiscard() {
		callback.onAction(ACTION_DISCARD, null);
	}

	private void requestClose() {
		callback.onAction(ACTION_EXIT, null);
	}

	/**
	 * True whenever the box type is selected, whatever the mode.
	 */
	public boolean isPinAddStep() {
		return pinType == 1;
	}

	public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Takes the box chooser's result. A null or empty map clears the box pick instead of being
     * stored. One key shows that element's type, code and address; several keys show their codes
     * sorted and comma-joined, so codes B2 and A1 show "A1, B2", skipping keys missing from
     * NetworkDataCache.
     */
    public void setBoxes(HashMap<String, Integer> boxCodes) {
		if (boxCodes == null || boxCodes.size() == 0) {
			clearSelection("pinBoxCode");
			return;
		}

		this.boxCodes = boxCodes;
		elementKeys = new ArrayList<>();
		elementKeys.addAll(boxCodes.keySet());

		if (elementKeys.size() == 1) {
			MapItem box = NetworkDataCache.getElement(elementKeys.get(0));
			// A single box that is missing or not valid returns here: elementKeys already holds
			// its key, but the card keeps its prompt and the save state is not refreshed.
			if (box != null && box.isValid()) {
				boxType.setText(box.getType() + ": ");
				boxCode.setText(box.getCode());
				boxAddress.setText(box.getAddress());
				boxAddress.setVisibility(View.VISIBLE);
			}
			else {
				return;
			}
		}
		else {
			StringBuilder s = new StringBuilder();
			List<String> shortCodes = new ArrayList<>();
			for (int i = 0; i < elementKeys.size(); i++) {
				MapItem box = NetworkDataCache.getElement(elementKeys.get(i));
				if (box == null)
					continue;
				shortCodes.add(box.getCode());
			}
			Collections.sort(shortCodes);
			for (int j = 0; j < shortCodes.size(); j++) {
				s.append(shortCodes.get(j));
				if (j < shortCodes.size() - 1)
					s.append(", ");
			}

			// Several boxes share one generic label, and the address row is hidden because no
			// single address applies.
			boxType.setText("BOX: ");
			boxCode.setText(s.toString());
			boxAddress.setText("");
			boxAddress.setVisibility(View.GONE);
		}

		boxPrompt.setVisibility(View.GONE);
		boxInfoLayout.setVisibility(View.VISIBLE);
		boxStatusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
		boxStatusButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));

		updateSaveState(false, true);
	}

	/**
	 * Setting the same item and index again returns early, so the chosen boxes remain; a different
	 * cabinet clears the box pick so boxes never carry over from an earlier cabinet. item must not
	 * be null.
	 */
	public void setCab(MapItem item, int index) {
        if (selectedCab == item && cabIndex == index) {
            return;
        }
        selectedCab = item;
        cabIndex = index;
        cabPrompt.setVisibility(View.GONE);
        cabInfoLayout.setVisibility(View.VISIBLE);
        cabType.setText(selectedCab.getType() + ":");
        cabCode.setText(selectedCab.getCode());
        cabAddress.setText(selectedCab.getAddress());
        cabStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
        cabStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));

		clearSelection("pinBoxCode");
		updateSaveState(false, true);
	}

	/**
	 * Same flow as setCab for a fixed cable: a repeat call returns early, and a new cable shows
	 * its code under a fixed label and clears the box pick.
	 */
	public void setFc(MapItem item, int index) {
		if (selectedFc == item && fcIndex == index) {
			return;
		}

		selectedFc = item;
		fcIndex = index;
		fcPrompt.setVisibility(View.GONE);
		fcType.setVisibility(View.VISIBLE);
		fcCode.setVisibility(View.VISIBLE);
		fcType.setText("ΣΤΑΘΕΡΟ: ");
		fcCode.setText(selectedFc.getCode());
		fcStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
		fcStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));

		clearSelection("pinBoxCode");
		updateSaveState(false, true);
    }

	/**
	 * 999 is the no-depth marker: it shows the prompt at 16sp with an info icon, while any other
	 * value shows metres at 26sp with a check icon. Example: 1.5 shows "1.5μ.".
	 */
	public void setDepth(double depth, int jointIndex) {
        this.jointIndex = jointIndex;
        this.depth = depth;
        if (depth == 999) {
            depthDescription.setText(getResources().getString(R.string.input_depth_prompt));
            depthDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            depthStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
            depthStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimaryLight)));
        }
        else {
            depthDescription.setText(this.depth + "μ.");
            depthDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            depthStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
            depthStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
        }
		updateSaveState(false,true);
    }

	public void setLineExchange(LocalExchange item, int index) {
		// The object and the index must both match for this to count as a repeat; otherwise the
		// cabinet, fixed cable and box picks were made under another exchange and are all cleared
		// below.
		if (selectedLineExchange == item && lineExchangeIndex == index) {
			return;
		}

		selectedLineExchange = item;
		lineExchangeIndex = index;
		lineExchangeCode.setText("(" + selectedLineExchange.getCode() + ")");
		lineExchangeName.setText(selectedLineExchange.getLabel());
		lineExchangePrompt.setVisibility(View.GONE);
		lineExchangeInfoLayout.setVisibility(View.VISIBLE);
		lineExchangeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
		lineExchangeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));

		clearSelection("pinCabCode");
		clearSelection("pinFcCode");
		clearSelection("pinBoxCode");

		updateSaveState(false, true);
    }

	// adds a photo key and its thumbnail to the photo list
	public void addPhoto(String key) {
		String imageUrl;

		// getContext() is the fragment context and must not be null, so photos can be added only while the
		// fragment is attached.
		final Context context = getContext();

		// photoKeys and photoItems grow together; photoItems is created here because it starts
		// null.
		photoKeys.add(key);
		if (photoItems == null) {
			photoItems = new ArrayList<>();
		}
		// The Photo needs the fragment's context, which is null when the fragment is detached.
		photoItems.add(new Photo(key, context));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent; photoList.addView attaches it later on the UI thread.
		final View thumbnail = inflater.inflate(R.layout.thumbnail, null);
        thumbnail.setTag(key);
		final ImageView thumbImage = thumbnail.findViewById(R.id.thumb);
		// Only the end padding is set, 10dp converted by Logger.dpToPx, to space out the
		// thumbnails in the row.
		thumbnail.setPaddingRelative(
			0,
		0,
			Logger.dpToPx(10, context),
		0
		);

		// The image location comes from the key through Logger.getImageUrl.
		imageUrl = Logger.getImageUrl(key);
		Logger.log(LOG_TAG, "cc- imageUrl -> " + imageUrl);

		// add click listener to thumbnail
        thumbnail.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPhotoClicked(v);
					}
				}
		);

		// load the thumbnail with Picasso on the UI thread
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RequestCreator request = Picasso.get().load(imageUrl);
				request.resize(
						120,
						140
				);
				request.into(thumbImage, new com.squareup.picasso.Callback() {
							@Override
							public void onError(Exception e) {
								Logger.log(LOG_TAG, "cc- Picasso error: " + e.getMessage());
								e.printStackTrace();
							}

							@Override
							public void onSuccess() {
								Logger.log(LOG_TAG,"cc- hooray Picasso!");
							}
						}
				);
				photoList.addView(thumbnail, 0);
			}
		});

		for (String tag : photoKeys) {
			Logger.log(LOG_TAG,"cc- photoList -> " + tag);
		}

		// Photos count toward pending note changes, so the button state is refreshed after each
		// one.
		updateSaveState(false, true);
	}

	/**
	 * View mode has nothing to discard, so back closes the form; every other mode takes the same
	 * path as the cancel button.
	 */
	public void onBackPressed() {
		if (screenMode.equals("noteView"))
			requestClose();
		else
			onCancelClicked();
	}

	/**
	 * Unsaved changes make the host confirm a discard; an unchanged edit drops back to view mode
	 * inside the dialog; anything else asks the host to go back.
	 */
	public void onCancelClicked() {
		if (pendingNoteChangesExist()) {
			requestDiscard();
		}
		else if (screenMode.equals("noteEdit")) {
			setMode("noteView");
		}
		else {
			requestBack();
		}
	}

	/**
	 * Setting the current mode again is ignored, so the views are rebuilt only on a real change.
	 */
	private void setMode(String mode) {
		if (mode.equals(screenMode))
			return;
		screenMode = mode;
		updateViews();
	}

	/**
	 * The chosen tab is drawn at full opacity and highlighted while the others are dimmed to half.
	 * Cabinet shows the exchange, cabinet and box cards; fixed cable swaps the cabinet card for
	 * the fixed cable card; unknown shows only the info card and resets the host icon. Other
	 * values only store the number and refresh the save state.
	 */
	public void setNetSelection(int netSelection) {
		this.netSelection = netSelection;

		switch (netSelection) {
			case 1:
				netUnknownLayout.setAlpha(.5f);
				netCabLayout.setAlpha(1.0f);
				netFcLayout.setAlpha(.5f);
				setNetTabHighlight(-1, false);
				setNetTabHighlight(1, true);
				setNetTabHighlight(2, false);
				unknownBoxInfoCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.VISIBLE);
				cabCard.setVisibility(View.VISIBLE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.VISIBLE);
				netCategoryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				netCategoryStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				host.setNetworkIcon();
				break;
			case 2:
				netUnknownLayout.setAlpha(.5f);
				netCabLayout.setAlpha(.5f);
				netFcLayout.setAlpha(1.0f);
				setNetTabHighlight(-1, false);
				setNetTabHighlight(1, false);
				setNetTabHighlight(2, true);
				unknownBoxInfoCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.VISIBLE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.VISIBLE);
				boxCard.setVisibility(View.VISIBLE);
				netCategoryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				netCategoryStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				host.setNetworkIcon();
				break;
			case -1:
				netUnknownLayout.setAlpha(1.0f);
				netCabLayout.setAlpha(.5f);
				netFcLayout.setAlpha(.5f);
				setNetTabHighlight(-1, true);
				setNetTabHighlight(1, false);
				setNetTabHighlight(2, false);
				unknownBoxInfoCard.setVisibility(View.VISIBLE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				netCategoryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				netCategoryStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				host.setDefaultIcon();
				break;
		}

		updateSaveState(false, true);
	}

	/**
	 * Shows the cards each type needs and sets the type card's text, icon and status. For a box,
	 * the cards below the network category follow the current netSelection, so switching back to
	 * box restores the earlier network layout. Type 0 hides the cards and resets the host icon,
	 * type 4 sets the note icon, and types 1 to 3 leave the host icon alone.
	 */
	public void setPinType(int type) {
		pinType = type;

		switch (type) {
			case 0:
				depthCard.setVisibility(View.GONE);
				netCategoryCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.GONE);
				photosCard.setVisibility(View.GONE);
				unknownBoxInfoCard.setVisibility(View.GONE);
				pinTypeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				pinTypeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
				host.setDefaultIcon();
				break;
			case 1:
				netCategoryCard.setVisibility(View.VISIBLE);
				depthCard.setVisibility(View.GONE);
				switch (netSelection) {
					case 1:
						lineExchangeCard.setVisibility(View.VISIBLE);
						cabCard.setVisibility(View.VISIBLE);
						fcCard.setVisibility(View.GONE);
						boxCard.setVisibility(View.VISIBLE);
						break;
					case 2:
						lineExchangeCard.setVisibility(View.VISIBLE);
						cabCard.setVisibility(View.GONE);
						fcCard.setVisibility(View.VISIBLE);
						boxCard.setVisibility(View.VISIBLE);
						break;
					default:
						lineExchangeCard.setVisibility(View.GONE);
						cabCard.setVisibility(View.GONE);
						fcCard.setVisibility(View.GONE);
						boxCard.setVisibility(View.GONE);
						break;
				}
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				pinTypeDescription.setText("BOX / ΕΙΣΑΓΩΓΗ");
				pinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.box_128));
				pinTypeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				pinTypeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				break;
			case 2:
				netCategoryCard.setVisibility(View.GONE);
				depthCard.setVisibility(View.VISIBLE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				unknownBoxInfoCard.setVisibility(View.GONE);
				pinTypeDescription.setText("ΣΥΝΔΕΣΜΟΣ ΟΠΤΙΚΟΥ ΚΑΛΩΔΙΟΥ");
				pinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.cj_optical_128));
				pinTypeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				pinTypeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				break;
			case 3:
				netCategoryCard.setVisibility(View.GONE);
				depthCard.setVisibility(View.VISIBLE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				unknownBoxInfoCard.setVisibility(View.GONE);
				pinTypeDescription.setText("ΣΥΝΔΕΣΜΟΣ ΚΑΛΩΔΙΟΥ ΧΑΛΚΟΥ");
				pinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.cj_copper_144));
				pinTypeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				pinTypeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				break;
			case 4:
				netCategoryCard.setVisibility(View.GONE);
				depthCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				unknownBoxInfoCard.setVisibility(View.GONE);
				pinTypeDescription.setText("ΣΗΜΕΙΩΣΗ ΣΤΟ ΧΑΡΤΗ");
				pinTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.note_256));
				pinTypeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_check_circle_24));
				pinTypeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.green_h)));
				host.setNoteIcon();
				break;
		}

		updateSaveState(false, true);
	}

	public void requestBack() {
		callback.onAction(ACTION_BACK, null);
	}

	/**
	 * Applies screenMode to the header and the cards. Where a case calls setPinType, the lines
	 * after it hide cards that setPinType showed, so the order inside each case matters:
	 * pinAddBox, for example, keeps only the type and network category cards until a network is
	 * chosen.
	 */
	private void updateViews() {
		switch (screenMode) {
			case "pinAddBox":
				pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
				pinTitle.setText(getResources().getString(R.string.pin_add_box_title));
				noteUser.setText("");
				noteDate.setText("");
				setPinType(1);
				netCategoryCard.setVisibility(View.VISIBLE);
				netUnknownLayout.setVisibility(View.GONE);
				netUnknownSeparator.setVisibility(View.GONE);
				pinTypeCard.setVisibility(View.VISIBLE);
				// Removing the listener locks the type to box in this mode.
				pinTypeCard.setOnClickListener(null);
				depthCard.setVisibility(View.GONE);
				unknownBoxInfoCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				fcCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.GONE);
				deleteNoteCard.setVisibility(View.GONE);
				photosCard.setVisibility(View.GONE);
				break;
			case "pinCreate":
				pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_marker));
				pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
				pinTitle.setText(getResources().getString(R.string.pin_add_title));
				noteUser.setText("");
				noteDate.setText("");
				setPinType(pinType);
				noteTextCard.setVisibility(View.GONE);
				deleteNoteCard.setVisibility(View.GONE);
				photosCard.setVisibility(View.GONE);
				break;
			case "pinEdit":
				pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_location_24dp));
				pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
				pinTitle.setText(getResources().getString(R.string.pin_edit_title));
				noteUser.setText("");
				noteDate.setText("");
				setPinType(pinType);
				noteTextCard.setVisibility(View.GONE);
				deleteNoteCard.setVisibility(View.GONE);
				photosCard.setVisibility(View.GONE);
				break;
			case "noteCreate":
				pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_note_add_24dp));
				pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
				pinTitle.setText(getResources().getString(R.string.pin_note_add_title));
				noteUser.setText("");
				noteDate.setText("");
				netCategoryCard.setVisibility(View.GONE);
				pinTypeCard.setVisibility(View.GONE);
				depthCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				// The note is attached to the pin's element through elementKeys, which the host
				// reads with getElementKeys.
				if (pinKey != null) {
					elementKeys.add(pinKey);
					Logger.log(LOG_TAG, "cc- added key: " + pinKey);
				}
				break;
			case "noteView":
			case "noteEdit":
				netCategoryCard.setVisibility(View.GONE);
				pinTypeCard.setVisibility(View.GONE);
				depthCard.setVisibility(View.GONE);
				lineExchangeCard.setVisibility(View.GONE);
				cabCard.setVisibility(View.GONE);
				boxCard.setVisibility(View.GONE);
				noteTextCard.setVisibility(View.VISIBLE);
				photosCard.setVisibility(View.VISIBLE);
				noteHeaderLayout.setVisibility(View.VISIBLE);
				// Loads the note text into the field and keeps a copy for change detection. Photos
				// are fetched from NetworkDataCache only when none are held yet, so moving from
				// view to edit keeps the list and thumbnails already built.
				if (note != null) {
					noteInputText.setText(note.getText());
					savedNoteText = noteText = note.getText();
					if (pinKey != null) {
						if (photoItems == null || photoItems.size() == 0) {
							photoItems = NetworkDataCache.getPhotos(pinKey);
							List<String> keys = new ArrayList<>();
							for (Photo photo : photoItems) {
								keys.add(photo.getKey());
							}
							// Each key goes through addPhoto for its thumbnail; addPhoto also appends to
							// photoKeys and photoItems, so photoItems is taken from the cache again.
							for (String key : keys) {
								addPhoto(key);
							}
							photoItems = NetworkDataCache.getPhotos(pinKey);
						}
					}
					// The copy is a separate list, so photos appended to photoItems later are not
					// added to the baseline and show up as a change in noteEdit.
					originalPhotoItems = new ArrayList<>(photoItems);
				}
				break;
		}

		// Only edit mode shows the delete card; every other mode hides it here, which overrides
		// anything a case above did.
		if (screenMode.equals("noteEdit")) {
			pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_24dp));
			pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
			pinTitle.setText(getResources().getString(R.string.pin_note_edit_title));
			noteUser.setText("");
			noteDate.setText("");
			deleteNoteCard.setVisibility(View.VISIBLE);
		}
		else {
			deleteNoteCard.setVisibility(View.GONE);
		}
		// View mode shows the author and date, hides empty text and photo cards, and turns off
		// photo adding, the save and cancel buttons, and the field's hint.
		if (screenMode.equals("noteView")) {
			pinIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_description));
			pinIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
			pinTitle.setText(getResources().getString(R.string.pin_note_view_title));

			if (note != null) {
				noteUser.setText(note.getUserName());
				noteDate.setText(note.getDate());

				if (note.getText() == null || note.getText().length() == 0)
					noteTextCard.setVisibility(View.GONE);
				else
					noteTextCard.setVisibility(View.VISIBLE);
				if (note.getPhotoCount() == 0)
					photosCard.setVisibility(View.GONE);
				else
					photosCard.setVisibility(View.VISIBLE);
			}

			addPhotoLabel.setVisibility(View.GONE);
			addPhotoButton.setVisibility(View.GONE);
			addPhotoButton2.setVisibility(View.GONE);
			noteModButtons.setVisibility(View.GONE);
			noteInputLayout.setHintEnabled(false);
			// TYPE_NULL with the hint off shows the text as display text; the other modes restore
			// TYPE_CLASS_TEXT below.
			noteInputText.setInputType(InputType.TYPE_NULL);
			// Only the note's author may switch to edit mode.
			editNoteButtonLayout.setVisibility(View.GONE);
			if (note != null) {
				if (note.getUserId() == userId) {
					editNoteButtonLayout.setVisibility(View.VISIBLE);
				}
			}
			closePinDataButton.setVisibility(View.VISIBLE);
			// photoItems stays null when no note was loaded in view mode, which also means no
			// photos.
			if (photoItems == null || photoItems.size() == 0)
				photosCard.setVisibility(View.GONE);
		}
		else {
			addPhotoLabel.setVisibility(View.VISIBLE);
			addPhotoButton.setVisibility(View.VISIBLE);
			addPhotoButton2.setVisibility(View.VISIBLE);
			noteModButtons.setVisibility(View.VISIBLE);
			noteInputLayout.setHintEnabled(true);
			noteInputText.setInputType(InputType.TYPE_CLASS_TEXT);
			noteHeaderLayout.setVisibility(View.GONE);
			closePinDataButton.setVisibility(View.GONE);
		}
	}

	/**
	 * id takes netSelection's values; the cabinet and unknown tabs have two text views each and
	 * the fixed cable tab has one. Any other id does nothing.
	 */
	private void setNetTabHighlight(int id, boolean enable) {
		switch (id) {
			case 1:
				if (enable) {
					netCabText1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
					netCabText2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
					netCabText1.setTextColor(getResources().getColor(R.color.white));
					netCabText2.setTextColor(getResources().getColor(R.color.white));
				}
				else {
					netCabText1.setBackgroundColor(Color.TRANSPARENT);
					netCabText2.setBackgroundColor(Color.TRANSPARENT);
					netCabText1.setTextColor(getResources().getColor(R.color.grey_70));
					netCabText2.setTextColor(getResources().getColor(R.color.grey_70));
				}
				break;
			case 2:
				if (enable) {
					netFcText.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
					netFcText.setTextColor(getResources().getColor(R.color.white));
				}
				else {
					netFcText.setBackgroundColor(Color.TRANSPARENT);
					netFcText.setTextColor(getResources().getColor(R.color.grey_70));
				}
				break;
			case -1:
				if (enable) {
					netUnknownText1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
					netUnknownText2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
					netUnknownText1.setTextColor(getResources().getColor(R.color.white));
					netUnknownText2.setTextColor(getResources().getColor(R.color.white));
				}
				else {
					netUnknownText1.setBackgroundColor(Color.TRANSPARENT);
					netUnknownText2.setBackgroundColor(Color.TRANSPARENT);
					netUnknownText1.setTextColor(getResources().getColor(R.color.grey_70));
					netUnknownText2.setTextColor(getResources().getColor(R.color.grey_70));
				}
				break;
		}
	}

	/**
	 * Resets one pick to empty: the status icon goes back to the info icon, the field to null or
	 * -1 and the prompt is shown, using the _simple prompt strings in pinAddBox. "dataPinType"
	 * does nothing, and "dataCableJointDepth" only sets the value to 999 without updating the
	 * depth label. Each call ends with updateSaveState, so a caller clearing several picks
	 * refreshes the button once per call.
	 */
	public void clearSelection(String target) {
		switch (target) {
			case "dataPinType":
				break;
			case "dataLineExchange":
				lineExchangeStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				lineExchangeStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
				selectedLineExchange = null;
				lineExchangeIndex = -1;
				lineExchangeCode.setText("");
				lineExchangeName.setText("");
				lineExchangePrompt.setVisibility(View.VISIBLE);
				lineExchangeInfoLayout.setVisibility(View.GONE);
				break;
			case "pinCabCode":
				cabStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				cabStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
				selectedCab = null;
				cabIndex = -1;
				cabCode.setText("");
				cabType.setText("");
				cabAddress.setText("");
				if (screenMode.equals("pinAddBox"))
					cabPrompt.setText(getResources().getString(R.string.input_cab_prompt_simple));
				else
					cabPrompt.setText(getResources().getString(R.string.input_cab_prompt));
				cabPrompt.setVisibility(View.VISIBLE);
				cabInfoLayout.setVisibility(View.GONE);
				break;
			case "pinFcCode":
				fcStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				fcStatus.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
				selectedFc = null;
				fcIndex = -1;
				fcCode.setText("");
				fcType.setText("");
				if (screenMode.equals("pinAddBox"))
					fcPrompt.setText(getResources().getString(R.string.input_fc_prompt_simple));
				else
					fcPrompt.setText(getResources().getString(R.string.input_fc_prompt));
				fcPrompt.setVisibility(View.VISIBLE);
				fcCode.setVisibility(View.GONE);
				fcType.setVisibility(View.GONE);
				break;
			case "pinBoxCode":
				boxStatusButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_baseline_info_24));
				boxStatusButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
				// New collections replace the old ones, so any map or list handed out earlier by
				// getBoxCodes or getElementKeys keeps its entries.
				boxCodes = new HashMap<>();
				elementKeys = new ArrayList<>();
				boxInfoLayout.setVisibility(View.GONE);
				boxType.setText("");
				boxCode.setText("");
				boxAddress.setText("");
				if (screenMode.equals("pinAddBox"))
					boxPrompt.setText(getResources().getString(R.string.input_box_prompt_simple));
				else
					boxPrompt.setText(getResources().getString(R.string.input_box_prompt));
				boxPrompt.setVisibility(View.VISIBLE);
				break;
			case "dataCableJointDepth":
				depth = 999;
				break;
		}
		updateSaveState(false, true);
	}

	/**
	 * Returns the live list, which clearSelection and setBoxes replace rather than modify.
	 */
	public List<String> getElementKeys() {
		return elementKeys;
	}

	public int getNetSelection() {
		return netSelection;
	}

    /**
     * Returns null when there are no photos and either no text or no timestamp. The timestamp is
     * set by every change to the field, including the setText call in updateViews, so loaded text
     * counts too. Otherwise the Note gets the field text and noteTimestamp, or the current time
     * when only photos exist.
     */
    public Note buildNote() {
    	if ((noteText == null || noteText.length() == 0 || noteTimestamp == null ) &&
				photoKeys.size() == 0)
    		return null;
        if (noteTimestamp == null) {
			return new Note(getContext(), noteText, new Date());
		}
		else {
        	return new Note(getContext(), noteText, noteTimestamp);
		}
    }

    /**
     * May be null when no photo was added or loaded.
     */
    public List<Photo> getPhotos() {
    	return photoItems;
    }

    public MapPin2 getHostPin() {
    	return host;
	}

	public int getPinType() {
		return pinType;
	}

	public int getCabIndex() {
		return cabIndex;
	}

    public HashMap<String, Integer> getBoxCodes() {
		return boxCodes;
	}

	public int getFcIndex() {
		return fcIndex;
	}

    public int getLineExchangeIndex() {
        return lineExchangeIndex;
    }

    /**
     * In pinAddBox a Box is always built from host; in other modes only a box pin (type 1) with
     * the unknown network (-1) and a non-null host gets one, otherwise the result is null.
     */
    public Box buildAddBoxRecord() {
    	if (!screenMode.equals("pinAddBox") &&
				(pinType != 1 || netSelection != -1 || host == null))
    		return null;

        return new Box(getContext(), host);
	}

	/**
	 * Only the two cable joint types produce a record, each with its own material label; the 999
	 * marker becomes a null depth so an unset depth is stored as absent. Other types return null,
	 * and host must not be null for a joint.
	 */
	public CableJoint buildPinRecord() {
		Double depth = this.depth == 999 ? null : this.depth;
		CableJoint pin = null;
		switch (pinType) {
			case 3:
				pin = new CableJoint(host.getPosition(), depth, "ΧΑΛΚΟΣ", getContext());
				break;
			case 2:
				pin = new CableJoint(host.getPosition(), depth, "ΟΠΤΙΚΗ ΙΝΑ", getContext());
				break;
		}
        return pin;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A form the system recreated (a rotation, a process restore) has lost its mode, pin and
		// callback, so it closes.
		if (screenMode == null) {
			dismiss();
			return null;
		}
		// Inflate the layout for this fragment
		View parent = inflater.inflate(R.layout.fragment_pin_data, container, false);

		// Every view field is looked up here; the setters the host calls use these fields without
		// null checks, so they work only after this method has run.
		pinIcon = parent.findViewById(R.id.pin_data_icon);
		pinTitle = parent.findViewById(R.id.pin_data_title);
		noteUser = parent.findViewById(R.id.note_user);
		noteDate = parent.findViewById(R.id.note_date);

		pinTypeCard = parent.findViewById(R.id.pin_type_card);
		netCategoryCard = parent.findViewById(R.id.pin_net_category_card);
		unknownBoxInfoCard = parent.findViewById(R.id.pin_unknown_box_info_card);
		depthCard = parent.findViewById(R.id.pin_depth_card);
		lineExchangeCard = parent.findViewById(R.id.pin_line_exchange_card);
		cabCard = parent.findViewById(R.id.pin_cab_card);
		fcCard = parent.findViewById(R.id.pin_fc_card);
		boxCard = parent.findViewById(R.id.pin_box_card);
		noteTextCard = parent.findViewById(R.id.pin_notetext_card);
		photosCard = parent.findViewById(R.id.pin_photos_card);
		deleteNoteCard = parent.findViewById(R.id.delete_note);

		pinTypeIcon = parent.findViewById(R.id.pin_type_icon);
		pinTypeDescription = parent.findViewById(R.id.pin_type_description);
		pinTypeStatus = parent.findViewById(R.id.pin_type_status);

		netCategoryStatus = parent.findViewById(R.id.pin_net_category_status);

		lineExchangePrompt = parent.findViewById(R.id.input_line_exchange_prompt);
		lineExchangeInfoLayout = parent.findViewById(R.id.pin_line_exchange_info_layout);
		lineExchangeCode = parent.findViewById(R.id.pin_line_exchange_code);
		lineExchangeName = parent.findViewById(R.id.pin_line_exchange_name);
		lineExchangeStatus = parent.findViewById(R.id.pin_line_exchange_status);

		cabPrompt = parent.findViewById(R.id.input_cab_prompt);
		cabInfoLayout = parent.findViewById(R.id.pin_cab_info_layout);
		cabType = parent.findViewById(R.id.pin_cab_type);
		cabCode = parent.findViewById(R.id.pin_cab_code);
		cabStatus = parent.findViewById(R.id.pin_cab_status);
		cabAddress = parent.findViewById(R.id.pin_cab_address);

		fcPrompt = parent.findViewById(R.id.input_fc_prompt);
		fcType = parent.findViewById(R.id.pin_fc_type);
		fcCode = parent.findViewById(R.id.pin_fc_code);
		fcStatus = parent.findViewById(R.id.pin_fc_status);

		boxPrompt = parent.findViewById(R.id.input_box_prompt);
		boxInfoLayout = parent.findViewById(R.id.pin_box_info_layout);
		boxType = parent.findViewById(R.id.pin_box_type);
		boxCode = parent.findViewById(R.id.pin_box_code);
		boxAddress = parent.findViewById(R.id.pin_box_address);
		boxStatusButton = parent.findViewById(R.id.pin_box_status);

		netCabLayout = parent.findViewById(R.id.net_cab);
		netFcLayout = parent.findViewById(R.id.net_fc);
		netUnknownLayout = parent.findViewById(R.id.net_unknown);
		netUnknownSeparator = parent.findViewById(R.id.net_unknown_separator);

		netCabText1 = parent.findViewById(R.id.net_cab_text1);
		netCabText2= parent.findViewById(R.id.net_cab_text2);
		netFcText = parent.findViewById(R.id.net_fc_text);
		netUnknownText1 = parent.findViewById(R.id.net_unknown_text1);
		netUnknownText2 = parent.findViewById(R.id.net_unknown_text2);

		depthStatus = parent.findViewById(R.id.pin_depth_status);
		depthDescription = parent.findViewById(R.id.pin_depth_description);

		noteInputLayout = parent.findViewById(R.id.note_input_layout);
		noteInputText = parent.findViewById(R.id.note_input_text);
		cancelPinDataLayout = parent.findViewById(R.id.cancel_pindata);
		savePinDataLayout = parent.findViewById(R.id.save_pindata);
		noteHeaderLayout = parent.findViewById(R.id.note_header_layout);
		editNoteButtonLayout = parent.findViewById(R.id.edit_note_btn_layout);
		noteModButtons = parent.findViewById(R.id.note_modbtn);
		addPhotoLabel = parent.findViewById(R.id.add_photo_label);
		addPhotoButton = parent.findViewById(R.id.add_photo_btn);
		addPhotoButton2 = parent.findViewById(R.id.add_photo_btn2);
		photoList = parent.findViewById(R.id.photo_list);
		closePinDataButton = parent.findViewById(R.id.close_pindata);

		// Starts with every detail card hidden and every network tab dimmed and unhighlighted;
		// updateViews and the setters then show what the mode and the picks need.
		depthCard.setVisibility(View.GONE);
		unknownBoxInfoCard.setVisibility(View.GONE);
		netCategoryCard.setVisibility(View.GONE);
		lineExchangeCard.setVisibility(View.GONE);
		cabCard.setVisibility(View.GONE);
		fcCard.setVisibility(View.GONE);
		boxCard.setVisibility(View.GONE);
		noteTextCard.setVisibility(View.GONE);
		photosCard.setVisibility(View.GONE);

		netUnknownLayout.setAlpha(.5f);
		setNetTabHighlight(-1, false);

		netCabLayout.setAlpha(.5f);
		setNetTabHighlight(1, false);

		netFcLayout.setAlpha(.5f);
		setNetTabHighlight(2, false);

		// Candidates are read once per view; the cabinet tab uses cabCandidates and the fixed
		// cable tab uses fcCandidates.
		cabCandidates = MapDataStore.getCabins();
		fcCandidates = MapDataStore.getFixedCableCabins();
		// With no candidates the tab is dimmed further to 0.3, and a click only shows a toast and
		// never changes netSelection.
		if (cabCandidates.size() == 0) {
			netCabLayout.setAlpha(.3f);
			netCabLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(getContext(), "Δεν υπάρχει υπαίθριος κατανεμητής σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
		else {
			// The exchange is reset first. One candidate is selected directly, which also clears
			// the cabinet, fixed cable and box picks, and the exchange card stays unclickable.
			// Several candidates clear the dependent picks and the depth and make the exchange
			// card request the cabinet exchange chooser. setNetSelection runs last so the card
			// layout follows the new choice.
			netCabLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					lineExchangeCard.setOnClickListener(null);
					clearSelection("dataLineExchange");
					if (cabCandidates.size() == 1) {
						// The cast requires the single candidate to be a LocalExchange.
						selectedLineExchange = (LocalExchange) cabCandidates.get(0);
						if (selectedLineExchange != null) {
							setLineExchange(selectedLineExchange, 0);
							Logger.log(LOG_TAG, "cc- FAT?");
						}
					}
					else {
						clearSelection("pinCabCode");
						clearSelection("pinFcCode");
						clearSelection("pinBoxCode");
						clearSelection("dataCableJointDepth");
						lineExchangeCard.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestCabLineExchangePick();
							}
						});
					}
					setNetSelection(1);
				}
			});
		}

		if (fcCandidates.size() == 0) {
			netFcLayout.setAlpha(.3f);
			netFcLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					Toast.makeText(getContext(), "Δεν υπάρχει αστικό κέντρο σε ευθεία απόσταση μικρότερη των 8 χιλιομέτρων", Toast.LENGTH_LONG)
							.show();
				}
			});
		}
		else {
			// Same flow as the cabinet tab, using the fixed cable candidates and the fixed cable
			// exchange chooser.
			netFcLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSelection("dataLineExchange");
					lineExchangeCard.setOnClickListener(null);
					if (fcCandidates.size() == 1) {
						selectedLineExchange = (LocalExchange) fcCandidates.get(0);
						if (selectedLineExchange != null) {
							setLineExchange(selectedLineExchange, 0);
						}
					}
					else {
						clearSelection("pinCabCode");
						clearSelection("pinFcCode");
						clearSelection("pinBoxCode");
						clearSelection("dataCableJointDepth");
						lineExchangeCard.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestFcLineExchangePick();
							}
						});
					}
					setNetSelection(2);
				}
			});
		}

		// The unknown network uses no exchange, cabinet, fixed cable, box or depth, so all of them
		// are cleared before the switch.
		netUnknownLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSelection("dataLineExchange");
				clearSelection("dataCableJointDepth");
				clearSelection("pinCabCode");
				clearSelection("pinFcCode");
				clearSelection("pinBoxCode");
				setNetSelection(-1);
			}
		});

		pinTypeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTypeClicked();
			}
		});

		depthCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDepthClicked();
			}
		});

		cabCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCabCardClicked();
			}
		});

		fcCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFcCardClicked();
			}
		});

		boxCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmNetworkSelection();
			}
		});

		closePinDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestClose();
			}
		});

		cancelPinDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelClicked();
			}
		});

		// The button always responds; saveNote applies the save rule and explains a refusal.
		savePinDataLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();
			}
		});

		// Switches to edit mode inside the dialog without telling the host.
		editNoteButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode("noteEdit");
			}
		});

		addPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddPhotoClicked();
			}
		});

		addPhotoButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddPhotoClicked();
			}
		});

		// onTextChanged stores the text and a new timestamp on each change, including the setText
		// call in updateViews; afterTextChanged flags text over the layout's counter maximum and
		// refreshes the save state.
		noteInputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Example: with a maximum of 200, the 201st character shows the error, and
				// deleting it clears the error again.
				if (s.length() > noteInputLayout.getCounterMaxLength()) {
					String error = "Έχετε υπερβεί το όριο των " + noteInputLayout.getCounterMaxLength() + " χαρακτήρων.";
					noteInputLayout.setError(error);
				} else
					noteInputLayout.setError(null);
				updateSaveState(false, true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				noteText = s.toString();
				// The timestamp comes from Logger.parseDate and is read by buildNote.
				noteTimestamp = Logger.parseDate("h", 0);
			}
		});

		deleteNoteCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		// updateViews runs after every listener is set, because pinAddBox removes the type card's
		// listener and the note modes may call addPhoto, which needs photoList. The final
		// updateSaveState sets the button's starting opacity.
		updateViews();
		updateSaveState(false, true);

		return parent;
	}
}
