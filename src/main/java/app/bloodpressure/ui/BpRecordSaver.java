/*
 * Stores, edits, deletes and reads blood-pressure readings as rows of the local visits table. When
 * cloud is true, inserts and updates are also mirrored to the Firestore "visits" collection.
 * insertReading picks the id first, either a new Firestore document id or the next local number,
 * then writes the local row under it, so both sides share one id. getRecords builds an optionally
 * date-bounded query and returns the rows whole or split into per-date groups. cloudFields
 * supplies the document fields common to insert and update.
 */
package app.bloodpressure.ui;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.firestore.FirestoreSyncer;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blood-pressure readings: visits rows of type '76.' with f2 systolic, f3 diastolic, f4 pulse,
 * f5 note, f7 time (HH:mm), f9 date (dd/MM/yyyy) and f10 the patient id.
 */
public class BpRecordSaver {
    DatabaseHelper db;

    public BpRecordSaver(DatabaseHelper db) {
        this.db = db;
    }

    /** With cloud the row takes the id of a new Firestore document, else the next local id. */
    public void insertReading(String syst, String diast, String pulse, String time, String date, String note, String patientId, boolean cloud) {
        String id;
        if (cloud) {
            DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
            id = ref.getId();
            Map map = cloudFields(syst, diast, pulse, time, date, note);
            map.put("f10", patientId);
            new FirestoreSyncer(db).createDocument(ref, map);
        } else {
            // The id is the largest numeric item_id plus one, with a trailing dot: dots are
            // stripped before the cast, and rows whose type matches '71._%' are skipped. An empty
            // table gives 100+1, so the first id is "101."; a largest id of "205." gives "206.".
            id = db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits  where item_type not like '71._%'") + ".";
        }
        // The row is written locally in both modes, under the Firestore id when cloud is true. f1
        // gets an "~android@" stamp with the current date string.
        db.runStatement("INSERT INTO visits(item_id, item_type, f1, f2, f3, f4, f5, f7, f9, f10) VALUES(?, '76.', ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, "~android@" + new AppUtils().getCurrentDateString(), syst, diast, pulse, note, time, date, patientId});
    }

    public void updateRecord(String id, String syst, String diast, String pulse, String time, String date, String note, boolean cloud) {
        // The local row is updated before any cloud write. f10, the patient, is neither changed
        // here nor sent in the cloud map.
        db.runStatement("update visits set f1=?, f2=?, f3=?, f4=?, f5=?, f7=?, f9=? where item_id=?",
                new Object[]{"~android@" + new AppUtils().getCurrentDateString(), syst, diast, pulse, note, time, date, id});
        if (cloud) {
            Map map = cloudFields(syst, diast, pulse, time, date, note);
            map.put("id", id);
            // The map carries the row id under "id" so the syncer can address the same document
            // the insert created.
            new FirestoreSyncer(db).replaceDocument(map, "visits", null, 0);
        }
    }

    public void deleteRecord(String id) {
        // Only the local row is removed; no cloud call is made here.
        db.runStatement("delete from visits where item_id=?", new Object[]{id});
    }

    /**
     * The patient's readings between from and to (dd/MM/yyyy; an empty from means all dates), newest
     * first: one array holding every reading when grouped, else one array per date.
     */
    public ArrayList getRecords(String patientId, String from, String to, boolean grouped) throws JSONException {
        String sql = "select item_id recID, f2 syst, f3 diast, f4 pulse, f5 note, f7 dTime, f9 visitDate, f10 patientID from visits where item_type='76.' and f10=?";
        // SQL expression that rearranges the stored dd/MM/yyyy text of f9 into yyyy-MM-dd inside
        // date(), so sorting and the range test compare real dates rather than text.
        String day = "date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2))";
        String[] args = {patientId};
        // An empty from drops the date bound, and to is then not read. When from is set, both from
        // and to must split into three parts, or the index access throws.
        if (!from.equals("")) {
            String[] f = from.split("/"), t = to.split("/");
            sql += " and " + day + " between date(?) and date(?)";
            // Both bounds are rearranged from dd/MM/yyyy to yyyy-MM-dd so date(?) can parse them;
            // between includes both end days.
            args = new String[]{patientId, f[2] + "-" + f[1] + "-" + f[0], t[2] + "-" + t[1] + "-" + t[0]};
        }
        // Newest day first, then the latest time within a day. "HH:mm" is read as a number, so
        // "09:30" sorts as 930, below "14:05" as 1405.
        JSONArray rows = db.queryToJsonArray(sql + " order by " + day + " desc, cast(replace(f7, ':', '') as int) desc", args);
        ArrayList result = new ArrayList();
        // No rows gives an empty list in both modes, rather than a list holding one empty array.
        if (rows.length() == 0) return result;
        if (grouped) {
            result.add(rows);
            return result;
        }
        JSONArray group = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Rows arrive sorted by date, so a visitDate that differs from the current group's
            // first row closes that group. For example, dates A, A, B give the groups [A, A] and
            // [B].
            if (group.length() > 0 && !group.getJSONObject(0).getString("visitDate").equals(row.getString("visitDate"))) {
                result.add(group);
                group = new JSONArray();
            }
            group.put(row);
        }
        // The last group is never closed inside the loop, so it is added here; because rows is
        // non-empty, this group holds at least one row.
        result.add(group);
        return result;
    }

    /**
     * Fields common to the insert and update paths; the callers add f10 or id themselves.
     */
    private Map cloudFields(String syst, String diast, String pulse, String time, String date, String note) {
        Map map = new HashMap();
        map.put("item_type", "76.");
        // The cloud f1 is today's date from AppUtils, while the local f1 is the "~android@" stamp.
        map.put("f1", AppUtils.getTodayDate());
        map.put("f2", syst);
        map.put("f3", diast);
        map.put("f4", pulse);
        map.put("f5", note);
        map.put("f7", time);
        map.put("f9", date);
        // actDate joins the reading's date and time with a space and parses them through AppUtils,
        // giving the document one value built from f9 and f7.
        map.put("actDate", AppUtils.parseDate(date + " " + time));
        return map;
    }
}
