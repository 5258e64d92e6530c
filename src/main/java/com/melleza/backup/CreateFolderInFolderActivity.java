/*
 * Creates one named subfolder inside a known Drive parent and saves its id. connectDrive reads
 * "parentDriveID", "id" and "fName" from workData, decodes the parent id string into a folder, and
 * creates "fName" there. On success the new folder's encoded id is stored for record "id" and
 * BackupManager is relaunched with "backupFolders". On failure the error is logged and a message
 * is shown, without relaunching BackupManager.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.data.DatabaseHelper;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderInFolderActivity extends BaseDriveWorker  {

    JSONObject jsonData;
    String recordId;
    String folderName;

    public static void  startWork(Context context, Intent intent) {
        workIntent=intent;

        // 111 is this worker's job id.
        BaseDriveWorker.enqueueWork(context, CreateFolderInFolderActivity.class, 111, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // As in the other folder worker, the shared static workIntent is tried first, and the
        // delivered intent only when that throws NullPointerException.
        try{
            workData=workIntent.getStringExtra("data");
        }catch (NullPointerException nullPointerException){

            workData=intent.getStringExtra("data");
        }

        super.handleIntent(intent);
    }

    @Override
    public void connectDrive() {

        String driveID;

        try {
            jsonData = new JSONObject(workData);
            driveID = jsonData.getString("parentDriveID");
            System.out.println("-->drivID = "+driveID);
            recordId=jsonData.getString("id");
            folderName=jsonData.getString("fName");
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning here ends the job before any Drive call when the JSON lacks a key or fails
            // to parse, so no folder is created and no record is saved.
            return;
        }

        // parentDriveID must be a string produced by DriveId.encodeToString for decodeFromString
        // to give back the parent folder.
        DriveFolder parentFolder= DriveId.decodeFromString(driveID).asDriveFolder();

        MetadataChangeSet folderMetaData = new MetadataChangeSet.Builder()
                .setTitle(folderName).build();

        getDriveResourceClient().createFolder(parentFolder, folderMetaData)
                .addOnSuccessListener((DriveFolder folder) -> {
                    onFolderCreated(folder);
                })
                .addOnFailureListener((Exception e) -> {
                    onFolderError(e);
                });

    }

    private void onFolderCreated(DriveFolder folder) {
        DatabaseHelper dHelper = new DatabaseHelper(getBaseContext());
        // Instantiating BackupDao class
        BackupDao backupDao=new BackupDao(dHelper);

        backupDao.saveFolderDriveId(recordId, folder.getDriveId().encodeToString());

        // Closing database connection
        dHelper.close();

        /**
         * redirect to backup manager with intent
         */
        Intent intent=new Intent(getBaseContext(), BackupManager.class);
        intent.putExtra("doIndex","backupFolders");
        BackupManager.launch(getBaseContext(),intent);
    }

    private void onFolderError(Exception e) {
        Log.e("BaseDriveActivity", "Unable to create file", e);
        showMessage("Problem while trying to create a folder");
    }

}
