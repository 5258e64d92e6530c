/*
 * Drives the prescription screen under Robolectric. Entries are typed into the form page and
 * saved, the list page is read back, an entry is edited, and the stored visits rows (item_type
 * '72.') are queried directly. Other tests check the toast for a blank drug name, that a
 * prescription's PDF follows the paper size chosen in settings, and that a reused list row drops
 * the previous row's images.
 */
package com.melleza;

import static com.melleza.RecordScreens.choosePatient;
import static com.melleza.RecordScreens.open;
import static com.melleza.RecordScreens.openList;
import static com.melleza.RecordTabs.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.SettingsHubTest;
import com.melleza.pdfH.PdfHandler;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.drug.DrugFormFragment;
import app.drug.RecordListFragment;
import app.drug.VisitDrugFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityDrugTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Runs before each test, so each one starts with a patient chosen and a helper for direct
        // queries.
        choosePatient();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills the new-entry form and taps save. The returned screen lets callers see whether it
     * finished after saving or stayed open with a message.
     */
    private ActivityDrug fillNewPrescription(String drug, String dose, String note) {
        ActivityDrug screen = open(ActivityDrug.class);
        View form = page(screen, DrugFormFragment.class).getView();
        ((TextView) form.findViewById(ViewIds.drug_name)).setText(drug);
        ((TextView) form.findViewById(ViewIds.drug_dose)).setText(dose);
        ((TextView) form.findViewById(ViewIds.note)).setText(note);
        form.findViewById(ViewIds.save_button).performClick();
        return screen;
    }

    @Test
    public void writesTwoPrescriptionsListsThemAndStoresAnEdit() {
        assertTrue(fillNewPrescription("Aspirin", "100 mg", "after meals").isFinishing());
        assertTrue(fillNewPrescription("Ibuprofen", "200 mg", "at night").isFinishing());

        ActivityDrug screen = open(ActivityDrug.class);
        View[] rows = openList(screen, page(screen, RecordListFragment.class), ViewIds.visitList);
        assertEquals(3, rows.length); // header and two prescriptions
        View night = null;
        // Starts at 1 to skip the header. The row is found by its note because the list order is
        // not asserted.
        for (int i = 1; i < rows.length; i++)
            if (((TextView) rows[i].findViewById(ViewIds.note_text)).getText().toString().equals("at night")) night = rows[i];
        night.findViewById(ViewIds.select_button).performClick();

        View edit = page(screen, VisitDrugFragment.class).getView();
        // The edit form opens filled from the chosen row.
        assertEquals("Ibuprofen", ((TextView) edit.findViewById(ViewIds.drugInput)).getText().toString());
        ((TextView) edit.findViewById(ViewIds.doseInput)).setText("400 mg");
        edit.findViewById(ViewIds.saveButton).performClick();

        // Ordering by f2 makes the expected text independent of insertion order. Only Ibuprofen's
        // dose changed, and editing added no third row.
        assertEquals("[{\"f2\":\"Aspirin\",\"f3\":\"100 mg\"},{\"f2\":\"Ibuprofen\",\"f3\":\"400 mg\"}]",
                db.queryToJsonArray("select f2, f3 from visits where item_type='72.' and f10='1.' order by f2").toString());
    }

    @Test
    public void aDrugWithoutNameIsRefusedWithItsMessage() {
        // A name made only of a space counts as missing.
        ActivityDrug screen = fillNewPrescription(" ", "100 mg", "");
        assertEquals(screen.getString(StringIds2.drug_name_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void aPrescriptionPrintsOnThePaperSizeChosenInTheSettings() throws Exception {
        fillNewPrescription("Aspirin", "100 mg", "after meals");
        // Each entry is {setting index, expected width, expected height} in points. Letter is 612
        // by 792, and A4 is about 595 by 842; the 0.5 tolerance covers A4's fractional size.
        for (int[] choice : new int[][]{{1, 612, 792}, {0, 595, 842}}) {
            CommonActivitiesList hub = SettingsHubTest.hub();
            // Picks the paper size through the settings list dialog and confirms it, as a user
            // would, before each print.
            hub.findViewById(ViewIds.paperSizeLayoutId).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog.getListView()).performItemClick(choice[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            ActivityDrug screen = open(ActivityDrug.class);
            // Row 1 is the only prescription, just below the header.
            openList(screen, page(screen, RecordListFragment.class), ViewIds.visitList)[1].findViewById(ViewIds.view_button).performClick();
            // Builds PdfHandler from the intent the view button started, then idles the main
            // looper so queued work ends before the file is read.
            Robolectric.buildActivity(PdfHandler.class, shadowOf(screen).getNextStartedActivity()).setup();
            shadowOf(Looper.getMainLooper()).idle();
            try (PDDocument pdf = PDDocument.load(new File(screen.getExternalFilesDir("documents"), "MdCreated1.pdf"))) {
                assertEquals(choice[1], pdf.getPage(0).getMediaBox().getWidth(), 0.5);
                assertEquals(choice[2], pdf.getPage(0).getMediaBox().getHeight(), 0.5);
            }
        }
    }

    @Test
    public void aRecycledCardDoesNotKeepThePreviousVisitsImages() {
        fillNewPrescription("Aspirin", "100 mg", "with photo");
        fillNewPrescription("Ibuprofen", "200 mg", "no photo");
        File photoFile = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("MedRecords/media/images"), "a.jpg");
        // f6 holds a JSON array of image paths. Setting it directly leaves only Aspirin's row with
        // a picture.
        db.runStatement("update visits set f6=? where f2='Aspirin'", new Object[]{"[{\"0\":\"" + photoFile + "\"}]"});
        db.runStatement("update visits set f6=null where f2='Ibuprofen'", new Object[]{});

        ActivityDrug screen = open(ActivityDrug.class);
        View[] rows = openList(screen, page(screen, RecordListFragment.class), ViewIds.visitList);
        ListView list = page(screen, RecordListFragment.class).getView().findViewById(ViewIds.visitList);
        // Position 0 is the header, so the row with the photo is at 1 or 2.
        int photo = ((TextView) rows[1].findViewById(ViewIds.note_text)).getText().toString().equals("with photo") ? 1 : 2;
        View card = list.getAdapter().getView(photo, null, list);
        assertEquals(1, ((ViewGroup) card.findViewById(ViewIds.image_table)).getChildCount());
        // 3 - photo is the other row's position. Passing the same card as the reused view checks
        // that binding clears the earlier images.
        list.getAdapter().getView(3 - photo, card, list);
        assertEquals(0, ((ViewGroup) card.findViewById(ViewIds.image_table)).getChildCount());
    }
}
