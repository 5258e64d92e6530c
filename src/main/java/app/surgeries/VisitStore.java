package app.surgeries;

import com.google.firebase.firestore.FirebaseFirestore;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import com.melleza.firestore.FirestoreSyncer;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes surgery visits to the "visits" collection under item_type "78.", with the title in "f3"
 * and the result in "f2".
 */
public abstract class VisitStore {
    public static String saveVisit(String title, String result, String imageArray,
                                   String syncOffline, String dateSelected,
                                   String type, String folderId, String dId, String placeNames, DatabaseHelper helper){
        // The document reference is created first so its id can be returned before the save
        // finishes.
        com.google.firebase.firestore.DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
        String id = ref.getId();
        Map<String, Object> surgeryData = new HashMap<>();
        surgeryData.put("item_type", "78.");
        // "f1" records the day of the write, while "f9" and "actDate" carry the chosen visit date.
        surgeryData.put("f1", AppUtils.getTodayDate());
        surgeryData.put("f2", result);
        surgeryData.put("f3", title);
        surgeryData.put("f6", imageArray);
        surgeryData.put("f9", dateSelected);
        surgeryData.put("actDate", AppUtils.parseDate(dateSelected));
        surgeryData.put("f10", syncOffline);
        surgeryData.put("f11", type);
        surgeryData.put("f18", folderId);
        surgeryData.put("doctor", dId);
        surgeryData.put("place", placeNames);


        FirestoreSyncer syncer = new FirestoreSyncer(helper);
        syncer.createDocument(ref, surgeryData);
        return id;
    }

    /**
     * The syncOffline and type slots map to "f11" and "f18" here, which is not the same mapping
     * saveVisit uses.
     */
    public static void updateVisit(String id, String title, String result, String imageArray,
                                   String visitDate, String syncOffline, String type,
                                   String dId, String placeNames, DatabaseHelper helper){
        Map<String, Object> data = new HashMap<>();

        data.put("id", id);
        data.put("f1", AppUtils.getTodayDate());
        data.put("f2", result);
        data.put("f3", title);
        data.put("f6", imageArray);
        data.put("f9", visitDate);
        data.put("actDate", AppUtils.parseDate(visitDate));
        data.put("f11", syncOffline);
        data.put("f18", type);
        data.put("doctor", dId);
        data.put("place", placeNames);

        FirestoreSyncer syncer = new FirestoreSyncer(helper);
        syncer.replaceDocument(data,"visits",null,0);
    }
}
