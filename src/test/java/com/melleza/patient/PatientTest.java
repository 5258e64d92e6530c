/*
 * Tests the patient screens end to end against a fresh DatabaseHelper: adding from the home menu,
 * capturing a photo through CameraAPI, viewing, editing, deleting, the trial lock and the plan
 * lock. Navigation is followed by taking the intent each screen starts and building its target
 * through open(), which first checks the target class. Patients are either added through the form
 * or inserted with storePatient, and the database is then queried to confirm what each action
 * stored or removed.
 */
package com.melleza.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.CheckPurchase;
import com.melleza.MainActivitySp;
import com.melleza.MedRecordsTile;
import com.melleza.bloodPressure.ActivityBpressure;
import com.melleza.firestore.FsDbHandler;
import com.melleza.library.CameraAPI;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.DatabaseHelper;
import app.data.StorageUtils;
import app.data2.ViewIds;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    private DatabaseHelper db;

    @Before
    public void openDatabase() throws Exception {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Checking the intent's target class before building the screen makes a wrong navigation fail
     * here, not at some later lookup.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private MainActivitySp home() {
        return Robolectric.buildActivity(MainActivitySp.class, new Intent()).setup().get();
    }

    /**
     * The home screen's add-patient menu item starts AddPatient, and the form is built from that
     * intent.
     */
    private AddPatient addForm() {
        MainActivitySp home = home();
        shadowOf(home).clickMenuItem(ViewIds.addPatientItem);
        return open(AddPatient.class, shadowOf(home).getNextStartedActivity());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The home row's details button, as the patient list shows it. */
    private DisplayPatientInfo viewPatient(int row) {
        MainActivitySp home = home();
        ListView list = home.findViewById(ViewIds.homePatientList);
        // getView with a null convertView builds the row the way the list would, so its details
        // button can be clicked without laying out the list.
        list.getAdapter().getView(row, null, list).findViewById(ViewIds.patientDetailsButton).performClick();
        return open(DisplayPatientInfo.class, shadowOf(home).getNextStartedActivity());
    }

    private void storePatient(String id, String name) {
        // Only the id and the name vary, and both are bound as parameters. The fixed phone (f13),
        // address (f5) and blood type (f20) are what the view and edit tests later expect.
        db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f1, f2, f5, f6, f13, f18, f19, f20) values "
                + "(?, '6.', '~and@01/01/2026', ?, 'Main street 1', '', '0551', '7', '05/03/1990', 'A+')", new Object[]{id, name});
    }

    @Test
    public void addsTwoPatientsOneWithACameraPhotoAndShowsBothOnHome() throws Exception {
        AddPatient form = addForm();
        type(form, ViewIds.patient_name_input, "Alice Brown");
        form.findViewById(ViewIds.patient_save_button).performClick();
        // A successful save moves on to MedRecords.
        open(MedRecords.class, shadowOf(form).getNextStartedActivity());

        form = addForm();
        type(form, ViewIds.patient_name_input, "Bob Green");
        form.findViewById(ViewIds.patient_photo_view).performClick();
        // Tapping the photo opens a popup whose camera row starts CameraAPI.
        form.popupWindow.getContentView().findViewById(ViewIds.cameraRow).performClick();
        // The permission is granted before CameraAPI starts, so it goes straight on to the capture
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraAPI camera = open(CameraAPI.class, shadowOf(form).getNextStartedActivity());
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The camera app writes its photo where the app asked it to.
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(StorageUtils.imagesDir(camera), target.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returning RESULT_OK stands for the camera app finishing, now that the file is in place.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // After the capture, CameraAPI starts AddPatient again, and the typed name must have
        // survived the trip.
        form = open(AddPatient.class, shadowOf(camera).getNextStartedActivity());
        assertEquals("Bob Green", ((TextView) form.findViewById(ViewIds.patient_name_input)).getText().toString());
        form.findViewById(ViewIds.patient_save_button).performClick();
        open(MedRecords.class, shadowOf(form).getNextStartedActivity());

        // f6 holds a JSON array whose first object keeps the photo path under the key "0".
        String photo = new JSONArray(db.queryFirstString("select f6 from patients where f2='Bob Green'")).getJSONObject(0).getString("0");
        assertTrue(new File(photo).length() > 0);
        // Both patients, the one without a photo and the one with, appear in the home list.
        assertEquals(2, ((ListView) home().findViewById(ViewIds.homePatientList)).getAdapter().getCount());
    }

    @Test
    public void aCameraPhotoIsSavedWhenTheCameraScreenIsRecreatedDuringCapture() throws Exception {
        AddPatient form = addForm();
        type(form, ViewIds.patient_name_input, "Bob Green");
        form.findViewById(ViewIds.patient_photo_view).performClick();
        form.popupWindow.getContentView().findViewById(ViewIds.cameraRow).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The controller is kept so that the camera screen can be recreated in the middle of the
        // capture.
        ActivityController<CameraAPI> camera = Robolectric.buildActivity(CameraAPI.class, shadowOf(form).getNextStartedActivity()).setup();
        Intent capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(StorageUtils.imagesDir(camera.get()), target.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Recreating the screen before the result arrives stands for the activity being rebuilt
        // while the camera app is open, and the rebuilt screen must still know which file to save.
        camera.recreate();
        shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
        form = open(AddPatient.class, shadowOf(camera.get()).getNextStartedActivity());
        form.findViewById(ViewIds.patient_save_button).performClick();
        String saved = new JSONArray(db.queryFirstString("select f6 from patients where f2='Bob Green'")).getJSONObject(0).getString("0");
        // The stored path must be the exact file the camera wrote.
        assertEquals(photo.getPath(), saved);
    }

    @Test
    public void theEleventhPatientStartsTheTrialAtTheNextStartAndAWeekOnFormsRefuseToSave() {
        // Ten patients inserted directly fill the free limit, so the one added through the form is
        // the eleventh.
        for (int i = 1; i <= 10; i++) storePatient(i + ".", "P" + i);
        AddPatient form = addForm();
        type(form, ViewIds.patient_name_input, "Alice Brown");
        form.findViewById(ViewIds.patient_save_button).performClick();
        Context app = RuntimeEnvironment.getApplication();
        // Launching CheckPurchase with the launch intent stands for the next app start, which
        // records exactly one trial row.
        Robolectric.buildActivity(CheckPurchase.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals("1", db.queryFirstString("select count(*) from unit where item_type='15.'"));

        // 7 × 86,400,000 ms is 604,800,000 ms, one week before now.
        String weekAgo = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 86400000L));
        db.runStatement("update unit set f2=? where item_type='15.'", new Object[]{weekAgo});
        // Saving a blood pressure reading once the trial has run out shows a dialog instead of
        // storing a visit.
        MedRecordsTile.open(ViewIds.bloodPressureLayout, ActivityBpressure.class).findViewById(ViewIds.saveButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("0", db.queryFirstString("select count(*) from visits"));
    }

    @Test
    public void anEmptyNameIsRefusedWithTheFormsMessage() {
        AddPatient form = addForm();
        // Saving with the name left empty is refused with a toast.
        form.findViewById(ViewIds.patient_save_button).performClick();
        assertEquals("Please enter the patient's name", ShadowToast.getTextOfLatestToast());
        assertEquals("0", db.queryFirstString("select count(*) from patients"));
    }

    @Test
    public void viewShowsTheStoredFieldsAndMakesThePatientCurrent() {
        storePatient("1.", "Alice Brown");
        DisplayPatientInfo view = viewPatient(0);
        assertEquals("Alice Brown", ((TextView) view.findViewById(ViewIds.patient_full_name)).getText().toString());
        assertEquals("0551", ((TextView) view.findViewById(ViewIds.patient_phone)).getText().toString());
        assertEquals("Main street 1", ((TextView) view.findViewById(ViewIds.patient_address)).getText().toString());
        assertEquals("A+", ((TextView) view.findViewById(ViewIds.patient_blood_type_view)).getText().toString());
        // Opening the details makes this patient, id "1.", the current one.
        assertEquals("1.", view.getCurrentId());
    }

    @Test
    public void anEditIsStoredAndOpensTheRecords() throws Exception {
        storePatient("1.", "Alice Brown");
        DisplayPatientInfo view = viewPatient(0);
        view.findViewById(ViewIds.editBtn).performClick();
        EditPatient edit = open(EditPatient.class, shadowOf(view).getNextStartedActivity());
        type(edit, ViewIds.patient_full_name, "Alice Smith");
        type(edit, ViewIds.patient_phone, "0777");
        edit.findViewById(ViewIds.form_save_button).performClick();
        open(MedRecords.class, shadowOf(edit).getNextStartedActivity());
        JSONObject row = db.queryToJsonArray("select f2, f13, f20 from patients where item_id='1.'").getJSONObject(0);
        assertEquals("Alice Smith", row.getString("f2"));
        assertEquals("0777", row.getString("f13"));
        // The blood type was not touched in the edit, so it keeps its stored value.
        assertEquals("A+", row.getString("f20"));
    }

    @Test
    public void anEditWithCloudSyncSendsTheNameAsTyped() {
        // A login record with user and unit ids, the cloud plan saved and the unit marked are what
        // make this edit go to Firestore as well.
        db.insertLoginRecord("", "", "", "", "u1", "", "unit1", "1", "");
        new BackupStore(db).saveSubscription("cloud_storage_for_persons");
        new FsDbHandler(db).markUnitDefault("", "", "cloud_storage_for_persons");
        storePatient("1.", "Alice Brown");
        DisplayPatientInfo view = viewPatient(0);
        view.findViewById(ViewIds.editBtn).performClick();
        EditPatient edit = open(EditPatient.class, shadowOf(view).getNextStartedActivity());
        // The apostrophe must reach Firestore unchanged.
        type(edit, ViewIds.patient_full_name, "Anne O'Neil");
        edit.findViewById(ViewIds.form_save_button).performClick();
        assertEquals("Anne O'Neil", FirebaseFirestore.getInstance().collection("patients").document("1.").get().getResult().get("f2"));
    }

    @Test
    public void anEditIsRefusedWhileABoughtPlanIsNotInForce() {
        storePatient("1.", "Alice Brown");
        // This time the plan is saved with no login record and no marked unit.
        new BackupStore(db).saveSubscription("cloud_storage_for_persons");
        DisplayPatientInfo view = viewPatient(0);
        view.findViewById(ViewIds.editBtn).performClick();
        EditPatient edit = open(EditPatient.class, shadowOf(view).getNextStartedActivity());
        type(edit, ViewIds.patient_full_name, "Alice Smith");
        edit.findViewById(ViewIds.form_save_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog appears and the stored name stays as it was.
        assertEquals("Alice Brown", db.queryFirstString("select f2 from patients where item_id='1.'"));
    }

    @Test
    public void deleteRemovesThePatientWithItsRecordsAndReturnsHome() {
        storePatient("1.", "Alice Brown");
        storePatient("2.", "Bob Green");
        // Rows 10 and 11 refer to patient "1." and row 12 to patient "2.", so only row 12 should
        // be left after the delete.
        db.getWritableDatabase().execSQL("insert into visits (item_id, item_type, f2, f3, f9, f10) values "
                + "('10.', '7.', '05/03/2026', '1.', '', ''), ('11.', '76.', '120', '80', '05/03/2026', '1.'), ('12.', '76.', '130', '85', '05/03/2026', '2.')");
        // This appointment refers to patient "1." and must go with that patient.
        db.getWritableDatabase().execSQL("insert into appoint (item_id, item_type, f2, f8) values ('20.', '9.', '06/03/2026', '1.')");
        DisplayPatientInfo view = viewPatient(0);
        view.findViewById(ViewIds.deleteBtn).performClick();
        // The delete waits for confirmation, so the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets posted work finish before the next screen and the tables
        // are checked.
        ShadowLooper.idleMainLooper();
        open(MainActivitySp.class, shadowOf(view).getNextStartedActivity());
        // Only Bob Green is left, and his row 12 is the only visit kept.
        assertEquals("Bob Green", db.queryFirstString("select group_concat(f2) from patients"));
        assertEquals("12.", db.queryFirstString("select group_concat(item_id) from visits"));
        assertEquals("0", db.queryFirstString("select count(*) from appoint"));
    }
}
