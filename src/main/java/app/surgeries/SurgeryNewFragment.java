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
import app.data.CloudContactsHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new surgery record; the title and result are required unless media is attached.
 */
public class SurgeryNewFragment extends BaseFragment {
	public static SurgeryNewFragment newInstance()
	{
		SurgeryNewFragment surgeryNewinstance=new SurgeryNewFragment();
		return surgeryNewinstance;
	};
	View rootView;
	
	AutoCompleteTextView titleField;
	MediaThumbnails imageHelper;
	EditText resultField;	
	ImageButton videoButton;
	ImageButton photoButton;
	
	String visitDate;
	DatePickerDialog datePicker;
    TextView dateText;
    ImageButton dateButton;
	@Override
	public View z0(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		rootView = inflater.inflate(LayoutIds.surgeryNew, container, false);
		
		// Clears state inherited from the base class before the views are bound, so a previous
		// record does not leak into this one.
		resetState();
		setupBase(s());
	    initViews();
	    return rootView;	    
	}
	private void initViews() {
		
		dateText = (TextView) rootView.findViewById(ViewIds.visitDateText);
		
		titleField = rootView.findViewById(ViewIds.newTitle);
		dateButton = (ImageButton)rootView.findViewById(ViewIds.dateButton);
		resultField = rootView.findViewById(ViewIds.newResult);
		doctorField = rootView.findViewById(ViewIds.doctorName);
		doctorButton = rootView.findViewById(ViewIds.doctorButton);
		placeField = rootView.findViewById(ViewIds.placeName);
		placeButton = rootView.findViewById(ViewIds.placeButton);
		photoButton = (ImageButton)rootView.findViewById(ViewIds.newPhotoButton);
		galleryButton = (ImageButton)rootView.findViewById(ViewIds.newGalleryButton);
		videoButton = (ImageButton)rootView.findViewById(ViewIds.newVideoButton);
		saveButton = rootView.findViewById(ViewIds.newSaveButton);
		imagesTable = rootView.findViewById(ViewIds.newImagesTable);
		
		imageHelper = new MediaThumbnails();
		
		System.out.println("------------------------------------------");
		try {
			loadData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    setListeners();
	    
	}
	private void loadData() throws JSONException {
		// The date defaults to today and is replaced by the saved date when the fragment comes
		// back from the camera.
		visitDate = AppUtils.getTodayDate();

		imageArray=new JSONArray();
		Bundle extras = s().getIntent().getExtras();
		if (extras != null) {
			String surgeryDataStr = extras.getString("stData");
			// The keys read here are "surgTitle" and "surgResult", written by the buttons below;
			// this screen writes no surgID.
			if(surgeryDataStr != null){
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + surgeryDataStr);
			
    			JSONObject response = new JSONObject(surgeryDataStr);
    			
    			titleField.setText(response.getString("surgTitle"));
    			resultField.setText(response.getString("surgResult"));
    			doctorField.setText(response.getString("doctorName"));
    			placeField.setText(response.getString("placeName"));
    			visitDate = response.getString("visitDate");
			}
			String imgUrlStr = extras.getString("imgUrl");
			// The array text must be valid JSON when present; an empty string throws and stops the
			// date picker from being built.
			if(imgUrlStr != null)
			{
				imageArray=new JSONArray(extras.getString("imgUrl"));
				imageHelper.populateRows(s(), this);
			}
		}
		// visitDate must have the "d/m/y" form, for example "5/3/2024" opens the picker on day 5
		// of month index 2.
		String[] datePieces = visitDate.split("/");
		datePicker = new DatePickerDialog(s(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear,
								  int dayOfMonth) {
				// The picker's month starts at 0, hence the plus one.
				visitDate = AppUtils.formatDate(dayOfMonth, (monthOfYear + 1), year);
				AppUtils helper = new AppUtils();
				dateText.setText(helper.formatDisplayDate(s(), visitDate));
			}
		}, Integer.parseInt(datePieces[2]), Integer.parseInt(datePieces[1]) - 1,
				Integer.parseInt(datePieces[0]));
		
		AppUtils helper = new AppUtils();
		dateText.setText(helper.formatDisplayDate(s(), visitDate));
	}
	
	private void setListeners() {
		setupDoctorField();
		setupPlaceField();
		titleField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					loadSuggestions(titleField, "78.", "f3", "");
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
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgTitle", titleField.getText());
					formData.put("surgResult", resultField.getText());
					formData.put("doctorName", doctorField.getText());
					formData.put("placeName", placeField.getText());
					formData.put("visitDate", visitDate);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(s(), CameraAPI.class);
				System.out.println("***********************************" + formData.toString());
				System.out.println(imageArray);
				System.out.println(imageArray.toString());
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", formData.toString());
				intent.putExtra("imgUrl", imageArray.toString());
				intent.putExtra("activity", "ActivitySurgery");
				L1(intent);
			}
		});
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				JSONObject formData = new JSONObject();
				try {
					formData.put("surgTitle", titleField.getText());
					formData.put("surgResult", resultField.getText());
					formData.put("visitDate", visitDate);
					formData.put("doctorName", doctorField.getText());
					formData.put("placeName", placeField.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Intent intent = new Intent(s(), CameraAPI.class);
				System.out.println("***********************************" + formData.toString());
				System.out.println(imageArray);
				System.out.println(imageArray.toString());
				intent.putExtra("mediaType", "vid");
				intent.putExtra("stData", formData.toString());
				intent.putExtra("imgUrl", imageArray.toString());
				intent.putExtra("activity", "ActivitySurgery");
				L1(intent);
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v){
	    		openGallery();
	    	}
	    });
	      
	    saveButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v){
	        	if (restricted && !fullAccess)
	    		{
	    			showRestrictedMessage();
	    		}
	    		else{
	    			// Full or extra access grants saving; otherwise canSave keeps whatever value
	    			// the base class gave it.
	    			if(fullAccess || extraAccess)
	    				canSave = true;
	    			if (!canSave)
	        		{
	        			showCannotSaveMessage();
	        		}
	        		else{
	        			
	        			// Attached media makes title and result optional; only doctor and place
	        			// are then checked.
	        			if(imageArray.length() > 0) {
	        				if(validateDoctor()) {
								if(validatePlace()) {
									submit();
								}
							}
		    			} else {
		    				if (titleField.getText().toString().trim().equals(""))
				    		{
				    			Toast.makeText(s(),
										Z(StringIds2.titleRequired),
						                Toast.LENGTH_SHORT).show();
				    			return;
				    		}
		    				if (resultField.getText().toString().trim().equals(""))
		    				{
		    					Toast.makeText(s(),
		    							Z(StringIds2.reportRequired),
		    							Toast.LENGTH_SHORT).show();
		    					return;
		    				}
		    				if(validateDoctor()) {
								if(validatePlace()) {
									submit();
								}
							}
		    			}
	        		}	    			
	    		}								    
	          }
	      	});
	}
	public void submitNew() {
		startInsert();
	}

	@Override
	public void submit() {
		submitNew();
	}

	/**
	 * Inserts through VisitRepository, then refreshes the "78." list without edit mode and closes
	 * the activity.
	 */
	@Override
	protected void saveRecord() {
		CloudContactsHelper helper = new CloudContactsHelper(s());
		
		VisitRepository repo = new VisitRepository(helper);
		
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
		System.out.println(imageArray.toString());
		repo.insertVisit(titleField.getText().toString().trim(),
				resultField.getText().toString().trim(), imageArray.toString(),
				statusVal, visitDate, typeVal, syncOffline, 
				doctorField.getText().toString(), placeField.getText().toString(), fullAccess, s());

		Toast.makeText(s(), Z(StringIds2.saveSuccess), Toast.LENGTH_SHORT).show();
		refreshList(s(), "78.", false);
		s().finish();	
	}
}
