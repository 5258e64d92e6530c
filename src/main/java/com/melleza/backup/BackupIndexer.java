package com.melleza.backup;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.DatabaseHelper;

/**
 * Progress of a restore from Google Drive, kept in the attachment rows of the restored database
 * (see BackupDao): which of a record's uploaded attachments came back (column id).
 */
public class BackupIndexer {

    private final DatabaseHelper db;

    public BackupIndexer(Context context) {
        db = new DatabaseHelper(context);
    }

    /** The database came back: no attachment of it is restored yet. */
    public void successRestore() {
        db.runStatement("update propereties set id='' where item_type='39.'", new Object[]{});
    }

    /**
     * The next record with attachments still to download: recID, atable, filesPaths, driveIDs and
     * cloudIDs (the ids restored so far); null when all are back.
     */
    public JSONObject getBackupData() throws JSONException {
        JSONArray rows = new BackupDao(db).rows("select f2 recID, f1 atable, idb filesPaths, ids driveIDs, ifnull(id, '') cloudIDs"
                + " from propereties where item_type='39.' and ifnull(ids, '')<>''");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String restored = row.getString("cloudIDs");
            int done = restored.isEmpty() ? 0 : restored.split(",").length;
            if (done < row.getString("driveIDs").split(",").length) return row;
        }
        return null;
    }

    /** The attachments of filesPaths (table) restored so far; allRestored is "1" once all are. */
    public void indexRestoredFile(String filesPaths, String cloudIds, String allRestored, String table) {
        db.runStatement("update propereties set id=? where item_type='39.' and f1=? and idb=?",
                new Object[]{cloudIds, table, filesPaths});
    }
}
