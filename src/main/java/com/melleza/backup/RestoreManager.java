/*
 * Restores backed-up files one per pass: it reads the record from BackupIndexer, picks the entry
 * whose index equals the number of IDs already in "cloudIDs", adds its drive ID, path and the file
 * count, and passes the JSON text to RestoreFilesViaName. With no record it opens BackupLocal
 * instead.
 */
package com.melleza.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreManager extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startRestore();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void startRestore() throws JSONException{
		BackupIndexer backupIndexer = new BackupIndexer(this);
		JSONObject backupData = backupIndexer.getBackupData();
		System.out.println("............................");
		System.out.println(backupData);

		if(backupData==null){
			System.out.println("Restore___Complete");
			Intent intent = new Intent(RestoreManager.this, BackupLocal.class);
			intent.putExtra("doIndex", "fromRestore");
			startActivity(intent);
			finish();
			return;
		}

		String mCloudId = backupData.getString("cloudIDs");
		String mDriveId = backupData.getString("driveIDs");
		String mAttachPaths = backupData.getString("filesPaths");

		String[] mDriveIds = mDriveId.split(",");
		JSONArray mAttachPathsAr = new JSONArray(mAttachPaths);

		String position;
		String filePath;
		JSONObject jobObj;
		// The empty case needs its own branch because "".split(",") yields one empty element,
		// which would give a count of 1 and skip entry 0.
		if (mCloudId==null || mCloudId.equals("") ){
			position = "0";
			jobObj = mAttachPathsAr.getJSONObject(0);
			mDriveId =  mDriveIds[0];
		}else {
			// the number of files already restored selects the next entry
			String[] mCloudIds = mCloudId.split(",");
			// For example, "a,b" gives 2, so the third drive ID and the array entry at index 2 are
			// used, and that entry's path is read under the key "2".
			position = ""+mCloudIds.length;
			mDriveId =  mDriveIds[mCloudIds.length];
			jobObj = mAttachPathsAr.getJSONObject(mCloudIds.length);
		}
		filePath = jobObj.getString(position);

		backupData.put("driveID",mDriveId);
		backupData.put("filePath",filePath);
		backupData.put("attArSize",""+mAttachPathsAr.length());

		Intent intent = new Intent(RestoreManager.this, RestoreFilesViaName.class);
		intent.putExtra("data", backupData.toString());
		startActivity(intent);
		finish();
	}

}
