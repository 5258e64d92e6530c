/*
 * Robolectric tests that drive the vaccines screen through the RecordTabs helpers. Each test first
 * prepares a database with patient or pastFreeAllowance, then opens ActivityVaccines. It works the
 * add, list and edit fragments by clicking views found by id, and checks the outcome in the list's
 * table, in toasts and dialogs, and by querying the visits table.
 */
package com.melleza.vaccines;

import static com.melleza.RecordTabs.filter;
import static com.melleza.RecordTabs.open;
import static com.melleza.RecordTabs.openList;
import static com.melleza.RecordTabs.page;
import static com.melleza.RecordTabs.pastFreeAllowance;
import static com.melleza.RecordTabs.patient;
import static com.melleza.RecordTabs.text;
import static com.melleza.RecordTabs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.vaccines.AddVisitFragment;
import app.vaccines.EditVisitFragment;
import app.vaccines.VisitListFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityVaccinesTest {

    /**
     * Opens a new ActivityVaccines on every call, fills the add form's name and presses save, then
     * returns the activity so the caller can check whether it finished, which toast it showed or
     * which dialog is up.
     */
    private ActivityVaccines saveVaccine(String name) {
        ActivityVaccines screen = open(ActivityVaccines.class);
        View form = page(screen, AddVisitFragment.class).getView();
        type(form, ViewIds.vaccine_name, name);
        form.findViewById(ViewIds.save_button).performClick();
        return screen;
    }

    @Test
    public void recordsTwoVaccinesListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        // An accepted save finishes the activity, so isFinishing is the sign that each of the two
        // records was stored.
        assertTrue(saveVaccine("Tetanus").isFinishing());
        assertTrue(saveVaccine("Hepatitis B").isFinishing());

        ActivityVaccines screen = open(ActivityVaccines.class);
        View[] rows = openList(screen, VisitListFragment.class, ViewIds.visit_list);
        TableLayout table = rows[0].findViewById(ViewIds.X);
        // A header row, then a row for each vaccine; each row is followed by a divider row.
        assertEquals(6, table.getChildCount());
        TableRow tetanus = null;
        // The TreeSet sorts the names, so the assertion below holds whatever order the list shows
        // its rows in.
        Set<String> names = new TreeSet<>();
        // Starting at 2 and stepping by 2 skips the header and every divider: with the 6 children
        // asserted above, i takes only the values 2 and 4.
        for (int i = 2; i < table.getChildCount(); i += 2) {
            TableRow row = (TableRow) table.getChildAt(i);
            String name = ((TextView) row.getChildAt(0)).getText().toString();
            names.add(name);
            if (name.equals("Tetanus")) tetanus = row;
        }
        assertEquals("[Hepatitis B, Tetanus]", names.toString());
        // The Tetanus row's third cell is clicked so that the popupMenu read on the next line
        // belongs to that record.
        tetanus.getChildAt(2).performClick();
        page(screen, VisitListFragment.class).popupMenu.getContentView().findViewById(ViewIds.y1).performClick();

        View edit = page(screen, EditVisitFragment.class).getView();
        // The edit form must come up holding Tetanus and not Hepatitis B, which shows that the
        // menu opened the chosen record.
        assertEquals("Tetanus", text(edit, ViewIds.vaccine_name));
        type(edit, ViewIds.vaccine_name, "Tetanus booster");
        edit.findViewById(ViewIds.save_button).performClick();

        // Only rows with that item_type and f10 are read, sorted by f2; exactly two rows prove
        // that the edit changed the stored Tetanus row instead of adding a third.
        assertEquals("[{\"f2\":\"Hepatitis B\"},{\"f2\":\"Tetanus booster\"}]",
                db.queryToJsonArray("select f2 from visits where item_type='60.' and f10='7.' order by f2").toString());
    }

    @Test
    public void theMenuFiltersTheVaccinesByDates() {
        // The visits are written straight into the table; Measles has the latest f9 of the three
        // and is the one the date filter must drop.
        patient(true).runStatement("insert into visits (item_id, item_type, f2, f9, f10) values ('101.', '60.', 'Tetanus', '04/03/2026', '7.'),"
                + " ('102.', '60.', 'Hepatitis B', '05/03/2026', '7.'), ('103.', '60.', 'Measles', '20/03/2026', '7.')");
        ActivityVaccines screen = open(ActivityVaccines.class);
        openList(screen, VisitListFragment.class, ViewIds.visit_list);
        filter(screen, ViewIds.actionNew, 4, 5);
        TableLayout table = openList(screen, VisitListFragment.class, ViewIds.visit_list)[0].findViewById(ViewIds.X);
        assertEquals(6, table.getChildCount()); // header and the two vaccines in range, each with a divider
        assertEquals("Hepatitis B Tetanus", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getText() + " "
                + ((TextView) ((TableRow) table.getChildAt(4)).getChildAt(0)).getText());
    }

    @Test
    public void aVaccineWithoutNameIsRefused() {
        DatabaseHelper db = patient(true);
        ActivityVaccines screen = saveVaccine("  ");
        // A name of only spaces must count as empty: the empty-name warning is toasted and no
        // visit row of any kind is written.
        assertEquals(screen.getString(StringIds2.empty_name_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void withoutAPlanPastTheFreeAllowanceTheVaccineIsNotSaved() {
        DatabaseHelper db = pastFreeAllowance();
        ActivityVaccines screen = saveVaccine("Tetanus");
        // Past the free allowance the screen stays open behind an alert dialog, and the count of
        // zero shows that nothing reached the visits table.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
