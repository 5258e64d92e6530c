/*
 * Exercises the visit screen under Robolectric. Visits are created on the VisitFormFragment page,
 * listed and date-filtered on VisitListFragment, edited on VisitEditFragment and deleted, and a
 * save naming an unknown doctor is stopped. Before each test, choosePatient makes patient 1.
 * current; the db helper only reads back what the screen stored.
 */
package com.melleza;

import static com.melleza.RecordScreens.choosePatient;
import static com.melleza.RecordScreens.open;
import static com.melleza.RecordScreens.openList;
import static com.melleza.RecordTabs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.visits2.VisitEditFragment;
import app.visits2.VisitFormFragment;
import app.visits2.VisitListFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityVisitTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        choosePatient();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Fills the new-visit page; a day of 0 keeps today's date. */
    private ActivityVisit fillNewVisit(int day, boolean followUp, String doctor, String note) {
        ActivityVisit screen = open(ActivityVisit.class);
        View form = page(screen, VisitFormFragment.class).getView();
        // The date field opens its picker on a touch-down, not a click. Month 0 is January, so a
        // day of 15 stores 15/01/2024. The looper is idled so the chosen date reaches the field
        // before the save.
        if (day > 0) {
            form.findViewById(ViewIds.edit_date).dispatchTouchEvent(
                    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2024, 0, day);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clicking rbRec makes the visit store rec in f6 instead of new, as the final query shows.
        if (followUp) form.findViewById(ViewIds.rbRec).performClick();
        ((TextView) form.findViewById(ViewIds.autoAilment)).setText(doctor);
        ((TextView) form.findViewById(ViewIds.edit_notes)).setText(note);
        form.findViewById(ViewIds.btn_save).performClick();
        return screen;
    }

    private static String note(View row) {
        return ((TextView) row.findViewById(ViewIds.note_text)).getText().toString();
    }

    @Test
    public void recordsTwoVisitsFiltersByDateAndStoresAnEdit() {
        assertTrue(fillNewVisit(15, false, "", "Headache").isFinishing());
        assertTrue(fillNewVisit(0, true, "", "Better").isFinishing());

        ActivityVisit screen = open(ActivityVisit.class);
        VisitListFragment list = page(screen, VisitListFragment.class);
        View[] rows = openList(screen, list, ViewIds.listFrom1);
        assertEquals(2, rows.length);
        assertEquals("Better", note(rows[0]));  // newest first
        assertEquals("Headache", note(rows[1]));

        // The filter bounds are set on the fields and applied directly, skipping the date popup.
        // Equal start and end dates select that single day, which leaves only the Headache visit.
        screen.startDate = "15/01/2024";
        screen.endDate = "15/01/2024";
        screen.onFilterApplied();
        ListView lv = list.getView().findViewById(ViewIds.listFrom1);
        assertEquals(1, lv.getAdapter().getCount());
        // Binding position 0 with no recycled view gives a fresh row, whose edit button opens
        // VisitEditFragment.
        lv.getAdapter().getView(0, null, lv).findViewById(ViewIds.edit_button).performClick();

        View edit = page(screen, VisitEditFragment.class).getView();
        assertEquals("Headache", ((TextView) edit.findViewById(ViewIds.note_input)).getText().toString());
        ((TextView) edit.findViewById(ViewIds.note_input)).setText("Headache, gone");
        edit.findViewById(ViewIds.save_button).performClick();

        // f3 is matched against the patient id that choosePatient set. Ordering by f6 puts new
        // before rec alphabetically, so the edited Headache visit comes first as row 0.
        org.json.JSONArray visits = db.queryToJsonArray("select f2, f6, f12 from visits where item_type='7.' and f3='1.' order by f6");
        assertEquals(2, visits.length());
        assertEquals("15/01/2024 new Headache, gone", row(visits, 0));
        // The follow-up visit was saved with a day of 0, so its date is today's.
        assertEquals(app.data.AppUtils.getTodayDate() + " rec Better", row(visits, 1));
    }

    private static String row(org.json.JSONArray rows, int i) {
        org.json.JSONObject r = rows.optJSONObject(i);
        // optString returns an empty string for a missing column, so a lost field shows as a gap
        // rather than throwing.
        return r.optString("f2") + " " + r.optString("f6") + " " + r.optString("f12");
    }

    @Test
    public void anUnknownDoctorAsksToAddHimAndStoresNothing() {
        // A name in autoAilment that matches no stored doctor brings up an alert instead of
        // saving.
        fillNewVisit(0, false, "Dr Nobody", "Headache");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void deletingAVisitRemovesIt() {
        fillNewVisit(0, false, "", "Headache");
        ActivityVisit screen = open(ActivityVisit.class);
        View[] rows = openList(screen, page(screen, VisitListFragment.class), ViewIds.listFrom1);
        rows[0].findViewById(ViewIds.delete_button).performClick();
        // The row's delete asks for confirmation. The looper is idled after the positive button so
        // the deletion finishes before the table is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
