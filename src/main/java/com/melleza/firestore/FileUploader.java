/*
 * Runs as a callback-driven loop. Each uploadNext call reads one entry, advances index and starts
 * one storage put. The put's success listener calls uploadNext again, so at most one upload is in
 * flight. index and uploaded last for one run, so an instance serves a single queue. The
 * constructor reads the unit id once, and a caller starts the run with one uploadNext call.
 */
package com.melleza.firestore;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.UploadTask;

import backup.BackupStore;
import app.data.DatabaseHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Uploads the given files ({"0": path, "mediaType": ...}, {"1": path, ...}) one after another to
 * cloud storage at unitId/parentFolder/fileName, then tells the callback how many went up. The
 * first failure ends the run. A file missing locally is skipped.
 */
public class FileUploader {
	final JSONArray files;
	final UploadCallback callback;
	final String unitId;
	int index = 0;
	int uploaded = 0;

	public FileUploader(JSONArray files, Context context, UploadCallback callback) {
		this.files = files;
		this.callback = callback;
		this.unitId = new BackupStore(new DatabaseHelper(context)).getUnitId();
	}

	public void uploadNext() {
		// An empty array reports (true, 0) at once.
		if (index >= files.length()) {
			callback.onUploadFinished(true, uploaded);
			return;
		}
		String path;
		try {
			// Entry 2 holds its path under key "2"; a missing key ends the run as a failure.
			path = files.getJSONObject(index).getString("" + index);
		} catch (JSONException e) {
			callback.onUploadFinished(false, uploaded);
			return;
		}
		index++;
		File file = new File(path);
		if (!file.exists()) {
			uploadNext();
			return;
		}
		String[] parts = path.split("/");
		// For ".../images/a.jpg" and unit u1 the remote path is "u1/images/a.jpg"; the path needs
		// at least one slash.
		String remotePath = unitId + "/" + parts[parts.length - 2] + "/" + parts[parts.length - 1];
		StorageMetadata metadata = new StorageMetadata.Builder().setCustomMetadata("unit_id", unitId).build();
		FirebaseStorage.getInstance().getReference().child(remotePath).putFile(Uri.fromFile(file), metadata)
				.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
					@Override
					public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
						uploaded++;
						uploadNext();
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						callback.onUploadFinished(false, uploaded);
					}
				});
	}
}
