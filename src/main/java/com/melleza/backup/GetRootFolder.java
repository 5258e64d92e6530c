/*
 * Restores the app's "cloud_contacts" database from Drive through a chain of asynchronous calls,
 * where each success callback starts the next step. After sign-in, connect requests a sync and
 * then finds the root folder, the backup folder under it, that folder's "database" subfolder, and
 * the newest "cloud_contacts" file inside it. The file's contents are streamed over the local
 * database path. Copy failures pass back through the copyError field. A successful restore is
 * recorded by BackupIndexer, then RestoreManager is opened and this activity closes, while most
 * failing steps show an error message instead.
 */
package com.melleza.backup;

import android.content.Intent;
import android.os.Bundle;

import com.melleza.R;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetRootFolder extends BaseBackupActivity {

    /**
     * Set by copyStream when copying fails and read by onDownloadComplete right after that call.
     * It is reset to null before each copy, so an error from an earlier attempt cannot fail a
     * later one.
     */
    private IOException copyError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        signIn();

    }


    @Override
    public void connect() {
        // The sync result does not decide anything: the success and failure callbacks both
        // continue to queryRootFolder.
        getDriveClient().requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                queryRootFolder();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                queryRootFolder();
            }
        });
    }

    private void queryRootFolder() {
        // Starts the folder walk from the Drive root; the walk goes on only when the root is
        // returned.
        getDriveResourceClient().getRootFolder().addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).addOnFailureListener(new OnFailureListener(){
            @Override
            public void onFailure(Exception exception) {
                // ignored
            }
        });

    }

    private void queryBackupFolder(DriveFolder driveFolder){

        // Matches only direct children of the root whose title equals AppConstants.BACKUP_FOLDER,
        // not folders deeper in the drive.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, query).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metadataBuffer) {
				// Handle results...
                onDatabaseFilesFound(metadataBuffer);

            }
        }).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
                reportError(e);
            }
        });

    }

    /**
     * Takes the first matching backup folder. If reading entry 0 throws IllegalStateException, the
     * backupFinished string is shown instead and the chain stops here.
     */
    private void onDatabaseFilesFound(MetadataBuffer metadataBuffer){
        try
        {
            queryDatabaseFile(metadataBuffer.get(0));

        }catch (IllegalStateException e){
			showMessage(getString(R.string.backupFinished));

		}


    }

    /**
     * Shows a generic message to the user and prints the exception's message to standard output.
     */
    private void reportError(Exception e){

		showMessage("Error occurred");

        String errMsg = e.getMessage();
        System.out.println("errMsg:"+errMsg);
    }
    private void queryDatabaseFile(Metadata buffer){

        // The found entry's id is used as a folder so its "database" child can be queried.
        DriveFolder backupFolder = buffer.getDriveId().asDriveFolder();

        Query queryAgain = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "database"))
                .build();
        getDriveResourceClient().queryChildren(backupFolder, queryAgain)
                .addOnSuccessListener(this,new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {

                        onCloudFolderFound(metadataBuffer);

                    }
                })
                .addOnFailureListener(this,new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error

                        onCloudQueryError(e);
                    }
                });

    }

    private void onCloudFolderFound(MetadataBuffer metadataBuffer){

        // An empty result means the backup folder has no "database" child, so the chain stops with
        // a message.
        if (metadataBuffer.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        queryCloudContacts(metadataBuffer.get(0));

    }

    private void onCloudQueryError(Exception Error){
		showMessage("Error occurred");
    }

    private void queryCloudContacts(Metadata buffer){
        DriveFolder attachmentFolder = buffer.getDriveId().asDriveFolder();


        // Newest first. For example, three files titled "cloud_contacts" modified on days 3, 7 and
        // 5 come back ordered 7, 5, 3, so entry 0 is the most recent copy.
        SortOrder field = new SortOrder.Builder()
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();

        Query queryAllDatabases = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "cloud_contacts"))
                .setSortOrder(field)
                .build();

        getDriveResourceClient().queryChildren(attachmentFolder, queryAllDatabases)
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Handle results...
                        handleDatabaseFiles(metadataBuffer);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error

                        onQueryError(e);
                    }
                });
    }

    private void handleDatabaseFiles(MetadataBuffer buffer){

        System.out.println("DatabaseFilesCount: "+buffer.getCount());

        for (int i = 0; i < buffer.getCount(); i++) {

            Metadata item = buffer.get(i);



        }

        // With no matches there is nothing to restore. Otherwise only entry 0, the newest by the
        // sort above, is downloaded.
        if (buffer.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        downloadDatabase(buffer.get(0));

    }

    private void onQueryError(Exception Error){
		showMessage("Error occurred");

    }

    private void downloadDatabase(Metadata buffer){
        DriveFile driveFile = buffer.getDriveId().asDriveFile();

        // Opens the file read-only, then onDownloadComplete copies its contents inside the same
        // task chain. A copy failure turned into a failed task therefore reaches onRestoreError
        // just as an open failure does.
        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(task -> {
                    return onDownloadComplete(task);
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onSaveComplete(aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(Exception exception) {

                        onRestoreError(exception);
                    }
                });

    }
    private Task onDownloadComplete(Task downloadContentTask){
        // If opening failed, getResult throws here, the chained task fails, and onRestoreError
        // runs.
        DriveContents contents = (DriveContents) downloadContentTask.getResult();
        String DATABASE_NAME = "cloud_contacts";
        // The target is the app's own database file for "cloud_contacts", which is overwritten in
        // place.
        final String myPath = getBaseContext().getDatabasePath(DATABASE_NAME).getPath();

        copyError = null;
        copyStream(contents.getInputStream(),new File(myPath));
        if (copyError != null) {
            // The contents are discarded on both paths. On failure the discard task is not
            // awaited, and the copy error becomes the chain's result instead.
            getDriveResourceClient().discardContents(contents);
            return Tasks.forException(copyError);
        }

        // On success the discard task becomes the chain's result, so onSaveComplete runs only
        // after it completes.
        return getDriveResourceClient().discardContents(contents);
    }

    private void onSaveComplete(Void aVoid){

        finishRestore();
    }

    private void onRestoreError(Exception e){
         showMessage("Error Occurred");
         finish();
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or less, then closes both streams. An IOException
     * is stored in copyError instead of being thrown, so callers must check that field. The
     * finally block closes the streams again on every path; a second close of an already closed
     * stream has no effect.
     */
    public void copyStream(InputStream is,File out) {
        OutputStream os = null;
        try {
            try {
                os = new FileOutputStream(out);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {

                    os.write(buffer, 0, n);

                }
                is.close();
                os.close();
                System.out.println("Restore Database finished");
            } catch (IOException e) {
                // handle error
                copyError = e;
                System.out.println("err");
                System.out.println(e.getMessage());
            }
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void finishRestore(){
        // Records the successful restore before handing over to RestoreManager. finish keeps this
        // activity off the back stack.
        BackupIndexer indexer = new BackupIndexer(this);
        indexer.successRestore();
        Intent intent	= new Intent(this,RestoreManager.class);
        startActivity(intent);
        finish();

    }

}
