/*
 * Writes visit readings to the Firestore visits collection through FirestoreSyncer. Each value
 * goes under a short field key (f2 SpO2, f4 pulse, f5 note, f7 time, f9 date), with today's date
 * in f1 and a parsed timestamp in actDate.
 */
package app.visits;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitStore {
    public static String saveVisit(String spo2, String pulse, String note,
                                   String time, String date, String patientId, DatabaseHelper databaseHelper) {
        // document() with no path creates a reference with a generated id on the client, so the id
        // is known at once and is returned to the caller.
        DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
        String documentId = ref.getId();

        Map<String, Object> data = new HashMap<>();
        data.put("item_type", "66.");
        data.put("f1", AppUtils.getTodayDate());
        data.put("f2", spo2);
        data.put("f4", pulse);
        data.put("f5", note);
        data.put("f7", time);
        data.put("f9", date);
        // actDate is parsed from the date and time joined by one space, so both must be in the
        // form parseDate expects.
        data.put("actDate", AppUtils.parseDate(date + " " + time));
        data.put("f10", patientId);

        new FirestoreSyncer(databaseHelper).createDocument(ref, data);
        return documentId;
    }

    public static void updateVisit(String recordId, String spo2, String pulse,
                                   String note, String time, String date, DatabaseHelper databaseHelper) {
        // The record id travels inside the map under "id", and the patient id field f10 is not
        // part of this update.
        Map<String, Object> updates = new HashMap<>();
        updates.put("id", recordId);
        updates.put("f1", AppUtils.getTodayDate());
        updates.put("f2", spo2);
        updates.put("f4", pulse);
        updates.put("f5", note);
        updates.put("f7", time);
        updates.put("f9", date);
        updates.put("actDate", AppUtils.parseDate(date + " " + time));

        new FirestoreSyncer(databaseHelper).replaceDocument(updates, "visits", null, 0);
    }
}
