/*
 * Stores allergy entries as rows of the shared visits table tagged item_type '61.', using generic
 * columns. f2 holds the allergy name, f9 the date as dd/mm/yyyy text, f10 the patient id and f1 a
 * "~android@" stamp. Every statement is built by string concatenation, with single quotes doubled
 * so values stay inside their SQL literals. When canUploadToCloud is set, inserts take their id
 * from Firestore and updates are copied there through VisitFirestoreWriter.
 */
package app.records;

import android.content.Context;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyRepository {

  DatabaseHelper database;

  public AllergyRepository(DatabaseHelper database) {
    this.database = database;
  }

  /**
   * Doubling turns it's into it''s, which SQLite reads back as it's.
   */
  private static String escapeQuotes(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Returns an empty list when nothing matches; otherwise it returns a list whose only element is
   * the whole JSONArray of rows, a shape VisitController depends on. An empty fromDate skips the
   * date filter; otherwise both bounds must be day/month/year text.
   */
  public ArrayList queryVisits(String patientId, String fromDate, String toDate) throws JSONException {
    String sql = "select item_id recID, f2 allergy, f9 visitDate, f10 patientID from visits p1 where item_type='61.'" +
        " and f10 = '" + escapeQuotes(patientId) + "' ";

    if (!fromDate.equals("")) {
      String[] fromDateSplit = fromDate.split("/");
      String[] toDateSplit = toDate.split("/");
            // substr takes the year from characters 7-10, the month from 4-5 and the day from 1-2
            // of f9, rebuilding yyyy-mm-dd so SQLite date() can compare the values. This needs a
            // zero-padded two-digit day and month.
            sql += " and date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) " +
                "BETWEEN date('" + escapeQuotes(fromDateSplit[2]) + "-" + escapeQuotes(fromDateSplit[1]) + "-" + escapeQuotes(fromDateSplit[0]) + "') " +
                "and date('" + escapeQuotes(toDateSplit[2]) + "-" + escapeQuotes(toDateSplit[1]) + "-" + escapeQuotes(toDateSplit[0]) + "')";
        }

        // Rows with the same date are ordered by f7 with the colons removed, so 14:30 sorts as
        // 1430 and later times come first.
        sql += " order by date(substr(f9, 7, 4) || '-' || substr(f9, 4, 2) || '-' || substr(f9, 1, 2)) DESC, " +
                "cast(REPLACE(f7, ':', '') as int) DESC";

        JSONArray queryResult = database.queryToJsonArray(sql);

        ArrayList resultArr = new ArrayList<>();
        if (queryResult.length() == 0) {
            return  resultArr;
        }
        resultArr.add(queryResult);
        return resultArr;
    }

    public ArrayList listAllergyNames() throws JSONException {
        ArrayList allergyNames = new ArrayList<String>();
        JSONArray jsonArray = database.queryToJsonArray(
            "select distinct f2 vac from visits where item_type = '61.' order by  f2 ");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            allergyNames.add( json.getString("vac"));
        }
        return allergyNames;
    }

    public void insertVisit(String allergy, String date, String patientId, boolean canUploadToCloud) {
        // The name is quote-doubled here, so below it is concatenated without escapeQuotes.
        allergy = allergy.replace("'", "''");
        AppUtils appUtils = new AppUtils();
        String devName = "~android@" + appUtils.getCurrentDateString();
        String rId;
        if (canUploadToCloud) {
            rId = VisitFirestoreWriter.insertVisitFirestore( allergy, date, patientId, database );
        } else {
            // The next id is the largest numeric item_id, with dots removed, plus 1, skipping
            // types that match 71._%. An empty table gives 100+1, which is stored as "101." with
            // the trailing dot.
            String maxIdSQL = "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID "
                    + " from visits "
                    + " where item_type not like '71._%'";
            rId = String.valueOf( Integer.parseInt(
                    database.queryFirstString( maxIdSQL)) )+".";
        }

        String insSQL = " INSERT INTO visits(item_id, item_type, F1, F2, f9, f10) \n"
            + " VALUES('"+escapeQuotes(rId)+"', '61.' ,'"+escapeQuotes(devName)+"', '"+allergy+"',  \n"
            + " '"+escapeQuotes(date)+"', '"+escapeQuotes(patientId)+"') \n";
        database.runStatement( insSQL);
    }

    public void updateVisit( Context ctx, String recId, String allergy, String date, boolean canUploadToCloud) {
        allergy = allergy.replace("'", "''");
        AppUtils appUtils = new AppUtils();
        String devName = "~android@" + appUtils.getCurrentDateString();
        String updSQL = "update visits set f1='"+escapeQuotes(devName)+"', f2='"+allergy+"', "
            + " f9='"+escapeQuotes(date)+"' "
            + " where item_id='"+escapeQuotes(recId)+"' \n";
        database.runStatement( updSQL);
        if( canUploadToCloud ){
            VisitFirestoreWriter.updateVisitFirestore( ctx, recId,  allergy, date, database );
        }
    }
}
