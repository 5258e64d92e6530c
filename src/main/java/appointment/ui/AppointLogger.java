package appointment.ui;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.firestore.FirestoreSyncer;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appointments: appoint rows of type '11.' with f2 date (dd/MM/yyyy), f3 time (HH:mm), f4 type
 * ("new" or "rec"), f5 note, f6 the reminder's request code, f7 '1' once notified, f8 the patient
 * id, f9 doctor name, f10 doctor id, f11 place id and f12 place name.
 */
public class AppointLogger {
    /**
     * f3 is selected twice, as dateTime and as appTime; AppointmentHelper.scheduleAlarms reads
     * appTime.
     */
    private static final String COLUMNS = "select item_id appointID, f8 patientID, f2 appointDate, f3 dateTime, f3 appTime, f4 appointType, "
            + "f5 note, f6 reqCode, f7 notified, f9 doctorName, f10 doctorID, f11 placeID, f12 placeName from appoint ";
    /**
     * Rebuilds dd/MM/yyyy as yyyy-MM-dd so date() sorts by calendar day, e.g. "05/03/2024" becomes
     * "2024-03-05". Inside a day "09:30" sorts as 930; an empty or null time counts as 0 and comes
     * first.
     */
    private static final String BY_DATE = " order by date(substr(f2, 7, 4) || '-' || substr(f2, 4, 2) || '-' || substr(f2, 1, 2)), "
            + "ifnull(cast(replace(f3, ':', '') as int), 0)";
    DatabaseHelper db;

    public AppointLogger(DatabaseHelper db) {
        this.db = db;
    }

    /** The patient's appointments (all patients when patientId is empty) between from and to (dd/MM/yyyy; an empty from means all dates). */
    public JSONArray getAppointments(String patientId, String from, String to) throws JSONException {
        // Only two-digit day and month slice correctly. Any other f2 gives a null date, which no
        // range selects.
        String day = "date(substr(f2, 7, 4) || '-' || substr(f2, 4, 2) || '-' || substr(f2, 1, 2))";
        // The patient id is bound twice, so an empty id matches every row.
        String where = "where (?='' or f8=?)";
        String[] args = {patientId, patientId};
        if (!from.equals("")) {
            // When from is given, to must also be dd/MM/yyyy; fewer than three parts throws an
            // index exception.
            String[] f = from.split("/"), t = to.split("/");
            where += " and " + day + " between date(?) and date(?)";
            // "05/03/2024" is bound as "2024-03-05"; between includes both ends.
            args = new String[]{patientId, patientId, f[2] + "-" + f[1] + "-" + f[0], t[2] + "-" + t[1] + "-" + t[0]};
        }
        return db.queryToJsonArray(COLUMNS + where + BY_DATE, args);
    }

    /** The not yet notified appointments whose reminder has this request code. */
    public JSONArray getAppointments(String reqCode) throws JSONException {
        // f7 stays null until markNotified sets it to '1'.
        return db.queryToJsonArray(COLUMNS + "where f6=? and f7 is null", new String[]{reqCode});
    }

    public JSONObject getAppointment(String reqCode) throws JSONException {
        // Throws JSONException when no row has this request code.
        return db.queryToJsonArray(COLUMNS + "where f6=?", new String[]{reqCode}).getJSONObject(0);
    }

    public void deleteAppointment(String id) {
        db.runStatement("delete from appoint where item_id=?", new Object[]{id});
    }

    /** With cloud the row takes the id of a new Firestore document, else the next local id. */
    public void addAppointment(String patientId, String date, String time, String type, String note, String doctorId, String placeId,
                               String doctorName, String placeName, boolean cloud) {
        // One above the highest stored code, or 1 for an empty table. It becomes the alarm's
        // PendingIntent request code, so it must stay an int.
        String reqCode = db.queryFirstString("select ifnull(max(cast(f6 as int)), 0)+1 from appoint");
        String id;
        if (cloud) {
            // document() makes the id on the device, and the local row below takes the same id.
            DocumentReference ref = FirebaseFirestore.getInstance().collection("appoint").document();
            id = ref.getId();
            Map map = cloudFields(date, time, type, note, doctorId, placeId, doctorName, placeName);
            map.put("f6", reqCode);
            map.put("f8", patientId);
            new FirestoreSyncer(db).createDocument(ref, map);
        } else {
            // Local ids are numbers with a trailing dot: a highest "12." gives "13.".
            id = db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 from appoint") + ".";
        }
        // f7 is left null, so a new appointment starts as not notified.
        db.runStatement("INSERT INTO appoint(item_id, item_type, f1, f2, f3, f4, f5, f6, f8, f9, f10, f11, f12) VALUES(?, '11.', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, "~android@" + new AppUtils().getCurrentDateString(), date, time, type, note, reqCode, patientId, doctorName, doctorId, placeId, placeName});
    }

    /** Keeps the request code and clears the notified mark, so the moved appointment is reminded again. */
    public void updateAppointment(Context context, String id, String date, String time, String type, String note, String doctorId, String placeId,
                                  String doctorName, String placeName, boolean cloud) {
        // f6 and f8 are not touched, so the reminder code and the patient stay as they were.
        db.runStatement("update appoint set f1=?, f2=?, f3=?, f4=?, f5=?, f7=null, f9=?, f10=?, f11=?, f12=? where item_id=?",
                new Object[]{"~android@" + new AppUtils().getCurrentDateString(), date, time, type, note, doctorName, doctorId, placeId, placeName, id});
        if (cloud) {
            Map map = cloudFields(date, time, type, note, doctorId, placeId, doctorName, placeName);
            map.put("id", id);
            // The document is found by the "id" entry.
            new FirestoreSyncer(db).replaceDocument(map, "appoint", null, 0);
        }
    }

    /**
     * Fields shared by create and replace. f6 and f8 are added only on create.
     */
    private Map cloudFields(String date, String time, String type, String note, String doctorId, String placeId, String doctorName, String placeName) {
        Map map = new HashMap();
        map.put("item_type", "11.");
        map.put("f1", AppUtils.getTodayDate());
        map.put("f2", date);
        map.put("f3", time);
        map.put("f4", type);
        map.put("f5", note);
        map.put("f9", doctorName);
        map.put("f10", doctorId);
        map.put("f11", placeId);
        map.put("f12", placeName);
        return map;
    }
}
