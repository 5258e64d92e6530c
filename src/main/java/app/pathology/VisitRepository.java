/*
 * Writes visit records to the Firestore "visits" collection through FirestoreSyncer. createVisit
 * obtains a new document reference first so that its generated id can be returned. updateVisit
 * puts the given id into the map and passes the collection name to replaceDocument. Both stamp
 * "f1" with today's date and derive "actDate" from dateTime through AppUtils.parseDate.
 */
package app.pathology;

import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import com.melleza.firestore.FirestoreSyncer;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitRepository {

    /**
     * Only this path sets "item_type" and the patient field "f10"; updateVisit's map leaves both
     * out.
     */
    public static String createVisit(String title, String report, String imgUrlsJson, String patientId, String dateTime, String doctorId, String placeId, String doctor, String place, DatabaseHelper db) {
        com.google.firebase.firestore.DocumentReference visitsRef =
                FirebaseFirestore.getInstance().collection("visits").document();
        // document() creates the reference with a generated id on the client, so the id is known
        // before any write and is returned as soon as createDocument has been called.
        String id = visitsRef.getId();

        Map<String, Object> visits = new HashMap<>();
        visits.put("item_type", "73.");
        visits.put("f1", AppUtils.getTodayDate());
        visits.put("f2", report);
        visits.put("f3", title);
        visits.put("f6",imgUrlsJson);
        visits.put("f9",dateTime);
        visits.put("actDate", AppUtils.parseDate(dateTime));
        visits.put("f10",patientId);
        visits.put("f11", doctorId);
        visits.put("f18", placeId);
        visits.put("doctor",doctor);
        visits.put("place", place);

        FirestoreSyncer add = new FirestoreSyncer(db);
        add.createDocument(visitsRef, visits);
        return id;
    }

    /**
     * The map carries the record id under "id" rather than a document reference. The same report,
     * title, image, date, doctor and place fields as in createVisit are rewritten each time.
     */
    public static void updateVisit(String id, String title, String report, String imgUrlsJson, String dateTime, String doctorId, String placeId, String doctor, String place, DatabaseHelper db) {
        Map<String, Object> visits = new HashMap<>();
        visits.put("id", id);
        visits.put("f1", AppUtils.getTodayDate());
        visits.put("f2", report);
        visits.put("f3", title);
        visits.put("f6", imgUrlsJson);
        visits.put("f9", dateTime);
        visits.put("actDate", AppUtils.parseDate(dateTime));
        visits.put("f11", doctorId);
        visits.put("f18", placeId);
        visits.put("doctor",doctor);
        visits.put("place", place);

        FirestoreSyncer upd = new FirestoreSyncer(db);
        upd.replaceDocument(visits, "visits", null, 0);
    }
}
