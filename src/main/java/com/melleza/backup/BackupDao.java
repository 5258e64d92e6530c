package com.melleza.backup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppUtils;
import app.data.DatabaseHelper;

/**
 * Bookkeeping of the backups, in rows of the propereties table: the backup options the store
 * enabled (item_type 41.: f2 option), when each last ran (40.: f2 option, f3 date), the Drive
 * folders of the backup (37.: f1 local path under the app folder, f2 name, ids Drive id), the
 * uploaded database copy (38.: f2 "database", f3 date, ids Drive id) and the attachments of each
 * record (39.: f1 table, f2 record id, f3 "1" once all are uploaded, ids their Drive ids, idb the
 * list they belong to, id the ids already restored). Attachments are the f6 lists of visits,
 * patients, persons and places.
 */
public class BackupDao {

    /**
     * Their names are put into SQL text, not bound, so table arguments must come from this list.
     */
    static final String[] TABLES = {"visits", "patients", "persons", "places"};
    /**
     * Each folder comes after its parent, and getNextFolderToCreate hands them out in this order.
     */
    private static final String[] FOLDERS = {"MedRecords", "MedRecords/media", "MedRecords/database",
            "MedRecords/media/images", "MedRecords/media/photos", "MedRecords/media/videos",
            "MedRecords/media/audio", "MedRecords/media/documents"};

    private final DatabaseHelper db;

    public BackupDao(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * A JSONException gives an empty array, so callers treat it as no rows.
     */
    JSONArray rows(String sql, String... args) {
        try {
            return db.queryToJsonArray(sql, args);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private JSONObject first(String sql, String... args) {
        JSONArray rows = rows(sql, args);
        return rows.length() == 0 ? null : rows.optJSONObject(0);
    }

    private void insert(String type, String f1, String f2, String f3, String ids, String idb) {
        // The max query always returns one row. A highest "12." gives "13.", an empty table "1.".
        String id = rows("select ifnull(max(cast(replace(item_id, '.', '') as int)), 0)+1 n from propereties")
                .optJSONObject(0).optString("n") + ".";
        db.runStatement("insert into propereties (item_id, item_type, f1, f2, f3, ids, idb) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{id, type, f1, f2, f3, ids, idb});
    }

    /** The option was bought (a unit 14. row) or the store's answer enabled it (addEntry). */
    public boolean isOptionEnabled(String option) {
        return hasEntry(option)
                || first("select item_id from unit where item_type='14.' and f2=?", option) != null;
    }

    public boolean hasEntry(String option) {
        return first("select item_id from propereties where item_type='41.' and f2=?", option) != null;
    }

    public void addEntry(String option) {
        insert("41.", "", option, "", "", "");
    }

    /** Records a finished run of the option; it enables nothing. */
    public void markBackupDone(String option) {
        // Deleting first keeps one '40.' row per option.
        db.runStatement("delete from propereties where item_type='40.' and f2=?", new Object[]{option});
        insert("40.", "", option, AppUtils.getTodayDate(), "", "");
    }

    /** A record whose attachments still lie in the old HelloCamera folders: recID, filesPaths, atable. */
    public JSONObject getRecordWithOldPaths() throws JSONException {
        for (String table : TABLES) {
            JSONObject row = first("select item_id recID, f6 filesPaths from " + table + " where f6 like ?", "%HelloCamera%");
            if (row != null) return row.put("atable", table);
        }
        return null;
    }

    public void updateFilesPaths(String recId, String filesPaths, String table) {
        // table goes into the SQL text unbound.
        db.runStatement("update " + table + " set f6=? where item_id=?", new Object[]{filesPaths, recId});
    }

    public void replaceFilesPaths(String oldPaths, String newPaths, String table) {
        // Every record of the table with exactly these paths changes.
        db.runStatement("update " + table + " set f6=? where f6=?", new Object[]{newPaths, oldPaths});
    }

    /** The next backup folder with no Drive id: id, dir, fName; null when all exist. */
    public JSONObject getNextFolderToCreate() {
        // First pass adds a row for any missing folder. f2 is the last path segment, e.g.
        // "MedRecords/media/images" gives "images".
        for (String dir : FOLDERS) {
            if (first("select item_id from propereties where item_type='37.' and f1=?", dir) == null)
                insert("37.", dir, dir.substring(dir.lastIndexOf('/') + 1), "", "", "");
        }
        for (String dir : FOLDERS) {
            // Null and empty ids both count as not created.
            JSONObject row = first("select item_id id, f1 dir, f2 fName from propereties where item_type='37.' and f1=? and ifnull(ids, '')=''", dir);
            if (row != null) return row;
        }
        return null;
    }

    public String getFolderDriveId(String folderName) {
        // Folder names are unique in FOLDERS, so the lookup by name is unambiguous. "" when not
        // yet created.
        JSONObject row = first("select ids from propereties where item_type='37.' and f2=?", folderName);
        return row == null ? "" : row.optString("ids");
    }

    public void saveFolderDriveId(String folderId, String driveId) {
        db.runStatement("update propereties set ids=? where item_type='37.' and item_id=?", new Object[]{driveId, folderId});
    }

    public void saveRootFolderDriveId(String driveId) {
        // FOLDERS[0] is the root.
        db.runStatement("update propereties set ids=? where item_type='37.' and f1=?", new Object[]{driveId, FOLDERS[0]});
    }

    /**
     * The database copy to upload, in the Drive folder fName: recID, oldDriveID (the copy before),
     * lastBak; null when it was uploaded today already.
     */
    public JSONObject getBackupInfo(String name) throws JSONException {
        // The first call adds a row with empty f3, which never equals today.
        if (first("select item_id from propereties where item_type='38.' and f2=?", name) == null)
            insert("38.", "", name, "", "", "");
        JSONObject row = first("select item_id recID, f2 fName, ids oldDriveID, f3 lastBak from propereties where item_type='38.' and f2=?", name);
        // So the database copy goes up at most once a day.
        return row.getString("lastBak").equals(AppUtils.getTodayDate()) ? null : row;
    }

    /** The database copy recId is now the file driveId, uploaded today. */
    public void saveDriveId(String recId, String driveId) {
        db.runStatement("update propereties set ids=?, f3=? where item_type='38.' and item_id=?",
                new Object[]{driveId, AppUtils.getTodayDate(), recId});
    }

    /** A record with attachments not all uploaded: recID, atable, filesPaths, driveIDs. */
    public JSONObject getNextFilesToBackup() throws JSONException {
        for (String table : TABLES) {
            // Only f6 values shaped like a JSON array of objects.
            JSONArray records = rows("select item_id recID, f6 filesPaths from " + table + " where f6 like ?", "[{%");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject state = state(table, record.getString("recID"));
                // Saved Drive ids count only while the stored idb still equals the current paths.
                // Changed paths restart with no ids.
                boolean same = state != null && state.getString("idb").equals(record.getString("filesPaths"));
                // An unchanged, fully uploaded record is skipped.
                if (same && state.getString("f3").equals("1")) continue;
                return record.put("atable", table).put("driveIDs", same ? state.getString("ids") : "");
            }
        }
        return null;
    }

    private JSONObject state(String table, String recId) {
        return first("select item_id, f3, ids, idb, id from propereties where item_type='39.' and f1=? and f2=?", table, recId);
    }

    /** The Drive ids of the attachments filesPaths of a record of table; status "1" when all are up. */
    public void saveFileDriveIds(String filesPaths, String driveIds, String status, String table) {
        // The record is found by its paths. With duplicates the first returned is used; with none,
        // nothing is saved.
        JSONObject record = first("select item_id recID from " + table + " where f6=?", filesPaths);
        if (record == null) return;
        String recId = record.optString("recID");
        // Replaces the record's state. idb keeps the paths so later changes are detected.
        db.runStatement("delete from propereties where item_type='39.' and f1=? and f2=?", new Object[]{table, recId});
        insert("39.", table, recId, status, driveIds, filesPaths);
    }

    /** Every attachment of the record has its Drive id. */
    public void markRecordBackedUp(String recId, String table) {
        // Changes only an existing '39.' row; none is created.
        db.runStatement("update propereties set f3='1' where item_type='39.' and f1=? and f2=?", new Object[]{table, recId});
    }
}
