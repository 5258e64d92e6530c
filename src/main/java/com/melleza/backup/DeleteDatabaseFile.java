/*
 * Prunes old database backups on Drive until only the newest "cloud_contacts" file is left. Each
 * run walks root, the backup folder and its "database" folder, lists the "cloud_contacts" files
 * newest first, and deletes the second one. A successful delete enqueues this worker again, so the
 * list shrinks by one file per run. When one file or none remains, or the root folder can't be
 * fetched, BackupManager is relaunched with "backupFiles". Other failures only show a message and
 * end the chain.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;

import com.melleza.library.AppConstants;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DeleteDatabaseFile extends BaseDriveWorker {

    public static void  startWork(Context context, Intent intent) {

        // Unlike the other workers, startWork does not set workIntent. The job needs no data,
        // because every run recomputes what to delete from Drive; 112 is its job id.
        BaseDriveWorker.enqueueWork(context, DeleteDatabaseFile.class, 112, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {

        // No extras are read here; the work is left to the base class.
        super.handleIntent(intent);
    }

    @Override
    public void connectDrive() {

        // The root-failure handler still relaunches BackupManager with "backupFiles", so the
        // backup run goes on without pruning.
        getDriveResourceClient().getRootFolder().addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                showMessage("Error occurred");
                Intent intent = new Intent(getBaseContext(), BackupManager.class);
                intent.putExtra("doIndex","backupFiles");
                BackupManager.launch(getBaseContext(),intent);
            }
        });
    }

    private void queryBackupFolder(DriveFolder driveFolder) {
        Query queryBackupFolder = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, queryBackupFolder)
                .addOnSuccessListener((MetadataBuffer backupBuffer) -> {
                    onBackupFolderQueried(backupBuffer);
                })
                .addOnFailureListener((Exception e) -> {
                    onQueryError(e);
                });
    }

    private void onBackupFolderQueried(MetadataBuffer backupBuffer) {
        findDatabaseFile(backupBuffer);
    }

    private void onQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findDatabaseFile(MetadataBuffer backupBuffer) {
        System.out.println("ResultMetaData");

        // The first folder titled AppConstants.BACKUP_FOLDER is used, and its children are then
        // searched for "database".
        DriveFolder folder = backupBuffer.get(0).getDriveId().asDriveFolder();

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "database"))
                .build();

        getDriveResourceClient().queryChildren(folder, query)
                .addOnSuccessListener((MetadataBuffer databaseBuffer) -> {
                    onDatabaseFileFound(databaseBuffer);
                })
                .addOnFailureListener((Exception e) -> {
                    onDatabaseQueryError(e);
                });
    }

    private void onDatabaseFileFound(MetadataBuffer databaseBuffer) {
        findCloudContactsFile(databaseBuffer);
    }

    private void onDatabaseQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findCloudContactsFile(MetadataBuffer databaseBuffer){
        DriveFolder driveBackupFolderOrigin = databaseBuffer.get(0).getDriveId().asDriveFolder();

        // Sorting by MODIFIED_DATE descending puts the newest copy at index 0, which is the one
        // that is kept.
        Query queryBackupFiles = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "cloud_contacts"))
                .setSortOrder(new SortOrder.Builder()
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build())
                .build();


        getDriveResourceClient().queryChildren(driveBackupFolderOrigin, queryBackupFiles)
                .addOnSuccessListener((MetadataBuffer filesBuffer) -> {
                    onCloudContactsCounted(filesBuffer);
                })
                .addOnFailureListener((Exception e) -> { onCloudQueryError(e);

                });

    }

    private void onCloudContactsCounted(MetadataBuffer filesBuffer)  {

        System.out.println("BeforeDeleteDatabaseFilesCount: "+filesBuffer.getCount());

        deleteBufferFile(filesBuffer);
    }

    private void onCloudQueryError(Exception e){
        showMessage("Error occurred");
    }

    /**
     * Example: three files newest first, [C, B, A]. This run deletes B; the rerun sees [C, A] and
     * deletes A; the next run sees [C] and relaunches BackupManager. Index 1 is always the newest
     * file after the one kept.
     */
    private void deleteBufferFile(MetadataBuffer filesBuffer){
        if (filesBuffer.getCount() > 1) {
            System.out.println("BufferCount: "+filesBuffer.getCount());

            DriveFile delId = filesBuffer.get(1).getDriveId().asDriveFile();
            getDriveResourceClient().delete(delId)
                    .addOnSuccessListener((Void v) -> {
                        onBufferDeleted(v);
                    })
                    .addOnFailureListener((Exception e) -> {
                        onDeleteError(e);
                    });
        }else{
            Intent intent = new Intent(getBaseContext(), BackupManager.class);
            intent.putExtra("doIndex","backupFiles");
            BackupManager.launch(getBaseContext(),intent);
        }
    }

    /**
     * The new intent carries no extras, which this worker doesn't need. It is enqueued again under
     * job id 112, so the next pruning pass starts from a fresh query.
     */
    private void onBufferDeleted(Void v){
        Intent intent = new Intent(getBaseContext(), DeleteDatabaseFile.class);
        startWork(getBaseContext(),intent);
    }

    /**
     * A delete failure shows a message and stops; BackupManager is not relaunched.
     */
    private void onDeleteError(Exception e){
        showMessage("Unable to delete file");
    }

}
