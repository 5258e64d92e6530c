/*
 * Turns patient-record JSON into HTML report pages built by string concatenation. renderReport
 * wraps a JSON array, normalizes its first record to pick the patient and type, then writes a
 * header (the place-aware drug header when place settings exist, otherwise the generic visit
 * header) followed by one per-type table. formatRecordHtml renders a single record as a header
 * plus a free-text or examination body. normalizeRecord maps raw rows with positional keys to the
 * named keys that every builder reads. Two static fields are shared by all builders: dayMode,
 * which callers set before building and which decides where visit dates appear, and fontSize,
 * which getTypeLabel may raise partway through a render.
 */
package report;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import androidx.core.text.TextUtilsCompat;

import app.data.AgeCalculator;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.exam.VisitDao;
import app.patient.PatientRepository;
import landerel.PlaceItem;
import landerel.PlaceStore;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used through its static methods; the
 * static fields below are shared by every render in the process.
 */
public abstract class HtmlReportBuilder {

    /**
     * Base text size in pixels: titles use fontSize+4 and lab headings and drug names use
     * fontSize+2, so the default gives 24 and 22. getTypeLabel sets it to 24 on wide screens, and
     * nothing in this class sets it back to 20.
     */
    private static int fontSize = 20;
    /**
     * "perDay" puts the visit date once in the header, and "allDays" adds a visit-date column to
     * the bp, bg and spo2 tables. Any other value shows the date in neither place. renderReport
     * copies it from its argument, and formatRecordHtml forces "perDay".
     */
    static String dayMode = "perDay";
    //region === Header ===
    private static String buildVisitHeader(Context context, JSONObject record, int ID)
            throws JSONException {

        // Direction comes from the default locale, not from the context's configuration. In RTL
        // the body gets dir='rtl' and the record ID floats left instead of right.
        boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        String rtlAttr = isRtl ? "dir='rtl'" : "";

        String patientId = record.getString("patientID");
        String type = record.getString("type");

        // Takes element 0 of the repository result; if the patient id matches no row,
        // getJSONObject(0) throws JSONException and the whole render fails.
        DatabaseHelper dbh = new DatabaseHelper(context);
        PatientRepository dao = new PatientRepository();
        JSONObject patient = dao.getPatient(patientId, dbh).getJSONObject(0);

        // Name and number are escaped because they go straight into HTML; the record type label
        // below comes from resources and is not escaped.
        String patientNameField = escapeHtml(patient.getString("name"));
        String patientIdField = patient.getString("id").replace(".", "");
        String patientNumberField = escapeHtml(patient.getString("number"));

        String ageUnit = patient.getString("ageUnit");
        String gender = patient.getString("gender");
        AppUtils appUtils = new  AppUtils();

        // normalizeRecord builds familyHistory records without a visitDate key, so reading it
        // would throw; the date is left empty for that type.
        String visitDateVal="";
        if(!type.equals("familyHistory"))
            visitDateVal = appUtils.formatDisplayDate(context,record.getString("visitDate"));

        // Radiology and surgery headers use the record's own escaped title. Every other type gets
        // its translated label through getTypeLabel, which can also raise fontSize before the
        // header markup below reads it, so for rad and surg that size change does not happen in
        // this call.
        String typeVal="";
        if(type.equals("rad")) {
            typeVal = escapeHtml(record.getString("radTitle"));
        }else if(type.equals("surg")) {
            typeVal = escapeHtml(record.getString("surgTitle"));
        }else {
            typeVal =getTypeLabel(context, type);
        }

        // === Format age or birthdate ===
        String ageOrBirth;
        // With no birth date, the stored age is shown with a unit. ageUnit holds a string-resource
        // name, so "years" with a matching resource prints its translation. An unknown name makes
        // getIdentifier return 0, getString then throws NotFoundException, and the raw stored text
        // stays.
        if (patient.getString("birthDate").equals("")) {
            String age = patient.getString("age");
            int resId = context.getResources().getIdentifier(ageUnit, "string", context.getPackageName());
            try {
                ageUnit = context.getString(resId);
            } catch (Resources.NotFoundException ignored) {}
            ageOrBirth = context.getString(StringIds2.age) + ": " + age + " " + ageUnit;
        } else {
            // With a birth date, shows the formatted date plus the age computed from it in
            // parentheses.
            ageOrBirth = context.getString(StringIds2.birth_date) + ": " +
                    appUtils.formatDisplayDate(context, patient.getString("birthDate")) +
                    " (" + AgeCalculator.ageText(patient.getString("birthDate"), context) + ")";
        }

        // Gender is translated the same way as the age unit, and it falls back to the stored value
        // when no resource has that name.
        int genderId = context.getResources().getIdentifier(gender, "string", context.getPackageName());
        try {     gender = context.getString(genderId); } catch (Resources.NotFoundException ignored) {}

        // Opens the document and the body, which stay open; the caller appends the body content
        // and the closing tags. The title row holds the type label and the numeric ID at
        // fontSize+4 pixels.
        String html = "<html><head></head><body " + rtlAttr +
                " style='background-color: #FFFFFF;margin-top:20px'>" +
                "<div style='color:#336699;font-size:" + (fontSize+4) + "px;font-weight:bold'><span>" + typeVal + "</span><span style='float:" + (isRtl ? "left" : "right") + "' >" + ID + "</span></div>";

        // Table Header
        html += "<div style='margin-top:10px'><table width='95%' border='0' style='font-size:" + fontSize + "px;'>" +
                "<tr><td>" + context.getString(StringIds2.patient_name) + ": " + patientNameField + "</td>";

        // Vaccine and allergy tables show a date on every row, so their header skips the visit
        // date. It also appears only in "perDay" mode; colspan 2 lets it span the gender and
        // number columns of the row below.
        if(!(type.equals("vaccine") || type.equals("allergy"))) {
            if (dayMode.equals("perDay")) {
                html += "<td colspan='2'>" + context.getString(StringIds2.visit_date) + ": " + visitDateVal + "</td>";
             
            }
        }
        html += "</tr>";

        // ageOrBirth is escaped as a whole, including its translated label, because it is built
        // from stored text.
        html += "<tr><td>" + escapeHtml(ageOrBirth) + "</td>" +
                "<td>" + context.getString(StringIds2.gender).trim() + ": " + escapeHtml(gender) + "</td>";
        // The patient-number cell is added only when a number is stored, so this row has two or
        // three cells.
        if(!patientNumberField.isEmpty())
            html += "<td>" + context.getString(StringIds2.patient_number).trim() + ": " + patientNumberField + "</td>";
        html += "</tr>";

        // Closes the patient table and draws a gradient rule that separates the header from the
        // per-type content.
        html += "</table><hr style='margin-bottom:30px;border:0; " +
                "height: 1px; background: #333; background-image: linear-gradient(to right, #ccc, #333, #ccc);'>";

        return html;
    }
    //endregion

    //region === Vaccine ===
    private static String buildVaccineTable(Context context, JSONArray records) throws JSONException {

        String html="";

        AppUtils appUtils = new  AppUtils();

        // Two-column table of vaccine name and visit date with a bold heading row; each row is
        // appended as the records are read.
        html =  "<div><table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>"+
                "<tr><td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.vaccine)+"</td>"+
                "<td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.visit_date)+"</td></tr>";

        for (int i = 0; i < records.length(); i++) {

            // Rows that already carry visitDate are used as they are; raw rows are remapped from
            // positional keys first.
            JSONObject realVal = normalizeRecord(records.getJSONObject(i), "vaccine");

            String vaccine=escapeHtml(realVal.getString("vaccine"));
            // The formatted date is inserted without escaping, while the vaccine name is escaped.
            String visitDate=appUtils.formatDisplayDate(context,realVal.getString("visitDate"));

            html+= "<tr><td style='font-size:"+fontSize+"px;'>"+vaccine+"</td>"+
                   "<td style='font-size:"+fontSize+"px;'>"+visitDate+"</td></tr>";
        }
        html+="<table></div>";
        return html;
    }
    //endregion

    //region === Family History ===
    private static String buildFamilyHistoryTable(Context context, JSONArray records) throws JSONException {

        String html="";

        // Two-column table of family member and description; no date column exists because these
        // records carry no date.
        html =  "<div><table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>"+
                "<tr><td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.family_member)+"</td>"+
                "<td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.description)+"</td></tr>";

        for (int i = 0; i < records.length(); i++) {

            // normalizeRecord always copies familyMember, description and patientID for this type,
            // so a row missing any of them throws JSONException.
            JSONObject realVal = normalizeRecord(records.getJSONObject(i), "familyHistory");

            String member=escapeHtml(realVal.getString("familyMember"));
            String description=escapeHtml(realVal.getString("description"));

            html+= "<tr><td style='font-size:"+fontSize+"px;'>"+member+"</td>"+
                    "<td style='font-size:"+fontSize+"px;'>"+description+"</td></tr>";
        }
        html+="<table></div>";
        return html;
    }
    //endregion

    //region === Allergy ===
     private static String buildAllergyTable(Context context, JSONArray records) throws JSONException {

        String html="";

        AppUtils appUtils = new  AppUtils();

        // Same layout as the vaccine table, with the allergy name in place of the vaccine.
        html =  "<div><table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>"+
                "<tr><td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.allergy)+"</td>"+
                "<td style='font-size:"+fontSize+"px;font-weight:bold'>"+context.getString(StringIds2.visit_date)+"</td></tr>";

        for (int i = 0; i < records.length(); i++) {

            // Named rows pass through unchanged and raw rows are remapped; name and date are then
            // read from the named keys.
            JSONObject realVal = normalizeRecord(records.getJSONObject(i), "allergy");

            String allergy=escapeHtml(realVal.getString("allergy"));
            String visitDate=appUtils.formatDisplayDate(context,realVal.getString("visitDate"));

            html+= "<tr><td style='font-size:"+fontSize+"px;'>"+allergy+"</td>"+
                    "<td style='font-size:"+fontSize+"px;'>"+visitDate+"</td></tr>";
        }
        html+="<table></div>";
        return html;
    }
    //endregion

    //region === Blood Pressure ===
     private static String buildBloodPressureTable(Context context, JSONArray records)
            throws JSONException {

        // String form of the current fontSize, reused in every cell style of this table.
        String mediumFontSize= ""+fontSize;
        // Heading cells for systolic, diastolic and pulse, padded with non-breaking spaces so
        // short values do not squeeze the headings.
        String html = "<div ><table  border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>" +
                "<tr><td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.systolic) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.diastolic) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.pulse) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";

        // The extra date heading must match the date cell added per row further down, or the
        // columns would shift.
        if (dayMode.equals("allDays")) {
            html += "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                    context.getString(StringIds2.visit_date) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        }

        // Time and notes always close the heading row, after the optional date column.
        html += "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.time) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.notes) + "&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>";

        // === Loop through records ===
        for (int i = 0; i < records.length(); i++) {
            // Rows already holding "syst" are used unchanged; raw rows get their positional keys
            // renamed first.
            JSONObject item = normalizeRecord(records.getJSONObject(i), "bp");

            // The stored time is shown as it is unless the locale is English, in which case
            // formatTime12h rewrites it in 12-hour form.
            String dTime = item.getString("dTime");
            if(!AppUtils.isNotEnglishLocale()) {
                dTime = AppUtils.formatTime12h(item.getString("dTime"), context);
            }

            // Base columns
            html += "<tr><td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("syst")) + "</td>" +
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("diast")) + "</td>" +
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("pulse")) + "</td>";

            // Optional: show visit date
            if (dayMode.equals("allDays")) {
                // A date cell is added only in "allDays" mode, so this table can show readings
                // from several visits together.
                html += "<td style='font-size:" + mediumFontSize + ";'>" +
                        new  AppUtils().formatDisplayDate(context, item.getString("visitDate")) + "</td>";
            }

            // Time and note close each row and are escaped because they come from stored text.
            html +=
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(dTime) + "</td>" +
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("note")) + "</td>" +
                    "</tr>";
        }

        html += "<table></div>";
        return html;
    }
    //endregion

    //region === Blood Glucose ===
     private static String buildBloodGlucoseTable(Context context, JSONArray records)
            throws JSONException {

        // Heading row starts with measure type and value; the date, time and notes headings follow
        // in the same order as the row cells.
        String html = "<div><table width='100%' border='1'  cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>" +
                "<tr><td style='font-size:" + fontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.measure_type) + "</td>" +
                "<td style='font-size:" + fontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.value) + "</td>";

        // In "allDays" mode an extra visit-date column follows the value column.
        if (dayMode.equals("allDays")) {
            html += "<td style='font-size:" + fontSize + ";font-weight:bold'>" +
                    context.getString(StringIds2.visit_date) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        }

        html += "<td style='font-size:" + fontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.time) + "</td>" +
                "<td style='font-size:" + fontSize + ";font-weight:bold'>" +
                context.getString(StringIds2.notes) + "&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>";

        for (int i = 0; i < records.length(); i++) {
            // Rows already holding "unit" are used as they are; raw rows are remapped from
            // positional keys.
            JSONObject item = normalizeRecord(records.getJSONObject(i), "bg");

            // Same time rule as the blood-pressure table: the time is converted to 12-hour form
            // only under an English locale.
            String dTime = item.getString("dTime");
            if(!AppUtils.isNotEnglishLocale()) {
                dTime = AppUtils.formatTime12h(item.getString("dTime"), context);
            }

            // The measure type is shown through its translated label, and result and unit are
            // joined with a space, so "110" and "mg/dL" become "110 mg/dL".
            html += "<tr><td style='font-size:" + fontSize + ";'>" + escapeHtml(AppUtils.getTestTypeLabel(context,item.getString("mtype"),false)) + "</td>" +
                    "<td style='font-size:" + fontSize + ";'>" + escapeHtml(item.getString("result")+" "+item.getString("unit")) + "</td>";

            // The date cell is present only in "allDays" mode, matching the heading column added
            // above.
            if (dayMode.equals("allDays")) {
                html += "<td style='font-size:" + fontSize + ";'>" + new  AppUtils().formatDisplayDate(context, item.getString("visitDate")) + "</td>";
            }

            // Time and note cells are escaped and close the row.
            html += "<td style='font-size:" + fontSize + ";'>" + escapeHtml(dTime) + "</td>" +
                    "<td style='font-size:" + fontSize + ";'>" + escapeHtml(item.getString("note")) + "</td></tr>";
        }

        html += "<table></div>";
        return html;
    }
    //endregion

    //region === Drug ===
    private static String buildDrugTable(Context context, JSONArray records, PlaceItem pItem)
            throws JSONException {

        // Drugs are rendered as an ordered list rather than a table, with the shared note placed
        // under it.
        String html = "<div style='margin-top:30px'>";
        String note = "", placeName = "";
        html+="<ol >";
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = normalizeRecord(records.getJSONObject(i), "drug");

            // Only the first record's note is kept, and it is shown once under the list for the
            // whole prescription.
            if (i == 0) {
                note = item.getString("note");
                if (item.has("placeName")) {
                    placeName = context.getString(StringIds2.place);
                    placeName += item.getString("placeName");
                }
            }
            // Each item shows the drug name and, on the next line and indented, its dose; both are
            // escaped.
            html+="<li style='font-size:"+(fontSize+2)+"px;'><div style='font-size:"+fontSize+"px;margin-top:20px'>" +
                    "<span style='font-size:"+(fontSize+2)+"px;'>"+escapeHtml(item.getString("drugName")) + "<BR><span style='margin-left:30px'>" + escapeHtml(item.getString("drugDose"))+"</span></span></div></li>";
        }
        html+="</ol>";
        // Escaping runs before the newline replacement, so the inserted <br> tags stay markup
        // while the stored text is neutralized.
        html+="<div style='font-size:" + fontSize + "px; margin-top:20px'>" + escapeHtml(note).replace("\n", "<br>") + "</div>";
        html+="</div>";


        // A signature block is appended only when place settings exist and their signFlag is
        // false.
        if(pItem!=null) {
            if (!pItem.signFlag) {
                String finalPath = "";
                String style = "";

                if (!pItem.signPath.isEmpty()) {
                    finalPath = "file://" + pItem.signPath;
                    // Apply scaling in style only
                    if (!pItem.signMaxHeight.isEmpty()) {
                        style += "height:" + pItem.signMaxHeight + "px; ";
                    }
                    if (!pItem.signMaxWidth.isEmpty()) {
                        style += "width:" + pItem.signMaxWidth + "px; ";
                    }
                }

                // Signature text is escaped, keeps its line breaks as <br>, and is wrapped in a
                // sized div only when non-empty.
                String signTxt = escapeHtml(pItem.sign).replace("\n", "<br>");
                if (!signTxt.isEmpty()) {
                    signTxt = "<div style='font-size:" + fontSize + "px' >" + signTxt + "</div>";
                }

                String sigImg = "";
                if (!finalPath.isEmpty()) {
                    sigImg = "<div'>" +
                            "<img  style='" + style + "' src='" + finalPath + "' /></div>";
                }

                // A 40% empty cell pushes the signature into the centered second column, with the
                // image above the text.
                html += "<table style='width:100%; margin-top:40px;' border='0'>" +
                        "<tr><td width='40%'>" +
                        "<td align='center'>" + sigImg + "<br>" + signTxt + "</td></tr></table>";

            }
        }
        return html;
    }
    //endregion

    //region === Drug Header ===
    private static String buildDrugVisitHeader(Context context, JSONObject record, int ID,PlaceItem pItem)
            throws JSONException {

        // One helper instance serves both the patient lookup and the optional diagnosis query
        // further down.
        DatabaseHelper dbh = new DatabaseHelper(context);

        // Same locale-based direction test as the generic header, used for the body attribute and
        // the ID float.
        boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        String rtlAttr = isRtl ? "dir='rtl'" : "";

        String patientId = record.getString("patientID");
        String type = record.getString("type");
        // Load patient data
        PatientRepository dao = new PatientRepository();
        JSONObject patient = dao.getPatient(patientId, dbh).getJSONObject(0);

        String patientNameField = escapeHtml(patient.getString("name"));
        String patientIdField = patient.getString("id").replace(".", "");
        String ageUnit = patient.getString("ageUnit");
        String gender = patient.getString("gender");
        AppUtils appUtils = new  AppUtils();
        // The visit date is read without a type check, so every record passed here must carry a
        // visitDate key.
        String visitDateVal = appUtils.formatDisplayDate(context,record.getString("visitDate"));

        // Format age or birthdate
        String ageOrBirth;
        // Unlike the generic header, an empty age yields an empty cell, and a birth date is shown
        // without the computed age.
        if (patient.getString("birthDate").equals("")) {
            String age = patient.getString("age");
            int resId = context.getResources().getIdentifier(ageUnit, "string", context.getPackageName());
            try {
                ageUnit = context.getString(resId);
            } catch (Resources.NotFoundException ignored) {
            }
            if (!age.isEmpty())
                ageOrBirth = context.getString(StringIds2.age) + ": " + age + " " + ageUnit;
            else
                ageOrBirth = "";
        } else {
            ageOrBirth = context.getString(StringIds2.birth_date) + ": " +
                    appUtils.formatDisplayDate(context,patient.getString("birthDate"));
        }

        // Gender is translated from a resource of the same name and falls back to the stored text
        // when none exists.
        int genderId = context.getResources().getIdentifier(gender, "string", context.getPackageName());
        try {
            gender = context.getString(genderId);
        } catch (Resources.NotFoundException ignored) {
        }

        // The type label is fetched here, which may also raise fontSize before any markup below is
        // written.
        String appType = getTypeLabel(context, type);

        // Page margins default to "0" and are later written in inches.
        String marginTop="0",marginRight="0",marginBottom="0",marginLeft="0";
        // === Header Logos/Styles ===
        String header = "";
        // Without place settings, the header is the plain title row with the type label and ID,
        // the same as in the generic header.
        if(pItem==null) {
            header =  "<div style='color:#336699;font-size:" + (fontSize + 4) + "px;font-weight:bold'>" +
                    "<span>" + appType + "</span>" +
                    "<span style='float:" + (isRtl ? "left" : "right") + "' >" + ID + "</span></div>";
        }else {

            // An empty margin setting falls back to "0", so a configured "0.5" becomes
            // margin-top:0.5in while a blank one becomes 0in.
            marginTop = pItem.marginTop.isEmpty() ?"0": pItem.marginTop;
            marginRight = pItem.marginRight.isEmpty() ?"0": pItem.marginRight;
            marginBottom = pItem.marginBottom.isEmpty() ?"0":pItem.marginBottom;
            marginLeft =pItem.marginLeft.isEmpty()?"0": pItem.marginLeft;

            // When readyPaper is set, no logo or header text is drawn and only the margins apply.
            if(!pItem.readyPaper) {
                // With headFlag set, a single header image from savedLogoPath fills the top, with
                // its height and width in pixels when configured.
                if (pItem.headFlag) {
                    String finalPath = "file://" + pItem.savedLogoPath;
                    String style = "";
                    // Apply scaling in style only
                    if (!pItem.headerMaxHeight.isEmpty()) {
                        style += "height:" + pItem.headerMaxHeight + "px; ";
                    }
                    if (!pItem.headerMaxWidth.isEmpty()) {
                        style += "width:" + pItem.headerMaxWidth + "px; ";
                    }
                    style += "margin-top: 0px;";
                    header = "<div>" +
                            "<img align='center' style='" + style + "' src='" + finalPath + "'  />" +
                            "<hr style='margin-bottom:20px;border:0; height: 1px; " +
                            "background: #333; background-image: linear-gradient(to right, #ccc, #333, #ccc);'>" +
                            "</div>";
                } else {
                    // Otherwise the logo from logoPath sits on the left and the escaped header
                    // text on the right of a two-cell table.
                    String finalPath = "file://" + pItem.logoPath;
                    String style = "";

                    // Apply scaling in style only
                    if (!pItem.logoMaxHeight.isEmpty()) {
                        style += "height:" + pItem.logoMaxHeight + "px; ";
                    }
                    if (!pItem.logoMaxWidth.isEmpty()) {
                        style += "width:" + pItem.logoMaxWidth + "px; ";
                    }
                    style += "margin-top: 0px;";
                    // Header text is escaped first and then given <br> line breaks, so only those
                    // tags survive as markup.
                    String headTxt = escapeHtml(pItem.headTxt).replace("\n", "<br>");

                    header = "<div style='width:100%'>" +
                            "<table width='100%' border='0' style='font-size:" + fontSize + "px;'>" +
                            "<tr><td><img style='" + style + "' src='" + finalPath + "'  /></td>" +
                            "<td align='right' style='vertical-align: top;'>" +
                            "<div style='font-size:" + fontSize + "' >" + headTxt + "</div></td>" +
                            "</tr></table>" +
                            "<hr style='margin-bottom:20px;border:0; height: 1px; " +
                            "background: #333; background-image: linear-gradient(to right, #ccc, #333, #ccc);'>" +
                            "</div>";
                }
            }
        }

        // The body carries the configured margins in inches and starts with the header chosen
        // above.
        String html = "<html><head></head>" +
                "<body " + rtlAttr + " style='background-color: #FFFFFF; margin-top:"+marginTop+"in; " +
                "margin-left:"+marginLeft+"in; margin-right:"+marginRight+"in; margin-bottom:"+marginBottom+"in'>" +
                header;

        // === Patient Info ===
        if(pItem!=null) {
            // Opens the patient table and its first row with the escaped patient name.
            html += "<div style='margin-top:10px'><table width='90%' border='0' style='font-size:" + fontSize + "px;'>" +
                    "<tr><td>" + context.getString(StringIds2.patient_name) + ": " + patientNameField + "</td>";
        }

        // Same visit-date rule as the generic header: it is hidden for vaccines and allergies and
        // shown only in "perDay" mode.
        if(!(type.equals("vaccine") || type.equals("allergy"))) {
            if (dayMode.equals("perDay"))
                html += "<td>" + context.getString(StringIds2.visit_date) + ": " + visitDateVal + "</td>";
        }

        html += "</tr>";

        // The age or birth-date cell is always written, even when empty, to keep the row's first
        // column.
        html += "<tr><td>" + escapeHtml(ageOrBirth) + "</td>";

        // The gender cell is skipped when no gender is stored.
        if(!gender.isEmpty())
            html += "<td>" + context.getString(StringIds2.gender).trim() + ": " + escapeHtml(gender) + "</td>";

        html += "</tr>";

        if(pItem!=null) {
            // With diagnosisFlag set, diagnosis text for this visit date is split on "~!~", one
            // row per part. The label is visible only on the first row and hidden but
            // space-keeping on the rest, so "A~!~B" prints the label before A and an aligned blank
            // before B.
            if (pItem.diagnosisFlag) {
                VisitDao vdao = new VisitDao(dbh);
                String diagVal = vdao.getDiagnosisText(record.getString("visitDate"));
                if (!diagVal.isEmpty()) {
                    String[] diagLines = diagVal.split("~!~");
                    for (int i = 0; i < diagLines.length; i++) {
                        String visibility = (i == 0) ? "visible" : "hidden";
                        html += "<tr><td colspan='2'><span style='visibility: " + visibility + "'>"
                                + context.getString(StringIds2.diagnosis) + ":</span> " + escapeHtml(diagLines[i]) + "</td></tr>";
                    }
                }
            }
        }


        // Closes the patient table after the optional diagnosis rows.
        html += "</table>";

        // The separator rule is added only without place settings, since the logo headers above
        // end with their own rule.
        if(pItem==null) {
            html += "<hr style='margin-bottom:30px;border:0; height: 1px; background: #333; " +
                    "background-image: linear-gradient(to right, #ccc, #333, #ccc);'>";
        }

        return html;
    }
    //endregion

    //region === Lab ===
    private static String buildLabTable(Context context, JSONArray records, String type)
            throws JSONException {

        // Three columns (test name, value, normal range) with headings at fontSize+2 pixels.
        String html = "<div><table width='100%' border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>" +
                "<tr><td style='font-size:" + (fontSize+2) + "px;font-weight:bold'>" +
                context.getString(StringIds2.test_name) + "</td>" +
                "<td style='font-size:" + (fontSize+2) + "px;font-weight:bold'>" +
                context.getString(StringIds2.value) + "</td>" +
                "<td style='font-size:" + (fontSize+2) + "px;font-weight:bold'>" +
                context.getString(StringIds2.normal_range) + "</td></tr>";

        // The note comes from the first record only and is printed once under the table.
        String note = "", placeName = "";

        for (int i = 0; i < records.length(); i++) {
            // Records are normalized with the type passed in; rows already holding testName are
            // used unchanged.
            JSONObject item = normalizeRecord(records.getJSONObject(i), type);

            if (i == 0) {
                note = item.getString("note");
                placeName = context.getString(StringIds2.place);
                placeName += item.getString("placeName");
            }

            // Name, value and range cells are all escaped stored text.
            html += "<tr><td style='font-size:" + fontSize + "px;'>" + escapeHtml(item.getString("testName")) + "</td>" +
                    "<td style='font-size:" + fontSize + "px;'>" + escapeHtml(item.getString("testValue")) + "</td>" +
                    "<td style='font-size:" + fontSize + "px;'>" + escapeHtml(item.getString("testNormal")) + "</td></tr>";
        }

        html += "<table>";
        // The note is escaped before its newlines become <br>.
        html += "<div style='font-size:" + fontSize + "px; margin-top:20px'>" + escapeHtml(note).replace("\n", "<br>") + "</div>";
        html += "</div>";

        return html;
    }
    //endregion

    //region === Helpers ===
    private static String escapeHtml(String text) {
        // Null becomes an empty string; otherwise TextUtils.htmlEncode turns characters such as <,
        // > and & into entities.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    private static String buildBulletList(String inputList, String title) {
        // An empty list returns nothing, so its title is not shown either.
        if (inputList.isEmpty()) return "";

        String html = "<div style='font-size:" + fontSize + "px;'>" + title;
        html += "<ul>";

        // Items are separated by "~!~", and empty segments are skipped, so "a~!~~!~b" gives two
        // bullets.
        String[] items = inputList.split("~!~");
        for (String item : items) {
            if (!item.isEmpty()) html += "<li>" + escapeHtml(item) + "</li>";
        }

        html += "</ul></div>";
        return html;
    }

    private static String getTypeLabel(Context context, String type) {

        //to adapt fontSize for tablets
        Configuration configuration = context.getResources().getConfiguration();
        // smallestScreenWidthDp is the shorter screen side in dp, so rotation does not change the
        // result.
        int screenWidthDp = configuration.smallestScreenWidthDp;

        // Check if it's a tablet
        if (screenWidthDp >= 600) { // This is a tablet
            // Set the font size for tablets (e.g., a larger font size)
            fontSize = 24;
              }
        // Maps a record type to its translated label. Types not listed here, such as rad and surg,
        // get an empty string, which is why the header looks up their titles directly.
        if (type.equals("diag")) return context.getString(StringIds2.examination);
        else if (type.equals("lab")) return context.getString(StringIds2.lab_tests);
        else if (type.equals("drug")) return context.getString(StringIds2.drugs);
        else if (type.equals("bp")) return context.getString(StringIds2.blood_pressure);
        else if (type.equals("bg")) return context.getString(StringIds2.blood_glucose);
        else if (type.equals("spo2")) return context.getString(StringIds2.spo2);
        else if (type.equals("vaccine")) return context.getString(StringIds2.vaccines);
        else if (type.equals("familyHistory")) return context.getString(StringIds2.family_history);
        else if (type.equals("allergy")) return context.getString(StringIds2.allergies);
        else if (type.equals("note")) return context.getString(StringIds2.notes);
        return "";
    }

    /**
     * Returns a record with named keys: for each type, a row that already has that type's named
     * key is returned unchanged, otherwise the positional keys are copied into a new object. For
     * example, a raw bp row with item_id "7", f2 "120" and f3 "80" becomes recID "7", syst "120",
     * diast "80". Any missing source key throws JSONException, and an unknown type returns an
     * empty object.
     */
    public static JSONObject normalizeRecord(JSONObject realRec, String type) throws JSONException {

         // Note records are never remapped, so they must already carry radRep and radTitle for
         // buildRecordBody.
         if(type.equals("note"))  return realRec;

        JSONObject newObj = new JSONObject();
        if(type.equals("vaccine")) {
            if(realRec.has("visitDate")) return realRec;

            newObj.put("recID",realRec.getString("item_id"));
            newObj.put("vaccine",realRec.getString("f2"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
        }
        // Family-history rows have no pass-through check; they are always copied and must hold
        // these three keys.
        if(type.equals("familyHistory")) {
            newObj.put("familyMember",realRec.getString("familyMember"));
            newObj.put("description",realRec.getString("description"));
            newObj.put("patientID",realRec.getString("patientID"));
        }
        if(type.equals("allergy")) {
            if(realRec.has("visitDate")) return realRec;

            newObj.put("recID",realRec.getString("item_id"));
            newObj.put("allergy",realRec.getString("f2"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
        }
        // "unit" marks an already named glucose row; raw rows map their positional keys to result,
        // unit, type, note, image, time, date and patient.
        if(type.equals("bg")) {
            if(realRec.has("unit")) return realRec;

            newObj.put("recID",realRec.getString("item_id"));
            newObj.put("result",realRec.getString("f2"));
            newObj.put("unit",realRec.getString("f3"));
            newObj.put("mtype",realRec.getString("f4"));
            newObj.put("note",realRec.getString("f5"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("dTime",realRec.getString("f7"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
        }
        // "syst" marks an already named pressure row.
        if(type.equals("bp")) {
            if(realRec.has("syst")) return realRec;

            newObj.put("recID",realRec.getString("item_id"));
            newObj.put("syst",realRec.getString("f2"));
            newObj.put("diast",realRec.getString("f3"));
            newObj.put("pulse",realRec.getString("f4"));
            newObj.put("note",realRec.getString("f5"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("dTime",realRec.getString("f7"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
        }
        // "spo2" marks an already named row; the same positional keys as the pressure row are
        // used, except that f2 holds the saturation value.
        if(type.equals("spo2")) {
            if(realRec.has("spo2")) return realRec;

            newObj.put("recID",realRec.getString("item_id"));
            newObj.put("spo2",realRec.getString("f2"));
            newObj.put("pulse",realRec.getString("f4"));
            newObj.put("note",realRec.getString("f5"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("dTime",realRec.getString("f7"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
        }
        // Radiology and surgery copies keep "type", which the header needs when formatRecordHtml
        // renders them.
        if(type.equals("rad")) {
            if(realRec.has("radRep")) return realRec;

            newObj.put("radID",realRec.getString("item_id"));
            newObj.put("radRep",realRec.getString("f2"));
            newObj.put("radTitle",realRec.getString("f3"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
            newObj.put("placeName",realRec.getString("f18"));
            newObj.put("type",realRec.getString("type"));
         }
        if(type.equals("surg")) {
            if(realRec.has("surgRep")) return realRec;

            System.out.println("rowan : in Format Report after:" );
            newObj.put("surgID",realRec.getString("item_id"));
            newObj.put("surgRep",realRec.getString("f2"));
            newObj.put("surgTitle",realRec.getString("f3"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
            newObj.put("placeName",realRec.getString("f18"));
            newObj.put("type",realRec.getString("type"));
        }
        // Examination rows also carry named columns (vitals, symptom and diagnosis lists) that are
        // copied directly, and buildRecordBody reads them.
        if(type.equals("diag")) {
            if(realRec.has("examRep")) return realRec;
            newObj.put("examID",realRec.getString("item_id"));
            newObj.put("examRep",realRec.getString("f2"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
            newObj.put("doctorID",realRec.getString("f11"));
            newObj.put("placeId",realRec.getString("f18"));
            newObj.put("symCol",realRec.getString("symCol"));
            newObj.put("vacCol",realRec.getString("vacCol"));
            newObj.put("allCol",realRec.getString("allCol"));
            newObj.put("diaCol",realRec.getString("diaCol"));
            newObj.put("type",realRec.getString("type"));
            newObj.put("temp",realRec.getString("temp"));
            newObj.put("tempUnit",realRec.getString("tempUnit"));
            newObj.put("weight",realRec.getString("weight"));
            newObj.put("weightUnit",realRec.getString("weightUnit"));
            newObj.put("height",realRec.getString("height"));
            newObj.put("heightUnit",realRec.getString("heightUnit"));
        }
        // "testName" marks an already named lab row; the note comes from a different positional
        // key than for drugs.
        if(type.equals("lab")) {
            if(realRec.has("testName")) return realRec;

            newObj.put("testId",realRec.getString("item_id"));
            newObj.put("testName",realRec.getString("f2"));
            newObj.put("testValue",realRec.getString("f3"));
            newObj.put("testNormal",realRec.getString("f4"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
            newObj.put("note",realRec.getString("f12"));
            newObj.put("placeName",realRec.getString("f18"));
        }
        // "drugName" marks an already named drug row.
        if(type.equals("drug")) {
            if(realRec.has("drugName")) return realRec;
            newObj.put("drugID",realRec.getString("item_id"));
            newObj.put("drugName",realRec.getString("f2"));
            newObj.put("drugDose",realRec.getString("f3"));
            newObj.put("imgUrl",realRec.getString("f6"));
            newObj.put("visitDate",realRec.getString("f9"));
            newObj.put("patientID",realRec.getString("f10"));
            newObj.put("note",realRec.getString("f13"));
            newObj.put("placeName",realRec.getString("f18"));
        }
        return newObj;
    }

    private static String buildRecordBody(Context context, JSONObject record)
            throws JSONException {

        String note = "";
        if (record.has("placeName")) {
            note = context.getString(StringIds2.place);
            note += record.getString("placeName");
        }

        String report="";
        String title="";
        // The report text depends on the type, and note records reuse the radRep key; any other
        // type keeps an empty report.
        String type = record.getString("type");

        if (type.equals("rad")) {
            report = record.getString("radRep");
        } else if (type.equals("surg")) {
            report = record.getString("surgRep");
        } else if(type.equals("note")){
            report = record.getString("radRep");
        } else if (type.equals("diag")) {
            report = record.getString("examRep");
        }

        // Generic body
        if(!record.getString("type").equals("diag")){

            if(type.equals("note")){
                title = "<div style='font-size:"+(fontSize+2)+"px; font-weight:bold'>" +
                        escapeHtml(record.getString("radTitle")) +
                        "</div><br>";
            }

            // The report is escaped before its newlines become <br>, so stored markup shows as
            // text.
            String body = title+"<div style='font-size:"+fontSize+"px;'>" + escapeHtml(report).replace("\n", "<br>") + "</div>";
            body +="</div>";
            return body;
        }

        // Each vital is value plus unit. When both are empty the result is a single space, which
        // trims to empty and is skipped, so only recorded vitals appear.
        String temp = record.getString("temp") + " " + record.getString("tempUnit");
        String weight = record.getString("weight") + " " + record.getString("weightUnit");
        String height = record.getString("height") + " " + record.getString("heightUnit");

        String vitals = "";
        // Vitals are joined with "~!~" only between entries; for example weight "70 kg" and height
        // "170 cm" give two bullets under the vital-signs title.
        if (!temp.trim().isEmpty()) vitals += context.getString(StringIds2.temperature) + ": " + temp;
        if (!weight.trim().isEmpty()) {
            vitals += vitals.isEmpty() ? context.getString(StringIds2.weight) + ": " + weight
                    : "~!~" + context.getString(StringIds2.weight) + ": " + weight;
        }
        if (!height.trim().isEmpty()) {
            vitals += vitals.isEmpty() ? context.getString(StringIds2.height) + ": " + height
                    : "~!~" + context.getString(StringIds2.height) + ": " + height;
        }

        String vitalBodyHtml = !vitals.isEmpty() ? buildBulletList(vitals, context.getString(StringIds2.vital_signs)) : "";

        String symptoms = record.getString("symCol");
        String diagnosis = record.getString("diaCol");
        // Symptom and diagnosis columns use the same "~!~" lists, and an empty column adds
        // nothing.
        String symptomsHtml = buildBulletList(symptoms, context.getString(StringIds2.symptoms));
        String diagnosisHtml = buildBulletList(diagnosis, context.getString(StringIds2.diagnosis));

        String body = vitalBodyHtml + symptomsHtml + diagnosisHtml;
        // The free-text exam report follows the lists, escaped and with line breaks kept.
        body += "<div style='font-size:"+fontSize+"px;'>" + escapeHtml(report).replace("\n", "<br>") + "</div>";
        body +="</div>";

        return body;
    }

    public static String formatRecordHtml(Context context, String recordJson, int ID)  throws JSONException {
        // A single record always shows its visit date in the header, whatever a list render set.
        dayMode = "perDay";
        // Parses the record and normalizes it by its own "type" field, so the JSON must contain a
        // type.
        JSONObject record =null;
        try {
             record = new JSONObject(recordJson);
             record = normalizeRecord(record,record.getString("type"));
         } catch (JSONException e) {
            e.printStackTrace();
        }

        // Header first, then body, then the closing tags, which the header leaves for the caller
        // to add.
        String html = buildVisitHeader(context, record, ID);
        String body = buildRecordBody(context, record);
        html += body;
        html += "</body></html>";

        return html;
    }

    public static String renderReport(Context context, String jsonData, String type, int ID,
                                      String dayM) throws JSONException {
        // Place settings are loaded once per render and may be null; drug output then falls back
        // to the generic header and drops the signature block.
        DatabaseHelper dbh = new DatabaseHelper(context);

        PlaceItem pItem = new PlaceStore(dbh).find();
        // Sets the shared mode before any builder reads it.
        dayMode=dayM;
        System.out.println(jsonData);
        // Wraps the array text in an object so it can be parsed as a JSONObject; jsonData must be
        // a JSON array, so "[{...}]" becomes {"jsArData":[{...}]}.
        jsonData = "{\"jsArData\":"+jsonData+"}";
        JSONObject json = new JSONObject(jsonData);
        System.out.println(json);
        JSONArray records = json.getJSONArray("jsArData");
        // The first record supplies the patient and visit date for the header; an empty array
        // makes getJSONObject(0) throw JSONException.
        JSONObject firstRec = records.getJSONObject(0);
        firstRec = normalizeRecord(firstRec,type);
        // Most normalized types carry no "type" key, and both header builders read it, so it is
        // set from the argument.
        firstRec.put("type", type);

        String html="";
        // The place-aware header is used only for drugs with place settings; every other case uses
        // the generic header.
        if(type.equals("drug")&& pItem!=null)
            html = buildDrugVisitHeader(context, firstRec, ID,pItem);
        else
            html = buildVisitHeader(context, firstRec, ID);
        // At most one table is added, chosen by type; rad, surg, diag and note reach this point
        // with only a header.
        if (type.equals("drug"))  html += buildDrugTable(context, records,pItem);
        if (type.equals("lab"))  html += buildLabTable(context, records, type);
        if (type.equals("bp")) html += buildBloodPressureTable(context, records);
        if (type.equals("bg")) html += buildBloodGlucoseTable(context, records);
        if (type.equals("spo2")) html += buildSpo2Table(context, records);
        if (type.equals("vaccine")) html += buildVaccineTable(context, records);
        if (type.equals("familyHistory")) {
            System.out.println("rowan : in type familyH");
            html += buildFamilyHistoryTable(context, records);
        }
        if (type.equals("allergy")) html += buildAllergyTable(context, records);

        // Closes the body and document that the header opened.
        html += "</body></html>";
        return html;
    }

    //endregion

    private static String buildSpo2Table(Context context, JSONArray records) throws JSONException {

        // String form of fontSize used for every cell in this table.
        String mediumFontSize = "" + fontSize;
        // === Build header row ===
        String html = "<div ><table  border='1' cellpadding=\"3\" cellspacing=\"0\" style='border-collapse: collapse;'>" +
                "<tr><td style='font-size:" + mediumFontSize + ";font-weight:bold'>" + context.getString(StringIds2.value) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" + context.getString(StringIds2.pulse) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";

        // The visit-date heading is present only in "allDays" mode, matching the row cells below.
        if (dayMode.equals("allDays")) {
            html += "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" + context.getString(StringIds2.visit_date) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>";
        }

        html += "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" + context.getString(StringIds2.time) + "&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
                "<td style='font-size:" + mediumFontSize + ";font-weight:bold'>" + context.getString(StringIds2.notes) + "&nbsp;&nbsp;&nbsp;&nbsp;</td></tr>";

        // === Loop through records ===
        for (int i = 0; i < records.length(); i++) {
            // Rows already holding "spo2" are used unchanged; raw rows are remapped.
            JSONObject item = normalizeRecord(records.getJSONObject(i), "spo2");

            String dTime = item.getString("dTime");
            // The time is converted to 12-hour form only under an English locale, as in the other
            // measurement tables.
            if (!AppUtils.isNotEnglishLocale()) {
                dTime = AppUtils.formatTime12h(item.getString("dTime"), context);
            }

            // Saturation and pulse values are escaped stored text.
            html += "<tr><td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("spo2")) + "</td>" +
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("pulse")) + "</td>";

            // In "allDays" mode each row also gets its formatted visit date, matching the optional
            // heading.
            if (dayMode.equals("allDays")) {
                html += "<td style='font-size:" + mediumFontSize + ";'>" +
                        new  AppUtils().formatDisplayDate(context, item.getString("visitDate")) + "</td>";
            }

            html += "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(dTime) + "</td>" +
                    "<td style='font-size:" + mediumFontSize + ";'>" + escapeHtml(item.getString("note")) + "</td></tr>";
        }

        html += "<table></div>";
        return html;
    }

}
