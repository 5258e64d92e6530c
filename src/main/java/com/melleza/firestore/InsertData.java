package com.melleza.firestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import res.StringIds;
import app.data2.ViewIds;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads a user's local data to the cloud, one item at a time.
 * After all items are uploaded, starts the background file upload
 * and relaunches the app.
 */
public class InsertData extends Activity {

    /**
     * The order must match the table order used by FsDbHandler.fetchNextRecord, because tableIndex
     * selects both the local table and the Firestore collection.
     */
    String[]        collections;
    FirebaseFirestore mFs;
    String  userEmail,
            userId,
            unitId,
            userName,
            sku;
    DatabaseHelper dbHelper;
    FsDbHandler fsHandler;
    ProgressDialog progressDialog;
    private int patientCount;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.sync_progress);

        statusText = findViewById(ViewIds.status_text);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(StringIds.progress_title));
        progressDialog.setMessage(getString(StringIds.progress_message));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);

        collections = new String[]{"patients", "persons", "places", "visits", "unit", "appoint", "attributes"};

        // Extract user info from the intent that launched this activity
        Bundle extras = getIntent().getExtras();
        userEmail   = extras.getString("user_email");
        userId      = extras.getString("user_id");
        unitId      = userId;
        userName    = extras.getString("userName");
        sku         = extras.getString("sku");

        mFs       = FirebaseFirestore.getInstance();
        dbHelper  = new DatabaseHelper(this);
        fsHandler = new FsDbHandler(this, dbHelper);
        // The count from BackupStore is uploaded as f6 of the unit document.
        patientCount = new BackupStore(dbHelper).getPatientCount();

        // First sync the unit and users metadata documents, then start item upload
        uploadInitialRecords();
        // Starts the upload chain; each next item is started only after the previous item's
        // timestamp has been written back locally.
        uploadNext();
    }

    /**
     * Uploads the unit and users documents that represent the user's account in Firestore.
     * Called once before item-by-item uploading begins.
     */
    private void uploadInitialRecords() {
        fsHandler.updateLogin(userEmail, userId, unitId);
        FirestoreSyncer fsSyncer = new FirestoreSyncer(dbHelper);
        Map<String, Object> record = new HashMap<>();
        record.put("id",        userId);
        // Activation marker: a fixed prefix followed by today's date; the same value goes into
        // both the unit and users documents.
        String activation = "~and@" + AppUtils.getTodayDate();
        record.put("item_type", "3.");
        record.put("f1",        activation);
        record.put("f2",        userName);
        record.put("f3",        userEmail);
        record.put("f6",        patientCount);
        fsSyncer.saveDocument(record, "unit", null, 0);
        fsHandler.insertUnit(userId, userName, userEmail);

        Map<String, Object> usersRecord = new HashMap<>();
        usersRecord.put("id",        userId);
        usersRecord.put("item_type", "5.");
        usersRecord.put("f1",        activation);
        usersRecord.put("f2",        userName);
        usersRecord.put("f3",        userEmail);
        fsSyncer.saveDocument(usersRecord, "users", null, 0);
    }

    /**
     * Fetches the next local record from the current Firestore collection and uploads it.
     * If all items are processed (tableIndex reaches 6), starts the file upload
     * and relaunches the app.
     */
    final void uploadNext() {
        // Walks through local records one by one, recursing on skips. A null item means the
        // current table is empty, so tableIndex moves on until 6, where the upload finishes.
        Map<String, Object> item = null;
        try {
            item = fsHandler.fetchNextRecord(userId);
        } catch (org.json.JSONException ex) {
            ex.printStackTrace();
        }
        if (item == null) {
            // 6 is the index of "attributes", the last collection, so the upload is treated as
            // finished only after that table returns no record.
            if (fsHandler.tableIndex == 6) {
                // All items uploaded — finalize
                System.out.println("Upload complete......");
                fsHandler.markUnitDefault(userId, userEmail, sku);
                dismissProgress();
                try {
                    DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                    PendingFileRepository pendingFileRepository = new PendingFileRepository(dbHelper);
                    // Every attached file is queued for upload and the sku's unit row is marked
                    // as synced before the background upload starts.
                    pendingFileRepository.queueAllFilesForUpload(sku);

                    Intent intentUpload = new Intent(this, FileUploadManager.class);
                    FileUploadManager.enqueueUpload(InsertData.this, intentUpload);
                    Intent intent = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    // CLEAR_TOP relaunches the app from its launch activity, clearing the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } catch (org.json.JSONException ex) {
                    ex.printStackTrace();
                }
                return;
            } else {
                fsHandler.tableIndex++;
                // Recursion depth stays small because it is bounded by the number of tables.
                uploadNext();
            }
        } else if (item.containsKey("subRow")) {
            // Skip sub-rows
            uploadNext();
        } else {
            uploadDocument(item);
        }
    }

    final void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    private void uploadDocument(Map item) {
        showProgress();

        String itemType = item.get("item_type").toString();
        // Items of these two types are not uploaded; the chain moves straight on to the next item.
        if (itemType.equals("71.1.") || itemType.equals("71.4.")) {
            uploadNext();
            return;
        }
        // Create a new document with a generated ID in the appropriate Firestore collection
        DocumentReference docRef =
                mFs.collection(collections[fsHandler.tableIndex])
                        .document();
        // The old local id is kept so the local row can be found again once the new Firestore id
        // has replaced item_id.
        String                   itemId = (String) item.get("item_id");
        item.put("item_id", docRef.getId());
        // FieldValue.serverTimestamp() sets the upload_time value; TimestampCompleteListener later reads upload_time
        // back from the document and stores it locally.
        item.put("upload_time", FieldValue.serverTimestamp());
        item.put("user_email", userEmail);
        item.put("user_id", userId);
        item.put("unit_id", unitId);
        item.put("deleted", false);
        // Write to Firestore, then stamp the server timestamp back to local DB
        docRef
                .set(item)
                .addOnSuccessListener(
                        new UploadSuccessListener(this, docRef, item, itemId))
                .addOnFailureListener(
                        new OnFailureListener() {
                            // A failed write stops the upload chain, closes the progress dialog
                            // and shows the error message.
                            @Override
                            public void onFailure(Exception e) {
                                dismissProgress();
                                statusText.setText(e.getLocalizedMessage());
                                statusText.setVisibility(View.VISIBLE);
                            }
                        });
    }

    private void showProgress() {
        statusText.setVisibility(View.GONE);
        try {
            progressDialog.show();
        } catch (Exception ex) {
            statusText.setVisibility(View.VISIBLE);
        }
    }
}
