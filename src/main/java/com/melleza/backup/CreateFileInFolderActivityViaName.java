package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melleza.library.AppConstants;
import com.melleza.library.DatabaseHelper;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.n;
import com.google.android.gms.f.j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one attachment file into BACKUP_FOLDER/media/<folder> on Drive and records the new drive
 * id against the record.
 */
public class CreateFileInFolderActivityViaName extends BaseDriveWorker {

    private JSONObject jsonData;
    private String filePath;
    private String filePaths;
    private String mimeType;
    private String recordId;
    private String fileName;
    String folderName;
    String driveIds;
    private String attachTable;
    String attachmentArraySize;


    /**
     * The intent is also kept in the shared static workIntent, which handleIntent reads before
     * falling back to its own argument.
     */
    public static void  startWork(Context context, Intent intent) {
        workIntent=intent;

        // Job id 114 keeps this work apart from the other workers (110 to 112).
        BaseDriveWorker.enqueueWork(context, CreateFileInFolderActivityViaName.class, 114, intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // A null workIntent throws here, and the catch then takes the data from the delivered
        // intent.
        try{
            workData=workIntent.getStringExtra("data");
        }catch (NullPointerException nullPointerException){
            workData=intent.getStringExtra("data");
        }

        super.handleIntent(intent);
    }

    private com.google.android.gms.drive.g parentFolder;

    @Override
    public void connectDrive() {
        try {
            jsonData = new JSONObject(workData);
            recordId = jsonData.getString("recID");
            driveIds = jsonData.getString("driveIDs");
            filePath = jsonData.getString("filePath");
            filePaths = jsonData.getString("filesPaths");
            mimeType = jsonData.getString("mimeType");

            // The path must have at least two segments. "/a/b/c.jpg" gives the file name "c.jpg"
            // and the Drive folder "b".
            String[] filePats = this.filePath.split("/");
            int lastPartIndex = filePats.length - 1;

            String fileToSearch = filePats[lastPartIndex];
            fileName = fileToSearch;
            folderName = filePats[lastPartIndex - 1];
            attachTable = jsonData.getString("atable");
            // attArSize is the number of attachments the record holds. recordBackup compares it
            // with the stored id count.
            attachmentArraySize = jsonData.getString("attArSize");

        } catch (JSONException e) {
            e.printStackTrace();
        }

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
                    onBackupFolderQueried(buffer);
                })
                .a((Exception e) -> {
                    onQueryError(e);
                });
    }

    private void onBackupFolderQueried(m buffer) {
        findMediaFolder(buffer);
    }

    private void onQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findMediaFolder(m buffer) {
        // This takes the first match without checking for an empty result, so the backup folder
        // must already exist.
        com.google.android.gms.drive.g backupFolder = buffer.b(0).a().b();
        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, "media"))
                .a();

        getDriveResourceClient().a(backupFolder, query)
                .a((m buffer2) -> {
                    onMediaFolderQueried(buffer2);
                })
                .a((Exception e) -> {
                    onMediaQueryError(e);
                });
    }

    private void onMediaFolderQueried(m buffer) {
        findFileFolder(buffer);
    }

    private void onMediaQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void findFileFolder(m buffer) {
        // As above, a "media" folder must already exist under the backup folder.
        com.google.android.gms.drive.g mediaFolder = buffer.b(0).a().b();
        com.google.android.gms.drive.query.c query = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, folderName))
                .a();

        getDriveResourceClient().a(mediaFolder, query)
                .a((m buffer2) -> {
                    onFileFolderQueried(buffer2);
                })
                .a((Exception e) -> {
                    onFileFolderQueryError(e);
                });
    }

    private void onFileFolderQueried(m buffer) {
        createUploadFile(buffer);
    }

    private void onFileFolderQueryError(Exception e) {
        showMessage("Error occurred");
    }

    private void createUploadFile(m buffer) {
        // The parent is kept in a field because uploadFile runs later in the task chain and reads
        // it there.
        parentFolder = buffer.b(0).a().b();
        com.google.android.gms.f.g createContentTask = getDriveResourceClient().i();

        // The upload waits until the new Drive contents are ready before it copies bytes into
        // them.
        j.a(createContentTask).a(tasks -> {
            return uploadFile(createContentTask, tasks);
        }).a((com.google.android.gms.drive.f driveFile) -> {
            onFileUploaded(driveFile);
        }).a((Exception e) -> {
            onUploadError(e);
        });

    }
    private com.google.android.gms.f.g<com.google.android.gms.drive.f> uploadFile(com.google.android.gms.f.g contentsTask, com.google.android.gms.f.g whenAllTask){
        // Create the file given parent and content
        com.google.android.gms.drive.g parent = parentFolder;
        com.google.android.gms.drive.e contents = (com.google.android.gms.drive.e) contentsTask.d();
        OutputStream os = contents.c();
        // The local file is copied fully into the contents stream before the file is created with
        // those contents.
        copyFileContents(os, parentFolder, contents);

        n.a v1 =
                new n.a()
                        .b(fileName)
                        .a(mimeType);

        n meta = v1.a();

        return getDriveResourceClient().a(parent, meta, contents);
    }


    private void onFileUploaded(com.google.android.gms.drive.f driveFile) {
        recordBackup(driveFile);
    }

    private void onUploadError(Exception e) {
        showMessage("Error occurred");
    }

    private void recordBackup(com.google.android.gms.drive.f driveFile) {
        String saveDriveId = driveFile.a().c();

        DatabaseHelper dHelper = new DatabaseHelper(getBaseContext());
        BackupDao backupDao = new BackupDao(dHelper);
        if (!TextUtils.isEmpty(driveIds)) {
            // Earlier ids for the same record stay in front, comma-separated, so the list grows by
            // one per uploaded file.
            saveDriveId = driveIds + "," + saveDriveId;
        }
        String backupStatus = "";

        // every attachment of the record has a drive id once the counts match
        String[] splitId = saveDriveId.split(",");
        // With 2 earlier ids plus this one and attArSize "3", the status becomes "1". Otherwise it
        // stays empty.
        if(splitId.length == Integer.parseInt(attachmentArraySize)){
            backupStatus = "1";
        }

        backupDao.saveFileDriveIds(filePaths, saveDriveId, backupStatus, attachTable);

        Intent intent = new Intent(getBaseContext(), BackupManager.class);
        intent.putExtra("doIndex", "backupFiles");
        // Returns to BackupManager so the next pending file is processed.
        BackupManager.launch(getBaseContext(), intent);
    }

    private void copyFileContents(OutputStream os, com.google.android.gms.drive.g folder, com.google.android.gms.drive.e driveContents1) {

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
            // Copies in 8 KB chunks until read reports end of stream.
            byte[] buf = new byte[8192];
            int c;
            while ((c = fis.read(buf)) > 0) {
                os.write(buf, 0, c);
            }
            fis.close();
            os.close();
        } catch (IOException e) {
            // the streams are closed in the finally block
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
