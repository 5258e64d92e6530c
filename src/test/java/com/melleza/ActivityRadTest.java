/*
 * Checks the radiology screen under Robolectric in the same way as the pathology tests. Two
 * reports are saved on the ExamFormFragment page and listed on the RadiologyVisitFragment tab; one
 * is edited on the RadiologyFormFragment page, and a blank title is refused. Results are read back
 * from the visits table.
 */
package com.melleza;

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
import app.radiology2.ExamFormFragment;
import app.radiology2.RadiologyFormFragment;
import app.radiology2.RadiologyVisitFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityRadTest {

    /**
     * Each call opens a fresh screen, because a successful save finishes it. The screen is
     * returned for the caller's isFinishing or toast check.
     */
    private ActivityRad saveReport(String title, String report) {
        ActivityRad screen = open(ActivityRad.class);
        View form = page(screen, ExamFormFragment.class).getView();
        type(form, ViewIds.examTitleField, title);
        type(form, ViewIds.examResultField, report);
        form.findViewById(ViewIds.examSaveButton).performClick();
        return screen;
    }

    @Test
    public void recordsTwoReportsListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        assertTrue(saveReport("Chest X-ray", "Clear lungs").isFinishing());
        assertTrue(saveReport("Knee MRI", "Torn meniscus").isFinishing());

        ActivityRad screen = open(ActivityRad.class);
        View[] rows = openList(screen, RadiologyVisitFragment.class, ViewIds.visitList);
        assertEquals(3, rows.length); // header and two reports
        // The Knee MRI row may sit at index 1 or 2, so it is found by its title.
        View knee = text(rows[1], ViewIds.radTitle).equals("Knee MRI") ? rows[1] : rows[2];
        assertEquals("Torn meniscus", text(knee, ViewIds.radReport));
        knee.findViewById(ViewIds.selectButton).performClick();

        View edit = page(screen, RadiologyFormFragment.class).getView();
        assertEquals("Knee MRI", text(edit, ViewIds.radTitleField));
        type(edit, ViewIds.radReportField, "Torn medial meniscus");
        edit.findViewById(ViewIds.radSaveButton).performClick();

        // Two rows ordered by f3, with the second carrying the edited text, show that the edit
        // updated the stored report in place.
        assertEquals("[{\"f3\":\"Chest X-ray\",\"f2\":\"Clear lungs\"},{\"f3\":\"Knee MRI\",\"f2\":\"Torn medial meniscus\"}]",
                db.queryToJsonArray("select f3, f2 from visits where item_type='75.' and f10='7.' order by f3").toString());
    }

    @Test
    public void aReportWithoutTitleIsRefused() {
        DatabaseHelper db = patient(true);
        // A title of a single space counts as missing: the titleRequired toast shows and the
        // visits table stays empty.
        ActivityRad screen = saveReport(" ", "Clear lungs");
        assertEquals(screen.getString(StringIds2.titleRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }
}
