/*
 * Shows one patient's record, read from the JSON in the "patientData" intent extra, and lets the
 * user edit it, open medical records, view the ssn card image, navigate to the address or delete
 * the patient. onCreate binds the views, fills them from that JSON, wires the buttons, then calls
 * syncPatient. The first syncPatient call only caches the patient's visits in the application-wide
 * GlobalState. The firstLoad flag makes each later call, which comes from the delete dialog, take
 * the deletion path instead. Deletion always removes the local row; under a cloud plan it also
 * marks the Firestore document deleted, refreshes the unit's patient count and queues the
 * patient's image files for removal.
 */
package com.melleza.patient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.ActivityVisit;
import com.melleza.MainActivitySp;
import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.firestore.PendingFileRepository;
import com.melleza.imageDisplay.FullScreenViewActivity;
import com.melleza.library.GlobalState;
import com.squareup.picasso.Picasso;

import app.data.AgeCalculator;
import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.patient.PatientRepository;
import backup.BackupStore;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPatientInfo  extends BaseActivity implements JsonCallback {
    TextView nameView, ageView, birthLabelView, genderView, phoneView, emailView, numberView;
    TextView addressView, insNoView, notesView, bloodTypeView;
    Button editButton, deleteButton, visitButton, medRecordsButton;
    ImageView photoView, mapView, ssnCardView;
    String patientId, patientName;
    /**
     * True only until the first syncPatient call; after that, syncPatient treats every call as a
     * confirmed delete.
     */
    Boolean firstLoad;
    /**
     * Parsed from the patient's imgUrl JSON; it stays null when imgUrl is empty, and deletePatient
     * then writes no file deletion records.
     */
    JSONArray imageArray;
    /**
     * The full patient JSON from the intent. It gains an oldImgUrl copy in loadPatientData and a
     * from marker before being handed to EditPatient.
     */
    JSONObject patientObject;
    Bundle intentExtras;
    /**
     * Both default to the empty string so that bindViews can hide the map and ssn card icons when
     * loadPatientData does not set them.
     */
    String addressLatLng = "";
    String ssnCardPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.patient_data_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be set before syncPatient below, which reads it to choose the visit-caching path
        // instead of deletion.
        firstLoad = true;
        // bindViews runs loadPatientData, which sets patientId and patientName; syncPatient needs
        // both, so this order matters.
        bindViews();
        syncPatient();
    }

    private void showFullScreenImage() {
        // Create a JSON array with the image path
        String jsonArray = "[{\"mediaType\":\"img\", \"0\": \"" + ssnCardPath + "\"}]";
        Intent intent = new Intent(this, FullScreenViewActivity.class);
        // Pass the index and the image path
        intent.putExtra("position", "0");
        intent.putExtra("imgsUrl", jsonArray);
        startActivity(intent);
    }

    private void openMaps() {
        AppUtils je = new AppUtils();

        // The offline toast is informational only; the navigation intent below is still built and
        // tried.
        if (!je.isNetworkConnected(getBaseContext())) {
            Toast.makeText(this, getString(StringIds2.no_internet), Toast.LENGTH_LONG).show();
        }

        try {
            // For example, an addressLatLng of "1.5,2.5" yields the URI
            // google.navigation:q=1.5,2.5.
            String addressUri = "google.navigation:q=" + addressLatLng;

            System.out.println("UriString:" + addressUri);
            Uri mapUri = Uri.parse(addressUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            // The intent starts only when the Google Maps package can handle it; otherwise the tap
            // has no visible effect.
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        } catch (Exception ex) {
            Toast.makeText(this, getString(StringIds2.service_unavailable), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shared exit for both deletion paths in syncPatient: it confirms the deletion, opens
     * MainActivitySp and finishes this screen, so back navigation does not return to the deleted
     * patient.
     */
    private void returnToMain() {
        Toast toast = Toast.makeText(getApplicationContext(), getString(StringIds2.patient_deleted), Toast.LENGTH_SHORT);
        toast.show();
        Intent myintent = new Intent(this, MainActivitySp.class);
        startActivity(myintent);
        finish();
    }

    /**
     * Cloud-plan deletion: it records the image files for deletion, starts FileDeleteManager, then
     * deletes the local patient row and leaves the screen.
     */
    private void deletePatient() {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        PatientRepository repo = new PatientRepository();
        if (imageArray != null && imageArray.length() > 0) {
            PendingFileRepository fileRepo = new PendingFileRepository(db);
            try {
                // The deletion records are written before the FileDeleteManager work is enqueued
                // below. A JSON error here is only logged, and the patient is still deleted.
                fileRepo.insertDeletionRecords(imageArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Enqueued even when no image records were added above.
        Intent intent = new Intent(this, FileDeleteManager.class);
        FileDeleteManager.enqueueDeletion(this, intent);
        repo.deletePatient(patientId, db);
        returnToMain();
    }

    private void bindViews() {
        photoView = (ImageView) findViewById(ViewIds.imageView);
        nameView = (TextView) findViewById(ViewIds.patient_full_name);
        birthLabelView = (TextView) findViewById(ViewIds.birth_date_label);
        ageView = (TextView) findViewById(ViewIds.patient_birth_date);
        insNoView = (TextView) findViewById(ViewIds.insurance_no);
        ssnCardView = (ImageView) findViewById(ViewIds.ssn_card);
        bloodTypeView = (TextView) findViewById(ViewIds.patient_blood_type_view);
        addressView = (TextView) findViewById(ViewIds.patient_address);
        notesView = (TextView) findViewById(ViewIds.patient_notes);
        genderView = (TextView) findViewById(ViewIds.patient_gender_view);
        numberView = (TextView) findViewById(ViewIds.patient_number);
        phoneView = (TextView) findViewById(ViewIds.patient_phone);
        emailView = (TextView) findViewById(ViewIds.patient_email);
        deleteButton = (Button) findViewById(ViewIds.deleteBtn);
        editButton = (Button) findViewById(ViewIds.editBtn);
        visitButton = (Button) findViewById(ViewIds.visitBtn);
        // The visit button starts hidden, and nothing in this class shows it again.
        visitButton.setVisibility(View.GONE);
        medRecordsButton = (Button) findViewById(ViewIds.medRecordsBtn);
        mapView = (ImageView) findViewById(ViewIds.map_view);
        // Must run before the two visibility checks below, because it fills ssnCardPath and
        // addressLatLng from the intent JSON.
        loadPatientData();

        //Hide the ssnCardView icon if no ssn card data exists
        if (ssnCardPath.equals(""))
            ssnCardView.setVisibility(View.GONE);

        //Hide the map icon if the address does not exists or has not been set
        if (addressLatLng.equals(""))
            mapView.setVisibility(View.GONE);
        setListeners();
        // Runs last so the locale rules can hide views, including the map icon, whatever the data
        // checks above decided.
        hideLocaleFields();
    }

    //Hide some fields for the Swedish locale
    public void hideLocaleFields() {
        // Matches locale strings such as "sv_SE"; a bare "sv" with no country has no underscore
        // and keeps every field visible.
        if (Locale.getDefault().toString().startsWith("sv_")) {
            TextView numberTitleView = findViewById(ViewIds.patient_number_title);
            numberTitleView.setVisibility(View.GONE);
            numberView.setVisibility(View.GONE);
            findViewById(ViewIds.insurance_no_title).setVisibility(View.GONE);
            findViewById(ViewIds.ssn_card_title).setVisibility(View.GONE);
            addressView.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
            findViewById(ViewIds.patient_phone_title).setVisibility(View.GONE);
            phoneView.setVisibility(View.GONE);
            findViewById(ViewIds.patient_email_title).setVisibility(View.GONE);
            emailView.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tags the JSON with from=closedData before passing it on. EditPatient also
                    // reads the oldImgUrl key that loadPatientData added.
                    patientObject.put("from", "closedData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent updateIntent = new Intent(DisplayPatientInfo.this, EditPatient.class);
                updateIntent.putExtra("patientData", patientObject.toString());
                startActivity(updateIntent);
                // This screen closes here; EditPatient moves on to MedRecords after saving, so
                // this stale view is not shown again.
                finish();
            }
        });
        visitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent patientVisit = new Intent(DisplayPatientInfo.this, ActivityVisit.class);
                try {
                    // Passes the patient id under the key patientID. A missing id is only logged,
                    // and the activity still starts without it.
                    patientVisit.putExtra("patientID", patientObject.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(patientVisit);
            }
        });
        medRecordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent medRecords = new Intent(DisplayPatientInfo.this, MedRecords.class);
                try {
                    medRecords.putExtra("patientID", patientObject.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(medRecords);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion always goes through the confirmation dialog first.
                showDeleteDialog();
            }
        });
        //Show the ssn card image full screen
        ssnCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullScreenImage();
            }
        });
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMaps();
            }
        });
    }

    /**
     * Called from the dialog's yes button. Because onCreate already cleared firstLoad, syncPatient
     * takes the deletion path.
     */
    public void onDeleteConfirmed() {
        syncPatient();
    }

    void showDeleteDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(StringIds2.delete_patient_title);
        dialog.setMessage(StringIds2.delete_patient_message);
        dialog.setIcon(DrawableIds.alert_icon);
        dialog.setPositiveButton(getResources().getString(StringIds2.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDeleteConfirmed();
            }
        });
        // The no button only closes the dialog; nothing is deleted.
        dialog.setNegativeButton(StringIds2.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public void syncPatient() {
        // The first call, from onCreate, only caches visit data. Every later call deletes the
        // patient according to the plan flags inherited from BaseActivity.
        if (firstLoad) {
            loadVisitsForPatient(getApplicationContext(), patientId, patientName);
            firstLoad = false;
        } else {
            // With the first plan but not the second, deletion is blocked and a subscription
            // prompt is shown instead; the patient is left untouched.
            if (hasFirstPlan && !hasSecondPlan) {
                showSubscribeDialog(getString(StringIds2.limit_reached), this);
                return;
            }
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            PatientRepository repo = new PatientRepository();
            // Without the first plan, the patient is removed only locally, with no Firestore
            // update or file cleanup.
            if (!hasFirstPlan) {
                repo.deletePatient(patientId, db);
                returnToMain();
            } else {
                FirestoreSyncer syncer = new FirestoreSyncer(db);
                // Cloud path order: first mark the Firestore document deleted, then refresh the
                // unit's patient count, then queue the files and delete the local row in
                // deletePatient.
                syncer.markDeleted(patientId, "patients", null, 0);
                syncUnitInfo();
                deletePatient();
            }
        }
    }

    private void syncUnitInfo() {
        DatabaseHelper contactDB = new DatabaseHelper(this);
        BackupStore backstore = new BackupStore(contactDB);

        // The count is read here, before deletePatient removes the local row.
        int totalPatients = backstore.getPatientCount();
        String unitId = backstore.getUnitId();
        // Without a stored unit id there is no unit document to update, so the sync is skipped.
        if(unitId.isEmpty())
            return;

        Map<String, Object> values = new HashMap<>();
        values.put("id", unitId);
        values.put("f1", AppUtils.getTodayDate());
        // The unit document gets today's date in f1 and the patient count in f6.
        values.put("f6", totalPatients);


        FirestoreSyncer patientSyncer = new FirestoreSyncer(contactDB);
        patientSyncer.saveDocument(values, "unit", null, 1);
    }

    /**
     * Static, so it can run without this activity. The passed Context must be the application
     * object, because it is cast to GlobalState.
     */
    public static void loadVisitsForPatient(Context activity, String patientId, String patientName) {
        DatabaseHelper contactDB = new DatabaseHelper(activity);
        PatientRepository repo = new PatientRepository();
        JSONArray array = repo.getVisits(patientId, contactDB);

        String[] visitDates, visitIds;
        try {
            visitDates = new String[array.length()];
            visitIds = new String[array.length()];
            // Fills two parallel arrays indexed alike: visitDates[i] and visitIds[i] come from the
            // same visit object, so the third visit lands at index 2 in both.
            for (int i = 0; i < array.length(); i++) {
                JSONObject curObj = array.getJSONObject(i);
                visitDates[i] = curObj.getString("visitDate");
                visitIds[i] = curObj.getString("visitID");
            }
            //Manage the patientID
            GlobalState appState = (GlobalState) activity;
            // GlobalState is updated only after every visit has parsed, so a JSON error on any
            // visit leaves the earlier cached values in place. Dates fill the photo-name slot and
            // ids the photo-path slot, the same slots that EditPatient.cacheSelectedPatient
            // writes.
            appState.setPhotoNames(visitDates);
            appState.setPhotoPaths(visitIds);
            appState.setClinicId(patientId);
            System.out.println("PatientID===========>" + patientId);
            appState.setUserKey(patientName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPatientData() {
        // With no extras, nothing is loaded and patientId stays null.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            String patientData = intentExtras.getString("patientData");
            try {
                patientObject = new JSONObject(patientData);
                nameView.setText(patientObject.getString("name"));
                String age = "";
                //Assess age versus birthDate
                if (patientObject.getString("birthDate").equals("")) {
                    String ageUnit = patientObject.getString("ageUnit");
                    // getIdentifier returns 0 when no string resource has that name. getString(0)
                    // then throws NotFoundException, which is swallowed, so the raw unit text is
                    // shown. For example, age "5" with an unmatched unit "months" displays "5
                    // months".
                    int uId = getResources().getIdentifier(patientObject.getString("ageUnit"), "string", getPackageName());
                    try //check the identifier
                    {
                        ageUnit = getString(uId);
                    } catch (Resources.NotFoundException e) {
                    }
                    ageView.setText(patientObject.getString("age") + " " + ageUnit);
                } else {
                    birthLabelView.setText(getString(StringIds2.birth_date));
                    AppUtils je = new AppUtils();
                    age = AgeCalculator.ageText(patientObject.getString("birthDate"), this);
                    // Shows the formatted birth date followed by the computed age in parentheses.
                    ageView.setText(je.formatDisplayDate(this, patientObject.getString("birthDate")) + " (" + age + ")");
                }
                addressView.setText(patientObject.getString("address"));
                addressLatLng = patientObject.getString("addressLatLng");
                notesView.setText(patientObject.getString("notes"));
                // Uses the same resource lookup as the age unit, but on failure the gender view
                // keeps its layout text instead of showing the raw value.
                int uId = getResources().getIdentifier(patientObject.getString("gender"), "string", getPackageName());
                try //check the identifier
                {
                    genderView.setText(getString(uId));
                } catch (Resources.NotFoundException e) {
                }
                bloodTypeView.setText(patientObject.getString("bloodType"));
                insNoView.setText(patientObject.getString("insNo"));
                ssnCardPath = patientObject.getString("ssnCardPath");
                phoneView.setText(patientObject.getString("phoneNo"));
                numberView.setText(patientObject.getString("number"));
                emailView.setText(patientObject.getString("email"));
                // patientId and patientName are read this late, so a JSON error on any earlier key
                // leaves them null for syncPatient and the listeners.
                patientId = patientObject.getString("id");
                patientName = patientObject.getString("name");
                String imgUrl = patientObject.getString("imgUrl");
                // Keeps a copy of the image JSON under oldImgUrl. EditPatient compares it with the
                // edited images to decide what to upload and what to delete.
                patientObject.put("oldImgUrl", imgUrl);
                // These two early returns leave photoView on its layout default; all text fields
                // are already set by this point.
                if (imgUrl.equals(""))
                    return;
                imageArray = new JSONArray(imgUrl);
                if (imageArray.length() == 0)
                    return;
                // The first entry's "0" key holds the photo path. It is shown as an 80x80
                // center-cropped thumbnail, with a placeholder while Picasso loads it.
                String imagePath = imageArray.getJSONObject(0).getString("0");
                Uri imageUri = FileUriHelper.getUri(this, new File(imagePath));
                Picasso.get().load(imageUri).placeholder(getResources().getDrawable(DrawableIds.spotter)).resize(80, 80).centerCrop().into(photoView);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * The JsonCallback hook has no work here; this activity does not act on loaded JSON results.
     */
    @Override
    public void onJsonLoaded(JSONArray result, int typeVariant) {

    }
}
