/*
 * Drives the pathology screen under Robolectric through saving, listing, editing, date-filtering
 * and refusing reports, and checks the results in the visits table. Each test first sets the
 * current patient through RecordTabs.patient, buying a plan where a save must succeed. It then
 * opens ActivityPathology afresh for each step, because a successful save finishes the screen it
 * ran on.
 */
package com.melleza;

import static com.melleza.RecordTabs.filter;
import static com.melleza.RecordTabs.open;
import static com.melleza.RecordTabs.openList;
import static com.melleza.RecordTabs.page;
import static com.melleza.RecordTabs.patient;
import static com.melleza.RecordTabs.text;
import static com.melleza.RecordTabs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.pathology.PathologyFragment;
import app.pathology.RadiologyFragment;
import app.pathology.PathFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityPathologyTest {

    /**
     * Opens a new screen, types into z5 and E5 on the PathologyFragment page and clicks c6. The
     * screen is returned so callers can check isFinishing after a save, or the toast after a
     * refusal.
     */
    private ActivityPathology saveReport(String title, String report) {
        ActivityPathology screen = open(ActivityPathology.class);
        View form = page(screen, PathologyFragment.class).getView();
        type(form, ViewIds.z5, title);
        type(form, ViewIds.E5, report);
        form.findViewById(ViewIds.c6).performClick();
        return screen;
    }

    @Test
    public void recordsTwoReportsListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        assertTrue(saveReport("Blood count", "Normal").isFinishing());
        assertTrue(saveReport("Liver biopsy", "Mild fibrosis").isFinishing());

        ActivityPathology screen = open(ActivityPathology.class);
        View[] rows = openList(screen, PathFragment.class, ViewIds.radiologyList);
        assertEquals(3, rows.length); // header and two reports
        // The test does not assume an order for the two report rows, so it takes the biopsy row
        // from whichever index carries that title.
        View biopsy = text(rows[1], ViewIds.rowTitle).equals("Liver biopsy") ? rows[1] : rows[2];
        assertEquals("Mild fibrosis", text(biopsy, ViewIds.rowReport));
        biopsy.findViewById(ViewIds.viewButton).performClick();

        // Clicking viewButton opens the chosen report on the RadiologyFragment page. Its u5 must
        // already hold the report's title before x5 is retyped and R5 is clicked.
        View edit = page(screen, RadiologyFragment.class).getView();
        assertEquals("Liver biopsy", text(edit, ViewIds.u5));
        type(edit, ViewIds.x5, "Mild portal fibrosis");
        edit.findViewById(ViewIds.R5).performClick();

        // Ordering by f3 fixes the JSON order. Exactly two rows, the second with the new text,
        // show that the edit replaced the stored report instead of adding a new one.
        assertEquals("[{\"f3\":\"Blood count\",\"f2\":\"Normal\"},{\"f3\":\"Liver biopsy\",\"f2\":\"Mild portal fibrosis\"}]",
                db.queryToJsonArray("select f3, f2 from visits where item_type='73.' and f10='7.' order by f3").toString());
    }

    @Test
    public void theMenuFiltersTheReportsByDates() {
        // Three reports dated 4, 5 and 20 March 2026 are inserted directly, with no plan bought.
        patient(false).runStatement("insert into visits (item_id, item_type, f2, f3, f9, f10) values ('101.', '73.', 'Normal', 'Blood count', '04/03/2026', '7.'),"
                + " ('102.', '73.', 'Low', 'Iron', '05/03/2026', '7.'), ('103.', '73.', 'Mild fibrosis', 'Liver biopsy', '20/03/2026', '7.')");
        ActivityPathology screen = open(ActivityPathology.class);
        openList(screen, PathFragment.class, ViewIds.radiologyList);
        // Days 4 and 5 of March 2026 are picked as the range, which leaves out the 20 March
        // report.
        filter(screen, ViewIds.menuAction, 4, 5);
        View[] rows = openList(screen, PathFragment.class, ViewIds.radiologyList);
        assertEquals(3, rows.length); // header and the two reports in range
        // The assertion requires the 5 March report, Iron, to be listed above the 4 March one.
        assertEquals("Iron Blood count", text(rows[1], ViewIds.rowTitle) + " " + text(rows[2], ViewIds.rowTitle));
    }

    @Test
    public void aReportWithoutTitleIsRefused() {
        DatabaseHelper db = patient(true);
        ActivityPathology screen = saveReport(" ", "Normal");
        assertEquals(screen.getString(StringIds2.P2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void formStateLackingAKeyStillOpensTheDatePicker() {
        patient(true);
        // form state carrying "radRep" (the edit form's key) instead of this form's "radResult"
        Intent back = new Intent().putExtra("patientID", RecordTabs.PATIENT).putExtra("imgUrl", "[]")
                .putExtra("stData", "{\"radTitle\":\"Iron\",\"radRep\":\"Low\",\"doctorName\":\"\",\"placeName\":\"\",\"visitDate\":\"05/03/2026\"}");
        // The screen is built straight from this intent, so it starts from the stData form state.
        // Clicking A2 must still show a DatePickerDialog.
        ActivityPathology screen = Robolectric.buildActivity(ActivityPathology.class, back).setup().get();
        page(screen, PathologyFragment.class).getView().findViewById(ViewIds.A2).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }
}
