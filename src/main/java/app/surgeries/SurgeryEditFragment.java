/*
 * Edits an existing visit record shown on page 1 of ActivitySurgery's pager. onCreateView inflates
 * the form, takes the record from the activity's pager adapter and calls initViews. initViews
 * fills the fields from that record or, when it is null, from the activity's intent extras. The
 * photo and video buttons put the form into a CameraAPI intent under "stData" and "imgUrl", the
 * same keys loadFromIntent reads back. Saving runs submit, then submitEdit, then the inherited
 * upload; onUploadComplete writes the update through VisitRepository and closes the activity.
 * State such as pendingFiles, folderId, nameInput and secondaryInput is inherited from
 * BaseFragment.
 */
package app.surgeries;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.library.CameraAPI;
import com.melleza.surgeries.ActivitySurgery;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurgeryEditFragment extends BaseFragment{
	
	/**
	 * The fragment gets its record later, in onCreateView, from the activity's pager adapter, not
	 * from fragment arguments.
	 */
	public static SurgeryEditFragment newInstance(String surgeryDetails)
	{
		SurgeryEditFragment surgeryEditinstance=new SurgeryEditFragment();
		System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>..");
		return surgeryEditinstance;
		
	};
	View rootView;
	
	/**
	 * Record being edited, read from the activity's SurgeryPagerAdapter; when it is null the form
	 * is filled from the intent extras instead.
	 */
	JSONObject surgeryData;
	
	AutoCompleteTextView titleField;
	EditText reportField;
	/**
	 * Identifier of the record being updated; it travels through the camera round trip as "surgID"
	 * and is passed to updateVisit.
	 */
	String surgeryId;
	MediaThumbnails imageHelper;
	ImageButton videoButton;
	ImageButton photoButton;
	
	/**
	 * Picker date as a "/"-separated day/month/year string; initViews splits it to seed the
	 * picker, and onDateSet rewrites it.
	 */
	String visitDate;
	DatePickerDialog  datePicker;
    TextView dateText;
    ImageButton dateButton;
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
		System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>22");
		rootView = inflater.inflate(LayoutIds.surgeryEdit, container, false);
		// The cast requires the host to be ActivitySurgery; surgeryData must be read before
		// initViews, which branches on it.
		surgeryData = ((ActivitySurgery)getActivity()).pagerAdapter.surgeryData;
		initWithContext(getActivity());
		// A missing key makes initViews throw JSONException; it is only printed, and the partly
		// filled view is still returned.
		try {
			initViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return rootView;	    
	}
	private void initViews() throws JSONException {
		dateText = (TextView) rootView.findViewById(ViewIds.visitDateText);
		// Starts with no attachments; either branch below may replace it with a parsed array.
		pendingFiles=new JSONArray();
		
		titleField = rootView.findViewById(ViewIds.editTitle);
		reportField = rootView.findViewById(ViewIds.editReport);
		nameInput = rootView.findViewById(ViewIds.doctorName);
		browseButton = rootView.findViewById(ViewIds.doctorButton);
		secondaryInput = rootView.findViewById(ViewIds.placeName);
		browseSecondaryButton = rootView.findViewById(ViewIds.placeButton);
		submitButton = rootView.findViewById(ViewIds.editSaveButton);
		attachmentTable = rootView.findViewById(ViewIds.editImagesTable);
		photoButton = (ImageButton)rootView.findViewById(ViewIds.editPhotoButton);
		videoButton = (ImageButton)rootView.findViewById(ViewIds.editVideoButton);
		pickMenuButton = (ImageButton)rootView.findViewById(ViewIds.editGalleryButton);
		dateButton = (ImageButton)rootView.findViewById(ViewIds.dateButton);
		
		imageHelper = new MediaThumbnails();
		
		if (surgeryData != null)
        {
        	AppUtils helper = new AppUtils();
        	surgeryId = surgeryData.getString("surgID");
        	titleField.setText(surgeryData.getString("surgTitle"));
        	reportField.setText(surgeryData.getString("surgRep"));
        	nameInput.setText(surgeryData.getString("doctorName"));
        	secondaryInput.setText(surgeryData.getString("placeName"));
        	// The stored date goes through getDateFromStamp together with "f1". The intent path
        	// takes "visitDate" as-is, because the camera handlers already wrote it in picker
        	// form.
        	visitDate = AppUtils.getDateFromStamp(surgeryData.getString("f1"), surgeryData.getString("visitDate"));
        	// folderId holds the record's "oldImgUrl"; it is passed through the camera round trip
        	// and back to updateVisit.
        	folderId = surgeryData.getString("oldImgUrl");
        	String imgUrlStr = surgeryData.getString("imgUrl");
			// An empty image string leaves pendingFiles as the empty array created in initViews, so
			// parsing is skipped.
			if(imgUrlStr != null && !imgUrlStr.equals(""))
			{
				pendingFiles=new JSONArray(surgeryData.getString("imgUrl"));
				imageHelper.populateRows(getActivity(), this);
			}
        }
		else{
			loadFromIntent();
		}
		// Pieces [0], [1] and [2] are day, month and year. The month is lowered by one because
		// DatePickerDialog counts months from 0; for example, a month piece of 3 opens the picker
		// at index 2.
		String[] datePieces = visitDate.split("/");
		datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				// The picker reports a 0-based month, so it is raised by one before formatting,
				// undoing the -1 used when the picker was built.
				visitDate = AppUtils.formatDate(dayOfMonth, (monthOfYear + 1), year);
				AppUtils helper = new AppUtils();
				dateText.setText(helper.formatDisplayDate(getActivity(), visitDate));
			}
		}, Integer.parseInt(datePieces[2]), Integer.parseInt(datePieces[1]) - 1,
				Integer.parseInt(datePieces[0]));
		
		AppUtils helper = new AppUtils();
		// Shows the starting date; after this, only onDateSet changes the label.
		dateText.setText(helper.formatDisplayDate(getActivity(), visitDate));
		// Listeners are bound last so that every view and the picker they use already exist.
		setListeners();
	}
	
	/**
	 * Restores the form from the extras that the photo and video handlers put into the CameraAPI
	 * intent; each key read here matches one those handlers write.
	 */
	private void loadFromIntent() throws JSONException {
		pendingFiles=new JSONArray();
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			String surgeryDataStr = extras.getString("stData");
			if(surgeryDataStr != null){
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + surgeryDataStr);
    			JSONObject response = new JSONObject(surgeryDataStr);
    			surgeryId = response.getString("surgID");
    			AppUtils helper = new AppUtils();
    			titleField.setText(response.getString("surgTitle"));
    			reportField.setText(response.getString("surgRep"));
    			nameInput.setText(response.getString("doctorName"));
    			secondaryInput.setText(response.getString("placeName"));
    			visitDate = response.getString("visitDate");
    			folderId = response.getString("oldImgUrl");
			}
			String imgUrlStr = extras.getString("imgUrl");
			System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>>" + imgUrlStr);
			// Only null is checked here, unlike the record path: the handlers always send
			// pendingFiles.toString(), which is at least "[]" and parses to an empty array.
			if(imgUrlStr != null)
			{
				pendingFiles=new JSONArray(extras.getString("imgUrl"));
				imageHelper.populateRows(getActivity(), this);
			}
		}
	}
	
	private void setListeners() {
		bindNameListeners();
		bindSecondaryListeners();
		// Returning false leaves the touch unconsumed, so focus and typing still work. The
		// autocomplete is set up again on every touch, with the same "78." and "f3" pair that
		// VisitStore writes as item type and title.
		titleField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					setupAutoComplete(titleField, "78.", "f3", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		// datePicker is built in initViews before this listener can fire.
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				datePicker.show();
			}
		});
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The whole form is serialised so loadFromIntent can refill it once the camera
				// returns; surgeryId and folderId must be included or the update loses its
				// target.
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgID", surgeryId);			
					formData.put("surgTitle", titleField.getText());
					formData.put("surgRep", reportField.getText());
					formData.put("doctorName", nameInput.getText());
					formData.put("placeName", secondaryInput.getText());
					formData.put("visitDate", visitDate);
					formData.put("oldImgUrl", folderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", formData.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivitySurgery");
				startActivity(intent);
			}
		});
		// Same round trip as the photo handler except that "mediaType" is "vid".
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgID", surgeryId);
					formData.put("surgTitle", titleField.getText());
					formData.put("surgRep", reportField.getText());
					formData.put("doctorName", nameInput.getText());
					formData.put("placeName", secondaryInput.getText());
					formData.put("visitDate", visitDate);
					formData.put("oldImgUrl", folderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + formData.toString());
				System.out.println(pendingFiles);
				System.out.println(pendingFiles.toString());
				intent.putExtra("mediaType", "vid");
				intent.putExtra("stData", formData.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivitySurgery");
				startActivity(intent);
			}
		});
		pickMenuButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v){
	    		showPickerMenu();
	    	}
	    });
	    submitButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v){
	    		// When attaching is allowed but cloud upload is not, saving is replaced by the
	    		// subscribe dialog.
	    		if (canAttachImages && !canUploadToCloud)
	    		{
	    			showSubscribeDialog();
	    		}
	    		else{
	    			// With at least one attachment, the title and report may be blank. Only the
	    			// doctor input and then the place input are validated, and submit runs only if
	    			// both pass.
	    			if(pendingFiles.length() > 0) {
						if(validateNameInput()) {
							if(validateSecondaryInput()) {
								submit();
							}
						}
	    			} else {
	    				// Without attachments, the title must be non-blank after trimming, and
	    				// then the report. The first failure shows its toast and returns, so at
	    				// most one message appears per click.
	    				if (titleField.getText().toString().trim().equals(""))
			    		{
			    			Toast.makeText(getActivity(),
									getString(StringIds2.titleRequired),
					                Toast.LENGTH_SHORT).show();
			    			return;
			    		}
	    				if (reportField.getText().toString().trim().equals(""))
	    				{
	    					Toast.makeText(getActivity(),
	    							getString(StringIds2.reportRequired),
	    							Toast.LENGTH_SHORT).show();
	    					return;
	    				}
	    				if(validateNameInput()) {
							if(validateSecondaryInput()) {
								submit();
							}
						}
	    		}									    
	    	}
	    }
		});
	}

	/**
	 * Starts the inherited folder upload; the database update happens in onUploadComplete.
	 */
	public void submitEdit() {
		uploadPendingFilesToFolder();
	}

	/**
	 * Entry point from the save button; it only forwards to submitEdit.
	 */
	public void submit() {
		submitEdit();
	}

	/**
	 * Runs after uploadPendingFilesToFolder in the base class. The order matters: the update is
	 * written, the "78." list is refreshed, and only then does the activity close.
	 */
	@Override
	public void onUploadComplete() {
		DatabaseHelper helper = new DatabaseHelper(getActivity());
		
		VisitRepository repo = new VisitRepository(helper);
		// Title and report are trimmed, but the doctor and place names are passed as typed.
		// pendingFiles goes in as its JSON string, along with canUploadToCloud and folderId.
		repo.updateVisit(surgeryId, titleField.getText().toString().trim(),
				reportField.getText().toString().trim(), pendingFiles.toString(),
				visitDate, nameResult, secondaryResult, 
				nameInput.getText().toString(), secondaryInput.getText().toString(), canUploadToCloud, 
				getActivity(), folderId);

		Toast.makeText(getActivity(), getString(StringIds2.updateSuccess), Toast.LENGTH_SHORT).show();
		onPickerShown(getActivity(), "78.", true);
		getActivity().finish();
	}
}
