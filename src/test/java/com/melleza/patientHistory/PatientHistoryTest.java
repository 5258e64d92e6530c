/*
 * Robolectric tests that write visit rows straight into the visits table and load one patient's
 * visits through DisplayPatientInfo. They then open PatientHistory with a "patientID" extra and
 * check the items in its history list. The first test checks how rows are grouped into list items.
 * The second sets a start date on the activity and re-runs its filter.
 */
package com.melleza.patientHistory;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.AppointRecord;
import app.data.DatabaseHelper;
import app.data2.ViewIds;
import com.melleza.patient.DisplayPatientInfo;

@RunWith(RobolectricTestRunner.class)
public class PatientHistoryTest {

    @Test
    public void listsThePatientsRecordsGroupedByKindAndDate() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Patient '1.' gets two '76.' rows on 05/03/2026 at 08:00 and 20:00 and one '75.' row on
        // 04/03/2026. The last row is a '76.' row on the same day, but its f10 is '2.' instead of
        // '1.'.
        db.getWritableDatabase().execSQL("insert into visits (item_id, item_type, f2, f3, f4, f5, f6, f7, f9, f10, f11, f18) values "
                + "('11.', '76.', '120', '80', '70', '', '', '08:00', '05/03/2026', '1.', '', ''), "
                + "('12.', '76.', '125', '82', '72', '', '', '20:00', '05/03/2026', '1.', '', ''), "
                + "('13.', '75.', 'Chest', 'X-ray', '', '', '', '', '04/03/2026', '1.', '', ''), "
                + "('14.', '76.', '130', '85', '75', '', '', '09:00', '05/03/2026', '2.', '', '')");
        DisplayPatientInfo.loadVisitsForPatient(RuntimeEnvironment.getApplication(), "1.", "Alice Brown");

        PatientHistory history = Robolectric.buildActivity(PatientHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientHistory.class).putExtra("patientID", "1.")).setup().get();
        ListView list = history.findViewById(ViewIds.historyList);
        // The list holds two items, not four. Item 0 merges the two '76.' readings of patient '1.'
        // on 05/03, with viewType 4 and two entries. Item 1 is the '75.' row, with viewType 3.
        assertEquals(2, list.getAdapter().getCount());
        AppointRecord pressures = (AppointRecord) list.getAdapter().getItem(0);
        assertEquals(4, pressures.viewType);
        assertEquals(2, pressures.entries.length());
        assertEquals(3, ((AppointRecord) list.getAdapter().getItem(1)).viewType);
    }

    @Test
    public void aStartDateWithoutAnEndDateKeepsTheRecordsFromThatDay() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().execSQL("insert into visits (item_id, item_type, f2, f3, f4, f5, f6, f7, f9, f10, f11, f18) values "
                + "('11.', '76.', '120', '80', '70', '', '', '08:00', '05/03/2026', '1.', '', ''), "
                + "('13.', '75.', 'Chest', 'X-ray', '', '', '', '', '04/03/2026', '1.', '', '')");
        DisplayPatientInfo.loadVisitsForPatient(RuntimeEnvironment.getApplication(), "1.", "Alice Brown");
        PatientHistory history = Robolectric.buildActivity(PatientHistory.class,
                new Intent(RuntimeEnvironment.getApplication(), PatientHistory.class).putExtra("patientID", "1.")).setup().get();

        // The start date is set on the field with no end date, and onFilterApplied re-filters the
        // list. Only the 05/03 group (viewType 4) remains, and the 04/03 row drops out.
        history.startDate = "05/03/2026";
        history.onFilterApplied();
        ListView list = history.findViewById(ViewIds.historyList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(4, ((AppointRecord) list.getAdapter().getItem(0)).viewType);
    }
}
