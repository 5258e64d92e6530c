/*
 * Reads and writes vaccine visits in the local visits table through DatabaseHelper, building SQL
 * strings with single quotes doubled in the values. Visit rows are those with item_type '60.': f2
 * holds the vaccine, f9 the visit date in day/month/year form and f10 the patient id. Insert and
 * update can also mirror the change to Firestore through VisitFirestore.
 */
package app.vaccines;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VisitRepository {
    DatabaseHelper database;

    public VisitRepository(DatabaseHelper db) {
        this.database = db;
    }

    public void deleteVisit(String recId) {
        String sql = ("delete from visits where item_id='" + recId.replace("'", "''") + "' \n") + "";
        this.database.runStatement(sql);
    }

    public ArrayList getVisits(String patientId, String fromDate, String toDate) throws JSONException {
        String query = ("select item_id recID, f2 vaccine, f9 visitDate, f10 patientID from visits p1 where item_type='60.' and f10 = '" + patientId.replace("'", "''") + "' ") + "";
        if (!fromDate.equals("")) {
            String[] dFrom = fromDate.replace("'", "''").split("/");
            String[] dTo = toDate.replace("'", "''").split("/");
            // Stored dates in dd/mm/yyyy form are rebuilt as yyyy-mm-dd with substr so date() can
            // compare them. The filter bounds are split on '/' the same way, so both must have
            // three parts or reading index 2 throws.
            query = ((((query + " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) ") + "") + "BETWEEN date('") + dFrom[2] + "-" + dFrom[1] + "-" + dFrom[0] + "') and date(") + "'" + dTo[2] + "-" + dTo[1] + "-" + dTo[0] + "')";
        }
        // Sorts by newest visit date first, then descending by f7 with colons removed, so a value
        // like 14:30 sorts as 1430.
        query = ((query + " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) DESC") + ", cast(REPLACE(f7, ':', '') as int) DESC") + "";
        JSONArray jman = this.database.queryToJsonArray(query);
        ArrayList myList = new ArrayList();
        // The result is either an empty list or a list holding the whole JSONArray as its single
        // element.
        if (jman.length() == 0) {
            return myList;
        }
        myList.add(jman);
        return myList;
    }

    public ArrayList getVaccineNames() throws JSONException {
        ArrayList data = new ArrayList();
        JSONArray jman = this.database.queryToJsonArray(("select distinct f2 vac from visits where item_type = '60.' order by " + " f2 ") + "");
        for (int i = 0; i < jman.length(); i++) {
            data.add(jman.getJSONObject(i).getString("vac"));
        }
        return data;
    }

    public void insertVisit(String vaccine, String visitDate, String pat_id, boolean _useCloud) {
        String id;
        vaccine = vaccine.replace("'", "''");
        String currentDateString = "~android@" + new AppUtils().getCurrentDateString();
        if (_useCloud) {
            id = VisitFirestore.saveVisit(vaccine, visitDate, pat_id, this.database);
        } else {
            // Without the cloud, the id is one above the largest numeric item_id (dots removed),
            // skipping item_type values matching '71._%', with a trailing dot. Ids 101. and 105.
            // give 106., and no matching rows gives 101.
            id = Integer.parseInt(this.database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits  where item_type not like '71._%'")) + ".";
        }
        String sql = " INSERT INTO visits(item_id, item_type, F1, F2, f9, f10) \n VALUES('" + id + "', '60.' ,'" + currentDateString + "', '" + vaccine + "',  \n '" + visitDate.replace("'", "''") + "', '" + pat_id.replace("'", "''") + "') \n";
        this.database.runStatement(sql);
    }

    public void updateVisit(String recId, String vaccine, String visitDate, boolean _useCloud) {
        vaccine = vaccine.replace("'", "''");
        String currentDateString = "~android@" + new AppUtils().getCurrentDateString();
        // The local row is updated first, and the cloud copy afterwards under the same id.
        this.database.runStatement((("update visits set f1='" + currentDateString + "', f2='" + vaccine + "',  f9='" + visitDate.replace("'", "''") + "'  where item_id='" + recId.replace("'", "''") + "' \n") + ""));
        if (_useCloud) {
            VisitFirestore.updateVisit(recId, vaccine, visitDate, this.database);
        }
    }
}
