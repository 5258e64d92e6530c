/*
 * Copies allergy entries into the Firestore visits collection using the local column names, plus
 * actDate from AppUtils.parseDate; f1 carries today's date rather than the local stamp. Insert
 * creates the document through FirestoreSyncer and returns its generated id for use as the local
 * item_id. Update sends the fields, with the record id under "id", to replaceDocument.
 */
package app.records;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitFirestoreWriter {

    public static String insertVisitFirestore(
            String allergy, String visitDate, String patientId, DatabaseHelper database) {
        com.google.firebase.firestore.DocumentReference visitReference = FirebaseFirestore.getInstance()
                .collection("visits").document();
        String visitID = visitReference.getId();

        Map<String, Object> visitObjectMap = new HashMap<>();
        visitObjectMap.put("item_type", "61.");
        visitObjectMap.put("f1", AppUtils.getTodayDate());
        visitObjectMap.put("f2", allergy);
        visitObjectMap.put("f9", visitDate);
        visitObjectMap.put("actDate", AppUtils.parseDate(visitDate));
        visitObjectMap.put("f10", patientId);

        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(database);
        firestoreSyncer.createDocument(visitReference, visitObjectMap);
        return visitID;
    }

    public static void updateVisitFirestore(
            Context ctx, String recId, String allergy, String visitDate, DatabaseHelper database) {
        Map<String, Object> visitObjectMap = new HashMap<>();
        visitObjectMap.put("id", recId);
        visitObjectMap.put("item_type", "61.");
        visitObjectMap.put("f1", AppUtils.getTodayDate());
        visitObjectMap.put("f2", allergy);
        visitObjectMap.put("f9", visitDate);
        visitObjectMap.put("actDate", AppUtils.parseDate(visitDate));

        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(database);
        firestoreSyncer.replaceDocument(visitObjectMap, "visits", null, 0);
    }
}
