/*
 * Syncs local database tables with Firestore collections of the same name, limited to the unit
 * read from the stored credentials. Outgoing writes (saveDocument, replaceDocument, markDeleted,
 * createDocument) stamp each map with a server upload_time and the user fields. pullDocuments
 * pages through remote documents newer than the newest local upload_time. It passes each one to
 * syncRecord, which deletes, inserts or updates the local row by item_id. Locally, upload_time is
 * stored as epoch milliseconds so queryLatestUploadTime can turn its maximum back into a Timestamp
 * for the next pull.
 */
package com.melleza.firestore;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.Timestamp;

import backup.BackupStore;
import app.drug.FirestoreVisits;
import app.data.DatabaseHelper;
import app.investigation.VisitWriter;
import app.exam.VisitSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class FirestoreSyncer {
	/**
	 * The three credential fields are read once, in the constructor. userEmail and userId are
	 * written onto outgoing documents, and unitId also filters pulls.
	 */
	String userEmail; 
	String userId;
	String unitId;
	DatabaseHelper database;
	/**
	 * Cursor for paging in pullDocuments. It persists across the pages of one pull and is
	 * cleared when that pull ends.
	 */
	QueryDocumentSnapshot lastDocument;
	
	/**
	 * getUserCredentials is read by position: index 0 is the email, 1 the user id and 2 the unit
	 * id, so the array needs at least three entries.
	 */
	public FirestoreSyncer(DatabaseHelper database) {
		super();
		this.database = database;
		BackupStore store = new BackupStore(database);
		String[] userCred = store.getUserCredentials();
		userEmail = userCred[0];
		userId=userCred[1];
		unitId = userCred[2];
	}

	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal, e.g. O'Brien becomes
	 * O''Brien.
	 */
	private static String sqlString(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Wraps a column name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 * Firestore map keys are turned into column names this way.
	 */
	private static String sqlIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private void deleteRecord(String itemId, String table, DatabaseHelper database) {
		database.runStatement("delete from "+table+" where item_id='"+sqlString(itemId)+"' \n");
		
	}

	/**
	 * An empty string from queryFirstString is taken to mean that no row matched.
	 */
	private boolean existsRecord(String itemId, String table, DatabaseHelper database) {
		String item_id = database.queryFirstString("select item_id from "+table+" where item_id='"+sqlString(itemId)+"'");
		return !item_id.equals("");
	}

	private void insertRecord(String table, Map map, DatabaseHelper database) {
		// Firestore returns upload_time as a Timestamp. It is stored here as epoch milliseconds,
		// the form queryLatestUploadTime reads back. pullDocuments stops before any document that
		// lacks upload_time.
		map.put("upload_time", ((Timestamp)map.get("upload_time")).toDate().getTime());
		// Item types 71., 72. and 74. go to their own writers with false, the flag that
		// updateRecord passes as true. Every other type becomes one generic insert.
		if(map.get("item_type").equals("71.")) {
			VisitSync.syncVisitMap(table, map, database, false);
		}else if(map.get("item_type").equals("72.")) {
			FirestoreVisits.saveDrugs(table, map, database, false);
		}else if(map.get("item_type").equals("74.")) {
			VisitWriter.runStatements(table, map, database, false);
		}else {
			String fields = "(";
			String values = " values(";
			int i=0;
			// Columns and values come from the same pass over the map, so they stay paired. For
			// example, {a=O'K, b=5} gives ("a", "b") values('O''K', '5'), with every value stored
			// as quoted text.
			for (java.util.Map.Entry<String, Object> entry : ((Map<String, Object>)map).entrySet()) {
				String entryString = i==0? sqlIdentifier(entry.getKey()): ", "+sqlIdentifier(entry.getKey());
				fields += entryString;
				String value = String.valueOf(entry.getValue()).replace("'", "''");
				String valueString = i==0? "'"+value+"'" : ", '"+value+"'";
				values += valueString;
				i++;
			}
			fields += ")";
			values += ")";
			database.executeStatement("insert into "+table+" "+fields+" "+values);
		}
		
	}
	/**
	 * Reverses the milliseconds stored by insertRecord and updateRecord: the last three digits
	 * become nanoseconds and the rest become seconds, so "1234567" gives Timestamp(1234,
	 * 567000000). Returns null when the query yields no value, and pullDocuments then fetches the
	 * whole unit.
	 */
	private Timestamp queryLatestUploadTime(String table, DatabaseHelper database) {
		String timeStamp = database.queryFirstString("select max(cast(upload_time as int)) upload_time from "+table+"  ");
		System.out.println("timeStamp = "+timeStamp+"  of "+table);
		if(timeStamp.equals(""))
			return null;
		Long seconds = Long.parseLong(timeStamp.substring(0,timeStamp.length()-3));
		int nanoTime = Integer.parseInt(timeStamp.substring(timeStamp.length()-3)+"000000");
		return new Timestamp(seconds, nanoTime);
	}

	/**
	 * f6 holds a JSON array of objects, each keying its path by its own index ("0", "1", ...).
	 * Each path is cut at "MedRecords" and rebuilt under this device's external files directory:
	 * "/x/MedRecords/Images/a.jpg" gives folder "MedRecords/Images" and file "a.jpg". Malformed
	 * JSON returns the input unchanged.
	 */
	private String rewriteFilePaths(Context context, String f6Value) {
		try {
			JSONArray f6 = new JSONArray(f6Value);
			JSONArray newF6 = new JSONArray();
			for(int i=0; i<f6.length(); i++) {
				JSONObject obj = f6.getJSONObject(i);
				String oldPath = obj.getString(""+i);
				String rest = oldPath.substring(oldPath.indexOf("MedRecords"));
				String [] restParts = rest.split("/");
				String filename = restParts[restParts.length-1];
				String folder = rest.substring(0, rest.lastIndexOf("/"));
				String newPath = context.getExternalFilesDir(folder).getPath()+"/"+filename;
				obj.put(""+i, newPath);
				newF6.put(obj);
			}
			return newF6.toString();
		} catch (JSONException e) {
			return f6Value;
		}
	}
	
	private void syncRecord(Context context, String table, Map map, DatabaseHelper database) {
		// These keys are dropped before the map is written locally, so they never become columns
		// in the generated SQL.
		map.remove("place");
		map.remove("doctor");
		map.remove("actDate");
		map.remove("id");
		if(map.get("f6") != null) {
			String f6Value = map.get("f6").toString();
			// Empty lists and paths that already contain "com.melleza" are left as they are; only
			// other paths are rewritten for this device.
			if(!f6Value.equals("")&&!f6Value.equals("[]")&&!f6Value.contains("com.melleza")) {
				f6Value = rewriteFilePaths(context, f6Value);
				map.put("f6", f6Value);
			}
		} 
		String itemId = map.get("item_id").toString();
		// deleted is read and then removed so it is not written as a column. A true flag removes
		// the local row instead of storing it.
		boolean deleted = Boolean.parseBoolean(map.get("deleted").toString());
		map.remove("deleted");
		if(deleted) {
			deleteRecord(itemId, table, database);
		}else if(!existsRecord(itemId, table, database)){
			insertRecord( table,  map,  database);
		}
		else {
			updateRecord( table,  map,  database);
		}
	}

	/**
	 * Mirrors insertRecord, with the same upload_time conversion and item type routing but true
	 * passed to the type writers. Any other type becomes one update that sets every remaining map
	 * key, item_id included, on the row with that item_id.
	 */
	private void updateRecord(String table, Map map, DatabaseHelper database) {
		String itemId = map.get("item_id").toString();
		map.put("upload_time", ((Timestamp)map.get("upload_time")).toDate().getTime());
		if(map.get("item_type").equals("71.")) {
			VisitSync.syncVisitMap(table, map, database, true);
		}else if(map.get("item_type").equals("72.")) {
			FirestoreVisits.saveDrugs(table, map, database, true);
		}else if(map.get("item_type").equals("74.")) {
			VisitWriter.runStatements(table, map, database, true);
		}else {
			String updates = "";
			int i=0;
			for (java.util.Map.Entry<String, Object> entry : ((Map<String, Object>)map).entrySet()) {
				// As in insertRecord, String.valueOf turns a null value into the text "null".
				String entryString = i==0? sqlIdentifier(entry.getKey())+"='"+String.valueOf(entry.getValue()).replace("'", "''")+"'": ", "+sqlIdentifier(entry.getKey())+"='"+String.valueOf(entry.getValue()).replace("'", "''")+"'";
				updates += entryString;
				i++;
			}
			database.executeStatement("update "+table+" set "+updates+"  where item_id='"+sqlString(itemId)+"'");
		}
	}
	/**
	 * Soft delete: the document is kept and flagged. Its fresh server upload_time lets later pulls
	 * on other devices pick it up and delete their local copy through syncRecord.
	 */
	public void markDeleted(String itemId, String table, FileResultListener listener, int pos) {
		Map<String, Object> updated = new HashMap<>();
		updated.put("deleted", true);
		updated.put("upload_time", FieldValue.serverTimestamp());
		updated.put("user_email", userEmail);
		updated.put("user_id", userId);
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		DocumentReference documentRef = db.collection(table).document(itemId);
		// The update is not awaited, so the listener below fires as soon as the update is issued,
		// before the write is confirmed.
		documentRef.update(updated);
		if (listener!=null)
		listener.onFileDone(itemId, pos);
	}
	/**
	 * Fetches up to 200 documents of this unit that are newer than the local maximum upload_time
	 * and writes them locally. It calls itself again while full pages keep arriving, with
	 * lastDocument carrying the position between calls. The callback fires only once the last,
	 * short page is handled. On failure the cursor is reset and only a log line is written.
	 */
	public void pullDocuments(Context context, String table, JsonCallback callback, DatabaseHelper database, int position) {
		JSONArray files = new JSONArray();
		// Each recursive page recomputes this bound from the local table, which by then holds the
		// records synced from earlier pages.
		Timestamp timeStamp = queryLatestUploadTime(table, database);
		Query query = null;
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		int pageSize = 200;
		query = db.collection(table)
			    .whereEqualTo("unit_id", unitId);
		if(timeStamp!=null) {
			query = query.whereGreaterThan("upload_time", timeStamp);
		}
		query = query.limit(pageSize);
		if(lastDocument!=null)
			query = query.startAfter(lastDocument);
		query.get()
			    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
			        @Override
			        public void onComplete(Task<QuerySnapshot> task) {
			            if (task.isSuccessful()) {
			            	int docsCount = task.getResult().size();
			            	int docIndex = 0;
			                for (QueryDocumentSnapshot document : task.getResult()) {
			                	// Documents with pending writes are local changes the server has
			                	// not yet acknowledged. They are not synced here, yet one can
			                	// still become the page cursor.
			                	if(!document.getMetadata().hasPendingWrites()) {
			                		// Stops the loop, so the remaining documents of the page,
			                		// including the one that would become the cursor, are not
			                		// processed.
			                		if(document.get("upload_time")==null)
			                			break;
			                		else
			                			syncRecord(context, table, document.getData(), database);
			                	}
			                	if(docIndex==docsCount-1)
			                		lastDocument = document;
			                	docIndex++;	
			                }
			                // A page shorter than pageSize means there are no more results. When
			                // exactly 200 documents remain, one further, empty request is made
			                // before the callback.
			                if(docsCount<pageSize) {
									lastDocument = null;
									callback.onJsonLoaded(files, position);
			                }
			                else {
			                	pullDocuments(context, table, callback, database, position);
			                }
			            } else {
			                lastDocument = null;
			                Log.d("FirestoreOperation", "Error getting documents: ", task.getException());
			            }
			        }
			    });
	}
	
	/**
	 * Collects each document's data map in result order and hands the list to the callback. On
	 * failure nothing is delivered and only a log line is written.
	 */
	public void fetchDocuments(Query query, final ListCallback callback, int position) {
		List documents = new ArrayList();
		query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
	        @Override
	        public void onComplete(Task<QuerySnapshot> task) {
	            if (task.isSuccessful()) {
	                for (QueryDocumentSnapshot document : task.getResult()) {
	                	documents.add(document.getData());
	                }
	            	callback.onListLoaded(documents, position);
	            } else {
	                Log.d("FirestoreOperation", "Error getting documents: ", task.getException());
	            }
	        }
	    });
	}
	/**
	 * Stamps the map with the document's id as item_id, a server upload_time, the user and unit
	 * fields and deleted=false. It then writes the map with set, which replaces any existing
	 * content; both result listeners are empty.
	 */
	public void createDocument(DocumentReference documentRef, Map map) {
		map.put("item_id", documentRef.getId());
		map.put("upload_time", FieldValue.serverTimestamp());
		map.put("user_email", userEmail);
		map.put("user_id", userId);
		map.put("unit_id", unitId);
		map.put("deleted", false);
		
		// Add data to the document
		  documentRef.set(map)
		    .addOnSuccessListener(new OnSuccessListener<Void>() {
		        @Override
		        public void onSuccess(Void aVoid) {
		        	
		        }
		    })
		    .addOnFailureListener(new OnFailureListener() {
		        @Override
		        public void onFailure(Exception e) {
		          
		        }
		    });
		
	
	}
	
		
	/**
	 * An "id" key selects an existing document id; otherwise Firestore generates one. The id is
	 * stored as item_id and the "id" key is removed. The listener is called with that item_id
	 * right after set is issued, without waiting for the write.
	 */
	public void saveDocument(Map map, String table, FileResultListener listener, int pos) {
		String itemId;
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		DocumentReference documentRef;
		if(map.containsKey("id")) {
			itemId = map.get("id").toString();
			documentRef = db.collection(table).document(itemId);
		}else {
			documentRef = db.collection(table).document(); // Automatically generates an ID
			itemId = documentRef.getId();
		}
		map.put("item_id", itemId);
		map.put("upload_time", FieldValue.serverTimestamp());
		map.put("user_email", userEmail);
		map.put("user_id", userId);
		map.put("unit_id", unitId);
		map.put("deleted", false);
		map.remove("id");
		
		// Add data to the document
		  documentRef.set(map)
		    .addOnSuccessListener(new OnSuccessListener<Void>() {
		        @Override
		        public void onSuccess(Void aVoid) {
		        	
		        	
		        }
		    })
		    .addOnFailureListener(new OnFailureListener() {
		        @Override
		        public void onFailure(Exception e) {
		          
		        }
		    });
		if (listener!=null)
		listener.onFileDone(itemId, pos);
	}
	/**
	 * Requires an "id" key. update changes only the given fields and leaves unit_id as it was;
	 * Firestore rejects it if the document does not exist. The listener is called before the write
	 * completes.
	 */
	public void replaceDocument(Map map, String table, FileResultListener listener, int pos) {
		String itemId = map.get("id").toString();
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		map.put("upload_time", FieldValue.serverTimestamp());
		map.put("user_email", userEmail);
		map.put("user_id", userId);
		map.put("deleted", false);
		map.remove("id");
		DocumentReference documentRef = db.collection(table).document(itemId);
		documentRef.update(map);
		if (listener!=null)
		listener.onFileDone(itemId, pos);
	}
}
