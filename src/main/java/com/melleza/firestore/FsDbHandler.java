/*
 * Moves records between the local database tables and a remote document store, one record at a
 * time. fetchNextRecord reads the next row whose user_id is still null from the table chosen by
 * tableIndex. It swaps that row's local foreign keys for the remote ids found through old_item_id
 * and folds sibling drug, test, symptom and diagnosis rows into the parent map. After upload,
 * updateItem writes the new item_id, owner columns and user_id back, which takes the row out of
 * later fetches. insertRecord stores incoming documents, and the remaining methods seed the
 * default attributes row, units and login data.
 */
package com.melleza.firestore;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.drug.FirestoreVisits;
import app.exam.VisitDao;
import app.exam.VisitSync;
import app.glucose.DeviceIdProvider;
import app.investigation.VisitWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FsDbHandler {

	DatabaseHelper db;
	Context context;
	/**
	 * Selects the table being worked on: 0 patients, 1 persons, 2 places, 3 visits, 4 unit, 5
	 * appoint, 6 attributes. This matches both the query in buildSelectUnsyncedQuery and the
	 * tables array in updateItem; other values give no query.
	 */
	public int tableIndex = 0;

	/**
	 * Item id of the attributes row created by the two-argument constructor; only that row is
	 * picked up for table index 6. The one-argument constructor leaves it unset.
	 */
	String attributesId;

	public FsDbHandler(DatabaseHelper db) {
		this.db = db;
	}

	public FsDbHandler(Context context, DatabaseHelper db) {

		this.context = context;
		this.db = db;
		// Each construction inserts a fresh attributes row, and context must already be set
		// because createDefaultAttributes reads attribute values through it.
		this.attributesId = createDefaultAttributes();

	}

	/**
	 * Collects a visit's drug rows, found by f12 equal to the item_id without dots ("123." becomes
	 * "123"), into drugData as drug/dose pairs. The parent's own f2 and f3 are dropped because the
	 * head row is itself one of those rows. With no matches the map is left unchanged; an
	 * unreadable row is skipped.
	 */
	private void addDrugData(Map aMap) {

		List<Map<String, String>> rows = new ArrayList<>();

		String visitID = aMap.get("item_id").toString().replace(".", "");

		String sql = "select  f2, f3 from visits where item_type='72.' and f12='" + visitID + "' ";
		JSONArray ja = db.queryToJsonArray(sql);

		if (ja.length() == 0) {
			return;
		}

		for (int i = 0; i < ja.length(); i++) {

			try {

				JSONObject jo = ja.getJSONObject(i);

				Map<String, String> m = new HashMap<>();
				m.put("drug", jo.getString("f2"));
				m.put("dose", jo.getString("f3"));

				rows.add(m);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		aMap.put("drugData", rows);
		aMap.remove("f2");
		aMap.remove("f3");

	}

	/**
	 * Gathers child rows by item_id prefix: with item_id "5." the pattern '5._%' matches "5.1" or
	 * "5.12" but not "5." itself, since the LIKE wildcard _ needs one more character. Type 71.1.
	 * rows become symptoms and 71.4. rows diagnoses; other types are ignored, and an empty list
	 * adds no key.
	 */
	private void addSymptomsAndDiagnoses(Map aMap) {

		String visitID = aMap.get("item_id").toString();

		String sql = "select item_type,  f2 from visits where item_id like '" + visitID + "_%'";
		JSONArray ja = db.queryToJsonArray(sql);

		if (ja.length() == 0) {
			return;
		}

		List<String> symptoms = new ArrayList<>();
		List<String> diagnoses = new ArrayList<>();

		for (int i = 0; i < ja.length(); i++) {

			try {

				JSONObject jo = ja.getJSONObject(i);

				if (jo.getString("item_type").equals("71.1.")) {
					symptoms.add(jo.getString("f2"));
				}

				if (jo.getString("item_type").equals("71.4.")) {
					diagnoses.add(jo.getString("f2"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		if (symptoms.size() > 0) {
			aMap.put("symptoms", symptoms);
		}

		if (diagnoses.size() > 0) {
			aMap.put("diagnoses", diagnoses);
		}

	}

	/**
	 * Same scheme as addDrugData for test rows linked by f14, giving test, result and normal
	 * entries; get().toString() turns numeric column values into text.
	 */
	private void addTestData(Map aMap) {

		List<Map<String, String>> rows = new ArrayList<>();

		String visitID = aMap.get("item_id").toString().replace(".", "");

		String sql = "select  f2, f3, f4 from visits where item_type='74.' and f14='" + visitID + "' ";
		JSONArray ja = db.queryToJsonArray(sql);

		if (ja.length() == 0) {
			return;
		}

		for (int i = 0; i < ja.length(); i++) {

			try {

				JSONObject jo = ja.getJSONObject(i);

				Map<String, String> m = new HashMap<>();
				m.put("test", jo.get("f2").toString());
				m.put("result", jo.get("f3").toString());
				m.put("normal", jo.get("f4").toString());

				rows.add(m);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		aMap.put("testData", rows);
		aMap.remove("f2");
		aMap.remove("f3");
		aMap.remove("f4");

	}

	/**
	 * Rewrites a visit's local drug rows after upload. The map must hold drugData, item_id (the
	 * new id) and f12 (the old parent key). Those keys and upload_time are removed, so every
	 * remaining key is copied as a plain column into each inserted row. Returns the batch result.
	 */
	private boolean saveDrugRows(Map aMap, String oldID, Long time) {

		String visitID = aMap.get("item_id").toString();

		List<Map<String, String>> rows = (List<Map<String, String>>) aMap.get("drugData");
		aMap.remove("drugData");
		aMap.remove("item_id");
		aMap.remove("upload_time");

		String parentID = aMap.get("f12").toString();
		aMap.remove("f12");

		String[] scripts = new String[rows.size() + 1];

		// The delete sits first in the batch so old rows are gone before the new ones are
		// inserted; with an empty new id an empty script takes its place.
		String sqlDel = "delete from visits where item_type='72.' and f12='" + parentID + "'  ; \n";
		scripts[0] = (visitID.isEmpty()) ? "" : sqlDel;

		for (int i = 0; i < rows.size(); i++) {

			Map<String, String> row = rows.get(i);

			int j = 0;
			String sql0 = "(";
			String sql1 = " values(";

			for (Map.Entry<String, Object> entry : ((Map<String, Object>) aMap).entrySet()) {

				String key = entry.getKey();

				sql0 += (j == 0) ? key : ", " + key;
				sql1 += (j == 0) ? "'" + entry.getValue().toString().replace("'", "''") + "'" : ", '" + entry.getValue().toString().replace("'", "''") + "'";
				j++;

			}

			sql0 += ", item_id";
			// The first row keeps the id and later ones get their index appended: with id "900."
			// and three rows the ids are "900.", "900.1" and "900.2".
			sql1 += ", '" + visitID + ((i == 0) ? "" : i) + "'";

			sql0 += ", f2";
			sql1 += ", '" + row.get("drug").replace("'", "''") + "'";

			sql0 += ", f3";
			sql1 += ", '" + row.get("dose").replace("'", "''") + "'";

			// Every row points back to the new id through f12, and old_item_id keeps the id the
			// rows were uploaded under.
			sql0 += ", f12";
			sql1 += ", '" + visitID + "'";

			sql0 += ", old_item_id";
			sql1 += ", '" + oldID + "'";

			sql0 += ", upload_time";
			sql1 += ", '" + time + "'";

			sql0 += ")";
			sql1 += ")";

			String sql = "insert into visits " + sql0 + " " + sql1;

			scripts[i + 1] = sql;
		}

		if (!db.executeBatch(scripts)) return false;

		return true;
	}

	/**
	 * Applies the upload result to a visit of type 71. The row found by oldID gets the new
	 * item_id, the remapped patient, person and place keys f10, f11 and f18, the owner columns and
	 * user_id, which keeps it out of later fetches.
	 */
	private boolean updateVisitWithSymptoms(Map aMap, String oldID, Long time) {

		String visitID = aMap.get("item_id").toString();
		String userEmail = aMap.get("user_email").toString();
		String unitID = aMap.get("unit_id").toString();
		String userID = aMap.get("user_id").toString();

		// One counter numbers symptoms and diagnoses together: two symptoms and one diagnosis
		// under "A." become "A.1", "A.2" and "A.3".
		int j = 1;
		String subSQL = "update visits set item_id='" + visitID + "', ";
		subSQL = subSQL + " f10='" + aMap.get("f10").toString() + "', f11='" + aMap.get("f11").toString() + "', f18='" + aMap.get("f18").toString() + "',  ";
		subSQL = subSQL + " upload_time='" + time + "', user_email='" + userEmail + "', user_id='" + userID + "', ";
		subSQL = subSQL + " unit_id='" + unitID + "', old_item_id='" + oldID + "' ";
		subSQL = subSQL + " where item_id='" + oldID + "' \n";

		String sql2 = "";

		if (aMap.containsKey("symptoms")) {

			List<String> data = (List<String>) aMap.get("symptoms");

			for (int i = 0; i < data.size(); i++) {

				// sql2.isEmpty() is true only for the first child, which opens the INSERT ...
				// SELECT; every later child is appended as a UNION ALL row of the same statement.
				// Each child copies the visit date from f1.
				sql2 += buildSymptomInsert(visitID + (j++), "71.1.", aMap.get("f1").toString(),
						data.get(i), sql2.isEmpty(), userEmail, unitID, userID, time);

			}

		}

		if (aMap.containsKey("diagnoses")) {

			List<String> data = (List<String>) aMap.get("diagnoses");

			for (int i = 0; i < data.size(); i++) {

				sql2 += buildSymptomInsert(visitID + (j++), "71.4.", aMap.get("f1").toString(),
						data.get(i), sql2.isEmpty(), userEmail, unitID, userID, time);

			}

		}

		// Without children only the update runs, and its outcome does not change the return value.
		if (sql2.isEmpty()) {
			db.runStatement(subSQL);
		} else {

			// Old children are deleted before the new ones are inserted, so when the new id keeps
			// the old prefix the fresh rows survive this pattern.
			String sqlDel = "delete from visits where item_id like '" + oldID + "_%'; \n";

			String[] scripts = {sqlDel, subSQL, sql2};
			if (!db.executeBatch(scripts)) return false;
		}

		return true;
	}

	/**
	 * Test-row counterpart of saveDrugRows, keyed by f14 and writing test, result and normal into
	 * f2, f3 and f4.
	 */
	private boolean saveTestRows(Map aMap, String oldID, Long time) {

		String visitID = aMap.get("item_id").toString();

		List<Map<String, String>> rows = (List<Map<String, String>>) aMap.get("testData");
		aMap.remove("testData");
		aMap.remove("item_id");
		aMap.remove("upload_time");

		String parentID = aMap.get("f14").toString();
		aMap.remove("f14");

		String[] scripts = new String[rows.size() + 1];

		String sqlDel = "delete from visits where item_type='74.' and f14='" + parentID + "'  ; \n";
		scripts[0] = (visitID.isEmpty()) ? "" : sqlDel;

		for (int i = 0; i < rows.size(); i++) {

			int j = 0;
			String sql0 = "(";
			String sql1 = " values(";

			for (Map.Entry<String, Object> entry : ((Map<String, Object>) aMap).entrySet()) {

				String key = entry.getKey();

				sql0 += (j == 0) ? key : ", " + key;
				sql1 += (j == 0) ? "'" + entry.getValue().toString().replace("'", "''") + "'" : ", '" + entry.getValue().toString().replace("'", "''") + "'";
				j++;

			}

			Map<String, String> row = rows.get(i);

			sql0 += ", item_id";
			sql1 += ", '" + visitID + ((i == 0) ? "" : i) + "'";

			sql0 += ", f2";
			sql1 += ", '" + row.get("test").replace("'", "''") + "'";

			sql0 += ", f3";
			sql1 += ", '" + row.get("result").replace("'", "''") + "'";

			sql0 += ", f4";
			sql1 += ", '" + row.get("normal").replace("'", "''") + "'";

			sql0 += ", f14";
			sql1 += ", '" + visitID + "'";

			sql0 += ", old_item_id";
			sql1 += ", '" + oldID + "'";

			sql0 += ", upload_time";
			sql1 += ", '" + time + "'";

			sql0 += ")";
			sql1 += ")";

			String sql = "insert into visits " + sql0 + " " + sql1;
			scripts[i + 1] = sql;

		}

		if (!db.executeBatch(scripts)) return false;

		return true;
	}

	/**
	 * Finds the row uploaded under oldId and returns its current item_id and its f2, which serves
	 * as the doctor or place name. Only the first match counts; with no match or an unreadable row
	 * it returns two empty strings.
	 */
	private String[] findIdByOldId(String table, String oldId) {

		String[] row = {"", ""};

		String sql = "select item_id, f2  from " + table + " where old_item_id='" + oldId + "' ";

		JSONArray ja = db.queryToJsonArray(sql);

		if (ja.length() == 0) {
			return row;
		}

		try {

			JSONObject jo = ja.getJSONObject(0);

			return new String[]{jo.getString("item_id"), jo.getString("f2")};

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}

	/**
	 * Returns either the head of a multi-row INSERT ... SELECT (when isFirst) or a UNION ALL
	 * SELECT fragment with the same column order. One head followed by any number of fragments
	 * forms a single statement. Only the symptom text has its quotes doubled.
	 */
	private String buildSymptomInsert(String visitID, String itemType, String date, String symptom, boolean isFirst, String userEmail, String unitID, String userID, Long time) {

		symptom = symptom.replace("'", "''");

		return isFirst ?
				"INSERT INTO visits(item_id, item_type, F1, f2, upload_time, user_email, user_id, unit_id)   " +
						"select '" + visitID + "', '" + itemType + "', '" + date + "', '" + symptom + "',  '" + time + "', '" + userEmail + "', '" + userID + "', '" + unitID + "' \n" :
				" UNION ALL SELECT  '" + visitID + "', '" + itemType + "', '" + date + "', '" + symptom + "',  '" + time + "', '" + userEmail + "', '" + userID + "', '" + unitID + "' \n";
	}

	/**
	 * Builds the query for at most one row of the current table still lacking user_id. Visits
	 * exclude symptom and diagnosis children (item_type 71._), which travel inside their parent.
	 * Unit covers only types 14. and 30., and attributes only the row this instance created.
	 * Returns null for an index outside 0..6.
	 */
	private String buildSelectUnsyncedQuery() {

		return tableIndex == 0 ?
				"select item_id, item_type, f1, f2, f5, f6, f8, f10, f11, f12, f13, f14, f15, f18, f19, f20, f21, f22 from patients where user_id is null limit 1 "
				: ((tableIndex == 1) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6, f8, f10, f13, f14, f15, f20 from persons where  user_id is null limit 1 "
				: ((tableIndex == 2) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15 from places p1 where user_id is null limit 1 "
				: ((tableIndex == 3) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16, f17, f18, f19, f20, f21, f22, f23, f24, f25, f26, f27, f28, f29   from visits p1 where item_type not like '71._%' and user_id is null limit 1 "
				: ((tableIndex == 4) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10 from unit p1 where item_type in('14.', '30.') and user_id is null limit 1 "
				: ((tableIndex == 5) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12 from appoint p1 where user_id is null limit 1 "
				: ((tableIndex == 6) ? "select item_id, item_type, f1, f2, f3, f4, f5, f6 from attributes p1 where item_id='" + attributesId + "' and user_id is null limit 1 "
				: null))))));

	}

	/**
	 * Marks one visits row as handled; used for drug and test siblings that are sent inside their
	 * head row, so they are not fetched on their own.
	 */
	private void setUserId(String userId, String itemId) {

		String sql = "update visits set user_id='" + userId + "' where item_id='" + itemId + "' ";

		db.executeStatement(sql);

	}

	/**
	 * Writes the upload result back. Types 71., 72. and 74. go to their own writers. Any other row
	 * of tables[tableIndex] found by oldId gets the new item_id, owner columns, old_item_id and
	 * user_id. This generic path returns true whatever the statement does.
	 */
	public boolean updateItem(Map aMap, String oldId, Long time) {

		String itemType = aMap.get("item_type").toString();

		if (itemType.equals("71.")) {
			return updateVisitWithSymptoms(aMap, oldId, time);
		}

		if (itemType.equals("72.")) {
			return saveDrugRows(aMap, oldId, time);
		}

		if (itemType.equals("74.")) {
			return saveTestRows(aMap, oldId, time);
		}

		String tables[] = {"patients", "persons", "places", "visits", "unit", "appoint", "attributes"};

		String visitID = aMap.get("item_id").toString();
		String userEmail = aMap.get("user_email").toString();
		String unitID = aMap.get("unit_id").toString();
		String userID = aMap.get("user_id").toString();

		String subSQL = "update " + tables[tableIndex] + " set item_id='" + visitID + "', ";

		// Visits keep the patient key in f3 for type 7. and in f10 otherwise, plus person f11 and
		// place f18; these hold the remote ids set by fetchNextRecord.
		if (tableIndex == 3) {

			if (aMap.get("item_type").equals("7.")) {
				subSQL = subSQL + " f3='" + aMap.get("f3").toString() + "', f11='" + aMap.get("f11").toString() + "', f18='" + aMap.get("f18").toString() + "',  ";
			} else {
				subSQL = subSQL + " f10='" + aMap.get("f10").toString() + "', f11='" + aMap.get("f11").toString() + "', f18='" + aMap.get("f18").toString() + "',  ";
			}

		}

		// Appointments keep their patient, person and place keys in f8, f10 and f12.
		if (tableIndex == 5) {
			subSQL = subSQL + " f8='" + aMap.get("f8").toString() + "', f10='" + aMap.get("f10").toString() + "', f12='" + aMap.get("f12").toString() + "',  ";
		}

		subSQL = subSQL + " upload_time='" + time + "', user_email='" + userEmail + "', user_id='" + userID + "', ";
		subSQL = subSQL + " unit_id='" + unitID + "', old_item_id='" + oldId + "' ";
		subSQL = subSQL + " where item_id='" + oldId + "' \n";

		db.executeStatement(subSQL);

		return true;
	}

	/**
	 * Returns the next unsent row of the current table as a map of strings, or null when none is
	 * left. When the row found is a drug or test sibling, it is marked as handled and a map
	 * holding only subRow=true comes back instead, so it is not uploaded by itself.
	 */
	public Map fetchNextRecord(String userId) throws JSONException {

		String sql = buildSelectUnsyncedQuery();

		JSONArray array = db.queryToJsonArray(sql);

		if (array.length() == 0) {
			return null;
		}

		JSONObject jo = array.getJSONObject(0);

		// Reading through a String-to-String map type turns every column into a string entry.
		Type type = new TypeToken<HashMap<String, String>>() {
		}.getType();

		Map aMap = (Map) new Gson().fromJson(jo.toString(), type);

		// Foreign keys hold local ids; findIdByOldId swaps them for the ids the referenced rows
		// got on upload, or "" when the referenced row has not been uploaded yet.
		if (tableIndex == 3) {

			String[] patientRow;
			String[] personRow;
			String[] placeRow;

			if (aMap.get("item_type").equals("7.")) {
				patientRow = findIdByOldId("patients", aMap.get("f3").toString());
			} else {
				patientRow = findIdByOldId("patients", aMap.get("f10").toString());
			}

			personRow = findIdByOldId("persons", aMap.get("f11").toString());
			placeRow = findIdByOldId("places", aMap.get("f18").toString());

			if (aMap.get("item_type").equals("7.")) {
				aMap.put("f3", patientRow[0]);
			} else {
				aMap.put("f10", patientRow[0]);
			}

			aMap.put("f11", personRow[0]);
			aMap.put("f18", placeRow[0]);

			// The date sits in f2 for type 7. and in f9 for others. Types 66., 76. and 77. also
			// carry a time in f7, which is appended after a space before parsing into actDate. A
			// blank date adds no actDate.
			String dateField;

			if (aMap.get("item_type").equals("7.")) {

				dateField = "f2";

			} else {

				dateField = "f9";

			}

			if (!aMap.get(dateField).toString().trim().isEmpty()) {

				String dateText = aMap.get(dateField).toString();

				String actDate = (aMap.get("item_type").equals("66.") || aMap.get("item_type").equals("76.") || aMap.get("item_type").equals("77.")) ? dateText + " " + aMap.get("f7") : dateText;
				aMap.put("actDate", AppUtils.parseDate(actDate));
			}

			aMap.put("doctor", personRow[1]);
			aMap.put("place", placeRow[1]);
		}

		if (tableIndex == 5) {

			String[] patientRow = findIdByOldId("patients", aMap.get("f8").toString());
			String[] personRow = findIdByOldId("persons", aMap.get("f10").toString());
			String[] placeRow = findIdByOldId("places", aMap.get("f12").toString());

			aMap.put("f8", patientRow[0]);
			aMap.put("f10", personRow[0]);
			aMap.put("f12", placeRow[0]);

			// Appointment date f2 and time f3 are joined with a space before parsing.
			aMap.put("actDate", AppUtils.parseDate(aMap.get("f2") + " " + aMap.get("f3")));
			aMap.put("doctor", personRow[1]);
			aMap.put("place", placeRow[1]);
		}

		if (jo.getString("item_type").equals("72.")) {

			// Only the head row, whose item_id is f12 plus a dot (f12 "123", item_id "123."), is
			// sent, with all its siblings in drugData; any other sibling is marked via setUserId
			// and reported as subRow.
			if (!jo.getString("item_id").equals(jo.getString("f12") + ".")) {

				setUserId(userId, jo.getString("item_id"));
				Map aMap1 = new HashMap();
				aMap1.put("subRow", true);
				return aMap1;
			}

			addDrugData(aMap);

		} else if (jo.getString("item_type").equals("74.")) {

			if (!jo.getString("item_id").equals(jo.getString("f14") + ".")) {

				setUserId(userId, jo.getString("item_id"));
				Map aMap1 = new HashMap();
				aMap1.put("subRow", true);
				return aMap1;
			}

			addTestData(aMap);

		} else if (jo.getString("item_type").equals("71.")) {

			addSymptomsAndDiagnoses(aMap);
		}

		return aMap;
	}

	/**
	 * Stores a received document in table. Visit (71.), drug (72.) and test (74.) documents are
	 * handed to their own helpers. Every other map becomes one insert with one column per key.
	 */
	public void insertRecord(String table, Map aMap) {

		if (aMap.get("item_type").equals("71.")) {

			VisitSync.syncVisitMap(table, aMap, db, false);
			return;
		}

		if (aMap.get("item_type").equals("72.")) {

			FirestoreVisits.saveDrugs(table, aMap, db, false);
			return;
		}

		if (aMap.get("item_type").equals("74.")) {

			VisitWriter.runStatements(table , aMap, db, false);
			return;
		}

		int i = 0;
		String sql0 = "(";
		String sql1 = " values(";

		for (Map.Entry<String, Object> entry : ((Map<String, Object>) aMap).entrySet()) {

			String key = entry.getKey();

			// Keys are wrapped as identifiers and values as literals, so quotes inside either
			// cannot end the text early. A null value becomes the text 'null', because
			// String.valueOf returns "null".
			sql0 += (i == 0) ? quoteIdentifier(key) : ", " + quoteIdentifier(key);
			sql1 += (i == 0) ? quoteLiteral(entry.getValue()) : ", " + quoteLiteral(entry.getValue());

			i++;
		}

		sql0 += ")";
		sql1 += ")";

		String sql = "insert into " + table + " " + sql0 + " " + sql1;

		db.executeStatement(sql);
	}

	/**
	 * Wraps a name in double quotes and doubles any inside: a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Wraps a value in single quotes and doubles any inside: O'Neil becomes 'O''Neil'.
	 */
	private static String quoteLiteral(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Adds a unit row of type 3. dated today, with the name in f2 and the address in f3.
	 */
	public void insertUnit(String id, String unitName, String address) {

		String sql = " INSERT INTO unit(item_id, item_type, f1, f2, f3)  \n" +
				" VALUES('" + id + "', '3.', '" + AppUtils.getTodayDate() + "', " + quoteLiteral(unitName) + ", " + quoteLiteral(address) + ") \n";

		db.runStatement(sql);
	}

	/**
	 * Creates the attributes row holding the default glucose unit and the owner values read for
	 * attribute keys 2., 3. and 4., then returns its id. The id is the largest numeric item_id
	 * with dots removed, or 10 when the table is empty, plus one, with a dot appended. An empty
	 * table gives "11.", and a highest id of "25." gives "26.".
	 */
	public String createDefaultAttributes() {

		VisitDao visitDao = new VisitDao(db);
		String glucoseUnit = new DeviceIdProvider(db).getGlucoseUnit();

		String userEmail = visitDao.getAttributeValue(context, "2.");
		String unitID = visitDao.getAttributeValue(context, "3.");
		String userID = visitDao.getAttributeValue(context, "4.");

		String sql = "select ifnull( max(cast(replace(item_id, '.', '') as int)), 10)+1 new_ID from attributes";
		String newID = db.queryFirstString(sql) + ".";

		String sql1 = " INSERT INTO attributes(item_id, item_type, f1, f2, f3, f4, f5, f6)  \n" +
				" VALUES('" + newID + "', '1^.', '" + AppUtils.getTodayDate() + "', 'defUnits',  " +
				"'" + glucoseUnit + "',  '" + userEmail + "', '" + unitID + "', '" + userID + "' ) \n";

		db.runStatement(sql1);

		return newID;
	}

	/**
	 * Flags the type-14 unit named unitName as default (f5='1') locally. It then sends the same
	 * change, keyed by the first matching unit's item_id, through replaceDocument for the unit
	 * collection.
	 */
	public void markUnitDefault(String id, String description, String unitName) {

		String sql1 = "update unit set  f5='1' where item_type='14.' and f2=" + quoteLiteral(unitName) + " \n";
		db.runStatement(sql1);

		sql1 = "select item_id from unit where item_type='14.' and f2=" + quoteLiteral(unitName) + " ";
		String newID = db.queryFirstString(sql1);

		Map aMap = new HashMap();
		aMap.put("id", newID);
		aMap.put("f5", "1");

		(new FirestoreSyncer(db)).replaceDocument(aMap, "unit", null, 0);

	}

	/**
	 * With no where clause this overwrites every login row; userId fills both uid and user_id.
	 */
	public void updateLogin(String email, String userId, String unitId) {

		String sql = "update login set email='" + email + "', uid='" + userId + "', unitid='" + unitId + "', user_id='" + userId + "'  \n";

		db.runStatement(sql);
	}

}
