/*
 * Stores and reads blood glucose visit records and the selected glucose unit through a
 * DatabaseHelper, building each SQL statement as text with quoted values. Visits are visits rows
 * with item_type '77.', where f2, f3, f4, f5, f7, f9 and f10 hold result, unit, measure type,
 * note, time, date and patient id. The unit choice is kept in attributes rows, where f3 is '1' on
 * the selected option. Inserts and updates can also go to the cloud through VisitCloudSync, which
 * then supplies the new visit id. Every write stamps f1 with '~android@' plus the current date
 * string.
 */
package app.glucose;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdProvider {
    DatabaseHelper db;

    public DeviceIdProvider(DatabaseHelper cloudContactsHelper) {
        this.db = cloudContactsHelper;
    }

    /**
     * Inserts three attribute rows in one statement: a '1.' header, then the options '1.1.'
     * (mg/dL, with f3 '1' so it starts selected) and '1.2.' (mmol/L).
     */
    private void seedUnitAttributes() {
        String prefixedCurrentDateString = "~android@" + new AppUtils().getCurrentDateString();
        String firstRow = (" INSERT INTO attributes(item_id, item_type, F1, F2, F3) \n") + "select '1.' as item_id, '1^.' as item_type, '" + prefixedCurrentDateString + "' as f1,  'Blood glucose units' as f2, null  as f3   \n";
        String allRows = (firstRow + "UNION ALL select '1.1.' as item_id, '1^.' as item_type, '" + prefixedCurrentDateString + "' as f1,  'mg/dL' as f2, '1' as f3   \n") + "UNION ALL select '1.2.' as item_id, '1^.' as item_type, '" + prefixedCurrentDateString + "' as f1,  'mmol/L' as f2, null  as f3   \n";
        this.db.runStatement(allRows);
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal, so O'Neil becomes
     * O''Neil; null is returned as null and is concatenated as the text null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void deleteVisit(String itemId) {
        new AppUtils();
        this.db.runStatement("delete from visits where item_id='" + sqlText(itemId) + "' \n");
    }

    /**
     * Returns an empty list when nothing matches and a single element holding the whole result
     * array when flat is true; otherwise it returns one JSONArray per visit date, newest date
     * first.
     */
    public ArrayList getVisits(String patientId, String fromDate, String toDate, boolean flat) throws JSONException {
        String sql = "select item_id recID, f2 result, f3 unit, f4 mtype, f5 note, f7 dTime, f9 visitDate, f10 patientID from visits p1 where item_type='77.' and f10 = '" + sqlText(patientId) + "' ";
        // An empty fromDate skips the date filter and toDate is then ignored; otherwise both are
        // split on '/' and need at least three parts, or the index access throws.
        if (!fromDate.equals("")) {
            String[] fromParts = fromDate.split("/");
            String[] toParts = toDate.split("/");
            // f9 is stored as dd/mm/yyyy, so the substrings rebuild yyyy-mm-dd for SQLite date():
            // characters 7-10 give the year, 4-5 the month and 1-2 the day.
            String dateExpression = "date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2))";
            sql = sql + " and " + dateExpression + " BETWEEN date('" + sqlText(fromParts[2]) + "-" + sqlText(fromParts[1]) + "-" + sqlText(fromParts[0]) + "') and date('" + sqlText(toParts[2]) + "-" + sqlText(toParts[1]) + "-" + sqlText(toParts[0]) + "')";
        }
        // Within a day, times sort by dropping colons and casting to int, so 14:30 becomes 1430
        // and sorts above 09:05, which becomes 905.
        String orderedSql = sql + " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) DESC, cast(REPLACE(f7, ':', '') as int) DESC";
        JSONArray queryToJsonArray = this.db.queryToJsonArray(orderedSql);
        ArrayList arrayList = new ArrayList();
        JSONArray jSONArray = new JSONArray();
        if (queryToJsonArray.length() == 0) {
            return arrayList;
        }
        if (flat) {
            arrayList.add(queryToJsonArray);
            return arrayList;
        }
        // Group consecutive rows by visit date.
        String previousDate = "nil";
        for (int i = 0; i < queryToJsonArray.length(); i++) {
            JSONObject jSONObject = queryToJsonArray.getJSONObject(i);
            String visitDate = jSONObject.getString("visitDate");
            // The 'nil' start value lets the first row join the empty group; because rows arrive
            // sorted by date, each change of date closes a group, and the last group is added
            // after the loop.
            if (previousDate.equals(visitDate) || previousDate.equals("nil")) {
                jSONArray.put(jSONObject);
            } else {
                arrayList.add(jSONArray);
                jSONArray = new JSONArray();
                jSONArray.put(jSONObject);
            }
            previousDate = visitDate;
        }
        arrayList.add(jSONArray);
        return arrayList;
    }

    public String getGlucoseUnit() {
        // Returns the f2 label of the option row under '1.' (item_id like '1._%') that is flagged
        // with f3='1'.
        String queryFirstString = this.db.queryFirstString("select f2 from attributes where item_id like '1._%' and f3='1' ");
        if (!queryFirstString.isEmpty()) {
            return queryFirstString;
        }
        // An empty result means no option is flagged, so the default rows are seeded with mg/dL
        // selected, and that unit is returned to match.
        seedUnitAttributes();
        return "mg/dL";
    }

    public void insertVisit(String result, String unit, String measureType, String time, String date, String note, String patientId, boolean syncToCloud) {
        // The note is escaped here, and the escaped text is both stored and passed to the cloud.
        String escapedNote = note.replace("'", "''");
        String prefixedCurrentDateString = "~android@" + new AppUtils().getCurrentDateString();
        // Without cloud sync, the id is the largest numeric item_id with its dots removed,
        // skipping rows whose item_type is like '71._%', plus one, with a trailing dot: ids 101.
        // and 102. give 103., and an empty table gives 101. With sync, the cloud document id is
        // used as is, without a dot.
        String sql = (" INSERT INTO visits(item_id, item_type, f1, f2, f3, f4, f5, f7, f9, f10) \n") + " VALUES('" + (syncToCloud ? VisitCloudSync.addVisit(result, unit, measureType, escapedNote, time, date, patientId, this.db) : Integer.parseInt(this.db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits  where item_type not like '71._%'")) + ".") + "', '77.' ,'" + prefixedCurrentDateString + "', '" + sqlText(result) + "',  '" + sqlText(unit) + "',  '" + sqlText(measureType) + "' , '" + escapedNote + "' , '" + sqlText(time) + "',  '" + sqlText(date) + "', '" + sqlText(patientId) + "') \n";
        this.db.runStatement(sql);
    }

    public void setGlucoseUnit(String unit) {
        String prefixedCurrentDateString = "~android@" + new AppUtils().getCurrentDateString();
        // Any unit other than exactly mg/dL selects mmol/L.
        String selectedId = unit.equals("mg/dL") ? "1.1." : "1.2.";
        String otherId = unit.equals("mg/dL") ? "1.2." : "1.1.";
        // The chosen option is flagged first and the other is then cleared, so one row is left
        // with f3='1' for getGlucoseUnit to find.
        String selectSql = "update attributes set f1='" + prefixedCurrentDateString + "', f3='1'  where item_id='" + selectedId + "' \n";
        this.db.runStatement(selectSql);
        String clearSql = "update attributes set f1='" + prefixedCurrentDateString + "', f3=null  where item_id='" + otherId + "' \n";
        this.db.runStatement(clearSql);
    }

    public void updateVisit(Context context, String itemId, String result, String unit, String measureType, String note, String time, String date, boolean syncToCloud) {
        String escapedNote = note.replace("'", "''");
        String prefixedCurrentDateString = "~android@" + new AppUtils().getCurrentDateString();
        // Only the measurement fields and the f1 stamp are rewritten; item_type and the patient id
        // in f10 stay as they were.
        String sql = "update visits set f1='" + prefixedCurrentDateString + "', f2='" + sqlText(result) + "',  f3='" + sqlText(unit) + "', f4='" + sqlText(measureType) + "', f5='" + escapedNote + "', f7='" + sqlText(time) + "', f9='" + sqlText(date) + "' where item_id='" + sqlText(itemId) + "' \n";
        this.db.runStatement(sql);
        // The cloud copy is updated after the local row, and the local item id is used as the
        // document id.
        if (syncToCloud) {
            VisitCloudSync.updateVisit(context, itemId, result, unit, measureType, escapedNote, time, date, this.db);
        }
    }
}
