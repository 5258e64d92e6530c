/*
 * Reads and writes doctor records in the persons table, and a unit record, through DatabaseHelper
 * by building SQL strings. Text values sit inside single quotes with every ' doubled, either by
 * quote or by an inline replace. Queries return JSONArray rows aliased to keys such as name,
 * special, phoneNo, email and addressLatLng, the keys the list adapter reads. New ids are the
 * largest numeric id plus one, stored with a trailing dot.
 */
package app.doctor;

import android.text.TextUtils;

import app.data.DatabaseHelper;
import app.data.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PersonRepository {

    /**
     * Removes only the persons row; visits and appointments that point to the id keep their
     * references.
     */
    public void deletePerson(String id, DatabaseHelper db) {

        // Delete a person

            String sql = "delete from persons  where item_id='"+quote(id)+"' \n";
            db.runStatement(sql);
    }
    /**
     * Deletes the person first, then sets visits.f11 and appoint.f10 to null wherever they hold
     * this id. It returns true without checking the outcome of any statement.
     */
    public boolean deletePersonAndReferences(String id,DatabaseHelper db, android.content.Context ctx) {

        // Delete the person and clear references to it from visits and appointments


        String sql = "delete from persons  where item_id='"+quote(id)+"' \n";
        db.runStatement(sql);
        sql = "update visits set f11=null where f11='"+quote(id)+"' ";
        db.runStatement(sql);
        sql = "update appoint set f10=null where f10='"+quote(id)+"' ";
        db.runStatement(sql);
        return true;
    }


    /**
     * The doctorId row is excluded, so keeping a record's current name counts as unique. An empty
     * result from queryFirstString is treated as no clash.
     */
    public boolean isUniqueName(String name, DatabaseHelper db, String doctorId) {

        name= name.replace("'", "''");

        String sql="select item_id from persons where f2='"+name+"' and  item_id != '"+quote(doctorId)+"'";
        String doctorId2 = db.queryFirstString(sql);
        if (doctorId2.isEmpty()) return true;

        return false;
    }

    public JSONArray getPersonDetails(String doctorID, DatabaseHelper db) {
        String whereClause = "";
        whereClause = "where item_id = '"+quote(doctorID)+"'  ";

        String sql = "select " +
                "item_id id, " +
                "f2 name, " +
                "f3 special, " +
                "f4 mobileNo, " +
                "f5 address, " +
                "f6 imgUrl, " +
                "f13 phoneNo, " +
                "f14 email, " +
                "f15 addressLatLng " +
                "from persons  " +
                " "+whereClause + " " +
                "order by f2";
        System.out.println(sql);
        return db.queryToJsonArray(sql);
    }

    /**
     * If several rows share the name, queryFirstString gives back the id from the first row
     * returned.
     */
    public String findPersonIdByName(String name, DatabaseHelper db) {

        name = name.replace("'", "''");
        String s_sql = "select item_id from persons where f2='"+name+"'";
        return db.queryFirstString(s_sql);
    }

    /**
     * Returns a one-element list whose only element is the list of names, so callers must unwrap
     * get(0).
     */
    public ArrayList getDoctorsNamesAndIds(DatabaseHelper db) throws JSONException {

        ArrayList doctors = new ArrayList();
        ArrayList doctorsWithIDs = new ArrayList();

        JSONArray doctorRows = db.queryToJsonArray("select distinct item_id doctorIDs,  f2 doctor from persons p1 where item_type in('6.') order by item_type, f2 ");
        for (int i=0;i<doctorRows.length();i++){
            doctors.add(doctorRows.getJSONObject(i).getString("doctor"));
        }
        doctorsWithIDs.add(doctors);
        return doctorsWithIDs;
    }
    public ArrayList getSpecialties (DatabaseHelper db)throws JSONException  {

        ArrayList specialties = new ArrayList();

        JSONArray specialty = db.queryToJsonArray("select distinct  f3 special from persons p1 where item_type in('6.') order by item_type, f2 ");
        for (int i=0;i<specialty.length();i++){
            specialties.add(specialty.getJSONObject(i).getString("special"));
        }
        return specialties;
    }
    public  String getUnitName(DatabaseHelper db){
        String unitName = db.queryFirstString("select f2  from unit where item_type='30.' ");
        if (unitName.equals("")) return "";
        return unitName;
    }

    /**
     * An empty or blank search returns every row without the '#' filter. A digits-only search
     * matches one id exactly, with the dot added: "12" becomes item_id '12.'. Anything else is a
     * substring match on the name. The empty check must come first, because ^[0-9]*$ also matches
     * an empty string.
     */
    public JSONArray searchPersons(String searchString, DatabaseHelper db) {
        searchString  = searchString.replace("'", "''");
        System.out.println("Query ="+searchString);
        String whereClause = "";
        if (TextUtils.isEmpty(searchString.trim())) {
            whereClause = "";
        } else if (searchString.trim().matches("^[0-9]*$")) {
            whereClause = "where item_id = '"+searchString.trim()+".'  and f1 not like '#%' ";
        } else {
            whereClause = "where f2 like  '%"+searchString+"%'  and f1 not like '#%' ";
        }
        String sql = "select " +
                "item_id id, " +
                "f2 name, " +
                "f3 special, " +
                "f4 mobileNo, " +
                "f5 address, " +
                "f6 imgUrl, " +
                "f13 phoneNo, " +
                "f14 email, " +
                "f15 addressLatLng " +
                "from persons  " +
                " "+whereClause + " " +
                "order by f2";
        System.out.println(sql);
        return db.queryToJsonArray(sql);
    }

    /**
     * Strips the dots from the ids, casts them to integers and takes max+1, or 1 when the table is
     * empty; for ids "3." and "10." the new id is "11.". The helper is closed at the end, so
     * callers must not reuse db afterwards.
     */
    public void insertUnit(String unitName, DatabaseHelper db){
        String tempName="~android@"+ AppUtils.getTodayDate();
         int newId=Integer.parseInt(db.queryFirstString(
                 "select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID " +
                        " from unit; "));

                db.runStatement(" INSERT INTO unit(item_id, item_type, f1, f2)  " +
                " VALUES('"+ newId + ".', '30.', '"+tempName+"', '"+unitName.replace("'", "''")+"') ");
        db.close();
    }

    public String insertPerson(String personName,DatabaseHelper db){

        personName = personName.trim();
        personName = personName.replace("'", "''");
        String tempName="~and@"+ new AppUtils().getCurrentDateString();
        // The fallback of 100 makes the first person "101."; otherwise, with "105." as the largest
        // id, the new id is "106.".
        String newIdDoctor = db.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "  +
                        "from persons")+ ".";

        String sql = "INSERT INTO persons(item_id, item_type, F1, F2)  " +
                " VALUES('" + newIdDoctor + "','6.','" + tempName + "','"+personName+"' ); \n";
        // The INSERT runs through queryFirstString, and its result is discarded.
        db.queryFirstString(sql);
        return newIdDoctor;
    }

    /**
     * Doubles each single quote; a null passes through, and string concatenation then writes the
     * text null between the quotes.
     */
    private static String quote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
