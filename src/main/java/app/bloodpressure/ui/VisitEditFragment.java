/*
 * Edits one stored blood pressure reading. setupViews reads the record in the hosting activity's
 * pagerAdapter.pendingRecord, sets three wheel pickers to its systolic, diastolic and pulse
 * values, fills in the note, and prepares date and time dialogs from its visitDate and dTime.
 * Picker selections and dialog results only update fields on the fragment. Nothing is written
 * until the save button passes its checks and hands those fields to BpRecordSaver.updateRecord,
 * after which the activity is finished. Time is kept twice: storedTime is the value that gets
 * saved, and displayTime is 12-hour with an AM/PM suffix only in English locales.
 */
package app.bloodpressure.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melleza.bloodPressure.ActivityBpressure;
import com.melleza.wheelPicker.WheelPicker;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds;
import app.data2.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitEditFragment extends  BaseFragment implements WheelPicker.OnItemSelectedListener{
	WheelPicker systolicPicker, diastolicPicker, pulsePicker;
	String[] optionValues;
	TextView dateLabel, timeLabel;
	/**
	 * storedTime holds the value passed to updateRecord, in 24-hour form once the time dialog has
	 * set it; displayTime is the text timeLabel shows.
	 */
	String visitDate, storedTime, displayTime;
	EditText noteInput;
	ImageButton dateButton, timeButton;
	DatePickerDialog datePickerDialog;
	TimePickerDialog timePickerDialog;
	int timeParts[];
	/**
	 * Defaults used only until setupViews overwrites them from the record; after that
	 * onItemSelected replaces them with the picker text.
	 */
	String systolic = "120", diastolic = "80", pulse = "73";
	String recordId;
	android.widget.Button saveButton;
	JSONObject record;
	View rootView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.bp_edit_fragment, container,false);
		initWithContext(getActivity());
		// If a key is missing from the record, a getString call in setupViews throws and setup
		// stops there; the exception is only printed, and the partly wired view is still returned.
		try {
			setupViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rootView;
	}

	private void setupViews() throws JSONException {
		final boolean notEnglish = AppUtils.isNotEnglishLocale();
		ActivityBpressure acticity = (ActivityBpressure)getActivity();
		// The record must already be in pendingRecord before this view is created; every value is
		// read with getString, so numbers arrive as text.
		record = acticity.pagerAdapter.pendingRecord;
		systolic = record.getString("syst");
		diastolic = record.getString("diast");
		pulse = record.getString("pulse");
		recordId = record.getString("recID");
		saveButton = rootView.findViewById(ViewIds.save_button);
		systolicPicker  = rootView.findViewById(ViewIds.systolic_picker);
        diastolicPicker = rootView.findViewById(ViewIds.diastolic_picker);
        pulsePicker     = rootView.findViewById(ViewIds.pulse_picker);
		noteInput = rootView.findViewById(ViewIds.note_input);
		noteInput.setText(record.getString("note"));
        systolicPicker.setOnItemSelectedListener(this);
        diastolicPicker.setOnItemSelectedListener(this);
        pulsePicker.setOnItemSelectedListener(this);
		// Each picker starts at the index of its stored value within the bp_values string array,
		// found by AppUtils.indexOfValue.
		optionValues = getResources().getStringArray(StyleIds.bp_values);
		systolicPicker.setSelectedPosition(AppUtils.indexOfValue(optionValues,systolic), false);
		diastolicPicker.setSelectedPosition(AppUtils.indexOfValue(optionValues,diastolic), false);
		pulsePicker.setSelectedPosition(AppUtils.indexOfValue(optionValues,pulse), false);
		// Date and time fields
		dateLabel = rootView.findViewById(ViewIds.date_label);
		timeLabel = rootView.findViewById(ViewIds.time_label);
		dateButton = rootView.findViewById(ViewIds.date_button);
		timeButton = rootView.findViewById(ViewIds.time_button);

		// Set initial visit date from record (stored as "DD/MM/YYYY")
		visitDate = record.getString("visitDate");

		String[] dateParts = visitDate.split("/");
		// DatePickerDialog uses zero-based months, so the month part is reduced by one here and
		// the callback adds one back: a stored month 3 opens as index 2, and a picked index 2 is
		// stored as month 3.
		datePickerDialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						VisitEditFragment.this.visitDate = AppUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
						AppUtils	appUtils = new AppUtils();
						VisitEditFragment.this.dateLabel.setText(appUtils.formatDisplayDate(getActivity(), VisitEditFragment.this.visitDate));
					}
				},
				Integer.parseInt(dateParts[2]),
				Integer.parseInt(dateParts[1]) - 1,
				Integer.parseInt(dateParts[0]));

		final String getDTime = record.getString("dTime");
		// In non-English locales the stored dTime is shown as is; otherwise only the display copy
		// is converted to 12-hour form and the stored value stays unchanged.
		if (notEnglish) {
			VisitEditFragment.this.displayTime = getDTime;
			VisitEditFragment.this.storedTime = getDTime;
		} else {
			VisitEditFragment.this.displayTime = AppUtils.formatTime12h(getDTime, getContext());
			VisitEditFragment.this.storedTime = getDTime;

		}

		// The time dialog opens at the hour and minute in indices 3 and 1 of the array from
		// getTimeParts, not at the record's dTime, and it uses the 24-hour view exactly when
		// notEnglish is true.
		timeParts = AppUtils.getTimeParts(getContext());
		timePickerDialog = new TimePickerDialog(getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						if (!notEnglish) {
							String amPm;
							// Maps hourOfDay to a 12-hour clock: 0 becomes 12 AM, 12 stays 12 PM,
							// 15 becomes 3 PM and 9 stays 9 AM; picking 15:07 gives displayTime
							// 03:07 PM and storedTime 15:07.
							int hour12 = 12;
							if (hourOfDay == 0) { amPm = getContext().getString(StringIds2.am); }
							else if (hourOfDay == 12) { amPm = getContext().getString(StringIds2.pm); }
							else if (hourOfDay > 12) { hour12 = hourOfDay - 12; amPm = getContext().getString(StringIds2.pm); }
							else { amPm = getContext().getString(StringIds2.am); hour12 = hourOfDay; }
							String hourStr24 = (hourOfDay < 10) ? "0" + hourOfDay : "" + hourOfDay;
							String hourStr12 = (hour12 < 10) ? "0" + hour12 : "" + hour12;
							String minuteStr = (minute < 10) ? "0" + minute : "" + minute;
							VisitEditFragment.this.displayTime = hourStr12 + ":" + minuteStr + " " + amPm;
							VisitEditFragment.this.storedTime = hourStr24 + ":" + minuteStr;
							timeLabel.setText(VisitEditFragment.this.displayTime);
						} else {
							// In 24-hour locales the display and stored values are the same
							// zero-padded HH:MM string.
							VisitEditFragment.this.displayTime = AppUtils.padTwoDigits(hourOfDay) + ":" + AppUtils.padTwoDigits(minute);
							VisitEditFragment.this.storedTime = VisitEditFragment.this.displayTime;
							timeLabel.setText(VisitEditFragment.this.displayTime);
						}
					}
				},
				timeParts[3],
				timeParts[1],
				notEnglish);

		dateLabel.setText( new AppUtils().formatDisplayDate(getActivity(), visitDate));
		timeLabel.setText( displayTime);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { datePickerDialog.show(); }
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { timePickerDialog.show(); }
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Usage limit and access checks before saving
				if (!AppUtils.shouldShowAdsByCountry(getContext())) {
					boolean withinLimit = AppUtils.checkAndIncrementCount(getContext(), "blood_pressure", 30);
					if (!hasLocalSubscription && !hasUnlimitedData && !canUploadToCloud && !limitReached && !withinLimit) {
						showSubscribeDialog();
						return;
					}
				}
				if (canAttachImages && !canUploadToCloud) {
					showSubscribeDialog();
					return;
				}
				// Without a session token the user is sent to the purchase screen instead of
				// saving.
				if (fetchSessionToken() == null) {
					openPurchaseScreen(getActivity());
					return;
				}
				
				 {

					// Parsing and reformatting turns a value such as 073 into 73; a value that is
					// not a whole number throws NumberFormatException here, before anything is
					// written.
					systolic = String.valueOf(Integer.parseInt(systolic));
					diastolic = String.valueOf(Integer.parseInt(diastolic));
					pulse = String.valueOf(Integer.parseInt(pulse));
					String note = noteInput.getText().toString().trim();

					DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
					BpRecordSaver recordSaver = new BpRecordSaver(dbHelper);
					// The row is addressed by the recID read in setupViews; date and time are
					// whatever the dialogs last set, or the record's own values if the user never
					// changed them.
					recordSaver.updateRecord(recordId,systolic, diastolic, pulse, storedTime, visitDate, note, canUploadToCloud);
					Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
					getActivity().finish();
				} 
			}
		});
	}

	public static VisitEditFragment newInstance() {
		return new VisitEditFragment();
	}

@Override
public void onItemSelected(WheelPicker picker,Object data, int position) {
    String text;
    int id = picker.getId();
    if(id == ViewIds.systolic_picker){
        text = String.valueOf(data);
        systolic = text;
    }else if(id == ViewIds.diastolic_picker){
        text = String.valueOf(data);
        diastolic = text;
    }else if(id == ViewIds.pulse_picker){
        text = String.valueOf(data);
        pulse = text;
    }
}

}
