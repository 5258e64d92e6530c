/*
 * Builds a new patient record from a form, which loadIntentData can prefill from the stData JSON
 * and imgUrl extras. The save button checks that a name is given and that a chosen blood type has
 * an Rh value; savePatient then checks the plan flags and whether the patient number is taken.
 * Without hasFirstPlan the row is inserted locally at once. With both plan flags the same fields
 * go to FirestoreSyncer with this activity as listener, and onFileDone takes the returned id,
 * queues any images for upload and then inserts the row. After the insert the patient becomes
 * current in GlobalState and MedRecords replaces this screen.
 */
package com.melleza.patient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPatient extends PatientFormActivity implements FileResultListener {

    private PlacePicker.IntentBuilder placePicker;

    /**
     * savePatient takes these snapshots of the form values. savePatientToDatabase reads them
     * later, possibly only after onFileDone.
     */
    String savedBirthDate, savedInsuranceNo, savedAddress;
    String savedNotes, savedPhone, savedEmail, savedGender;
    Button saveButton;
    ImageView contactButton;
    /**
     * patientId2 is the item id for the insert, either computed in savePatientToDatabase or taken
     * from onFileDone. patientName is both the stored name and the user key given to GlobalState.
     */
    String patientId2, patientName;

    /**
     * Every key is read with getString, which throws JSONException when a key is missing. One
     * absent field therefore stops the prefill at that point, and initViews only prints the error.
     */
    private void loadIntentData() throws JSONException {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Reset here so that a launch without imgUrl leaves an empty array.
        imageUrlArray = new JSONArray();
        if (extras != null) {

            String stData = extras.getString("stData");
            if (stData != null) {
                JSONObject jTest = new JSONObject(stData);
                nameInput.setText(jTest.getString("name"));
                birthDate = jTest.getString("birthDate");
                    AppUtils appUtils = new AppUtils();
                // birthDate keeps the stored form while the input shows the formatted display
                // text.
                birthDateInput.setText(appUtils.formatDisplayDate(getBaseContext(), birthDate));
                numberInput.setText(jTest.getString("number"));
                addressInput.setText(jTest.getString("address"));
                addressLatLng = jTest.getString("addressLatLng");
                notesInput.setText(jTest.getString("notes"));
                emailInput.setText(jTest.getString("email"));
                phoneInput.setText(jTest.getString("phoneNo"));
                insuranceNoInput.setText(jTest.getString("insNo"));
                ssnCardPath= jTest.getString("ssnCardPath");
                // The value is parsed from text, so anything other than true, ignoring case, gives
                // false.
                curImgIsPhoto = Boolean.parseBoolean( jTest.getString("curImgIsPhoto") );
                // Blood type and Rh are stored as spinner positions written as integer text, not
                // as labels.
                bloodTypeSpinner.setSelection(Integer.parseInt(jTest
                        .getString("bloodType")));
                rhSpinner.setSelection(Integer.parseInt(jTest
                        .getString("rh")));

                // Any gender other than male or female leaves both buttons unchecked.
                if (jTest.getString("gender").equals("male")) {
                    genderGroup.check(ViewIds.genderMale);
                }
                else if (jTest.getString("gender").equals("female")) {
                    genderGroup.check(ViewIds.genderFemale);
                }
            }
            // imgUrl is a JSON array whose entries hold their path under their own index as text,
            // as read below: entry 0 under "0", entry 1 under "1".
            String imgUrl = extras.getString("imgUrl");
            if(imgUrl!=null){
                imageUrlArray = new JSONArray(imgUrl);
                // With two or more entries, curImgIsPhoto decides which one is the card. When
                // false, entry 1 becomes ssnCardPath and index 1 goes to removeEntry; when true,
                // index 0 goes instead. The first entry of the returned array is then shown. With
                // a single entry, it is either the card path or the shown photo.
                if(imageUrlArray.length() > 1) {
                    MediaThumbnails mediaThumbnails = new MediaThumbnails();
                    if (!curImgIsPhoto) {
                        ssnCardPath = imageUrlArray.getJSONObject(1).getString("1");
                        imageUrlArray = mediaThumbnails.removeEntry(imageUrlArray, 1);
                    } else {
                        imageUrlArray = mediaThumbnails.removeEntry(imageUrlArray, 0);
                    }
                    showImage(imageUrlArray.getJSONObject(0).getString("0"));
                }
                else if(!curImgIsPhoto){ssnCardPath= imageUrlArray.getJSONObject(0).getString("0");}
                else { showImage(imageUrlArray.getJSONObject(0).getString("0"));}
            }
        }
    }

    private void pickAddress() {
        // The warning does not stop the place picker; it is started regardless.
        if (!new AppUtils().isNetworkConnected(getBaseContext())) {
            Toast.makeText(this,getString( StringIds.ttt_303),Toast.LENGTH_LONG).show();
        }
        try {
            placePicker = new PlacePicker.IntentBuilder();
            // Request code 1 marks the place picker result.
            startActivityForResult(placePicker.build(this), 1);
        }
        catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        }
        catch (GooglePlayServicesNotAvailableException e) {
            Toast.makeText(this, getString(StringIds.ttt_525),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Views are looked up before loadIntentData because the prefill writes into them. The
     * listeners are attached after the prefill.
     */
    private void initViews() {
        imageUrlArray = new JSONArray();
        photoView = (ImageView) findViewById(ViewIds.patient_photo_view);
        insuranceNoInput = (EditText) findViewById(ViewIds.patient_insurance_no_input);
        ssnCardView = (ImageView) findViewById(ViewIds.ssn_card_view);
        nameInput = (EditText) findViewById(ViewIds.patient_name_input);
        birthDateInput = (EditText) findViewById(ViewIds.patient_birthdate_input);
        setBirthDateTouchListener();
        addressInput = (EditText) findViewById(ViewIds.patient_address_input);
        notesInput = (EditText) findViewById(ViewIds.patient_notes_input);
        // The currency chooser and its label are found only to be hidden on this screen.
        unusedRadioGroup = (RadioGroup) findViewById(ViewIds.patient_currency_chooser);
        unusedRadioGroup.setVisibility(View.GONE);
        ((TextView) findViewById(ViewIds.patient_currency_label)).setVisibility(View.GONE);
        genderGroup = (RadioGroup) findViewById(ViewIds.patient_gender_chooser);
        bloodTypeSpinner = (Spinner) findViewById(ViewIds.bloodTypeSpinner);
        rhSpinner = (Spinner) findViewById(ViewIds.rhSpinner);
        numberInput = (EditText) findViewById(ViewIds.patient_number_input);
        phoneInput = (EditText) findViewById(ViewIds.patient_phone_input);
        emailInput = (EditText) findViewById(ViewIds.patient_email_input);
        contactButton = (ImageView) findViewById(ViewIds.add_contact_icon);
        addressIcon = (ImageView) findViewById(ViewIds.address_icon);
        saveButton = (Button) findViewById(ViewIds.patient_save_button);
        try { loadIntentData();} catch (JSONException e) {e.printStackTrace();}
        setupSaveButton();
        setListeners();
        setPhotoClickListener();
        setSsnCardClickListener();
        hideSwedishFields();
        // Runs after loadIntentData, so a computed number replaces any number taken from stData.
        generateNewPatientNumber();
    }
    private void generateNewPatientNumber(){
        DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
        // Takes the largest f18 read as an integer, or 100 when there is none, plus one. An empty
        // table gives 101, and a highest number of 7 gives 8.
        String newNumber = dbHelper.queryFirstString("select ifnull( max(cast(f18 as int)), 100)+1 new_no from patients");
        // The field is filled only when the result differs from 101, so with no numbered patients
        // it stays as it was.
        if(!newNumber.equals("101")) {
            numberInput.setText(dbHelper.queryFirstString("select ifnull( max(cast(f18 as int)), 100)+1 new_no from patients"));
        }
    }
    private void setListeners() {
        contactButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pickContact();
            }
        });
        addressIcon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickAddress();
            }
        });
        addressInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Coordinates from the place picker or stData are dropped only when the text
                // changes while the address field has focus, as when the user types. Changes made
                // while another view has focus keep them.
                if(getCurrentFocus()==addressInput){addressLatLng="";}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }
    private void savePatientToDatabase() {
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        AppUtils appUtils = new AppUtils();
        // F1 stores the current date behind the fixed ~and@ prefix.
        String modDate = "~and@" + appUtils.getCurrentDateString();
        // Without hasSecondPlan a new id is computed: the largest item_id with its dots removed,
        // read as an integer, plus one, with a dot appended. For example, 105. gives 106., and an
        // empty table gives 101.. Otherwise patientId2 keeps the id set earlier, such as the one
        // onFileDone stores.
        if (!hasSecondPlan) {
            patientId2 = dbHelper.queryFirstString("select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID from patients") + ".";
        }
        // Columns line up with the map in savePatient: item type 6., F10 3., f6 the image list as
        // JSON text, f15 the coordinates, f18 the trimmed patient number and f22 the card path.
        // Every text value has its single quotes doubled so it fits inside the quoted SQL
        // literals.
        dbHelper.queryFirstString("INSERT INTO patients(item_id, " + "item_type, F1, F2, " +
                "f5, " + "f6, " + "F10, f11, f12, f13, f14, f15, f18, f19, f20, f21, f22) " +
                "  VALUES('" + sqlText(patientId2) + "','6.','" + sqlText(modDate) + "','"
                + patientName.replace("'", "''") + "',  '" + savedAddress.replace("'", "''") + "' , '"
                + sqlText(imageUrlArray.toString()) + "' ,   '3.', '" + savedNotes.replace("'", "''") + "',      '"
                + sqlText(savedGender) + "' , '" + savedPhone.replace("'", "''") + "' , '" + savedEmail.replace("'", "''") + "',  '"
                + sqlText(addressLatLng) + "', '" + numberInput.getText().toString().trim().replace("'", "''") + "' ,'" + sqlText(savedBirthDate) + "',   '" + sqlText(bloodType) + "', '"
                + savedInsuranceNo.replace("'", "''") + "', '" + sqlText(ssnCardPath) + "'  ); \n");
        // The new row becomes the current patient before MedRecords opens.
        setCurrentPatient(patientId2, patientName);
        openMedRecords();
    }
    private static String sqlText(String value) {
        // String.valueOf turns null into the text null, and each single quote is doubled, so it's
        // becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }
    private void openMedRecords() {
        startActivity( new Intent(this, MedRecords.class) );
        // finish takes this form off the back stack, so going back from MedRecords does not return
        // to it.
        finish();
    }
    private void setCurrentPatient(String newPatientId, String curUserKey) {
        // The application object is cast to GlobalState. The id goes to setClinicId and the name
        // to setUserKey, and both photo lists are reset to empty arrays.
        GlobalState globalState = (GlobalState)getApplicationContext();
        globalState.setClinicId(newPatientId);
        globalState.setUserKey(curUserKey);
        String[] photoNames = new String[0];
        String[] photoPaths = new String[0];
        globalState.setPhotoNames(photoNames);
        globalState.setPhotoPaths(photoPaths);
    }

    private void uploadUnitInfo() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        BackupStore backupStore = new BackupStore(dbHelper);
        int patientCount = backupStore.getPatientCount();
        String unitID = backupStore.getUnitId();
        // With no unit id nothing is sent. Otherwise the unit document gets today's date and the
        // local patient count, with no listener.
        if(unitID.isEmpty()){ return; }

        Map<String, Object> data = new HashMap<>();
        data.put("id", unitID);
        data.put("f1", AppUtils.getTodayDate());
        data.put("f6", patientCount);

        FirestoreSyncer firestoreHandler = new FirestoreSyncer(dbHelper);
        firestoreHandler.replaceDocument(data, "unit", null, 1);
    }
    /**
     * Runs on each tap. Saving goes ahead only with a non-empty name, and bloodType ends up either
     * empty or the text of both spinner selections joined.
     */
    private void setupSaveButton() {
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nameInput.getText().toString().equals("")) {

                    Toast.makeText(AddPatient.this.getApplicationContext(),
                            getString(StringIds.ttt_483), Toast.LENGTH_SHORT).show();
                } else {
                    bloodType = "";
                    // Position 0 of the blood type spinner means no blood type, which leaves
                    // bloodType empty. Any other choice needs an Rh choice past position 0;
                    // otherwise a message is shown and nothing is saved.
                    if (bloodTypeSpinner.getSelectedItemPosition() > 0) {
                        if (rhSpinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(
                                    AddPatient.this.getApplicationContext(),
                                    getString(StringIds.ttt_328),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }else {
                            bloodType = bloodTypeSpinner.getSelectedItem()
                                    .toString()
                                    + rhSpinner.getSelectedItem().toString();
                        }
                    }
                    savePatient();
                }
            }
        });
    }

    @Override
    public void onFileDone(String id, int result) {
            patientId2 = id;
            // Images are recorded as pending files and an upload is enqueued only when there are
            // images, and this happens before the local insert.
            if (imageUrlArray.length() > 0) {
                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
                PendingFileRepository fileRepository = new PendingFileRepository(dbHelper);
                try {
                    fileRepository.insertFileRecords(imageUrlArray, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, FileUploadManager.class);
                FileUploadManager.enqueueUpload(this, intent);
            }
            savePatientToDatabase();
    }

    public void savePatient() {

        // With hasFirstPlan but not hasSecondPlan, the subscribe dialog is shown and nothing is
        // saved.
        if(hasFirstPlan && !hasSecondPlan) {
            showSubscribeDialog(getString(StringIds.ttt_1733), this);
            return ; }
        String newPatientNumber = numberInput.getText().toString();
        DatabaseHelper dbHelper;
        dbHelper = new DatabaseHelper(getApplicationContext());

        // An empty number skips the check. Otherwise any row whose f18 equals the typed number
        // blocks the save with a message.
        if (!newPatientNumber.equals("")) {
            String result = "" + dbHelper.queryFirstString("select item_id from patients" +
                    " where f18='" + newPatientNumber.replace("'", "''") + "' ");
            if (!result.equals("")) {
                Toast.makeText(this, StringIds.ttt_10,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Form values are copied into fields here, because with both plans the insert runs later,
        // from onFileDone.
        patientName = nameInput.getText().toString();
        savedBirthDate = birthDate;
        savedInsuranceNo = insuranceNoInput.getText().toString();
        savedAddress = addressInput.getText().toString();
        savedNotes = notesInput.getText().toString();
        savedPhone = phoneInput.getText().toString();
        savedEmail = emailInput.getText().toString();
        savedGender = "";
        // Any checked button other than the two gender ids, or none at all, leaves savedGender
        // empty.
        int selectedGenderId = genderGroup.getCheckedRadioButtonId();
        if (selectedGenderId == ViewIds.genderMale) {
            savedGender = "male";
        } else if (selectedGenderId == ViewIds.genderFemale) {
            savedGender = "female";
        }
        // Without hasFirstPlan the row is inserted at once. Otherwise the data goes to Firestore
        // first and the local insert waits for onFileDone.
        if (!hasFirstPlan) {
            savePatientToDatabase();
        }
        else{
            // Uses the same field keys as the local insert, but f1 holds today's date without a
            // prefix and f18 holds the number as typed, untrimmed.
            Map<String, Object> data = new HashMap<>();
            data.put("item_type", "6.");
            data.put("f1", AppUtils.getTodayDate());
            data.put("f2", patientName);
            data.put("f5", savedAddress);
            data.put("f6", imageUrlArray.toString());
            data.put("f10", "3.");
            data.put("f11", savedNotes);
            data.put("f12", savedGender);
            data.put("f13", savedPhone);
            data.put("f14", savedEmail);
            data.put("f15", addressLatLng);
            data.put("f18", newPatientNumber);
            data.put("f19", savedBirthDate);
            data.put("f20", bloodType.replace("\'", "\'\'"));
            data.put("f21", savedInsuranceNo);
            data.put("f22", ssnCardPath);

            FirestoreSyncer firestoreHandler = new FirestoreSyncer(dbHelper);
            firestoreHandler.saveDocument(data, "patients", this, 0);
            // Unit info is sent right after the patient document is handed over, without waiting
            // for onFileDone.
            uploadUnitInfo();
        }
    }

    /**
     * Loads the file through the Uri from FileUriHelper, resized and center-cropped to 80 by 80
     * into photoView, with the gallery drawable shown until it loads.
     */
    void showImage( String fileName ){
        File imgFile = new File(fileName);
        Uri imgUri = FileUriHelper.getUri(this, imgFile);
        Picasso.get().load(imgUri)
                .placeholder(getResources().getDrawable(DrawableIds.gallery))
                .resize(80, 80)
                .centerCrop()
                .into(photoView);
    }

    public void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
        contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

        // Set the intent to open the contact picker
        if (contactPickerIntent.resolveActivity(getPackageManager()) != null) {
            System.out.println("Contacts data = = = = = = = = = = = =>" + 0);
            // Start the matching activity
            try {
                // Permissions are asked one at a time: storage with code 4, then contacts with
                // code 5. The picker, with request code 3, starts only once both are held, so
                // after a grant the user taps again.
                if (!FileUriHelper.hasStoragePermission(this)) {
                    FileUriHelper.requestStoragePermission(this, 4);
                } else if (!FileUriHelper.hasContactsPermission(this)  ) {
                    FileUriHelper.requestContactsPermission(this, 5);
                } else {
                    AppUtils.setupFolderStructure(this);
                    startActivityForResult(contactPickerIntent,3);
                }
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(StringIds.ttt_550), Toast.LENGTH_LONG).show();
            }         }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_add_patient);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // patientId2 starts empty, and activityName is set before initViews loads the form.
        patientId2 = "";activityName = "AddPatient";
        setTitle(StringIds.t_30_1);

        initViews();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 4 and 5 match the requests made in pickContact. Each only shows a message, and the
        // picker is not restarted here.
        if(requestCode == 4){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, StringIds.ttt_583,Toast.LENGTH_LONG).show();
            } else {
                // Permission denied
                Toast.makeText(this, getString(StringIds.ttt_26), Toast.LENGTH_LONG).show();
            }
        }  if(requestCode == 5){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(this, getString(StringIds.ttt_11), Toast.LENGTH_LONG).show();
            } else {
                // Permission denied
                Toast.makeText(this, getString(StringIds.ttt_840), Toast.LENGTH_LONG).show();
            }
        }
    }
}
