/*
 * Runs a form for recording a new exam visit with a title, result text, doctor, place, date and
 * attached images or video. onCreateView prepares the base, then bindViews finds the views,
 * loadExtras restores any state carried in the activity's intent, and setListeners wires the
 * buttons. The camera buttons pack the current form into intent extras under the same keys
 * loadExtras reads, so a screen started with those extras gets the form refilled. Saving checks
 * the subscription flags and validates the inputs. It then hands the files to the base upload, and
 * onUploadComplete inserts the visit and closes the activity.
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

public class ExamFormFragment extends BaseFragment {
	AutoCompleteTextView titleField;
	EditText resultField;
	ImageButton imageButton, videoButton;
	View rootView;
	MediaThumbnails imageUploader;
	TextView dateLabel;
	/**
	 * Held as day/month/year text. loadExtras and the picker callback write it, and the label and
	 * the saved record read it.
	 */
	String visitDate;
	DatePickerDialog datePicker;
	ImageButton dateButton;

	public static ExamFormFragment newInstance() {
		ExamFormFragment fragment = new ExamFormFragment();		
		return fragment;
	}
	
	private void loadExtras() throws JSONException {
		// Defaults to today so the picker and label have a date even with no extras. pendingFiles
		// starts empty so the submit check sees no attachments.
		visitDate = AppUtils.getTodayDate();
		pendingFiles = new JSONArray();
		Bundle extras = (Bundle) getActivity().getIntent().getExtras();

		if (extras != null) {
			// One try covers both extras. If a key is missing from stData, getString throws, and
			// restoring imgUrl is skipped too; fields set before the failing key keep their
			// values.
			try {
			String sim = extras.getString("stData");

			if (sim != null) {
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + sim);
				JSONObject st = new JSONObject(sim);
				titleField.setText(st.getString("radTitle"));
				resultField.setText(st.getString("radResult"));
				nameInput.setText(st.getString("doctorName"));
				secondaryInput.setText(st.getString("placeName"));
				visitDate = st.getString("visitDate");
				
			}

			// The file list is restored as a JSON array, and only after that are thumbnail rows
			// built through the uploader.
			if (extras.getString("imgUrl") != null) {
				pendingFiles = new JSONArray(extras.getString("imgUrl"));
				imageUploader.populateRows(getActivity(), ExamFormFragment.this);
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		
		// visitDate is day/month/year
		String[] separated = visitDate.split("/");

		// DatePicker months run 0 to 11 while visitDate keeps 1 to 12, so the initial month is
		// lowered by one and the callback raises it again. For a visitDate split into day 5 and
		// month 3, the dialog opens on month index 2, and picking that day writes month 3 back.
		datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				// Rebuilds visitDate from the picked day and refreshes the label, so the stored
				// and shown dates stay in step.
				visitDate = AppUtils.formatDate(day, month + 1, year);
				
				AppUtils appUtils = new AppUtils();
				dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
			}
		}, Integer.parseInt(separated[2]), Integer.parseInt(separated[1]) - 1, Integer.parseInt(separated[0]));
		
		// Shows the starting date, whether today or restored, before the picker is ever opened.
		AppUtils appUtils = new AppUtils();
		dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
	}

	private void setListeners() {
		bindNameListeners();
		bindSecondaryListeners();
		
		// Title autocomplete is set up on each touch with the "75." item tag and the "f3" key.
		// Returning false lets the field still receive the touch normally.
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
		// Packs the form as JSON under "stData" and the current file list under "imgUrl", the keys
		// loadExtras reads back. It then starts the camera screen for images, tagged with
		// ActivityRad.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radTitle", titleField.getText());
					st.put("radResult", resultField.getText());
					st.put("doctorName", nameInput.getText());
					st.put("placeName", secondaryInput.getText());
					st.put("visitDate", visitDate);
				} catch (JSONException ane) {
					ane.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + st.toString());
				System.out.println(pendingFiles);
				System.out.println(pendingFiles.toString());
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", st.toString());
				intent.putExtra("imgUrl", pendingFiles.toString());
				intent.putExtra("activity", "ActivityRad");
				startActivity(intent);
			}
		});
		// Same round trip as the image button but with mediaType "vid", so the form and file list
		// travel with a video capture too.
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radTitle", titleField.getText());
					st.put("radResult", resultField.getText());
					st.put("visitDate", visitDate);
					st.put("doctorName", nameInput.getText());
					st.put("placeName", secondaryInput.getText());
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

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A cloud plan that is bought but not active yet is sent to subscribe before
				// validation.
				if (canAttachImages && !canUploadToCloud) {
					showSubscribeDialog();
				} else {
					// Cloud upload or a local plan allows saving; otherwise limitReached keeps the
					// free allowance the base computed.
					if (canUploadToCloud || hasLocalSubscription) {
						limitReached = true;
					}

					// With neither cloud upload nor a local plan, the base's own limitReached
					// decides: false opens the subscribe dialog, and true goes on to validation.
					if (!limitReached) {
						showSubscribeDialog();
					} else {
						// With attachments only the doctor and place inputs are checked, and title
						// and result may be blank. Without attachments, the trimmed title and
						// result must both be non-empty, and the first empty one stops the save
						// with its own toast.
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
							if (resultField.getText().toString().trim().equals(""))
							{
								Toast.makeText(getActivity(), getString(StringIds2.reportRequired), Toast.LENGTH_SHORT).show();	                	
								return;
							}
							
							if (validateNameInput() && validateSecondaryInput())
								onSubmit();				
						}
					}
				}				
			}
		});
	}

	/**
	 * Every view, including dateLabel, and the imageUploader must exist before loadExtras, which
	 * writes into the fields and calls populateRows. Listeners are bound last, and a JSONException
	 * from loadExtras is printed while setListeners still runs.
	 */
	private void bindViews() {
		dateLabel = (TextView) rootView.findViewById(ViewIds.dateLabel);
		titleField = (AutoCompleteTextView) rootView.findViewById(ViewIds.examTitleField);
		dateButton = (ImageButton) rootView.findViewById(ViewIds.dateButton);
		resultField = (EditText) rootView.findViewById(ViewIds.examResultField);
		nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorField);
		browseButton = (ImageButton) rootView.findViewById(ViewIds.cameraButton);
		secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeField);
		browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);
		imageButton = (ImageButton) rootView.findViewById(ViewIds.examImageButton);
		pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.examMediaButton);
		videoButton = (ImageButton) rootView.findViewById(ViewIds.examVideoButton);
		submitButton = (Button) rootView.findViewById(ViewIds.examSaveButton);
		attachmentTable = (TableLayout) rootView.findViewById(ViewIds.examTable);
		imageUploader = new MediaThumbnails();
		
		System.out.println("------------------------------------------");
		try {
			loadExtras();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setListeners();
	}

	/**
	 * Starts the base upload of pending files; the visit row is written in onUploadComplete, not
	 * here.
	 */
	public void submitVisit() {
		uploadPendingFiles();
	}

	public void onSubmit() {
		submitVisit();
	}

	/**
	 * Doctor and place go in twice: as the base's nameResult and secondaryResult and as the raw
	 * text of both inputs. The file list is stored as JSON text beside the session token and the
	 * cloud flag. After the insert, onPickerShown gets the "75." tag with false and the activity
	 * closes.
	 */
	@Override
	protected void onUploadComplete() {
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		VisitRepository vr = new VisitRepository(dbHelper);
		vr.insertVisit(
					titleField.getText().toString().trim(),
					resultField.getText().toString().trim(),
	    			pendingFiles.toString(),
	    			sessionToken,
	    			visitDate,
	    			nameResult,
	    			secondaryResult, 
	    			nameInput.getText().toString(),
	    			secondaryInput.getText().toString(),
	    			canUploadToCloud, 
	    			getActivity());
		
		Toast.makeText(getActivity(), getString(StringIds2.examSaved), Toast.LENGTH_SHORT).show();
		onPickerShown(getActivity(), "75.", false);
		getActivity().finish();
	}

	/**
	 * ensureSessionToken runs before anything can submit, since onUploadComplete passes
	 * sessionToken. initWithContext precedes bindViews, so the base holds the activity before
	 * extras are loaded and listeners bound.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.examForm, container, false);
		ensureSessionToken();
		initWithContext(getActivity());
		bindViews();
		return rootView;
	}
}
