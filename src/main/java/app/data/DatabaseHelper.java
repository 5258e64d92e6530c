/*
 * Keeps the app's local SQLite store: it creates sixteen tables, migrates older stored versions
 * one step at a time, and offers helpers that run SQL text and read results back as strings, maps
 * or JSON. Most tables share one shape: a text item_id primary key, an item_type, numbered text
 * columns fN, and the columns user_id, user_email, upload_time, unit_id and old_item_id. Only
 * login has its own named columns. SQLiteOpenHelper calls onCreate for a new file and onUpgrade
 * when the stored version is lower than the one given to the constructor, and onUpgrade hands each
 * version number to one private step. Most public helpers open the database, do their work and
 * close it before returning. insertLoginRecord first wipes and rebuilds every table through
 * recreateTables.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.UnitData;

/**
 * Extends SQLiteOpenHelper, so the framework decides when onCreate and onUpgrade run. Callers only
 * use the public helpers below.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept as a field because both onCreate and upgrade step 6 build places from it, so a fresh
     * file and an upgraded one get the same places columns. Those include unit_id, old_item_id and
     * upload_time, which step 7 then tries to add again.
     */
    String placesTableSql = "CREATE TABLE places (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT," +
            "f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT,f11\tTEXT,f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT," +
            "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))";

    public DatabaseHelper(Context applicationContext) {
        // The file name and schema version 7 are fixed here. SQLiteOpenHelper compares 7 with the
        // version stored in the file, so raising the number needs a matching case in onUpgrade;
        // without one, the version moves up with no schema change.
        super(applicationContext, "cloud_contacts", null, 7);
    }

    public void recreateTables()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // This drop list has to name every table onCreate builds. A table left out would still
        // exist, and its CREATE TABLE in onCreate would then fail.
        db.execSQL("DROP TABLE IF EXISTS " + "login");
        db.execSQL("DROP TABLE IF EXISTS " + "appoint");
        db.execSQL("DROP TABLE IF EXISTS " + "accountIndex");
        db.execSQL("DROP TABLE IF EXISTS " + "accounts");
        db.execSQL("DROP TABLE IF EXISTS " + "advices");
        db.execSQL("DROP TABLE IF EXISTS " + "apps");
        db.execSQL("DROP TABLE IF EXISTS " + "attributes");
        db.execSQL("DROP TABLE IF EXISTS " + "drugs");
        db.execSQL("DROP TABLE IF EXISTS " + "lang");
        db.execSQL("DROP TABLE IF EXISTS " + "patients");
        db.execSQL("DROP TABLE IF EXISTS " + "persons");
        db.execSQL("DROP TABLE IF EXISTS " + "places");
        db.execSQL("DROP TABLE IF EXISTS " + "propereties");
        db.execSQL("DROP TABLE IF EXISTS " + "unit");
        db.execSQL("DROP TABLE IF EXISTS " + "users");
        db.execSQL("DROP TABLE IF EXISTS " + "visits");

        // Rebuilds every table with the current schema, so every row in every table, login
        // included, is gone after this call.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("Create Table looooooooooooooooooooooooooooooooooooooooooogin");

        // login has id INTEGER PRIMARY KEY, which SQLite fills on insert, and a UNIQUE email.
        // getLoginInfo reads fname through loginState by positions 1 to 8, so this column order
        // has to stay.
        db.execSQL("CREATE TABLE login(id INTEGER PRIMARY KEY,fname TEXT," +
                "lname TEXT," +
                "email TEXT UNIQUE," +
                "uname TEXT," +
                "uid TEXT," +
                "pass TEXT," +
                "unitid TEXT," +
                "loginState TEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT," +
                "created_at TEXT);");

        // The remaining tables follow one pattern and differ only in how many fN columns they
        // have. The upgrade steps below address columns by these names, for example visits f2, f3,
        // f9 and f10.
        db.execSQL("CREATE TABLE appoint (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT,f11\tTEXT," +
                "f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE accountIndex (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT," +
                "f9\tTEXT,f10\tTEXT,user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE accounts (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT," +
                "f10\tTEXT,f11\tTEXT,f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT,f16\tTEXT,user_id\tTEXT," +
                "user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE advices (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT," +
                "f11\tTEXT,f12\tTEXT,f13\tTEXT,user_id\tTEXT,user_email\tTEXT," +
                "upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE apps (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT,f4\tTEXT," +
                "f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT," +
                "f11\tTEXT,f12\tTEXT,f13\tTEXT,user_id\tTEXT," +
                "user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE attributes (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT,user_id\tTEXT," +
                "user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE drugs (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE lang (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE patients (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT," +
                "f10\tTEXT,f11\tTEXT,f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT,f16\tTEXT," +
                "f17\tTEXT,f18\tTEXT,f19\tTEXT,f20\tTEXT,f21\tTEXT,f22\tTEXT," +
                "f23\tTEXT,user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT," +
                "PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE persons (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT," +
                "f10\tTEXT,f11\tTEXT,f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT," +
                "f16\tTEXT,f17\tTEXT,f18\tTEXT,f19\tTEXT,f20\tTEXT," +
                "f21\tTEXT,f22\tTEXT,f23\tTEXT,user_id\tTEXT,user_email\tTEXT," +
                "upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL(placesTableSql);

        // propereties has columns id, ids and idb after f3 instead of further fN columns.
        db.execSQL("CREATE TABLE propereties (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,id\tTEXT,ids\tTEXT,idb\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT," +
                "PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE unit (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT,PRIMARY KEY(item_id))");

        db.execSQL("CREATE TABLE users (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT,f3\tTEXT," +
                "f4\tTEXT,f5\tTEXT,f6\tTEXT,f7\tTEXT,f8\tTEXT,f9\tTEXT," +
                "f10\tTEXT,user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT," +
                "PRIMARY KEY(item_id))");

        // visits is the widest table, with f1 to f40. Upgrade steps 3, 4 and 5 read or rewrite its
        // f2, f3 and f7 to f10.
        db.execSQL("CREATE TABLE visits (item_id\tTEXT NOT NULL,item_type\tTEXT NOT NULL,f1\tTEXT,f2\tTEXT," +
                "f3\tTEXT,f4\tTEXT,f5\tTEXT,f6\tTEXT," +
                "f7\tTEXT,f8\tTEXT,f9\tTEXT,f10\tTEXT,f11\tTEXT,f12\tTEXT,f13\tTEXT,f14\tTEXT,f15\tTEXT," +
                "f16\tTEXT,f17\tTEXT,f18\tTEXT,f19\tTEXT,f20\tTEXT," +
                "f21\tTEXT,f22\tTEXT,f23\tTEXT,f24\tTEXT,f25\tTEXT," +
                "f26\tTEXT,f27\tTEXT,f28\tTEXT,f29\tTEXT,f30\tTEXT," +
                "f31\tTEXT,f32\tTEXT,f33\tTEXT,f34\tTEXT,f35\tTEXT," +
                "f36\tTEXT,f37\tTEXT,f38\tTEXT,f39\tTEXT,f40\tTEXT," +
                "user_id\tTEXT,user_email\tTEXT,upload_time\tINTEGER,unit_id\tTEXT,old_item_id\tTEXT," +
                "PRIMARY KEY(item_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        System.out.println("::::::::::::::::::::::::::::::::::::::::");
        System.out.println("oldV = " + oldVersion);
        System.out.println("newVersion = " + newVersion);

        // Applies each step once, in order, from the one after the stored version up to the
        // target. For example, a file at version 4 opened with version 7 runs cases 5, 6 and 7. A
        // number with no case is passed over.
        for (int i = oldVersion + 1; i <= newVersion; i++) {

            switch (i) {
                case 2: {
                    addPatientColumns(db);
                    break;
                }
                case 3: {
                    migrateVisitData(db);
                    break;
                }
                case 4: {
                    migrateVisitsSafely(db);
                    break;
                }
                case 5: {
                    clearStaleFields(db);
                    break;
                }
                case 6: {
                    addSyncColumns(db);
                    break;
                }
                case 7: {
                    addUnitColumns(db);
                    break;
                }
            }
        }
    }

    /**
     * Case 2: add the columns f12 to f23 to patients.
     */
    private void addPatientColumns(SQLiteDatabase db) {
        // ADD COLUMN fails if the column already exists, so this step relies on patients having
        // stopped at f11 and on running only once. A fresh file already has f12 to f23 and never
        // comes through here.
        db.execSQL("ALTER TABLE patients ADD COLUMN f12  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f13  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f14  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f15  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f16  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f17  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f18  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f19  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f20  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f21  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f22  TEXT");
        db.execSQL("ALTER TABLE patients ADD COLUMN f23  TEXT");
    }

    /**
     * Case 3: re-encode f2 of the '7.' visits, then copy their f2/f3 into f9/f10 of the matching visits.
     */
    private void migrateVisitData(SQLiteDatabase db) {
        reencodeVisitF2(db);
        // Runs after the re-encoding above, so the f2 copied into f9 of the matching visits is the
        // re-encoded value.
        moveVisitFieldsToF9F10(db);
    }

    /**
     * Case 4: migrate the '71.2.' and '71.3.' visits; JSON errors are only printed.
     */
    private void migrateVisitsSafely(SQLiteDatabase db) {
        // Only JSONException is handled here; any other exception from the migration propagates
        // out of onUpgrade.
        try {
            migrateLegacyVisits(db);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case 5: clear f5 of '12.' units and f7/f8 of the listed visits and of '6.' patients.
     */
    private void clearStaleFields(SQLiteDatabase db) {
        db.execSQL("update unit set  f5=null  where   item_type='12.' ");
        db.execSQL("update visits set  f7=null, f8=null  where   item_type in('71.', '72.', '73.', '74.', '75.') ");
        db.execSQL("update patients set  f7=null, f8=null  where   item_type='6.' ");
    }

    /**
     * Case 6: create places and add user_id, user_email and upload_time to the other tables
     * (plus f11 to f15 on appoint).
     */
    private void addSyncColumns(SQLiteDatabase db) {
        // Index 1 must stay "appoint", since the loop adds f11 to f15 only when count is 1. places
        // is not listed because it is created just below with all its columns.
        String[] tableNames = {"login", "appoint", "accountIndex", "accounts", "advices", "apps", "attributes", "drugs", "lang", "patients", "persons", "propereties", "unit", "users", "visits"};
        db.execSQL(placesTableSql);
        // The bound 15 equals the array length; adding a name without raising the bound would
        // leave the new table out.
        for (int count = 0; count < 15; count++) {
            // Unlike step 7, these ALTERs are not guarded, so a column that already exists stops
            // the upgrade with an SQLiteException.
            db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN user_id  TEXT");
            db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN user_email  TEXT");
            db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN upload_time  INTEGER");
            if (count == 1) {
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN f11  TEXT");
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN f12  TEXT");
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN f13  TEXT");
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN f14  TEXT");
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN f15  TEXT");
            }
        }
    }

    /**
     * Case 7: add unit_id, old_item_id and upload_time on every table (places included),
     * ignoring columns that already exist.
     */
    private void addUnitColumns(SQLiteDatabase db) {
        String[] tableNames = {"login", "appoint", "accountIndex", "accounts", "advices", "apps", "attributes", "drugs", "lang", "patients", "persons", "propereties", "unit", "users", "visits", "places"};
        // places is included here as index 15, so the bound is 16.
        for (int count = 0; count < 16; count++) {
            // Each ALTER has its own try so that a duplicate-column error on one does not skip the
            // others. For example, a file upgraded from 5 got upload_time in step 6, and places
            // built from placesTableSql already has all three columns, so those ALTERs fail and
            // are ignored.
            try {
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN unit_id  TEXT");
            } catch (SQLiteException e) {
            }
            try {
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN old_item_id  TEXT");
            } catch (SQLiteException e) {
            }
            try {
                db.execSQL("ALTER TABLE " + tableNames[count] + " ADD COLUMN upload_time  INTEGER");
            } catch (SQLiteException e) {
            }
        }
    }

    // Turns the '71.2.'/'71.3.' visits into new '60.'/'61.' visits numbered after the highest id.
    private void migrateLegacyVisits(SQLiteDatabase db) throws JSONException {
        JSONArray legacyVisits = new JSONArray();
        // Pairs each '71.2.' or '71.3.' row p1 with the row p2 whose item_id is p1's leading
        // digits plus '.'. For p1 "12.3.", removing dots gives "123", ltrim strips the leading 1
        // and 2 and leaves ".3.", removing that gives "12", and appending '.' gives "12.". p2 must
        // be a '71.' row whose f10 is not NULL, not empty and not the text 'null'.
        Cursor cursor = db.rawQuery("select p1.item_id item_id, p1.item_type item_type, p1.f1 f1, p1.f2 f2, p2.f9 f9, p2.f10 f10  from Visits  p1 inner join Visits p2 on  p2.item_id=replace(p1.item_id, ltrim(p1.item_id, replace(p1.item_id, '.', '' ) ), '')||'.'  where p1.item_type in ('71.2.', '71.3.')  and p2.item_type='71.' and p2.f10 !='null' and p2.f10 is not null and p2.f10!='' ", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop runs
        // zero times.
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                // Android's JSONObject drops a key whose value is null. A NULL column is therefore
                // absent, opt later returns null, and that binds as SQL NULL.
                JSONObject visit = new JSONObject();
                visit.put("item_id", cursor.getString(0));
                visit.put("item_type", cursor.getString(1));
                visit.put("f1", cursor.getString(2));
                visit.put("f2", cursor.getString(3));
                visit.put("f9", cursor.getString(4));
                visit.put("f10", cursor.getString(5));
                legacyVisits.put(visit);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        // The new id is one above the largest item_id read as a number after its dots are removed.
        // It counts every visit except types matching '71._%', where '_' needs at least one
        // character after "71.", so '71.' rows do count. With ids "5." and "120." this gives 121;
        // with no counted rows, ifnull gives 100 + 1 = 101.
        Cursor idCursor = db.rawQuery("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID  from visits  where item_type not like '71._%'", null);
        String newIdText = "";
        try {
            idCursor.moveToFirst();
            // An aggregate query returns one row even when nothing matches, so the value is read
            // here.
            if (idCursor.getCount() > 0) {
                newIdText = idCursor.getString(0);
            }
        } finally {
            idCursor.close();
        }
        int nextId = Integer.parseInt(newIdText);
        int i = 0;
        while (i < legacyVisits.length()) {
            JSONObject visit = legacyVisits.getJSONObject(i);
            // The new row gets id nextId + "." and type '60.' for '71.2.' or '61.' otherwise; the
            // query admits only those two types. It copies the child's f1 and f2 and the parent's
            // f9 and f10, and its other columns stay NULL.
            db.execSQL(" INSERT INTO visits(item_id, item_type, F1, F2, f9, f10) \n VALUES(?, ?, ?, ?,  \n ?, ?) \n",
                    new Object[]{nextId + ".", visit.getString("item_type").equals("71.2.") ? "60." : "61.",
                            visit.opt("f1"), visit.opt("f2"), visit.opt("f9"), visit.opt("f10")});
            // The old row is deleted only after its replacement is inserted. Two rows starting
            // from 121 become "121." and "122.".
            db.execSQL("delete from visits where item_id=? \n", new Object[]{visit.getString("item_id")});
            i++;
            nextId++;
        }
    }

    /**
     * Runs any SQL text as given. An SQLiteException is printed rather than thrown and nothing is
     * returned either way; executeStatement reports the outcome instead. The database is closed in
     * every case.
     */
    public void runStatement(String statement) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(statement);
        } catch (SQLiteException e) {
            System.out.println("Error Happened" + '\n' + e.getMessage());
        } finally {
            db.close();
        }
    }

    /**
     * Works like runStatement, but catches any Exception and reports the outcome as true or false.
     * The database is closed on both paths.
     */
    public boolean executeStatement(String statement) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(statement);
            db.close();
            return true;
        } catch (Exception e) {
            System.out.println("Error Happened: " + e.getMessage());
            db.close();
            return false;
        }
    }

    /**
     * Returns column 0 of the first row as a string. An empty result and a NULL value both give
     * "".
     */
    public String queryFirstString(String statement) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, null);
        String value = "";
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                value = cursor.getString(0);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return value != null ? value : "";
    }

    /**
     * All statements run in one transaction. If any statement throws, setTransactionSuccessful is
     * never reached, endTransaction rolls back the earlier statements, and false is returned. An
     * empty array commits nothing and returns true. The finally block ends the transaction and
     * closes the database after either return.
     */
    public boolean executeBatch(String[] statements) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String statement : statements) {
                db.execSQL(statement);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            System.out.println("Error Happened: " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Turns each row into a JSONObject keyed by column name, with every value as a string and NULL
     * as "". When two result columns share a name, the later one overwrites the earlier. An error
     * on one column is printed and that column is left out of the row.
     */
    public JSONArray queryToJsonArray(String statement) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, null);
        cursor.getCount();
        JSONArray rows = new JSONArray();
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                int totalColumn = cursor.getColumnCount();
                JSONObject row = new JSONObject();
                for (int i = 0; i < totalColumn; i++) {
                    if (cursor.getColumnName(i) != null) {
                        try {
                            if (cursor.getString(i) != null) {
                                row.put(cursor.getColumnName(i), cursor.getString(i));
                            } else {
                                row.put(cursor.getColumnName(i), "");
                            }
                        } catch (Exception e) {
                            System.out.println("TAG_NAME2" + e.getMessage());
                        }
                    }
                }
                rows.put(row);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
            db.close();
        }
        return rows;
    }

    // Get the accountIndex table info...
    public HashMap getAccountIndexRow() {
        // Only the first row is read, and only columns 0 to 3, which are item_id, item_type, f1
        // and f2 in the onCreate layout. An empty table gives an empty map.
        HashMap<String, String> accountIndexTable;
        accountIndexTable = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + "accountIndex" + " ";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);

        int rowCount = cursor.getCount();
        System.out.println("Row Count == " + rowCount);
        cursor.moveToFirst();

        if (cursor.getCount() > 0) {
            accountIndexTable.put("item_id", cursor.getString(0));
            accountIndexTable.put("item_type", cursor.getString(1));
            accountIndexTable.put("f1", cursor.getString(2));
            accountIndexTable.put("f2", cursor.getString(3));
        }
        cursor.close();
        database.close();
        return accountIndexTable;

    }

    // Get the Login table info...
    public HashMap getLoginInfo() {
        HashMap<String, String> loginTable;
        loginTable = new HashMap<String, String>();
        String selectQuery = "SELECT  * FROM " + "login";
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        // Positions 1 to 8 follow onCreate's order after id. created_at is looked up by name
        // because steps 6 and 7 append columns at the end of login, so its position can differ
        // from a fresh table, where it comes last.
        if (cursor.getCount() > 0) {
            loginTable.put("fname", cursor.getString(1));
            loginTable.put("lname", cursor.getString(2));
            loginTable.put("email", cursor.getString(3));
            loginTable.put("uname", cursor.getString(4));
            loginTable.put("uid", cursor.getString(5));
            loginTable.put("pass", cursor.getString(6));
            loginTable.put("unitid", cursor.getString(7));
            loginTable.put("loginState", cursor.getString(8));
            loginTable.put("created_at", cursor.getString(cursor.getColumnIndex("created_at")));
        }
        cursor.close();
        database.close();
        return loginTable;

    }


    /**
     * Collects every '7.' visit as "id@f2", joined by commas, then splits that text back apart and
     * writes String.valueOf of UnitData.normalizeDate(f2) into f2. This relies on ids and f2
     * values holding no ',' or '@', and a NULL f2 arrives as the text "null". With no rows the
     * text is empty, so split yields one empty entry; the index 1 lookup throws and the empty
     * catch skips it. Any failure on an entry skips only that entry.
     */
    public void reencodeVisitF2(SQLiteDatabase db) {
        String selectQuery = "select item_id, f2 from visits where item_type='7.'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String dateStr = "";
        try {
            while (!cursor.isAfterLast()) {
                if (dateStr.equals(""))
                    dateStr += cursor.getString(0) + "@" + cursor.getString(1);
                else
                    dateStr += "," + cursor.getString(0) + "@" + cursor.getString(1);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        String[] divdArr = dateStr.split(",");
        for (int i = 0; i < divdArr.length; i++) {
            String[] divdigit = divdArr[i].split("@");

            try {
                db.execSQL("update visits set f2=? where item_id=?",
                        new Object[]{String.valueOf(UnitData.normalizeDate(divdigit[1])), divdigit[0]});

            } catch (Exception e) {
            }
        }

    }
    public void updatePassword(String newPassword) {
        // Open a database for reading and writing
        SQLiteDatabase database = this.getWritableDatabase();
        // Doubling each single quote keeps the password a single SQL string literal, so it's
        // becomes 'it''s'. With no WHERE clause, every login row is changed.
        String updateQuery = "UPDATE " + "login" + " SET pass= '" + newPassword.replace("'", "''") + "'";

        database.execSQL(updateQuery);
        database.close();
    }
    public void updateLoginState(String loginState) {
        // Open a database for reading and writing
        SQLiteDatabase database = this.getWritableDatabase();

        // The value is bound to the ? mark, so no quoting is needed. Like updatePassword, this
        // updates every login row.
        String updateQuery = "UPDATE " + "login" + " SET loginState= ?";

        database.execSQL(updateQuery, new Object[]{loginState});
        database.close();

    }

    public void insertLoginRecord(String fname, String lname, String email,
                                  String uname, String uid, String pass, String unitid, String loginState, String created_at) {

        // Drops and rebuilds all sixteen tables first, so all earlier data is gone before the new
        // login row is added.
        this.recreateTables();

        SQLiteDatabase database = this.getWritableDatabase();

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("fname", fname);
            contentValues.put("lname", lname);
            contentValues.put("email", email);
            contentValues.put("uname", uname);
            contentValues.put("uid", uid);
            contentValues.put("pass", pass);
            contentValues.put("unitid", unitid);
            contentValues.put("loginState", loginState);
            contentValues.put("created_at", created_at);
            // id is left out so SQLite assigns it. The sync columns such as user_id and
            // upload_time stay NULL.
            database.insert("login", null, contentValues);
        } finally {
            database.close();
        }
    }


    /**
     * For each '7.' visit it gathers "id@f2@f3", then updates every other visit whose item_id
     * starts with that id. Those visits take the parent's f2 and f3 into f9 and f10, and all dots
     * in their item_id and item_type are removed before one is appended. For parent "12.", the
     * pattern "12.%" matches "12.3.", which becomes item_id "123." and gets f9 and f10 from the
     * parent.
     */
    public void moveVisitFieldsToF9F10(SQLiteDatabase db) {

        String selectQuery = "select item_id, f2, f3 from visits where item_type='7.'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        String datadown = "";
        try {
            String divided;
            while (!cursor.isAfterLast()) {
                // A NULL f2 or f3 becomes the text "null" here and is written as that text.
                // migrateLegacyVisits filters out an f10 equal to 'null' as well as a NULL one.
                divided = cursor.getString(0) + "@" + cursor.getString(1) + "@" + cursor.getString(2);
                if (datadown.equals(""))
                    datadown += divided;
                else
                    datadown += "," + divided;
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        String[] divdArr = datadown.split(",");
        for (int i = 0; i < divdArr.length; i++) {
            try {
                String[] divdigit = divdArr[i].split("@");
                // In LIKE, '.' is literal and '%' matches the rest of the id. The item_type !=
                // '7.' test keeps the parent row itself out of the update.
                db.execSQL("update visits set " +
                        "item_id=REPLACE(item_id, '.', '')||'.'," +
                        " item_type=REPLACE(item_type, '.', '')||'.', " +
                        "f9=?, " +
                        "f10 =?" +
                        " where item_id like ? and item_type !='7.'",
                        new Object[]{divdigit[1], divdigit[2], divdigit[0] + "%"});

            } catch (Exception e) {
            }
        }
    }

    /** runStatement with the values bound to the statement's ? marks. */
    public void runStatement(String statement, Object[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // There is no catch here, so an SQLiteException reaches the caller after the finally
            // block closes the database.
            db.execSQL(statement, args);
        } finally {
            db.close();
        }
    }

    /** queryToJsonArray with the values bound to the statement's ? marks; a null column reads "". */
    public JSONArray queryToJsonArray(String statement, String[] args) throws JSONException {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(statement, args);
        JSONArray rows = new JSONArray();
        try {
            // moveToNext from the initial position walks every row, so an empty result returns an
            // empty array without a moveToFirst check.
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                rows.put(row);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return rows;
    }
}
