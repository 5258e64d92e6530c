/*
 * Restores one attachment file from Drive to its local path, then records it in the restore index.
 * onCreate reads the attachment details from the "data" JSON extra and splits filePath into the
 * file name and its parent folder's name. connect walks from the backup folder to "media", then to
 * the folder with that parent name, and finally to the file by name; each query's success callback
 * starts the next. The first match is written to filePath. updateIndexAndFinish then appends this
 * driveID to the record's cloud ids, flags whether all attachments are now restored, and returns
 * to RestoreManager.
 */
package com.melleza.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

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

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreFilesViaName extends BaseBackupActivity {
    private String recordId;
    private String filePath;
    /**
     * Last segment of filePath; the title searched for inside the parent folder.
     */
    String fileName;
    /**
     * Second-to-last segment of filePath; the title of the folder under "media" that holds the
     * file.
     */
    String parentFolderName;
    private String tableName;
    private String driveId;
    /**
     * Comma-separated ids already recorded for this record; driveId is appended to it when
     * indexing.
     */
    String cloudIDs;
    /**
     * Expected number of attachments, held as text and compared with the id count in
     * updateIndexAndFinish.
     */
    String attachmentSize;
    private JSONObject jsonData;
    private String filesPaths;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        signIn();
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The extras must hold a "data" string containing the JSON keys read below: recID,
        // filePath, filesPaths, atable, driveID, cloudIDs and attArSize.
        String data = b.getString("data");
        try {
            jsonData = new JSONObject(data);
            recordId = jsonData.getString("recID");
            filePath  = jsonData.getString("filePath");
            filesPaths  = jsonData.getString("filesPaths");
            // Example: "/sdcard/app/photos/img1.jpg" splits into "", "sdcard", "app", "photos",
            // "img1.jpg", giving fileName "img1.jpg" and parentFolderName "photos". The path needs
            // at least two segments for the second-to-last index to exist.
            String[] parted = filePath.split("/");
            fileName = parted[parted.length-1];
            parentFolderName = parted[parted.length-2];
            tableName  = jsonData.getString("atable");
            driveId = jsonData.getString("driveID");

            System.out.println("FileData");
            System.out.println("driveID="+driveId);
            System.out.println(filePath);
            System.out.println(recordId);
            cloudIDs=  jsonData.getString("cloudIDs");
            attachmentSize = jsonData.getString("attArSize");

        } catch (JSONException je) {
            // On a JSON error the stack trace is printed, and any field not yet read stays null.
            je.printStackTrace();
        }
    }

    @Override
    public void connect() {

        queryRootFolder();
    }

    private void queryRootFolder(){

        // The query call below searches the whole drive for items with this title, not only the
        // children of one folder.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();
        getDriveResourceClient().query(query)
                .addOnSuccessListener(this,new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Handle results...
                        onRootFolderFound(metadataBuffer);
                    }
                })
                .addOnFailureListener(this,new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onRootQueryError(e);
                    }
                });

    }

    private void onRootFolderFound(MetadataBuffer metadataBuffer){


        queryMediaFolder(metadataBuffer);


    }

    private void onRootQueryError(Exception e){

		showMessage("Error occurred");


    }

    private void queryMediaFolder(MetadataBuffer buffer){

        // With no backup folder there is nothing to restore, so the activity closes after the
        // message.
        if (buffer.getCount() == 0) {
            showMessage("Error occurred");
            finish();
            return;
        }
        // If several folders share the title, only the first match is used.
        DriveFolder backupFolder = buffer.get(0).getDriveId().asDriveFolder();

        Query queryAgain = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "media"))
                .build();
        getDriveResourceClient().queryChildren(backupFolder, queryAgain)
                .addOnSuccessListener(this,new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Handle results...
                        onMediaFolderFound(metadataBuffer);

                    }
                })
                .addOnFailureListener(this,new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onMediaQueryError(e);
                    }
                });

    }

    private void onMediaFolderFound(MetadataBuffer metadataBuffer){


        queryParentFolder(metadataBuffer);


    }

    private void onMediaQueryError(Exception e){
		showMessage("Error occurred");

    }

    private void queryParentFolder(MetadataBuffer buffer){
        // The first "media" entry becomes the folder to search.
        DriveFolder driveFolder = buffer.get(0).getDriveId().asDriveFolder();

        // Matches the folder whose title equals the second-to-last segment of filePath.
        Query queryAgain = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, parentFolderName))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, queryAgain)
                .addOnSuccessListener(this,new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Handle results...
                        onParentFolderFound(metadataBuffer);

                    }
                })
                .addOnFailureListener(this,new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onParentQueryError(e);
                    }
                });

    }

    private void onParentFolderFound(MetadataBuffer metadataBuffer){


        queryFileByName(metadataBuffer);


    }

    private void onParentQueryError(Exception e){
        showMessage("Error occurred");

    }
    private void queryFileByName(MetadataBuffer buffer){

        int picsCount = buffer.getCount();
        if (picsCount == 0) {
            // no such folder, so no such file: skip it as downloadFirstFile does
            updateIndexAndFinish();
            return;
        }

        DriveFolder driveFolder = buffer.get(0).getDriveId().asDriveFolder();
        Query queryAgain = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, fileName))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, queryAgain)
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Handle results...
                        onFileListFound(metadataBuffer);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onFileQueryError(e);
                    }
                });

    }

    private void onFileListFound(MetadataBuffer metadataBuffer){


        downloadFirstFile(metadataBuffer);


    }

    private void onFileQueryError(Exception e){
        showMessage("Error occurred");


    }


    private void downloadFirstFile(MetadataBuffer buffer){
        // When no file has that name, the restore is still indexed, exactly as after a successful
        // download.
        if(buffer.getCount() == 0)
        {
            updateIndexAndFinish();
            return;
        }
        // Entry 0 of the unsorted result is the file that gets restored.
        Metadata oldestFile = buffer.get(0);
        DriveFile driveFile = oldestFile.getDriveId().asDriveFile();

        // Opening and copying run in one task chain. A RuntimeException thrown by copyStream
        // inside saveDriveFile fails the chain, so onSaveError runs and nothing is indexed.
        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(task -> {
                    return saveDriveFile(task);
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onSaveComplete(aVoid);
                    }
                })
                .addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(Exception exception) {

                        onSaveError(exception);
                    }
                });

    }

    private Task saveDriveFile(Task downloadContentTask){

        DriveContents contents = (DriveContents) downloadContentTask.getResult();
        InputStream is = contents.getInputStream();

        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        // Writes over whatever is at filePath; the parent directory must already exist for
        // FileOutputStream to open the file.
        copyStream(is,new File(filePath));


        // The chain's success result is the discard task, so onSaveComplete runs only once the
        // contents are released.
        return getDriveResourceClient().discardContents(contents);
    }
    private void onSaveComplete(Void aVoid){
        updateIndexAndFinish();

    }

    private void onSaveError(Exception e){
        showMessage("Error Occurred");
        // On failure nothing is indexed, and the activity closes after the message.
        finish();
    }

    /**
     * Copies in 8 KB chunks until read returns 0 or less. Any IOException is rethrown wrapped in a
     * RuntimeException so it fails the surrounding task. The finally block closes both streams on
     * every path; closing an already closed stream has no effect.
     */
    public void copyStream(InputStream is,File out) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {

                os.write(buffer, 0, n);

            }
            is.close();
            os.close();
            System.out.println("finished");
        } catch (IOException e) {
            // the streams are closed in the finally block
            throw new RuntimeException(e);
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
    private void updateIndexAndFinish(){
        System.out.println("file restore index");

        // Example: cloudIDs "a1,b2" with driveId "c3" gives "a1,b2,c3"; an empty cloudIDs gives
        // just "c3".
        String newCloudIDs = TextUtils.isEmpty(cloudIDs) ? driveId : cloudIDs+","+driveId;//If cloudIds is empty add as only one else append
        // "1" when the number of cloud ids matches the attachment count
        String allRestored = newCloudIDs.split(",").length==Integer.parseInt(attachmentSize) ? "1" : "";
        // Continuing the example, "a1,b2,c3" has 3 ids, so an attachmentSize of "3" gives "1" and
        // "4" gives an empty string. A non-numeric attachmentSize makes parseInt throw
        // NumberFormatException. The ids, the flag and the table name go to the indexer, then
        // RestoreManager starts and this activity closes.
        BackupIndexer indexer = new BackupIndexer(this);
        indexer.indexRestoredFile(filesPaths,newCloudIDs,allRestored,tableName);
        Intent intent	= new Intent(this,RestoreManager.class);
        startActivity(intent);
        finish();

    }
}
