/*
 * Uploads locally queued files to Firebase Storage one record at a time. A row whose local file is
 * gone is removed and skipped. A row flagged "1" is compressed in place before upload. A
 * successful upload removes its row and moves on to the next row. A failed upload only logs, which
 * ends the chain and leaves the row for a later run. Remote paths and the unit id are built the
 * same way as in FileDeleteManager.
 */
package com.melleza.firestore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import compression.FileCompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUploadManager extends JobIntentService {
    /**
     * Job id 1007 identifies this service's work with JobIntentService and must stay the same for
     * every enqueue to this class.
     */
    public static void enqueueUpload(Context context, Intent work) {
        JobIntentService.enqueueWork(context, FileUploadManager.class, 1007, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        uploadNextFile();
    }
    private void uploadNextFile() {
        final AppUtils appUtils=new AppUtils();
        // With no network nothing is uploaded, and every pending row stays queued.
        if(!appUtils.isNetworkConnected(getBaseContext())){

            return;
        }

        final DatabaseHelper myHelper=new DatabaseHelper(getApplicationContext());
        final PendingFileRepository repo = new PendingFileRepository(myHelper);
        final String[] data = repo.findPendingUpload();
        if(data==null){

            //no more files to upload
            return;
        }
        System.out.println("data="+data);
        final String recId = data[0];
        final String fPath = data[1];
        // Only the exact string "1" turns on compression; any other value uploads the file as it
        // is.
        final String compress = data[2];
        final File file=new File(fPath);
        if(!file.exists()){
            //remove record from db
            repo.removeRecord(recId);
            uploadNextFile();
            return;
        }
        // The compressed copy is written back over the original file, so the upload below sends
        // the compressed bytes. Any exception here is caught, and the upload goes ahead with
        // whatever is on disk.
        if(compress.equals("1")){
            //compress image
            try {
                File compressedImage = new FileCompressor(getBaseContext()).compress(file);
                FileInputStream fip = new FileInputStream(compressedImage);
                new AppUtils().writeStreamToFile(fip,file);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e0){
                //continue upload
            }
        }
        System.out.println("begin upload files:");
        final Uri fUri = Uri.fromFile(new File(fPath));
        final String[] data0 = fPath.split("/");
        final String fileName   = data0[data0.length-1];
        final String folderName   = data0[data0.length-2];
        final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        final BackupStore phObj=new BackupStore(myHelper);
        final String[] unitData = phObj.getUserCredentials();
        final String unitId=unitData[2];
        // For example, "/x/photos/b.png" with unit "U7" is stored at "U7/photos/b.png", and the
        // unit id is also attached as "unit_id" custom metadata.
        StorageReference storePath = storageRef.child(unitId+"/"+folderName+"/"+fileName);
        StorageMetadata metadata0 =new StorageMetadata.Builder().setCustomMetadata("unit_id",unitId).build();
        storePath.putFile(fUri,metadata0).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                // The row is removed before the next call, so the next lookup moves on to another
                // pending file.
                repo.removeFileRecord(recId);
                uploadNextFile();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // Failure neither removes the row nor continues, so this file and any rows after
                // it wait for the next enqueue.
                System.out.println("job: failed "+e.getMessage());

            }
        });
    }
}
