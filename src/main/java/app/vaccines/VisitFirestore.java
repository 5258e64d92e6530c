package app.vaccines;

import com.melleza.firestore.FirestoreSyncer;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class VisitFirestore {
    public static String saveVisit(String vaccine, String visitDate, String p_id, DatabaseHelper database) {
        DocumentReference docRef = FirebaseFirestore.getInstance().collection("visits").document();
        String id = docRef.getId();
        Map<String, Object> values = new HashMap();
        values.put("item_type", "60.");
        values.put("f1", AppUtils.getTodayDate());
        values.put("f2", vaccine);
        values.put("f9", visitDate);
        values.put("actDate", AppUtils.parseDate(visitDate));
        values.put("f10", p_id);
        new FirestoreSyncer(database).createDocument(docRef, values);
        return id;
    }

    public static void updateVisit(String id, String vaccine, String visitDate, DatabaseHelper database) {
        Map<String, Object> values = new HashMap();
        values.put("id", id);
        values.put("item_type", "60.");
        values.put("f1", AppUtils.getTodayDate());
        values.put("f2", vaccine);
        values.put("f9", visitDate);
        values.put("actDate", AppUtils.parseDate(visitDate));
        // The update map carries no f10 patient field, only vaccine, dates and type.
        new FirestoreSyncer(database).replaceDocument(values, "visits", null, 0);
    }
}
