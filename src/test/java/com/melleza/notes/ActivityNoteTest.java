/*
 * Drives the notes screen through its writer and list pages with the RecordTabs helpers, checking
 * the visits rows it stores. Saving, listing with a header row, editing from a row's button,
 * filtering by dates from the menu and refusing a blank text are each tested on freshly opened
 * screens. The filter test inserts its notes directly, and its assertions depend on the day
 * numbers in f9.
 */
package com.melleza.notes;

import static com.melleza.RecordTabs.filter;
import static com.melleza.RecordTabs.open;
import static com.melleza.RecordTabs.openList;
import static com.melleza.RecordTabs.page;
import static com.melleza.RecordTabs.patient;
import static com.melleza.RecordTabs.text;
import static com.melleza.RecordTabs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.radiology.DbRecordWriter;
import app.radiology.RadListFragment;
import app.radiology.VisitsFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityNoteTest {

    /**
     * Opens a new screen, fills the title and report on the DbRecordWriter page and presses save,
     * then returns the screen so the caller can check whether it finished or which toast it
     * showed.
     */
    private ActivityNote saveNote(String title, String text) {
        ActivityNote screen = open(ActivityNote.class);
        View form = page(screen, DbRecordWriter.class).getView();
        type(form, ViewIds.radTitleField, title);
        type(form, ViewIds.radReportField, text);
        form.findViewById(ViewIds.radSaveButton).performClick();
        return screen;
    }

    @Test
    public void writesTwoNotesListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        assertTrue(saveNote("Diet", "Less salt").isFinishing());
        assertTrue(saveNote("Sleep", "Eight hours").isFinishing());

        ActivityNote screen = open(ActivityNote.class);
        View[] rows = openList(screen, RadListFragment.class, ViewIds.rad_list);
        assertEquals(3, rows.length); // header and two notes
        // The two notes may be listed in either order, so the Sleep row is picked by its title.
        View sleep = text(rows[1], ViewIds.rad_title).equals("Sleep") ? rows[1] : rows[2];
        assertEquals("Eight hours", text(sleep, ViewIds.rad_report));
        sleep.findViewById(ViewIds.edit_button).performClick();

        // The row's edit button opens a VisitsFragment page prefilled with that note.
        View edit = page(screen, VisitsFragment.class).getView();
        assertEquals("Sleep", text(edit, ViewIds.radTitleField));
        type(edit, ViewIds.radReportField, "Seven to eight hours");
        edit.findViewById(ViewIds.radSaveButton).performClick();

        // Ordering by f2 fixes the JSON order, and there are still two rows, so the edit replaced
        // the Sleep note instead of adding one.
        assertEquals("[{\"f2\":\"Diet\",\"f3\":\"Less salt\"},{\"f2\":\"Sleep\",\"f3\":\"Seven to eight hours\"}]",
                db.queryToJsonArray("select f2, f3 from visits where item_type='70.' and f10='7.' order by f2").toString());
    }

    @Test
    public void theMenuFiltersTheNotesByDates() {
        // The first two notes fall on days 4 and 5 of the same month, and the third on day 20.
        patient(false).runStatement("insert into visits (item_id, item_type, f2, f3, f9, f10) values ('101.', '70.', 'Diet', 'Less salt', '04/03/2026', '7.'),"
                + " ('102.', '70.', 'Sleep', 'Eight hours', '05/03/2026', '7.'), ('103.', '70.', 'Walks', 'Daily', '20/03/2026', '7.')");
        ActivityNote screen = open(ActivityNote.class);
        // The list is opened once before filtering, so the filter acts on a list that is already
        // shown.
        openList(screen, RadListFragment.class, ViewIds.rad_list);
        // Filtering with 4 and 5 keeps the notes from those days and drops the one from day 20.
        filter(screen, ViewIds.action_take_pict, 4, 5);
        View[] rows = openList(screen, RadListFragment.class, ViewIds.rad_list);
        assertEquals(3, rows.length); // header and the two notes in range
        // The filtered list shows the later note, Sleep, above Diet.
        assertEquals("Sleep Diet", text(rows[1], ViewIds.rad_title) + " " + text(rows[2], ViewIds.rad_title));
    }

    @Test
    public void aNoteWithoutTextIsRefused() {
        DatabaseHelper db = patient(true);
        // A report of a single space counts as missing.
        ActivityNote screen = saveNote("Diet", " ");
        assertEquals(screen.getString(StringIds2.reportRequired), ShadowToast.getTextOfLatestToast());
        // Counting every visits row shows that the refusal wrote nothing.
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
