/*
 * Exercises the lab-test screen under Robolectric. It covers saving and editing entries, refusing
 * an entry without a value, and deleting a set after confirming. It also covers the subscription
 * checks on saving and the edit form surviving activity recreation. Results are read from the
 * visits table (item_type '74.') rather than from screen state, and each refusal is also checked
 * by finding no rows written.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.patient.PatientRepository;
import backup.BackupStore;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.investigation.InvestigationFormFragment;
import app.investigation.InvestigationListFragment;
import app.investigation.VisitFormFragment;

@RunWith(RobolectricTestRunner.class)
public class ActivityInvTest {

    private DatabaseHelper db;

    @Before
    public void setUp() {
        choosePatient();
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Fills all four fields and taps save. Callers check either isFinishing for a stored entry or
     * the latest toast or dialog for a refusal.
     */
    private ActivityInv fillNewLabTest(String name, String value, String normal, String note) {
        ActivityInv screen = open(ActivityInv.class);
        View form = page(screen, InvestigationFormFragment.class).getView();
        ((TextView) form.findViewById(ViewIds.testName)).setText(name);
        ((TextView) form.findViewById(ViewIds.testValue)).setText(value);
        ((TextView) form.findViewById(ViewIds.testNormal)).setText(normal);
        ((TextView) form.findViewById(ViewIds.noteText)).setText(note);
        form.findViewById(ViewIds.saveButton).performClick();
        return screen;
    }

    @Test
    public void recordsTwoLabTestsListsThemAndStoresAnEdit() {
        assertTrue(fillNewLabTest("Glucose", "5.1", "3.9-5.5", "fasting").isFinishing());
        assertTrue(fillNewLabTest("Hemoglobin", "13", "12-16", "routine").isFinishing());

        ActivityInv screen = open(ActivityInv.class);
        View[] rows = openList(screen, page(screen, InvestigationListFragment.class), ViewIds.listView);
        assertEquals(3, rows.length); // header and two lab sets
        View fasting = null;
        for (int i = 1; i < rows.length; i++)
            if (((TextView) rows[i].findViewById(ViewIds.M3)).getText().toString().equals("fasting")) fasting = rows[i];
        fasting.findViewById(ViewIds.x1).performClick();

        View edit = page(screen, VisitFormFragment.class).getView();
        assertEquals("Glucose", ((TextView) edit.findViewById(ViewIds.test_input)).getText().toString());
        ((TextView) edit.findViewById(ViewIds.result_input)).setText("6.2");
        edit.findViewById(ViewIds.save_button).performClick();

        // Only Glucose's result changed, to 6.2; its normal range in f4 and the other test's row
        // stay as entered.
        assertEquals("[{\"f2\":\"Glucose\",\"f3\":\"6.2\",\"f4\":\"3.9-5.5\"},{\"f2\":\"Hemoglobin\",\"f3\":\"13\",\"f4\":\"12-16\"}]",
                db.queryToJsonArray("select f2, f3, f4 from visits where item_type='74.' and f10='1.' order by f2").toString());
    }

    @Test
    public void aLabTestWithoutValueIsRefusedWithItsMessage() {
        // A missing value alone is enough for the refusal, even though a name is given.
        ActivityInv screen = fillNewLabTest("Glucose", "", "", "");
        assertEquals(screen.getString(StringIds2.testValueRequired), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void deletingALabSetRemovesItsRows() {
        fillNewLabTest("Glucose", "5.1", "", "fasting");
        ActivityInv screen = open(ActivityInv.class);
        View[] rows = openList(screen, page(screen, InvestigationListFragment.class), ViewIds.listView);
        // x0 brings up a confirmation. The positive button confirms, and idling the looper runs
        // any queued work before the table is read.
        rows[1].findViewById(ViewIds.x0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.queryToJsonArray("select item_id from visits where item_type='74.'").length());
    }

    @Test
    public void aCloudPlanNotYetActiveIsAskedToSubscribeAndStoresNothing() {
        // With only this subscription saved, a new lab test must show the subscribe dialog instead
        // of being stored.
        new BackupStore(db).saveSubscription("cloud_storage_for_persons");
        fillNewLabTest("Glucose", "5.1", "", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(StringIds2.subscribe_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());
    }

    @Test
    public void pastTheFreeLimitAndTrialALabTestNeedsAPlan() {
        // Inserts ten patient rows (item_type '6.') with item ids '2.' to '11.'.
        for (int i = 2; i <= 11; i++)
            db.runStatement("insert into patients (item_id, item_type, f2) values ('" + i + ".', '6.', 'P" + i + "')");
        PatientRepository patients = new PatientRepository();
        patients.exceedsFreeLimit(db);  // starts the trial
        // After the trial is marked finished, a new lab test must be refused with the subscribe
        // dialog.
        patients.markFinished(db);

        fillNewLabTest("Glucose", "5.1", "", "");
        assertEquals(RuntimeEnvironment.getApplication().getString(StringIds2.subscribe_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, db.queryToJsonArray("select item_id from visits").length());

        // After a local plan is saved, the same entry goes through, and exactly one '74.' row
        // exists, which also confirms the earlier refusal stored nothing.
        new BackupStore(db).saveSubscription("local_subscription_for_persons");
        assertTrue(fillNewLabTest("Glucose", "5.1", "", "").isFinishing());
        assertEquals(1, db.queryToJsonArray("select item_id from visits where item_type='74.'").length());
    }

    @Test
    public void theLabEditFormOpensAgainWhenTheScreenIsRecreated() {
        fillNewLabTest("Glucose", "5.1", "", "fasting");
        // The controller is kept so the same activity can be recreated later; the intent carries
        // patientID '1.'.
        ActivityController<ActivityInv> controller = Robolectric.buildActivity(ActivityInv.class,
                new Intent().putExtra("patientID", "1.")).setup();
        ActivityInv screen = controller.get();
        openList(screen, page(screen, InvestigationListFragment.class), ViewIds.listView)[1].findViewById(ViewIds.x1).performClick();
        // Called only to make sure the edit page is showing before the activity is recreated.
        page(screen, VisitFormFragment.class);

        // After recreation, the edit page must be found again and its date button must still open
        // a date picker.
        screen = controller.recreate().get();
        View form = page(screen, VisitFormFragment.class).getView();
        form.findViewById(ViewIds.date_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }
}
