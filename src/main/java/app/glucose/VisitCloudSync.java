/*
 * Mirrors glucose visits to the Firestore visits collection, using the local column names as field
 * names plus an actDate parsed from the date and time text. addVisit reserves a new document,
 * writes it through FirestoreSyncer and returns its id, which the caller stores as the local item
 * id. updateVisit sends a full replacement for an existing id.
 */
package app.glucose;

import android.content.Context;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitCloudSync {
    public static String addVisit(String result, String unit, String measureType, String note, String time, String date, String patientId, DatabaseHelper cloudContactsHelper) {
        String collection = "visits";
        DocumentReference document = FirebaseFirestore.getInstance().collection(collection).document();
        String id = document.getId();
        Map hashMap = new HashMap();
        hashMap.put("item_type", "77.");
        hashMap.put("f1", AppUtils.getTodayDate());
        hashMap.put("f2", result);
        hashMap.put("f3", unit);
        hashMap.put("f4", measureType);
        hashMap.put("f5", note);
        hashMap.put("f7", time);
        hashMap.put("f9", date);
        hashMap.put("actDate", AppUtils.parseDate(date + " " + time));
        hashMap.put("f10", patientId);
        new FirestoreSyncer(cloudContactsHelper).createDocument(document, hashMap);
        return id;
    }

    public static void updateVisit(Context context, String id, String result, String unit, String measureType, String note, String time, String date, DatabaseHelper cloudContactsHelper) {
        Map hashMap = new HashMap();
        // The id travels inside the map, and unlike addVisit the patient field f10 is left out.
        hashMap.put("id", id);
        hashMap.put("item_type", "77.");
        hashMap.put("f1", AppUtils.getTodayDate());
        hashMap.put("f2", result);
        hashMap.put("f3", unit);
        hashMap.put("f4", measureType);
        hashMap.put("f5", note);
        hashMap.put("f7", time);
        hashMap.put("f9", date);
        hashMap.put("actDate", AppUtils.parseDate(date + " " + time));
        new FirestoreSyncer(cloudContactsHelper).replaceDocument(hashMap, "visits", null, 0);
    }
}
