/*
 * Stores surgery visits as rows of the visits table with item_type '78.', building SQL strings in
 * which single quotes inside values are doubled. insertVisit takes its id from
 * VisitStore.saveVisit when saving online and otherwise computes the next local id. updateVisit
 * always writes locally first; when saving online it then updates the remote copy and deletes
 * attachments dropped since prevAtachments. listVisits reads one patient's rows with doctor and
 * place names looked up by id.
 */
package app.surgeries;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRepository {
    DatabaseHelper db ;
    public VisitRepository(DatabaseHelper db){this.db = db;}


    public void insertVisit(String title, String report, String attachments,
            String patientId, String date, String doctorId, String placeId, String doctorName,
            String placeName, boolean saveOnline, Context context) {

        String newRec;
        String recData;
        // F1 gets "~android@" followed by the current date string, for both insert and update.
        recData = new AppUtils().getCurrentDateString();
        recData = "~android@" + recData;
        // The local id is the largest numeric item_id among rows whose type is not like '71._%',
        // plus 1, or 101 on an empty table, so a max of '205.' gives '206.'.
        if (saveOnline) newRec = VisitStore.saveVisit(title, report, attachments, patientId, date, doctorId, placeId,
                doctorName, placeName, db);
        else newRec = Integer.parseInt(db.queryFirstString( "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits where item_type not like '71._%' ")) + ".";
        String ss;
        // f5 is always '3.'. doctorName and placeName are not stored locally.
        ss = " INSERT INTO visits(item_id, item_type, F1, F2, F3, f5, f6, f9, f10, f11, f18) \n"+
                " VALUES('"+newRec+"', '78.' ,'"+recData +"', '"+ report.replace("'", "''") +"', '" + title.replace("'", "''") + "' , '" +
                "3." + "', '"+attachments.replace("'", "''") +"', '"+ date.replace("'", "''") +"',  '"+ patientId.replace("'", "''") + "', '"+ doctorId.replace("'", "''") + "', '"+ placeId.replace("'", "''") + "' ) \n" ;
        db.runStatement(ss);
    }



    public void updateVisit(String visitID, String title, String report, String attachments, String date,
                            String doctorId, String placeId, String doctorName, String placeName,
                               boolean saveOnline, Context context, String prevAtachments) {
        String recData;
        recData = new AppUtils().getCurrentDateString();
        recData = "~android@" + recData;
        String ss;
        ss = "update visits set f1='" + recData + "', f2='" + report.replace("'", "''") + "',  f3='" + title.replace("'", "''") +
                "',  f6='" + attachments.replace("'", "''") + "', f9='" + date.replace("'", "''") + "', f11='" + doctorId.replace("'", "''") + "' , f18='" + placeId.replace("'", "''") + "'  where item_id='" +visitID.replace("'", "''") + "' \n";
        db.runStatement(ss);
        // The remote update and the attachment cleanup run only when saving online, and the
        // cleanup is skipped when the attachment list is unchanged.
        if (!saveOnline) return;
        VisitStore.updateVisit(visitID, title, report, attachments, date, doctorId, placeId, doctorName, placeName, db);
        if(prevAtachments.equals(attachments)) return;
        PendingFileRepository.deleteFilesExcept(prevAtachments, attachments, context, db);
    }


    public void deleteVisit(String visitId){
        String ss;
        ss = "delete from visits where item_id='" + visitId.replace("'", "''") + "' \n";
        // Removes the row only from the local table.
        db.runStatement(ss);
    }


    /**
     * Lists the surgery visits of a patient, optionally limited to a date range
     * given as dd/MM/yyyy, newest first. Each entry is a JSONArray holding one row.
     */
    public ArrayList listVisits(String patientId, String dateFrom, String dateTo) throws JSONException {
        String qq;
        qq = "select  item_id surgID, f1, f2 surgRep, f3 surgTitle, f6 imgUrl, f6 oldImgUrl," +
                          " f9 visitDate, f10 patientID, f11 doctorID, f18 placeId, " +
                          " (select f2 from persons where item_id=p1.f11) doctorName, " +
                          " (select f2 from places where item_id=p1.f18) placeName " +
                          " from visits p1 where item_type='78.' and f10 = '" + patientId.replace("'", "''") + "' " ;

        // Only dateFrom is checked, so when it is set, dateTo must also be dd/MM/yyyy. Each part
        // is reversed into yyyy-MM-dd, and f9, stored as dd/MM/yyyy, is rebuilt the same way with
        // substr, so date() compares like values.
        if(!dateFrom.equals("")) {
            String[] dd = dateFrom.split("/");
            String[] ee = dateTo.split("/");

            qq = qq + " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('" + dd[2] + "-" + dd[1] + "-" + dd[0] + "')" +
                    " and date('" + ee[2] + "-" + ee[1] + "-" + ee[0] + "')";
        }
        // Sorts on the same rebuilt date so the newest visit comes first.
        qq = qq + " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc";

        JSONArray res = db.queryToJsonArray(qq);
        ArrayList wrapper = new ArrayList<>();
        // An empty result returns an empty list.
        if (res.length() == 0) return wrapper;

        // Each row goes into its own one-element JSONArray.
        for (int ii = 0; ii < res.length(); ii++) {
            JSONObject group = res.getJSONObject(ii);
            JSONArray innerRow = new JSONArray();
            innerRow.put(group);
            wrapper.add(innerRow);
        }
        return wrapper;
    }

}
