package com.melleza.allergy;

import static com.melleza.RecordTabs.filter;
import static com.melleza.RecordTabs.open;
import static com.melleza.RecordTabs.openList;
import static com.melleza.RecordTabs.page;
import static com.melleza.RecordTabs.patient;
import static com.melleza.RecordTabs.text;
import static com.melleza.RecordTabs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import com.melleza.MedRecordsTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.records.AllergyAddFragment;
import app.records.AllergyListFragment;
import app.records.VisitController;

@RunWith(RobolectricTestRunner.class)
public class ActivityAllergiesTest {

    private ActivityAllergies saveAllergy(String name) {
        ActivityAllergies screen = open(ActivityAllergies.class);
        View form = page(screen, AllergyAddFragment.class).getView();
        type(form, ViewIds.allergyInput, name);
        form.findViewById(ViewIds.saveButton).performClick();
        return screen;
    }

    /** Opens the row menu of the listed allergy, taps one of its items and returns the listed names. */
    private Set<String> rowMenu(ActivityAllergies screen, String allergy, int item) {
        View[] rows = openList(screen, VisitController.class, ViewIds.listView);
        TableLayout table = rows[0].findViewById(ViewIds.tblRecs);
        // A header row, then a row for each allergy; each row is followed by a divider row.
        Set<String> names = new TreeSet<>();
        for (int i = 2; i < table.getChildCount(); i += 2) {
            TableRow row = (TableRow) table.getChildAt(i);
            names.add(((TextView) row.getChildAt(0)).getText().toString());
            if (((TextView) row.getChildAt(0)).getText().toString().equals(allergy)) row.getChildAt(2).performClick();
        }
        page(screen, VisitController.class).popupMenu.getContentView().findViewById(item).performClick();
        return names;
    }

    @Test
    public void recordsTwoAllergiesDeletesOneAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        assertTrue(saveAllergy("Penicillin").isFinishing());
        assertTrue(saveAllergy("Peanuts").isFinishing());

        ActivityAllergies screen = open(ActivityAllergies.class);
        assertEquals("[Peanuts, Penicillin]", rowMenu(screen, "Peanuts", ViewIds.ll_link_del).toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"f2\":\"Penicillin\"}]",
                db.queryToJsonArray("select f2 from visits where item_type='61.' and f10='7.'").toString());

        screen = open(ActivityAllergies.class);
        assertEquals("[Penicillin]", rowMenu(screen, "Penicillin", ViewIds.ll_link_edit).toString());
        View edit = page(screen, AllergyListFragment.class).getView();
        assertEquals("Penicillin", text(edit, ViewIds.allergyInput));
        type(edit, ViewIds.allergyInput, "Penicillin, amoxicillin");
        edit.findViewById(ViewIds.saveButton).performClick();

        assertEquals("[{\"f2\":\"Penicillin, amoxicillin\"}]",
                db.queryToJsonArray("select f2 from visits where item_type='61.' and f10='7.'").toString());
    }

    @Test
    public void anEditedAllergyKeepsItsDate() {
        DatabaseHelper db = patient(true);
        ActivityAllergies screen = open(ActivityAllergies.class);
        View form = page(screen, AllergyAddFragment.class).getView();
        type(form, ViewIds.allergyInput, "Penicillin");
        form.findViewById(ViewIds.dateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = text(form, ViewIds.dateText);
        form.findViewById(ViewIds.saveButton).performClick();

        screen = open(ActivityAllergies.class);
        rowMenu(screen, "Penicillin", ViewIds.ll_link_edit);
        View edit = page(screen, AllergyListFragment.class).getView();
        assertEquals(shown, text(edit, ViewIds.dateText));
        type(edit, ViewIds.allergyInput, "Penicillin, amoxicillin");
        edit.findViewById(ViewIds.saveButton).performClick();
        assertEquals("05/03/2024", db.queryFirstString("select f9 from visits where item_type='61.'"));
    }

    @Test
    public void theMenuFiltersTheAllergiesByDates() {
        patient(false).runStatement("insert into visits (item_id, item_type, f2, f9, f10) values ('101.', '61.', 'Penicillin', '04/03/2026', '7.'),"
                + " ('102.', '61.', 'Peanuts', '05/03/2026', '7.'), ('103.', '61.', 'Latex', '20/03/2026', '7.')");
        ActivityAllergies screen = open(ActivityAllergies.class);
        openList(screen, VisitController.class, ViewIds.listView);
        filter(screen, ViewIds.actionFilter, 4, 5);
        String shown = MedRecordsTile.texts(openList(screen, VisitController.class, ViewIds.listView)[0]);
        assertTrue(shown, shown.contains("Penicillin") && shown.contains("Peanuts") && !shown.contains("Latex"));
    }

    @Test
    public void anAllergyWithoutNameIsRefused() {
        DatabaseHelper db = patient(true);
        ActivityAllergies screen = saveAllergy("");
        assertEquals(screen.getString(StringIds2.enterAllergy), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
