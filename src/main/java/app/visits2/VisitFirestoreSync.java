package app.visits2;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitFirestoreSync {

    /**
     * Create a new document in Cloud Firestore with an auto-generated ID.
     */
    public static String insertVisitRecord(String patientId,
                                         String visitDate,
                                         String visitTime,
                                         String visitType,
                                         String doctorId,
                                         String note,
                                         String placeId,
                                         String doctorName,
                                         String placeName,
                                         DatabaseHelper db
    ) {

        // document() with no argument gives a new reference with a random id; nothing is written
        // until createDocument.
        DocumentReference dpRef = FirebaseFirestore.getInstance().collection("visits").document();

        String id = dpRef.getId();

        // Create dataset
        Map<String, Object> d1 = new HashMap<String, Object>();

        // Uses the same type marker and column names as the local INSERT in VisitRepository, so
        // both copies of a visit share one layout.
        d1.put("item_type", "7.");
        // f1 gets today's date on every write, not the visit date.
        d1.put("f1", AppUtils.getTodayDate());
        d1.put("f2", visitDate);
        // actDate holds visitDate as converted by AppUtils.parseDate, next to the raw string in
        // f2.
        d1.put("actDate", AppUtils.parseDate(visitDate));
        d1.put("f3", patientId);
        d1.put("f6", visitType);
        d1.put("f7", visitTime);
        d1.put("f11", doctorId);
		d1.put("f12", note);
        d1.put("f18", placeId);

		d1.put("doctor",  doctorName);
		d1.put("place",  placeName);



        // Create the document and syncronize
		FirestoreSyncer syncer  = new FirestoreSyncer(db);
		syncer.createDocument(dpRef, d1);


        // The caller uses this id for the local row as well, so both copies share one key.
        return id;
    }

    /**
     * Unlike the insert map, this one has no item_type or f3 patient key and carries the visit id
     * as a field; replaceDocument gets it together with the collection name.
     */
    public static void updateVisitRecord(String visitID,
                                         String visitDate,
                                         String visitTime,
                                         String visitType,
                                         String doctorId,
                                         String note,
                                         String placeId,
										 String doctorName,
										 String placeName,
                                         DatabaseHelper db)
	{
        // Create dataset to replace in firestore
        Map<String, Object> d1 = new HashMap<String, Object>();

		d1.put("id", visitID);

        d1.put("f1", AppUtils.getTodayDate());
        d1.put("f2", visitDate);
        d1.put("actDate", AppUtils.parseDate(visitDate));
        d1.put("f6", visitType);
        d1.put("f7", visitTime);
        d1.put("f11", doctorId);
        d1.put("f12", note);
        d1.put("f18", placeId);

        d1.put("doctor",  doctorName);
        d1.put("place",  placeName);

        // Sync
        new FirestoreSyncer(db)
                .replaceDocument(d1, "visits",
                        null, 0);

    }

}
