package app.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of a record list: a single record, or a group of records, and the row's view type
 * (record rows and ad rows are told apart by it).
 */
public class AppointRecord {
    /**
     * -1 after setType when the kind is not listed.
     */
    public int viewType;
    public JSONObject data;
    public JSONArray entries;

    /**
     * Only one of data and entries is set; the other stays null.
     */
    public AppointRecord(JSONObject data) {
        this.data = data;
    }

    public AppointRecord(JSONArray entries) {
        this.entries = entries;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Sets the view type of the history list (PatientRecordAdapter) from a record kind: exam 0,
     * prescription 1, lab test 2, radiology 3, blood pressure 4, pathology 5, blood glucose 6,
     * surgery 7, SpO2 8.
     */
    public void setType(String item_type) {
        // The list order gives the view types, so reordering it renumbers every row kind. indexOf
        // gives -1 for an unlisted or null type.
        this.viewType = java.util.Arrays.asList("71.", "72.", "74.", "75.", "76.", "73.", "77.", "78.", "66.").indexOf(item_type);
    }
}
