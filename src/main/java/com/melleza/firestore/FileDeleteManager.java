/*
 * Deletes files from Firebase Storage one record at a time, taking them from pending-deletion rows
 * in the local database. Each deletion callback, whether it succeeds or fails, removes its row and
 * calls deleteNextFile again. The chain runs until no row is left or the network drops. The remote
 * path is the unit id (third credential field), then the local file's parent folder name, then its
 * file name.
 */
package com.melleza.firestore;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;

public class FileDeleteManager extends JobIntentService {

    public static void enqueueDeletion(final Context context, final Intent work){
        // Job id 1005 identifies this service's work with JobIntentService and must stay the same
        // for every enqueue to this class.
        JobIntentService.enqueueWork(context,FileDeleteManager.class,1005,work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        deleteNextFile();
    }
    private void deleteNextFile(){
        final AppUtils appUtils=new AppUtils();
        // Without a network the job ends at once, and pending rows stay until work is enqueued
        // again.
        if(!appUtils.isNetworkConnected(getApplicationContext())){
            System.out.println("No-Net");
            return;
        }
        System.out.println("job: begins ");
        final DatabaseHelper myHelper=new DatabaseHelper(getApplicationContext());
        final PendingFileRepository repo = new PendingFileRepository(myHelper);
        final String[] data = repo.findPendingDeletion();
        if(data==null){
            //no more files to delete
            return;
        }
        final String recId = data[0];
        final String fPath = data[1];
        final BackupStore phObj=new BackupStore(myHelper);
        final String[] unitData = phObj.getUserCredentials();
        final String unitId=unitData[2];
        // For example, "/data/photos/a.jpg" with unit "U7" gives folderName "photos", fileName
        // "a.jpg" and remote path "U7/photos/a.jpg". The path needs at least two '/'-separated
        // parts or the indexing throws.
        final String[] data0 = fPath.split("/");
        final String fileName   = data0[data0.length-1];
        final String folderName   = data0[data0.length-2];
        FirebaseStorage.getInstance().getReference().child(unitId+"/"+folderName+"/"+fileName).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                repo.removeRecordById(recId);
                deleteNextFile();
                System.out.println("successDel");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed delete still drops the row, so a file whose deletion fails once is not
                // tried again.
                repo.removeRecordById(recId);
                System.out.println("successDel");
                deleteNextFile();
            }
        });
    }
}
