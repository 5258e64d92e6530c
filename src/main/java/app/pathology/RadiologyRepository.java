/*
 * Reads and writes radiology visits stored in the visits table as item_type '73.' rows. It builds
 * each SQL statement by string concatenation and runs it through DatabaseHelper. queryVisits
 * returns each matching row as its own one-element JSONArray, newest visit date first, with
 * columns renamed to the keys the adapter reads. insertVisit and updateVisit write the local row,
 * and when addToCloud is set they also go through VisitRepository, which on insert supplies the
 * new id.
 */
package app.pathology;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadiologyRepository {
    DatabaseHelper database;

    public RadiologyRepository(DatabaseHelper db) {
       database = db;
    }

    // Doubles single quotes so a value stays inside its SQL string literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void deleteVisit(String id){
        // Deletes by item_id alone, without checking item_type.
        String del = "delete from visits where item_id='" + escape(id) +"' \n";
        database.runStatement(del);
    }

    public ArrayList queryVisits(String patientID, String dF, String dT) throws JSONException {

        // f6 is returned twice, as imgUrl and oldImgUrl; updateVisit takes such an old list to
        // decide whether to call deleteFilesExcept.
        String r = "select  item_id radID, f1, f2 radRep, f3 radTitle, f6 imgUrl, f6 oldImgUrl, f9 visitDate, f10 patientID, f11 doctorID, " +
                "(select f2 from persons where item_id=p1.f11) doctorName, " +
                "(select f2 from places where item_id=p1.f18) placeName" +
                " from visits p1 where item_type='73.' and f10 = '" + escape(patientID) + "' ";

        if (!dF.equals("")) {
            // Dates come as dd/MM/yyyy and are compared as yyyy-MM-dd.
            String[] fDate = escape(dF).split("/");
            // Each date must split into three parts, or index 2 throws
            // ArrayIndexOutOfBoundsException. BETWEEN includes both end days, and dT is read only
            // when dF is non-empty.
            String[] tDate = escape(dT).split("/");
            // f9 holds dd/MM/yyyy: characters 7-10 are the year, 4-5 the month and 1-2 the day.
            // These are rebuilt as yyyy-MM-dd so that date() can compare and sort them.
            r =  r + " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) "+
                    "BETWEEN date('" + fDate[2]+"-"+fDate[1]+"-"+fDate[0] +
                    "') and date('" + tDate[2]+"-"+tDate[1]+"-"+tDate[0] + "')";
        }
        r = r + " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc";
        JSONArray results = database.queryToJsonArray(r);
        ArrayList ret = new ArrayList();

        if (results.length() == 0)
            return ret;

        // Each row is wrapped in its own JSONArray, giving the fragment one group per visit.
        for (int i = 0; i < results.length(); i++) {
            JSONArray parent = new JSONArray();

            parent.put(results.getJSONObject(i));
            ret.add(parent);
        }

        return ret;

    }


    public void insertVisit (String rT, String rR, String imgUrlsJson, String patientID,
                             String visitDate, String doctorID, String placeID,
                             String doctorName, String placeName, boolean addToCloud, Context c)
    {
        String insert, visitID;

        AppUtils appUtils = new AppUtils();
        String timestamp = appUtils.getCurrentDateString();
        // eID, the fixed prefix plus the current date string, is written to F1.
        String eID = "~android@" + timestamp;

        if (addToCloud) {
            visitID = VisitRepository.createVisit(rT, rR, imgUrlsJson, patientID,visitDate, doctorID, placeID, doctorName, placeName, database);
        } else{

            // Get visit ID
            String vIdQ = "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)" +
                    "+1 new_ID  from visits where item_type not like '71._%' ";

            visitID = Integer.parseInt(database.queryFirstString(vIdQ)) + ".";

        }
        insert =" INSERT INTO visits(item_id, item_type, F1, F2, F3, f5, f6, f9, f10, f11, f18) \n"
                + " VALUES('" + visitID + "', '73.' ,'" + eID +"', '" + rR.replace("'", "''") + "', '" + rT.replace("'", "''") +
                "' , '3.', '" + escape(imgUrlsJson)   + "', '" + escape(visitDate) +"', " +
                " '" + escape(patientID)  + "', '" + escape(doctorID) + "', '" + escape(placeID) + "') \n";

        database.runStatement(insert);

    }

    public void updateVisit (String radID, String rTitle, String rRep, String imgUrlsJson, String visitDate,
                             String doctorID, String placeID, String doctorName, String placeName, boolean addToCloud, Context c,
                             String oldImgUrlsJson)
    {


        AppUtils appUtils = new AppUtils();
        String timestamp = appUtils.getCurrentDateString();
        String eID = "~android@" + timestamp;


        // The local row is rewritten by item_id even when addToCloud is false; doctorName and
        // placeName are only passed to VisitRepository.
        String update = "update visits set f1='" + eID +"', " +
                "f2='" + rRep.replace("'", "''") + "',  " +
                "f3='" + rTitle.replace("'", "''") + "',  " +
                "f6='" + escape(imgUrlsJson)   + "', " +
                "f9='" + escape(visitDate) + "', " +
                "f11='" + escape(doctorID) + "', " +
                "f18='" + escape(placeID) + "'  " +
                "where item_id='" + escape(radID) + "' \n";



        database.runStatement(update);

        if (!addToCloud)
            return;

        VisitRepository.updateVisit (radID, rTitle, rRep, imgUrlsJson, visitDate, doctorID, placeID, doctorName, placeName, database);
        // File cleanup runs only when the image-list JSON text differs from the old one.
        if (oldImgUrlsJson.equals(imgUrlsJson))
            return;
        PendingFileRepository.deleteFilesExcept(oldImgUrlsJson, imgUrlsJson, c, database );


    }
}
