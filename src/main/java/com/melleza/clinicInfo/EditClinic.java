/*
 * Screen for editing an existing clinic record. onCreate binds the views, and loadIntentData fills
 * them either from a "placeData" extra or, after a camera round trip, from "stData" plus "imgUrl".
 * Saving checks for a non-blank, unique name, then writes an SQL update to the local places table.
 * When hasSecondPlan is set, the same fields also go to the Firestore "places" collection, with
 * this activity passed as the result listener. When onFileDone is called, it queues file uploads
 * and deletions and returns to DisplayClinicInfo. A name change also queries the linked visits and
 * appointments, and onListLoaded rewrites their place field.
 */
package com.melleza.clinicInfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import backup.BackupStore;

import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FileResultListener;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.ListCallback;
import com.melleza.firestore.PendingFileRepository;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.squareup.picasso.Picasso;

import app.places.PlaceDao;

import clinic.ClinicDao;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;

import app.gallery.MediaThumbnails;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onFileDone is its FileResultListener callback and onListLoaded is its ListCallback callback.
 */
public class EditClinic extends ClinicFormActivity implements FileResultListener, ListCallback {

    Button saveButton;
    String placeName;
    DatabaseHelper database;
    /**
     * Set from the stored credentials in saveChanges just before updateRelatedRecords builds its
     * queries.
     */
    String unitId;
    boolean changed;
    ImageView placePickerButton;
    private PlacePicker.IntentBuilder placeIntentBuilder;
    /**
     * True when the data came from "stData", that is, back from the camera, rather than from
     * "placeData".
     */
    boolean fromStoredData;

    /**
     * Prefers "placeData" and falls back to "stData". Every field is read with getString, which
     * throws JSONException for a missing key, so the fields after that key stay unfilled. Image
     * JSON comes from the separate "imgUrl" extra in the camera case, and otherwise from the
     * record's own imgUrl field.
     */
    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String jsonData = bundle.getString("placeData");
            if (bundle.getString("placeData") == null) {
                jsonData = bundle.getString("stData");
            }

            if (bundle.getString("placeData") == null) {
                fromStoredData = true;
            }
            try {
                JSONObject place = new JSONObject(jsonData);
                itemId = place.getString("id");

                nameEdit.setText(place.getString("name"));
                specialEdit.setText(place.getString("special"));

                AppUtils appUtils = new AppUtils();
                addressEdit.setText(place.getString("address"));
                addressLatLng = place.getString("addressLatLng");

                phoneEdit.setText(place.getString("phoneNo"));

                oldImgUrl = place.getString("oldImgUrl");
                oldName = place.getString("oldName");


                mobileEdit.setText(place.getString("mobileNo"));
                emailEdit.setText(place.getString("email"));
                // coming back from the camera, the images are passed as a separate extra
                String imgsData;
                if (bundle.getString("placeData") == null) {
                    imgsData = bundle.getString("imgUrl");

                } else {
                    imgsData = place.getString("imgUrl");
                }

                if (imgsData != null) {
                    mediaArray = new JSONArray(imgsData);
                    if (mediaArray.length() > 0) {
                        // When the array holds more than one entry, removeEntry(mediaArray, 0) is
                        // applied and the preview uses whatever sits at index 0 afterwards.
                        if (mediaArray.length() > 1) {
                            MediaThumbnails mediaThumbnails = new MediaThumbnails();
                            mediaArray = mediaThumbnails.removeEntry(mediaArray, 0);
                        }
                        JSONObject zeroIndex = mediaArray.getJSONObject(0);
                        // Paths are stored under key "0", matching the entries ClinicFormActivity
                        // builds.
                        String imgPath = zeroIndex.getString("0");

                        Uri imgUri = FileUriHelper.getUri(this, new File(imgPath));
                        Picasso.get().load(imgUri).placeholder(getResources().getDrawable(DrawableIds.clinic_placeholder)).resize(80, 80).centerCrop().into(imageView);

                    }

                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    /**
     * The network toast is only a warning: the picker is still launched. Its result comes back
     * under request code 1 in the base class.
     */
    private void openPlacePicker() {

        AppUtils appUtils = new AppUtils();
        if (!appUtils.isNetworkConnected(getBaseContext())) {
            Toast.makeText(this, getString(StringIds2.network_required), Toast.LENGTH_LONG).show();
        }

        try {
            placeIntentBuilder = new PlacePicker.IntentBuilder();
            Intent intent = placeIntentBuilder.build(this);
            startActivityForResult(intent, 1);

        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);

        } catch (GooglePlayServicesNotAvailableException e) {
            Toast.makeText(this, getString(StringIds2.play_services_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Views must be bound before loadIntentData fills them and before the listeners attach.
     * mediaArray starts as an empty array, so saving without an image writes "[]".
     */
    private void initViews() {
        mediaArray = new JSONArray();
        imageView = (ImageView) findViewById(ViewIds.clinic_image);
        nameEdit = (EditText) findViewById(ViewIds.clinic_name);
        specialEdit = (AutoCompleteTextView) findViewById(ViewIds.clinic_special);
        addressEdit = (EditText) findViewById(ViewIds.clinic_address);
        placePickerButton = (ImageView) findViewById(ViewIds.place_picker);
        phoneEdit = (EditText) findViewById(ViewIds.clinic_phone);
        mobileEdit = (EditText) findViewById(ViewIds.clinic_mobile);
        emailEdit = (EditText) findViewById(ViewIds.clinic_email);
        saveButton = ((Button) findViewById(ViewIds.save_button));
        loadIntentData();
        setSaveListener();
        setAddressListeners();
        setImageClickListener();
        try {
            loadSuggestions();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void setAddressListeners() {
        placePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlacePicker();
            }
        });

        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The focus check means only typing by the user clears the coordinates. Text set
                // in code while another view has focus keeps them.
                if (getCurrentFocus() == addressEdit) addressLatLng = "";
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reloads the clinic through ClinicDao.getClinic rather than reusing the form values, passes
     * it as "placeData", and finishes this screen.
     */
    void returnToDisplay() {
        Toast.makeText(this, getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        ClinicDao clinicDao = new ClinicDao();
        JSONObject place = new JSONObject();
        place = clinicDao.getClinic(database);
        Intent intent = new Intent(this, DisplayClinicInfo.class);
        intent.putExtra("placeData", place.toString());
        startActivity(intent);
        finish();
    }

    /**
     * With i == 0 it queries visits, whose f18 holds the place id. Any other i queries appoint,
     * using f12. Both queries also match unit_id, and the results come back to onListLoaded with
     * the same i.
     */
    private void updateRelatedRecords(int i) {
        String table = "";
        String placeUnid = "";

        if (i == 0) {
            table = "visits";
            placeUnid = "f18";
        } else {
            table = "appoint";
            placeUnid = "f12";

        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Query thisRef = firestore.collection(table).
                whereEqualTo("unit_id", unitId).
                whereEqualTo(placeUnid, itemId);

        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(database);
        firestoreSyncer.fetchDocuments(thisRef, this, i);
    }

    private void setSaveListener() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // online mode without a connection: show the message and stop
                if (hasFirstPlan && !hasSecondPlan) {
                    showSubscribeDialog(getString(StringIds2.sync_unavailable), EditClinic.this);

                    return;
                }

                // The comparison excludes the current itemId, so keeping the same name is allowed.
                String placeName = nameEdit.getText().toString();
                // Rejects names that are empty after trimming, e.g. "   ".
                if (placeName.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(StringIds2.name_required), Toast.LENGTH_SHORT).show();
                } else {
                    PlaceDao placeDao = new PlaceDao();
                    boolean canSave = placeDao.isNameUnique(placeName.trim(), database, itemId);
                    if (!canSave) {
                        Toast.makeText(getApplicationContext(), getString(StringIds2.name_exists), Toast.LENGTH_SHORT).show();
                    } else {
                        saveChanges();
                    }
                }
            }
        });
    }

    @Override
    public void onFileDone(String name, int pos) {
        // The change test compares the JSON text of mediaArray with oldImgUrl, so any textual
        // difference queues the current files for upload. If oldImgUrl does not parse as a JSON
        // array, deletion of the old files is skipped.
        if (mediaArray.length() > 0 && !oldImgUrl.equals(mediaArray.toString())) {//if user previously had a photo, but not he has changed it, delete old one from server
            PendingFileRepository pendingFileRepository = new PendingFileRepository(database);
            try {
                pendingFileRepository.insertFileRecords(mediaArray, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FileUploadManager.enqueueUpload(this, new Intent(this, FileUploadManager.class));

            JSONArray toDeleteImgs;
            try {
                toDeleteImgs = new JSONArray(oldImgUrl);
                if (toDeleteImgs.length() > 0) {
                    pendingFileRepository.insertDeletionRecords(toDeleteImgs);
                    FileDeleteManager.enqueueDeletion(this, new Intent(this, FileDeleteManager.class));
                }
            } catch (JSONException e) {

            }
        }

        // Reached whether or not any files were queued.
        returnToDisplay();

    }

    /**
     * The local update always runs first. When hasSecondPlan is false the method stops there and
     * returns to the display. Otherwise the same values are sent to Firestore, and a changed name
     * starts updates to the linked records.
     */
    public void saveChanges() {
        if (hasFirstPlan && !hasSecondPlan) {
            showSubscribeDialog(getString(StringIds2.sync_unavailable), this);
            return;
        }
        String entityName = nameEdit.getText().toString();
        String special = specialEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String mobileNo = mobileEdit.getText().toString();
        String phoneNo = phoneEdit.getText().toString();
        String email = emailEdit.getText().toString();


        AppUtils appUtils = new AppUtils();
        // Column f1 gets the "~and@" prefix followed by the current date string.
        String datetime = "~and@" + appUtils.getCurrentDateString();

        // Single quotes are doubled for SQL, so O'Neil becomes O''Neil. The name and specialty are
        // trimmed but the other fields are not.
        String query = "update places set f1='" + datetime + "', f2='" + entityName.replace("'", "''").trim() +
                "',  f3='" + special.replace("'", "''").trim() +
                "', f4='" + mobileNo.replace("'", "''") +
                "',  f5='" + address.replace("'", "''") +
                "', f6='" + mediaArray.toString().replace("'", "''") +
                "',  f11='" + email.replace("'", "''") +
                "', f12='" + addressLatLng.replace("'", "''") +
                "',  f13='" + phoneNo.replace("'", "''") +
                "'  " +
                "where item_id='" + itemId.replace("'", "''") + "'; \n";
        database.runStatement(query);
        if (!hasSecondPlan) {
            returnToDisplay();
            return;
        }

        // The Firestore copy carries the raw values without quote doubling, plus the id and the
        // item type "9.".
        Map<String, Object> eMap = new HashMap<>();
        eMap.put("id", itemId);
        eMap.put("item_type", "9.");
        eMap.put("f1", datetime);
        eMap.put("f2", entityName.trim());
        eMap.put("f3", special.trim());
        eMap.put("f4", mobileNo);
        eMap.put("f5", address);
        eMap.put("f6", mediaArray.toString());
        eMap.put("f11", email);
        eMap.put("f12", addressLatLng);
        eMap.put("f13", phoneNo);


        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(database);
        // Passing this registers the activity as the FileResultListener, with position 0.
        firestoreSyncer.saveDocument(eMap, "places", this, 0);

        //if the place's name was changed: update the visits and appointments linked to it
        if (oldName.trim().equals(entityName.trim()) != true) {
            BackupStore backupStore = new BackupStore(database);
            String details[] = backupStore.getUserCredentials();
            // Index 2 of the stored credentials supplies the unit id used to filter both
            // related-record queries.
            unitId = details[2];
            // Kept in the field because onListLoaded writes it into each related record.
            placeName = nameEdit.getText().toString().trim();
            updateRelatedRecords(0);
            updateRelatedRecords(1);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate resets the shared fields before setContentView. The database must be
        // created before initViews, because the save path and the related-record updates use it.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.edit_clinic);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        itemId = "";
        activityName = "EditPlace";
        changed = false;
        fromStoredData = false;
        database = new DatabaseHelper(this);
        setTitle(StringIds2.edit_clinic);
        initViews();
    }

    @Override
    public void onListLoaded(List entries, int i) {
        String table = "";
        if (i == 0) {
            table = "visits";
        } else {
            table = "appoint";
        }
        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(database);
        for (int j = 0; j < entries.size(); j++) {
            Map eMap = (Map) entries.get(j);
            eMap.put("id", eMap.get("item_id"));
            eMap.put("place", placeName);
            firestoreSyncer.saveDocument(eMap, table, null, 0);
        }
    }

}
