/*
 * Data access for place rows in the places table, marked by item_type '8.'. Every method builds
 * SQL by string concatenation after doubling single quotes, and runs it through DatabaseHelper.
 * Ids are numeric strings with a trailing dot, such as "101.". The column aliases in the select
 * queries (name, phoneNo, email, addressLatLng, imgUrl) are the JSON keys that PlaceListAdapter
 * reads.
 */
package app.places;

import android.text.TextUtils;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaceDao {

    /**
     * Returns true when no other place row has this name in f2, where the row with id rowid is
     * excluded so a place can keep its own name. An empty first result counts as no match.
     */
    public boolean isNameUnique(String nameValue, DatabaseHelper db, 
            String rowid) {
        
        // replace for special characters
        nameValue = nameValue.replace("'", "''");        
        // String.valueOf turns a null rowid into the text "null", which excludes no real row. A
        // null nameValue throws at the replace call above.
        rowid = String.valueOf(rowid).replace("'", "''");
        
        String sql = "select item_id from places where f2='"+nameValue+"' "
                + "and item_type='8.' "
                + "and  item_id != '"+rowid+"'";   

        // Check if place name already exists
        String tableName = db.queryFirstString(sql);   
        
        if(tableName.isEmpty()) {
            return true;                
        }
        else{
            return false;
        }
    }
    

    /**
     * Deletes by id alone, without checking item_type, and returns true whatever the statement
     * did.
     */
    public boolean deletePlace(String itemId, DatabaseHelper db) {
        itemId = String.valueOf(itemId).replace("'", "''");

        String delSQL = "delete from places " 
                + " where item_id='" + itemId + "' \n";

        db.runStatement(delSQL);   
        return true;
    }


    /**
     * Returns the JSON rows for one place id, using the same columns as searchPlaces.
     */
    public JSONArray getPlaceDetails(String rowid, DatabaseHelper db) {
        String sql, where;
        JSONArray jsonArray;

        rowid = String.valueOf(rowid).replace("'", "''");

        where = "where item_id = '" + rowid + "' "
                + " and item_type='8.' ";


        // search statement
        sql = "select item_id id, f2 name, f3 special, f4 mobileNo, "
                + "f5 address, f6 imgUrl, f13 phoneNo, "
                + "f11 email, f12 addressLatLng from places  "
                + " " + where
                + " order by f2";

        System.out.println(sql);

        // execute query and write result to json array
        jsonArray = db.queryToJsonArray(sql);
        return jsonArray;
    }

    /**
     * Returns the id of the first place whose name matches exactly, or whatever queryFirstString
     * gives when there is no match.
     */
    public String findPlaceIdByName(String nameValue, DatabaseHelper db) {
        // replace for special characters
        nameValue = nameValue.replace("'", "''");
        String placeItemId = db.queryFirstString("select item_id from places where f2='"+nameValue+"' "
                + "and item_type='8.' ");
        return placeItemId;
    }    
    
    /**
     * Returns a one-element list whose only element is the list of place names in f2 order.
     * Distinct applies to the id and name pair together, so two places with the same name both
     * appear.
     */
    public ArrayList getPlaceNames(DatabaseHelper db) throws JSONException {
        ArrayList places=new ArrayList();
        String sql;
        JSONArray jsonArray;
        String place;

        ArrayList finalPlaces = new ArrayList();
        
        sql = "select distinct item_id placeIDs,  f2 place "
                + "from places p1 "
                + "where item_type in('8.') " 
                + "order by item_type, f2 ";

        jsonArray = db.queryToJsonArray(sql);

        for (int i = 0; i < jsonArray.length(); i++) {
            place = jsonArray.getJSONObject(i).getString("place"); // name of place
            
            places.add(place);
        }



        finalPlaces.add(places);

        return finalPlaces;
    }
    
    /**
     * Returns the specialty values from f3, with distinct applied to f3 alone.
     */
    public ArrayList getSpecialties(DatabaseHelper db) throws JSONException {
        ArrayList specs=new ArrayList();
        String sql;
        JSONArray jsonArray;
        String specialty;
        
        sql = "select distinct  f3 special "
                + "from places p1 "
                + "where item_type in('8.') " 
                + "order by item_type, f2 ";

        jsonArray = db.queryToJsonArray(sql);

        for (int i = 0; i < jsonArray.length(); i++) {
            specialty = jsonArray.getJSONObject(i).getString("special"); // specialty of place
            
            specs.add(specialty);
        }

        return specs;
    }


    /**
     * Checks for at least one place row; limit 1 stops the query after the first match.
     */
    public boolean hasNoPlaces(DatabaseHelper db) {
        String sql = "select item_id from places where item_type='" 
                + "8." + "' limit 1";
        String tableName = db.queryFirstString(sql);
        
        if(tableName.isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Inserts a trimmed name as a new place and returns its generated id with the trailing dot.
     */
    public String insertPlace(String nameValue, DatabaseHelper db) {
        // replace for special characters
        nameValue = nameValue.trim();
        nameValue = nameValue.replace("'", "''");  
        
        String currTime = "~and@" + new AppUtils().getCurrentDateString();
        
        // set new id
        String rowid = db.queryFirstString(
                "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "
                + "from places")+".";

        String sql = "INSERT INTO places(item_id, item_type, F1, F2) "
                +  "  VALUES('"+rowid+"','8.','"
                + currTime+"','"+ nameValue +"' ); \n";

        // The insert runs through the query method, and its return value is ignored.
        db.queryFirstString(sql);
        
        return rowid;
    }     
    
    
    // search for places
    public JSONArray searchPlaces(String query, DatabaseHelper db) {
        String sql, search= "";
        JSONArray jsonArray;

       query = query.replace("'", "''");

        System.out.println("Query ="+query);

        if(TextUtils.isEmpty(query.trim())) {
            
            search = " where item_type='8.' ";    
        }
        else {
            // if search with ID number
            if (query.trim().matches("^[0-9]*$")) {
                search = "where item_id = '" + query.trim() + ".' "
                    + " and item_type='8.' ";
            }
            else {
                // This branch uses the untrimmed query, so leading or trailing spaces become part
                // of the LIKE pattern.
                search = "where f2 like  '%" + query + "%' "
                    + " and item_type='8.' ";
            }
        }

        // search statement
        sql = "select item_id id, f2 name, f3 special, f4 mobileNo, "
                + "f5 address, f6 imgUrl, f13 phoneNo, "
                + "f11 email, f12 addressLatLng from places  "
                + " " + search
                + " order by f2";

        System.out.println(sql);

        // execute query and write result to json array
        jsonArray = db.queryToJsonArray(sql);
        return jsonArray;
    }

}
