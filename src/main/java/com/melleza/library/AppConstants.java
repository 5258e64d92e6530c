package com.melleza.library;

/** Names shared by the Google Drive backup and restore. */
public class AppConstants {

    /** The Drive folder that holds the backup: the same name as the app's local folder. */
    public static String BACKUP_FOLDER = "MedRecords";
}
