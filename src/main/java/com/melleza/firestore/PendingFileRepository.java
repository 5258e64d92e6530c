/*
 * Keeps a local queue of file uploads and deletions as propereties rows and hands the work to
 * FileUploadManager, FileDeleteManager or FileUploader. The static entry points parse JSON file
 * lists, where each element stores its path under its own index plus a mediaType. They can drop
 * files already named in a column, insert queue rows, and then start the matching service.
 * findPendingUpload and findPendingDeletion return one pending row at a time, and removeRecord and
 * its twins delete a row by item_id. queueAllFilesForUpload queues every file referenced by four
 * tables and then marks the unit row and its Firestore copy with f6 "1".
 */
package com.melleza.firestore;

import android.content.Context;
import android.content.Intent;

import app.data.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of file transfers in the propereties table. Rows with item_type 33. are uploads and 34.
 * are deletions, with the path in f2.
 */
public class PendingFileRepository {
	/**
	 * Used by every query the instance runs. The static methods build their own instance from the
	 * database they are given.
	 */
	DatabaseHelper database;

	public PendingFileRepository(DatabaseHelper database) {
		super();
		this.database = database;
	}

	/**
	 * Entries whose basename appears anywhere in column are dropped. This is a substring test, so
	 * a short name can match inside a longer one. The rest are re-keyed from 0, queued as deletions
	 * (34.), and then FileDeleteManager is started.
	 */
	public static void deleteFilesExcept(String filesString, String column, Context context, DatabaseHelper database) {
		JSONArray files = new JSONArray();
		try {
			// A parse error ends the loop and keeps whatever was collected so far. If nothing was
			// collected, the method returns without queuing anything or starting the service.
			JSONArray jsonArray = new JSONArray(filesString);
			int added = 0;
			for (int i=0; i<jsonArray.length(); i++) {
    		    JSONObject object = jsonArray.getJSONObject(i);
    		    String key = ""+i;
    		    String filename = object.getString(key);
    		    String [] filenameParts = filename.split("/");
    		    String baseName = filenameParts[filenameParts.length-1];
    		    // Example: when column holds "[{"0":"/d/a.jpg"}]", the entry "/d/a.jpg" is skipped
    		    // and "/d/b.jpg" is kept.
    		    if(!column.contains(baseName)) {
    		    	JSONObject jsonObject = new JSONObject();
    		    	// Kept entries are re-keyed by their new position because
    		    	// insertDeletionRecords and insertFileRecords read element i under key ""+i.
    		    	// b.jpg at index 1 therefore becomes {"0": "/d/b.jpg"}.
    		    	jsonObject.put(""+added, object.getString(""+i));
    		    	jsonObject.put("mediaType", object.getString("mediaType"));
    				files.put(jsonObject);
    				added++;
    		    }
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(files.length()==0)
			return;
		PendingFileRepository repository = new PendingFileRepository(database);
		try {
			repository.insertDeletionRecords(files);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Queue rows are written before the service is started, so it finds them when it runs.
		Intent deleteFilesIntent = new Intent(context, FileDeleteManager.class);
		FileDeleteManager.enqueueDeletion(context, deleteFilesIntent);
	}

	private static String sqlString(String value) {
		return value.replace("'", "''");
	}

	private boolean hasFileRecord(String filename) {
		// Matches any queue row with this path, whether upload or deletion.
		String cond = "select f2 from propereties where f2='"+sqlString(filename)+"'";
		String recId = database.queryFirstString(cond);
		return !recId.isEmpty();
	}

	/**
	 * Sets f6 to "1" on the unit row of type 14. whose f2 is sku. It then sends the same change to
	 * that row's Firestore document, passing its item_id as the id to replaceDocument.
	 */
	private void markUnitFilesSynced(String sku) {
		String query = "update unit set  f6='1' where item_type='14.' and f2='"+sqlString(sku)+"' \n";
	 	database.runStatement(query);
		String sqlQuery = "select item_id from unit where item_type='14.' and f2='"+sqlString(sku)+"' ";
		String fileRecId = database.queryFirstString(sqlQuery);
		Map map = new HashMap();
		map.put("id", fileRecId);
		map.put("f6", "1");
		FirestoreSyncer syncer = new FirestoreSyncer(database);
		syncer.replaceDocument(map, "unit", null, 0);

	}
	/**
	 * files must be a JSON array in the indexed form; unparseable input gives an empty array and
	 * nothing is queued. Images are not flagged for compression here.
	 */
	public static void uploadFiles(String files, Context context, DatabaseHelper database) {
		JSONArray jsonArray = new JSONArray();
		try {
			jsonArray = new JSONArray(files);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonArray.length()==0)
			return;
		PendingFileRepository repository = new PendingFileRepository(database);
		try {
			repository.insertFileRecords(jsonArray, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent uploadFiles = new Intent(context, FileUploadManager.class);
		FileUploadManager.enqueueUpload(context, uploadFiles);
	}

	/**
	 * Same filtering as deleteFilesExcept, but the files are queued as upload rows (33.) through
	 * insertFileRecords.
	 */
	public static void uploadFilesExcept(String filesString, String column, Context context, DatabaseHelper database) {
		JSONArray files = new JSONArray();
		try {
			JSONArray jsonArray = new JSONArray(filesString);
			int added = 0;
			for (int i=0; i<jsonArray.length(); i++) {
    		    JSONObject object = jsonArray.getJSONObject(i);
    		    String key = ""+i;
    		    String filename = object.getString(key);
    		    String [] filenameParts = filename.split("/");
    		    String baseName = filenameParts[filenameParts.length-1];
    		    if(!column.contains(baseName)) {
    		    	JSONObject jsonObject = new JSONObject();
    		    	jsonObject.put(""+added, object.getString(""+i));
    		    	jsonObject.put("mediaType", object.getString("mediaType"));
    				files.put(jsonObject);
    				added++;
    		    }
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(files.length()==0)
			return;
		PendingFileRepository repository = new PendingFileRepository(database);
		try {
			repository.insertFileRecords(files, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent uploadFiles = new Intent(context, FileUploadManager.class);
		FileUploadManager.enqueueUpload(context, uploadFiles);
	}

	
	/**
	 * Uploads directly through FileUploader, without queue rows.
	 */
	public static void runUploadTask(JSONArray filesUri, Context context, final DatabaseHelper database, UploadCallback callback) {
		FileUploader uploader = new FileUploader(filesUri, context, callback);
		uploader.uploadNext();
	}

	/**
	 * Applies the same basename filter as deleteFilesExcept to an already parsed array, then
	 * uploads directly through FileUploader. When nothing is left, the callback gets
	 * onUploadFinished(true, 1) at once, so a caller waiting on it still hears back.
	 */
	public static void runUploadTaskExcept(JSONArray jsonArray, String column, Context context, final DatabaseHelper database, UploadCallback callback) {
		JSONArray files = new JSONArray();
		try {
			int added = 0;
			for (int i=0; i<jsonArray.length(); i++) {
    		    JSONObject object = jsonArray.getJSONObject(i);
    		    String key = ""+i;
    		    String filename = object.getString(key);
    		    String [] filenameParts = filename.split("/");
    		    String baseName = filenameParts[filenameParts.length-1];
    		    if(!column.contains(baseName)) {
    		    	JSONObject jsonObject = new JSONObject();
    		    	jsonObject.put(""+added, object.getString(""+i));
    		    	jsonObject.put("mediaType", object.getString("mediaType"));
    				files.put(jsonObject);
    				added++;
    		    }
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(files.length()==0) {
			callback.onUploadFinished(true, 1);
			return;
		}
		FileUploader uploader = new FileUploader(files, context, callback);
		uploader.uploadNext();
	}
	/**
	 * Returns the first deletion row as {recId, filePath}, or null when there is none.
	 */
	public String[] findPendingDeletion() {
		// limit 1 without order by, so which pending row comes back is not fixed. The same row
		// keeps being returned until it is removed.
		String query = "select item_id recId, f2 filePath from propereties where item_type='34.' limit 1 ";
		JSONArray filesUri = database.queryToJsonArray(query);
		if(filesUri.length()==0)
			return null;
		String [] fileRecord = {};
		try {
			JSONObject jsonObject = filesUri.getJSONObject(0);
			fileRecord = new String[]{jsonObject.getString("recId"), jsonObject.getString("filePath")};
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return fileRecord;
	}
	/**
	 * Returns {recId, filePath, compressFlag} for one upload row, or null.
	 */
	public String[] findPendingUpload() {
		// compressFlag is "1" when insertFileRecords was asked to compress an image, and empty
		// otherwise.
		String query = "select item_id recId, f2 filePath, f3 compressFlag   from propereties where item_type='33.'  limit 1 ";
		JSONArray filesUri = database.queryToJsonArray(query);
		if(filesUri.length()==0)
			return null;
		String [] fileRecord = {};
		try {
			JSONObject jsonObject = filesUri.getJSONObject(0);
			fileRecord = new String[]{jsonObject.getString("recId"), jsonObject.getString("filePath"), jsonObject.getString("compressFlag")};
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return fileRecord;
	}
	/**
	 * Deletes a queue row by its item_id. removeRecordById and removeFileRecord run the same
	 * statement.
	 */
	public void removeRecord(String recId) {
		
		String query = "delete from propereties where item_id='"+sqlString(recId)+"'";
		database.runStatement(query);
		
	}
	/**
	 * Queues uploads for every file referenced in persons, patients, visits (other than type 7.)
	 * and places. Rows that fail to parse are skipped.
	 */
	public void queueAllFilesForUpload(String sku) throws JSONException {
		// The constant t column keeps identical f6 values from different tables as separate rows
		// under union. Each filesPath is itself an indexed JSON file list.
		JSONArray filesUri = database.queryToJsonArray(" select distinct 1 t, f6 filesPath  from persons where f6 not in( '[]', '')  union \n " +
				"select distinct 2 t, f6 filesPath  from patients where f6 not in('[]', '')   union \n " +
				"select distinct 3 t, f6 filesPath  from visits where item_type !='7.' and f6 not in( '[]', '')  union \n " +
				"select distinct 4 t, f6 filesPath  from places where f6 not in( '[]', '') ");
		for(int i=0; i<filesUri.length(); i++) {
			JSONObject file = filesUri.getJSONObject(i);
			try {
				// Images found in these tables are flagged for compression.
				insertFileRecords(new JSONArray(file.getString("filesPath")), true);
			}
			catch(JSONException e) {

			}
		}
		// Runs even when nothing new was queued, so the unit flag is set whenever the scan
		// finishes.
		this.markUnitFilesSynced(sku);
	}
	public void removeRecordById(String recId) {
		
		String query = "delete from propereties where item_id='"+sqlString(recId)+"'";
		database.runStatement(query);
		
	}
	
	public void removeFileRecord(String recId) {
			String query = "delete from propereties where item_id='"+sqlString(recId)+"'";
			database.runStatement(query);
		
	
	}
	/**
	 * New IDs continue from the numeric max of item_id with dots removed, or 101 when the table is
	 * empty, and are stored with a trailing dot. Paths already queued are skipped. If every path
	 * is skipped, nothing is inserted. With compressImages, f3 is
	 * "1" for images.
	 */
	public void insertFileRecords(JSONArray jsonArray, boolean compressImages) throws JSONException { 
		final String queryStart = " INSERT INTO propereties (item_id, item_type, f2, f3) \n";
		
		String query = queryStart;
		// Example: existing ids "105." and "107." give a max of 107 and a next id of 108, so new
		// rows get "108.", "109.", and so on.
		String cond1 = "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID from propereties ";
		String lastRecId = database.queryFirstString(cond1);
		int nextRecId = Integer.parseInt(lastRecId);
		int added = 0;
		for (int i=0; i<jsonArray.length(); i++) {
		    JSONObject jsonObject = jsonArray.getJSONObject(i);
		    String compressFlag = "";
		    // Element i must hold its path under key ""+i, or getString throws and the whole batch
		    // is abandoned.
		    String filePath = jsonObject.getString(""+i);
		    if(this.hasFileRecord(filePath)) {
		    	continue;
		    }
		    if (compressImages &&jsonObject.getString("mediaType").equals("img"))
		    	compressFlag	= "1";
		    // The first kept row opens with a select that names the columns, and later rows append
		    // UNION ALL. added, not i, picks the form, so skipped paths leave no dangling UNION.
		    String cond2 = added== 0? "select '"+nextRecId+".' as item_id, '33.' as item_type,   '"+sqlString(filePath)+"' as f2, '"+compressFlag+"' as f3  \n": " UNION ALL SELECT '"+nextRecId+".' , '33.' ,   '"+sqlString(filePath)+"', '"+compressFlag+"'   \n";
		    query += cond2;
		    added++;
		    nextRecId++;
		    
		}
		if(added==0)
			return;
		database.runStatement(query);
	}
	
	/**
	 * Queues each path as a deletion row, using the same id numbering as insertFileRecords. Unlike
	 * that method, it does not check for paths already queued and stores no compress flag.
	 */
	public void insertDeletionRecords(JSONArray jsonArray) throws JSONException {
		
		final String queryStart = " INSERT INTO propereties (item_id, item_type, f2) \n";
		
		String query = queryStart;
		String cond1 = "select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID from propereties ";
		String lastRecId = database.queryFirstString(cond1);
		int nextRecId = Integer.parseInt(lastRecId);
		for (int i=0; i<jsonArray.length(); i++) {
		    JSONObject jsonObject = jsonArray.getJSONObject(i);
		    String filePath = jsonObject.getString(""+i);
		    // Here i picks the first-select form, since no entries are skipped.
		    String cond2 = i== 0? "select '"+nextRecId+".' as item_id, '34.' as item_type,   '"+sqlString(filePath)+"' as f2  \n": " UNION ALL SELECT '"+nextRecId+".' , '34.' ,   '"+sqlString(filePath)+"'   \n";
		    query += cond2;
		    
		    nextRecId++;
		}
		database.runStatement(query);

	}
	
}
