package history;

import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;

/** Reads the medical records (visits rows) for the Excel export. */
public class HistoryDao {

    private final DatabaseHelper db;

    public HistoryDao(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * The records of the patient ("" for all patients): the visits rows but the exam child rows
     * (item_type 71.x.). A record belongs to its patient by f10, a medical visit (7.) by f3. from
     * and to ("dd/mm/yyyy", "" for no bound) limit the record date, f2 for a visit, f9 otherwise.
     */
    public JSONArray getHistory(String patientId, String from, String to, DatabaseHelper db) {
        // Turns "dd/mm/yyyy" into an ISO date so dates compare in order, e.g. "05/03/2026" becomes
        // 2026-03-05.
        String date = "date(substr(d, 7, 4) || '-' || substr(d, 4, 2) || '-' || substr(d, 1, 2))";
        // The '71._%' pattern needs a character after "71.", so rows typed exactly 71. stay and
        // only their child rows go. An empty argument turns its filter off.
        String sql = "select * from (select *, case item_type when '7.' then f2 else f9 end d from visits"
                + " where item_type not like '71._%') where (?='' or f10=? or (item_type='7.' and f3=?))"
                + " and (?='' or " + date + " >= ?) and (?='' or " + date + " <= ?)";
        try {
            return db.queryToJsonArray(sql, new String[]{patientId, patientId, patientId, from, isoDate(from), to, isoDate(to)});
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private static String isoDate(String date) {
        String[] p = date.split("/");
        // Reorders "dd/mm/yyyy" to "yyyy-mm-dd". Input with fewer than three parts gives "".
        return p.length < 3 ? "" : p[2] + "-" + p[1] + "-" + p[0];
    }
}
