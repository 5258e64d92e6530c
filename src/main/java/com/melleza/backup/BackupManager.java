/*
 * Drives the Google Drive backup as a chain of short jobs, one step per job, chosen by the doIndex
 * extra. Steps run in the order updateOldPath, backupFolders, backupDatabase and backupFiles. A
 * step either falls through to the next step in the same job, or records what comes next in
 * nextAction, which relaunches this service, or in nextTarget and payload, which start a Drive
 * worker. onDestroy performs that hand-over once the service stops, with nextAction taking
 * precedence; nextAction and payload are not reset between jobs of the same instance.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import androidx.core.app.JobIntentService;
import android.util.Log;

import com.melleza.imageDisplay.ImagePathFixer;
import com.melleza.library.DriveBackupHelper;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileOpener;
import app.data.FileUriHelper;
import app.data.StorageUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager extends JobIntentService {

    /**
     * Name of the Drive worker onDestroy starts with payload; reset to empty at the start of each
     * job.
     */
    private String nextTarget;
    /**
     * doIndex for relaunching this service in onDestroy; when set, payload is ignored.
     */
    private String nextAction;


    /**
     * JSON sent as the data extra to the worker named by nextTarget.
     */
    private JSONObject payload;

    public static void launch(Context context, Intent s) {
        enqueueWork(context, BackupManager.class, 109, s);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        String action = intent.getStringExtra("doIndex");
        nextTarget = "";
        System.out.println("bm:" + action);
        Log.i("Data  ", "doIndex: " + action);

        try {
            // The action names are distinct, so at most one branch runs; an unknown action does
            // nothing and onDestroy acts on whatever the fields already hold.
            if (action.equals("updateOldPath")) {
                //Update Old Path
                updateOldPath();
            }


            //Backup folders
            if (action.equals("backupFolders")) {
                prepareFoldersToBackup();
            }

            //Backup database file
            if (action.equals("backupDatabase")) {
                prepareDbFileToBackup();
            }

            //Backup files
            if (action.equals("backupFiles")) {
                prepareFilesToBackup();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //migrate file path
    private void updateOldPath() throws JSONException {
        DatabaseHelper myDBHelper = new DatabaseHelper(BackupManager.this);
        BackupDao backupDao = new BackupDao(myDBHelper);
        JSONObject dataJson = backupDao.getRecordWithOldPaths();
        if (dataJson == null) {
            System.out.println("Migration complete");
            prepareFoldersToBackup();
        } else {
            String recId = dataJson.getString("recID");
            String filesPath = dataJson.getString("filesPaths");

            JSONArray currentAttachments = new JSONArray(filesPath);
            System.out.println(currentAttachments);
            boolean moveFailed = false;

            for (int i = 0; i < currentAttachments.length(); ++i) {
                JSONObject attPack = currentAttachments.getJSONObject(i);
                String oldPath = attPack.getString("" + i);

                if (oldPath.contains("HelloCamera")){
                    String[] segments = oldPath.split("/");
                    String fileName = segments[segments.length - 1];

                    File myFile = new File(oldPath);
                    String ext = FileOpener.getMimeType(BackupManager.this, FileUriHelper.getUri(BackupManager.this, myFile));
                    String newPath = StorageUtils.dirForMime(ext, BackupManager.this) + File.separator + fileName;
                    File newFile = new File(newPath);
                    // Rename is tried first; if it fails but the source is already gone the new
                    // path is still recorded; only otherwise is the file copied and the source
                    // deleted.
                    boolean moved = myFile.renameTo(newFile) || !myFile.exists() || moveByCopy(myFile, newFile);

                    if (moved) {
                        attPack.put("" + i, newPath);
                    } else {
                        moveFailed = true;
                    }
                }
            }
            System.out.println("attFiles output");
            System.out.println(currentAttachments);

            String tableName = dataJson.getString("atable");
            // Stored even after a failed move, so the entries that did move keep their new paths.
            backupDao.updateFilesPaths(recId, currentAttachments.toString(), tableName);

            if (moveFailed) {
                // File stays at its old path; go on with the backup instead of retrying forever
                prepareFoldersToBackup();
            } else {
                // All moves worked: relaunch to take the next record, until getRecordWithOldPaths
                // returns null and the folder step begins.
                nextAction = "updateOldPath";
            }
        }
    }


    //Backup Folders
    private void prepareFoldersToBackup() throws JSONException {
        DatabaseHelper myDBHelper = new DatabaseHelper(BackupManager.this);
        BackupDao backupDao = new BackupDao(myDBHelper);
        //get Folder To create
        JSONObject dataJson = backupDao.getNextFolderToCreate();


        System.out.println("//////////////////" + dataJson);
        if (dataJson != null && dataJson.length() != 0) {
            String createdName = dataJson.getString("dir");
            String[] dirGradient = createdName.split("/");
            if (dirGradient.length > 1) {
                String parentFolder = dirGradient[dirGradient.length - 2];
                //get Drive Id From
                String driveIdFrom = backupDao.getFolderDriveId(parentFolder);
                dataJson.put("parentDriveID", driveIdFrom);

                //Continue job
                Intent newTask = new Intent(BackupManager.this, CreateFolderInFolderActivity.class);
                myDBHelper.close();
                payload = dataJson;
                nextTarget = "CreateFolderInFolderActivity";

            } else {
                //create folder
                Intent dst = new Intent(BackupManager.this, CreateFolderActivityNew.class);
                myDBHelper.close();
                payload = dataJson;
                nextTarget = "CreateFolderActivityNew";

            }
        } else {
            // No folder left: the database step runs within this same job.
            myDBHelper.close();
            System.out.println("Folders Uploaded");

            //Back up Database update
            prepareDbFileToBackup();
        }
    }


    //Backup database
    private void prepareDbFileToBackup() throws JSONException {
        DatabaseHelper myDBHelper = new DatabaseHelper(BackupManager.this);
        BackupDao backupDao = new BackupDao(myDBHelper);
        JSONObject data = backupDao.getBackupInfo("database");
        myDBHelper.close();
        if (data == null) {
            DriveBackupHelper.continueBackup(getBaseContext());

        } else {
            // The value is discarded, but a record without lastBak throws JSONException here and
            // the step ends without a hand-over.
            data.getString("lastBak");
            String dbPath = getBaseContext().getDatabasePath("cloud_contacts").getPath();

            // Completes the payload that BackupDatabaseFileViaName parses; that worker also needs
            // recID, fName and oldDriveID from this stored record.
            data.put("fileName", "cloud_contacts");
            data.put("filePath", dbPath);
            data.put("mimeType", "application/x-sqlite3");
            data.put("atable", "unit");

            payload = data;
            nextTarget = "BackupDatabaseFileViaName";

        }
    }

    /**
     * Runs once the work queue is empty and the service stops, so the next job starts only after
     * this one's database work is finished. nextTarget is compared with four worker names; any
     * other value starts nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.nextAction != null) {
            Intent s = new Intent(getBaseContext(), BackupManager.class);
            s.putExtra("doIndex", nextAction);
            BackupManager.launch(getBaseContext(), s);
        } else if (payload != null) {


            if (this.nextTarget.equals("BackupDatabaseFileViaName")) {
                Intent jobService = new Intent(getApplicationContext(), BackupDatabaseFileViaName.class);
                jobService.putExtra("data", payload.toString());
                BackupDatabaseFileViaName.start(getApplicationContext(), jobService);
            }


            if (this.nextTarget.equals("CreateFileInFolderActivityViaName")) {
                Intent jobService = new Intent(getApplicationContext(), CreateFileInFolderActivityViaName.class);
                jobService.putExtra("data", payload.toString());
                CreateFileInFolderActivityViaName.startWork(getApplicationContext(), jobService);
            }


            if (this.nextTarget.equals("CreateFolderInFolderActivity")) {
                Intent jobService = new Intent(getApplicationContext(), CreateFolderInFolderActivity.class);
                jobService.putExtra("data", payload.toString());
                CreateFolderInFolderActivity.startWork(getApplicationContext(), jobService);
            }

            if (this.nextTarget.equals("CreateFolderActivityNew")) {
                Intent jobService = new Intent(getApplicationContext(), CreateFolderActivityNew.class);
                jobService.putExtra("data", payload.toString());
                CreateFolderActivityNew.startWork(getApplicationContext(), jobService);
            }


        }

    }

    //Backup files
    private void prepareFilesToBackup() throws JSONException {
        DatabaseHelper myDBHelper = new DatabaseHelper(BackupManager.this);
        BackupDao backupDao = new BackupDao(myDBHelper);
        JSONObject data = backupDao.getNextFilesToBackup();


        System.out.println("............................");
        System.out.println(data);

        if (data == null) {
            System.out.println("Files Uploaded");
            markDriveBackupDone();
        } else {
            String driveIDs = data.getString("driveIDs");
            JSONArray currentAttachments = new JSONArray(data.getString("filesPaths"));


            JSONObject attPack;
            int index;
            // Empty is handled apart because splitting "" yields one empty element and would give
            // index 1. Example: driveIDs "a,b" with three attachments gives index 2; with two, the
            // record is marked backed up and the service relaunches.
            if (driveIDs.equals("")) {
                index = 0;
                attPack = currentAttachments.getJSONObject(index);
            } else {
                String[] subs = driveIDs.split(",");
                if (subs.length >= currentAttachments.length()) {
                    // Every attachment of this record already has a Drive id
                    String recId = data.getString("recID");
                    String tableName = data.getString("atable");
                    backupDao.markRecordBackedUp(recId, tableName);
                    nextAction = "backupFiles";
                    return;
                }
                index = subs.length;
                attPack = currentAttachments.getJSONObject(index);
            }

            String filePath = attPack.getString("" + index);
            File myFile = new File(filePath);
            System.out.println("File:" + myFile.exists());

            // A missing file is dropped from the array and the stored list replaced, matched by
            // its old JSON text; the relaunch then runs the files step again with the shorter
            // list.
            if (!myFile.exists()) {

                // update file paths

                ImagePathFixer imagePathFixer = new ImagePathFixer();
                JSONArray remainingAttachments = imagePathFixer.removeAt(currentAttachments, index);

                String tableName = data.getString("atable");
                backupDao.replaceFilesPaths(data.getString("filesPaths"), remainingAttachments.toString(), tableName);

                nextAction = "backupFiles";

            } else {
                String mimeType = FileOpener.getMimeType(BackupManager.this, FileUriHelper.getUri(BackupManager.this, myFile));

                String folderName = "";
                String fileName = "";
                // The file name is the last path segment and the folder name the one before it,
                // e.g. /x/Photos/a.jpg gives a.jpg in Photos; that folder's Drive id is looked up
                // by this name.
                String[] paths = filePath.split("/");
                fileName = paths[paths.length - 1];
                folderName = paths[paths.length - 2];

                //get Drive Id From
                String driveIdFrom = backupDao.getFolderDriveId(folderName);


                data.put("driveID", driveIdFrom);
                data.put("fileName", fileName);
                data.put("filePath", filePath);
                data.put("mimeType", mimeType);

                //add Info


                data.put("fName", folderName);
                data.put("attArSize", "" + currentAttachments.length());


                System.out.println("folderName" + folderName);

                payload = data;
                nextTarget = "CreateFileInFolderActivityViaName";
            }


        }

    }



    /**
     * Copy-then-delete fallback for renameTo: a failed copy removes the partial destination and
     * keeps the source; the source is deleted only after a full copy.
     */
    private boolean moveByCopy(File src, File dst) {
        try {
            new AppUtils().copyFile(src, dst);
        } catch (IOException e) {
            e.printStackTrace();
            dst.delete();
            return false;
        }
        src.delete();
        return true;
    }

    /**
     * Reached once getNextFilesToBackup returns null, marking the Drive backup option done.
     */
    private void markDriveBackupDone() {
        DatabaseHelper myDBHelper = new DatabaseHelper(BackupManager.this);
        BackupDao backupDao = new BackupDao(myDBHelper);
        backupDao.markBackupDone("bak_data_on_google_drive");
        myDBHelper.close();
    }

}
