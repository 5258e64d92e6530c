/*
 * Runs the form for editing an existing radiology visit, with title, report, doctor, place, date
 * and media. onCreateView takes the record from the activity's pager adapter and fills the form
 * from it if present. Otherwise loadExtras refills it from intent extras written by the camera
 * buttons, and a still-missing date falls back to today. The visit id radId and folder id folderId
 * travel through every round trip, so the save targets the same record. Submitting validates the
 * inputs and checks the subscription flags, then uploads the files into the folder;
 * onUploadComplete updates the visit and closes the activity.
 */
package app.radiology2;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.ActivityRad;
import com.melleza.library.CameraAPI;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class RadiologyFormFragment extends BaseFragment {
	AutoCompleteTextView titleField;
	EditText reportField;
	ImageButton imageButton, videoButton;
	View rootView;
	MediaThumbnails imageUploader;
	TextView dateLabel;
	/**
	 * Record handed over through the pager adapter's visitData. When it is null, the form is
	 * refilled from intent extras instead.
	 */
	JSONObject existingData;
	String visitDate;
	DatePickerDialog datePicker;
	ImageButton dateButton;
	/**
	 * Id of the visit being edited, read from "radID" in either source and passed first to
	 * updateVisit.
	 */
	String radId;

	public static RadiologyFormFragment newInstance(String tag) {
		System.out.println("++++++++++++++++++++++++++++++++++++>>>>>>>>>>>>>>>>>..");
		RadiologyFormFragment fragment = new RadiologyFormFragment();
		return fragment;
	}
	
	/**
	 * Unlike the exam form there is no try here: a missing key makes getString throw, which ends
	 * bindViews early in onCreateView's catch and leaves the date picker and listeners unset. When
	 * stData is absent visitDate stays null, and bindViews then fills in today.
	 */
	private void loadExtras() throws JSONException {
		pendingFiles = new JSONArray();
		Bundle extras = (Bundle) getActivity().getIntent().getExtras();
		if (extras != null) {
			String sim = extras.getString("stData");

			if (sim != null) {
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + sim);
				JSONObject st = new JSONObject(sim);
				radId = st.getString("radID");
				AppUtils appUtils = new AppUtils();
				titleField.setText(st.getString("radTitle"));
				reportField.setText(st.getString("radRep"));
				nameInput.setText(st.getString("doctorName"));
				secondaryInput.setText(st.getString("placeName"));
				visitDate = st.getString("visitDate");
				// folderId comes from "oldImgUrl", which the camera buttons write back from the
				// same field, so the folder id survives the round trip.
				folderId = st.getString("oldImgUrl");
			}

			// The file list is restored apart from stData, so it comes back even when stData is
			// absent.
			String imgUrlStr = extras.getString("imgUrl");
			System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>imgUrlStr>>" + imgUrlStr);
			if (imgUrlStr != null) {
				pendingFiles = new JSONArray(extras.getString("imgUrl"));
				imageUploader.populateRows(getActivity(), RadiologyFormFragment.this);
			}
		}
	}
	private void setListeners() {
		bindNameListeners();
		bindSecondaryListeners();
		
		titleField.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            try {
						setupAutoComplete(titleField, "75.", "f3", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	return false;
		        }
		    });
		
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				datePicker.show();

			}
		});
		// Packs radID and oldImgUrl as well as the visible fields under "stData", and the file
		// list under "imgUrl", matching what loadExtras reads. It then starts the image camera
		// tagged with ActivityRad.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radID", radId);
					st.put("radTitle", titleField.getText());
					st.put("radRep", reportField.getText());
					st.put("doctorName", nameInput.getText());
					st.put("placeName", secondaryInput.getText());
					st.put("visitDate", visitDate);
					st.put("oldImgUrl", folderId);
				} catch (JSONException ane) {
					ane.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", st.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivityRad");
				startActivity(intent);
			}
		});
		// Differs from the image button only in mediaType "vid".
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radID", radId);
					st.put("radTitle", titleField.getText());
					st.put("radRep", reportField.getText());
					st.put("doctorName", nameInput.getText());
					st.put("placeName", secondaryInput.getText());
					st.put("visitDate", visitDate);
					st.put("oldImgUrl", folderId);
				} catch (JSONException ane) {
					ane.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + st.toString());
				System.out.println(pendingFiles);
				System.out.println(pendingFiles.toString());
				intent.putExtra("mediaType", "vid");
				intent.putExtra("stData", st.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivityRad");
				startActivity(intent);
			}
		});
		
		pickMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPickerMenu();
			}			
		});
		
		// No subscription check happens here; submitVisit makes it after validation. With
		// attachments only the doctor and place inputs are checked. With none, the trimmed title
		// and report must both be non-empty, and the first blank one is reported in a toast.
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pendingFiles.length() > 0) {
					if (validateNameInput() && validateSecondaryInput())
						onSubmit();				
				} 
				else {
					if (titleField.getText().toString().trim().equals(""))
					{
						Toast.makeText(getActivity(), getString(StringIds2.titleRequired), Toast.LENGTH_SHORT).show();	                	
						return;
					}
					if (reportField.getText().toString().trim().equals(""))
					{
						Toast.makeText(getActivity(), getString(StringIds2.reportRequired), Toast.LENGTH_SHORT).show();	                	
						return;
					}	
					if (validateNameInput() && validateSecondaryInput())
						onSubmit();				
				}				
			}
		});
	}

	/**
	 * Views and imageUploader are set before either source is read, because both paths write into
	 * the fields and may call populateRows. pendingFiles is reset so it is empty when no file list
	 * is found.
	 */
	private void bindViews() throws JSONException {

		dateLabel = (TextView) rootView.findViewById(ViewIds.dateLabel);
		pendingFiles = new JSONArray();
		titleField = (AutoCompleteTextView) rootView.findViewById(ViewIds.radTitleField);
		reportField = (EditText) rootView.findViewById(ViewIds.radReportField);
		nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorField);
		browseButton = (ImageButton) rootView.findViewById(ViewIds.cameraButton);
		secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeField);
		browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);
		submitButton = (Button) rootView.findViewById(ViewIds.radSaveButton);
		attachmentTable = (TableLayout) rootView.findViewById(ViewIds.radTable);
		imageButton = (ImageButton) rootView.findViewById(ViewIds.radImageButton);
		videoButton = (ImageButton) rootView.findViewById(ViewIds.radVideoButton);
		pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.radMediaButton);
		dateButton = (ImageButton) rootView.findViewById(ViewIds.dateButton);
		imageUploader = new MediaThumbnails();
		
		if (existingData != null) {
			AppUtils appUtils = new AppUtils();

			radId = existingData.getString("radID");
			titleField.setText(existingData.getString("radTitle"));
			reportField.setText(existingData.getString("radRep"));
			nameInput.setText(existingData.getString("doctorName"));
			secondaryInput.setText(existingData.getString("placeName"));
			// The date is built by getDateFromStamp from "f1" and "visitDate". The split below
			// needs it to yield three day/month/year parts.
			visitDate = appUtils.getDateFromStamp(existingData.getString("f1"), existingData.getString("visitDate"));
			
			String imgUrlStr = existingData.getString("imgUrl");
			folderId = existingData.getString("oldImgUrl");

			// An empty imgUrl leaves pendingFiles empty and builds no thumbnail rows.
			if (imgUrlStr != null && !imgUrlStr.equals("")) {
				pendingFiles = new JSONArray(existingData.getString("imgUrl"));
				imageUploader.populateRows(getActivity(), RadiologyFormFragment.this);
			}
		} else {
			loadExtras();
			if (visitDate == null) {
				// Calendar.MONTH is zero-based, so one is added to match the 1 to 12 month that
				// visitDate holds everywhere else.
				Calendar today = Calendar.getInstance();
				visitDate = AppUtils.formatDate(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
			}
		}

		// visitDate is day/month/year
		String[] separated = visitDate.split("/");

		// The picker takes a zero-based month, so the parsed month is lowered by one and the
		// callback raises it again. A date with month 12 opens on index 11 and saves 12 back.
		datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				visitDate = AppUtils.formatDate(day, month + 1, year);				
				AppUtils appUtils = new AppUtils();
				dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
			}
		}, Integer.parseInt(separated[2]), Integer.parseInt(separated[1]) - 1, Integer.parseInt(separated[0]));
		
	
		// Shows the starting date before any pick is made.
		AppUtils appUtils = new AppUtils();
		dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));

		// Bound last, after radId, folderId and pendingFiles are set from whichever source
		// applied.
		setListeners();
	}

	/**
	 * A cloud plan that is bought but not active yet is sent to subscribe; otherwise the new files
	 * are uploaded and the record is updated in onUploadComplete.
	 */
	public void submitVisit() {
		if (canAttachImages && !canUploadToCloud) {
			showSubscribeDialog();
		} else {
			uploadPendingFilesToFolder();
		}
	}

	public void onSubmit() {
		submitVisit();
	}

	/**
	 * Updates the row for radId in place and passes folderId along with the file list; unlike the
	 * exam form's insert, no session token is passed. Then it shows the saved toast, calls
	 * onPickerShown with "75." and closes the activity.
	 */
	@Override
	protected void onUploadComplete() {
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		VisitRepository vr = new VisitRepository(dbHelper);
		vr.updateVisit(radId, 
	    			titleField.getText().toString().trim(),
	        		reportField.getText().toString().trim(),
	    			pendingFiles.toString(),
	    			visitDate,
	    			nameResult,
	    			secondaryResult, 
	    			nameInput.getText().toString(),
	    			secondaryInput.getText().toString(),
	    			canUploadToCloud, 
	    			getActivity(),
	    			folderId);
		
		Toast.makeText(getActivity(), getString(StringIds2.radSaved), Toast.LENGTH_SHORT).show();
		onPickerShown(getActivity(), "75.", false);
		getActivity().finish();
	}
	/**
	 * The cast means this fragment expects to be hosted by ActivityRad; any other host throws
	 * ClassCastException. initWithContext runs before bindViews, and a JSONException from either
	 * source is printed while the view built so far is still returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.radiologyForm, container, false);
		existingData = ((ActivityRad) getActivity()).pagerAdapter.visitData;
		

		initWithContext(getActivity());

		try {
			bindViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rootView;
	}
}
