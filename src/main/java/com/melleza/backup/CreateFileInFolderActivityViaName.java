/*
 * Uploads one local attachment file into the backup tree on Drive and records its drive id.
 * connectDrive parses the JSON in workData, which names the local path, mime type, record and
 * attachment table. A chain of callbacks then walks root, the backup folder, "media" and the
 * folder named after the file's parent directory, each step starting the next only on a non-empty
 * result. The file is copied into new Drive contents and created there, its id is appended to the
 * record's stored ids, and BackupManager is relaunched with "backupFiles". Failures along the
 * Drive chain show "Error occurred" and stop there without relaunching BackupManager.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melleza.library.AppConstants;
import app.data.DatabaseHelper;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFileInFolderActivityViaName extends BaseDriveWorker {

    /**
     * These fields are filled by connectDrive and read later by the asynchronous callbacks, so
     * they carry the job's data across the whole Drive chain.
     */
    private JSONObject jsonData;
    private String filePath;
    private String filePaths;
    private String mimeType;
    private String recordId;
    private String fileName;
    String folderName;
    /**
     * Comma-separated list of drive ids already saved for this record's attachments; recordBackup
     * appends the new id to it.
     */
    String driveIds;
    private String attachTable;
    /**
     * The attachment count as text, parsed with Integer.parseInt when deciding whether the record
     * is fully backed up.
     */
    String attachmentArraySize;


    /**
     * The intent is also kept in the shared static workIntent, which handleIntent reads only when
     * its own argument fails.
     */
    public static void  startWork(Context context, Intent intent) {
        workIntent=intent;

        // 114 is the job id for this worker; the other workers in this package use 110, 111 and
        // 112.
        BaseDriveWorker.enqueueWork(context, CreateFileInFolderActivityViaName.class, 114, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The delivered intent comes first: workIntent holds only the last enqueued one.
        try{
            workData=intent.getStringExtra("data");
        }catch (NullPointerException nullPointerException){
            workData=workIntent.getStringExtra("data");
        }

        super.handleIntent(intent);
    }

    /**
     * Set by createUploadFile before the upload task starts and read by uploadFile, so the two
     * must run in that order.
     */
    private DriveFolder parentFolder;

    @Override
    public void connectDrive() {
        try {
            jsonData = new JSONObject(workData);
            recordId = jsonData.getString("recID");
            driveIds = jsonData.getString("driveIDs");
            filePath = jsonData.getString("filePath");
            filePaths = jsonData.getString("filesPaths");
            mimeType = jsonData.getString("mimeType");

            // Example: filePath "/storage/app/notes/a.jpg" gives fileName "a.jpg" and folderName
            // "notes", the Drive folder under "media" that receives the upload. The path needs at
            // least two parts, or the folderName index goes below zero.
            String[] pathParts = this.filePath.split("/");
            int lastPartIndex = pathParts.length - 1;

            String fileToSearch = pathParts[lastPartIndex];
            fileName = fileToSearch;
            folderName = pathParts[lastPartIndex - 1];
            attachTable = jsonData.getString("atable");
            attachmentArraySize = jsonData.getString("attArSize");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        getDriveResourceClient().getRootFolder().addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                showMessage("Error occurred");
            }
        });
    }

    /**
     * Searches root's children for the backup folder by exact title and hands the result buffer to
     * findMediaFolder.
     */
    private void queryBackupFolder(DriveFolder driveFolder) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();

        getDriveResourceClient().queryChildren(driveFolder, query)
                .addOnSuccessListener((MetadataBuffer buffer) -> {
                    onBackupFolderQueried(buffer);
                })
                .addOnFailureListener((Exception e) -> {
                    onQueryError(e);
                });
    }

    private void onBackupFolderQueried(MetadataBuffer buffer) {
        findMediaFolder(buffer);
    }

    private void onQueryError(Exception e) {
        showMessage("Error occurred");
    }

    /**
     * Only the first matching backup folder is used; an empty result stops the chain with a
     * message.
     */
    private void findMediaFolder(MetadataBuffer buffer) {
        if (buffer.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        DriveFolder backupFolder = buffer.get(0).getDriveId().asDriveFolder();
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "media"))
                .build();

        getDriveResourceClient().queryChildren(backupFolder, query)
                .addOnSuccessListener((MetadataBuffer buffer2) -> {
                    onMediaFolderQueried(buffer2);
                })
                .addOnFailureListener((Exception e) -> {
                    onMediaQueryError(e);
                });
    }

    private void onMediaFolderQueried(MetadataBuffer buffer) {
        findFileFolder(buffer);
    }

    private void onMediaQueryError(Exception e) {
        showMessage("Error occurred");
    }

    /**
     * Same step one level down: the first "media" folder is searched for the folder titled
     * folderName.
     */
    private void findFileFolder(MetadataBuffer buffer) {
        if (buffer.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        DriveFolder mediaFolder = buffer.get(0).getDriveId().asDriveFolder();
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .build();

        getDriveResourceClient().queryChildren(mediaFolder, query)
                .addOnSuccessListener((MetadataBuffer buffer2) -> {
                    onFileFolderQueried(buffer2);
                })
                .addOnFailureListener((Exception e) -> {
                    onFileFolderQueryError(e);
                });
    }

    private void onFileFolderQueried(MetadataBuffer buffer) {
        createUploadFile(buffer);
    }

    private void onFileFolderQueryError(Exception e) {
        showMessage("Error occurred");
    }

    /**
     * The first folder matching folderName becomes the upload target. uploadFile runs as the
     * continuation once the empty contents are created, and its createFile task decides whether
     * onFileUploaded or onUploadError fires.
     */
    private void createUploadFile(MetadataBuffer buffer) {
        if (buffer.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        parentFolder = buffer.get(0).getDriveId().asDriveFolder();
        Task createContentTask = getDriveResourceClient().createContents();

        Tasks.whenAll(createContentTask).continueWithTask(tasks -> {
            return uploadFile(createContentTask, tasks);
        }).addOnSuccessListener((DriveFile driveFile) -> {
            onFileUploaded(driveFile);
        }).addOnFailureListener((Exception e) -> {
            onUploadError(e);
        });

    }
    /**
     * The local file is written into the contents before createFile. createFile then commits those
     * contents as a new file titled fileName, with the given mime type, inside parentFolder.
     */
    private Task<DriveFile> uploadFile(Task contentsTask, Task whenAllTask){
        // Create the file given parent and content
        DriveFolder parent = parentFolder;
        DriveContents contents = (DriveContents) contentsTask.getResult();
        OutputStream os = contents.getOutputStream();
        copyFileContents(os, parentFolder, contents);

        MetadataChangeSet.Builder v1 =
                new MetadataChangeSet.Builder()
                        .setTitle(fileName)
                        .setMimeType(mimeType);

        MetadataChangeSet meta = v1.build();

        return getDriveResourceClient().createFile(parent, meta, contents);
    }


    private void onFileUploaded(DriveFile driveFile) {
        recordBackup(driveFile);
    }

    private void onUploadError(Exception e) {
        showMessage("Error occurred");
    }

    /**
     * Example: driveIds "A,B" and new id "C" give "A,B,C"; three ids against attArSize "3" set
     * status "1", while "4" leaves it empty. With empty driveIds the list is just the new id. The
     * list and status are saved through BackupDao with filePaths and attachTable.
     */
    private void recordBackup(DriveFile driveFile) {
        String saveDriveId = driveFile.getDriveId().encodeToString();

        DatabaseHelper dHelper = new DatabaseHelper(getBaseContext());
        BackupDao backupDao = new BackupDao(dHelper);
        if (!TextUtils.isEmpty(driveIds)) {
            saveDriveId = driveIds + "," + saveDriveId;
        }
        String backupStatus = "";

        // every attachment of the record has a drive id once the counts match
        String[] splitId = saveDriveId.split(",");
        if(splitId.length == Integer.parseInt(attachmentArraySize)){
            backupStatus = "1";
        }

        backupDao.saveFileDriveIds(filePaths, saveDriveId, backupStatus, attachTable);

        Intent intent = new Intent(getBaseContext(), BackupManager.class);
        intent.putExtra("doIndex", "backupFiles");
        BackupManager.launch(getBaseContext(), intent);
    }

    /**
     * Copies the local file in 8 KB chunks until read returns no more bytes. An IOException is
     * rethrown unchecked; because this runs inside the upload continuation, the thrown exception
     * fails that task and reaches onUploadError.
     */
    private void copyFileContents(OutputStream os, DriveFolder folder, DriveContents driveContents1) {

        System.out.println("filePath=============");
        System.out.println(filePath);
        File fileToOpen = new File(filePath);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileToOpen);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            byte[] buf = new byte[8192];
            int c;
            while ((c = fis.read(buf)) > 0) {
                os.write(buf, 0, c);
            }
            fis.close();
            os.close();
        } catch (IOException e) {
            // the streams are closed in the finally block
            throw new RuntimeException(e);
        } finally {
            try {
                if (fis != null) fis.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
