/*
 * Keeps family history entries in the local visits table. When cloud is true, each insert, update
 * and delete is also mirrored to Firestore through FirestoreSyncer. Inserts choose the id first
 * and use it for the local row, so the local row and the cloud document share one id. Updates and
 * deletes always change the local table; the cloud call comes after the local update but before
 * the local delete.
 */
package app.familyhistory;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.firestore.FirestoreSyncer;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Family history rows are visits of type 79. with the relation in f2, the condition in f3 and the
 * patient in f10. With cloud upload on, each change is also written to the "visits" collection.
 */
public class VisitRepository {

    DatabaseHelper database;

    public VisitRepository(DatabaseHelper db) {
        database = db;
    }

    public JSONArray listRecords(String patientId) throws JSONException {
        // Ordered by rowid, which is insertion order in the local table; no date column takes
        // part.
        return database.queryToJsonArray("select item_id recID, f2 familyMember, f3 description, f10 patientID "
                + "from visits where item_type='79.' and f10=? order by rowid", new String[]{patientId});
    }

    public void insertRecord(String relation, String condition, String patientId, boolean cloud) {
        String id;
        // cloud decides where the id comes from: a new Firestore document id, or the local maximum
        // numeric item_id plus one with a dot ("101." on an empty table).
        if (cloud) {
            DocumentReference ref = FirebaseFirestore.getInstance().collection("visits").document();
            id = ref.getId();
            Map<String, Object> data = new HashMap<>();
            data.put("item_type", "79.");
            data.put("f1", AppUtils.getTodayDate());
            data.put("f2", relation);
            data.put("f3", condition);
            data.put("f10", patientId);
            new FirestoreSyncer(database).createDocument(ref, data);
        } else {
            // Same numbering as the other record kinds.
            id = Integer.parseInt(database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "
                    + " from visits where item_type not like '71._%' ")) + ".";
        }
        // Written locally in both modes. The local f1 is an "~android@" stamp with the current
        // date string, while the cloud f1 is today's date.
        database.runStatement("insert into visits(item_id, item_type, f1, f2, f3, f10) values(?, '79.', ?, ?, ?, ?)",
                new Object[]{id, "~android@" + new AppUtils().getCurrentDateString(), relation, condition, patientId});
    }

    public void updateRecord(String id, String relation, String condition, boolean cloud) {
        database.runStatement("update visits set f1=?, f2=?, f3=? where item_id=?",
                new Object[]{"~android@" + new AppUtils().getCurrentDateString(), relation, condition, id});
        // The local update has already run regardless of cloud. The cloud map carries the id under
        // "id" and a fresh f1, and leaves out f10 and item_type.
        if (cloud) {
            Map<String, Object> data = new HashMap<>();
            data.put("id", id);
            data.put("f1", AppUtils.getTodayDate());
            data.put("f2", relation);
            data.put("f3", condition);
            new FirestoreSyncer(database).replaceDocument(data, "visits", null, 0);
        }
    }

    public void deleteRecord(String id, boolean cloud) {
        // The cloud document is marked deleted before the local row goes; with cloud false, only
        // the local row is removed.
        if (cloud) new FirestoreSyncer(database).markDeleted(id, "visits", null, 0);
        database.runStatement("delete from visits where item_id=?", new Object[]{id});
    }
}
