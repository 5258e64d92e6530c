package app.history;

import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;

/** Reads a patient's records for the history screen. */
public class VisitLoader {

    private final DatabaseHelper db;

    public VisitLoader(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * The visits rows whose f10 is the patient (the records; exam child rows have no f10), newest
     * record date f9 first, then by kind and group, so the rows of one prescription (group f12) or
     * lab request (group f14) follow each other. from and to ("dd/mm/yyyy", "" for no bound) limit
     * the record date.
     */
    public JSONArray getVisits(String patientId, String from, String to, DatabaseHelper db) {
        String date = "date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2))";
        // "?=''" lets an empty bound switch its test off. Each bound is passed twice, first as
        // typed and then in ISO form, matching the order of the five placeholders.
        String sql = "select * from visits where f10=? and (?='' or " + date + " >= ?) and (?='' or " + date + " <= ?) order by "
                + date + " desc, item_type, case item_type when '72.' then f12 else f14 end, cast(replace(item_id, '.', '') as int)";
        try {
            return db.queryToJsonArray(sql, new String[]{patientId, from, isoDate(from), to, isoDate(to)});
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException gives an empty list instead of an error.
            return new JSONArray();
        }
    }

    /** "dd/mm/yyyy" to "yyyy-mm-dd"; "" stays "". */
    static String isoDate(String date) {
        String[] p = date.split("/");
        // Anything with fewer than three parts, "" included, gives "".
        return p.length < 3 ? "" : p[2] + "-" + p[1] + "-" + p[0];
    }
}
