/*
 * Shows a patient's medical-records menu: each row opens a record screen for the current patient,
 * each small info button opens a help page in the browser, and one row exports the patient's data
 * to a spreadsheet the user places. On the second plan, onCreate starts an upload job and three
 * cloud pulls, and row taps wait behind a progress dialog until onJsonLoaded has counted three
 * callbacks, which also starts downloads of missing images. Export takes three hops: the row's
 * click checks plan and permission, launchCreateDocument opens the system picker, and
 * onActivityResult writes into the chosen stream.
 */
package com.melleza.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melleza.ActivityDrug;
import com.melleza.ActivityExam;
import com.melleza.ActivityInv;
import com.melleza.ActivityPathology;
import com.melleza.ActivityRad;
import com.melleza.ActivityVisit;
import com.melleza.activities.DiscountCard;
import com.melleza.activities.UserGuidePanel;
import com.melleza.allergy.ActivityAllergies;
import com.melleza.appointment.ActivityAppoint;
import com.melleza.bloodGlucose.ActivityBGlucose;
import com.melleza.bloodPressure.ActivityBpressure;
import com.melleza.familyHistory.ActivityFamilyHistory;
import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.firestore.StorageFileTransfer;
import com.melleza.notes.ActivityNote;
import com.melleza.patientHistory.PatientHistory;
import com.melleza.spo2.ActivitySpo2;
import com.melleza.surgeries.ActivitySurgery;
import com.melleza.vaccines.ActivityVaccines;

import appointment.ui.AppointLogger;
import clinic.ClinicDao;
import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.ExcelExporter;
import app.data.FileUriHelper;
import app.doctor.PersonRepository;
import app.exam.VisitDao;
import history.HistoryDao;
import app.patient.PatientRepository;
import app.patient.RatingPrompt;
import landerel.PlaceStore;
import app.places.PlaceDao;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import res.MenuIds;
import app.data2.StringIds;
import app.data2.ViewIds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsonCallback to count finished cloud pulls and DownloadCallback for image downloads,
 * whose two download callbacks do nothing here.
 */
public class MedRecords extends BaseActivity implements JsonCallback, DownloadCallback {

    LinearLayout patientHistoryLayout, vaccinesLayout, familyHistoryLayout, allergyLayout, bloodPressureLayout;
    LinearLayout spo2Layout, bloodGlucoseLayout, exportLayout, visitLayout, examLayout, drugLayout, inventoryLayout;
    LinearLayout radiologyLayout, surgeryLayout, notesLayout, pathologyLayout, appointmentLayout, discountCardLayout;
    ImageButton patientHistoryButton, vaccinesButton, familyHistoryButton, allergyButton, bloodPressureButton;
    ImageButton oxygenSaturationButton, bloodGlucoseButton, toExcelButton, medVisitButton, examinationButton;
    ImageButton prescriptionButton, labTestsButton, radiologyButton, pathologyButton, surgeryButton;
    ImageButton appointmentsButton, notesButton;
    ProgressDialog progressDialog;
    /**
     * Number of onJsonLoaded callbacks received. onCreate starts three pulls, so on the second
     * plan rows open only once this reaches 3; it is never reset in this class.
     */
    int readyCount=0;
    /**
     * True when a trial start date is stored and the trial has not expired; one of the flags that
     * lets the export past the subscribe prompt.
     */
    boolean trialAccess;
    /**
     * Rows whose highlight isReadyToNavigate clears. onCreate fills it with 17 layouts, every row
     * except discountCardLayout.
     */
    View[] navigationViews;
    /**
     * Local image paths with no file on disk, gathered by collectMissingImages and handed to the
     * downloader. Entries are only added, so a second run of downloadPendingImages can queue the
     * same path again.
     */
    ArrayList missingImages = new ArrayList();
    /**
     * Page name set by each info button just before openReportPage appends it to the help site
     * address.
     */
    String reportPage;

    /**
     * Gate for every row tap: returns false while second-plan pulls are still running, otherwise
     * clears earlier highlights and returns true.
     */
    private boolean isReadyToNavigate() {
        if (hasSecondPlan) {
            // wait until the three cloud pulls have finished
            if (readyCount < 3) {
                showProgress();
                return false;
            } else {
                // Reached once all pulls are in; this dismisses a dialog left by an earlier
                // blocked tap.
                hideProgress();
            }
        }
        // Clears the light-gray shading from the previous tap. Any row whose background is a
        // nonzero ColorDrawable colour goes back to transparent (0). Rows with other drawable
        // backgrounds read as 0 and are left alone.
        for (int i = 0; i < navigationViews.length; i++) {
            int color = getBackgroundColor(navigationViews[i]);
            if (color != 0) {
                navigationViews[i].setBackgroundColor(0);
            }
        }
        return true;
    }
    /**
     * Request code linking launchCreateDocument to onActivityResult; 201 is passed with the
     * storage permission request.
     */
    private static final int REQUEST_CODE_EXPORT_EXCEL = 300;
    private static final int REQUEST_STORAGE_PERMISSION = 201;

    /**
     * Shows a one-button alert. The OK listener is empty because AlertDialog buttons already
     * dismiss the dialog.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(DrawableIds.alertIcon);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Returns true when storage access is granted. Otherwise it sends the permission request and
     * returns false, so the caller stops and the export starts only on a later tap.
     */
    private boolean checkStoragePermission() {
        if (!FileUriHelper.hasStoragePermission(this)) {
            FileUriHelper.requestStoragePermission(this, REQUEST_STORAGE_PERMISSION);
            return false;
        } else {
            return true;
        }
    }



    /**
     * Looks up every row layout and info button, then wires each row to its screen. It must run
     * after setContentView, since findViewById searches the inflated layout.
     */
    private void bindViews() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        patientHistoryLayout = (LinearLayout) findViewById(ViewIds.patientHistoryLayout);
        vaccinesLayout = (LinearLayout) findViewById(ViewIds.vaccinesLayout);
        familyHistoryLayout = (LinearLayout) findViewById(ViewIds.familyHistoryLayout);
        allergyLayout = (LinearLayout) findViewById(ViewIds.allergyLayout);
        bloodPressureLayout = (LinearLayout) findViewById(ViewIds.bloodPressureLayout);
        spo2Layout = (LinearLayout) findViewById(ViewIds.spo2Layout);
        bloodGlucoseLayout = (LinearLayout) findViewById(ViewIds.bloodGlucoseLayout);
        exportLayout = (LinearLayout) findViewById(ViewIds.exportLayout);
        visitLayout = (LinearLayout) findViewById(ViewIds.visitLayout);
        examLayout = (LinearLayout) findViewById(ViewIds.examLayout);
        drugLayout = (LinearLayout) findViewById(ViewIds.drugLayout);
        inventoryLayout = (LinearLayout) findViewById(ViewIds.inventoryLayout);
        radiologyLayout = (LinearLayout) findViewById(ViewIds.radiologyLayout);
        surgeryLayout = (LinearLayout) findViewById(ViewIds.surgeryLayout);
        notesLayout = (LinearLayout) findViewById(ViewIds.notesLayout);
        pathologyLayout = (LinearLayout) findViewById(ViewIds.pathologyLayout);
        appointmentLayout = (LinearLayout) findViewById(ViewIds.appointmentLayout);
        discountCardLayout = (LinearLayout) findViewById(ViewIds.discountCardLayout);

        patientHistoryButton = (ImageButton) findViewById(ViewIds.patientHistoryButton);
        medVisitButton = (ImageButton) findViewById(ViewIds.medVisitButton);
        vaccinesButton = (ImageButton) findViewById(ViewIds.vaccinesButton);
        familyHistoryButton = (ImageButton) findViewById(ViewIds.familyHistoryButton);
        allergyButton = (ImageButton) findViewById(ViewIds.allergyButton);
        bloodPressureButton = (ImageButton) findViewById(ViewIds.bloodPressureButton);
        oxygenSaturationButton = (ImageButton) findViewById(ViewIds.oxygenSaturationButton);
        bloodGlucoseButton = (ImageButton) findViewById(ViewIds.bloodGlucoseButton);
        toExcelButton = (ImageButton) findViewById(ViewIds.toExcelButton);
        examinationButton = (ImageButton) findViewById(ViewIds.examinationButton);
        prescriptionButton = (ImageButton) findViewById(ViewIds.prescriptionButton);
        labTestsButton = (ImageButton) findViewById(ViewIds.labTestsButton);
        radiologyButton = (ImageButton) findViewById(ViewIds.radiologyButton);
        pathologyButton = (ImageButton) findViewById(ViewIds.pathologyButton);
        surgeryButton = (ImageButton) findViewById(ViewIds.surgeryButton);
        appointmentsButton = (ImageButton) findViewById(ViewIds.appointmentsButton);
        notesButton = (ImageButton) findViewById(ViewIds.notesButton);

        // Every row listener keeps the same order. isReadyToNavigate runs first, so a blocked tap
        // leaves no shading and starts nothing. Then the row is shaded. Then the screen opens with
        // the current patient's id under "patientID".
        patientHistoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                patientHistoryLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, PatientHistory.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });



        vaccinesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                vaccinesLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityVaccines.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        familyHistoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                familyHistoryLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityFamilyHistory.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        allergyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                allergyLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityAllergies.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        bloodPressureLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                bloodPressureLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityBpressure.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        spo2Layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                spo2Layout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivitySpo2.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        bloodGlucoseLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                bloodGlucoseLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityBGlucose.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });
        // Export gate. The count check runs first on every tap, so the counter moves even when a
        // later check blocks the export.
        exportLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean allowedToUse = AppUtils.checkAndIncrementCount(MedRecords.this, "export_to_excel", 5);

                // The prompt appears only when every way in fails: ads are not shown for the
                // user's country, none of the three subscription flags is set, there is no live
                // trial, and the counter refuses. A user in an ad-showing country passes this test
                // whatever the counter says.
                if(!AppUtils.shouldShowAdsByCountry(MedRecords.this) && !hasLocalPersonSubscription && !hasUnlimitedSubscription && !hasSecondPlan && !trialAccess && !allowedToUse) {
                    showSubscribeDialog(getString(StringIds.subscribeMessage),MedRecords.this);
                    return;
                }
                // The first plan alone never exports, even after passing the test above. For
                // example, with hasFirstPlan true, hasSecondPlan false and ads shown, the first
                // test passes and this one shows the prompt.
                if(hasFirstPlan &&  !hasSecondPlan) {
                    showSubscribeDialog(getString(StringIds.subscribeMessage),MedRecords.this);
                    return;
                }
                if (!isReadyToNavigate()) return;
                exportLayout.setBackgroundColor(Color.LTGRAY);

                // The permission is checked after the shading, so a refused request leaves the row
                // gray until the next allowed tap.
                if (!checkStoragePermission()) return;
                AppUtils.setupFolderStructure(getBaseContext());
                // Use SAF document creation intent
                launchCreateDocument();

            }
        });


        visitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                visitLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityVisit.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        examLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                examLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityExam.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        drugLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                drugLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityDrug.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        inventoryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                inventoryLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityInv.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        radiologyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                radiologyLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityRad.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        surgeryLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                surgeryLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivitySurgery.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });
        notesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                notesLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityNote.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        pathologyLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                pathologyLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityPathology.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });


        appointmentLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                appointmentLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, ActivityAppoint.class);
                intent.putExtra("patientID", currentId);
                startActivity(intent);

            }
        });
        // The discount card is the only row that passes no patient id. It is not in
        // navigationViews, so isReadyToNavigate never clears its gray shading.
        discountCardLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isReadyToNavigate()) return;
                discountCardLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(MedRecords.this, DiscountCard.class);
                startActivity(intent);

            }
        });
        // Info buttons are wired here, after all buttons have been looked up above.
        setReportClickListeners();
    }


    /**
     * Gathers the data from the local database and writes it through ExcelExporter into the stream
     * picked in the document picker, then reports success or failure in an alert. Persons and
     * places are searched with an empty query. The patient row, visits, appointments and history
     * are looked up by currentId.
     */
    private void exportRecordsToExcel(OutputStream output) throws JSONException {
        final ProgressDialog progressDialog;
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(StringIds.exportTitle));
        progressDialog.setMessage(getString(StringIds.pleaseWait));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        // Actually show progress dialog ONLY if activity is still active
        if (!isFinishing()){
            progressDialog.show();
        }
        DatabaseHelper helper = new DatabaseHelper(this);
        PersonRepository personRepository = new PersonRepository();
        JSONArray docs = personRepository.searchPersons("", helper);
        PlaceDao placeStore = new PlaceDao();
        JSONArray places = placeStore.searchPlaces("", helper);
        PatientRepository patientsDB = new PatientRepository();
        JSONArray patients = patientsDB.getPatient(currentId, helper);
        JSONArray patientHistory = patientsDB.getVisits(currentId, helper);
        VisitDao patientVisitDao = new VisitDao(helper);
        AppointLogger jsonAppointStore = new AppointLogger(helper);
        JSONArray appointments = jsonAppointStore.getAppointments(currentId, "", "");
        HistoryDao jsonPatientHistory = new HistoryDao(helper);
        JSONArray all_history = jsonPatientHistory.getHistory(currentId, "", "", helper);
        //all history belonging to a patient
        String allTypes = "";
        String[] types;
        // Builds a comma-separated list of distinct item types in first-seen order. Both sides are
        // wrapped in commas so a type matches only whole: with allTypes "71.", the check for "1."
        // searches ",71.," for ",1.,", finds nothing, and adds "1.". Types 71., 12., 71. give
        // "71.,12.".
        for (int i = 0; i < all_history.length(); i++) {
            JSONObject historyItem = all_history.getJSONObject(i);
            String itemType = historyItem.getString("item_type");
            if (("," + allTypes + ",").indexOf("," + itemType + ",") == -1) {
                allTypes = allTypes+ (allTypes.equals("")?itemType:","+ itemType);
            }
            // For "71." items, item_id is copied to examID and the visit fields are filled in
            // place. getJSONObject returns the object held in the array, so the filled items reach
            // the exporter through all_history.
            if(itemType.equals("71.")){
                historyItem.put("examID", historyItem.getString("item_id"));
                patientVisitDao.fillVisitFields(historyItem);
                System.out.println("NewExamItem: "+historyItem);
            }
        }
        // An empty history leaves allTypes empty, and "".split(",") yields one empty string, so
        // types then has length 1, not 0.
        types = allTypes.split(",");
        System.out.println("allTypes");
        for (int i = 0; i < types.length;i++){
            System.out.println(types[i]);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateTime = sdf.format(new Date());
        currentId.replace(".", "");
        ExcelExporter exp = new ExcelExporter();
        // A null return counts as failure and any non-null value as success.
        String excelXlFile = exp.exportReport(this,output, all_history, types, patients, patientHistory, appointments, docs, places);
        // Guarded the same way as show(), so the dismiss call is skipped once the activity is
        // finishing.
        if (!isFinishing()){
            progressDialog.dismiss();
        }
        if( excelXlFile != null){
            showMessageDialog(getString(StringIds.exportResultTitle), getString(StringIds.exportSuccess));
        }else{
            showMessageDialog(getString(StringIds.exportResultTitle), getString(StringIds.exportFailed));
        }
    }

    /**
     * A row tinted Color.LTGRAY returns that colour's nonzero int. A row with no background or a
     * non-colour drawable returns 0.
     */
    private int getBackgroundColor(View view) {
        // get color of view background, return transparent (0) as default
        // doesn't work in cases where the background is made using a drawable

        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        } else {
            return Color.TRANSPARENT;
        }
    }


    /**
     * Each element is expected to be an object that holds its path under its own index as a string
     * key, e.g. [{"0":"/a.jpg"},{"1":"/b.jpg"}]. A missing key throws JSONException, which ends
     * the whole try block in downloadPendingImages. Paths with no file at that location are queued
     * in missingImages.
     */
    private void collectMissingImages(JSONArray docArray)throws JSONException {
        for (int i = 0; i < docArray.length(); i++) {
            JSONObject imgUrlObj = docArray.getJSONObject(i);
            String imgUrl = imgUrlObj.getString(i+"");
            File localFile = new File(imgUrl);
            if (!localFile.exists()) {
                missingImages.add(imgUrl);
            }
        }
    }

    /**
     * Opens the help page named by reportPage in whatever app handles a view intent for that
     * address; reportPage must be set first.
     */
    private void openReportPage() {
        String URL = "https://www.health-guide.example/"+reportPage;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        startActivity(browserIntent);

    }

    /**
     * Each info button shades the row it belongs to and opens that row's help page. Unlike row
     * taps, these skip isReadyToNavigate, so they work during cloud pulls and their shading stays
     * until the next allowed row tap. Some buttons belong to rows with other names:
     * oxygenSaturation to spo2Layout, toExcel to exportLayout, prescription to drugLayout,
     * labTests to inventoryLayout.
     */
    private void setReportClickListeners() {
        patientHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                patientHistoryLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "patientHistory.html";
                openReportPage();
            }
        });



        vaccinesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vaccinesLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "vaccines.html";
                openReportPage();
            }
        });



        familyHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                familyHistoryLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "familyHistory.html";
                openReportPage();
            }
        });



        allergyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                allergyLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "allergy.html";
                openReportPage();
            }
        });



        bloodPressureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloodPressureLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "bloodPressure.html";
                openReportPage();
            }
        });



        oxygenSaturationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spo2Layout.setBackgroundColor(Color.LTGRAY);
                reportPage = "oxygenSaturation.html";
                openReportPage();
            }
        });



        bloodGlucoseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bloodGlucoseLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "bloodGlucose.html";
                openReportPage();
            }
        });



        toExcelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exportLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "toExcel.html";
                openReportPage();
            }
        });



        medVisitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                visitLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "medVisit.html";
                openReportPage();
            }
        });



        examinationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                examLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "examination.html";
                openReportPage();
            }
        });



        prescriptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drugLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "prescription.html";
                openReportPage();
            }
        });



        labTestsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inventoryLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "labTests.html";
                openReportPage();
            }
        });



        radiologyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radiologyLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "radiology.html";
                openReportPage();
            }
        });



        pathologyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pathologyLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "pathology.html";
                openReportPage();
            }
        });



        surgeryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                surgeryLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "surgery.html";
                openReportPage();
            }
        });



        appointmentsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appointmentLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "appointments.html";
                openReportPage();
            }
        });



        notesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesLayout.setBackgroundColor(Color.LTGRAY);
                reportPage = "notes.html";
                openReportPage();
            }
        });
    }

    /**
     * Called once per finished pull. position is ignored, so the three pulls count in any order.
     * Reaching exactly 3 hides the wait dialog and, on the second plan, starts image downloads. A
     * fourth callback fails the equality test and repeats neither step.
     */
    @Override
    public void onJsonLoaded(JSONArray jsonArray, int position) {
        readyCount++;
        // visits, persons and places have all been pulled
        if(readyCount==3){
            hideProgress();
            if(hasSecondPlan)
            downloadPendingImages();
        }
    }

    /**
     * Dismisses the latest dialog from showProgress; the null check guards the whole try
     * statement. IllegalArgumentException, which dismiss throws when the dialog's window is no
     * longer attached, is ignored.
     */
    private void hideProgress() {
        System.out.println("hide progress called");
        if(progressDialog!=null)
        try {
            progressDialog.dismiss();

        }catch (IllegalArgumentException e){

        }
    }

    /**
     * BadTokenException, thrown when the activity's window can no longer host a dialog, is
     * ignored, and progressDialog keeps its earlier value.
     */
    private void showProgress() {
        try {
            progressDialog = ProgressDialog.show(this, getString(StringIds.loadingTitle), getString(StringIds.pleaseWait), false);
        } catch (WindowManager.BadTokenException e) {

        }
    }

    /**
     * Download results are not used here; missing images are only requested.
     */
    @Override
    public void onDownloadFinished(boolean success) {


    }
    /**
     * Checks the clinic's and the place's stored image lists for files missing from disk and
     * requests each one. imgUrl values of "" or "[]" are skipped before parsing. Any
     * JSONException, from a missing imgUrl key, text that will not parse or a malformed element,
     * ends the method silently. If it happens before the loop, no download starts.
     */
    public void downloadPendingImages(){
        DatabaseHelper helper = new DatabaseHelper(getApplicationContext());
        ClinicDao clinicDB = new ClinicDao();
        PlaceStore placeDB = new PlaceStore(helper);
        JSONObject clinic = clinicDB.getClinic(helper);
        JSONObject place = placeDB.findJson();
        try {
            if(clinic!=null) {
                String clinicImgUrl = clinic.getString("imgUrl");
                if(!clinicImgUrl.equals("") && !clinicImgUrl.equals("[]")){
                    JSONArray cliniImgArray = new JSONArray(clinicImgUrl);
                    collectMissingImages(cliniImgArray);
                }
            }
            if(place!=null) {
                String placeImgUrl = place.getString("imgUrl");
                if(!placeImgUrl.equals("") && !placeImgUrl.equals("[]")){
                    JSONArray placeImgArray = new JSONArray(placeImgUrl);
                    collectMissingImages(placeImgArray);
                }
            }
            StorageFileTransfer transfer = new StorageFileTransfer();
            // Each missing path goes to downloadFile with this activity as the callback.
            for(int i = 0; i < missingImages.size();i++){
                transfer.downloadFile((String)missingImages.get(i),MedRecords.this, this);
            }
        }catch (JSONException je){
        }
    }
    @Override
    public void onImageReady(ImageView imageView, String localPath, boolean success) {

    }
    /**
     * Handles only the document picker result; a cancelled picker or absent data does nothing.
     * Stream or JSON errors are printed and the user sees no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_CODE_EXPORT_EXCEL && resultCode == Activity.RESULT_OK && resultData != null) {
            try {
                // Open an OutputStream to the Uri the user chose.
                OutputStream outputStream = getContentResolver().openOutputStream(resultData.getData());
                // Write the records to the chosen document.
                exportRecordsToExcel(outputStream);
            } catch (FileNotFoundException | JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks the system picker for a new openable document with the Excel MIME type; the chosen
     * location comes back to onActivityResult under code 300. The suggested name is the patient id
     * without dots, an underscore, a yyyyMMdd_HHmmss timestamp and ".xls"; id "4.17" gives "417_"
     * followed by the timestamp.
     */
    private void launchCreateDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateTime = sdf.format(new Date());
        String fileName = currentId.replace(".", "") + "_"+ currentDateTime+ ".xls"; // Default name for the file

        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQUEST_CODE_EXPORT_EXCEL);
    }

    /**
     * Order matters: the layout is set before bindViews looks up views, and initState runs before
     * the plan flags and currentId are read below and in the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMedRecords);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The current patient is the one DisplayPatientInfo or AddPatient stored in GlobalState,
        // which opens its error screen when none is stored.
        initState();
        PatientRepository patientRepository = new PatientRepository();
        DatabaseHelper db = new DatabaseHelper(this);
        // An empty start date means no trial was started, which denies trial access whatever the
        // expiry check would say.
        trialAccess = !patientRepository.getStartDate(db).isEmpty() && !patientRepository.isTrialExpired(db);

        bindViews();
       System.out.println("update patients table..." + hasSecondPlan);
       // On the second plan, uploads are queued, and visits, persons and places are pulled with
       // this activity as the JsonCallback. Their three onJsonLoaded calls unlock the rows.
       if(hasSecondPlan) {
           Intent monitor = new Intent(this, FileUploadManager.class);
           FileUploadManager.enqueueUpload(this, monitor);
           DatabaseHelper helper = new DatabaseHelper(this);
           FirestoreSyncer firestoreSyncer = new FirestoreSyncer(helper);
           firestoreSyncer.pullDocuments(getBaseContext(), "visits", this, helper, 0);
           firestoreSyncer.pullDocuments(getBaseContext(), "persons", this, helper, 0);
           firestoreSyncer.pullDocuments(getBaseContext(), "places", this, helper, 0);
       }
       // Assigned after the pulls start. It is read only in isReadyToNavigate, which runs from row
       // taps after onCreate returns.
       navigationViews = new View[]{patientHistoryLayout,vaccinesLayout,familyHistoryLayout,allergyLayout,bloodPressureLayout,
                bloodGlucoseLayout,exportLayout,visitLayout,examLayout,drugLayout, inventoryLayout,radiologyLayout,
                pathologyLayout, surgeryLayout, appointmentLayout, notesLayout, spo2Layout};
       // The rating prompt is offered only in locales AppUtils does not exclude, and only to users
       // with neither the second plan nor either of the other two subscriptions.
       if(AppUtils.isNotExcludedLocale() && !hasSecondPlan && !hasLocalPersonSubscription && !hasUnlimitedSubscription){
           try {
               RatingPrompt.checkAndShowPrompt(this);
           }catch (JSONException e){
               e.printStackTrace();
           }
       }
    }

    /**
     * Expects the menu resource to hold at least one item, since getItem(0) throws otherwise; that
     * first item gets the user guide icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu.
        // Add items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.medRecordsMenu, menu);

        menu.getItem(0).setIcon(DrawableIds.userGuideIcon);


        return true;
    }

    /**
     * The user guide item opens its screen; every other item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.userGuideItem) {
            startActivity(new Intent(MedRecords.this, UserGuidePanel.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
