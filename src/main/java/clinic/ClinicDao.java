package clinic;

import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The clinic is the one places row of item_type '9.', with the columns of a place (app.places.PlaceDao).
 */
public class ClinicDao {

    /** The clinic row under the keys the clinic screens read, or null when no clinic was added. */
    public JSONObject getClinic(DatabaseHelper db) {
        JSONArray rows = db.queryToJsonArray("select item_id id, f2 name, f3 special, f4 mobileNo, "
                + "f5 address, f6 imgUrl, f13 phoneNo, f11 email, f12 addressLatLng from places where item_type='9.'");
        // optJSONObject gives null on an empty result. With several '9.' rows it takes the first
        // returned, in no fixed order.
        return rows.optJSONObject(0);
    }
}
