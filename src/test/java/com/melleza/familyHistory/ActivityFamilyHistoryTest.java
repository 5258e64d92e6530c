/*
 * Drives the family-history screen through its form and list pages with the RecordTabs helpers,
 * checking the rows it leaves in the visits table. Each save runs on a newly opened screen, which
 * finishes once the entry is accepted. The first test saves two entries, reads them back from the
 * list, edits one through the form the row's edit button opens, and compares the stored rows. The
 * second test shows that a blank condition raises a toast and writes nothing.
 */
package com.melleza.familyHistory;

import static com.melleza.RecordTabs.open;
import static com.melleza.RecordTabs.openList;
import static com.melleza.RecordTabs.page;
import static com.melleza.RecordTabs.patient;
import static com.melleza.RecordTabs.text;
import static com.melleza.RecordTabs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.familyhistory.VisitFormFragment;
import app.familyhistory.VisitListFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityFamilyHistoryTest {

    /**
     * Opens a new screen, fills both inputs on its form page and presses save, then returns the
     * screen so the caller can check whether it finished or which toast it showed.
     */
    private ActivityFamilyHistory saveEntry(String relation, String condition) {
        ActivityFamilyHistory screen = open(ActivityFamilyHistory.class);
        View form = page(screen, VisitFormFragment.class).getView();
        type(form, ViewIds.relationInput, relation);
        type(form, ViewIds.conditionInput, condition);
        form.findViewById(ViewIds.saveButton).performClick();
        return screen;
    }

    @Test
    public void recordsTwoEntriesListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(false);
        // A finishing screen is how an accepted save shows here, and the two calls use separate
        // screens, so the entries are stored one after the other.
        assertTrue(saveEntry("Father", "Diabetes").isFinishing());
        assertTrue(saveEntry("Mother", "Hypertension").isFinishing());

        ActivityFamilyHistory screen = open(ActivityFamilyHistory.class);
        View[] rows = openList(screen, VisitListFragment.class, ViewIds.listView);
        assertEquals(2, rows.length);
        assertEquals("Father Diabetes", text(rows[0], ViewIds.relationText) + " " + text(rows[0], ViewIds.conditionText));
        assertEquals("Mother Hypertension", text(rows[1], ViewIds.relationText) + " " + text(rows[1], ViewIds.conditionText));
        // The edit button of the second row, Mother, opens the form for that entry.
        rows[1].findViewById(ViewIds.edit_button).performClick();

        // Only the side effect of showing the form page is wanted here, because the view to edit
        // is taken from the loop below.
        page(screen, VisitFormFragment.class);
        View edit = null; // the edit form is the page added last
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof VisitFormFragment) edit = f.getView();
        // The edit form comes prefilled from the chosen row, so its relation input already reads
        // Mother.
        assertEquals("Mother", text(edit, ViewIds.relationInput));
        type(edit, ViewIds.conditionInput, "Hypertension, stroke");
        edit.findViewById(ViewIds.saveButton).performClick();

        // Ordering by f2 fixes the order of the expected JSON, and there are still only two
        // objects, so the edit replaced the Mother row instead of adding a third.
        assertEquals("[{\"f2\":\"Father\",\"f3\":\"Diabetes\"},{\"f2\":\"Mother\",\"f3\":\"Hypertension, stroke\"}]",
                db.queryToJsonArray("select f2, f3 from visits where item_type='79.' and f10='7.' order by f2").toString());
    }

    @Test
    public void anEntryWithoutConditionIsRefused() {
        DatabaseHelper db = patient(false);
        // A condition of a single space counts as missing, so the save is refused.
        ActivityFamilyHistory screen = saveEntry("Father", " ");
        assertEquals(screen.getString(StringIds2.conditionRequired), ShadowToast.getTextOfLatestToast());
        // Counting every visits row, not only this item_type, proves that nothing was written at
        // all.
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
