/*
 * Uploads one local file, given as JSON in the intent's data extra, to Google Drive and records
 * the new Drive id. connectDrive parses the payload and requests a sync. A chain of asynchronous
 * tasks then finds the root folder, the folder titled AppConstants.BACKUP_FOLDER inside it and the
 * subfolder named by fName inside that, creates the file there and hands over to
 * saveRecordAndContinue. A failed step shows a message and ends the chain with no next job.
 * parentFolder is the only state passed between callbacks: prepareUpload sets it before
 * createDriveFile reads it.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.data.DatabaseHelper;
import com.melleza.library.AppConstants;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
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

public class BackupDatabaseFileViaName extends BaseDriveWorker {
    /**
     * Target subfolder, written by prepareUpload and read by createDriveFile in the continuation
     * that follows it.
     */
    DriveFolder parentFolder;

    /**
     * The intent is also kept in the static workIntent so handleIntent can still read the data
     * extra if it is handed a null intent.
     */
    public static void start(Context context, Intent s) {
        workIntent = s;
        enqueueWork(context, BackupDatabaseFileViaName.class, 109, s);
    }

    private String folderName;
    private JSONObject dataJson;
    private String recordId;
    private String fileName;
    private String mimeType;

    private String filePath;

    private String tableName;
    private String oldDriveId;

    @Override
    protected void handleIntent(Intent intent) {

        try {
            workData = intent.getStringExtra("data");
        } catch (NullPointerException e) {
            workData = workIntent.getStringExtra("data");
        }
        super.handleIntent(intent);
    }


    @Override
    public void connectDrive() {
        try {
            // Each of the seven keys is required: a missing one throws JSONException, which is
            // only printed, so no upload and no follow-up job happen.
            dataJson = new JSONObject(workData);
            //Data
            recordId = dataJson.getString("recID");
            folderName = dataJson.getString("fName");

            fileName = dataJson.getString("fileName");
            mimeType = dataJson.getString("mimeType");
            filePath = dataJson.getString("filePath");

            tableName = dataJson.getString("atable");
            oldDriveId = dataJson.getString("oldDriveID");


            // The sync only refreshes metadata; on failure the chain still starts, querying
            // possibly stale metadata.
            getDriveClient().requestSync().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    queryRootFolder();

                }
            }).addOnFailureListener(e -> queryRootFolder());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void queryRootFolder() {
        getDriveResourceClient()
                .getRootFolder()
                .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder rootFolder) {
                        queryAppFolder(rootFolder);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showMessage("Error occurred");
                    }
                });
    }

    private void queryAppFolder(DriveFolder rootFolder) {
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, AppConstants.BACKUP_FOLDER))
                .build();

        getDriveResourceClient()
                .queryChildren(rootFolder, query)
                .addOnSuccessListener((MetadataBuffer metadataBufferResult) -> onAppFolderQueried(metadataBufferResult))
                .addOnFailureListener(e -> onAppFolderQueryFailed(e));
    }

    private void onAppFolderQueried(MetadataBuffer result) {
        findSubfolder(result);
    }

    private void onAppFolderQueryFailed(Exception e) {
        showMessage("Error occurred");
    }

    private void findSubfolder(MetadataBuffer result) {

        System.out.println("bufferCount" + result.getCount());

        // No backup folder at the Drive root ends the chain; if several folders share the title,
        // the first result is used.
        if (result.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        DriveFolder appRootFolder = result.get(0).getDriveId().asDriveFolder();
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .build();

        getDriveResourceClient()
                .queryChildren(appRootFolder, query)
                .addOnSuccessListener(buffer -> onSubfolderQueried(buffer))
                .addOnFailureListener(e -> onSubfolderQueryFailed(e));
    }

    private void onSubfolderQueried(MetadataBuffer result) {
        prepareUpload(result);
    }

    private void onSubfolderQueryFailed(Exception e) {
        showMessage("Error occurred");
    }

    private void prepareUpload(MetadataBuffer result) {
        // Same rule for the subfolder named by fName: none stops the upload, several means the
        // first one is used.
        if (result.getCount() == 0) {
            showMessage("Error occurred");
            return;
        }
        parentFolder = result.get(0).getDriveId().asDriveFolder();
        Task<DriveContents> driveContentsTask = getDriveResourceClient().createContents();
        // whenAll delays createDriveFile until the contents exist; if createContents failed,
        // getResult throws inside the continuation and onCreateFileFailed reports it.
        Tasks.whenAll(driveContentsTask).continueWithTask(task -> createDriveFile(driveContentsTask, task)
        ).addOnSuccessListener(driveFile -> onFileCreated(driveFile)).addOnFailureListener(e -> onCreateFileFailed(e));
    }

    private Task<DriveFile> createDriveFile(Task<DriveContents> contentsTask, Task<?> task) {
        DriveFolder parent = parentFolder;
        DriveContents contents = contentsTask.getResult();
        OutputStream outputStream = contents.getOutputStream();
        // Write the file.
        copyFileToStream(outputStream, parentFolder, contents);
        MetadataChangeSet meta = new MetadataChangeSet.Builder()
                .setTitle(fileName)
                .setMimeType(mimeType)
                .build();
        return getDriveResourceClient().createFile(parent, meta, contents);
    }

    private void onFileCreated(DriveFile driveFile) {
        saveRecordAndContinue(driveFile);
    }

    private void onCreateFileFailed(Exception e) {
        showMessage("Error occurred");
    }

    /**
     * Copies filePath in 8 KB chunks; a missing file or read error becomes a RuntimeException,
     * which fails the continuation task and so reaches onCreateFileFailed.
     */
    private void copyFileToStream(OutputStream outputStream, DriveFolder parentFolder, DriveContents contents) {

        File myFile = new File(filePath);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(myFile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        try {
            byte[] buffer = new byte[8192];
            int n = 0;   //Read length
            // read returns -1 at end of file, so the loop stops there; the closes in finally cover
            // the error path.
            while ((n = fis.read(buffer)) > 0) {
                outputStream.write(buffer, 0, n);
            }
            fis.close();
            outputStream.close();

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //Save Record and Continue
    private void saveRecordAndContinue(DriveFile driveFile) {
        // The encoded id is stored on record recID before any next job starts, so the record is
        // linked to its Drive file even if the next step fails.
        String newDriveId = driveFile.getDriveId().encodeToString();

        //save data
        DatabaseHelper myDBHelper = new DatabaseHelper(getBaseContext());
        BackupDao backupDao = new BackupDao(myDBHelper);
        backupDao.saveDriveId(recordId, newDriveId);

        //Go to next job
        if (TextUtils.isEmpty(oldDriveId)) {

            // No earlier Drive copy: resume BackupManager at the attachment upload step.
            Intent s = new Intent(getBaseContext(), BackupManager.class);
            s.putExtra("doIndex", "backupFiles");
            BackupManager.launch(getBaseContext(), s);

        } else {
            // A previous Drive copy exists, so DeleteDatabaseFile runs next; its intent carries no
            // extras.
            Intent s = new Intent(getBaseContext(), DeleteDatabaseFile.class);
            DeleteDatabaseFile.startWork(getBaseContext(), s);

        }

    }


}
