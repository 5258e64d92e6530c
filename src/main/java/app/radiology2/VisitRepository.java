/*
 * Local SQL access to radiology visits, which are rows of the visits table with item_type '75.'.
 * Column mapping: f2 report, f3 title, f6 image list JSON, f9 date as dd/mm/yyyy, f10 patient, f11
 * doctor id, f18 place id. fetchVisitGroups returns one single-object JSONArray per visit, newest
 * first, in the form VisitListFragment iterates. Insert and update write locally and, when asked,
 * mirror to Firestore through VisitFirestoreWriter. Text values have their single quotes doubled
 * before being embedded in SQL.
 */
package app.radiology2;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.PendingFileRepository;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitRepository {
    DatabaseHelper database;
    public VisitRepository(DatabaseHelper db){
        database = db;
    }
    /**
     * Deletes by item_id alone, whatever the item type.
     */
    public void deleteVisit(String id) {
        String aSql = "delete from visits where item_id='" + id.replace("'", "''") + "' \n";

        database.runStatement(aSql);
    }

    public ArrayList fetchVisitGroups(String patientID, String dateFrom, String dateTo) throws JSONException {
        // The aliases are the keys the adapter reads. doctorName and placeName come from
        // subqueries on persons and places by f11 and f18.
        String aSql = "select  item_id radID, f1, f2 radRep, f3 radTitle, f6 imgUrl, f6 oldImgUrl, f9 visitDate, f10 patientID, f11 doctorID,f18 placeId, (select f2 from persons where item_id=p1.f11) doctorName ,(select f2 from places where item_id=p1.f18) placeName from visits p1 where item_type='75.' and f10 = '" + patientID.replace("'", "''") + "' ";
        boolean isDateSearch = !dateFrom.equals("");
        if (isDateSearch) {
            // Both dates are split on "/" and rebuilt as yyyy-mm-dd for SQLite's date(); BETWEEN
            // includes both ends. dateTo must then also have three parts.
            String[] from = dateFrom.split("/");
            String[] to = dateTo.split("/");
            String date_condition = " date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) BETWEEN date('" + from[2] + "-" + from[1] + "-" + from[0] + "') and date('" + to[2] + "-" + to[1] + "-" + to[0] + "')";
            aSql += " and" + date_condition;
        }

        // f9 is rearranged from dd/mm/yyyy so that sorting is by real date, newest first.
        aSql += " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) desc";

        JSONArray data = database.queryToJsonArray(aSql);
        System.out.println("data--> " + data);
        ArrayList orders = new ArrayList();

        if (data.length() == 0) {
            return orders;
        }

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            JSONArray obj1 = new JSONArray();
            obj1.put(obj);
            orders.add(obj1);
        }

        return orders;

    }
    /**
     * Returns a list holding one inner list of the distinct values of the given column. condition
     * is appended as given.
     */
    public ArrayList queryDistinctNames(String item_type, String field, String condition) throws JSONException {
        ArrayList viewData = new ArrayList();
        ArrayList objList = new ArrayList();
        String aSql = "select distinct " + field + " name from visits p1  where item_type='" + item_type.replace("'", "''") + "' ";
        if (!condition.isEmpty()) aSql += " and " + condition + " ";
        aSql += " order by  " + field + " ";

        System.out.println("aSql = " + aSql);

        JSONArray data = database.queryToJsonArray(aSql);
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String value = obj.getString("name");
            objList.add(value);
        }
        viewData.add(objList);
        return viewData;
    }

    /**
     * f1 is stamped "~android@" plus the current date string, and f5 is fixed to '3.'. doctorName
     * and placeName are passed only to the Firestore writer.
     */
    public void insertVisit(String title,  String visitRep, String imageURLList, String patientID, String dateTime, String doctorID, String placeID, String doctorName, String placeName, boolean useFirestore ,Context context) {
        AppUtils au = new AppUtils();
        String f1 = "~android@" + au.getCurrentDateString();

        String aNewId = "";

        if(useFirestore){
            aNewId = VisitFirestoreWriter.saveVisit( title, visitRep, imageURLList, patientID, dateTime, doctorID, placeID, doctorName, placeName, database);
        }else{
            // The next id is the largest item_id with dots removed, cast to int (100 when none
            // exist), plus 1, followed by a dot. Example: "101." and "102." give "103.". An empty
            // table gives "101.".
            aNewId = Integer.parseInt(database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits where item_type not like '71._%' ")) + ".";
        }

        String aSql = " INSERT INTO visits(item_id, item_type, f1, f2, f3, f5, f6, f9, f10, f11 , f18) \n " +
                "VALUES('" + aNewId + "', '75.' ,'" + f1 + "', " +
                "'"+visitRep.replace("'", "''")+"', " +
                "'"+ title.replace("'", "''")+"' , " +
                "'3.', " +
                "'" + imageURLList.replace("'", "''") + "', " +
                "'" + dateTime.replace("'", "''") + "',  " +
                "'" + patientID.replace("'", "''") + "', " +
                "'" + doctorID.replace("'", "''") + "', " +
                "'" + placeID.replace("'", "''") + "' ) \n";

        database.runStatement(aSql);

    }

    /**
     * Updates the local row first. Only with useFirestore does it update the cloud copy, and only
     * when the image list changed does it remove files in the old list that are absent from the
     * new one.
     */
    public void updateVisit(String itemID, String title, String visitRep, String imageURLList, String dateTime, String doctorID, String placeID, String doctorName, String placeName, boolean useFirestore, Context context, String existingImgUrlList) {
        String f1 = "~android@" + new AppUtils().getCurrentDateString();

        String aSql = "update visits set f1='" + f1 + "', " +
                "f2='" + visitRep.replace("'", "''") + "',  " +
                "f3='" + title.replace("'", "''") + "',  " +
                "f6='" + imageURLList.replace("'", "''") + "', " +
                "f9='" + dateTime.replace("'", "''") + "', " +
                "f11='" + doctorID.replace("'", "''") + "' , " +
                "f18='" + placeID.replace("'", "''") +
                "' where item_id='" + itemID.replace("'", "''") + "' \n";

        database.runStatement(aSql);
        if(!useFirestore) return;

        VisitFirestoreWriter.updateVisit(itemID,  title, visitRep, imageURLList, dateTime, doctorID, placeID, doctorName, placeName, database);

        if(existingImgUrlList.equals(imageURLList)) return;

        PendingFileRepository.deleteFilesExcept(existingImgUrlList, imageURLList, context, database);
    }
}
