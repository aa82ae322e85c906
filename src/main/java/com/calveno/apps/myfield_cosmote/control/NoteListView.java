package com.calveno.apps.myfield_cosmote.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The notes list of the element info page (R.id.notes_listview in dialog_pin_info). PinInfoFragment
 * sizes it to its rows and keeps the parent scroll view from taking its touches.
 */
public class NoteListView extends ListView {

    /**
     * Only the XML-inflation constructor exists, so this view is created from layouts, not built
     * in code.
     */
    public NoteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
