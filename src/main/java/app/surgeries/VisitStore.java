/*
 * Writes visit records to the Firestore "visits" collection through FirestoreSyncer. saveVisit
 * builds a new document and returns its id; updateVisit sends the same fields keyed by an existing
 * id. Both stamp "f1" with today's date and store the chosen date twice: raw in "f9" and parsed in
 * "actDate".
 */
package app.surgeries;

import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import com.melleza.firestore.FirestoreSyncer;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitStore {
    public static String saveVisit(String title, String result, String imageArray,
                                   String patientId, String dateSelected,
                                   String doctorId, String placeId, String doctorName, String placeName, DatabaseHelper helper){
        // document() with no path makes a reference with a new random id on the device, so the id
        // can be returned without waiting for the write.
        com.google.firebase.firestore.DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
        String id = ref.getId();
        Map<String, Object> surgeryData = new HashMap<>();
        // "78." and "f3" are the same item type and title field that both surgery forms pass to
        // setupAutoComplete.
        surgeryData.put("item_type", "78.");
        surgeryData.put("f1", AppUtils.getTodayDate());
        surgeryData.put("f2", result);
        surgeryData.put("f3", title);
        surgeryData.put("f6", imageArray);
        surgeryData.put("f9", dateSelected);
        surgeryData.put("actDate", AppUtils.parseDate(dateSelected));
        surgeryData.put("f10", patientId);
        surgeryData.put("f11", doctorId);
        surgeryData.put("f18", placeId);
        surgeryData.put("doctor", doctorName);
        surgeryData.put("place", placeName);


        FirestoreSyncer syncer = new FirestoreSyncer(helper);
        syncer.createDocument(ref, surgeryData);
        return id;
    }

    public static void updateVisit(String id, String title, String result, String imageArray,
                                   String visitDate, String doctorId, String placeId,
                                   String doctorName, String placeName, DatabaseHelper helper){
        Map<String, Object> data = new HashMap<>();

        // Unlike saveVisit, the id goes inside the map, and the map has no "item_type" or "f10"
        // entry.
        data.put("id", id);
        data.put("f1", AppUtils.getTodayDate());
        data.put("f2", result);
        data.put("f3", title);
        data.put("f6", imageArray);
        data.put("f9", visitDate);
        data.put("actDate", AppUtils.parseDate(visitDate));
        data.put("f11", doctorId);
        data.put("f18", placeId);
        data.put("doctor", doctorName);
        data.put("place", placeName);

        FirestoreSyncer syncer = new FirestoreSyncer(helper);
        syncer.replaceDocument(data,"visits",null,0);
    }
}
