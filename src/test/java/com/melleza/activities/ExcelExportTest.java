/*
 * Drives both Excel exports through Robolectric: a settings-hub row that writes every stored
 * record, and a records-hub row that writes one patient. Each export taps the row and expects a
 * document-creation request. It answers that request with a file URI in the app's external files
 * folder, drains the main looper and reads the file back with Apache POI. Two patients are seeded
 * before each test. A last test sets a SIM country with no plan stored and counts taps until the
 * picker stops being started.
 */
package com.melleza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.melleza.library.GlobalState;
import com.melleza.patient.MedRecords;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;

/** Both Excel exports, from their screens' rows through the document picker to the .xls file. */
@RunWith(RobolectricTestRunner.class)
public class ExcelExportTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void storePatients() {
        // External storage is reported as mounted for every test, because each export writes under
        // the app's external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseHelper db = new DatabaseHelper(app);
        // Only the columns the sheets are checked on differ between the two rows. The exported
        // names are expected in id order, Jane Roe then John Doe.
        db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f2, f3, f4, f12, f18, f19, f6)"
                + " values ('1.', '5.', 'Jane Roe', '40', 'years', 'female', '7', '', '')");
        db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f2, f3, f4, f12, f18, f19, f6)"
                + " values ('2.', '5.', 'John Doe', '52', 'years', 'male', '8', '', '')");
    }

    /** Picks a file for the document the activity asks for and returns the written workbook. */
    private HSSFWorkbook export(Activity screen, int row) throws Exception {
        // The row id differs per screen, so callers pass the one their screen uses.
        screen.findViewById(row).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File file = new File(app.getExternalFilesDir(null), "export.xls");
        // The picker never really opens. Its result is delivered straight back with a file URI, as
        // if the user had chosen that location.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling runs whatever work the result posted, so the file is fully written before it is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        try (FileInputStream in = new FileInputStream(file)) {
            // HSSFWorkbook parses only the binary .xls format, so this line also checks the
            // written format.
            return new HSSFWorkbook(in);
        }
    }

    private String patientNames(HSSFWorkbook workbook) {
        Sheet patients = workbook.getSheet(app.getString(StringIds2.patients));
        String names = "";
        // Row 0 is skipped as the header, and each name is read from column 1 with a semicolon
        // after it, so two patients give "Jane Roe;John Doe;". A sheet holding only a header gives
        // an empty string.
        for (int i = 1; i <= patients.getLastRowNum(); i++) names += patients.getRow(i).getCell(1).getStringCellValue() + ";";
        return names;
    }

    @Test
    public void exportsAllDataFromTheSettingsHub() throws Exception {
        CommonActivitiesList hub = Robolectric.buildActivity(CommonActivitiesList.class, new Intent()).setup().get();

        assertEquals("Jane Roe;John Doe;", patientNames(export(hub, ViewIds.exportLayoutId)));
        // Once the write ends, the hub must be showing an alert with the export-success text.
        assertEquals(app.getString(StringIds2.exportSuccessMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void exportsAnAppointmentsDoctorAndPlace() throws Exception {
        // An appointment is added so that the appointments sheet has a data row. Its doctor and
        // place must land in columns 4 and 5 of row 1.
        new DatabaseHelper(app).getWritableDatabase().execSQL("insert into appoint (item_id, item_type, f2, f3, f4, f5, f8, f9, f12)"
                + " values ('3.', '11.', '05/03/2024', '10:00', 'new', 'Checkup', '1.', 'Dr Smith', 'City Clinic')");
        CommonActivitiesList hub = Robolectric.buildActivity(CommonActivitiesList.class, new Intent()).setup().get();

        Sheet appointments = export(hub, ViewIds.exportLayoutId).getSheet(app.getString(StringIds2.appointments));
        assertEquals("Dr Smith", appointments.getRow(1).getCell(4).getStringCellValue());
        assertEquals("City Clinic", appointments.getRow(1).getCell(5).getStringCellValue());
    }

    @Test
    public void exportsOnePatientFromItsRecordsHub() throws Exception {
        ((GlobalState) app).setClinicId("2.");
        ((GlobalState) app).setUserKey("John Doe");
        MedRecords records = Robolectric.buildActivity(MedRecords.class, new Intent()).setup().get();

        assertEquals("John Doe;", patientNames(export(records, ViewIds.exportLayout)));
    }

    @Test
    public void withoutAPlanOutsideTheListedCountriesExportsStopOnceTheFreeCountIsUsed() {
        // The SIM country is set before the screen starts, and no plan is stored in this test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("eg");
        ((GlobalState) app).setClinicId("2.");
        ((GlobalState) app).setUserKey("John Doe");
        MedRecords records = Robolectric.buildActivity(MedRecords.class, new Intent()).setup().get();
        // Each of the first five taps still starts the picker. The picker is never answered, so no
        // file is written.
        for (int i = 0; i < 5; i++) {
            records.findViewById(ViewIds.exportLayout).performClick();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(records).getNextStartedActivity().getAction());
        }
        // The sixth tap starts nothing and leaves an alert dialog showing instead.
        records.findViewById(ViewIds.exportLayout).performClick();
        assertEquals(null, shadowOf(records).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
