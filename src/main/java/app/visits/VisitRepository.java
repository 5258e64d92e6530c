/*
 * Reads and writes visit rows in the visits table by building SQL strings and running them through
 * DatabaseHelper. A visit is a row with item_type 66. whose f2, f4, f5, f7, f9 and f10 columns
 * hold spo2, pulse, note, time, visit date and patient id, and whose f1 holds a timestamp tagged
 * ~android@. Inserts and updates can also go through VisitStore, and getVisits returns rows
 * grouped by visit date for the list screen.
 */
package app.visits;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRepository {
    DatabaseHelper db;

    public VisitRepository(DatabaseHelper db) {
        this.db = db;
    }

    public void insertVisit(String spo2, String pulse, String dTime, String visitDate, String note, String patientID, boolean useFirestore) {
        // The note is escaped once here and then inserted without esc, so its quotes are doubled
        // only once; VisitStore receives the same escaped text.
        String escNote = note.replace("'", "''");

        String date = "~android@"+new AppUtils().getCurrentDateString();
        String query;
        String Id;
        int recID;
        if (useFirestore) {
            Id = VisitStore.saveVisit(spo2, pulse, escNote, dTime, visitDate, patientID, db);
        }
        else{
            // Local ids strip dots and take the highest number plus one, giving 101 on an empty
            // table; an existing 105. yields 106., stored with a trailing dot. Rows whose item
            // type is like 71._ are left out of the maximum.
            recID = Integer.parseInt(db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits  where item_type not like '71._%'"));
            Id = recID + ".";
        }
        query = " INSERT INTO visits(item_id, item_type, f1, f2, f4, f5, "+
                " f7, f9, f10) \n VALUES('" + esc(Id) + "', '66.' "+ ",'" + esc(date) +"', '" + esc(spo2) +"', "+
                " '" + esc(pulse) +"', '" + escNote + "' ,'" + esc(dTime) + "', "+
                " '" + esc(visitDate) + "', '" + esc(patientID) + "') \n";
        db.runStatement(query);
    }

    public void updateVisit(String id, String spo2, String pulse, String dTime, String visitDate, String note, boolean useFirestore) {
        String escapeNote = note.replace("'", "''");
        String date = "~android@"+new AppUtils().getCurrentDateString();
        String query = "update visits set f1='" + esc(date) + "', f2='" + esc(spo2) +"',  "+
                " f4='" + esc(pulse) +"', f5='" + escapeNote + "' , f7='" + esc(dTime) + "', "+
                "f9='" + esc(visitDate) + "' where item_id='" + esc(id) + "' \n";
        db.runStatement(query);
        // The local row is updated first and the remote call follows only in Firestore mode; f10
        // is never changed.
        if (useFirestore) {
            VisitStore.updateVisit(id, spo2, pulse, escapeNote, dTime, visitDate, db);
        }
    }

    public void deleteVisit(String id) {
        String query = "delete from visits where item_id='" + esc(id) + "' \n";
        db.runStatement(query);
    }


    /**
     * Returns an empty list when no rows match, one array with every row when grouped, and
     * otherwise one array per run of equal visitDate values.
     */
    public ArrayList getVisits(String uID, String from, String to, boolean grouped) throws JSONException {
        ArrayList res = new ArrayList();
        JSONArray resArr;
        String query = "select item_id recID, f2 spo2, f4 pulse, f5 note, f7 dTime, f9 visitDate, f10 patientID " +
                "from visits p1 where item_type='66.' and f10 = '" + esc(uID) + "' " ;
        if (!from.equals("")){
            String[] frm = from.split("/");
            String[] to_ = to.split("/");
            // f9 is read as dd/mm/yyyy and rebuilt as yyyy-mm-dd so SQLite date() can compare it;
            // from and to are split the same way, so both must be set when from is non-empty.
            query += " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('"+ esc(frm[2]) +"-"+ esc(frm[1])+"-"+ esc(frm[0])+"') and date('"+ esc(to_[2])+"-"+esc(to_[1])+"-"+esc(to_[0])+"')";
        }
        // Newest dates come first, then later times first: removing the colon turns 13:05 into
        // 1305 for numeric ordering.
        query +=  " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) DESC, cast(REPLACE(f7, ':', '') as int) DESC" ;
        JSONArray array = db.queryToJsonArray(query);
        resArr = new JSONArray();
        if (array.length() == 0){
            return res;
        }
        if (grouped) {
            res.add(array);
            return res;
        }
        String lastDate = "nil";
        String currentDate;
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            currentDate = record.getString("visitDate");
            // Because rows arrive sorted by date, a change in visitDate closes the current group,
            // so dates A, A, B yield [[A, A], [B]]; the nil start value keeps the first row from
            // closing an empty group.
            if (!lastDate.equals(currentDate) && !lastDate.equals("nil")){
                res.add(resArr);
                resArr = new JSONArray();
                resArr.put(record);
            }
            else {
                resArr.put(record);
            }
            lastDate = currentDate;
        }
        res.add(resArr);
        return res;
    }

    /**
     * String.valueOf turns null into the text null instead of throwing, and each single quote is
     * doubled for the SQL literal.
     */
    private static String esc(String value) {
        return String.valueOf(value).replace("'", "''");
    }


}
