/*
 * Offers two static helpers: one pads the first two slash-separated parts of a date string to two
 * digits, the other prints the rows of the unit table, as returned by a query, to standard output.
 */
package app.data2;

import android.content.Context;

import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UnitData
{
    /**
     * A string of length 10 is returned as is without checking its form; otherwise "3/7/2020"
     * gives "03/07/2020", parts past the third are dropped, and a null input, fewer than three
     * parts or a non-numeric first or second part throws.
     */
    public static String normalizeDate(String d) {
        if (d.length() == 10)
            return d;
        String[] sd = d.split("/");
        int m = Integer.parseInt(sd[0]);
        int dd = Integer.parseInt(sd[1]);
        String yy = sd[2];

        return ((m < 10) ? "0" + m : "" + m) +
               "/" +
               ((dd < 10) ? "0" + dd : "" +dd) +
               "/" +
               yy;
    }

    /**
     * Opens its own DatabaseHelper, prints item_id, item_type and f2 to f5 for each element, and
     * closes the helper afterward.
     */
    static public void dumpUnits(Context context) throws JSONException {
        DatabaseHelper dbHelper = new DatabaseHelper(context);

        System.out.println("S0");
        JSONArray data = dbHelper.queryToJsonArray("select * from unit");
        System.out.println("///////////////////////////////////////" + data.length());
        for (int i = 0, length = data.length(); i < length; ++i) {
            JSONObject obj = data.getJSONObject(i);
            System.out.println(i +
                    " - item_id = " + obj.getString("item_id") +
                    "| item_type = \'" + obj.getString("item_type") + "\'"+
                    "| f2 = " + obj.getString("f2") +
                    "| f3 = " + obj.getString("f3") +
                    "| f4 = " + obj.getString("f4") +
                    "| f5 = " + obj.getString("f5") +
                    "| ");
        }

        dbHelper.close();
        System.out.println("////////////////////////////////////////////");
    }

}
