/*
 * Copies one user's records from seven Firestore collections into the local database, then moves
 * on to CheckPurchase or to an upgrade offer. onCreate reads the user from the intent extras,
 * writes a usage row and starts fetchNextPage. fetchNextPage queries one page of up to 200
 * non-deleted documents for the user's unit, saves each one through saveDocument and calls itself
 * again from the query callback. The position is shared state: fsHandler.tableIndex selects the
 * collection and lastDocument marks the place inside it. Because of that, each page must finish
 * before the next one is requested.
 */
package com.melleza.firestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melleza.CheckPurchase;
import com.melleza.library.PurchasePrepare;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.Timestamp;

import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import res.StringIds;
import app.data2.ViewIds;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads cloud data for a user, in pages of 200 documents per query,
 * and stores it locally. After all collections are fetched, proceeds to the
 * purchase/activation check; if nothing was found, offers the cloud upgrade.
 */
public class GetData extends Activity {

    /**
     * Fetch order of the collections; fsHandler.tableIndex indexes this array, and saveDocument
     * uses the same index to choose the local table.
     */
    String[]                collections;
    /**
     * Cursor into the current collection: the last document of a full 200-document page, or null
     * to start the collection from its first document.
     */
    QueryDocumentSnapshot lastDocument;
    FirebaseFirestore mFs;
    String  userEmail,
            userId,
            unitId      = "";
    DatabaseHelper dbHelper;
    FsDbHandler fsHandler;
    /**
     * Becomes true once any page returns documents; it decides between the upgrade dialog and
     * CheckPurchase when the last collection ends on an empty page.
     */
    boolean hasDocuments = false;
    ProgressDialog progressDialog;
    private TextView statusText;

    private void recordUsage() {
        Date   now        = new Date();
        // Day/month/year without zero padding: Date.getMonth is zero-based, hence the +1, and
        // getYear counts from 1900, hence the +1900.
        String accessTime = now.getDate() + "/" + (now.getMonth() + 1) + "/" + (now.getYear() + 1900);
        String key        = userId;
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        // The user id is passed both as the key and as the user id; unitId equals userId here
        // because onCreate sets it before calling this method.
        helper.insertLoginRecord("", key, userEmail, "", userId, "", unitId, "1", accessTime);
        helper.close();
    }

    private void fetchNextPage() {
        // Reached when the last collection ends on a short page; a last collection that ends on an
        // empty page is handled inside the callback instead.
        if (fsHandler.tableIndex >= collections.length) {
            // All collections done — proceed to activation check
            goToCheckPurchase();
            return;
        }

        showProgress();

        String                   tableName  = collections[fsHandler.tableIndex];
        Query query =
                mFs.collection(tableName)
                        .whereEqualTo("unit_id", unitId)
                        .whereEqualTo("deleted", false)
                        .limit(200);

        // A non-null cursor resumes the same collection just after the last document already
        // saved.
        if (lastDocument != null) {
            query = query.startAfter(lastDocument);
        }

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // An empty page means the collection is finished. For example, 400 documents
                    // arrive as 200, 200 and then an empty page, which clears the cursor and moves
                    // to the next collection.
                    if (task.getResult().size() == 0) {
                        // This collection is exhausted — move to next one
                        lastDocument = null;
                        fsHandler.tableIndex++;
                        if (fsHandler.tableIndex < collections.length) {
                            fetchNextPage();
                        } else if (!hasDocuments) {
                            showUpgradeDialog();
                        } else {
                            goToCheckPurchase();
                        }
                    } else {
                        int docCount = task.getResult().size();
                        if (!hasDocuments && docCount > 0) hasDocuments = true;
                        int i = 0;
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            saveDocument(doc.getData());
                            // Only a full page can have more documents behind it, so only then is
                            // its last document kept as the cursor.
                            if (200 == docCount && i == docCount - 1) {
                                lastDocument = doc;
                            }
                            i++;
                        }
                        // A short page ends the collection: 450 documents come as 200, 200 and 50,
                        // and after the 50 the index moves on without another query. The index
                        // changes only after the loop, because saveDocument reads it to choose the
                        // table.
                        if (docCount < 200) {
                            lastDocument = null;
                            fsHandler.tableIndex++;
                        }
                        dismissProgress();
                        // The recursion runs through the async callback, so pages are fetched
                        // strictly one after another.
                        fetchNextPage();
                    }
                } else {
                    Log.d("MainActivity", "Error getting documents: ", task.getException());
                    // Any failed query ends the download and shows the upgrade dialog, whatever
                    // was already saved.
                    showUpgradeDialog();
                }
            }
        });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; that case is ignored.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    private void saveDocument(Map item) {
        // map and item are the same object, so every change below edits the snapshot's data map
        // itself before it is inserted.
        Map map = item;
        // Turns the upload_time field, read through Timestamp.toDate(), into epoch milliseconds via getTime
        // before it is stored locally.
        map.put("upload_time", ((Timestamp) item.get("upload_time")).toDate().getTime());
        // These fields are removed so insertRecord never receives them.
        item.remove("id");
        item.remove("actDate");
        item.remove("deleted");
        item.remove("place");
        item.remove("doctor");
        item.remove("actDate");
        if (map.containsKey("f6")) {
            String files = map.get("f6").toString();

            // Only a non-empty file list whose text does not contain "com.melleza" is rewritten; a
            // list that contains that text is stored as it is.
            if (!files.equals("") && !files.equals("[]") && !files.contains("com.melleza")) {
                files = rewriteFilePaths(files);
                map.put("f6", files);
            }
        }
        fsHandler.insertRecord(collections[fsHandler.tableIndex], item);
    }

    /**
     * Points each stored file path at this device's external files directory. Each array element
     * is an object keyed by its own index ("0", "1", ...). For "/x/MedRecords/img/a.jpg", the part
     * from MedRecords on is "MedRecords/img/a.jpg", so the directory is
     * getExternalFilesDir("MedRecords/img") and the stored value becomes that path plus "/a.jpg".
     * On a JSON error the original string is returned unchanged.
     */
    private String rewriteFilePaths(String input) {
        try {
            JSONArray files = new JSONArray(input);
            JSONArray newFileArr = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                JSONObject jsonObject = files.getJSONObject(i);
                String fullPath = jsonObject.getString("" + i);

                String header = fullPath.substring(fullPath.indexOf("MedRecords"));
                String[] splits = header.split("/");
                String fileName = splits[splits.length - 1];
                String path = header.substring(0, header.lastIndexOf("/"));
                String fullFilesPath = getExternalFilesDir(path).getPath();
                fullFilesPath += "/" + fileName;
                jsonObject.put("" + i, fullFilesPath);
                newFileArr.put(jsonObject);
            }
            return newFileArr.toString();
        } catch (JSONException e) {
        }
        return input;
    }

    private void goToCheckPurchase() {
        Intent intent = new Intent(this, CheckPurchase.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from CheckPurchase does not
        // reopen the download.
        finish();
    }

    private void showProgress() {
        // The status text is hidden while the dialog shows, and is made visible only if showing
        // the dialog throws.
        statusText.setVisibility(View.GONE);
        try {
            progressDialog.show();
        } catch (Exception ex) {
            statusText.setVisibility(View.VISIBLE);
        }
    }

    public void showUpgradeDialog() {
        // This is called from the query callback, which can arrive after the activity has begun
        // finishing; no dialog is built in that case.
        if (isFinishing()) return;

        android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(StringIds.upgrade_title);

        // Setting Dialog Message
        alertDialog.setMessage(getString(StringIds.upgrade_message_start) + " " + userEmail + ", " + getString(StringIds.upgrade_message_end));

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(GetData.this, PurchasePrepare.class);
                // The "tg" extra tells PurchasePrepare which upgrade to start; both dialog buttons
                // finish this activity after starting the next screen.
                intent.putExtra("tg", "upgradeToCloud");
                startActivity(intent);
                finish();
            }
        });

        alertDialog.setNeutralButton(StringIds.plans_info, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(GetData.this, SubscribeHelpJ.class);
                startActivity(intent);
                finish();
            }
        });

        // Showing Alert Message
        alertDialog.create().show();

    }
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
        collections =
                new String[]{"patients", "persons", "places", "visits", "unit", "appoint", "attributes"};

        Bundle extras = getIntent().getExtras();
        userEmail = extras.getString("user_email");
        userId = extras.getString("user_id");
        // Documents are filtered by unit_id, and the unit is identified by the user's own id.
        unitId = userId;

        mFs = FirebaseFirestore.getInstance();
        dbHelper = new DatabaseHelper(this);
        fsHandler = new FsDbHandler(dbHelper);
        // The usage row is written before any download starts, so it is recorded even when the
        // fetch later fails.
        recordUsage();
        fetchNextPage();
    }
}
