package com.melleza.backup;

import android.content.Context;
import android.content.Intent;

import com.melleza.library.AppConstants;
import com.google.android.gms.drive.m;

/**
 * Deletes extra "cloud_contacts" copies in the backup "database" folder one at a time, keeping a
 * single file.
 */
public class DeleteDatabaseFile extends BaseDriveWorker {

    /**
     * Unlike the other workers, this one does not set workIntent and needs no data extra.
     */
    public static void  startWork(Context context, Intent intent) {

        BaseDriveWorker.enqueueWork(context, DeleteDatabaseFile.class, 112, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {

        super.handleIntent(intent);
    }

    @Override
    public void connectDrive() {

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
        com.google.android.gms.drive.query.c queryBackupFolder = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, AppConstants.BACKUP_FOLDER))
                .a();

        getDriveResourceClient().a(driveFolder, queryBackupFolder)
                .a((m backupBuffer) -> {
                    onBackupFolderQueried(backupBuffer);
                })
                .a((Exception e) -> {
                    onQueryError(e);
                });
    }

    private void onBackupFolderQueried(m backupBuffer) {
        findDatabaseFile(backupBuffer);
    }

    private void onQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findDatabaseFile(m backupBuffer) {
        System.out.println("ResultMetaData");

        // The first match is taken without a check, so the backup folder must already exist.
        com.google.android.gms.drive.g folder = backupBuffer.b(0).a().b();

        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, "database"))
                .a();

        getDriveResourceClient().a(folder, query)
                .a((m databaseBuffer) -> {
                    onDatabaseFileFound(databaseBuffer);
                })
                .a((Exception e) -> {
                    onDatabaseQueryError(e);
                });
    }

    private void onDatabaseFileFound(m databaseBuffer) {
        findCloudContactsFile(databaseBuffer);
    }

    private void onDatabaseQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findCloudContactsFile(m databaseBuffer){
        com.google.android.gms.drive.g driveBackupFolderOrigin = databaseBuffer.b(0).a().b();

        com.google.android.gms.drive.query.c queryBackupFiles = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, "cloud_contacts"))
                .a(new com.google.android.gms.drive.query.e.a().a(com.google.android.gms.drive.query.f.b).a())
                .a();


        getDriveResourceClient().a(driveBackupFolderOrigin, queryBackupFiles)
                .a((m filesBuffer) -> {
                    onCloudContactsCounted(filesBuffer);
                })
                .a((Exception e) -> { onCloudQueryError(e);

                });

    }

    private void onCloudContactsCounted(m filesBuffer)  {

        System.out.println("BeforeDeleteDatabaseFilesCount: "+filesBuffer.b());

        deleteBufferFile(filesBuffer);
    }

    private void onCloudQueryError(Exception e){
        showMessage("Error occurred");
    }

    private void deleteBufferFile(m filesBuffer){
        // Only entries from index 1 on are extras. With 0 or 1 file present, nothing is deleted
        // and file backup continues.
        if (filesBuffer.b() > 1) {
            System.out.println("BufferCount: "+filesBuffer.b());

            // A single extra is deleted per pass. Three copies take two deletes, then a third pass
            // finds one file and moves on.
            com.google.android.gms.drive.f delId = filesBuffer.b(1).a().a();
            getDriveResourceClient().a(delId)
                    .a((Void v) -> {
                        onBufferDeleted(v);
                    })
                    .a((Exception e) -> {
                        onDeleteError(e);
                    });
        }else{
            Intent intent = new Intent(getBaseContext(), BackupManager.class);
            intent.putExtra("doIndex","backupFiles");
            BackupManager.launch(getBaseContext(),intent);
        }
    }

    private void onBufferDeleted(Void v){
        Intent intent = new Intent(getBaseContext(), DeleteDatabaseFile.class);
        // The worker requeues itself to query again after each delete, until one file is left.
        startWork(getBaseContext(),intent);
    }

    private void onDeleteError(Exception e){
        showMessage("Unable to delete file");
    }

}
