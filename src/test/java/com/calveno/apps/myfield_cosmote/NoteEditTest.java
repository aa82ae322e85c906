/*
 * Checks that the author of a cabinet's seeded note can edit it and then delete it from the notes
 * tab of that cabinet's info dialog. The test logs in as nikos, opens the dialog of OMN.K101
 * through its marker and label, and works on the first row of the notes list. After each action it
 * checks two things: the local row of note NOTE.11.1, read through noteColumn, and what the list
 * adapter now shows.
 */
package com.calveno.apps.myfield_cosmote;

import static com.calveno.apps.myfield_cosmote.MapTestSupport.openLabel;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tab;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.tapMarker;
import static com.calveno.apps.myfield_cosmote.MapTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calveno.apps.myfield_cosmote.activity.MainActivity;
import com.calveno.apps.myfield_cosmote.data.ElementContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J17 on its own: the edit and delete stay pending in this JVM's database. A later login in the
 * same JVM would upload them (login syncs first) and change the seeded note for other tests.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    /** J17: the author of a cabinet's note edits it and deletes it from the notes tab. */
    @Test
    public void authorEditsAndDeletesANote() {
        MainActivity main = AppTestSupport.loginToMap("nikos", "nikos123");
        tapMarker("OMN.K101", 21);
        // Tab index 2 is the one that holds the notes list for this cabinet's dialog.
        ListView notes = tab(openLabel(main), 2).findViewById(R.id.notes_listview);
        View row = notes.getAdapter().getView(0, null, notes);
        // The row's functions button must be visible to the author before it can be clicked.
        assertEquals(View.VISIBLE, row.findViewById(R.id.note_show_functions).getVisibility());
        row.findViewById(R.id.note_show_functions).performClick();
        // Asks the adapter for row 0 again instead of reusing the earlier view, so the edit button
        // is looked up on a row built after the functions were opened.
        row = notes.getAdapter().getView(0, null, notes);
        row.findViewById(R.id.note_function_edit).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        MapTestSupport.first(edit.getWindow().getDecorView(), EditText.class).setText("ΝΕΟ ΚΕΙΜΕΝΟ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save must have run before the column is read from the database.
        MapTestSupport.idle();
        assertEquals("ΝΕΟ ΚΕΙΜΕΝΟ", noteColumn(main, "note_text"));
        assertTrue(texts(notes.getAdapter().getView(0, null, notes)).contains("ΝΕΟ ΚΕΙΜΕΝΟ"));

        // Deleting keeps the row in the database with record_status D, so it can still be read
        // below, while the list no longer shows it.
        notes.getAdapter().getView(0, null, notes).findViewById(R.id.note_function_delete).performClick();
        MapTestSupport.idle();
        assertEquals("D", noteColumn(main, "record_status"));
        assertEquals(0, notes.getAdapter().getCount());
    }

    /**
     * Queries the note provider for the row whose note_pk is NOTE.11.1, moves to its first row and
     * returns the named column as a string; try-with-resources closes the cursor.
     */
    private static String noteColumn(MainActivity main, String column) {
        try (Cursor note = main.getContentResolver().query(ElementContract.NoteColumns.contentUri, null,
                "note_pk=?", new String[]{"NOTE.11.1"}, null)) {
            note.moveToFirst();
            return note.getString(note.getColumnIndex(column));
        }
    }
}
