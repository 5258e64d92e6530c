/*
 * Robolectric tests for the surgeries screen, built on the RecordTabs helpers for the patient
 * setup, opening screens, finding pages, typing and opening the list. A surgery is a visits row
 * with item_type '78.' and f10 '7.'. Its f3 holds the title, f2 the result, f6 the attachments as
 * JSON and f9 the date. The tests cover saving and editing, removing one of several attachments,
 * the date filter, the required result, the free allowance and printing from the header menu.
 */
package com.melleza.surgeries;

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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TableRow;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.surgeries.SurgeryEditFragment;
import app.surgeries.SurgeryListFragment;
import app.surgeries.SurgeryNewFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivitySurgeryTest {

    /**
     * Fills the title and result on the new-surgery page and taps save. It returns the screen so
     * callers can check whether it finished or showed a message.
     */
    private ActivitySurgery saveSurgery(String title, String result) {
        ActivitySurgery screen = open(ActivitySurgery.class);
        View form = page(screen, SurgeryNewFragment.class).getView();
        type(form, ViewIds.newTitle, title);
        type(form, ViewIds.newResult, result);
        form.findViewById(ViewIds.newSaveButton).performClick();
        return screen;
    }

    @Test
    public void recordsTwoSurgeriesListsThemAndStoresAnEdit() {
        DatabaseHelper db = patient(true);
        assertTrue(saveSurgery("Appendectomy", "No complications").isFinishing());
        assertTrue(saveSurgery("Knee arthroscopy", "Meniscus trimmed").isFinishing());

        ActivitySurgery screen = open(ActivitySurgery.class);
        // The list has a header row followed by one row per surgery.
        View[] rows = openList(screen, SurgeryListFragment.class, ViewIds.listSurgeries);
        assertEquals(3, rows.length); // header and two surgeries
        // The test does not fix the row order, so the knee surgery is picked by its title.
        View knee = text(rows[1], ViewIds.surgTitle).equals("Knee arthroscopy") ? rows[1] : rows[2];
        assertEquals("Meniscus trimmed", text(knee, ViewIds.surgReport));
        knee.findViewById(ViewIds.editButton).performClick();

        View edit = page(screen, SurgeryEditFragment.class).getView();
        assertEquals("Knee arthroscopy", text(edit, ViewIds.editTitle));
        type(edit, ViewIds.editReport, "Medial meniscus trimmed");
        edit.findViewById(ViewIds.editSaveButton).performClick();

        // Ordered by f3, Appendectomy comes first. Only the knee surgery's f2 changed, to the
        // edited report.
        assertEquals("[{\"f3\":\"Appendectomy\",\"f2\":\"No complications\"},{\"f3\":\"Knee arthroscopy\",\"f2\":\"Medial meniscus trimmed\"}]",
                db.queryToJsonArray("select f3, f2 from visits where item_type='78.' and f10='7.' order by f3").toString());
    }

    /** Picks a file of the given name through the form's attach menu (image, video or file option). */
    private void attach(ActivitySurgery screen, SurgeryNewFragment form, int option, String name) {
        // The file itself is never created. The content resolver is given three bytes to return
        // for this uri when the screen reads the picked file.
        Uri picked = FileUriHelper.getUri(screen, new File(screen.getExternalFilesDir(null), name));
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        form.getView().findViewById(ViewIds.newGalleryButton).performClick();
        // The option chosen in the attach popup decides the kind of attachment: image, video or
        // file.
        form.popupMenu.getContentView().findViewById(option).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker's result carries the uri as its data, and idling lets the form add a table
        // row for it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTheSecondOfThreeAttachmentsSavesTheFirstAndTheThird() throws Exception {
        DatabaseHelper db = patient(true);
        ActivitySurgery screen = open(ActivitySurgery.class);
        SurgeryNewFragment form = page(screen, SurgeryNewFragment.class);
        attach(screen, form, ViewIds.image_option, "rash.jpg");
        attach(screen, form, ViewIds.video_option, "walk.mp4");
        attach(screen, form, ViewIds.file_option, "report.pdf");
        // Row 1 is the video, attached second. The last child of the row is the control that
        // removes it.
        TableRow video = (TableRow) form.attachmentTable.getChildAt(1);
        video.getChildAt(video.getChildCount() - 1).performClick();
        form.getView().findViewById(ViewIds.newSaveButton).performClick();

        JSONArray saved = new JSONArray(db.queryFirstString("select f6 from visits where item_type='78.'"));
        assertEquals(2, saved.length());
        // The remaining attachments keep their order: the image ("img") first, then the file
        // ("fil").
        assertEquals("img", saved.getJSONObject(0).getString("mediaType"));
        assertEquals("fil", saved.getJSONObject(1).getString("mediaType"));
    }

    @Test
    public void theMenuFiltersTheSurgeriesByDates() {
        // Three surgeries of patient '7.', dated 04/03, 05/03 and 20/03.
        patient(false).runStatement("insert into visits (item_id, item_type, f2, f3, f9, f10) values ('101.', '78.', 'Fine', 'Appendectomy', '04/03/2026', '7.'),"
                + " ('102.', '78.', 'Fine', 'Hernia repair', '05/03/2026', '7.'), ('103.', '78.', 'Fine', 'Knee arthroscopy', '20/03/2026', '7.')");
        ActivitySurgery screen = open(ActivitySurgery.class);
        openList(screen, SurgeryListFragment.class, ViewIds.listSurgeries);
        filter(screen, ViewIds.actionNew, 4, 5);
        // The list is opened again after filtering to read the filtered rows.
        View[] rows = openList(screen, SurgeryListFragment.class, ViewIds.listSurgeries);
        assertEquals(3, rows.length); // header and the two surgeries in range
        // Only the 04/03 and 05/03 surgeries remain, with the newer Hernia repair listed above
        // Appendectomy.
        assertEquals("Hernia repair Appendectomy", text(rows[1], ViewIds.surgTitle) + " " + text(rows[2], ViewIds.surgTitle));
    }

    @Test
    public void aSurgeryWithoutResultIsRefused() {
        DatabaseHelper db = patient(true);
        ActivitySurgery screen = saveSurgery("Appendectomy", "");
        // An empty result is refused with the reportRequired toast, and no visits row is written.
        assertEquals(screen.getString(StringIds2.reportRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void withoutAPlanPastTheFreeAllowanceTheSurgeryIsNotSaved() {
        DatabaseHelper db = pastFreeAllowance();
        ActivitySurgery screen = saveSurgery("Appendectomy", "No complications");
        // Past the free allowance with no plan, the screen stays open, a dialog shows and nothing
        // is stored.
        assertFalse(screen.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void theHeaderPrintSendsTheSurgeriesAsSurgeries() throws Exception {
        patient(true).runStatement("insert into visits (item_id, item_type, f2, f3, f6, f9, f10) values ('101.', '78.', 'Fine', 'Appendectomy', '', '04/03/2026', '7.')");
        ActivitySurgery screen = open(ActivitySurgery.class);
        View[] rows = openList(screen, SurgeryListFragment.class, ViewIds.listSurgeries);
        // The menu on the header row, index 0, holds the print option.
        rows[0].findViewById(ViewIds.headerMenu).performClick();
        page(screen, SurgeryListFragment.class).popupMenu.getContentView().findViewById(ViewIds.popPrint).performClick();
        Intent pdf = shadowOf(screen).getNextStartedActivity();
        // The started intent carries the rows as JSON in "patientData", and the first row's type
        // is "surg".
        assertEquals("surg", new JSONArray(pdf.getStringExtra("patientData")).getJSONObject(0).getString("type"));
    }
}
