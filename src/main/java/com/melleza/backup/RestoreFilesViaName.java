package com.melleza.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melleza.library.AppConstants;
import com.google.android.gms.drive.f;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.l;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.query.b;
import com.google.android.gms.drive.query.c;
import com.google.android.gms.drive.query.d;
import com.google.android.gms.f.e;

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
    String fileName;
    String parentFolderName;
    private String tableName;
    private String driveId;
    String cloudIDs;
    String attachmentSize;
    private JSONObject jsonData;
    private String filesPaths;
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        signIn();
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        String data = b.getString("data");
        try {
            jsonData = new JSONObject(data);
            recordId = jsonData.getString("recID");
            filePath  = jsonData.getString("filePath");
            filesPaths  = jsonData.getString("filesPaths");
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
            je.printStackTrace();
        }
    }

    @Override
    public void connect() {

        queryRootFolder();
    }

    private void queryRootFolder(){

        c query = new c.a()
                .a(b.a(d.a,AppConstants.BACKUP_FOLDER_NAME))

                .a();
        getDriveResourceClient().a(query)
                .a(this,new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {
                        // Handle results...
                        onRootFolderFound(metadataBuffer);
                    }
                })
                .a(this,new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onRootQueryError(e);
                    }
                });

    }

    private void onRootFolderFound(m metadataBuffer){


        queryMediaFolder(metadataBuffer);


    }

    private void onRootQueryError(Exception e){

		showMessage("Error occurred");


    }

    private void queryMediaFolder(m buffer){

        g backupFolder = buffer.b(0).a().b();

        c queryAgain = new c.a()
                .a(b.a(d.a,"media"))

                .a();
        getDriveResourceClient().a(backupFolder, queryAgain)
                .a(this,new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {
                        // Handle results...
                        onMediaFolderFound(metadataBuffer);

                    }
                })
                .a(this,new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onMediaQueryError(e);
                    }
                });

    }

    private void onMediaFolderFound(m metadataBuffer){


        queryParentFolder(metadataBuffer);


    }

    private void onMediaQueryError(Exception e){
		showMessage("Error occurred");

    }

    private void queryParentFolder(m buffer){
        g driveFolder = buffer.b(0).a().b();

        c queryAgain = new c.a()
                .a(b.a(d.a,parentFolderName))

                .a();

        getDriveResourceClient().a(driveFolder, queryAgain)
                .a(this,new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {
                        // Handle results...
                        onParentFolderFound(metadataBuffer);

                    }
                })
                .a(this,new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onParentQueryError(e);
                    }
                });

    }

    private void onParentFolderFound(m metadataBuffer){


        queryFileByName(metadataBuffer);


    }

    private void onParentQueryError(Exception e){
        showMessage("Error occurred");

    }
    private void queryFileByName(m buffer){

        int picsCount = buffer.b();

        g driveFolder = buffer.b(0).a().b();
        c queryAgain = new c.a()
                .a(b.a(d.a,fileName))

                .a();

        getDriveResourceClient().a(driveFolder, queryAgain)
                .a(new e<m>() {
                    @Override
                    public void onSuccess(m metadataBuffer) {
                        // Handle results...
                        onFileListFound(metadataBuffer);
                    }
                })
                .a(new com.google.android.gms.f.d() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        onFileQueryError(e);
                    }
                });

    }

    private void onFileListFound(m metadataBuffer){


        downloadFirstFile(metadataBuffer);


    }

    private void onFileQueryError(Exception e){
        showMessage("Error occurred");


    }


    private void downloadFirstFile(m buffer){
        if(buffer.b() == 0)
        {
            updateIndexAndFinish();
            return;
        }
        l oldestFile = buffer.b(0);
        f driveFile = oldestFile.a().a();

        // 268435456 opens the file read-only
        getDriveResourceClient().a(driveFile, 268435456)
                .a(task -> {
                    return saveDriveFile(task);
                }).a(new e<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onSaveComplete(aVoid);
                    }
                })
                .a(new com.google.android.gms.f.d(){
                    @Override
                    public void onFailure(Exception exception) {

                        onSaveError(exception);
                    }
                });

    }

    private com.google.android.gms.f.g saveDriveFile(com.google.android.gms.f.g downloadContentTask){

        com.google.android.gms.drive.e contents = (com.google.android.gms.drive.e) downloadContentTask.d();
        InputStream is = contents.b();

        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
        copyStream(is,new File(filePath));


        return getDriveResourceClient().a(contents);
    }
    private void onSaveComplete(Void aVoid){
        updateIndexAndFinish();

    }

    private void onSaveError(Exception e){
        showMessage("Error Occurred");
        finish();
    }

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

        String newCloudIDs = TextUtils.isEmpty(cloudIDs) ? driveId : cloudIDs+","+driveId;//If cloudIds is empty add as only one else append
        // "1" when the number of cloud ids matches the attachment count
        String attArSize = newCloudIDs.split(",").length==Integer.parseInt(attachmentSize) ? "1" : "";
        BackupIndexer indexer = new BackupIndexer(this);
        indexer.indexRestoredFile(filesPaths,newCloudIDs,attArSize,tableName);
        Intent intent	= new Intent(this,RestoreManager.class);
        startActivity(intent);
        finish();

    }
}
