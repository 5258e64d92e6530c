/*
 * Reads and writes rows of the local visits table through DatabaseHelper by building SQL strings,
 * with values passed through escapeSql. Dates are kept in f2 as dd/MM/yyyy text and times in f7,
 * so ordering and range filters rebuild an ISO date with substr inside SQLite. Insert and update
 * both take a cloud flag: with it, insert gets its id from VisitFirestoreSync instead of the next
 * local number, and update also replaces the Firestore copy.
 */
package app.visits2;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import org.json.JSONArray;

public class VisitRepository {

	DatabaseHelper db;
	
	public VisitRepository(DatabaseHelper db) {
		super();
		this.db = db;
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs on the db parameter, not on the field.
	 */
	public void deleteVisit(String visitId, DatabaseHelper db)
	{
		db.runStatement("delete from visits "
				+ " where item_id='" + escapeSql(visitId) + "' \n");

	}
	public JSONArray queryVisits(String patientId, String fromDate, String toDate, DatabaseHelper db)
	{
		
// Doctor and place names are not read from the visit row but looked up in persons and places by
// the ids in f11 and f18, giving null when nothing matches. vID drops the dots from item_id, so
// "103." reads as 103.
String q = "select distinct p1.item_id visitID, p1.f2 visitDate, p1.f7 visitTime, f6 visitType, p1.item_type itemType, "
		+ "cast(REPLACE(p1.item_id, '.', '') as int) vID, "
		+ "f11 doctorID, "
		+ "f12 note, "
		+ "f18 placeId,"
		+ "(select f2 from persons where item_id=p1.f11) doctorName,"
		+ "(select f2 from places where item_id=p1.f18) placeName"
				
				
+ " from Visits  p1 where \n"

		+ "p1.item_type='7.' "
		
		+ " and p1.f3='" + escapeSql(patientId) + "' "
			
		+ " ";
		
// An empty fromDate skips the range; toDate is only read when fromDate is set, and both must be
// dd/MM/yyyy.
if (!fromDate.equals(""))
{
		String arr[] = escapeSql(fromDate).split("/");
		String arr2[] = escapeSql(toDate).split("/");
	

	// substr takes the day from position 1, the month from 4 and the year from 7 and joins them as
	// yyyy-MM-dd for date() to compare; BETWEEN includes both ends.
	q += " and "
			+ "date("
			+ "substr(f2, 7, 4) || '-' || "
			+ "substr(f2, 4, 2) || '-' || "
			+ "substr(f2, 1, 2)" 
		+ ") "
			+ "BETWEEN "
			+ "date('"+arr[2] + "-" +arr[1] + "-" +arr[0]+"') "
			+ "and "
			+ "date('"+arr2[2] + "-" +arr2[1] + "-" +arr2[0]+"')";
}

// Newest date first.
q += " order by date("
		+ "substr(f2, 7, 4) || '-' || "
		+ "substr(f2, 4, 2) || '-' || "
		+ "substr(f2, 1, 2)" 
	+ ") desc ";
		
// SQLite's cast reads only the leading digits, so a time such as "14:30" sorts as 14.
q += ", cast(REPLACE(p1.f7, '.', '') as int) desc \n";
		
		return db.queryToJsonArray(q);
	}
	
	public String insertVisit(String patientId, 
							  String visitDate, 
							  String visitTime,
							  String visitType, 
							  String doctorId,
							  String note, 
							  String placeId,
							  String doctorName,
							  String placeName,
							  boolean cloud,
							  Context context
							  
			) {
		
		
	
		// Create the app key
		AppUtils appUtils = new AppUtils();
		// F1 gets "~android@" followed by AppUtils' current date string, on insert and on update
		// alike.
		String appKey = "~android@"
				+ appUtils.getCurrentDateString();

		String id = "";

		if (cloud)
			id = VisitFirestoreSync.insertVisitRecord(patientId, visitDate, visitTime, visitType, doctorId, note, placeId, doctorName, placeName, db);
		else {
			
			// The next local id is one above the largest numeric item_id, leaving out item types
			// like '71._', and starts at 101 on an empty table; for example, "101." and "102."
			// give "103.".
			String max = db.queryFirstString("select "
					+ "ifnull( max("
					+ "cast(replace(item_id, '.', '') as int)"
					+ "), 100)+1 new_ID "
					+ " from visits " + " where item_type not like '71._%'");
			
			
			id = max + ".";
		}
			// The note is escaped inline, the same way escapeSql does it.
			String notes = note.replace("'", "''");
			
			
			
			// New record
				String statement = " INSERT INTO visits"
						+ "(" 
						+ "item_id, " 
						+ "item_type, " 
						+ "F1, " 
						+ "F2, " 
						+ "F3, "
						+ "F4, " 
						+ "F5, " 
						+ "f6, " 
						+ "f7, "
						+ "f11, " 
						+ "f12, " 
						+ "f18) \n" 
						+ " VALUES(" 
						+ "'"+ escapeSql(id) + "'" 
						+ ",'7.','"
						+ appKey + "',"
						+ "'" 
						+ escapeSql(visitDate) + "',  "
						+ "'"+escapeSql(patientId)+"', "
						+ "'', '3.',  '"
						+ escapeSql(visitType) + "', '"
						+ escapeSql(visitTime) + "',  '" 
						+ escapeSql(doctorId)
						+ "', '" 
						+ notes + "', '" 
						+ escapeSql(placeId) + "'"+ 
						" );"
						+ " \n";
			
				
				
				
				
				// Doctor and place names are not written to the local row; only the Firestore copy
				// keeps them.
				db.runStatement(statement);
			
			return id;
	}

	/**
	 * The local row is updated first in every case, and the cloud copy follows only when cloud is
	 * true. f1 and f5 are reset on each update, with the same values as on insert.
	 */
	public void updateVisit(String visitID, 
			  String visitDate, 
			  String visitTime,
			  String visitType, 
			  String doctorId,
			  String note, 
			  String placeId,
			  String doctorName,
			  String placeName,
			  boolean cloud,
			  Context context) {
		
		
		AppUtils appUtils = new AppUtils();
		String appKey = "~android@"
				+ appUtils.getCurrentDateString();
		
		String notes = note.replace("'", "''");
		
		String statement = null;
		
		statement = "update visits "
								+ "set f1='"
								+ appKey
								+ "', f2='"
								+ escapeSql(visitDate) + "', "
								+ " f5='3."
								+ "', f6='" + escapeSql(visitType) + "', f7='"
								+ escapeSql(visitTime) + "', f11='" + escapeSql(doctorId)
								+ "', f12='" + notes + "', f18='" + escapeSql(placeId) + "' "
								+ " where item_id='" + escapeSql(visitID) + "'; \n";
		
		db.runStatement(statement);
		
		// syncronize the update with firebase
		if (!cloud)
			return;
		
		// Update the visit document on firebase
		VisitFirestoreSync.updateVisitRecord(visitID, 
				visitDate, 
				visitTime, 
				visitType, 
				doctorId, 
				note, 
				placeId, 
				doctorName, 
				placeName, 
				db);


		
	}

}
