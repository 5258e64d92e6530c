/*
 * Creates a new visit record on page 0 of the surgery pager. onCreateView ensures a session token,
 * inflates the form and calls initViews, which binds the views, runs loadData and then wires the
 * listeners. loadData defaults the date to today and restores any form saved across a CameraAPI
 * round trip. Saving is gated by the inherited subscription flags, then validates the inputs and
 * runs submit, submitNew and the inherited uploadPendingFiles. onUploadComplete inserts the record
 * with VisitRepository using the session token and closes the activity.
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

public class SurgeryNewFragment extends BaseFragment {
	/**
	 * Each call builds a fresh fragment; the pager asks for one whenever page 0 is created.
	 */
	public static SurgeryNewFragment newInstance()
	{
		SurgeryNewFragment surgeryNewinstance=new SurgeryNewFragment();
		return surgeryNewinstance;
	};
	View rootView;
	
	AutoCompleteTextView titleField;
	MediaThumbnails imageHelper;
	/**
	 * Free-text result; it crosses the camera round trip as "surgResult", where the edit form uses
	 * "surgRep".
	 */
	EditText resultField;	
	ImageButton videoButton;
	ImageButton photoButton;
	
	/**
	 * Day/month/year string separated by "/"; it starts as today's date, and loadData splits it to
	 * seed the picker.
	 */
	String visitDate;
	DatePickerDialog datePicker;
    TextView dateText;
    ImageButton dateButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		rootView = inflater.inflate(LayoutIds.surgeryNew, container, false);
		
		// ensureSessionToken runs first; sessionToken is later passed to insertVisit.
		ensureSessionToken();
		initWithContext(getActivity());
	    initViews();
	    return rootView;	    
	}
	private void initViews() {
		
		dateText = (TextView) rootView.findViewById(ViewIds.visitDateText);
		
		titleField = rootView.findViewById(ViewIds.newTitle);
		dateButton = (ImageButton)rootView.findViewById(ViewIds.dateButton);
		resultField = rootView.findViewById(ViewIds.newResult);
		nameInput = rootView.findViewById(ViewIds.doctorName);
		browseButton = rootView.findViewById(ViewIds.doctorButton);
		secondaryInput = rootView.findViewById(ViewIds.placeName);
		browseSecondaryButton = rootView.findViewById(ViewIds.placeButton);
		photoButton = (ImageButton)rootView.findViewById(ViewIds.newPhotoButton);
		pickMenuButton = (ImageButton)rootView.findViewById(ViewIds.newGalleryButton);
		videoButton = (ImageButton)rootView.findViewById(ViewIds.newVideoButton);
		submitButton = rootView.findViewById(ViewIds.newSaveButton);
		attachmentTable = rootView.findViewById(ViewIds.newImagesTable);
		
		imageHelper = new MediaThumbnails();
		
		System.out.println("------------------------------------------");
		// A JSONException from the extras is only printed, and setListeners still runs.
		try {
			loadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    setListeners();
	    
	}
	private void loadData() throws JSONException {
		// Today's date is the default; a saved form below overrides it, so the picker reopens on
		// the date chosen before the camera was launched.
		visitDate = AppUtils.getTodayDate();

		pendingFiles=new JSONArray();
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			String surgeryDataStr = extras.getString("stData");
			// No "surgID" or "oldImgUrl" is read here, because the handlers in this form never
			// write them.
			if(surgeryDataStr != null){
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + surgeryDataStr);
			
    			JSONObject response = new JSONObject(surgeryDataStr);
    			
    			titleField.setText(response.getString("surgTitle"));
    			resultField.setText(response.getString("surgResult"));
    			nameInput.setText(response.getString("doctorName"));
    			secondaryInput.setText(response.getString("placeName"));
    			visitDate = response.getString("visitDate");
			}
			String imgUrlStr = extras.getString("imgUrl");
			// The handlers always send pendingFiles.toString(), so an extra that is present is at
			// least "[]", which parses to an empty array.
			if(imgUrlStr != null)
			{
				pendingFiles=new JSONArray(extras.getString("imgUrl"));
				imageHelper.populateRows(getActivity(), this);
			}
		}
		// Pieces [0], [1] and [2] are day, month and year. DatePickerDialog wants a 0-based month,
		// so a month piece of 3 opens at index 2.
		String[] datePieces = visitDate.split("/");
		datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				// monthOfYear is 0-based, so +1 restores the calendar month before formatting.
				visitDate = AppUtils.formatDate(dayOfMonth, (monthOfYear + 1), year);
				AppUtils helper = new AppUtils();
				dateText.setText(helper.formatDisplayDate(getActivity(), visitDate));
			}
		}, Integer.parseInt(datePieces[2]), Integer.parseInt(datePieces[1]) - 1,
				Integer.parseInt(datePieces[0]));
		
		AppUtils helper = new AppUtils();
		dateText.setText(helper.formatDisplayDate(getActivity(), visitDate));
	}
	
	private void setListeners() {
		bindNameListeners();
		bindSecondaryListeners();
		// Returning false leaves the touch to the view; the title suggestions use the same "78."
		// and "f3" pair as the edit form.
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
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				datePicker.show();
			}
		});
		// Puts the form under the keys loadData reads back when the camera returns, with the
		// attachment list as "imgUrl" and "activity" set to "ActivitySurgery".
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgTitle", titleField.getText());
					formData.put("surgResult", resultField.getText());
					formData.put("doctorName", nameInput.getText());
					formData.put("placeName", secondaryInput.getText());
					formData.put("visitDate", visitDate);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + formData.toString());
				System.out.println(pendingFiles);
				System.out.println(pendingFiles.toString());
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", formData.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivitySurgery");
				startActivity(intent);
			}
		});
		// Same round trip as the photo button, with "mediaType" set to "vid"; the keys are written
		// in a different order but are the same keys.
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgTitle", titleField.getText());
					formData.put("surgResult", resultField.getText());
					formData.put("visitDate", visitDate);
					formData.put("doctorName", nameInput.getText());
					formData.put("placeName", secondaryInput.getText());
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
	        	// Attaching without cloud upload sends the user to the subscribe dialog, and
	        	// nothing is saved.
	        	if (canAttachImages && !canUploadToCloud)
	    		{
	    			showSubscribeDialog();
	    		}
	    		else{
	    			// Cloud upload or a local plan grants saving; otherwise limitReached keeps the
	    			// free allowance the base computed.
	    			if(canUploadToCloud || hasLocalSubscription)
	    				limitReached = true;
	    			// Worked case: with cloud upload off, no local subscription and limitReached
	    			// false, the neutral dialog shows and nothing is saved. Turning on either flag
	    			// forces limitReached to true, and it stays true for later clicks.
	    			if (!limitReached)
	        		{
	        			showSubscribeNeutralDialog();
	        		}
	        		else{
	        			
	        			// With attachments, the title and result may be blank; only the doctor
	        			// input and then the place input are validated before submit.
	        			if(pendingFiles.length() > 0) {
	        				if(validateNameInput()) {
								if(validateSecondaryInput()) {
									submit();
								}
							}
		    			} else {
		    				// Without attachments, the title must be non-blank after trimming, and
		    				// then the result; the first failure shows its toast and returns.
		    				if (titleField.getText().toString().trim().equals(""))
				    		{
				    			Toast.makeText(getActivity(),
										getString(StringIds2.titleRequired),
						                Toast.LENGTH_SHORT).show();
				    			return;
				    		}
		    				if (resultField.getText().toString().trim().equals(""))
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
	          }
	      	});
	}
	/**
	 * Starts the inherited uploadPendingFiles, where the edit form uses
	 * uploadPendingFilesToFolder; onUploadComplete follows.
	 */
	public void submitNew() {
		uploadPendingFiles();
	}

	/**
	 * Entry point from the save button; it only forwards to submitNew.
	 */
	public void submit() {
		submitNew();
	}

	@Override
	protected void onUploadComplete() {
		// Inserts with sessionToken instead of an id, trimming the title and result but not the
		// names. It then shows the save toast and calls onPickerShown with false, where the edit
		// form passes true. Finishing the activity comes last.
		DatabaseHelper helper = new DatabaseHelper(getActivity());
		
		VisitRepository repo = new VisitRepository(helper);
		
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println(pendingFiles.toString());
		repo.insertVisit(titleField.getText().toString().trim(),
				resultField.getText().toString().trim(), pendingFiles.toString(),
				sessionToken, visitDate, nameResult, secondaryResult, 
				nameInput.getText().toString(), secondaryInput.getText().toString(), canUploadToCloud, getActivity());

		Toast.makeText(getActivity(), getString(StringIds2.saveSuccess), Toast.LENGTH_SHORT).show();
		onPickerShown(getActivity(), "78.", false);
		getActivity().finish();	
	}
}
