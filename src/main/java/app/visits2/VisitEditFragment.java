/*
 * Shows one existing visit in an editable form and writes the changes back. onCreateView takes the
 * visit JSON from the hosting ActivityVisit's sectionsAdapter. loadVisit then fills the inputs,
 * builds the time dialog, and calls setupDatePicker and setupListeners in that order. The date and
 * time are kept twice: visitDate and visitTimeRaw hold the values that get saved, while the inputs
 * show formatted text. Saving validates the doctor and place inputs, passes everything to
 * VisitRepository.updateVisit and closes the activity.
 */
package app.visits2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melleza.ActivityVisit;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitEditFragment extends BaseFragment {
	
	
	/**
	 * Key of the row being edited, read from "visitID" and used as the where value of the update.
	 */
	String visitId;
	
	/**
	 * Visit with the keys visitID, visitDate, visitTime, note, visitType, doctorName and
	 * placeName; each is read with getString, so a missing key throws JSONException.
	 */
	JSONObject visitData;
	private EditText noteInput;
	
	
	private ScrollView scrollView;
	Button saveButton;
	RadioGroup typeGroup;
	
	/**
	 * Must run after loadVisit has set visitDate, dateInput and timeInput. visitDate is split on
	 * "/" as day, month, year, so a value without three numeric parts fails in the index or in
	 * parseInt.
	 */
	private void setupDatePicker()
	{
		final String  arr[] = visitDate.split("/");
		// The dialog opens on the stored date, with the month part lowered by one for its
		// zero-based months; for example, parts "05" and "03" give day 5 and month index 2.
		datePicker = new DatePickerDialog(getContext(),
		new DatePickerDialog.OnDateSetListener() {
		
			@Override
			public void onDateSet(DatePicker view, int year, int month,
					int day) {

				// DatePickerDialog months count from 0, so a picked March arrives as 2 and is
				// stored as 3.
				month++;
				visitDate = AppUtils.formatDate(day, 
														month, 
														year);
				
				
						// The shown text is rebuilt from the new visitDate, so the input and the
						// value that gets saved stay in step.
						AppUtils appUtils = new AppUtils();
						dateInput.setText(
								appUtils.formatDisplayDate(
											getContext(), 
											visitDate));
						
			}
		}, Integer.parseInt(arr[2]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[0]));
		
		
		
		// Touching the field opens the dialog; returning false lets the EditText still handle the
		// event itself.
		dateInput.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				dateInput.setFocusable(true);
				dateInput.requestFocus();
				
				datePicker.show();
				
								
				return false;
			}
			
		});
	
		// Same pattern for the time field; timePicker is built in loadVisit before this method is
		// called.
		timeInput.setOnTouchListener(new View.OnTouchListener()
		{
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				timeInput.setFocusable(true);
				timeInput.requestFocus();
				
				timePicker.show();
				
				return false;
			}
			
		});
	
	}
	/**
	 * Wires the doctor and place input listeners first, then the save button.
	 */
	private void setupListeners()
	{
		
		bindNameListeners();
	
		bindSecondaryListeners();
		
		
		saveButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
			
				// Short-circuit: if the doctor input fails, the place input is not checked, and
				// nothing is saved unless both pass.
				if (!validateNameInput() || !validateSecondaryInput())
					return;
				 onSave();
			}
		});
	}
	/**
	 * Looks up the views, copies the visit into them and prepares both pickers. The JSON reads are
	 * spread through the method, so a missing key stops it part way and skips setupDatePicker and
	 * setupListeners.
	 */
	private void loadVisit() throws JSONException
	{
	
		scrollView = (ScrollView) rootView
											.findViewById(ViewIds.scroll_view);

		
		
		noteInput = (EditText) rootView
											.findViewById(ViewIds.note_input);
	
		
		saveButton = (Button) rootView
											.findViewById(ViewIds.save_button);
	
	
		nameInput = 
				(AutoCompleteTextView) rootView
				.findViewById(ViewIds.doctor_input);
		
		browseButton = 
		        (ImageButton) rootView.findViewById(ViewIds.doctor_picker_button);


	
		
		visitId = visitData.getString("visitID");
		
		dateInput = (EditText) rootView.findViewById(ViewIds.date_input);
		timeInput = (EditText) rootView.findViewById(ViewIds.time_input);
		visitDate = visitData.getString("visitDate");
		visitTimeRaw = visitData.getString("visitTime");
		
		
		
		
		typeGroup = (RadioGroup) rootView.findViewById(ViewIds.type_group);
	
		
		String note = visitData.getString("note");
			
		
		noteInput.setText(note);
		
		
		String vType = visitData.getString("visitType");
		

		AppUtils appUtils = new AppUtils();
		
		dateInput.setText(
						appUtils.formatDisplayDate(
													getContext(), 
													visitDate
												));
		
		
		nameInput.setText(visitData.getString("doctorName"));
		
		secondaryInput = 
				(AutoCompleteTextView) rootView
				.findViewById(ViewIds.place_input);
		
		browseSecondaryButton = 
		        (ImageButton) rootView.findViewById(ViewIds.place_picker_button);
	
		secondaryInput.setText(visitData.getString("placeName"));

		
		
		// Only the exact value "new" selects type_new; any other stored type, such as "rec",
		// selects follow-up. saveVisit maps the buttons back the same way.
		if (vType.equals("new"))
			typeGroup.check(ViewIds.type_new);
		else
			typeGroup.check(ViewIds.type_follow_up);
		
		
		
		noteInput.setOnTouchListener( new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				System.out.println(100);
				// Keeps the surrounding ScrollView from taking the gesture, so the note field can
				// scroll its own text; returning false keeps normal EditText handling.
				scrollView.requestDisallowInterceptTouchEvent(true);
				return false;
			}
			
		});
		// A visit with no stored time gets the current time, both as display text and as the raw
		// value that will be saved.
		if (visitTimeRaw.equals(""))
		{
			visitTimeText = AppUtils.getTimeWithAmPm(getContext());
			visitTimeRaw = AppUtils.getHourMinute();
		}
		else
		{
			visitTimeText = 
					AppUtils.formatTime12h(visitTimeRaw, getContext() ); 
	
		}
		// In a non-English locale the raw 24-hour value is shown as is, and the time dialog below
		// runs in 24-hour mode.
		boolean notEnglish = AppUtils.isNotEnglishLocale();
		
		if(notEnglish)
			visitTimeText = visitTimeRaw;
		
		
		
		timeInput.setText(visitTimeText);
		
		
	
		// Entries 3 and 1 of this array are passed below as the dialog's starting hour and minute.
		timeParts = AppUtils.getTimeParts(getContext());
		
		
		timePicker = new TimePickerDialog(
											  getActivity(),
									new TimePickerDialog.OnTimeSetListener() {

									    @Override
									    public void onTimeSet(TimePicker timePicker, 
									    					  int hourOfDay, 
									    					  int minute) {
									    	
									    	// In 24-hour mode the shown and the stored value are
									    	// the same zero-padded "HH:mm"; for example, 9 and 5
									    	// give "09:05".
									    	if (notEnglish)
									    	{
									    		visitTimeText = AppUtils.padTwoDigits(hourOfDay) + ":" 
														+ AppUtils.padTwoDigits(minute);
									    		
									    		visitTimeRaw = visitTimeText;
									    		
									    		timeInput.setText(visitTimeText);
									    		
									    		return;
									    	}
									    	
									    	
									    	int hours = hourOfDay;
									    	int minutes = minute;
									    	String timeSet = "";
									        // Converts to 12-hour time: 0 becomes 12 am, 12 stays
									        // 12 pm, and 13 to 23 drop 12 and become pm. For
									        // example, 14:07 shows "02:07" plus the pm string.
									        if (hours > 12) {
									            hours -= 12;
									            timeSet = getContext().getString(StringIds2.pm);
									        } else if (hours == 0) {
									            hours += 12;
									            timeSet = getContext().getString(StringIds2.am);
									        } else if (hours == 12)
									            timeSet = getContext().getString(StringIds2.pm);
									        else
									            timeSet = getContext().getString(StringIds2.am);
									    

									        String minutesStr = "";
									        if (minutes < 10)
									            minutesStr = "0" + minutes;
									        else
									            minutesStr = "" + minutes;

									        String hoursStr = "";
									        if (hours < 10)
									            hoursStr = "0" + hours;
									        else
									            hoursStr = "" + hours;
									    
									        
									        
									        String hoursStr24 = "";
									        if (hourOfDay < 10)
									            hoursStr24 = "0" + hourOfDay;
									        else
									            hoursStr24 = "" + hourOfDay;
									    
									        
									        String value = hoursStr + ":" + minutesStr + " " + timeSet;

									        visitTimeText = value;
									        
									        // The stored value is built from hourOfDay, so 14:07
									        // is saved as "14:07" whatever the display shows.
									        visitTimeRaw = hoursStr24 + ":"
						        					+ minutesStr ;
									          
									       
									        timeInput.setText(visitTimeText);
									    }
									}, timeParts[3], timeParts[1], notEnglish);
		
		
		
		
		// Called after timePicker exists, because the time field's touch listener set up there
		// opens it.
		setupDatePicker();
		
		setupListeners();
	}
	/**
	 * Set in loadVisit and read later by the picker callbacks and by saveVisit.
	 */
	EditText dateInput;
	EditText timeInput;
	DatePickerDialog datePicker;
	TimePickerDialog timePicker;
	String visitDate;
	/**
	 * visitTimeText is what the time field shows; visitTimeRaw is the zero-padded 24-hour "HH:mm"
	 * that is passed to the repository.
	 */
	String visitTimeText;
	String visitTimeRaw;
	int timeParts[];
	
	/**
	 * Returns a fresh fragment; the visit is taken from the activity in onCreateView, not from
	 * arguments.
	 */
	public static VisitEditFragment newInstance(String arg) {
		System.out.println("Allaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaah");
		VisitEditFragment f = new VisitEditFragment();
		return f;
	}
	
	public void onSave()
	{
		saveVisit();

	}
	
	/**
	 * Passes the form to VisitRepository.updateVisit, which writes the local row and also the
	 * cloud document when canUploadToCloud is set.
	 */
	public void saveVisit()
	{
		
		
		
		// A cloud account whose cloud plan is not active gets the subscribe notice.
		if (canAttachImages && !canUploadToCloud)
		{
			showSubscribeDialog();
			return;
		}
		
		
		
		 String patientId = ((ActivityVisit) getActivity()).patientId;

		
				int selectedId = typeGroup.getCheckedRadioButtonId();

				// A follow-up is saved as "rec" and anything else as "new", matching the check in
				// loadVisit.
				String visitType = (selectedId == ViewIds.type_follow_up) ? "rec" : "new";
				
				// nameResult and secondaryResult go in as the doctor and place ids, the typed text
				// of the two inputs goes in as their names, and the note is trimmed.
				DatabaseHelper db = new DatabaseHelper(getActivity());
				
				(new VisitRepository(db)).updateVisit(visitId, 
						
									this.visitDate, 
									
									this.visitTimeRaw,
									
									visitType, 
									
									nameResult,
									
									noteInput
									.getText().toString().trim(), 
									
									secondaryResult,
							
									nameInput
						.getText().toString(),
						
						
						secondaryInput
						.getText().toString(),
					
									canUploadToCloud,
									
									getActivity());
									
		
				Toast.makeText(getActivity(), getString(StringIds2.visit_saved),
											Toast.LENGTH_SHORT).show();
				// Closing the activity ends the edit right after the toast.
				getActivity().finish();
				
				
				
			}
       
	
    View rootView;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		rootView = inflater.inflate(
											LayoutIds.visit_edit_fragment, 
											container, 
											false);
		
		
		// sectionsAdapter.visit must already be set when this view is created; VisitListAdapter
		// sets it before it calls onEdit.
		visitData = 
				((ActivityVisit) getActivity())
					.sectionsAdapter.visit;

		initWithContext(getActivity());
		
		// A JSONException is only printed, so the view is still returned with whatever loadVisit
		// filled in before the failure.
		try {
			loadVisit();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		System.out.println(visitData);
		return rootView;
	}
}
