/*
 * Builds the app's common-actions menu screen, binding each row and help button to its action when
 * the activity is created. Most rows open another screen or a web page, some after checking stored
 * records to choose between an add screen and a display or edit screen. The export path runs in
 * steps: a storage permission check, a system "create document" picker, then onActivityResult,
 * which writes the spreadsheet into the chosen file. Screen setup also starts a pull of the
 * "places" collection, and its JSON callback downloads clinic and print-settings images that are
 * missing on the device. The help buttons share the pageName field, which is set just before
 * openWebPage reads it.
 */
package com.melleza.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melleza.clinicInfo.AddClinic;
import com.melleza.clinicInfo.DisplayClinicInfo;
import com.melleza.doctors.DoctorList;
import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.firestore.StorageFileTransfer;
import com.melleza.firestore.SubscribeHelpJ;
import com.melleza.places.PlacesList;
import com.melleza.printingSettings.AddPrintingSettings;
import com.melleza.printingSettings.EditPrintingSettings;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.ExcelExporter;
import app.data.FileUriHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds;
import app.data2.ViewIds;
import app.ads2.AdUnitStore;
import app.doctor.PersonRepository;
import app.exam.VisitDao;
import history.HistoryDao;
import app.patient.PatientRepository;
import app.patient.RatingPrompt;
import app.places.PlaceDao;
import app.settings.SettingsStore;
import appointment.ui.AppointLogger;
import landerel.PlaceStore;
import clinic.ClinicDao;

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

public class CommonActivitiesList extends BaseActivity implements JsonCallback, DownloadCallback
{
    private final String logTag = "CommonActivitylist";
    /**
     * Holds the result of AdUnitStore.isEnabled, read once in bindViews.
     */
    boolean subscribed;
    LinearLayout printingSettingsLayout,clinicInfoLayout,paperSizeLayout,subscriptionLayout,userGuideLayout,
    		doctorsLayout,placesLayout, exportLayout, rateLayout, discountCardLayout, backupLayout, tellFriendLayout, privacyPolicyLayout;
    ImageButton backupButton,subscriptionButton,prescriptionButton, spareButton, doctorsButton, placesButton;
    String pageName;
    /**
     * Local image file paths still to be downloaded, stored as Strings in a raw list;
     * collectMissingImages appends to it and onJsonLoaded reads it, so entries from earlier
     * callbacks stay in it.
     */
    ArrayList pendingImagePaths = new ArrayList();

    /**
     * Built again on each paper-size tap and kept as a field so the click listener can assign it.
     */
    AlertDialog.Builder dialogBuilder;
    private void openBackup()
    {
        Intent backupIntent = new Intent(CommonActivitiesList.this, Backup.class);
        startActivity(backupIntent);
    }

    /**
     * Shows an error-icon dialog whose OK button also finishes this activity, so any result shown
     * here closes the menu screen once acknowledged.
     */
    private void showMessageDialog(String title, String message)
    {
        // Showing a dialog on a finishing activity's window can throw, so nothing is shown in that
        // state.
        if (isFinishing()) return;
        AlertDialog alertDialog = new AlertDialog.Builder(CommonActivitiesList.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(DrawableIds.errorIcon);
        alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }});
        alertDialog.show();
    }
    /**
     * Returns whether storage permission is held right now; if it is not, it asks for it with
     * request code 201 and still returns false, so callers stop for this tap.
     */
    private boolean checkStoragePermission()
    {
		boolean ans = FileUriHelper.hasStoragePermission(CommonActivitiesList.this);
    	if(!ans)
    		FileUriHelper.requestStoragePermission(CommonActivitiesList.this, 201);
    	return ans;
    }
    /**
     * Must run after setContentView, because every findViewById here looks in that layout; it also
     * sets the visibility rules, attaches each row's click action and, as its last step, starts
     * the places pull.
     */
    private void bindViews()
    {
    	printingSettingsLayout = findViewById(ViewIds.printingSettingsLayoutId);
    	clinicInfoLayout = findViewById(ViewIds.clinicInfoLayoutId);
        paperSizeLayout = findViewById(ViewIds.paperSizeLayoutId);
    	subscriptionLayout = findViewById(ViewIds.subscriptionLayoutId);
    	userGuideLayout = findViewById(ViewIds.userGuideLayoutId);
    	doctorsLayout = findViewById(ViewIds.doctorsLayoutId);
        discountCardLayout = findViewById(ViewIds.discountCardLayoutId);
    	placesLayout = findViewById(ViewIds.placesLayoutId);
        exportLayout = findViewById(ViewIds.exportLayoutId);
        rateLayout = findViewById(ViewIds.rateLayoutId);
        backupLayout = findViewById(ViewIds.backupLayoutId);
        tellFriendLayout = findViewById(ViewIds.tellFriendLayoutId);
        privacyPolicyLayout = findViewById(ViewIds.privacyPolicyLayoutId);

    	backupButton = findViewById(ViewIds.backupButtonId);
    	subscriptionButton = findViewById(ViewIds.subscriptionButtonId);
    	prescriptionButton = findViewById(ViewIds.prescriptionButtonId);
        spareButton = findViewById(ViewIds.spareButtonId);
        doctorsButton = findViewById(ViewIds.doctorsButtonId);
        placesButton = findViewById(ViewIds.placesButtonId);
    	// One DatabaseHelper serves the checks made during setup; the click handlers create their
    	// own when they run.
    	DatabaseHelper cch=new DatabaseHelper(CommonActivitiesList.this);
    	subscribed=AdUnitStore.isEnabled(cch);
    	PatientRepository patientRepository = new PatientRepository();
        PersonRepository personRepository = new PersonRepository();
        // -------------------------------------------------- Device Individual check --------------------------------------------------
        if(personRepository.getUnitName(cch).equals("individ"))
            printingSettingsLayout.setVisibility(View.GONE);

        // The rate row is hidden in two cases: the locale check fails, or a start date is already
        // stored (a non-empty string).
        String startDate = patientRepository.getStartDate(cch);

        if (!AppUtils.isNotExcludedLocale()) {
            rateLayout.setVisibility(View.GONE);
        }
        if(!startDate.isEmpty())
            rateLayout.setVisibility(View.GONE);
        // -------------------------------------------------- Clinic Info --------------------------------------------------
    	clinicInfoLayout.setOnClickListener(new OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			clinicInfoLayout.setBackgroundColor(Color.LTGRAY);
                DatabaseHelper cch=new DatabaseHelper(getBaseContext());
                ClinicDao clinicDao = new ClinicDao();
                // A null clinic record sends the user to the add screen; otherwise the record
                // travels as JSON text in the "placeData" extra to the display screen.
                JSONObject place = clinicDao.getClinic(cch);
    		   	Intent newIntent;
                if (place == null)
    		   		newIntent = new Intent(CommonActivitiesList.this, AddClinic.class);
		   		else
		   		{
		   			newIntent = new Intent(CommonActivitiesList.this, DisplayClinicInfo.class);
		   			newIntent.putExtra("placeData", place.toString());
		   		}
		   		startActivity(newIntent);
            }
        });
        // -------------------------------------------------- Print Settings --------------------------------------------------
        printingSettingsLayout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                printingSettingsLayout.setBackgroundColor(Color.LTGRAY);
                DatabaseHelper cch=new DatabaseHelper(CommonActivitiesList.this);
                PlaceStore placeStore = new PlaceStore(cch);
                Intent newIntent;
                // Same add-or-edit choice for print settings: no stored PlaceStore entry opens the
                // add screen, any entry opens the edit screen.
                if (placeStore.find() == null)
                    newIntent = new Intent(CommonActivitiesList.this, AddPrintingSettings.class);
                else
                    newIntent = new Intent(CommonActivitiesList.this, EditPrintingSettings.class);
                startActivity(newIntent);
            }
        });
        // --------------------------------------------------  Paper Size --------------------------------------------------
        paperSizeLayout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                paperSizeLayout.setBackgroundColor(Color.LTGRAY);
				// A one-element array lets the anonymous listeners change the selection even
				// though a captured local must be effectively final.
				final int[] choiceHolder = new int[1];
                DatabaseHelper cch=new DatabaseHelper(CommonActivitiesList.this);
                final SettingsStore settingsStore = new SettingsStore(cch);
                
                // The stored index preselects the radio item; e.g. stored 1, the user taps item 2
                // and then Save, so saveSetting(2) is written, while Cancel writes nothing.
                int choice = settingsStore.loadSetting();
                choiceHolder[0] = choice;

                dialogBuilder = new AlertDialog.Builder(CommonActivitiesList.this);
                dialogBuilder.setTitle(getString(StringIds2.paperSizeTitle));
                dialogBuilder.setSingleChoiceItems(StyleIds.themeNames, choice, new DialogInterface.OnClickListener()
		    	{
		    		@Override
		    		public void onClick(DialogInterface dialog, int which)
		    		{
		    			choiceHolder[0] = which;
		    		}
		    	});
		    	dialogBuilder.setIcon(DrawableIds.settingsIcon);
	        	dialogBuilder.setPositiveButton(StringIds2.saveButtonText,new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						settingsStore.saveSetting(choiceHolder[0]);
					}
				});
	        	dialogBuilder.setNeutralButton(StringIds2.cancelText, null);
	        	// Any exception from show() is caught and dropped, so the tap then produces no
	        	// dialog.
	        	try { dialogBuilder.show(); } catch(Exception e){ }
            }
         });
        // --------------------------------------------------  Subscription --------------------------------------------------
        subscriptionLayout.setOnClickListener(new OnClickListener() 
		{
        	public void onClick(View v)
			{
        		subscriptionLayout.setBackgroundColor(Color.LTGRAY);
                System.out.println("No Subs before -->");
        		Intent intentService = new Intent(CommonActivitiesList.this, SubscribeHelpJ.class);
        		startActivity(intentService);
            }
        } );
        // --------------------------------------------------  Help pages --------------------------------------------------

        backupButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                backupLayout.setBackgroundColor(Color.LTGRAY);
                // Each help button highlights its row, sets pageName, then calls openWebPage,
                // which appends pageName to the site's base address.
                pageName="backupData.html";
                openWebPage();
            }
        });
        subscriptionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                subscriptionLayout.setBackgroundColor(Color.LTGRAY);
                pageName="subscription.html";
                openWebPage();
            }
        });
        prescriptionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                printingSettingsLayout.setBackgroundColor(Color.LTGRAY);
                pageName="prescriptionPrintOptions.html";
                openWebPage();
            }
        });
        spareButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {

            }
        });
        doctorsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doctorsLayout.setBackgroundColor(Color.LTGRAY);
                pageName="doctors.html";
                openWebPage();
            }
        });
        placesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                placesLayout.setBackgroundColor(Color.LTGRAY);
                pageName="places.html";
                openWebPage();
            }
        });

        // --------------------------------------------------  Doctors --------------------------------------------------
        doctorsLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		doctorsLayout.setBackgroundColor(Color.LTGRAY);
        		Intent newIntent = new Intent(CommonActivitiesList.this, DoctorList.class);
                startActivity(newIntent);
            }
        });
        // --------------------------------------------------  Discount Card --------------------------------------------------
        discountCardLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		discountCardLayout.setBackgroundColor(Color.LTGRAY);
        		Intent newIntent = new Intent(CommonActivitiesList.this, DiscountCard.class);
                startActivity(newIntent);
            }
        });
        // -------------------------------------------------- Places --------------------------------------------------
        placesLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
                placesLayout.setBackgroundColor(Color.LTGRAY);
                Intent newIntent = new Intent(CommonActivitiesList.this, PlacesList.class);
                Log.i("devuser", "onClick: before start places ");
                startActivity(newIntent);
            }
        });
        // -------------------------------------------------- User Guide --------------------------------------------------
        userGuideLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		userGuideLayout.setBackgroundColor(Color.LTGRAY);
        		Intent newIntent = new Intent(CommonActivitiesList.this, UserGuidePanel.class);
                startActivity(newIntent);
            }
        });
        // -------------------------------------------------- Privacy Policy --------------------------------------------------
        privacyPolicyLayout.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                privacyPolicyLayout.setBackgroundColor(Color.LTGRAY);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/prpolicy.html"));
                startActivity(intent);
            }
        });
        // -------------------------------------------------- Database Export --------------------------------------------------
        exportLayout.setOnClickListener(new OnClickListener()
        {
		   	@Override
		   	public void onClick(View view)
		   	{
		   		// The export stops here when permission is missing, before the row is highlighted
		   		// or folders are prepared.
		   		if(!checkStoragePermission()) return;
		   		exportLayout.setBackgroundColor(Color.LTGRAY);
                AppUtils.setupFolderStructure(getBaseContext());
                // Only launches the file picker; the file itself is written later, in
                // onActivityResult.
                createExportDocument();
            }
        });
        // -------------------------------------------------- Rate --------------------------------------------------
        rateLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
                DatabaseHelper cch=new DatabaseHelper(getBaseContext());
                PatientRepository patientRepository =new PatientRepository();
                // Passes the "rate" key, title, message and icon on to RatingPrompt, which builds
                // and shows the prompt.
                RatingPrompt.showPromptDialog(CommonActivitiesList.this, patientRepository, cch, "rate", StringIds2.ratePromptTitle, StringIds2.ratePromptMessage, DrawableIds.rateIcon);
            }
        });
        // -------------------------------------------------- Tell Friend --------------------------------------------------
        tellFriendLayout.setOnClickListener(new OnClickListener()
        {
        	public void onClick(View v)
        	{
        		Intent newIntent = new Intent(CommonActivitiesList.this, TellFriend.class);
                startActivity(newIntent);
            }
        });
        
		// -------------------------------------------------- Database Backup --------------------------------------------------
		backupLayout.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
		   		// Backup uses the same permission gate and folder setup as export before opening
		   		// the Backup screen.
		   		if(!checkStoragePermission()) return;
                AppUtils.setupFolderStructure(getBaseContext());
                openBackup();
            }
		});
        // Runs last, after every view is bound, because its callback can arrive later on this same
        // activity.
        this.fetchPlaces();
    }
    
    /**
     * Loads every doctor, place, patient, appointment and history row using empty filter strings,
     * lists the distinct history item types, and passes all of it to ExcelExporter, writing into
     * outStream; the progress dialog is shown and dismissed around that synchronous work.
     */
    private void writeExportFile(OutputStream outStream) throws org.json.JSONException
    {
		ProgressDialog progressDialog = new ProgressDialog(CommonActivitiesList.this);
		progressDialog.setTitle(getString(StringIds2.exportingTitle));
		progressDialog.setMessage(getString(StringIds2.exportingMessage));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		if(!isFinishing())
		progressDialog.show();

		DatabaseHelper cch=new DatabaseHelper(CommonActivitiesList.this);
		PersonRepository personRepository = new PersonRepository();
		JSONArray doctors = personRepository.searchPersons("", cch);
		PlaceDao placeDao = new PlaceDao();
        JSONArray facilities = placeDao.searchPlaces("", cch);
        PatientRepository patientRepository = new PatientRepository();
        JSONArray patients = patientRepository.searchPatients("", cch);
        AppointLogger appointLog = new AppointLogger(cch);
		JSONArray appointments = appointLog.getAppointments("", "", "");
        HistoryDao historyDao = new HistoryDao(cch);
        JSONArray histories = historyDao.getHistory("", "", "", cch);
        VisitDao visitDao = new VisitDao(cch);
        JSONObject history;
        String allTypes = "";
        // Builds a quoted, comma-separated list of distinct item types; e.g. types A, B, A give
        // "'A'" then "'A','B'", and the third A is skipped because "'A'" is already present.
        for(int i = 0; i < histories.length(); i++)
        {
        	history = histories.getJSONObject(i);
        	String itemType = history.getString("item_type");
        	// The quotes make the contains test match whole types only, so a type "1" is not taken
        	// as present just because "'12'" is in the list.
        	if(!allTypes.contains("'"+itemType+"'"))
        		allTypes = allTypes + (allTypes.equals("") ? "'":",'") + itemType + "'";
        	// exam entries get their visit fields filled in
        	if(itemType.equals("71."))
        	{
        		// These history objects are changed in place, so the exporter receives entries of
        		// this type with examID and their visit fields added.
        		history.put("examID", history.getString("item_id"));
        		visitDao.fillVisitFields(history);
        	}
        }
        System.out.println("allTypes");
        System.out.println(allTypes);
        // Removing the quotes and splitting gives the array, e.g. "'A','B'" becomes ["A","B"];
        // with no history rows allTypes stays empty and split returns one empty string.
        String[] allTypesList = allTypes.replace("'", "").split(",");
        for (int i = 0; i < allTypesList.length; i++)
        {
        	System.out.println(allTypesList[i]);
        }

        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateandTime = sdf.format(new Date());
		ExcelExporter ee = new ExcelExporter();
        // The null argument fills one exporter parameter that this screen does not supply; the
        // return value decides which result message is shown below.
        String answer = ee.exportReport(CommonActivitiesList.this, outStream, histories, allTypesList, patients, null, appointments, doctors, facilities);
        // The dismiss is guarded the same way as the show so a finishing activity is left alone.
        if(!isFinishing())
		progressDialog.dismiss();
	
        // A null return from exportReport means failure; anything else means success.
        if (answer == null)
        	showMessageDialog(getString(StringIds2.resultTitle), getString(StringIds2.exportFailedMessage));
	    else
	    	showMessageDialog(getString(StringIds2.resultTitle), getString(StringIds2.exportSuccessMessage));
	}
	
    /**
     * JsonCallback and DownloadCallback methods that this screen leaves empty.
     */
    @Override
    public void onImageReady(ImageView targetView, String url, boolean  isThisJustUrl) {}
    /**
     * Each array element is an object whose path is stored under its own index as a string, e.g.
     * element 0 is {"0": path} and element 2 is {"2": path}; only paths with no file on disk are
     * queued.
     */
    private void collectMissingImages(JSONArray imgsUrl) throws JSONException {
        for (int i = 0; i < imgsUrl.length(); i++) {
            JSONObject imgUrl = imgsUrl.getJSONObject(i);
            String url = imgUrl.getString(i + "");
            File file = new File(url);
            boolean isExist = file.exists();
            if (isExist) continue;
            pendingImagePaths.add(url);
        }
    }

    // Downloads the clinic and print-settings images that are missing on this device
    @Override
    public void onJsonLoaded(JSONArray imgsUrl, int position)
    {
        // The incoming imgsUrl and position are not used for their values; the variable is
        // reassigned from the stored clinic and print-settings records.
        DatabaseHelper cch = new DatabaseHelper(getApplicationContext());
        ClinicDao clinicDao = new ClinicDao();
        PlaceStore placeStore = new PlaceStore(cch);
        JSONObject clinic = clinicDao.getClinic(cch);
        JSONObject place = placeStore.findJson();
        try { StorageFileTransfer storageFileTransfer;
            if (clinic != null) {
                String clinicImgsUrl = clinic.getString("imgUrl");
                // The imgUrl field holds JSON array text; an empty string or "[]" means there are
                // no images, so parsing is skipped.
                if (!clinicImgsUrl.equals("") && !clinicImgsUrl.equals("[]")) {
                    imgsUrl = new JSONArray(clinicImgsUrl);
                    collectMissingImages(imgsUrl);
                }
            }
            if (place != null)
            {
                String imgsUrlString = place.getString("imgUrl");
                if (!imgsUrlString.equals("") && !imgsUrlString.equals("[]"))
                {
                    imgsUrl = new JSONArray(imgsUrlString);
                    collectMissingImages(imgsUrl);
                }
            }
            // Each queued path is handed to downloadFile with this activity as the
            // DownloadCallback; a JSONException anywhere above stops the whole pass, including
            // downloads not yet started.
            storageFileTransfer = new StorageFileTransfer();
            for (int j = 0; j < pendingImagePaths.size(); j++)
            {
                String path = (String) pendingImagePaths.get(j);
                storageFileTransfer.downloadFile(path, CommonActivitiesList.this, this);
            }
        } catch (JSONException e) { }
    }
    @Override public void onDownloadFinished(boolean success) { }

    private void openWebPage()
    {
    	String urlText = "https://www.vendor.example/" + pageName;
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
        startActivity(intent);
    }
	/**
	 * Pulls the "places" documents only when hasSecondPlan is true, passing this activity as the
	 * callback, so onJsonLoaded runs when the pull reports back.
	 */
	private void fetchPlaces()
	{
  		if(hasSecondPlan)
	   	{
            DatabaseHelper cch = new DatabaseHelper(getApplicationContext());
            FirestoreSyncer firestoreSyncer = new FirestoreSyncer(cch);
            firestoreSyncer.pullDocuments(getBaseContext(), "places", this, cch, 0);
	   	}
	}
    /**
     * Asks the system for a new openable document of the spreadsheet type, suggesting a name built
     * from the pattern yyyyMMdd_HHmmss so each export gets a timestamped default name; request
     * code 300 links the result to onActivityResult.
     */
    private void createExportDocument()
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.ms-excel");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String currentDateAndTime = simpleDateFormat.format(new Date());
		String title = "MedRecordsApp_" + currentDateAndTime + ".xls";
        intent.putExtra(Intent.EXTRA_TITLE, title);
        startActivityForResult(intent, 300);
    }
    /**
     * Handles only request 300 with RESULT_OK: the chosen document's stream is opened and the
     * export is written; a cancelled picker or a null intent does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 300 && resultCode == RESULT_OK)
    	{
    		if (data != null)
    		{
    			try {
					// A stream that cannot be opened or data that fails to parse is only printed
					// to the log, and no result dialog appears.
					OutputStream outStream = getContentResolver().openOutputStream(data.getData());
					writeExportFile(outStream);
				} catch (FileNotFoundException | JSONException e) {
					e.printStackTrace();
				}
    		}
    	}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		// The layout has to be in place before bindViews looks up its views.
		setContentView(LayoutIds.commonActivitiesLayout);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(StringIds2.appTitle);
    	bindViews();
    }


}
