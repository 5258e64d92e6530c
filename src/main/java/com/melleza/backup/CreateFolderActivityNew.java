package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melleza.library.AppConstants;
import com.melleza.library.DatabaseHelper;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.n;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds or creates the root backup folder on Drive and stores its drive id, then hands back to
 * BackupManager.
 */
public class CreateFolderActivityNew extends BaseDriveWorker{

    String folderId;

    public static void  startWork(Context context, Intent intent) {
        System.out.println("Hi from CreateFolderActivityNew enqueueWork");
        workIntent=intent;

        // Job id 110 is unique among the backup workers.
        BaseDriveWorker.enqueueWork(context, CreateFolderActivityNew.class, 110, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        try{
            workData=workIntent.getStringExtra("data");
        }catch (NullPointerException nullPointerException){
            workData=intent.getStringExtra("data");
        }

        super.handleIntent(intent);
    }

    @Override
    protected void connectDrive() {

        getDriveResourceClient().a().a(new com.google.android.gms.f.e<com.google.android.gms.drive.g>() {
            @Override
            public void onSuccess(com.google.android.gms.drive.g driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).a(new com.google.android.gms.f.d() {
            @Override
            public void onFailure(Exception e) {

            }
        });

    }

    private void queryBackupFolder(com.google.android.gms.drive.g driveFolder) {
        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, AppConstants.BACKUP_FOLDER))
                .a();

        getDriveResourceClient().a(driveFolder, query)
                .a((m buffer) -> {
                    onBackupFolderResult(driveFolder,buffer);
                })
                .a((Exception e) -> {
                    onQueryError(e);
                });
    }

    private void onBackupFolderResult(com.google.android.gms.drive.g driveFolder,m buffer) {
        // An existing backup folder is reused: its id is saved as the root id and nothing is
        // created.
        if (buffer.b() > 0) {
            System.out.println("Hi from > 0");
            String driveID = buffer.b(0).a().c();
            buffer.a();

            saveBackupRecord(driveID,false);
        } else {

            System.out.println("Hi from = 0");

            try {
                JSONObject jObj=new JSONObject(workData);
                // The "id" is read only when a folder must be created. saveBackupRecord with
                // create=true stores the new drive id under it.
                folderId = jObj.getString("id");

                createFolder(driveFolder,AppConstants.BACKUP_FOLDER);

                // no more buffer
                buffer.a();
            }catch (JSONException e){

            }

        }

    }

    private void onQueryError(Exception e) {
        Log.e("CreateFolderActivityNew", "Error retrieving files", e);
        showMessage("Failed");
    }

    private void createFolder(com.google.android.gms.drive.g folder, String folderTitle){
        n metaValues = new n.a()
                .b(folderTitle).a();

        getDriveResourceClient().a(folder, metaValues)
                .a((com.google.android.gms.drive.g folder1) -> {
                    onFolderCreated(folder1);
                })
                .a((Exception e) -> {
                    logCreateError(e);
                });
    }

    private void onFolderCreated(com.google.android.gms.drive.g folder) {
        // The created path saves through saveFolderDriveId with the record id, unlike the found
        // path, which saves the root id.
        saveBackupRecord(folder.a().c(),true);
        showMessage("DriveID=" + folder.a().c());
    }

    private static void logCreateError(Exception e) {
        Log.e("CreateFolderActivityNew", "Unable to create file", e);
    }

    /**
     * Both outcomes end by relaunching BackupManager with "backupFolders" so folder backup
     * continues.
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
