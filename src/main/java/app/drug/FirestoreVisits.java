/*
 * Builds drug-visit records (visit date, image, doctor, place, note and drug and dose pairs) as
 * maps for Firestore and as SQL for the local table. addVisit and updateVisit pack their arguments
 * into one map with item_type "72." and a drugData list, then hand it to a FirestoreSyncer to
 * create or replace a "visits" document. saveDrugs turns such a map into one insert per drug, run
 * as one batch, after an optional delete of the older rows.
 */
package app.drug;

import android.content.Context;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.DatabaseHelper;
import app.data.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FirestoreVisits {

    /**
     * Doubles each single quote for use inside a quoted SQL literal; a null becomes the text
     * "null".
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Wraps a key in double quotes and doubles any double quotes inside, so my"col becomes
     * "my""col" as a column name.
     */
    private static String sqlColumn(Object name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * The caller's map loses its item_id and drugData keys, so every key left becomes a column of
     * each insert. Both keys must be present, and drugData must be a list of maps holding string
     * drug and dose values. With isUpdate, element 0 is the delete and drug i moves to index i +
     * 1.
     */
    private static String[] buildInsertStatements(Map docData, String table, boolean isUpdate){
        String item_id = docData.get("item_id").toString();
        List drugData = (List) docData.get("drugData");
        docData.remove("drugData");
        docData.remove("item_id");

        String[] insArr;

        if(isUpdate){
//            delete all local copies of these drugs before inserting them again
            String delSql = "delete from visits where item_id like '"+ sqlText(item_id) +"%' and item_type='72.' ; \n";
            // An empty id would turn the pattern into '%' and match every drug-visit row, so the
            // delete becomes an empty statement instead.
            if(item_id.isEmpty()){
                delSql = "";
            }
            insArr = new String[drugData.size() + 1];
            insArr[0] = delSql;
        } else {
            insArr = new String[drugData.size()];
        }

        for (int i = 0; i < drugData.size(); i++) {
            Map dr = (Map) drugData.get(i);
            String fields = "(";
            String values = " values(";
            int tmp_i = 0;
            // Every remaining map key becomes a quoted column, so the map must hold only names of
            // columns in the table. A null value is written as the text "null".
            for (Object k: docData.entrySet()) {
                Map.Entry kv = (Map.Entry) k;
                fields += (tmp_i == 0) ? sqlColumn(kv.getKey()) : ", " + sqlColumn(kv.getKey());
                values += (tmp_i == 0) ? "'" + String.valueOf(kv.getValue()).replace("'", "''") + "'" : ", '" + String.valueOf(kv.getValue()).replace("'", "''") + "'";
                tmp_i++;
            }

            fields += ", item_id";
            // The first drug keeps the id and each later one appends its index, so "abc" yields
            // "abc", "abc1" and "abc2", all caught by the prefix delete above.
            values += (i == 0) ? ", '" + sqlText(item_id) + "'" : ", '" + sqlText(item_id + i) + "'";
            fields += ", f2"; //drug name
            values += ", '" + ((String) dr.get("drug")).replace("'", "''") + "'";
            fields += ", f3"; //drug dose
            values += ", '" + ((String) dr.get("dose")).replace("'", "''") + "'";
            // Every row repeats the plain id in f12, which ties a visit's drugs together when they
            // are read back.
            fields += ", f12"; //doc_id of drug
            values += ", '" + sqlText(item_id) + "'";

            fields += ")";
            values += ")";

            String query = "insert into " + table + " " + fields + " " + values;

            if(isUpdate){
                insArr[i + 1] = query;
            } else {
                insArr[i] = query;
            }
        }

        return insArr;
    }

//    creates a new visits document and returns its generated id
    public static String addVisit(String[] drugs, String[] doses, String patient, String imgUrl, String date, String doctorID, String placeID, String doctor, String place, String note, DatabaseHelper db){
        // Calling document() without a path makes a reference with a new generated id before
        // anything is written, so the id is known up front.
        DocumentReference document = FirebaseFirestore.getInstance().collection("visits").document();
        String item_id = document.getId();
        //build key-value pairs
        Map<String, Object> docData = new HashMap<>();
        docData.put("item_id", item_id);
        docData.put("item_type", "72.");
        docData.put("f1", AppUtils.getTodayDate());
        docData.put("f6", imgUrl);
        docData.put("f9", date);
        docData.put("actDate", AppUtils.parseDate(date));
        docData.put("f10", patient);
        docData.put("f11", doctorID);
        docData.put("f13", note);
        docData.put("f18", placeID);
        docData.put("doctor", doctor);
        docData.put("place", place);

        //map of drugs and doses
        List<Object> drugData = new ArrayList<>();
        // Drugs and doses are paired by index, so doses must have at least as many entries as
        // drugs.
        for(int i=0; i < drugs.length; i++){
            Map<String, String> cDr = new HashMap<String, String>();
            cDr.put("drug", drugs[i]);
            cDr.put("dose", doses[i]);
            drugData.add(cDr);
        }

        docData.put("drugData", drugData);

        com.melleza.firestore.FirestoreSyncer syncer = new com.melleza.firestore.FirestoreSyncer(db);
        syncer.createDocument(document, docData);

        return item_id;
    }

//    insert-update drugs, straight to local sqlite database, one query per drug record
    public static void saveDrugs(String table, Map docData, DatabaseHelper db, boolean isUpdate){
        String[] statements = FirestoreVisits.buildInsertStatements(docData, table, isUpdate);
        db.executeBatch(statements);
    }

    public static void updateVisit(Context context, String[] drugs, String[] doses, String id, String imgUrl, String date, String doctorID, String note, String placeID, String doctor, String place, DatabaseHelper db){
       //build key-value pairs
        Map<String, Object> docData = new HashMap<>();
        // Unlike addVisit, the id goes under "id" rather than "item_id", and no patient field f10
        // is set.
        docData.put("id", id);
        docData.put("item_type", "72.");
        docData.put("f1", AppUtils.getTodayDate());
        docData.put("f6", imgUrl);
        docData.put("f9", date);
        docData.put("actDate", AppUtils.parseDate(date));
        docData.put("f11", doctorID);
        docData.put("f13", note);
        docData.put("f18", placeID);
        docData.put("doctor", doctor);
        docData.put("place", place);

        //map of drugs and doses
        List<Object> drugData = new ArrayList<>();
        for(int i=0; i < drugs.length; i++){
            Map<String, String> cDr = new HashMap<String, String>();
            cDr.put("drug", drugs[i]);
            cDr.put("dose", doses[i]);
            drugData.add(cDr);
        }
        docData.put("drugData", drugData);

        com.melleza.firestore.FirestoreSyncer syncer = new com.melleza.firestore.FirestoreSyncer(db);
        syncer.replaceDocument(docData, "visits", null, 0);
    }

}
