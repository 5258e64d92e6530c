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

import common.AppUtils;
import common.BaseFragment;
import app.data.CloudContactsHelper;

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
	String visitDate;
	DatePickerDialog datePicker;
	ImageButton dateButton;

	public static ExamFormFragment newInstance() {
		ExamFormFragment fragment = new ExamFormFragment();		
		return fragment;
	}
	
	private void loadExtras() throws JSONException {
		// Defaults to today so the date parsing below always has a value when no extras arrive.
		visitDate = AppUtils.getCurrentDate();
		imageUrls = new JSONArray();
		Bundle extras = (Bundle) getActivity().getIntent().getExtras();

		if (extras != null) {
			String sim = extras.getString("stData");

			if (sim != null) {
				System.out.println("TTTTTTTTTTTTTTTT>>>>>>>>" + sim);
				JSONObject st = new JSONObject(sim);
				// Uses "radResult" rather than the radiology form's "radRep"; the camera buttons
				// below write the same key so the round trip matches.
				titleField.setText(st.getString("radTitle"));
				resultField.setText(st.getString("radResult"));
				doctorField.setText(st.getString("doctorName"));
				placeField.setText(st.getString("placeName"));
				visitDate = st.getString("visitDate");
				
			}

			// A missing "imgUrl" extra leaves the empty list set above.
			if (extras.getString("imgUrl") != null) {
				imageUrls = new JSONArray(extras.getString("imgUrl"));
				imageUploader.populateRows(getActivity(), ExamFormFragment.this);
			}
		}		
		
		// visitDate is day/month/year
		String[] separated = visitDate.split("/");

		// The month is shifted down by one for the dialog and back up by one when a date is
		// picked.
		datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker v, int year, int month, int day) {
				visitDate = AppUtils.formatDate(day, month + 1, year);
				
				AppUtils appUtils = new AppUtils();
				dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
			}
		}, Integer.parseInt(separated[2]), Integer.parseInt(separated[1]) - 1, Integer.parseInt(separated[0]));
		
		AppUtils appUtils = new AppUtils();
		dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
	}

	private void setListeners() {
		setupToolbar();
		setupSpinners();
		
		titleField.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            try {
					showLookup(titleField, "75.", "f3", "");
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
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radTitle", titleField.getText());
					st.put("radResult", resultField.getText());
					st.put("doctorName", doctorField.getText());
					st.put("placeName", placeField.getText());
					st.put("visitDate", visitDate);
				} catch (JSONException ane) {
					ane.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + st.toString());
				System.out.println(imageUrls);
				System.out.println(imageUrls.toString());
				intent.putExtra("mediaType", "img");
				intent.putExtra("stData", st.toString());
				intent.putExtra("imgUrl", imageUrls.toString());
				intent.putExtra("activity", "ActivityRad");
				startCapture(intent);
			}
		});
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject st = new JSONObject();
				try {
					st.put("radTitle", titleField.getText());
					st.put("radResult", resultField.getText());
					st.put("visitDate", visitDate);
					st.put("doctorName", doctorField.getText());
					st.put("placeName", placeField.getText());
				} catch (JSONException ane) {
					ane.printStackTrace();
				}
				Intent intent = new Intent(getActivity(), CameraAPI.class);
				System.out.println("***********************************" + st.toString());
				System.out.println(imageUrls);
				System.out.println(imageUrls.toString());
				intent.putExtra("mediaType", "vid");
				intent.putExtra("stData", st.toString());
				intent.putExtra("imgUrl", imageUrls.toString());
				intent.putExtra("activity", "ActivityRad");
				startCapture(intent);
			}
		});
		
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMediaPicker();				
			}			
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Editable and not yet submitted leaves without saving before any validation runs.
				if (editable && !submitted) {
					finishWithoutSaving();
				} else {
					// Submitted or changed data counts as confirmed; otherwise the screen closes
					// without saving.
					if (submitted || dirty) {
						confirmed = true;
					}

					if (!confirmed) {
						finishWithoutSaving();
					} else {
						// Attached media lets title and result be empty; otherwise both are
						// required.
						if (imageUrls.length() > 0) {
							if (validateDate() && validateFields())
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
							
							if (validateDate() && validateFields())
								onSubmit();				
						}
					}
				}				
			}
		});
	}

	private void bindViews() {
		dateLabel = (TextView) rootView.findViewById(ViewIds.dateLabel);
		titleField = (AutoCompleteTextView) rootView.findViewById(ViewIds.examTitleField);
		dateButton = (ImageButton) rootView.findViewById(ViewIds.dateButton);
		resultField = (EditText) rootView.findViewById(ViewIds.examResultField);
		doctorField = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorField);
		cameraButton = (ImageButton) rootView.findViewById(ViewIds.cameraButton);
		placeField = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeField);
		placeButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);
		imageButton = (ImageButton) rootView.findViewById(ViewIds.examImageButton);
		mediaButton = (ImageButton) rootView.findViewById(ViewIds.examMediaButton);
		videoButton = (ImageButton) rootView.findViewById(ViewIds.examVideoButton);
		saveButton = (Button) rootView.findViewById(ViewIds.examSaveButton);
		tableLayout = (TableLayout) rootView.findViewById(ViewIds.examTable);
		imageUploader = new MediaThumbnails();
		
		System.out.println("------------------------------------------");
		// A JSON error in the extras is only logged; listeners are still attached so the form
		// stays usable.
		try {
			loadExtras();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setListeners();
	}

	public void submitVisit() {
		prepareData();
	}

	@Override
	public void onSubmit() {
		submitVisit();
	}

	@Override
	protected void saveToFirestore() {
		CloudContactsHelper cloudContactsHelper = new CloudContactsHelper(getActivity());
		VisitRepository vr = new VisitRepository(cloudContactsHelper);
		// Always adds a new record, unlike the radiology form which updates one by id.
		vr.addVisit(
					titleField.getText().toString().trim(),
					resultField.getText().toString().trim(),
	    			imageUrls.toString(),
	    			recordId,
	    			visitDate,
	    			userId,
	    			unitId, 
	    			doctorField.getText().toString(),
	    			placeField.getText().toString(),
	    			submitted, 
	    			getActivity());
		
		Toast.makeText(getActivity(), getString(StringIds2.examSaved), Toast.LENGTH_SHORT).show();
		notifySaved(getActivity(), "75.", false);
		getActivity().finish();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.examForm, container, false);
		// Called before prepareFragment and bindViews so the views exist when they are looked up.
		prepareLayout();
		prepareFragment(getActivity());
		bindViews();
		return rootView;
	}
}
