/*
 * Walks the app from its launcher entry under Robolectric, following each activity a screen starts
 * and printing each screen's visible text and any showing alert dialog. One test runs three
 * launches against the same database, so each launch sees what the previous one stored. The first
 * run lands on MainActivitySp and stores login info, and the second shows UserType and records the
 * chosen unit. The third adds a patient and checks that each tile of the resulting hub starts its
 * record screen with that patient's id.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.melleza.allergy.ActivityAllergies;
import com.melleza.appointment.ActivityAppoint;
import com.melleza.bloodGlucose.ActivityBGlucose;
import com.melleza.bloodPressure.ActivityBpressure;
import com.melleza.familyHistory.ActivityFamilyHistory;
import com.melleza.notes.ActivityNote;
import com.melleza.patientHistory.PatientHistory;
import com.melleza.spo2.ActivitySpo2;
import com.melleza.surgeries.ActivitySurgery;
import com.melleza.vaccines.ActivityVaccines;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.doctor.PersonRepository;

/**
 * The app's start, as the README's start command runs it: the launch intent that the manifest
 * names, then every screen that opens, printed as it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Starts the activity an intent names, prints what it shows and returns it. */
    public static Activity open(Intent intent) throws ClassNotFoundException {
        // The class named by the intent's component is loaded by reflection, so any started screen
        // can be built. setup runs it through create, start and resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        // Only the latest alert dialog is read, and only while it is showing. A dialog without a
        // list has null items, which are treated as none.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            text.append(" [dialog] ").append(shadow.getTitle());
            for (CharSequence item : shadow.getItems() == null ? new CharSequence[0] : shadow.getItems()) {
                text.append(" | ").append(item);
            }
        }
        System.out.println("== " + type.getSimpleName() + ":" + text);
        return activity;
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view is skipped along with its whole subtree, and empty texts are
        // left out. Buttons and edit fields are TextViews, so their texts are included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Follows the screens that the given one starts, until one starts nothing more. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each step moves on. The last
        // screen, the one that starts nothing, is returned.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? activity : follow(open(next));
    }

    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launch intent of this app's own package, the same
        // intent a launcher uses.
        return follow(open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    @Test
    public void firstRunLandsHomeAndAPatientsHubOpensEachRecordScreen() throws Exception {
        assertEquals(MainActivitySp.class, launch().getClass());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertFalse(db.getLoginInfo().isEmpty());

        Activity userType = launch();
        assertEquals(UserType.class, userType.getClass());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Choosing item 0 of the UserType dialog and confirming it stores the unit name doctor,
        // which is read back below. The looper is idled so the confirmation's work runs before
        // follow.
        dialog.clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivitySp.class, follow(userType).getClass());
        assertEquals("doctor", new PersonRepository().getUnitName(db));

        MainActivitySp home = (MainActivitySp) launch();
        shadowOf(home).clickMenuItem(ViewIds.addPatientItem);
        // The menu item starts the patient form, which is opened from the intent that was
        // recorded. Saving the form starts the hub for the new patient.
        Activity form = open(shadowOf(home).getNextStartedActivity());
        ((EditText) form.findViewById(ViewIds.patient_name_input)).setText("Alice Brown");
        form.findViewById(ViewIds.patient_save_button).performClick();
        Activity hub = open(shadowOf(form).getNextStartedActivity());
        String patientId = db.queryFirstString("select item_id from patients where f2='Alice Brown'");
        Object[][] tiles = {
                {ViewIds.patientHistoryLayout, PatientHistory.class}, {ViewIds.visitLayout, ActivityVisit.class},
                {ViewIds.examLayout, ActivityExam.class}, {ViewIds.drugLayout, ActivityDrug.class},
                {ViewIds.inventoryLayout, ActivityInv.class}, {ViewIds.radiologyLayout, ActivityRad.class},
                {ViewIds.pathologyLayout, ActivityPathology.class}, {ViewIds.surgeryLayout, ActivitySurgery.class},
                {ViewIds.notesLayout, ActivityNote.class}, {ViewIds.vaccinesLayout, ActivityVaccines.class},
                {ViewIds.allergyLayout, ActivityAllergies.class}, {ViewIds.familyHistoryLayout, ActivityFamilyHistory.class},
                {ViewIds.bloodPressureLayout, ActivityBpressure.class}, {ViewIds.spo2Layout, ActivitySpo2.class},
                {ViewIds.bloodGlucoseLayout, ActivityBGlucose.class}, {ViewIds.appointmentLayout, ActivityAppoint.class}};
        // Each click is followed by reading and consuming its own started intent. A tile that
        // starts nothing therefore fails on the patientID check.
        for (Object[] tile : tiles) {
            hub.findViewById((Integer) tile[0]).performClick();
            Intent intent = shadowOf(hub).getNextStartedActivity();
            assertEquals(patientId, intent.getStringExtra("patientID"));
            assertEquals(tile[1], open(intent).getClass());
        }
    }
}
