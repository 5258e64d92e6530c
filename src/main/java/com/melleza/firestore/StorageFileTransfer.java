package com.melleza.firestore;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.StringIds2;

import java.io.File;

public class StorageFileTransfer {
	/**
	 * false covers the existing-file, offline and failed cases alike; true is reported only after
	 * a completed download.
	 */
	public void loadImage(final ImageView imageView, final String imagePath, final String filePath, final DownloadCallback callback, Context context) {

	        File localFile = new File(filePath);
	        
	        if (localFile.exists()) {
	            // File already exists locally
	        	callback.onImageReady(imageView, imagePath, false);
	            return;
	        }
	        
	        if(!new AppUtils().isNetworkConnected(context)) {
	        	callback.onImageReady(imageView, imagePath, false);
	        	return;
	        }
	        DatabaseHelper database = new DatabaseHelper(context);
	        BackupStore store = new BackupStore(database);
			// Index 2 of the stored credentials is the unit id, the top folder of this unit's
			// files in storage.
			String unitId = store.getUserCredentials()[2];
			// Only the last two path segments are used: "/x/MedRecords/Images/a.jpg" maps to
			// "<unit>/Images/a.jpg".
			String[]parts = filePath.split("/");
			String filename = parts[parts.length-1];
			String folder = parts[parts.length-2];
			StorageReference ref =  FirebaseStorage.getInstance().getReference().child(unitId+"/"+folder+"/"+filename);
			Dialog dialog = null;
			try {
				// BadTokenException means the context cannot show a window. The dialog then stays
				// null and the download runs without it.
				dialog = ProgressDialog.show(context,"",
						context.getString(StringIds2.progressMessage), false);
			} catch (WindowManager.BadTokenException e) {
			}
			final Dialog spd = dialog;
			ref.getFile(localFile)
		    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
		        @Override
		        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
		        	// dismiss can throw IllegalArgumentException when the dialog's window is
		        	// already gone. It is ignored so the callback still runs.
		        	try {
				    		if (spd!=null) {
				    			spd.dismiss();
				    		}
				    		} catch(IllegalArgumentException ie) {
				    			
					}
		        	callback.onImageReady(imageView, imagePath, true);
		        }
		    })
		    .addOnFailureListener(new OnFailureListener() {
		    	@Override
		        public void onFailure(Exception e) {

				    	try {
				    		if (spd!=null) {
				    			spd.dismiss();
				    		}
				    		} catch(IllegalArgumentException ie) {
				    			
					}
				    	callback.onImageReady(imageView, imagePath, false);
		        }
		    });
			
	    }
	
	
	/**
	 * Follows the same flow as loadImage, but the dialog has a title and the result goes to
	 * onDownloadFinished.
	 */
	public void downloadFile(String filePath, final DownloadCallback downloadCallback, Context context) {
        File localFile = new File(filePath);
        if (localFile.exists()) {
            // File already exists locally
        	downloadCallback.onDownloadFinished(false);
            return;
        }
        if(!new AppUtils().isNetworkConnected(context)) {
        	downloadCallback.onDownloadFinished(false);
        	return;
        }
        DatabaseHelper database = new DatabaseHelper(context);
        BackupStore store = new BackupStore(database);
		String unitId = store.getUserCredentials()[2];
		String[]parts = filePath.split("/");
		String filename = parts[parts.length-1];
		String folder = parts[parts.length-2];
		StorageReference ref =  FirebaseStorage.getInstance().getReference().child(unitId+"/"+folder+"/"+filename);
	    Dialog dialog = null;
	    try {
	    	dialog = ProgressDialog.show(context,context.getString(StringIds2.downloadTitle),
					context.getString(StringIds2.progressMessage), false);
	    } catch (WindowManager.BadTokenException e) {
	    }
	    final Dialog spd = dialog;
	    ref.getFile(localFile)
	    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
	        @Override
	        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
	        	try {
		    		if (spd!=null) {
		    			spd.dismiss();
		    		}
		    		} catch(IllegalArgumentException ie) {
		    			
			}
	        	
	        	downloadCallback.onDownloadFinished(true);
	        }
	    })
	    .addOnFailureListener(new OnFailureListener() {
	    	@Override
	        public void onFailure(Exception e) {
	    		try {
			    	if (spd!=null) {
			    		spd.dismiss();
			    	}
		    	} catch(IllegalArgumentException ie) {
					System.out.println("data-downloded-fail-error");
		    	}
			    downloadCallback.onDownloadFinished(false);
	            // Handle failed download
	        }
	    });
}
}
