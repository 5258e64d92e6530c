/*
 * Writes visit records to the Firestore "visits" collection as flat maps under short field keys,
 * with one method to create and one to replace. Both set "f1" to today's date and derive "actDate"
 * from the visit date through AppUtils.parseDate. Both hand the map to FirestoreSyncer built on
 * the given DatabaseHelper.
 */
package app.radiology2;

import com.melleza.firestore.FirestoreSyncer;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitFirestoreWriter {
    /**
     * Creates a new visit document and returns its id.
     */
    public static String saveVisit(
            String title, String report, String imgUrl, String patientId,
            String date, String doctorId, String placeId,
            String doctor, String place,
            DatabaseHelper db) {

        // document() with no path makes a reference with a generated id before anything is
        // written, so the id can be returned at once.
        DocumentReference docRef =
                FirebaseFirestore.getInstance().collection("visits").document();
        String newId = docRef.getId();

        Map<String, Object> data = new HashMap<>();
        data.put("item_type",  "75.");
        data.put("f1",    AppUtils.getTodayDate());
        data.put("f2",      report);
        data.put("f3",  title);
        data.put("f6", imgUrl);
        data.put("f9",      date);
        data.put("actDate",  AppUtils.parseDate(date));
        data.put("f10",     patientId);
        data.put("f11",     doctorId);
        data.put("f18",    placeId);
        data.put("doctor",      doctor);
        data.put("place",     place);

        new FirestoreSyncer(db).createDocument(docRef, data);
        return newId;
    }

    /**
     * Updates an existing visit document.
     */
    public static void updateVisit(
            String visitId, String title, String report, String imgUrl,
            String date, String doctorId, String placeId,
            String doctor, String place,
            DatabaseHelper db) {

        // The map carries the id as a field instead of a reference. Unlike saveVisit it sets
        // neither "item_type" nor "f10", so those keys are absent from what replaceDocument
        // receives.
        Map<String, Object> data = new HashMap<>();
        data.put("id", visitId);
        data.put("f1",    AppUtils.getTodayDate());
        data.put("f2",      report);
        data.put("f3",  title);
        data.put("f6", imgUrl);
        data.put("f9",      date);
        data.put("actDate",  AppUtils.parseDate(date));
        data.put("f11",     doctorId);
        data.put("f18",    placeId);
        data.put("doctor",      doctor);
        data.put("place",     place);

        new FirestoreSyncer(db).replaceDocument(data, "visits",null,0);
    }
}
