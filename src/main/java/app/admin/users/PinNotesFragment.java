package app.admin.users;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.field.model.Note;
import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.control.ElementListAdapter;
import com.calveno.apps.myfield_cosmote.data.NetworkDataCache;

import java.util.ArrayList;

public class PinNotesFragment extends Fragment {

    private static final String TAG = PinNotesFragment.class.getSimpleName();

    private ListView notesList;
    private LinearLayout addNoteLayout;
    private PinInfoDialogFragment callback;

    public PinNotesFragment() {
    }

    /**
     * Only this constructor sets callback. A tab made with the no-argument constructor (the system
     * recreating it) takes the dialog that holds it in onCreateView.
     */
    public PinNotesFragment(PinInfoDialogFragment callback) {
        this.callback = callback;
    }

    /**
     * Fills the list from the dialog's current mode: cached notes for a network element, or the
     * marker's own notes. Any other mode, or none, shows an empty list. This does nothing until
     * onCreateView has found the list view, and it needs callback to be set.
     */
    public void loadNotes() {

        if (this.notesList == null) return;

        this.notesList.setVerticalScrollBarEnabled(false);
        this.notesList.setDivider(null);
        this.notesList.setDividerHeight(10);

        ArrayList<Note> notes = new ArrayList<>();

        if ("infoNetElementMode".equals(callback.dialogMode)) {

            notes = new ArrayList<>(NetworkDataCache.getNotesForElement(callback.netElement.getKey()));

        } else if ("infoPinMode".equals(callback.dialogMode)) {

            notes = new ArrayList<>(callback.netElementMarker.getNotes());
            Logger.log(TAG, "cc- getting notes from here.. got->" + notes.size());
        }

        final ElementListAdapter adapter = new ElementListAdapter(
                getActivity(),
                R.layout.item_element_choose,
                notes);

        adapter.setChooseListener(new ElementListAdapter.ElementChooseListener() {
            @Override
            public void onChoose(int code, String item) {

                switch (code) {

                    // Codes 400, 500 and 600 are passed to the dialog's listener unchanged. All
                    // other codes are ignored.
                    case 400:
                    case 500:
                        callback.listener.onAction(code, item);
                        break;

                    case 600:
                        Logger.log(TAG, "cc- got and sending key->" + item);
                        callback.listener.onAction(code, item);
                        break;

                    default:
                        break;
                }
            }
        });

        notesList.setAdapter(adapter);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_pin_notes, container, false);

        this.notesList = rootView.findViewById(R.id.notes_listview);
        this.addNoteLayout = rootView.findViewById(R.id.add_note_layout);
        if (callback == null) {
            callback = (PinInfoDialogFragment) getParentFragment();
        }

        loadNotes();

        addNoteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code 100 asks the dialog's listener to add a note, using the dialog title as the
                // item.
                callback.listener.onAction(100, callback.getTitle());
            }
        });

        return rootView;
    }
}
