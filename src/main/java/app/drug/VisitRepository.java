/*
 * Stores and reads drug-visit rows (item_type "72.") in the local visits table, one row per drug,
 * with the rows of one visit sharing a group id in f12. insertVisits and updateVisits can first
 * write the visit to Firestore through FirestoreVisits, whose document id then names the rows;
 * otherwise a new numeric id is taken from the table's current maximum. getVisits reads rows back
 * sorted by date and group and folds neighbouring rows into one JSONArray per visit. Values are
 * placed into SQL text through sqlText, and id lists through sqlIdList.
 */
package app.drug;

import android.content.Context;

import app.data.DatabaseHelper;
import app.data.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRepository {
    DatabaseHelper database;

    public VisitRepository(DatabaseHelper database) {
        this.database = database;
    }

    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Turns a comma-separated id string into a quoted SQL list, dropping quotes and blank entries,
     * so "'a', b,,c" becomes 'a', 'b', 'c'.
     */
    private static String sqlIdList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            String value = id.replace("'", "").trim();
            if (value.isEmpty()) {
                continue;
            }
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append('\'').append(sqlText(value)).append('\'');
        }
        return list.toString();
    }

    public void deleteVisits(String visitID) {
        String grID = visitID.split(",")[0].trim().replace("'", "");

        String sql = "delete from visits where item_id in(" + sqlIdList(visitID) + ") and item_type='72.' \n";

        database.runStatement(sql);
    }

    public String getDose(String drug) {
        // The name matches as a prefix, so "Asp" finds "Aspirin". A dose comes back only when
        // exactly one row matches; no match, several matches or a JSON error all give "".
        String SQL = "select f3 dose from visits where item_type='72.' and f2 like '" + drug.trim().replace("'", "''") + "%' ";
        JSONArray ja = database.queryToJsonArray(SQL);

        if (ja.length() == 1) {
            try {
                return ja.getJSONObject(0).getString("dose").trim();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Returns one JSONArray of drug rows per visit, or an empty list when nothing matches. Date
     * bounds apply only when dateFrom is not empty, and dateTo must then hold a d/m/y value too.
     */
    public ArrayList getVisits(String patientID, String dateFrom, String dateTo, boolean reverse) throws JSONException {

        // Doctor and place names come from subqueries on persons and places keyed by f11 and f18;
        // a missing match yields null.
        String SQL = "select item_id drugID, f1, f2 drugName, f3 drugDose, f6 imgUrl, f6 oldImgUrl, f9 visitDate, f10 patientID, f11 doctorID, f12 grId, f13 note,  f18 placeId,  (select f2 from persons where item_id=p1.f11) doctorName, (select f2 from places where item_id=p1.f18) placeName  from Visits p1 where item_type='72.' and f10 = '" + sqlText(patientID) + "' ";

        if (!dateFrom.equals("")) {
            String tmp1[] = dateFrom.split("/");
            String tmp2[] = dateTo.split("/");

            // f9 is read as dd/mm/yyyy, taking the year from characters 7-10, the month from 4-5
            // and the day from 1-2, so "05/03/2024" becomes 2024-03-05 and dates compare in
            // calendar order. The bounds are reassembled from their "/" parts the same way.
            SQL += " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('" +
                    sqlText(tmp1[2]) + "-" + sqlText(tmp1[1]) + "-" + sqlText(tmp1[0]) + "') and date('" +
                    sqlText(tmp2[2]) + "-" + sqlText(tmp2[1]) + "-" + sqlText(tmp2[0]) + "')";
        }

        SQL +=
            " order by  date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc " ;


        // Within one date, rows sort by f12 numerically when reverse is false, so "9" precedes
        // "10", and as text otherwise, so "10" precedes "9".
        if(!reverse) {
            SQL +=   ", cast(f12 as INTEGER) ";
        } else {
            SQL +=   ", f12" ;
        }

        JSONArray listContents = database.queryToJsonArray(SQL);
        ArrayList superJSON = new ArrayList();

        JSONArray userList = new JSONArray();
        // "nil" means no row has been seen yet, so the first row always opens the first group.
        String lastDate = "nil";
        String lastGrID = "nil";

        if (listContents.length() == 0) {
            return superJSON;
        }

        // group rows by visit date and group id
        for (int i = 0; i < listContents.length(); i++) {
            JSONObject oneRow = listContents.getJSONObject(i);
            System.out.println("oneRow = " + oneRow);

            String thisVisitDate = oneRow.getString("visitDate");
            String thisGrID = oneRow.getString("grId");

            // A row joins the current group only while both its date and its group id equal the
            // previous row's, which relies on the ordering keeping a visit's rows adjacent.
            if ((lastDate.equals(thisVisitDate) || lastDate.equals("nil")) && (lastGrID.equals(thisGrID) || lastGrID.equals("nil"))) {
                userList.put(oneRow);
            } else {
                superJSON.add(userList);


                userList = new JSONArray();
                userList.put(oneRow);

            }
            lastDate = thisVisitDate;
            lastGrID = thisGrID;
        }
        superJSON.add(userList);
        return superJSON;
    }

    /**
     * Writes every drug of the visit in one INSERT ... SELECT ... UNION ALL statement, where the
     * later SELECTs fill the columns by position. With isFirestore, the Firestore document is
     * created first and supplies the id.
     */
    public void insertVisits(String[] drugNames, String[] drugDoses, String patientID, String imgUrl, String patientDate, String doctorID, String placeID, String doctorName, String placeName, String note, boolean isFirestore, Context context) {
        String init_SQL = " INSERT INTO visits(item_id, item_type, F1, F2, F3, F5, f6, f9, f10, f11, f12, f13, f18) \n";
        String firestore_id = "";
        int grID = 0;

        note = note.replace("'", "''");
        String device = "~android@" + new AppUtils().getCurrentDateString();

        if(isFirestore){
//            get document ID from firestore
            firestore_id = FirestoreVisits.addVisit(drugNames, drugDoses, patientID, imgUrl, patientDate, doctorID, placeID, doctorName, placeName, note, database);
        } else {
//            get last maxID for sqlite database
            grID = Integer.parseInt(database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits where item_type not like '71._%'"));
            firestore_id = grID + "";
        }

        String SQL = init_SQL;
        String idToUse;
        for (int i = 0; i < drugNames.length; i++) {
            // Local rows get consecutive dotted ids, so grID 106 yields "106.", "107." and "108."
            // while f12 stays "106" on all of them. Firestore rows instead use the document id
            // plus the index, as FirestoreVisits does.
            idToUse = (isFirestore) ? firestore_id : grID + ".";
            if (i == 0) {
                SQL = SQL + "select '" + sqlText(idToUse) + "' as item_id, '72.' as item_type, '" + sqlText(device) + "' as f1,  '" +
                        drugNames[i].replace("'", "''") + "' as f2,  '" +
                        drugDoses[i].replace("'", "''") + "' as f3,   '3.' as f5, '" +
                        sqlText(imgUrl) + "' as f6,  '" +
                        sqlText(patientDate) + "' as f9, '" +
                        sqlText(patientID) + "' as f10,  '" +
                        sqlText(doctorID) + "' as f11, '" +
                        sqlText(firestore_id) + "' as f12, '" +
                        note + "' as f13,   '" +
                        sqlText(placeID) + "' as f18  \n";
            } else {
                String newId = (isFirestore) ? firestore_id + i : idToUse;
                SQL = SQL + " UNION ALL SELECT '" + sqlText(newId) + "' , '72.' , '" + sqlText(device) + "' ,  '" +
                        drugNames[i].replace("'", "''") + "' ,  '" +
                        drugDoses[i].replace("'", "''") + "',  '3.' , '" +
                        sqlText(imgUrl) + "',  '" +
                        sqlText(patientDate) + "' as f9, '" +
                        sqlText(patientID) + "' as f10,  '" +
                        sqlText(doctorID) + "' as f11, '" +
                        sqlText(firestore_id) + "' as f12, '" +
                        note + "' as f13,  '" +
                        sqlText(placeID) + "' as f18  \n";
            }

            grID++;
        }

        database.runStatement(SQL);
    }


    /**
     * drugIDs lists the visit's current row ids. Local rows are deleted and rewritten rather than
     * updated in place, and a Firestore visit's document is replaced before that.
     */
    public void updateVisits(String[] drugNames, String[] drugDoses, String drugIDs, String imgUrl, String patientDate, String patientID, String doctorID, String note, String placeID, String doctorName, String placeName, boolean isFirestore, Context context, String oldImgUrl) {
        String firestore_id = "";
        String sqlite_id;

        if(isFirestore){
            firestore_id = drugIDs.replace("'", "");
            // Steps forward until the next id is longer than the current one, so "abc,abc1,abc2"
            // keeps "abc" while "abc1,abc" ends on "abc".
            String[] idsSplit = firestore_id.split(",");
            //several comma-separated ids may be given; keep moving forward while the next id is not longer
            firestore_id = idsSplit[0];
            for (int i = 1; i < idsSplit.length; i++) {
                if(firestore_id.length() < idsSplit[i].length()){
                    break;
                }
                firestore_id = idsSplit[i];
            }
        }

        note = note.replace("'", "''");

        int maxID = 0;
        String device = "~android@" + new AppUtils().getCurrentDateString();

        if(isFirestore){

            FirestoreVisits.updateVisit(context, drugNames, drugDoses, firestore_id, imgUrl, patientDate, doctorID, note, placeID, doctorName, placeName, database);
        } else {
            // A local-only visit gets a fresh group id computed as in insertVisits, so its rows
            // are renumbered rather than keeping their old ids.
            maxID = Integer.parseInt(database.queryFirstString("select ifnull(max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits where item_type not like '71._%' "));
            firestore_id = maxID + "";
        }

        //------ delete old data
        String SQL = "delete from visits where item_id in(" + sqlIdList(drugIDs) + ") and item_type='72.' ";
        // The old rows go first because a Firestore visit's new rows can reuse the same ids.
        database.runStatement(SQL);


        //------ add new version
        String init_SQL = " INSERT INTO visits(item_id, item_type, F1, F2, F3, F5, f6, f9, f10, f11, f12, f13, f18) \n";
        SQL = init_SQL;
        for (int i = 0; i < drugNames.length; i++) {

            // Uses the same id scheme as insertVisits: dotted numbers rising with maxID for local
            // rows, or the document id plus the index for Firestore.
            sqlite_id = (isFirestore) ? firestore_id : maxID + ".";
            if (i == 0) {
                SQL = SQL + "select '" + sqlText(sqlite_id) + "' as item_id, '72.' as item_type, '" + sqlText(device) + "' as f1,  '" +
                        drugNames[i].replace("'", "''") + "' as f2, '" +
                        drugDoses[i].replace("'", "''") + "' as f3,   '3.' as f5, '" +
                        sqlText(imgUrl) + "' as f6,  '" +
                        sqlText(patientDate) + "' as f9, '" +
                        sqlText(patientID) + "' as f10,  '" +
                        sqlText(doctorID) + "' as f11, '" +
                        sqlText(firestore_id) + "' as f12, '" +
                        note + "' as f13,  '" +
                        sqlText(placeID) + "' as f18  \n";
            } else {
                String newId = (isFirestore) ? firestore_id + i : sqlite_id;
                SQL = SQL + " UNION ALL SELECT '" + sqlText(newId) + "' , '72.' , '" + sqlText(device) + "' ,  '" +
                        drugNames[i].replace("'", "''") + "' , '" +
                        drugDoses[i].replace("'", "''") + "',  '3.' , '" +
                        sqlText(imgUrl) + "',  '" +
                        sqlText(patientDate) + "' as f9, '" +
                        sqlText(patientID) + "' as f10,  '" +
                        sqlText(doctorID) + "' as f11, '" +
                        sqlText(firestore_id) + "' as f12, '" +
                        note + "' as f13,  '" +
                        sqlText(placeID) + "' as f18  \n";
            }

            maxID++;
        }

        database.runStatement(SQL);

        if(!isFirestore) return;

        // Stored files are cleaned only for Firestore visits whose image url changed.
        if(oldImgUrl.equals(imgUrl)) return;
        com.melleza.firestore.PendingFileRepository.deleteFilesExcept(oldImgUrl, imgUrl, context, database);
    }

}
