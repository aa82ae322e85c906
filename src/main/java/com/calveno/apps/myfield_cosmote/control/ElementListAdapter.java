/*
 * Binds a list of notes to rows showing author, date and text, plus a photos button and a hidden
 * edit/delete panel. Tapping a row, its photos button, or the edit or delete button sends an
 * action code and the note key to the ElementChooseListener, so setChooseListener must be called
 * before any click. A panel opens by marking its note pending and rebinding all rows. The
 * functionsOpen flag lets the show button open only one panel until a close button is pressed, and
 * hasEditable reports whether any note is currently pending.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.field.model.Note;

import app.map.marker.Logger;

import com.calveno.apps.myfield_cosmote.R;
import com.calveno.apps.myfield_cosmote.data.AppPreferences;

import java.util.ArrayList;

public class ElementListAdapter extends ArrayAdapter<Note> {

    private static final String TAG = ElementListAdapter.class.getSimpleName();

    private Context context;
    private ArrayList<Note> notes;
    private int userId;
    private ElementChooseListener listener;
    /**
     * Set when a panel is opened and cleared by any row's close button; while it is set, every
     * show button does nothing.
     */
    private boolean functionsOpen = false;

    public ElementListAdapter(Context context, int resource, ArrayList<Note> notes) {
        super(context, resource, notes);
        this.context = context;
        // The list is copied but the Note objects are shared, so the setPending calls below also
        // change the caller's notes.
        this.notes = new ArrayList<>(notes);
        // Read once here; each row compares its note's user id against it to decide whether the
        // show button appears.
        this.userId = AppPreferences.getUserId(context);
    }

    /**
     * Stops at the first pending note; an empty list gives false.
     */
    public boolean hasEditable(){
        boolean result = false;
        for (int i = 0; i < notes.size(); i++){
            if (notes.get(i).isPending()){
                result = true;
                break;
            }
        }
        return result;
    }

    public void setChooseListener(ElementChooseListener listener){
        this.listener = listener;
    }

    /**
     * The interface for controller to handle actions on the list items
     */
    public interface ElementChooseListener {
        void onChoose(int action, String elementKey);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A row is inflated only when there is none to recycle; its views are found once and kept
        // in the tag so later binds skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_note, null);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.note_layout);
            holder.username = convertView.findViewById(R.id.note_item_username);
            holder.time = convertView.findViewById(R.id.note_item_time);
            holder.text = convertView.findViewById(R.id.note_item_text);

            holder.functions = convertView.findViewById(R.id.note_functions);
            holder.editButton = convertView.findViewById(R.id.note_function_edit);
            holder.deleteButton = convertView.findViewById(R.id.note_function_delete);
            holder.showButton = convertView.findViewById(R.id.note_show_functions);
            holder.photos = convertView.findViewById(R.id.note_photos);
            holder.closeButton = convertView.findViewById(R.id.note_close_functions);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // the show button only for the note's author, the edit/delete functions once shown
            // Visibility is set on every bind because a recycled row may still carry the state of
            // the note it showed before.
            holder.showButton.setVisibility(notes.get(position).getUserId() == userId ? View.VISIBLE : View.GONE);

        // The panel follows the note's pending flag, which the show and close buttons set before
        // rebinding.
        holder.functions.setVisibility(notes.get(position).isPending() ? View.VISIBLE : View.GONE);

        // The photos button appears only for notes with at least one photo.
        if(notes.get(position).getPhotoCount() > 0){
            holder.photos.setVisibility(View.VISIBLE);
        } else {
            holder.photos.setVisibility(View.GONE);
        }

        holder.key = notes.get(position).getNoteKey();
        holder.username.setText(notes.get(position).getUserName());
        holder.time.setText(notes.get(position).getDate());
        holder.text.setText(notes.get(position).getText());

        // set the listener for the item
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is read at click time from the position captured at bind; the photos
                // button below sends the same code 600.
                String noteKey = notes.get(position).getNoteKey();
                Logger.log(TAG,"cc- sending key->" + noteKey);
                listener.onChoose(600, noteKey);
            }
        });


        // the photos are shown with the opened note
        holder.photos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChoose(600, notes.get(position).getNoteKey());
            }
        });

        // show the edit/delete functions
        holder.showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The tap is ignored while any panel is open, even one on a different row.
                if (functionsOpen){
                    return;
                }

                notes.get(position).setPending(true);
                functionsOpen = true;
                // Rebinding every row is what makes the panel appear, through the pending check
                // above.
                notifyDataSetChanged();
            }
        });

        // close the edit/delete buttons
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both the note's flag and the shared flag re-enables the show button on
                // every row.
                notes.get(position).setPending(false);
                functionsOpen = false;
                notifyDataSetChanged();
            }
        });

        // edit note button
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String noteKey = notes.get(position).getNoteKey();
                // Codes 400 here and 500 for delete let the listener tell the two buttons apart.
                listener.onChoose(400, noteKey);
            }
        });

        // delete note button
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String noteKey = notes.get(position).getNoteKey();
                listener.onChoose(500, noteKey);
            }
        });

        return convertView;
    }


    /**
     * View holder pattern
     */
    static class ViewHolder {
        LinearLayout layout;
        TextView username;
        TextView time;
        TextView text;

        ImageButton photos;

        LinearLayout functions;
        ImageButton showButton;
        ImageButton editButton;
        ImageButton deleteButton;
        ImageButton closeButton;

        /**
         * Holds the bound note's key; the click handlers read keys from the list instead.
         */
        String key;

    }
}
