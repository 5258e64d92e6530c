/*
 * Keeps one row in the unit table, marked by item_type '20.', whose f4 column holds an on/off flag
 * and whose f3 column holds a counter. The constructor makes sure that row exists by inserting a
 * default one when the lookup comes back empty, so later updates have a row to change. The static
 * methods take a DatabaseHelper directly and work on the same row without needing an instance.
 */
package app.ads2;

import android.text.TextUtils;

import app.data.DatabaseHelper;
import app.data.AppUtils;

public class AdUnitStore {
  DatabaseHelper database;

  public AdUnitStore(DatabaseHelper database){
    this.database = database;
    ensureRow();
  }

  /**
   * Returns true when f4 is empty, so a new row counts as enabled. Any other text goes through
   * Boolean.parseBoolean, which gives true only for "true", ignoring case.
   */
  public static boolean isEnabled(final DatabaseHelper database){
    String query = "select f4 " +
        "from unit where item_type = '20.'  ";
      String queryReturn = database.queryFirstString(query);

      if (queryReturn.equals("")) {
        return true;
      }

      else {
        return Boolean.parseBoolean(queryReturn);
      }
  }

  private void insertDefaultRow() {
    String today = AppUtils.getTodayDate();

    // The new id is one more than the largest item_id with its dots removed. For example, ids "3."
    // and "12." give 13, stored as "13.", and an empty table gives 1.
    int itemcode = Integer.parseInt(
        database.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 0)+1 new_ID from unit \n"));
    // f3 and f4 are left unset, and isEnabled and incrementCounter treat that as empty.
    String s1 = " INSERT INTO unit(item_id, item_type, f1, f2)  \n" +
        " VALUES('"+ itemcode + ".', '20.', '~android@" + today +
        "', 'Ads') \n";
    database.runStatement(s1);
  }

  public static void setEnabled(final DatabaseHelper database, boolean enabled) {
   String sql1 = "update unit set f4='" +
       enabled + "' where item_type='20.'  ";
    database.runStatement(sql1);
  }
  private void ensureRow() {
    String sqlMisc = "select item_id from unit where item_type='20.'";
    String result = database.queryFirstString(sqlMisc);
    if (result.isEmpty()) {
      insertDefaultRow();
    }
  }

  public static void resetCounter(final DatabaseHelper database) {
    String sql = "update unit set f3='0' " +
        "where item_type='20.'  ";
    database.runStatement(sql);
  }

  /**
   * This reads the counter, adds one and writes it back. An empty f3 counts as 0, so the first
   * call stores "1", and non-numeric text makes Integer.parseInt throw.
   */
  public void incrementCounter() {
    String query = "select f3 " +
        "from unit where item_type = '20.'  ";
    String queryReturn = database.queryFirstString(query);
    int value = 0;
    if (!TextUtils.isEmpty(queryReturn)) {
      value = Integer.parseInt(queryReturn);
    }

    value++;
    String sql = "update unit set f3='" + value + "' "
        + "where item_type='20.'  ";

    database.runStatement(sql);
  }
}
