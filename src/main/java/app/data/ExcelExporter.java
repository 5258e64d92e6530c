/*
 * Builds a report of several sheets from JSON arrays of patients, visits, medical records,
 * appointments, doctors and staff, and writes it to a stream the caller supplies, using the
 * Exporter, CategoryGroup, Category and Measurement model with an XlsExporter behind it.
 * exportReport checks the external storage state first. It then creates one CategoryGroup per data
 * set, with a styled header Category at index 0 and one data Category per JSON object, each
 * holding Measurement cells indexed by column. Medical record sheets are made in one pass over
 * medRecTypes and filled in a second pass over medRec, each sheet keeping its own row counter.
 * writeWorkbook finally writes and closes the stream, and its "" or null result becomes the
 * export's result.
 */
package app.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.StringIds2;
import app.model.Category;
import app.model.CategoryGroup;
import app.model.Exporter;
import app.model.Measurement;
import app.model.MeasurementSettings;
import app.xls.XlsExporter;

/**
 * Holds no instance state. Each exportReport call builds its own XlsExporter, so nothing carries
 * over from one export to the next, and one instance can be reused for several exports.
 */
public class ExcelExporter {
    /**
     * Log tag used only for the storage-check error in exportReport; writeWorkbook logs under its
     * own literal tag instead. The field is static and not final, so any code that can see it may
     * reassign it for every instance.
     */
    static String logTag = "ExelLog";

    /**
     * Passes the finished model to exporter.write and then tries to close the stream on every
     * outcome. The result is a status, not data: the empty string means write returned normally,
     * and null means an exception was caught and logged. exportReport hands this value straight
     * back to its own caller.
     */
    private String writeWorkbook(Context ctx, Exporter exporter, OutputStream stream) {
        // Set to true only after write returns without throwing, so every exception path leaves it
        // false and the method returns null.
        boolean success = false;

        try {
            exporter.write(stream);
            success = true;
        } catch (IOException e) {
            Log.w("FileUtils", "Error writing ", e);
            success = false;
        } catch (Exception e) {
            Log.w("FileUtils", "Failed to save file", e);
            success = false;
        } finally {
            // Runs in finally so the stream is released after both a successful and a failed
            // write. An exception from close is swallowed, and because success was set before this
            // block, a failure while closing does not change the returned status.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ex) {
            }
        }

        // Success maps to "" and failure to null. This matches the null that exportReport returns
        // when storage is unavailable, so one null check on exportReport's result covers both
        // failure points.
        if (success == true) {
            return "";
        } else {
            return null;
        }
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is mounted read-only */
    public static boolean isExternalStorageReadOnly() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds every sheet in memory and writes them all in one final step. It returns null when
     * storage is not mounted writable or when writing fails, and "" on success. Any missing key or
     * non-object element in the JSON inputs throws JSONException out of this method before
     * writeWorkbook runs, and in that case the stream is not closed here. patients, appoints,
     * medRec and medRecTypes are used without null checks, while visits, doctors and staff may be
     * null.
     */
    public String exportReport(Context ctx,
                               OutputStream stream,
                               JSONArray medRec,
                               String[] medRecTypes,
                               JSONArray patients,
                               JSONArray visits,
                               JSONArray appoints,
                               JSONArray doctors,
                               JSONArray staff) throws JSONException {

        // Read once and reused for every time column below. When it is true, times are copied
        // exactly as stored; when it is false, they are passed through AppUtils.formatTime12h with
        // the context.
        boolean notEnglish = AppUtils.isNotEnglishLocale();


        // Runs before any sheet is built, so no work is done when storage is unavailable. On this
        // path the stream is neither written nor closed, so it stays the caller's to close.
        if (!isExternalStorageWritable() || isExternalStorageReadOnly()) {
            Log.e(logTag, "Storage not available or read only");
            return null;
        }

        // The one exporter that owns every sheet created below. All groups, rows and cells are
        // added to it, and it is handed to writeWorkbook at the very end.
        Exporter mExporter = new XlsExporter();

        // Style shared by all header cells
        MeasurementSettings ms = mExporter.createSettings();
        // Colour and pattern are set once, before this settings object is attached to any cell.
        // Every header cell in every sheet points at this same object, so a change here alters all
        // header rows together.
        ms.setColor((short) 50);
        ms.setPattern((short) 1);

        //Get All Needed Fields For All Patients
        int patientCount = 0;

        // The patient sheet is always created, even for an empty patients array, in which case it
        // holds only its header row.
        CategoryGroup categoryGroupPat = mExporter.createCategoryGroup(ctx.getString(StringIds2.patients));//Sheet of All Patients
        // Explicit widths are set for columns 0 to 5 only. The header and the data rows use
        // columns up to 11, and the later columns keep whatever width the exporter gives by
        // default.
        categoryGroupPat.setColumnWidth(0, 7500); //medical record number
        categoryGroupPat.setColumnWidth(1, 7500); //name
        categoryGroupPat.setColumnWidth(2, 7500); //dob
        categoryGroupPat.setColumnWidth(3, 7500); //age
        categoryGroupPat.setColumnWidth(4, 7500); //ageUnit
        categoryGroupPat.setColumnWidth(5, 7500); //address


        // patientCount is still 0 here, so this call makes the header row; the loop below
        // reassigns the same variable to build the data rows.
        Category category1 = categoryGroupPat.createCategory(patientCount);
        // Header titles fill columns 0 to 11 in order. Each data row written in the loop uses the
        // same column indices, so a column added or moved here must be matched there.
        Measurement measurement = category1.createMeasurement(0);
        measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(1);
        measurement.setValue(ctx.getString(StringIds2.name));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(2);
        measurement.setValue(ctx.getString(StringIds2.age));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(3);
        measurement.setValue(ctx.getString(StringIds2.age));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(4);
        measurement.setValue(ctx.getString(StringIds2.ageUnit));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(5);
        measurement.setValue(ctx.getString(StringIds2.address));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(6);
        measurement.setValue(ctx.getString(StringIds2.remarks));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(7);
        measurement.setValue(ctx.getString(StringIds2.bloodType));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(8);
        measurement.setValue(ctx.getString(StringIds2.insuranceNo));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(9);
        measurement.setValue(ctx.getString(StringIds2.ssnCard));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(10);
        measurement.setValue(ctx.getString(StringIds2.phone));
        measurement.setSettings(ms);
        measurement = category1.createMeasurement(11);
        measurement.setValue(ctx.getString(StringIds2.email));
        measurement.setSettings(ms);

        // The loop variable doubles as the row offset. For three patients, array indices 0, 1 and
        // 2 are written to rows 1, 2 and 3.
        for (patientCount = 0; patientCount < patients.length(); patientCount++) {
            JSONObject patient = patients.getJSONObject(patientCount);
            category1 = categoryGroupPat.createCategory(patientCount + 1);  // +1 for offset the header row
            // Every dot is removed from the stored id, so "3." is written as "3" and "1.2." as
            // "12".
            category1.createMeasurement(0).setValue(patient.getString("id").replace(".",""));
            category1.createMeasurement(1).setValue(patient.getString("name"));
            category1.createMeasurement(2).setValue(patient.getString("birthDate"));
            // Only one of the birth date and the age is shown. With a non-empty birthDate the age
            // and unit cells are written blank; only when birthDate is empty are the stored age
            // and its unit filled in.
            if (patient.getString("birthDate").isEmpty()) {
                category1.createMeasurement(3).setValue(patient.getString("age"));
                measurement = category1.createMeasurement(4);
                // The stored ageUnit text is used as the name of a string resource in the app's
                // own package. getIdentifier returns 0 when no such resource exists, getString(0)
                // then throws Resources.NotFoundException, and the catch writes the raw stored
                // text instead. A unit with a matching resource is therefore shown localized, and
                // any other unit is shown as stored.
                int ageUnitId = ctx.getResources().getIdentifier(patient.getString("ageUnit"), "string", ctx.getPackageName());
                try {
                    measurement.setValue(ctx.getString(ageUnitId));
                } catch (Resources.NotFoundException e) {
                    measurement.setValue(patient.getString("ageUnit"));
                }
            } else {
                // Blank cells are still created rather than skipped, so rows with a birth date
                // have the same set of columns as rows without one.
                category1.createMeasurement(3).setValue("");
                category1.createMeasurement(4).setValue("");
            }
            category1.createMeasurement(5).setValue(patient.getString("address"));


            category1.createMeasurement(6).setValue(patient.getString("notes"));
            category1.createMeasurement(7).setValue(patient.getString("bloodType"));
            category1.createMeasurement(8).setValue(patient.getString("insNo"));
            ///////////
            String ssnCardPath = patient.getString("ssnCardPath");
            // An empty path skips the wrapping and reaches joinPaths as the empty string.
            if (!ssnCardPath.equals(""))
            {
                // Wraps a single path as a one-element JSON array keyed "0". For example, a/b.jpg
                // becomes [{"0": "a/b.jpg"}], the same shape that is passed elsewhere to
                // joinPaths.
                ssnCardPath = "[" + "{" + "\"0\":" + " " + "\"" + ssnCardPath + "\"" + "}" + "]";
            }
            // Column 9 always receives the joinPaths result, never the raw ssnCardPath, both for
            // the wrapped form and for the empty string.
            category1.createMeasurement(9).setValue(AppUtils.joinPaths(ssnCardPath));
            ///////////
            category1.createMeasurement(10).setValue(patient.getString("phoneNo"));
            // The last column written matches the last header title, so each patient row spans
            // columns 0 to 11.
            category1.createMeasurement(11).setValue(patient.getString("email"));
        }

        // The visits sheet exists only when visits is non-null and non-empty, so this variable may
        // still be null after the block. The same variable also holds the sheet used for "7."
        // medical records later, and the "7." case in the next loop can replace it with a new
        // group.
        CategoryGroup categoryGroupCos7 = null;
        if (visits != null && visits.length() > 0) {
            categoryGroupCos7 = mExporter.createCategoryGroup(ctx.getString(StringIds2.visits));
            // Only columns 0 and 1 get an explicit width here, although six columns are written.
            categoryGroupCos7.setColumnWidth(0, 7500); //medical record number
            categoryGroupCos7.setColumnWidth(1, 7500); //date

            // Header row with six titles in columns 0 to 5; every visit row below writes the same
            // six columns.
            category1 = categoryGroupCos7.createCategory(0);
            measurement = category1.createMeasurement(0);
            measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(1);
            measurement.setValue(ctx.getString(StringIds2.visitDate));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(2);
            measurement.setValue(ctx.getString(StringIds2.time));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(3);
            measurement.setValue(ctx.getString(StringIds2.visitType));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(4);
            measurement.setValue(ctx.getString(StringIds2.symptoms));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(5);
            measurement.setValue(ctx.getString(StringIds2.notes));
            measurement.setSettings(ms);

            int visitCount = 0;
            // The visit at array index k is written to row k + 1, directly below the header.
            for (visitCount = 0; visitCount < visits.length(); visitCount++) {
                JSONObject visit = visits.getJSONObject(visitCount);
                category1 = categoryGroupCos7.createCategory(visitCount + 1);
                // The record number cell is filled from patientID as stored, without the dot
                // removal applied to patient ids on the patient sheet.
                category1.createMeasurement(0).setValue(visit.getString("patientID")); //Medical record number
                category1.createMeasurement(1).setValue(visit.getString("visitDate"));

                // Any non-empty time is rewritten according to notEnglish. An empty time is left as
                // "", so formatTime12h never receives empty text here.
                String time = "" + visit.getString("visitTime");
                if (!time.equals("")) {
                    // Re-reads visitTime rather than using the concatenated copy. The value is the
                    // same, because prefixing "" does not change a string.
                    time = visit.getString("visitTime");
                    time = notEnglish ? time : AppUtils.formatTime12h(time, ctx);
                }
                category1.createMeasurement(2).setValue(time);//Time
                measurement = category1.createMeasurement(3);
                // Stored type keys are turned into resource names by substring replacement,
                // applied to every occurrence and in this order: "rec" becomes "followUp", then
                // "new" becomes "newTxt". So "rec" gives "followUp" and "new" gives "newTxt", and
                // because replace works on substrings a value such as "record" would become
                // "followUpord". "followUp" contains no "new", so the second pass never alters the
                // result of the first.
                String id = visit.getString("visitType").replace("rec", "followUp").replace("new", "newTxt");
                // When no string resource with that name exists, getIdentifier gives 0 and
                // getString(0) throws Resources.NotFoundException, so the cell falls back to the
                // visitType exactly as stored, before the substitutions.
                int localStringId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                try {
                    measurement.setValue(ctx.getString(localStringId));
                } catch (Resources.NotFoundException e) {
                    measurement.setValue(visit.getString("visitType"));
                }
                // Symptoms come from f11 and notes from f18, the same keys the "7." medical record
                // rows read for their symptom and notes columns.
                category1.createMeasurement(4).setValue(visit.getString("f11"));
                category1.createMeasurement(5).setValue(visit.getString("f18"));
            }
        }


        // Every record-type sheet starts null and is created only if its code appears in
        // medRecTypes. The fill loop further down uses these variables without a null check, so
        // every handled item_type present in medRec must also be listed in medRecTypes.
        CategoryGroup categoryGroupCos1 = null;
        CategoryGroup categoryGroupCos2 = null;
        CategoryGroup categoryGroupCos4 = null;
        CategoryGroup categoryGroupCos5 = null;
        CategoryGroup categoryGroupCos3 = null;
        CategoryGroup categoryGroupCos8 = null;
        CategoryGroup categoryGroupCos9 = null;
        CategoryGroup categoryGroupCos10 = null;
        CategoryGroup categoryGroupCos11 = null;
        CategoryGroup categoryGroupCos12 = null;
        CategoryGroup categoryGroupCos13 = null;
        CategoryGroup categoryGroupCos60 = null;
        CategoryGroup categoryGroupCos61 = null;
        //Init Category Groups for each category
        for (int i = 0; i < medRecTypes.length; i++) {
            // Creates a new visits-titled group for "7." records and assigns it to the variable
            // the visits block may already have set. This header has seven columns, with a reason
            // title at index 5 and notes moved to index 6.
            if (medRecTypes[i].equals("7.")) {
                categoryGroupCos7 = mExporter.createCategoryGroup(ctx.getString(StringIds2.visits));
                categoryGroupCos7.setColumnWidth(0, 7500);
                categoryGroupCos7.setColumnWidth(1, 7500);
                categoryGroupCos7.setColumnWidth(2, 7500);

                // Header for columns 0 to 6. The "7." branch of the fill loop writes f3, f2, the
                // time from f7, the looked-up type from f6, then f11, f12 and f18 into them, in
                // that order.
                category1 = categoryGroupCos7.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.visitDate));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.time));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.visitType));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.reason));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);


            }
            // Sixteen header columns, 0 to 15, matched one to one by the "71." branch of the fill
            // loop: f10, f9, f2, joined f6, the four ~!~-separated lists symCol, vacCol, allCol
            // and diaCol, then f11 through f18. Widths are set for the first three columns only.
            if (medRecTypes[i].equals("71.")) {
                categoryGroupCos1 = mExporter.createCategoryGroup(ctx.getString(StringIds2.examinations));
                categoryGroupCos1.setColumnWidth(0, 7500);
                categoryGroupCos1.setColumnWidth(1, 7500);
                categoryGroupCos1.setColumnWidth(2, 7500);

                category1 = categoryGroupCos1.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.reason));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.symptomList));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.vaccines));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.allergies));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(7);
                measurement.setValue(ctx.getString(StringIds2.diagnoses));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(8);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(9);
                measurement.setValue(ctx.getString(StringIds2.complaint));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(10);
                measurement.setValue(ctx.getString(StringIds2.pregnancy));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(11);
                measurement.setValue(ctx.getString(StringIds2.generalExamination));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(12);
                measurement.setValue(ctx.getString(StringIds2.systemsExamination));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(13);
                measurement.setValue(ctx.getString(StringIds2.investigations));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(14);
                measurement.setValue(ctx.getString(StringIds2.treatmentPlan));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(15);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);
            }

            // Eight header columns, filled later from f10, f9, f2, f3, joined f6, f11, f13 and
            // f18. f12 is not read for this type, and widths are set for columns 0 to 3 only.
            if (medRecTypes[i].equals("72.")) {
                categoryGroupCos2 = mExporter.createCategoryGroup(ctx.getString(StringIds2.vitalSigns));
                categoryGroupCos2.setColumnWidth(0, 7500);
                categoryGroupCos2.setColumnWidth(1, 7500);
                categoryGroupCos2.setColumnWidth(2, 7500);
                categoryGroupCos2.setColumnWidth(3, 7500);

                category1 = categoryGroupCos2.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.measurementDate));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.bloodPressure));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.weight));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.reason));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(7);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);
            }

            // Nine header columns, filled from f10, f9, f2, f3, f4, joined f6, f11, f12 and f18 in
            // that order. Explicit widths cover columns 0 to 4.
            if (medRecTypes[i].equals("74.")) {
                categoryGroupCos4 = mExporter.createCategoryGroup(ctx.getString(StringIds2.labTests));
                categoryGroupCos4.setColumnWidth(0, 7500);
                categoryGroupCos4.setColumnWidth(1, 7500);
                categoryGroupCos4.setColumnWidth(2, 7500);
                categoryGroupCos4.setColumnWidth(3, 7500);
                categoryGroupCos4.setColumnWidth(4, 7500);

                category1 = categoryGroupCos4.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.test));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.details));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.result));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(7);
                measurement.setValue(ctx.getString(StringIds2.reason));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(8);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);

            }

            // Seven header columns. In the fill branch, the description title takes f3 and the
            // code title takes f2, so the field order is reversed against the column order; f10,
            // f9, joined f6, f11 and f18 fill the rest.
            if (medRecTypes[i].equals("75.")) {
                categoryGroupCos5 = mExporter.createCategoryGroup(ctx.getString(StringIds2.procedures));
                categoryGroupCos5.setColumnWidth(0, 7500);
                categoryGroupCos5.setColumnWidth(1, 7500);
                categoryGroupCos5.setColumnWidth(2, 7500);
                categoryGroupCos5.setColumnWidth(3, 7500);

                category1 = categoryGroupCos5.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.description));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.code));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);

            }

            // Same seven-column layout as the "75." sheet. Its fill branch also reads the
            // description from f3 and the code from f2.
            if (medRecTypes[i].equals("73.")) {
                categoryGroupCos3 = mExporter.createCategoryGroup(ctx.getString(StringIds2.surgeries));
                categoryGroupCos3.setColumnWidth(0, 7500);
                categoryGroupCos3.setColumnWidth(1, 7500);
                categoryGroupCos3.setColumnWidth(2, 7500);
                categoryGroupCos3.setColumnWidth(3, 7500);

                category1 = categoryGroupCos3.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.description));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.code));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);

            }

            // Same seven-column layout and field mapping as the "75." and "73." sheets, under its
            // own title.
            if (medRecTypes[i].equals("78.")) {
                categoryGroupCos8 = mExporter.createCategoryGroup(ctx.getString(StringIds2.radiology));
                categoryGroupCos8.setColumnWidth(0, 7500);
                categoryGroupCos8.setColumnWidth(1, 7500);
                categoryGroupCos8.setColumnWidth(2, 7500);
                categoryGroupCos8.setColumnWidth(3, 7500);

                category1 = categoryGroupCos8.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.description));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.code));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.notes));
                measurement.setSettings(ms);

            }

            // Three header columns, filled from f10, f2 and f3. No date column exists for this
            // type, and widths are set for the first two columns.
            if (medRecTypes[i].equals("79.")) {
                categoryGroupCos9 = mExporter.createCategoryGroup(ctx.getString(StringIds2.familyHistory));

                categoryGroupCos9.setColumnWidth(0, 7500);
                categoryGroupCos9.setColumnWidth(1, 7500);

                category1 = categoryGroupCos9.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.relation));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.condition));
                measurement.setSettings(ms);

            }

            // The sheet title is trimmed of surrounding whitespace before use, while the header
            // cells use the untrimmed strings. Four columns, filled from f10, f2, f3 and joined
            // f6.
            if (medRecTypes[i].equals("70.")) {
                categoryGroupCos10 = mExporter.createCategoryGroup(ctx.getString(StringIds2.remarks).trim());
                categoryGroupCos10.setColumnWidth(0, 7500);
                categoryGroupCos10.setColumnWidth(1, 7500);

                category1 = categoryGroupCos10.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.description));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.reason));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.attachments));
                measurement.setSettings(ms);

            }


            // Eight header columns, filled from f10, f9, the time from f7, f2, f3, f4, f11 and f5.
            // The remarks title sits in the last column but takes f5, not f18.
            if (medRecTypes[i].equals("76.")) {
                categoryGroupCos11 = mExporter.createCategoryGroup(ctx.getString(StringIds2.medications).trim());
                categoryGroupCos11.setColumnWidth(0, 7500);
                categoryGroupCos11.setColumnWidth(1, 7500);
                categoryGroupCos11.setColumnWidth(2, 7500);
                categoryGroupCos11.setColumnWidth(3, 7500);
                categoryGroupCos11.setColumnWidth(4, 7500);


                category1 = categoryGroupCos11.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.time));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.medicine));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.dose));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.unit));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(7);
                measurement.setValue(ctx.getString(StringIds2.remarks));
                measurement.setSettings(ms);
            }


            // Seven header columns, filled from f10, f9, the time from f7, f2, f4, f11 and f5. f3
            // is not read for this type, so the unit title at index 4 takes f4.
            if (medRecTypes[i].equals("66.")) {
                categoryGroupCos12 = mExporter.createCategoryGroup(ctx.getString(StringIds2.treatment).trim());
                categoryGroupCos12.setColumnWidth(0, 7500);
                categoryGroupCos12.setColumnWidth(1, 7500);
                categoryGroupCos12.setColumnWidth(2, 7500);
                categoryGroupCos12.setColumnWidth(3, 7500);
                categoryGroupCos12.setColumnWidth(4, 7500);


                category1 = categoryGroupCos12.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.time));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.treatment));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.unit));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.symptoms));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(6);
                measurement.setValue(ctx.getString(StringIds2.remarks));
                measurement.setSettings(ms);
            }

            // Six header columns. The details column takes f2 and f3 joined with a space, the type
            // column takes f4 and remarks take f5, after f10, f9 and the time from f7.
            if (medRecTypes[i].equals("77.")) {
                categoryGroupCos13 = mExporter.createCategoryGroup(ctx.getString(StringIds2.prescriptions).trim());
                categoryGroupCos13.setColumnWidth(0, 7500);
                categoryGroupCos13.setColumnWidth(1, 7500);
                categoryGroupCos13.setColumnWidth(2, 7500);
                categoryGroupCos13.setColumnWidth(3, 7500);
                categoryGroupCos13.setColumnWidth(4, 7500);

                category1 = categoryGroupCos13.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.time));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(3);
                measurement.setValue(ctx.getString(StringIds2.type));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(4);
                measurement.setValue(ctx.getString(StringIds2.details));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(5);
                measurement.setValue(ctx.getString(StringIds2.remarks));
                measurement.setSettings(ms);

            }

            // Three header columns. Unlike most sheets, the date comes last: f2 fills column 1 and
            // the date f9 fills column 2.
            if (medRecTypes[i].equals("60.")) {
                categoryGroupCos60 = mExporter.createCategoryGroup(ctx.getString(StringIds2.vaccinations).trim());
                categoryGroupCos60.setColumnWidth(0, 7500);
                categoryGroupCos60.setColumnWidth(1, 7500);
                categoryGroupCos60.setColumnWidth(2, 7500);
                categoryGroupCos60.setColumnWidth(3, 7500);
                categoryGroupCos60.setColumnWidth(4, 7500);

                category1 = categoryGroupCos60.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.vaccines));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
            }


            // Same three-column layout as the "60." sheet, with f2 under the allergies title and
            // the date f9 last.
            if (medRecTypes[i].equals("61.")) {
                categoryGroupCos61 = mExporter.createCategoryGroup(ctx.getString(StringIds2.allergyRecords).trim());
                categoryGroupCos61.setColumnWidth(0, 7500);
                categoryGroupCos61.setColumnWidth(1, 7500);
                categoryGroupCos61.setColumnWidth(2, 7500);
                categoryGroupCos61.setColumnWidth(3, 7500);
                categoryGroupCos61.setColumnWidth(4, 7500);

                category1 = categoryGroupCos61.createCategory(0);
                measurement = category1.createMeasurement(0);
                measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(1);
                measurement.setValue(ctx.getString(StringIds2.allergies));
                measurement.setSettings(ms);
                measurement = category1.createMeasurement(2);
                measurement.setValue(ctx.getString(StringIds2.date));
                measurement.setSettings(ms);
            }

        }


        // appoints is not null-checked, unlike visits, doctors and staff, so callers pass an array
        // even when it is empty. An empty array skips the appointments sheet entirely.
        CategoryGroup categoryGroupAppoint = null;
        if (appoints.length() > 0) {
            categoryGroupAppoint = mExporter.createCategoryGroup(ctx.getString(StringIds2.appointments));
            // Widths are set for columns 0 to 3, while six columns are written.
            categoryGroupAppoint.setColumnWidth(0, 7500);
            categoryGroupAppoint.setColumnWidth(1, 7500);
            categoryGroupAppoint.setColumnWidth(2, 7500);
            categoryGroupAppoint.setColumnWidth(3, 7500);
            category1 = categoryGroupAppoint.createCategory(0);
            // Header titles for columns 0 to 5, in the same order the loop below writes patientID,
            // appointDate, the looked-up type, note, doctorName and placeName.
            measurement = category1.createMeasurement(0);
            measurement.setValue(ctx.getString(StringIds2.medicalRecordNo));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(1);
            measurement.setValue(ctx.getString(StringIds2.date));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(2);
            measurement.setValue(ctx.getString(StringIds2.type));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(3);
            measurement.setValue(ctx.getString(StringIds2.notes));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(4);
            measurement.setValue(ctx.getString(StringIds2.doctors));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(5);
            measurement.setValue(ctx.getString(StringIds2.location));
            measurement.setSettings(ms);

            int appointCount = 0;
            // The appointment at array index k is written to row k + 1, below the header.
            for (appointCount = 0; appointCount < appoints.length(); appointCount++) {
                JSONObject appoint = appoints.getJSONObject(appointCount);
                category1 = categoryGroupAppoint.createCategory(appointCount + 1);
                category1.createMeasurement(0).setValue(appoint.getString("patientID"));
                category1.createMeasurement(1).setValue(appoint.getString("appointDate"));

                measurement = category1.createMeasurement(2);
                // Same "rec"/"new" substitution and resource lookup as for visit types, so an
                // appointType whose mapped name has a string resource is shown localized, and any
                // other value is shown as stored.
                String id = appoint.getString("appointType").replace("rec", "followUp").replace("new", "newTxt");
                int localStringId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                try {
                    measurement.setValue(ctx.getString(localStringId));
                } catch (Resources.NotFoundException e) {
                    measurement.setValue(appoint.getString("appointType"));
                }

                category1.createMeasurement(3).setValue(appoint.getString("note"));
                // Doctor and place are written as the plain text stored on the appointment, with
                // no lookup against the doctors array.
                category1.createMeasurement(4).setValue(appoint.getString("doctorName"));
                category1.createMeasurement(5).setValue(appoint.getString("placeName"));
            }
        }

        CategoryGroup categoryGroupDoctor = null;
        // Created only when doctors is non-null and non-empty, so the sheet is absent rather than
        // left with just a header.
        if (doctors != null && doctors.length() > 0) {
            categoryGroupDoctor = mExporter.createCategoryGroup(ctx.getString(StringIds2.doctors));
            categoryGroupDoctor.setColumnWidth(0, 7500);
            categoryGroupDoctor.setColumnWidth(1, 7500); //name

            category1 = categoryGroupDoctor.createCategory(0);
            // Nine header titles, columns 0 to 8, matched by the loop below. Only columns 0 and 1
            // get explicit widths.
            measurement = category1.createMeasurement(0);
            measurement.setValue(ctx.getString(StringIds2.id));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(1);
            measurement.setValue(ctx.getString(StringIds2.name));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(2);
            measurement.setValue(ctx.getString(StringIds2.specialty));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(3);
            measurement.setValue(ctx.getString(StringIds2.mobile));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(4);
            measurement.setValue(ctx.getString(StringIds2.phone));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(5);
            measurement.setValue(ctx.getString(StringIds2.email));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(6);
            measurement.setValue(ctx.getString(StringIds2.address));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(7);
            measurement.setValue(ctx.getString(StringIds2.location));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(8);
            measurement.setValue(ctx.getString(StringIds2.image));
            measurement.setSettings(ms);;

            int doctorCount = 0;
            for (doctorCount = 0; doctorCount < doctors.length(); doctorCount++) {
                JSONObject doctor = doctors.getJSONObject(doctorCount);
                category1 = categoryGroupDoctor.createCategory(doctorCount + 1);
                // Dots are removed from doctor ids exactly as from patient ids, so "3." is written
                // as "3".
                category1.createMeasurement(0).setValue(doctor.getString("id").replace(".",""));
                category1.createMeasurement(1).setValue(doctor.getString("name"));
                category1.createMeasurement(2).setValue(doctor.getString("special"));
                category1.createMeasurement(3).setValue(doctor.getString("mobileNo"));
                category1.createMeasurement(4).setValue(doctor.getString("phoneNo"));
                category1.createMeasurement(5).setValue(doctor.getString("email"));
                category1.createMeasurement(6).setValue(doctor.getString("address"));
                // The location column receives the stored addressLatLng text unchanged.
                category1.createMeasurement(7).setValue(doctor.getString("addressLatLng"));
                // imgUrl is passed straight to joinPaths, with no wrapping step like the one
                // applied to ssnCardPath on the patient sheet.
                category1.createMeasurement(8).setValue(AppUtils.joinPaths(doctor.getString("imgUrl")));
            }
        }


        CategoryGroup categoryGroupStaff = null;
        // Uses the same nine-column layout, header titles and JSON keys as the doctors sheet,
        // reading each staff object with the same field names.
        if (staff != null && staff.length() > 0) {
            categoryGroupStaff = mExporter.createCategoryGroup(ctx.getString(StringIds2.staff));
            categoryGroupStaff.setColumnWidth(0, 7500);
            categoryGroupStaff.setColumnWidth(1, 7500); //name

            category1 = categoryGroupStaff.createCategory(0);
            measurement = category1.createMeasurement(0);
            measurement.setValue(ctx.getString(StringIds2.id));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(1);
            measurement.setValue(ctx.getString(StringIds2.name));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(2);
            measurement.setValue(ctx.getString(StringIds2.specialty));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(3);
            measurement.setValue(ctx.getString(StringIds2.mobile));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(4);
            measurement.setValue(ctx.getString(StringIds2.phone));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(5);
            measurement.setValue(ctx.getString(StringIds2.email));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(6);
            measurement.setValue(ctx.getString(StringIds2.address));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(7);
            measurement.setValue(ctx.getString(StringIds2.location));
            measurement.setSettings(ms);
            measurement = category1.createMeasurement(8);
            measurement.setValue(ctx.getString(StringIds2.image));
            measurement.setSettings(ms);;

            int staffCount = 0;
            for (staffCount = 0; staffCount < staff.length(); staffCount++) {
                JSONObject staffMember = staff.getJSONObject(staffCount);
                category1 = categoryGroupStaff.createCategory(staffCount + 1);
                // Staff ids get the same dot removal as doctor and patient ids.
                category1.createMeasurement(0).setValue(staffMember.getString("id").replace(".",""));
                category1.createMeasurement(1).setValue(staffMember.getString("name"));
                category1.createMeasurement(2).setValue(staffMember.getString("special"));
                category1.createMeasurement(3).setValue(staffMember.getString("mobileNo"));
                category1.createMeasurement(4).setValue(staffMember.getString("phoneNo"));
                category1.createMeasurement(5).setValue(staffMember.getString("email"));
                category1.createMeasurement(6).setValue(staffMember.getString("address"));
                category1.createMeasurement(7).setValue(staffMember.getString("addressLatLng"));
                category1.createMeasurement(8).setValue(AppUtils.joinPaths(staffMember.getString("imgUrl")));
            }

        }


        // Next free row index per record type sheet (row 0 is the header)
        int cos1 = 1, cos2 = 1, cos4 = 1, cos5 = 1, cos3 = 1, cos8 = 1, cos9 = 1;
        // Each sheet has its own counter, so row numbers in one sheet do not depend on how many
        // records of other types came first. For example, entries of types "71.", "72.", "71." in
        // that order go to rows 1 and 2 of the "71." sheet and row 1 of the "72." sheet.
        int cos10 = 1, cos11 = 1, cos12 = 1, cos13 = 1, cos60 = 1, cos61 = 1, cos7=1;

        // Second pass: each record is routed by its item_type string to the matching sheet. A
        // record whose type matches none of the branches is skipped, and nothing is written for
        // it.
        for (int i = 0; i < medRec.length(); i++) {
            JSONObject record = medRec.getJSONObject(i);
            // getString throws JSONException when item_type is absent, and that aborts the whole
            // export before anything is written.
            String type = record.getString("item_type");


            if (type.equals("7.")) {
                // Writes into whichever group categoryGroupCos7 holds at this point, which is the
                // "7." group if medRecTypes listed that code, and otherwise the visits group.
                category1 = categoryGroupCos7.createCategory(cos7);
                category1.createMeasurement(0).setValue(record.getString("f3"));
                category1.createMeasurement(1).setValue(record.getString("f2"));
                // Same rule as for visits: empty time stays empty, and non-empty time follows the
                // notEnglish flag.
                String time = "" + record.getString("f7");
                if (!time.equals("")) {
                    time = notEnglish ? record.getString("f7") : AppUtils.formatTime12h(record.getString("f7"), ctx);
                }
                category1.createMeasurement(2).setValue(time);
                measurement = category1.createMeasurement(3);
                // The try here also covers the replace and getIdentifier calls, but only
                // Resources.NotFoundException is caught, so a missing f6 key still throws
                // JSONException out of the method.
                try {
                    String id = record.getString("f6").replace("rec", "followUp").replace("new", "newTxt");
                    int localStringId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                    measurement.setValue(ctx.getString(localStringId));
                } catch (Resources.NotFoundException e) {
                    measurement.setValue(record.getString("f6"));
                }
                category1.createMeasurement(4).setValue(record.getString("f11"));
                category1.createMeasurement(5).setValue(record.getString("f12"));
                category1.createMeasurement(6).setValue(record.getString("f18"));
                // Increased only after every cell of the row is written, so the next "7." record
                // takes the following row.
                cos7++;
            }

            if (type.equals("71.")) {
                category1 = categoryGroupCos1.createCategory(cos1);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                category1.createMeasurement(2).setValue(record.getString("f2"));
                // The attachment paths held in f6 are turned into a single cell value by
                // joinPaths.
                category1.createMeasurement(3).setValue(AppUtils.joinPaths(record.getString("f6")));
                // In all four list columns, every ~!~ separator is replaced by a pipe, so
                // "a~!~b~!~c" is written as "a|b|c". Text without the separator is unchanged.
                category1.createMeasurement(4).setValue(record.getString("symCol").replace("~!~", "|"));
                category1.createMeasurement(5).setValue(record.getString("vacCol").replace("~!~", "|"));
                category1.createMeasurement(6).setValue(record.getString("allCol").replace("~!~", "|"));
                category1.createMeasurement(7).setValue(record.getString("diaCol").replace("~!~", "|"));
                category1.createMeasurement(8).setValue(record.getString("f11"));
                category1.createMeasurement(9).setValue(record.getString("f12"));
                category1.createMeasurement(10).setValue(record.getString("f13"));
                category1.createMeasurement(11).setValue(record.getString("f14"));
                category1.createMeasurement(12).setValue(record.getString("f15"));
                category1.createMeasurement(13).setValue(record.getString("f16"));
                category1.createMeasurement(14).setValue(record.getString("f17"));
                category1.createMeasurement(15).setValue(record.getString("f18"));
                cos1++;
            }

            if (type.equals("72.")) {
                // The row index comes from cos2 alone, so "72." rows stay contiguous even when
                // other record types appear between them in medRec.
                category1 = categoryGroupCos2.createCategory(cos2);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                category1.createMeasurement(2).setValue(record.getString("f2"));
                category1.createMeasurement(3).setValue(record.getString("f3"));
                category1.createMeasurement(4).setValue(AppUtils.joinPaths(record.getString("f6")));
                category1.createMeasurement(5).setValue(record.getString("f11"));
                category1.createMeasurement(6).setValue(record.getString("f13"));
                category1.createMeasurement(7).setValue(record.getString("f18"));
                cos2++;
            }

            if (type.equals("74.")) {
                // Nine cells are written per row, one for each header title created for this type.
                category1 = categoryGroupCos4.createCategory(cos4);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                category1.createMeasurement(2).setValue(record.getString("f2"));
                category1.createMeasurement(3).setValue(record.getString("f3"));
                category1.createMeasurement(4).setValue(record.getString("f4"));
                category1.createMeasurement(5).setValue(AppUtils.joinPaths(record.getString("f6")));
                category1.createMeasurement(6).setValue(record.getString("f11"));
                category1.createMeasurement(7).setValue(record.getString("f12"));
                category1.createMeasurement(8).setValue(record.getString("f18"));
                cos4++;
            }

            if (type.equals("75.")) {
                category1 = categoryGroupCos5.createCategory(cos5);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // f3 goes under the description title and f2 under the code title, the reverse of
                // their field numbers.
                category1.createMeasurement(2).setValue(record.getString("f3"));
                category1.createMeasurement(3).setValue(record.getString("f2"));
                category1.createMeasurement(4).setValue(AppUtils.joinPaths(record.getString("f6")));
                category1.createMeasurement(5).setValue(record.getString("f11"));
                category1.createMeasurement(6).setValue(record.getString("f18"));
                cos5++;
            }

            if (type.equals("73.")) {
                category1 = categoryGroupCos3.createCategory(cos3);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // Same reversed description/code mapping as the "75." branch.
                category1.createMeasurement(2).setValue(record.getString("f3"));
                category1.createMeasurement(3).setValue(record.getString("f2"));
                category1.createMeasurement(4).setValue(AppUtils.joinPaths(record.getString("f6")));
                category1.createMeasurement(5).setValue(record.getString("f11"));
                category1.createMeasurement(6).setValue(record.getString("f18"));
                cos3++;
            }

            if (type.equals("78.")) {
                category1 = categoryGroupCos8.createCategory(cos8);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // Same reversed description/code mapping as the "75." and "73." branches.
                category1.createMeasurement(2).setValue(record.getString("f3"));
                category1.createMeasurement(3).setValue(record.getString("f2"));
                category1.createMeasurement(4).setValue(AppUtils.joinPaths(record.getString("f6")));
                category1.createMeasurement(5).setValue(record.getString("f11"));
                category1.createMeasurement(6).setValue(record.getString("f18"));
                cos8++;
            }

            if (type.equals("79.")) {
                category1 = categoryGroupCos9.createCategory(cos9);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                // Only three cells per row. This type writes no date or attachment column.
                category1.createMeasurement(1).setValue(record.getString("f2"));
                category1.createMeasurement(2).setValue(record.getString("f3"));
                cos9++;
            }

            if (type.equals("70.")) {
                category1 = categoryGroupCos10.createCategory(cos10);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f2"));
                category1.createMeasurement(2).setValue(record.getString("f3"));
                // Attachments come last here, after f2 and f3, matching the four-title header.
                category1.createMeasurement(3).setValue(AppUtils.joinPaths(record.getString("f6")));
                cos10++;
            }

            if (type.equals("76.")) {
                category1 = categoryGroupCos11.createCategory(cos11);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // There is no empty check on the time here: when notEnglish is false, f7 goes to
                // formatTime12h whatever it holds, unlike the visit and "7." time cells.
                category1.createMeasurement(2).setValue(notEnglish ? record.getString("f7") : AppUtils.formatTime12h(record.getString("f7"), ctx)); //Time
                category1.createMeasurement(3).setValue(record.getString("f2"));
                category1.createMeasurement(4).setValue(record.getString("f3"));
                category1.createMeasurement(5).setValue(record.getString("f4"));
                category1.createMeasurement(6).setValue(record.getString("f11"));
                // The remarks column takes f5, so f5 is written after f11 even though its header
                // title comes last.
                category1.createMeasurement(7).setValue(record.getString("f5"));
                cos11++;
            }


            if (type.equals("66.")) {
                category1 = categoryGroupCos12.createCategory(cos12);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // Same unconditional time handling as the "76." branch, with no empty check.
                category1.createMeasurement(2).setValue(notEnglish ? record.getString("f7") : AppUtils.formatTime12h(record.getString("f7"), ctx)); //Time
                category1.createMeasurement(3).setValue(record.getString("f2"));
                // The unit column takes f4; f3 is skipped for this record type.
                category1.createMeasurement(4).setValue(record.getString("f4"));
                category1.createMeasurement(5).setValue(record.getString("f11"));
                category1.createMeasurement(6).setValue(record.getString("f5"));
                cos12++;
            }


            if (type.equals("77.")) {
                category1 = categoryGroupCos13.createCategory(cos13);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                category1.createMeasurement(1).setValue(record.getString("f9")); //date
                // Time is handled as in the "76." and "66." branches: raw when notEnglish is true,
                // otherwise formatted, with no empty check.
                category1.createMeasurement(2).setValue(notEnglish ? record.getString("f7") : AppUtils.formatTime12h(record.getString("f7"), ctx)); //Time
                category1.createMeasurement(3).setValue(record.getString("f4"));
                // Details join f2 and f3 with a single space, so "a" and "b" give "a b", and two
                // empty fields give one space.
                category1.createMeasurement(4).setValue(record.getString("f2") + " " + record.getString("f3"));
                category1.createMeasurement(5).setValue(record.getString("f5"));

                cos13++;
            }

            if (type.equals("60.")) {
                category1 = categoryGroupCos60.createCategory(cos60);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                // f2 is written before the date, matching the header where the date title is last.
                category1.createMeasurement(1).setValue(record.getString("f2"));
                category1.createMeasurement(2).setValue(record.getString("f9")); //date
                cos60++;
            }

            if (type.equals("61.")) {
                category1 = categoryGroupCos61.createCategory(cos61);
                category1.createMeasurement(0).setValue(record.getString("f10")); //patient id
                // Same order as the "60." branch: f2 first, then the date from f9.
                category1.createMeasurement(1).setValue(record.getString("f2"));
                category1.createMeasurement(2).setValue(record.getString("f9")); //date
                cos61++;
            }

        }


        // Reached only after every sheet is built. writeWorkbook's result is returned unchanged,
        // so "" means the write completed and null means write threw; a failure while closing the
        // stream does not change it.
        return writeWorkbook(ctx, mExporter, stream);
    }

}
