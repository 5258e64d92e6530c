package com.melleza.backup;

import android.content.Intent;
import android.os.Bundle;

import com.melleza.R;
import com.melleza.library.AppConstants;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.l;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.query.b;
import com.google.android.gms.drive.query.c;
import com.google.android.gms.drive.query.d;
import com.google.android.gms.drive.query.f;
import com.google.android.gms.f.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetRootFolder extends BaseBackupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        signIn();

    }


    @Override
    public void connect() {
        getDriveClient().a().a(new e<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                queryRootFolder();
            }
        });
    }

    private void queryRootFolder() {
        getDriveResourceClient().a().a(new e<g>() {
            @Override
            public void onSuccess(g driveFolder) {
                queryBackupFolder(driveFolder);
            }
        }).a(new com.google.android.gms.f.d(){
            @Override
            public void onFailure(Exception exception) {
                // ignored
            }
        });

    }

    private void queryBackupFolder(g driveFolder){

        c query = new c.a()
                .a(b.a(d.a,AppConstants.BACKUP_FOLDER_NAME))

                .a();

        getDriveResourceClient().a(driveFolder, query).a(new e<m>() {
            @Override
            public void onSuccess(m metadataBuffer) {
				// Handle results...
                onDatabaseFilesFound(metadataBuffer);

            }
        }).a(new com.google.android.gms.f.d() {
			@Override
			public void onFailure(Exception e) {
                reportError(e);
            }
        });

    }

    private void onDatabaseFilesFound(m metadataBuffer){
        try
        {
            queryDatabaseFile(metadataBuffer.b(0));

        }catch (IllegalStateException e){
			showMessage(getString(R.string.backupFinished));

		}


    }

    private void reportError(Exception e){

		showMessage("Error occurred");

        String errMsg = e.getMessage();
        System.out.println("errMsg:"+errMsg);
    }
    private void queryDatabaseFile(l buffer){

        g backupFolder = buffer.a().b();

        c  queryAgain = new c.a()
                .a(b.a(d.a,"database"))

                .a();
        getDriveResourceClient().a(backupFolder, queryAgain)
                .a(this,new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {

                        onCloudFolderFound(metadataBuffer);

                    }
                })
                .a(this,new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error

                        onCloudQueryError(e);
                    }
                });

    }

    private void onCloudFolderFound(m metadataBuffer){

        queryCloudContacts(metadataBuffer.b(0));

    }

    private void onCloudQueryError(Exception Error){
		showMessage("Error occurred");
    }

    private void queryCloudContacts(l buffer){
        g attachmentFolder = buffer.a().b();


        com.google.android.gms.drive.query.e field = new com.google.android.gms.drive.query.e.a()

                .a(f.b)

                .a();

        c queryAllDatabases =  new c.a()
                .a(b.a(d.a,"cloud_contacts"))
                .a(field)
                .a();

        getDriveResourceClient().a(attachmentFolder,queryAllDatabases)
                .a(new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {
                        // Handle results...
                        handleDatabaseFiles(metadataBuffer);

                    }
                })
                .a(new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error

                        onQueryError(e);
                    }
                });
    }

    private void handleDatabaseFiles(m buffer){

        System.out.println("DatabaseFilesCount: "+buffer.b());

        for (int i = 0; i < buffer.b(); i++) {

            l item = buffer.b(i);



        }

        downloadDatabase(buffer.b(0));

    }

    private void onQueryError(Exception Error){
		showMessage("Error occurred");

    }

    private void downloadDatabase(l buffer){
        com.google.android.gms.drive.f driveFile = buffer.a().a();

        // 268435456 opens the file read-only
        getDriveResourceClient().a(driveFile, 268435456)
                .a(task -> {
                    return onDownloadComplete(task);
                }).a(new e<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onSaveComplete(aVoid);
                    }
                })
                .a(new com.google.android.gms.f.d(){
                    @Override
                    public void onFailure(Exception exception) {

                        onRestoreError(exception);
                    }
                });

    }
    private com.google.android.gms.f.g onDownloadComplete(com.google.android.gms.f.g downloadContentTask){
        com.google.android.gms.drive.e contents = (com.google.android.gms.drive.e) downloadContentTask.d();
        String DATABASE_NAME = "cloud_contacts";
        final String myPath = getBaseContext().getDatabasePath(DATABASE_NAME).getPath();

        copyStream(contents.b(),new File(myPath));

        return getDriveResourceClient().a(contents);
    }

    private void onSaveComplete(Void aVoid){

        finishRestore();
    }

    private void onRestoreError(Exception e){
         showMessage("Error Occurred");
         finish();
    }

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
        BackupIndexer indexer = new BackupIndexer(this);
        indexer.successRestore();
        Intent intent	= new Intent(this,RestoreManager.class);
        startActivity(intent);
        finish();

    }

}
