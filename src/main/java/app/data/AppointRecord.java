package app.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of a record list: a single record, or a group of records, and the row's view type
 * (record rows and ad rows are told apart by it).
 */
public class AppointRecord {
    public int viewType;
    public JSONObject data;
    public JSONArray entries;

    public AppointRecord(JSONObject data) {
        this.data = data;
    }

    public AppointRecord(JSONArray entries) {
        this.entries = entries;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
