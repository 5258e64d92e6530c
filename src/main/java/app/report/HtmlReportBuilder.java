/*
 * Turns patient medical records held as JSON into self-contained HTML pages. renderSingleRecord
 * renders one "diag", "rad", "surg" or "note" record as a patient header plus a body section.
 * renderRecordList takes a JSON array of records of one type and appends a type-specific list or
 * table under the same header. Both paths first pass records through formatRecord, which maps raw
 * rows with generic keys such as f2 and f9 to named keys and returns already-named records as they
 * are. Every render shares two static fields: viewMode, which decides where visit dates appear,
 * and baseFontSize, which getTypeTitle raises on wide screens.
 */
package app.report;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.text.TextUtilsCompat;

import app.data.AgeCalculator;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.patient.PatientRepository;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds HTML representations of medical records.
 */
public abstract class HtmlReportBuilder {

    /**
     * Pixel size for body text; headings use it plus 2 and header titles use it plus 4. It starts
     * at 14, and getTypeTitle sets it to 24 when the smallest screen width is at least 600dp.
     * Nothing in this class lowers it again, so the larger size carries over to every later
     * render. The bp, spo2 and bg tables don't use it and stay at a fixed 11px.
     */
    private static int baseFontSize = 14;
    /**
     * Compared against "perDay" and "allDays". In "perDay" the header shows the visit date. In
     * "allDays" the bp, spo2 and bg tables instead add a visit date column to each row. Any other
     * value turns on neither.
     */
    static String viewMode = "perDay";

    // ---- Header ----

    private static String buildPatientHeader(Context context, JSONObject record, int recNo) throws JSONException {
        // Opens the HTML document and writes the header: the title with the record number, then a
        // table of patient name, visit date, age and patient number. The record must carry
        // "patientID" and "type", and the patient is loaded from the database on each call. The
        // returned markup leaves body and one div open for the caller to close.
        int dir = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
        // getLayoutDirectionFromLocale returns 1 for a right-to-left locale such as Arabic. In
        // that case the body gets dir='rtl' and the record number floats left instead of right.
        boolean isRTL = (dir == 1);
        String rtl = isRTL ? "dir='rtl'" : "";

        // "type" is required here, but formatRecord copies it only for rad, surg and diag. That is
        // why renderRecordList stores it on the record before calling this method.
        String patientID = record.getString("patientID");
        String type = record.getString("type");

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        PatientRepository patientRepo = new PatientRepository();
        JSONArray jsPatientOutObj = patientRepo.getPatient(patientID, dbHelper);
        // Only the first patient returned is used. An empty result makes getJSONObject(0) throw
        // JSONException.
        JSONObject jsobj = jsPatientOutObj.getJSONObject(0);
        String patientName = jsobj.getString("name");
        String patientNumber = jsobj.getString("number");
        jsobj.getString("id").replace(".", "");
        String ageUnit = jsobj.getString("ageUnit");
        String gender = jsobj.getString("gender");
        String ageStr = "";
        AppUtils appUtils = new AppUtils();

        String visitDate = "";
        // formatRecord gives familyHistory records no visitDate key, so the date stays empty
        // instead of making getString throw.
        if (!type.equals("familyHistory")) {
            visitDate = appUtils.formatDisplayDate(context, record.getString("visitDate"));
        }
        // rad and surg records supply their own title, and every other type gets a localized label
        // from getTypeTitle. That call can raise baseFontSize before the styles below read it, so
        // a 600dp-wide screen gets a 28px title instead of 18px. rad and surg skip the call, so
        // they get the larger size only if an earlier render already raised it.
        String title = type.equals("rad") ? record.getString("radTitle") :
                type.equals("surg") ? record.getString("surgTitle") :
                        getTypeTitle(context, type);

        // With no birth date, the stored age value and unit are shown. Otherwise the formatted
        // birth date is shown with the age computed from it in parentheses.
        if (jsobj.getString("birthDate").equals("")) {
            // getIdentifier looks for a string resource named exactly like the stored unit key and
            // returns 0 when none exists. getString(0) then throws Resources.NotFoundException,
            // which the catch below absorbs.
            int unitResId = context.getResources().getIdentifier(ageUnit, "string", context.getPackageName());
            // falls back to the raw unit key when no matching string resource exists
            String ageUnitStr = ageUnit;
            try {
                ageUnitStr = context.getString(unitResId);
            } catch (Resources.NotFoundException nfe) {
            }
            String ageValue = jsobj.getString("age");
            ageStr = context.getString(StringIds2.age) + ": " + ageValue + " " + ageUnitStr;
        } else {
            ageStr = context.getString(StringIds2.age) + ": " + appUtils.formatDisplayDate(context, jsobj.getString("birthDate")) + " (" +
                    AgeCalculator.calculateAge(jsobj.getString("birthDate"), context) + ")";
        }

        int genderResId = context.getResources().getIdentifier(gender, "string", context.getPackageName());
        String genderStr = "";
        try {
            genderStr = context.getString(genderResId);
        } catch (Resources.NotFoundException nfe) {
        }

        String html = "<html><head></head><body " + rtl;
        html += " style='background-color: #FFFFFF;margin-top:20px'>";
        // The title is escaped; the record number is an int and needs no escaping.
        html += "<div style='color:#336699;font-size:" + (baseFontSize + 4) + "px;font-weight:bold'><span>" + escapeHtml(title) + "</span>";

        String alignSide = isRTL ? "left" : "right";
        html += "<span style='float:" + alignSide + "' >" + recNo + "</span>";
        html += "</div>";


        // This div is not closed here; for single records, the second closing div that
        // buildDetailSection appends closes it.
        html += "<div style='margin-top:10px'>";

        html += "<table width='90%' border='0' style='font-size:" + baseFontSize + "px;" + "'>";

        html += "<tr><td>" + context.getString(StringIds2.patientName) + ": " + escapeHtml(patientName)

                + "</td>";
        // The visit date cell appears only in "perDay" mode and never for vaccine or allergy
        // lists, whose rows carry their own dates. A header row can therefore hold one cell or
        // two.
        if (!type.equals("vaccine") && !type.equals("allergy") && viewMode.equals("perDay"))
            html += "<td>" + context.getString(StringIds2.visitDate) + ": " + escapeHtml(visitDate)
                    + "" + "</td>";
        html += "</tr>";
        html += "<tr><td>" + escapeHtml(ageStr) + "</td>";
        // The patient number cell is left out when the stored number is empty.
        if (!patientNumber.isEmpty())
            html += "<td>" + context.getString(StringIds2.patientNumber).trim() + ": "
                    + escapeHtml(patientNumber)
                    + "" + "</td>";
        html += "</tr>";
        html += "</table><hr style='margin-bottom:30px;border:0; height: 1px; background: #333; background-image: linear-gradient(to right, #ccc, #333, #ccc);'>";

        return html;
    }

    // ---- Drug list ----

    private static String buildDrugList(Context context, JSONArray jsData) throws JSONException {
        // Writes each drug as an "R/ name - dose" line in array order. The note below all lines
        // comes from the first record only, so records with notes "a" and "b" show just "a". An
        // empty array writes no lines and an empty note div.
        String html = "<div>";

        String key = "";
        String note = "";
        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            // Each element goes through formatRecord, so the array may mix raw rows and records
            // that already have drugName.
            JSONObject unitData = formatRecord(unitJson, "drug");

            if (idx == 0) {
                note = unitData.getString("note");
                if (unitData.has("placeName")) {
                    key = context.getString(StringIds2.place);
                    String val = unitData.getString("placeName");
                }
            }

            html += "<div style='font-size:" + baseFontSize + "px;margin-top:10px'>";
            html += "<span style='font-size:" + (baseFontSize + 2) + "px;font-weight:bold'>R/ </span>";
            html += escapeHtml(unitData.getString("drugName")) + " - " + escapeHtml(unitData.getString("drugDose"));
            html += "</div>";
        }

        // Escaping runs before newlines become <br>, so the note text can't add markup while the
        // inserted line breaks stay real tags. Swapping the order would print "&lt;br&gt;"
        // instead.
        html += "<div style='font-size:" + baseFontSize + "px; margin-top:20px'>" + escapeHtml(note).replace("\n", "<br>") + "</div>";
        html += "</div>";
        return html;
    }

    // ---- Lab table ----

    private static String buildLabTable(Context context, JSONArray jsData, String type) throws JSONException {
        // Builds a bordered table of test name, result and normal range with one row per record,
        // followed by the first record's note as in buildDrugList.
        String html = "<div>";
        html += "<table width='100%' border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:" + (baseFontSize + 2) + "px;font-weight:bold'>" + context.getString(StringIds2.testName) + "</td>";
        html += "<td style='font-size:" + (baseFontSize + 2) + "px;font-weight:bold'>" + context.getString(StringIds2.result) + "</td>";
        html += "<td style='font-size:" + (baseFontSize + 2) + "px;font-weight:bold'>" + context.getString(StringIds2.normalRange) + "</td>";
        html += "</tr>";

        String key = "";
        String note = "";
        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            // renderRecordList calls this method only when type is "lab".
            JSONObject unitData = formatRecord(unitJson, type);

            if (idx == 0) {
                note = unitData.getString("note");
                key = context.getString(StringIds2.place);
                String val = unitData.getString("placeName");
            }

            html += "<tr>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("testName")) + "</td>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("testValue")) + "</td>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("testNormal")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";

        html += "<div style='font-size:" + baseFontSize + "px; margin-top:20px'>" + escapeHtml(note).replace("\n", "<br>") + "</div>";
        html += "</div>";
        return html;
    }

    // ---- Blood pressure table ----

    private static String buildBloodPressureTable(Context context, JSONArray jsData) throws JSONException {
        // Builds a bordered table with one row per reading: systolic, diastolic, pulse, an
        // optional visit date, time and note. Header cells are padded with non-breaking spaces to
        // widen the columns.
        String html = "<div >";
        html += "<table  border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.systolic) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.diastolic) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.pulse) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        // The header cell and the row cell below test the same viewMode, so the date column
        // appears in both or in neither.
        if (viewMode.equals("allDays")) html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.visitDate) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.time) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.note) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "bp");

            // In an English locale the stored time is reformatted by AppUtils.formatTime12h; in
            // other locales dTime is shown as stored.
            String timeVal = unitData.getString("dTime");
            if (!AppUtils.isNotEnglishLocale()) {
                timeVal = AppUtils.formatTime12h(unitData.getString("dTime"), context);
            }
            html += "<tr>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("syst")) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("diast")) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("pulse")) + "</td>";
            if (viewMode.equals("allDays")) html += "<td style='font-size:11px;'>" + escapeHtml(new AppUtils().formatDisplayDate(context, unitData.getString("visitDate"))) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(timeVal) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("note")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- SpO2 table ----

    private static String buildSpo2Table(Context context, JSONArray jsData) throws JSONException {
        // Uses the same layout as the bp table, with one spo2 value in place of systolic and
        // diastolic. The date column again depends on viewMode "allDays" in both header and rows.
        String html = "<div >";
        html += "<table  border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.result) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.pulse) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        if (viewMode.equals("allDays")) html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.visitDate) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.time) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.note) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "spo2");

            String timeVal = unitData.getString("dTime");
            if (!AppUtils.isNotEnglishLocale()) {
                timeVal = AppUtils.formatTime12h(unitData.getString("dTime"), context);
            }
            html += "<tr>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("spo2")) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("pulse")) + "</td>";
            if (viewMode.equals("allDays")) html += "<td style='font-size:11px;'>" + escapeHtml(new AppUtils().formatDisplayDate(context, unitData.getString("visitDate"))) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(timeVal) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("note")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- Blood glucose table ----

    private static String buildBloodGlucoseTable(Context context, JSONArray jsData) throws JSONException {
        // Builds one row per reading: measurement type, result with unit, optional visit date,
        // time and note. Times are handled as in the bp table.
        String html = "<div>";
        html += "<table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.measurementType) + "</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.result) + "</td>";
        if (viewMode.equals("allDays")) html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.visitDate) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.time) + "</td>";
        html += "<td style='font-size:11px;font-weight:bold'>" + context.getString(StringIds2.note) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "bg");
            String timeVal = unitData.getString("dTime");
            if (!AppUtils.isNotEnglishLocale()) {
                timeVal = AppUtils.formatTime12h(unitData.getString("dTime"), context);
            }

            html += "<tr>";
            // The measurement column shows what AppUtils.getMeasurementLabel returns for the
            // stored mtype, escaped.
            html += "<td style='font-size:11px;'>" + escapeHtml(AppUtils.getMeasurementLabel(context, unitData.getString("mtype"),false)) + "</td>";
            // Result and unit are escaped separately and joined by a space, so "110" and "mg/dL"
            // give "110 mg/dL".
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("result")) + " " + escapeHtml(unitData.getString("unit")) + "</td>";
            if (viewMode.equals("allDays")) html += "<td style='font-size:11px;'>" + escapeHtml(new AppUtils().formatDisplayDate(context, unitData.getString("visitDate"))) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(timeVal) + "</td>";
            html += "<td style='font-size:11px;'>" + escapeHtml(unitData.getString("note")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- Vaccine table ----

    private static String buildVaccineTable(Context context, JSONArray jsData) throws JSONException {
        // Builds a two-column table of vaccine name and formatted visit date. The date is shown on
        // every row regardless of viewMode, and buildPatientHeader omits its own visit date for
        // this type.
        AppUtils appUtils = new AppUtils();
        String html = "<div>";
        html += "<table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.vaccine) + "</td>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.visitDate) + "</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "vaccine");
            html += "<tr>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("vaccine")) + "</td>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + appUtils.formatDisplayDate(context, unitData.getString("visitDate")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- Family History table ----

    private static String buildFamilyHistoryTable(Context context, JSONArray jsData) throws JSONException {
        // Builds a two-column table of family member and description with no dates, one row per
        // element.
        String html = "<div>";
        html += "<table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.familyMember) + "</td>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.description) + "</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "familyHistory");
            html += "<tr>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("familyMember")) + "</td>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("description")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- Allergy table ----

    private static String buildAllergyTable(Context context, JSONArray jsData) throws JSONException {
        // Uses the same shape as the vaccine table, with the allergy name taken from f2 and the
        // date shown on every row.
        AppUtils appUtils = new AppUtils();
        String html = "<div>";
        html += "<table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>";
        html += "<tr>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.allergy) + "</td>";
        html += "<td style='font-size:" + baseFontSize + "px;font-weight:bold'>" + context.getString(StringIds2.visitDate) + "</td>";
        html += "</tr>";

        for (int idx = 0; idx < jsData.length(); idx++) {
            JSONObject unitJson = jsData.getJSONObject(idx);
            JSONObject unitData = formatRecord(unitJson, "allergy");
            html += "<tr>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + escapeHtml(unitData.getString("allergy")) + "</td>";
            html += "<td style='font-size:" + baseFontSize + "px;'>" + appUtils.formatDisplayDate(context, unitData.getString("visitDate")) + "</td>";
            html += "</tr>";
        }
        html += "<table>";
        html += "</div>";
        return html;
    }

    // ---- Record formatters ----

    public static JSONObject formatRecord(JSONObject jsData, String sc) throws JSONException {
        // Normalizes one record of type sc into named keys. Raw rows use item_id plus numbered
        // keys (f2 up to f18) whose meaning depends on sc. For every type except familyHistory, a
        // record that already has a key only the formatted form carries is returned unchanged, so
        // a second call leaves a formatted record as it is. "note" records are always returned as
        // is, an unknown sc gives an empty object, and any missing raw key makes getString throw
        // JSONException.
        if (sc.equals("note")) return jsData;

        // The mapped record is a new object holding only the keys listed for its type; all other
        // input keys are dropped.
        JSONObject jsObj = new JSONObject();

        if (sc.equals("vaccine")) {
            // Having visitDate marks an already formatted vaccine record, because raw rows carry
            // the date under f9.
            if (jsData.has("visitDate")) return jsData;
            jsObj.put("recID", jsData.getString("item_id"));
            jsObj.put("vaccine", jsData.getString("f2"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
        }

        // There is no pass-through check here, and named keys are read directly. The input must
        // already have familyMember, description and patientID, and the result keeps only these
        // three.
        if (sc.equals("familyHistory")) {
            jsObj.put("familyMember", jsData.getString("familyMember"));
            jsObj.put("description", jsData.getString("description"));
            jsObj.put("patientID", jsData.getString("patientID"));
        }

        if (sc.equals("allergy")) {
            if (jsData.has("visitDate")) return jsData;
            jsObj.put("recID", jsData.getString("item_id"));
            jsObj.put("allergy", jsData.getString("f2"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
        }

        if (sc.equals("bg")) {
            // A raw row such as item_id "7", f2 "110", f3 "mg/dL" becomes recID "7", result "110",
            // unit "mg/dL", and so on. The row must also have f4 to f7, f9 and f10, or getString
            // throws.
            if (jsData.has("unit")) return jsData;
            jsObj.put("recID", jsData.getString("item_id"));
            jsObj.put("result", jsData.getString("f2"));
            jsObj.put("unit", jsData.getString("f3"));
            jsObj.put("mtype", jsData.getString("f4"));
            jsObj.put("note", jsData.getString("f5"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("dTime", jsData.getString("f7"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
        }

        if (sc.equals("bp")) {
            if (jsData.has("syst")) return jsData;
            jsObj.put("recID", jsData.getString("item_id"));
            jsObj.put("syst", jsData.getString("f2"));
            jsObj.put("diast", jsData.getString("f3"));
            jsObj.put("pulse", jsData.getString("f4"));
            jsObj.put("note", jsData.getString("f5"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("dTime", jsData.getString("f7"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
        }

        if (sc.equals("spo2")) {
            if (jsData.has("spo2")) return jsData;
            jsObj.put("recID", jsData.getString("item_id"));
            jsObj.put("spo2", jsData.getString("f2"));
            // spo2 never reads f3; pulse comes from f4, as in bp.
            jsObj.put("pulse", jsData.getString("f4"));
            jsObj.put("note", jsData.getString("f5"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("dTime", jsData.getString("f7"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
        }

        // rad and surg keep "type" from the raw row, because buildPatientHeader and
        // buildDetailSection read it.
        if (sc.equals("rad")) {
            if (jsData.has("radRep")) return jsData;
            jsObj.put("radID", jsData.getString("item_id"));
            jsObj.put("radRep", jsData.getString("f2"));
            jsObj.put("radTitle", jsData.getString("f3"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
            jsObj.put("placeName", jsData.getString("f18"));
            jsObj.put("type", jsData.getString("type"));
        }

        if (sc.equals("surg")) {
            if (jsData.has("surgRep")) return jsData;
            System.out.println("fay : in Format Report after:");
            jsObj.put("surgID", jsData.getString("item_id"));
            jsObj.put("surgRep", jsData.getString("f2"));
            jsObj.put("surgTitle", jsData.getString("f3"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
            jsObj.put("placeName", jsData.getString("f18"));
            jsObj.put("type", jsData.getString("type"));
        }

        if (sc.equals("diag")) {
            // Besides numbered keys, a raw diag row must already carry symCol, vacCol, allCol,
            // diaCol, type, and each vital sign with its unit.
            if (jsData.has("examRep")) return jsData;
            jsObj.put("examID", jsData.getString("item_id"));
            jsObj.put("examRep", jsData.getString("f2"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
            jsObj.put("doctorID", jsData.getString("f11"));
            // The place goes to placeId rather than placeName, so buildDetailSection's placeName
            // check does not match mapped diag records.
            jsObj.put("placeId", jsData.getString("f18"));
            jsObj.put("symCol", jsData.getString("symCol"));
            jsObj.put("vacCol", jsData.getString("vacCol"));
            jsObj.put("allCol", jsData.getString("allCol"));
            jsObj.put("diaCol", jsData.getString("diaCol"));
            jsObj.put("type", jsData.getString("type"));
            jsObj.put("temp", jsData.getString("temp"));
            jsObj.put("tempUnit", jsData.getString("tempUnit"));
            jsObj.put("weight", jsData.getString("weight"));
            jsObj.put("weightUnit", jsData.getString("weightUnit"));
            jsObj.put("height", jsData.getString("height"));
            jsObj.put("heightUnit", jsData.getString("heightUnit"));
        }

        if (sc.equals("lab")) {
            if (jsData.has("testName")) return jsData;
            jsObj.put("testId", jsData.getString("item_id"));
            jsObj.put("testName", jsData.getString("f2"));
            jsObj.put("testValue", jsData.getString("f3"));
            jsObj.put("testNormal", jsData.getString("f4"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
            // lab takes its note from f12, while drug takes its note from f13.
            jsObj.put("note", jsData.getString("f12"));
            jsObj.put("placeName", jsData.getString("f18"));
        }

        if (sc.equals("drug")) {
            if (jsData.has("drugName")) return jsData;
            jsObj.put("drugID", jsData.getString("item_id"));
            jsObj.put("drugName", jsData.getString("f2"));
            jsObj.put("drugDose", jsData.getString("f3"));
            jsObj.put("imgUrl", jsData.getString("f6"));
            jsObj.put("visitDate", jsData.getString("f9"));
            jsObj.put("patientID", jsData.getString("f10"));
            jsObj.put("note", jsData.getString("f13"));
            jsObj.put("placeName", jsData.getString("f18"));
        }
        // For an sc matching no branch above, this is still the empty object.
        return jsObj;
    }

    // ---- Type title ----

    private static String getTypeTitle(Context context, String type) {
        // The check runs on every call but only ever raises the size; a narrower screen keeps
        // whatever value is already set.
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600)
            baseFontSize = 24;
        if (type.equals("diag")) {
            return context.getString(StringIds2.examination);
        } else if (type.equals("lab")) {
            return context.getString(StringIds2.labTests);
        } else if (type.equals("drug")) {
            return context.getString(StringIds2.drugs);
        } else if (type.equals("bp")) {
            return context.getString(StringIds2.bloodPressure);
        } else if (type.equals("spo2")) {
            return context.getString(StringIds2.oxygenSaturation);
        } else if (type.equals("bg")) {
            return context.getString(StringIds2.bloodGlucose);
        } else if (type.equals("vaccine")) {
            return context.getString(StringIds2.vaccines);
        } else if (type.equals("familyHistory")) {
            return context.getString(StringIds2.familyHistory);
        } else if (type.equals("allergy")) {
            return context.getString(StringIds2.allergies);
        } else if (type.equals("note")) {
            return context.getString(StringIds2.note);
        }
        // Types not listed, including rad and surg, get an empty title, but buildPatientHeader
        // never passes rad or surg here.
        return "";
    }

    // ---- Detail section (diagnosis/rad/surg/note items) ----

    private static String buildDetailSection(Context context, JSONObject jsObj) throws JSONException {
        // Builds the body for a single diag, rad, surg or note record and closes the open divs.
        // Any other type gets an empty body. jsObj must carry "type", or getString throws.
        String key = "";
        String val = "";
        if (jsObj.has("placeName")) {
            key = context.getString(StringIds2.place);
            val = jsObj.getString("placeName");
        }

        String type = jsObj.getString("type");
        String rad = "";

        // note records keep their body under radRep and their heading under radTitle, the same
        // keys rad records use.
        if (type.equals("rad")) rad = jsObj.getString("radRep");
        else if (type.equals("surg")) rad = jsObj.getString("surgRep");
        else if (type.equals("note")) rad = jsObj.getString("radRep");
        else if (type.equals("diag")) rad = jsObj.getString("examRep");

        if (jsObj.getString("type").equals("diag")) {
            // Each vital sign is the value, a space and the unit, so it counts as present unless
            // both are blank. Empty temp and tempUnit give " ", which trims to empty and is
            // skipped, while "37" and "C" give "37 C".
            String temp = jsObj.getString("temp") + " " + jsObj.getString("tempUnit");
            String weight = jsObj.getString("weight") + " " + jsObj.getString("weightUnit");
            String height = jsObj.getString("height") + " " + jsObj.getString("heightUnit");

            String vitalSigns = "";
            if (!temp.trim().isEmpty()) vitalSigns = context.getString(StringIds2.temperature) + ": " + temp;
            // Entries are joined with "~!~", the delimiter buildItemList splits on, and a
            // separator is added only when text already comes before it. Temperature and weight
            // together give "<temperature label>: 37 C~!~<weight label>: 70 kg", which renders as
            // two list items.
            if (!weight.trim().isEmpty()) vitalSigns += (vitalSigns.isEmpty() ? context.getString(StringIds2.weight) + ": " + weight : "~!~" + context.getString(StringIds2.weight) + ": " + weight);
            if (!height.trim().isEmpty()) vitalSigns += (vitalSigns.isEmpty() ? context.getString(StringIds2.height) + ": " + height : "~!~" + context.getString(StringIds2.height) + ": " + height);

            String htmlVT = "";
            if (!vitalSigns.isEmpty())
                htmlVT = buildItemList(vitalSigns, context.getString(StringIds2.vitalSigns));

            // symCol and diaCol are read as "~!~"-delimited lists too. buildItemList returns ""
            // for empty text, so a blank section adds no heading.
            String sym = jsObj.getString("symCol");
            String dia = jsObj.getString("diaCol");
            htmlVT += buildItemList(sym, context.getString(StringIds2.symptoms));
            htmlVT += buildItemList(dia, context.getString(StringIds2.diagnosis));

            rad = htmlVT + "<div style='font-size:" + baseFontSize + "px;'>"
                    + escapeHtml(rad).replace("\n", "<br>") + "</div></div>";
        } else {
            // Only note records get a bold heading from radTitle, because the header title of rad
            // and surg records already comes from radTitle or surgTitle.
            rad = (type.equals("note") ? "<div style='font-size:" + (baseFontSize + 2) + "px; font-weight:bold'>" + escapeHtml(jsObj.getString("radTitle")) + "</div><br>" : "")
                    + "<div style='font-size:" + baseFontSize + "px;'>"
                    + escapeHtml(rad).replace("\n", "<br>") + "</div></div>";
        }
        return rad;
    }

    /**
     * Writes a titled bullet list from "~!~"-separated text, escaping each item but not the
     * resource title. Empty segments are skipped, so "a~!~~!~b" gives two items, and empty text
     * returns "".
     */
    private static String buildItemList(String txt, String title) {
        String html = "";
        if (!txt.isEmpty()) {
            html += "<div style='font-size:" + baseFontSize + "px;'>" + title;
            html += "<ul>";
            String[] allergyList = txt.split("~!~");
            for (int idx = 0; idx < allergyList.length; idx++) {
                if (!allergyList[idx].isEmpty()) {
                    html += "<li>" + escapeHtml(allergyList[idx]) + "</li>";
                }
            }
            html += "</ul></div>";
        }
        return html;
    }

    private static String escapeHtml(String text) {
        // Null becomes "" so optional fields render blank; otherwise TextUtils.htmlEncode replaces
        // characters such as <, > and & with entities.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    // ---- Public rendering methods ----

    /** Renders a complete HTML document for a single medical record. */
    public static String renderSingleRecord(Context context, String record, int recNo) throws JSONException {
        // Parses the record text and normalizes it by its own "type". A JSONException here is
        // printed, not thrown. If parsing failed, jsObj stays null; if formatRecord failed, jsObj
        // keeps the parsed but unformatted object.
        JSONObject jsObj = null;
        try {
            jsObj = new JSONObject(record);
            jsObj = formatRecord(jsObj, jsObj.getString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The header is built in "perDay" mode so a single record shows its visit date unless its
        // type is vaccine or allergy. The finally block restores the list mode even if the header
        // throws, so later list renders keep their setting.
        String savedViewMode = viewMode;
        viewMode = "perDay";
        String html;
        try {
            html = buildPatientHeader(context, jsObj, recNo);
        } finally {
            viewMode = savedViewMode;
        }
        // Only the header reads viewMode. The detail section then adds the body and closes the
        // divs left open.
        html += buildDetailSection(context, jsObj);
        html += "</body></html>";
        return html;
    }

    /** Renders a complete HTML document for a list of records of the same type. */
    public static String renderRecordList(Context context, String data, String sc, int scNo, String viewMode) throws JSONException {
        // This is static shared state. It stays in force for later list renders until another
        // list render changes it. renderSingleRecord always builds its header in "perDay" mode.
        HtmlReportBuilder.viewMode = viewMode;
        System.out.println(data);
        // data must be the text of a JSON array. Wrapping it as an object under "jsArData" lets
        // JSONObject parse it and getJSONArray pull the array back out, so text holding two
        // records becomes a two-element array.
        data = "{\"jsArData\":" + data + "}";
        JSONObject jsonObject = new JSONObject(data);
        System.out.println(jsonObject);
        JSONArray jsData = jsonObject.getJSONArray("jsArData");

        // The first record supplies patientID for the header, so every record in the list appears
        // under that patient. An empty array makes getJSONObject(0) throw JSONException.
        JSONObject jsObj = jsData.getJSONObject(0);
        jsObj = formatRecord(jsObj, sc);
        // Most formatted records lack "type", which buildPatientHeader reads, so sc is stored on
        // the first record. When formatRecord returned the input unchanged, this also writes into
        // that element of jsData.
        jsObj.put("type", sc);
        String html = buildPatientHeader(context, jsObj, scNo);

        // At most one branch below matches. sc values without a builder here, such as rad, surg,
        // diag or note, produce the header alone before the closing tags.
        if (sc.equals("drug")) html += buildDrugList(context, jsData);
        if (sc.equals("lab")) html += buildLabTable(context, jsData, sc);
        if (sc.equals("bp")) html += buildBloodPressureTable(context, jsData);
        if (sc.equals("spo2")) html += buildSpo2Table(context, jsData);
        if (sc.equals("bg")) html += buildBloodGlucoseTable(context, jsData);
        if (sc.equals("vaccine")) html += buildVaccineTable(context, jsData);
        if (sc.equals("familyHistory")) {
            System.out.println("fay : in type familyH");
            html += buildFamilyHistoryTable(context, jsData);
        }
        if (sc.equals("allergy")) html += buildAllergyTable(context, jsData);

        html += "</body></html>";
        return html;
    }
}
