/*
 * Edits an existing patient. The form is filled from JSON in the intent: either the "patientData"
 * record sent by DisplayPatientInfo, or a stored "stData" snapshot whose image data arrives in a
 * separate extra. onCreate sets defaults, then initViews binds the views, loads the intent data
 * and wires the listeners, in that order. Saving checks the subscription state and whether the
 * patient number is unique, updates the local patients row with an SQL UPDATE and caches the
 * patient in GlobalState. Under a cloud plan it also sends the same fields to Firestore.
 * onFileDone, the listener of that Firestore save, queues upload and deletion of changed image
 * files and then returns to MedRecords.
 */
package com.melleza.patient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FileResultListener;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.PendingFileRepository;
import com.melleza.library.GlobalState;
import com.squareup.picasso.Picasso;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.ui.PlacePicker;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import app.patient.PatientRepository;
import backup.BackupStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPatient extends PatientFormActivity implements FileResultListener {

    /**
     * fromStoredData is true when the form was opened with stData instead of patientData; it
     * changes how blood type and images are read.
     */
    boolean hasLoaded, fromStoredData;
    private PlacePicker.IntentBuilder placePicker;
    Button saveButton;

    //Populate the UI with patient data from the intent
    private void loadPatientFromIntent() {
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // Data comes either as patientData or as stored stData
            String patientData = intentExtras.getString("patientData") == null ? intentExtras.getString("stData") : intentExtras.getString("patientData");
            if (intentExtras.getString("patientData") == null)
                fromStoredData = true;
            try {
                JSONObject patientObject = new JSONObject(patientData);
                // oldImgUrl is the image JSON that DisplayPatientInfo copied before editing;
                // onFileDone compares it with the new images.
                oldImageUrl = patientObject.getString("oldImgUrl");
                patientId = patientObject.getString("id");
                nameInput.setText(patientObject.getString("name"));
                birthDate = patientObject.getString("birthDate");
                //Translate formats for viewing
                AppUtils je = new AppUtils();
                String dateInFormat = je.formatDisplayDate(getBaseContext(), birthDate);
                birthDateInput.setText(dateInFormat);
                //Assess the blood type status
                if (!fromStoredData) {
                    if (!patientObject.getString("bloodType").equals("")) {
                        // The blood type text ends with a one-character Rh sign, for example
                        // "AB+", which is split into "AB" and "+". This must stay matched with how
                        // bloodType is built on save.
                        selectSpinnerValue(bloodTypeSpinner, patientObject.getString("bloodType").substring(0, patientObject.getString("bloodType").length() - 1));
                        selectSpinnerValue(rhSpinner, patientObject.getString("bloodType").substring(patientObject.getString("bloodType").length() - 1));
                    }
                } else {
                    // Stored snapshots keep spinner positions as numbers. For example, bloodType
                    // "2" and rh "1" select those positions directly, with no text lookup.
                    bloodTypeSpinner.setSelection(Integer.parseInt(patientObject.getString("bloodType")));
                    rhSpinner.setSelection(Integer.parseInt(patientObject.getString("rh")));
                }
                insuranceNoInput.setText(patientObject.getString("insNo"));
                ssnCardPath = patientObject.getString("ssnCardPath");
                addressInput.setText(patientObject.getString("address"));
                addressLatLng = patientObject.getString("addressLatLng");
                notesInput.setText(patientObject.getString("notes"));
                phoneInput.setText(patientObject.getString("phoneNo"));
                emailInput.setText(patientObject.getString("email"));
                numberInput.setText(patientObject.getString("number"));
                // Any gender text other than male or female leaves the radio group as the layout
                // set it.
                if (patientObject.getString("gender").equals("male")) {
                    genderGroup.check(ViewIds.genderMale);
                } else if (patientObject.getString("gender").equals("female")) {
                    genderGroup.check(ViewIds.genderFemale);
                }

                String imgUrl;
                //Get image data according to intent origin
                if (intentExtras.getString("patientData") == null)
                    imgUrl = intentExtras.getString("imgUrl");
                else
                    imgUrl = patientObject.getString("imgUrl");
                // For patientData, the first entry's "0" key is the photo. An empty array throws
                // at index 0; the exception is caught and no photo loads.
                if (fromStoredData == false) {
                    if (imgUrl != null) {
                        imageUrlArray = new JSONArray(imgUrl);
                        String imagePath = imageUrlArray.getJSONObject(0).getString("0");
                        loadPhoto(imagePath);
                    }
                } else {
                    if (imgUrl != null) {
                        // For stored data, this flag tells whether the current image is the photo;
                        // when it is false, the image is the ssn card.
                        curImgIsPhoto = Boolean.parseBoolean(patientObject.getString("curImgIsPhoto"));
                        imageUrlArray = new JSONArray(imgUrl);
                        // For example, with two entries and curImgIsPhoto false, ssnCardPath takes
                        // entry 1's "1" value, and the photo is then loaded from the remaining
                        // entry's "0" key.
                        if (imageUrlArray.length() > 1) {
                            MediaThumbnails mediaThumbnails = new MediaThumbnails();
                            if (curImgIsPhoto == false) {
                                //Update the ssn card entry
                                ssnCardPath = imageUrlArray.getJSONObject(1).getString("1");
                                //Remove the entry so as to only work with the photo
                                imageUrlArray = mediaThumbnails.removeEntry(imageUrlArray, 1);

                            } else {
                                imageUrlArray = mediaThumbnails.removeEntry(imageUrlArray, 0);

                            }
                            String imagePath = imageUrlArray.getJSONObject(0).getString("0");
                            loadPhoto(imagePath);
                        } else {
                            // A single entry is either the ssn card, in which case imageUrlArray
                            // still holds it, or the photo, depending on curImgIsPhoto.
                            if (curImgIsPhoto == false) {
                                ssnCardPath = imageUrlArray.getJSONObject(0).getString("0");
                            } else {
                                String imagePath = imageUrlArray.getJSONObject(0).getString("0");
                                loadPhoto(imagePath);
                            }
                        }

                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    private void pickAddress() {
        AppUtils je = new AppUtils();

        // The offline toast does not stop the place picker from being started.
        if (!je.isNetworkConnected(getBaseContext())) {
            Toast.makeText(this, getString(StringIds2.no_internet), Toast.LENGTH_LONG).show();
        }

        try {
            placePicker = new PlacePicker.IntentBuilder();
            Intent intent = placePicker.build(this);
            // Request code 1 tags the place picker's result.
            startActivityForResult(intent, 1);
        } catch (GooglePlayServicesRepairableException repairable) {
            GooglePlayServicesUtil.getErrorDialog(repairable.getConnectionStatusCode(), this, 0);

        } catch (GooglePlayServicesNotAvailableException exception) {
            Toast.makeText(this, getString(StringIds2.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    private void initViews() {
        // Starts empty so that onFileDone and savePatient have an array even when the intent
        // brings no images.
        imageUrlArray = new JSONArray();
        photoView = findViewById(ViewIds.patient_photo);
        insuranceNoInput = findViewById(ViewIds.insurance_no);
        ssnCardView = findViewById(ViewIds.ssn_card);
        nameInput = findViewById(ViewIds.patient_full_name);
        birthDateInput = findViewById(ViewIds.patient_birth_date);
        setBirthDateTouchListener();
        addressInput = findViewById(ViewIds.patient_address);
        addressIcon = findViewById(ViewIds.address_icon);
        numberInput = findViewById(ViewIds.patient_number);
        genderGroup = findViewById(ViewIds.patient_gender_editor);
        bloodTypeSpinner = findViewById(ViewIds.patient_blood_type);
        rhSpinner = findViewById(ViewIds.rh_type);
        phoneInput = findViewById(ViewIds.patient_phone);
        emailInput = findViewById(ViewIds.patient_email);
        notesInput = findViewById(ViewIds.patient_notes);
        saveButton = findViewById(ViewIds.form_save_button);
        // Loading comes before setupListeners, so the address setText during loading does not pass
        // through the watcher that clears addressLatLng.
        loadPatientFromIntent();
        setupSaveButton();
        setupListeners();
        //Add photo picker, click listener
        setPhotoClickListener();
        //Start a ssnCardPhoto scan intent on click
        setSsnCardClickListener();
    }

    private void setupListeners() {
        addressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAddress();
            }
        });
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits made while the address field has focus clear the coordinates. A typed
                // address is therefore saved without stale coordinates, while text set from code
                // keeps them.
                if (EditPatient.this.getCurrentFocus() == addressInput)
                    addressLatLng = "";
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void returnToRecords() {
        // No extras are passed. On the save paths, cacheSelectedPatient has already stored the
        // patient in GlobalState.
        Intent medRecords = new Intent(EditPatient.this, MedRecords.class);
        startActivity(medRecords);
        finish();
    }

    private void selectSpinnerValue(Spinner s, String item) {
        // An empty value leaves the spinner as it is.
        if (item.equals(""))
            return;
        SpinnerAdapter ap = s.getAdapter();
        // Assumes the spinner uses an ArrayAdapter. getPosition returns the index of the item
        // equal to the text, or -1 when no item matches.
        int sIndex = ((ArrayAdapter) ap).getPosition(item);
        s.setSelection(sIndex);
    }

    /**
     * Writes the same GlobalState slots as DisplayPatientInfo.loadVisitsForPatient, but with
     * one-element arrays: img goes to the photo paths and imgName to the photo names.
     */
    private void cacheSelectedPatient(String id, String name, String img, String imgName) {
        GlobalState appState = (GlobalState) getApplicationContext();
        String[] imgTags = new String[1];
        String[] photos = new String[1];
        imgTags[0] = imgName;
        photos[0] = img;
        appState.setClinicId(id);
        appState.setUserKey(name);
        appState.setPhotoNames(imgTags);
        appState.setPhotoPaths(photos);
    }

    private boolean checkSubscriptionLimit() {
        // The result is true only when no subscription is active and at least one of the four was
        // purchased. For example, all four inactive with unlimited_data_subscription purchased
        // blocks the save.
        boolean limitReached = false;
        DatabaseHelper backDB = new DatabaseHelper(getApplicationContext());
        BackupStore backStore = new BackupStore(backDB);
        // These two active flags are also stored in inherited fields as a side effect.
        hasLocalPersonSubscription = backStore.isActive("local_subscription_for_persons");
        hasUnlimitedSubscription = backStore.isActive("unlimited_data_subscription");
        boolean cloudForPersons = backStore.isActive("cloud_storage_for_persons");
        boolean cloudForDoctors = backStore.isActive("cloud_storage_for_doctors");

        boolean local_subscription_for_persons = backStore.isPurchased("local_subscription_for_persons");
        boolean unlimited_data_subscription = backStore.isPurchased("unlimited_data_subscription");
        boolean cloud_storage_for_persons = backStore.isPurchased("cloud_storage_for_persons");
        boolean cloud_storage_for_doctors = backStore.isPurchased("cloud_storage_for_doctors");


        if (!hasLocalPersonSubscription && !hasUnlimitedSubscription && !cloudForPersons && !cloudForDoctors) {
            if (!local_subscription_for_persons && !unlimited_data_subscription && !cloud_storage_for_persons && !cloud_storage_for_doctors) {
                PatientRepository patientRepository = new PatientRepository();
                // With nothing active or purchased, the free limit is checked, but exceeding it
                // only calls exceedsFreeLimit and still returns false.
                boolean overFreeLimit = backStore.getPatientCount() > PatientRepository.freeLimit();
                if (overFreeLimit)
                    patientRepository.exceedsFreeLimit(backDB);
            } else {
                limitReached = true;
            }
        }
        return limitReached;
    }

    private void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //The name is required
                if (EditPatient.this.nameInput.getText().toString().equals("")) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(StringIds2.name_required), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Reset on each click so that an unselected blood type saves as the empty
                    // string.
                    bloodType = "";
                    // Position 0 counts as no blood type chosen. Any other choice needs an Rh
                    // choice too, and the two texts are joined, the inverse of the split in
                    // loadPatientFromIntent.
                    if (bloodTypeSpinner.getSelectedItemPosition() > 0) {
                        if (rhSpinner.getSelectedItemPosition() == 0) {
                            Toast toast = Toast.makeText(getApplicationContext(), getString(StringIds2.rh_required), Toast.LENGTH_LONG);
                            toast.show();
                            return;
                        } else {
                            bloodType = bloodTypeSpinner.getSelectedItem().toString() + rhSpinner.getSelectedItem().toString();
                        }
                    }
                    savePatient();
                }
            }
        });
    }

    @Override
    public void onFileDone(String path, int fileOption) {
        //Queue the new files for upload and the old ones for deletion
        if (imageUrlArray.length() > 0) {
            // Compares the JSON text, so any change in content or order of the images counts as a
            // change. An empty new array skips all file work.
            if (!oldImageUrl.equals(imageUrlArray.toString())) {
                DatabaseHelper contactDB = new DatabaseHelper(getApplicationContext());
                PendingFileRepository fileRepo = new PendingFileRepository(contactDB);
                try {
                    // The new images are recorded and their upload enqueued before the old files
                    // are queued for deletion.
                    fileRepo.insertFileRecords(imageUrlArray, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, FileUploadManager.class);
                FileUploadManager.enqueueUpload(this, intent);
                try {
                    // An empty or unparsable oldImageUrl throws here and is ignored, so only the
                    // upload is queued.
                    JSONArray delPhotos = new JSONArray(oldImageUrl);
                    if (delPhotos.length() > 0) {
                        fileRepo.insertDeletionRecords(delPhotos);
                        Intent delFiles = new Intent(this, FileDeleteManager.class);
                        FileDeleteManager.enqueueDeletion(this, delFiles);
                    }
                } catch (JSONException e) {
                }
            }
        }
        // Runs whether or not any file work was queued.
        returnToRecords();
    }

    public void savePatient() {


        // A purchased but inactive subscription stops the save before anything is written.
        if (checkSubscriptionLimit()) {
            showSubscribeDialog(getString(StringIds2.limit_reached), this);
            return;
        }

        DatabaseHelper contactDB = new DatabaseHelper(getApplicationContext());

        //Ensure the patient number is not taken before proceeding
        boolean numberTaken = false;
        String personNumber = numberInput.getText().toString().trim();
        if (!personNumber.equals("")) {
            // Looks for another patient, with a different item_id, that already uses the same
            // number in f18. Quotes are doubled so that text like 12'3 stays inside the SQL
            // literal.
            String query = "select item_id from patients where item_id!='" + escapeSqlText(patientId) + "'  and f18='" + personNumber.replace("'", "''") + "' ";
            // Prefixing "" turns the query result into a String before the emptiness test.
            String existingPerson = "" + contactDB.queryFirstString(query);
            numberTaken = !existingPerson.equals("");
        }
        if (numberTaken) {
            Toast toast = Toast.makeText(this, StringIds2.number_exists, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        String personName = nameInput.getText().toString();
        String birthDtStr = birthDate;
        String insuranceNo = insuranceNoInput.getText().toString();
        String address = addressInput.getText().toString();
        String notes = notesInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String email = emailInput.getText().toString();

        int genderId = genderGroup.getCheckedRadioButtonId();
        String gender = "";
        if (genderId == ViewIds.genderMale)
            gender = "male";
        else if (genderId == ViewIds.genderFemale)
            gender = "female";


        //Set the current time for the saved patient so that data can be synced
        AppUtils je = new AppUtils();
        // This prefixed current date string goes only into the local f1 column; the Firestore copy
        // below gets today's date from AppUtils instead.
        String backupTime = "~and@" + je.getCurrentDateString();

        // Each text value has its single quotes doubled before concatenation. The column names f2
        // to f22 match the keys of the Firestore map built below.
        String query = "update patients set f1='" + backupTime + "', f2='" + personName.replace("'", "''") + "', "
                + "f5='" + address.replace("'", "''") + "', f6='" + escapeSqlText(imageUrlArray.toString()) + "', f11='" + notes.replace("'", "''") + "',"
                + "  f12='" + gender + "', f13='" + phone.replace("'", "''") + "', f14='" + email.replace("'", "''") + "', f15='" + escapeSqlText(addressLatLng) + "', "
                + "f18='" + numberInput.getText().toString().trim().replace("'", "''") + "', f19='" + escapeSqlText(birthDate) + "', \n"
                + " f20='" + escapeSqlText(bloodType) + "', f21='" + insuranceNo.replace("'", "''") + "', f22='" + escapeSqlText(ssnCardPath) + "' \n"
                + "where item_id='" + escapeSqlText(patientId) + "'; \n";
        System.out.println(query);

        contactDB.runStatement(query);

        //Cache the saved patient in the global state
        cacheSelectedPatient(patientId, personName, "", je.getCurrentDateString());
        //Without cloud sync, return right away
        if (!hasFirstPlan) {
            returnToRecords();
            return;
        }
        //Sync the changes
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("id", patientId);
        values.put("f1", AppUtils.getTodayDate());
        // The Firestore values hold the plain text, matching what is stored locally.
        values.put("f2", personName);
        values.put("f5", address);
        values.put("f6", imageUrlArray.toString());
        values.put("f11", notes);
        values.put("f12", gender);
        values.put("f13", phone);
        values.put("f14", email);
        values.put("f15", addressLatLng);
        values.put("f18", personNumber);
        values.put("f19", birthDtStr);
        // bloodType has its quotes doubled here, unlike the other Firestore values.
        values.put("f20", bloodType.replace("'", "''"));
        values.put("f21", insuranceNo);
        values.put("f22", ssnCardPath);

        FirestoreSyncer clinicSyncer = new FirestoreSyncer(contactDB);

        // Passes this activity as the listener, so the return to MedRecords happens in onFileDone
        // rather than here.
        clinicSyncer.saveDocument(values, "patients", this, 0);
    }

    private static String escapeSqlText(String value) {
        // String.valueOf turns a null into the text "null" before quoting; for example, 12'3
        // becomes 12''3.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Shows the same 80x80 center-cropped Picasso thumbnail, with placeholder, as the display
     * screen.
     */
    void loadPhoto(String imgPath) {
        Uri imgUri = FileUriHelper.getUri(this, new File(imgPath));
        Picasso.get().load(imgUri).placeholder(getResources().getDrawable(DrawableIds.spotter)).resize(80, 80).centerCrop().into(photoView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.patient_form);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // patientId starts empty and is replaced by the intent's id during loading. fromStoredData
        // is reset here because loading only ever sets it to true.
        patientId = "";
        activityName = "EditPatient";
        hasLoaded = false;
        fromStoredData = false;
        setTitle(StringIds2.edit_patient);
        // Must come after setContentView, since initViews looks up the form's views and then fills
        // them from the intent.
        initViews();
    }
}
