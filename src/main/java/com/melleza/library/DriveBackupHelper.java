package com.melleza.library;

import android.content.Context;
import android.content.Intent;

import com.melleza.backup.BackupManager;

/** Steps of the Drive backup that callers outside BackupManager start. */
public class DriveBackupHelper {

    /** Goes on with the attachments once the database needs no upload. */
    public static void continueBackup(Context context) {
        Intent intent = new Intent(context, BackupManager.class);
        // BackupManager reads "doIndex" to choose a step; "backupFiles" goes straight to the
        // attachments.
        intent.putExtra("doIndex", "backupFiles");
        BackupManager.launch(context, intent);
    }
}
