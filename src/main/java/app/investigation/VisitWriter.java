package app.investigation;

import android.content.Context;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;

import com.melleza.firestore.FirestoreSyncer;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds SQL statements for investigation visits and writes visit
 * documents to Firestore.
 *
 * <p>All DB writes go through {@link DatabaseHelper#executeBatch(String[])}.</p>
 *
 * <h3>Public API</h3>
 * <ul>
 *   <li>{@link #runStatements(String, Map, DatabaseHelper, boolean)}</li>
 *   <li>{@link #saveVisitToFirestore(String[], String[], String[], String, String,
 *       String, String, String, String, String, String, DatabaseHelper)}</li>
 *   <li>{@link #updateVisit(Context, String[], String[], String[], String, String,
 *       String, String, String, String, String, String, DatabaseHelper)}</li>
 * </ul>
 */
public abstract class VisitWriter {

    /**
     * Builds SQL INSERT statements from the given data map.
     *
     * <p>The map must contain an {@code item_id} key and a {@code testData} key.
     * Scalar key-value pairs from the map become column/value pairs in each
     * INSERT statement. For each test row in {@code testData}, an additional
     * {@code f2} (test name), {@code f3} (result), and {@code f4} (normal range)
     * value are appended.</p>
     *
     * <p>The {@code item_id} key is used as the record ID for the first test row,
     * and as {@code item_id + N} for subsequent rows (where {@code N} is the row
     * index).</p>
     *
     * <p>String values have single quotes escaped as {@code ''}.</p>
     *
     * @param data   the visit data map (must contain {@code item_id} and {@code testData})
     * @param table  the target table name
     * @param update {@code true} to include a {@code DELETE} statement that removes
     *               existing records before the INSERTs
     * @return a {@code String[]} of SQL statements ready to be
     *         passed to {@link DatabaseHelper#executeBatch(String[])}
     */
    private static String[] buildInsertStatements(Map data, String table, boolean update) {
        // Reads and then removes item_id and testData, so that only the plain columns stay in the
        // map. This changes the caller's map, and a second call on the same map fails.
        String itemID = data.get("item_id").toString();
        String safeItemID = itemID.replace("'", "''");
        List<Map<String, String>> testData = (List<Map<String, String>>) data.get("testData");
        data.remove("testData");
        data.remove("item_id");

        // In update mode, slot 0 is kept for the delete statement and the inserts move up one
        // slot.
        String[] statements = update ? new String[testData.size() + 1] : new String[testData.size()];
        // The pattern is a prefix match on item_id, so it also removes the suffixed rows of a
        // visit, such as X1 and X2 for id X.
        String deleteExistingRecords = "delete from visits where item_id like '" + safeItemID + "%' and item_type='74.' ; \n";
        // With an empty id the prefix would match every row, so the delete becomes an empty
        // statement instead.
        deleteExistingRecords = itemID.isEmpty() ? "" : deleteExistingRecords;
        if (update) {
            statements[0] = deleteExistingRecords;
        }

        for (int i = 0; i < testData.size(); i++) {
            Map<String, String> cv = testData.get(i);
            int j = 0;
            String columnStr = "(";
            String rowStr = " values(";
            // Every remaining map entry becomes a column with a quoted value, in the map's
            // iteration order. The column list and the value list are built in the same pass, so
            // they stay in step.
            for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) data.entrySet()) {
                String columnName = entry.getKey();
                String columnValue = String.valueOf(entry.getValue()).replace("'", "''");
                columnStr += j == 0 ? columnName : ", " + columnName;
                rowStr += j == 0 ? "'" + columnValue + "'" : ", " + "'" + columnValue + "'";
                j = 1;
            }
            columnStr += ", item_id";
            // Rows after the first get the row index appended to the id. For id X the three rows
            // are X, X1 and X2, and each row also stores the plain id in f14.
            rowStr += i == 0 ? ", '" + safeItemID + "'" : ", '" + safeItemID + (i) + "'";

            columnStr += ", f2";
            // A null test, result or normal value in a row throws here.
            rowStr += ", " + "'" + cv.get("test").replace("'", "''") + "'";
            columnStr += ", f3";
            rowStr += ", " + "'" + cv.get("result").replace("'", "''") + "'";
            columnStr += ", f4";
            rowStr += ", " + "'" + cv.get("normal").replace("'", "''") + "'";
            columnStr += ", f14";
            rowStr += ", " + "'" + safeItemID + "'";
            columnStr += ")";
            rowStr += ")";
            String statement = "insert into " + table + " " + columnStr + " " + rowStr;
            if (update) {
                statements[i + 1] = statement;
            } else statements[i] = statement;
        }
        return statements;
    }


    /**
     * Builds the statements for the given visit map and runs them through
     * the database helper.
     *
     * @param table   the target table name
     * @param data    the visit data map
     * @param dbHelper the SQLite helper instance
     * @param update  {@code true} to delete existing records before inserting
     * @see #buildInsertStatements(Map, String, boolean)
     */
    public static void runStatements(String table, Map data, DatabaseHelper dbHelper, boolean update) {
        String[] statements = buildInsertStatements(data, table, update);
        dbHelper.executeBatch(statements);
    }

    /**
     * Creates a new visit document in Firestore from raw form values.
     *
     * <p>Builds a {@code data} map with visit metadata and a list of
     * test rows, then hands it to {@link FirestoreSyncer} together with a
     * new document reference in the {@code visits} collection.</p>
     *
     * @param testId      array of test names
     * @param visitValue  array of test results
     * @param visitNormal array of normal ranges
     * @param patientId   patient id, stored as {@code f10}
     * @param imgUrl      JSONArray string of image URLs, stored as {@code f6}
     * @param visitDate   visit date
     * @param doctorId    doctor id, stored as {@code f11}
     * @param placeId     place id, stored as {@code f18}
     * @param doctorName  doctor name
     * @param placeName   place name
     * @param note        free-text note
     * @param dbHelper    the SQLite helper instance
     * @return the id of the new document
     */
    public static String saveVisitToFirestore(String[] testId, String[] visitValue, String[] visitNormal, String patientId, String imgUrl,
                                              String visitDate, String doctorId, String placeId, String doctorName, String placeName, String note, DatabaseHelper dbHelper) {
        // Making the document reference first gives the id ahead of time; it becomes the local
        // item_id and is returned to the caller.
        DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
        String univId = ref.getId();
        Map<String, Object> data = new HashMap<>();
        data.put("item_id", univId);
        data.put("item_type", "74.");
        data.put("f1", AppUtils.getTodayDate());
        data.put("f6", imgUrl);
        data.put("f9", visitDate);
        // f9 keeps the date text as it was given, and actDate holds the parsed form of the same
        // date.
        data.put("actDate", AppUtils.parseDate(visitDate));
        data.put("f10", patientId);
        data.put("f11", doctorId);
        data.put("f12", note);
        data.put("f18", placeId);

        data.put("doctor", doctorName);
        data.put("place", placeName);


        List<Map<String, String>> testData = new ArrayList<>();
        // The three arrays are read by the same index, so visitValue and visitNormal must be at
        // least as long as testId.
        for (int x = 0; x < testId.length; x++) {
            Map<String, String> curVisitObj = new HashMap<>();
            curVisitObj.put("test", testId[x]);
            curVisitObj.put("result", visitValue[x]);
            curVisitObj.put("normal", visitNormal[x]);
            testData.add(curVisitObj);
        }
        data.put("testData", testData);
        FirestoreSyncer fire = new FirestoreSyncer(dbHelper);
        fire.createDocument(ref, data);
        return univId;
    }

    /**
     * Sends new field values of an existing visit to Firestore.
     *
     * @param context   application context
     * @param id_       array of test names
     * @param value     array of test results
     * @param normal    array of normal ranges
     * @param recUniv   id of the record to update
     * @param imgUrl    JSONArray string of image URLs, stored as {@code f6}
     * @param vDate     visit date
     * @param doctorId  doctor id, stored as {@code f11}
     * @param note      free-text note, stored as {@code f12}
     * @param placeId   place id, stored as {@code f18}
     * @param doctor    doctor name
     * @param place     place name
     * @param dbHelper  the SQLite helper instance
     * @see #saveVisitToFirestore(String[], String[], String[], String, String,
     *      String, String, String, String, String, String, DatabaseHelper)
     */
    public static void updateVisit(Context context, String[] id_, String[] value, String[] normal, String recUniv, String imgUrl,
                                   String vDate, String doctorId, String note, String placeId, String doctor, String place, DatabaseHelper dbHelper) {
        // Unlike a new visit, this map has no item_type and no f10, and the record id is stored
        // under "id".
        Map<String, Object> data = new HashMap<>();
        data.put("id", recUniv);
        data.put("f1", AppUtils.getTodayDate());
        data.put("f6", imgUrl);
        data.put("f9", vDate);
        data.put("actDate", AppUtils.parseDate(vDate));
        data.put("f11", doctorId);
        data.put("f12", note);
        data.put("f18", placeId);

        data.put("doctor", doctor);
        data.put("place", place);


        List<Map<String, String>> testData = new ArrayList<>();
        for (int x = 0; x < id_.length; x++) {
            Map<String, String> curObj = new HashMap<>();
            curObj.put("test", id_[x]);
            curObj.put("result", value[x]);
            curObj.put("normal", normal[x]);
            testData.add(curObj);
        }
        data.put("testData", testData);
        FirestoreSyncer s = new FirestoreSyncer(dbHelper);
        s.replaceDocument(data, "visits", null, 0);
    }
}
