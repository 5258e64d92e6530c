/*
 * Makes sure the top-level backup folder exists on Drive and stores its id. connectDrive gets the
 * root folder and searches it for AppConstants.BACKUP_FOLDER. When found, the first match's id is
 * saved as the root folder id; otherwise the folder is created under root and its id is saved
 * against the record "id" from workData. After a save, BackupManager is relaunched with
 * "backupFolders" to continue the folder queue.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melleza.library.AppConstants;
import app.data.DatabaseHelper;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderActivityNew extends BaseDriveWorker{

    String folderId;

    public static void  startWork(Context context, Intent intent) {
        System.out.println("Hi from CreateFolderActivityNew enqueueWork");
        workIntent=intent;

        // 110 is this worker's job id.
        BaseDriveWorker.enqueueWork(context, CreateFolderActivityNew.class, 110, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The shared static workIntent is read first; the delivered intent is used only when
        // reading workIntent throws NullPointerException.
        try{
            workData=workIntent.getStringExtra("data");
        }catch (NullPointerException nullPointerException){
            workData=intent.getStringExtra("data");
        }

        super.handleIntent(intent);
    }

    @Override
    protected void connectDrive() {

        // The root-folder failure handler is empty: nothing is shown and the chain ends there.
        getDriveResourceClient().getRootFolder().addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    private void queryBackupFolder(DriveFolder driveFolder) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, query)
                .addOnSuccessListener((MetadataBuffer buffer) -> {
                    onBackupFolderResult(driveFolder,buffer);
                })
                .addOnFailureListener((Exception e) -> {
                    onQueryError(e);
                });
    }

    /**
     * Branches on whether the backup folder already exists. If it exists, only the first match's
     * id is kept, the buffer is released, and the id is saved as the root id. If it is missing,
     * folderId is read from workData before createFolder starts, because onFolderCreated later
     * needs it; a JSONException skips creating the folder.
     */
    private void onBackupFolderResult(DriveFolder driveFolder, MetadataBuffer buffer) {
        if (buffer.getCount() > 0) {
            System.out.println("Hi from > 0");
            String driveID = buffer.get(0).getDriveId().encodeToString();
            buffer.release();

            saveBackupRecord(driveID,false);
        } else {

            System.out.println("Hi from = 0");

            try {
                JSONObject jObj=new JSONObject(workData);
                folderId = jObj.getString("id");

                createFolder(driveFolder,AppConstants.BACKUP_FOLDER);

                // no more buffer
                buffer.release();
            }catch (JSONException e){

            }

        }

    }

    private void onQueryError(Exception e) {
        Log.e("CreateFolderActivityNew", "Error retrieving files", e);
        showMessage("Failed");
    }

    private void createFolder(DriveFolder folder, String folderTitle){
        MetadataChangeSet metaValues = new MetadataChangeSet.Builder()
                .setTitle(folderTitle).build();

        getDriveResourceClient().createFolder(folder, metaValues)
                .addOnSuccessListener((DriveFolder folder1) -> {
                    onFolderCreated(folder1);
                })
                .addOnFailureListener((Exception e) -> {
                    logCreateError(e);
                });
    }

    /**
     * The new folder's encoded id is saved and also shown in a message.
     */
    private void onFolderCreated(DriveFolder folder) {
        saveBackupRecord(folder.getDriveId().encodeToString(),true);
        showMessage("DriveID=" + folder.getDriveId().encodeToString());
    }

    private static void logCreateError(Exception e) {
        Log.e("CreateFolderActivityNew", "Unable to create file", e);
    }

    /**
     * create=true stores the id for the record in folderId; false stores it as the root backup
     * folder id. The helper is closed before BackupManager is launched.
     */
    private void saveBackupRecord(String driveID, boolean create){

        // creating db helper
        DatabaseHelper dHelper = new DatabaseHelper(getBaseContext());

        BackupDao backupDao=new BackupDao(dHelper);

        if (create) {
            backupDao.saveFolderDriveId(folderId, driveID);
        }else{
            backupDao.saveRootFolderDriveId(driveID);
        }

        // Closing database connection
        dHelper.close();

        /**
         * redirect to backup manager with intent
         */
        Intent intent = new Intent(getBaseContext(), BackupManager.class);
        intent.putExtra("doIndex","backupFolders");
        BackupManager.launch(getBaseContext(),intent);
    }

}
