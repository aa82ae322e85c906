/*
 * Shows each ChoiceItem as a row built from the given layout, filling four views found by id: the
 * title, the subtitle, a selection image and a coordinates image. A recycled row may still hold
 * the state of another item, so getView sets every text and visibility on each call rather than
 * only the ones that apply.
 */
package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveno.apps.myfield_cosmote.R;

import java.util.List;

/**
 * Rows of a choice dialog: title, subtitle (hidden when empty), a check mark when selected and a
 * marker when the element already has coordinates. The callers change the selection.
 */
public class ElementChoiceAdapter extends ArrayAdapter<ChoiceItem> {

    /**
     * The layout inflated for new rows; it is also handed to ArrayAdapter in the constructor.
     */
    private int layoutId;

    public ElementChoiceAdapter(Context context, int layoutId, List<ChoiceItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a row the list recycled, so inflation happens only for new
        // rows; attachToRoot is false because the list attaches the row itself.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        ChoiceItem item = getItem(position);

        TextView title = row.findViewById(R.id.choice_title);
        TextView subtitle = row.findViewById(R.id.choice_subtitle);
        ImageView selected = row.findViewById(R.id.choice_selected);
        ImageView mappable = row.findViewById(R.id.choice_mappable);

        title.setText(item.getTitle());
        // A null and an empty subtitle are treated alike; the text is cleared as well, so a
        // recycled row never keeps the subtitle of another item.
        boolean hasSubtitle = item.getSubtitle() != null && !item.getSubtitle().isEmpty();
        subtitle.setText(hasSubtitle ? item.getSubtitle() : "");
        subtitle.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
        // INVISIBLE hides an image but keeps its space in the layout, unlike GONE, which the
        // subtitle uses.
        selected.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        mappable.setVisibility(item.isMappable() ? View.VISIBLE : View.INVISIBLE);

        return row;
    }
}
