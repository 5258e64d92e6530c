/*
 * Edit screen for an existing doctor. On create it fills the shared form from a JSON intent extra.
 * On save it rewrites the local persons row with one SQL update, and for accounts with the second
 * plan it also replaces the Firestore document. That Firestore write calls back onFileDone, which
 * queues upload of a changed picture and deletion of the old one, then opens DisplayDoctorInfo.
 * When the name changed, visits and appointments referencing this doctor are fetched and get the
 * new name in onListLoaded. Without the second plan, the flow ends right after the local update.
 */
package com.melleza.doctors;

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

import com.melleza.R;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.doctor.PersonRepository;
import app.gallery.MediaThumbnails;
import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FileResultListener;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.ListCallback;
import com.melleza.firestore.PendingFileRepository;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.squareup.picasso.Picasso;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.ui.PlacePicker;
import backup.BackupStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDoctor extends BaseDoctorActivity implements FileResultListener, ListCallback {

    ImageView placePickerButton;
    ImageView placeholderImage;
    private PlacePicker.IntentBuilder intentBuilder;
    Button saveButton;
    boolean isDirty;
    /**
     * True when the form was loaded from the "stData" extra rather than "doctorData".
     */
    boolean fromStData;
    /**
     * The trimmed new name, read by onListLoaded. saveDoctor has a local of the same name, so it
     * assigns this field through this.doctorName.
     */
    String doctorName;
    DatabaseHelper contactsHelper;
    /**
     * The third value of the stored credentials, used to restrict the record queries.
     */
    String unitId;


    /**
     * The "doctorData" extra wins when present and carries imgUrl inside it. Otherwise "stData"
     * from the camera screen is used, with imgUrl as its own extra. Every key is read with
     * getString, so one missing key throws and leaves the fields after it unset.
     */
    private void loadDoctorData() {
        Bundle receivedData = getIntent().getExtras();
        if (receivedData != null) {
            String stData = receivedData.getString("doctorData") == null ? receivedData.getString("stData") : receivedData.getString("doctorData");
            fromStData = receivedData.getString("doctorData") == null;
            try {
                JSONObject doctorData = new JSONObject(stData);
                doctorId = doctorData.getString("id");
                nameField.setText(doctorData.getString("name"));
                specialtyField.setText(doctorData.getString("special"));
                new AppUtils();
                addressField.setText(doctorData.getString("address"));
                addressLatLng = doctorData.getString("addressLatLng");
                oldImgUrl = doctorData.getString("oldImgUrl");
                oldName = doctorData.getString("oldName");
                phoneField.setText(doctorData.getString("phoneNo"));
                mobileField.setText(doctorData.getString("mobileNo"));
                emailField.setText(doctorData.getString("email"));

                String imgUrl = receivedData.getString("doctorData") == null ? receivedData.getString("imgUrl") : doctorData.getString("imgUrl");
                if(imgUrl != null) {
                    mediaArray = new JSONArray(imgUrl);
                    if (mediaArray.length() > 0) {
                        // With more than one entry, index 0 is removed through removeEntry. The
                        // new first entry is then shown as an 80×80 centre crop.
                        if (mediaArray.length() > 1) {
                            MediaThumbnails mThumbnails = new MediaThumbnails();
                            mediaArray = mThumbnails.removeEntry(mediaArray, 0);
                        }
                        JSONObject entry = mediaArray.getJSONObject(0);
                        String photoPath = entry.getString("0");
                        Uri photoUri = FileUriHelper.getUri(this, new File(photoPath));
                        Picasso.get().load(photoUri).placeholder(getResources().getDrawable(R.drawable.profile_pic)).resize(80, 80)
                                .centerCrop().into(imagePreview);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The result returns to BaseDoctorActivity.onActivityResult with request code 1.
     */
    private void launchPlacePicker() {
        AppUtils au = new AppUtils();
        // Being offline only shows a warning; the picker is still launched.
        if (!au.isNetworkConnected(getBaseContext()))
            Toast.makeText(EditDoctor.this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        try {
            intentBuilder = new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(EditDoctor.this);
            startActivityForResult(intent, 1);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), EditDoctor.this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Toast.makeText(EditDoctor.this, getString(R.string.play_services_unavailable), Toast.LENGTH_LONG).show();
        }
    }


    private void initViews() {
        // Starting with an empty array keeps mediaArray non-null even when no imgUrl is loaded.
        // Views are looked up before loadDoctorData, which writes into them.
        mediaArray = new JSONArray();
        imagePreview = findViewById(R.id.doctor_image);
        nameField = findViewById(R.id.doctor_name);
        specialtyField = findViewById(R.id.doctor_special);
        addressField = findViewById(R.id.doctor_address);
        placePickerButton = findViewById(R.id.place_picker_button);
        placeholderImage = findViewById(R.id.hidden_image);
        placeholderImage.setVisibility(View.GONE);
        phoneField = findViewById(R.id.doctor_phone);
        mobileField = findViewById(R.id.doctor_mobile);
        emailField = findViewById(R.id.doctor_email);
        saveButton = findViewById(R.id.save_button);
        loadDoctorData();
        setupSaveButton();
        setupListeners();
        setupImageClick();
        try {
            setupSpecialtyAdapter();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    private void setupListeners() {
        placePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPlacePicker();
            }
        });

        addressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the address field has focus clear the coordinates, so a
                // hand-typed address is saved with an empty f15. A setText from the place picker
                // while another view has focus keeps them.
                if (getCurrentFocus() == addressField)
                    addressLatLng = "";
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The saved row is read back from the local database and its first element is passed as
     * "doctorData". If that read throws, an empty object is sent. The activity then finishes.
     */
    private void openDoctorInfo() {
        Toast.makeText(this, getString(R.string.doctor_saved), Toast.LENGTH_SHORT).show();
        DatabaseHelper db = contactsHelper;
        PersonRepository personRepository = new PersonRepository();
        JSONObject doctorData = new JSONObject();
        try {
            // Depends on the local update having run first, so the displayed data includes the
            // edit.
            doctorData = personRepository.getPersonDetails(doctorId, db).getJSONObject(0);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Intent intent = new Intent(this, DisplayDoctorInfo.class);
        intent.putExtra("doctorData", doctorData.toString());
        startActivity(intent);
        finish();
    }

    /**
     * Report type 0 queries "visits" by f11, and any other value queries "appoint" by f10. Both
     * queries also filter on unit_id. Results come back to onListLoaded with the same reportType.
     */
    private void updateRecordsForDoctor(final int reportType) {
        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(contactsHelper);
        final String collName;
        final Query query;
        final String field;
        if(reportType == 0){
            collName = "visits";
            field = "f11";
        }
        else {
            collName = "appoint";
            field = "f10";
        }
        query = FirebaseFirestore.getInstance().collection(collName).whereEqualTo("unit_id", unitId).whereEqualTo(field, doctorId);
        firestoreSyncer.fetchDocuments(query, this, reportType);
    }

    private void setupSaveButton(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseHelper db = contactsHelper;

                // With the first plan but not the second, nothing is saved and a subscribe dialog
                // is shown instead.
                if(hasFirstPlan && !hasSecondPlan){
                    showSubscribeDialog(getString(R.string.locked_message), EditDoctor.this);
                    return;
                }
                String newName = nameField.getText().toString();
                if (newName.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.enter_doctor_name),
                            Toast.LENGTH_SHORT).show();
                } else {

                    PersonRepository personRepository = new PersonRepository();
                    // The trimmed name and this doctor's id are passed together to the uniqueness
                    // check; a clash shows a toast and nothing is saved.
                    if(personRepository.isUniqueName(newName.trim(), db, doctorId))
                        saveDoctor();
                    else Toast.makeText(getApplicationContext(), getString(R.string.doctor_name_exists), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onFileDone(String folderId, int resultCode) {
        // Runs only when the media array is non-empty and its JSON text differs from oldImgUrl, so
        // the comparison is textual. New file records are inserted and an upload is queued. If
        // oldImgUrl parses to a non-empty array, deletion records are also queued. A parse failure
        // skips deletion. openDoctorInfo runs in every case.
        if (mediaArray.length() > 0 && !oldImgUrl.equals(mediaArray.toString())) {
            PendingFileRepository pendingFileRepository = new PendingFileRepository(contactsHelper);
            try {
                pendingFileRepository.insertFileRecords(mediaArray, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FileUploadManager.enqueueUpload(this, new Intent(this, FileUploadManager.class));
            try {
                JSONArray oldUrl = new JSONArray(oldImgUrl);
                if(oldUrl.length() > 0){
                    pendingFileRepository.insertDeletionRecords(oldUrl);
                    FileDeleteManager.enqueueDeletion(this, new Intent(this, FileDeleteManager.class));
                }
            } catch (JSONException e) {
                // nothing to do
            }
        }
        openDoctorInfo();
    }

    /**
     * Updates the doctor record locally and, when sync is enabled, in Firestore.
     */
    public void saveDoctor() {
        DatabaseHelper db = contactsHelper;

        String doctorName = nameField.getText().toString();
        String specialty = specialtyField.getText().toString();
        String address = addressField.getText().toString();
        String phone = phoneField.getText().toString();
        String mobile = mobileField.getText().toString();
        String email = emailField.getText().toString();
        AppUtils au = new AppUtils();
        // The same "~and@" plus date string goes into f1 both locally and in Firestore.
        String t = "~and@" + au.getCurrentDateString();

        String finalUpdateStmt;

        // Single quotes are doubled inside each literal, e.g. O'Neil is written as 'O''Neil'. Name
        // and specialty are trimmed; the other values are stored as typed.
        finalUpdateStmt = "update persons set f1='" + t + "', f2='"
                + doctorName.replace("'", "''").trim() + "', f3='" + specialty.replace("'", "''").trim() + "', f4='"
                + mobile.replace("'", "''") + "', f5='" + address.replace("'", "''") +
                "', f6='" + mediaArray.toString().replace("'", "''") + "', f13='" + phone.replace("'", "''") +
                "', f14='" + email.replace("'", "''") + "', f15='" + addressLatLng.replace("'", "''") + "' \n" +
                "where item_id='" + doctorId.replace("'", "''") + "'; \n";
        System.out.println(finalUpdateStmt);

        db.runStatement(finalUpdateStmt);

        // Without the second plan, onFileDone never runs, so no upload or deletion is queued.
        if(!hasSecondPlan){
            openDoctorInfo();
            return;
        }

        // Mirrors the local columns plus id, item_type and an empty f18. Passing this as listener
        // makes replaceDocument report back to onFileDone.
        Map<String, Object> docData = new HashMap<String, Object>();
        docData.put("id", doctorId);
        docData.put("item_type", "6.");
        docData.put("f1", t);
        docData.put("f2", doctorName.trim());
        docData.put("f3", specialty.trim());
        docData.put("f4", mobile);
        docData.put("f5", address);
        docData.put("f6", mediaArray.toString());
        docData.put("f13", phone);
        docData.put("f14", email);
        docData.put("f15", addressLatLng);
        docData.put("f18", "");

        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(contactsHelper);
        firestoreSyncer.replaceDocument(docData, "persons", this, 0);

        // Names are compared after trimming. The two fetches run independently, and each one
        // reaches onListLoaded with its own report type.
        if(!oldName.trim().equals(doctorName.trim())){
            BackupStore backupStore = new BackupStore(contactsHelper);
            String[] recentIds = backupStore.getUserCredentials();
            // Must be set before updateRecordsForDoctor, which builds its queries from it.
            unitId = recentIds[2];
            this.doctorName = nameField.getText().toString().trim();
            updateRecordsForDoctor(0);
            updateRecordsForDoctor(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_doctor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        doctorId = "";
        activityName = "EditDoctor";
        isDirty = false;
        fromStData = false;
        // Created before initViews because the save listener and the callbacks use this helper.
        contactsHelper = new DatabaseHelper(this);
        setTitle(R.string.edit_doctor);
        initViews();

    }

    @Override
    public void onListLoaded(List docsList, int reportType) {
        String collName;
        if(reportType == 0){
            collName = "visits";
        }
        else {
            collName = "appoint";
        }
        FirestoreSyncer firestoreSyncer = new FirestoreSyncer(contactsHelper);
        for(int i = 0; i < docsList.size(); i++){
            Map<String, Object> docData = (Map<String, Object>) docsList.get(i);
            docData.put("id", docData.get("item_id"));
            docData.put("doctor",  doctorName);
            firestoreSyncer.replaceDocument(docData, collName, null, 0);
        }
    }
}
