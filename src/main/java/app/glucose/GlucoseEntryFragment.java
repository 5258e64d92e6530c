/*
 * Builds the screen for entering one blood glucose reading and saves it to the local database.
 * initViews binds the widgets, loads the stored unit, seeds the date and time from the current
 * clock, and wires up the pickers, the unit dialog and the save button. The pickers write
 * selectedDate, selectedTime and selectedTime24. The save handler reads those together with the
 * unit and the checked reading type. Saving first passes access checks driven by flags inherited
 * from BaseFragment, then validates the form, inserts the record and finishes the activity.
 */
package app.glucose;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.StyleIds;
import app.data2.ViewIds;
import app.data2.LayoutIds;

public class GlucoseEntryFragment extends BaseFragment {

	View rootView;

	Button saveButton;
	EditText valueInput;
	TextView unitText;
	TextView dateText;
	TextView timeText;
	EditText noteInput;
	ImageButton dateButton;
	ImageButton timeButton;
	ImageButton unitButton;
	/**
	 * A slash-separated day, month, year string, as the split in initViews reads it. It starts as
	 * today, is replaced by the date picker, and is what gets stored, while dateText shows a
	 * formatted copy.
	 */
	String selectedDate;
	/**
	 * The time as shown to the user: with an am/pm marker in 12-hour mode, or the same text as
	 * selectedTime24 in 24-hour mode.
	 */
	String selectedTime;
	/**
	 * The time picker sets this to zero-padded 24-hour hours and minutes in both display modes.
	 * The save handler stores this value rather than selectedTime.
	 */
	String selectedTime24;
	RadioGroup typeGroup;

	DatePickerDialog datePicker;
	TimePickerDialog timePicker;
	/**
	 * Filled from AppUtils in initViews; only entries 3 and 1 are read, as the time picker's
	 * starting hour and minute.
	 */
	int[] timeParts;

	AlertDialog.Builder unitDialog;
	/**
	 * The current glucose unit label. It is loaded from the database in initViews, replaced by the
	 * unit dialog, and passed with every saved record.
	 */
	String unit;

	/**
	 * Must run after rootView is inflated, since every lookup goes through it. The two pickers are
	 * built once here and reused, so the text views and the image buttons open the same dialog
	 * instances.
	 */
	private void initViews()
	{
		saveButton = (Button)rootView.findViewById(ViewIds.bGlucoseSaveButton);
		dateText = (TextView)rootView.findViewById(ViewIds.bGlucoseDateT);
		timeText = (TextView)rootView.findViewById(ViewIds.bGlucoseAddTime);
		unitText = (TextView)rootView.findViewById(ViewIds.bGlucoseAddUnitT);
		dateButton = (ImageButton)rootView.findViewById(ViewIds.bGlucoseAddDateB);
		timeButton = (ImageButton)rootView.findViewById(ViewIds.bGlucoseTimeB);
		noteInput = (EditText)rootView.findViewById(ViewIds.bGlucoseNote);

		selectedDate = AppUtils.getTodayDate();
		typeGroup = (RadioGroup)rootView.findViewById(ViewIds.bGlucoseAddType);
		valueInput = (EditText)rootView.findViewById(ViewIds.bGlucoseAddValue);
		unitButton = (ImageButton)rootView.findViewById(ViewIds.bGlucoseUnitB);

		String temp[];
		// selectedDate is split on slashes and read as day, month, year. The date picker wants a
		// zero-based month, hence the minus one when it is constructed.
		temp = selectedDate.split("/");

		DatabaseHelper dbh = new DatabaseHelper(getActivity());
		DeviceIdProvider dbr = new DeviceIdProvider(dbh);
		// Reading the saved unit here means the label, and every record saved from this screen,
		// start with the unit last chosen in the unit dialog.
		unit = dbr.getGlucoseUnit();
		unitText.setText(unit);

		datePicker = new DatePickerDialog(getActivity(),
				new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker arg0, int year, int monthOfYear, int day) {
				// The picker reports a zero-based month, so one is added before formatting, and
				// the display text is regenerated from the new string.
				selectedDate = AppUtils.formatDate(day, monthOfYear + 1, year);
				AppUtils utils = new AppUtils();
				dateText.setText(utils.formatDisplayDate(getActivity(), selectedDate));
			}}, Integer.parseInt(temp[2]),  Integer.parseInt(temp[1]) - 1, Integer.parseInt(temp[0]));

		// A locale that is not English switches both the picker and the display text to 24-hour
		// form. The flag is final so the time listener below can capture it.
		final boolean use24Hour = AppUtils.isNotEnglishLocale();
		if(!use24Hour)
		{
			selectedTime = AppUtils.getTimeWithAmPm(getContext());
			selectedTime24 = AppUtils.getHourMinute();
		}
		else
		{
			selectedTime = AppUtils.getHourMinute();
			selectedTime24 = selectedTime;
		}


		timeParts = AppUtils.getTimeParts(getContext());
		timePicker = new TimePickerDialog(getActivity(),
				new OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if(!use24Hour){
					// Converts the picker's 0 to 23 hour to 12-hour form: 0 gives 12 am, 12 gives
					// 12 pm, 13 gives 1 pm, and 11 stays 11 am. Both parts are zero-padded, so
					// hour 13 and minute 5 are shown as "01:05" plus the localized pm marker, and
					// kept as "13:05" in selectedTime24.
					String dayPeriod;
					int hour;
					if(hourOfDay == 0){
						//set12 am
						hour = 12;
						dayPeriod = getContext().getString(StringIds2.am);
					}
					else if(hourOfDay == 12){
						//set 12 pm
						hour = 12;
						dayPeriod = getContext().getString(StringIds2.pm);
					}
					else if(hourOfDay > 12){
						//pm
						hour = hourOfDay - 12;
						dayPeriod = getContext().getString(StringIds2.pm);
					}
					else
					{
						//am
						hour = hourOfDay;
						dayPeriod = getContext().getString(StringIds2.am);
					}
					String temp = hour < 10 ? "0" + hour : "" + hour;
					String temp24 = hourOfDay < 10 ? "0" + hourOfDay : "" + hourOfDay;

					String temp1 = minute < 10 ? "0" + minute : "" + minute;
					selectedTime = temp +":" + temp1 + " " +dayPeriod ;
					selectedTime24 = temp24+":" + temp1;
					timeText.setText(selectedTime);
				}
				else{
					// In 24-hour mode the display and stored strings are identical; for example,
					// hour 7 and minute 5 become "07:05".
					selectedTime = AppUtils.padTwoDigits(hourOfDay) +":" + AppUtils.padTwoDigits(minute);
					selectedTime24 = selectedTime;
					timeText.setText(selectedTime24);
				}
			}}, timeParts[3], timeParts[1], use24Hour);

		AppUtils utils = new AppUtils();
		dateText.setText(utils.formatDisplayDate(getActivity(), selectedDate));
		timeText.setText(selectedTime);

		dateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.show();
			}
		});

		timeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				timePicker.show();
			}
		});

		dateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				datePicker.show();
			}
		});

		timeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				timePicker.show();
			}
		});

		unitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showUnitDialog();
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The ad-country check picks one of two branches. Only this first branch runs the
				// "blood_glucose" counter with a limit of 30, and it stops at the subscribe dialog
				// when the four flags and the counter result are all false.
				if(!AppUtils.shouldShowAdsByCountry(getContext()))
				{
					boolean showAd = AppUtils.checkAndIncrementCount(getContext(), "blood_glucose", 30);
					if(!hasLocalSubscription && !hasUnlimitedData && !canUploadToCloud && !limitReached && !showAd){
						showSubscribeDialog();
					}
					else
					if(!canAttachImages || canUploadToCloud)
					{
						// Premium and subscribed users skip the ad step. Everyone else saves
						// only within the free allowance the base computed in limitReached.
						if(canUploadToCloud || hasLocalSubscription)
							limitReached = true;

						// The limitReached assignment above writes the field, so it stays true for
						// later clicks on this screen. While it is false, the neutral subscribe
						// dialog is shown and nothing is saved.
						if(!limitReached){
							showSubscribeNeutralDialog();

						}else{
							// A null token sends the user to the purchase screen instead of
							// saving. A non-null one is passed to insertVisit along with the form
							// values.
							String recId = fetchSessionToken();
							if(recId == null)
							{
								openPurchaseScreen(getActivity());
								return;
							}
							else
							{
								String type = "";
								// Only the three known radio ids map to a type. With no button
								// checked, getCheckedRadioButtonId returns -1, the type stays
								// empty, and the save stops with a toast.
								int id = typeGroup.getCheckedRadioButtonId();

								if(id == ViewIds.bGlucoseAddFasting)
									type = "Fasting";
								else if(id == ViewIds.bGlucoseAddPost)
									type = "Postprandial";
								else if(id == ViewIds.bGlucoseAddRandom)
									type = "Random";

								if(type.equals("")){
									Toast.makeText(getActivity(), getString(StringIds2.no_mt), Toast.LENGTH_SHORT).show();
									return;
								}

								// The reading is trimmed but not parsed, so any non-empty text
								// passes this check and is handed on as typed.
								String value = valueInput.getText().toString().trim();

								if(value.isEmpty()){
									//====value is empty
									Toast.makeText(getActivity(), getString(StringIds2.no_val), Toast.LENGTH_SHORT).show();
									return;
								}

								String note = noteInput.getText().toString().trim();
								DatabaseHelper dbh = new DatabaseHelper(getActivity());
								DeviceIdProvider dbWriter = new DeviceIdProvider(dbh);
								// The stored time is selectedTime24, not the am/pm display string.
								dbWriter.insertVisit(value, unit, type, 
										selectedTime24, selectedDate, note, recId, canUploadToCloud);
								Toast.makeText(getActivity(), getString(StringIds2.record_saved), Toast.LENGTH_SHORT).show();

								onPickerShown(getActivity(), "77.", false);

								// Finishing the host activity closes the entry screen once the
								// record has been written.
								getActivity().finish();
							}
						}
					}
					else{
						showSubscribeDialog();
					}
				}else{
					// Same checks and save steps as the other branch, without the counter and the
					// early subscribe dialog.
					if(!canAttachImages || canUploadToCloud)
					{
						if(canUploadToCloud || hasLocalSubscription)
							limitReached = true;

						if(!limitReached){
							showSubscribeNeutralDialog();

						}else{
							String recId = fetchSessionToken();
							if(recId == null)
							{
								openPurchaseScreen(getActivity());
								return;
							}
							else
							{
								String type = "";
								int id = typeGroup.getCheckedRadioButtonId();

								if(id == ViewIds.bGlucoseAddFasting)
									type = "Fasting";
								else if(id == ViewIds.bGlucoseAddPost)
									type = "Postprandial";
								else if(id == ViewIds.bGlucoseAddRandom)
									type = "Random";

								if(type.equals("")){
									Toast.makeText(getActivity(), getString(StringIds2.no_mt), Toast.LENGTH_SHORT).show();
									return;
								}

								String value = valueInput.getText().toString().trim();

								if(value.isEmpty()){
									//====value is empty
									Toast.makeText(getActivity(), getString(StringIds2.no_val), Toast.LENGTH_SHORT).show();
									return;
								}

								String note = noteInput.getText().toString().trim();
								DatabaseHelper dbh = new DatabaseHelper(getActivity());
								DeviceIdProvider dbWriter = new DeviceIdProvider(dbh);
								dbWriter.insertVisit(value, unit, type, 
										selectedTime24, selectedDate, note, recId, canUploadToCloud);
								Toast.makeText(getActivity(), getString(StringIds2.record_saved), Toast.LENGTH_SHORT).show();

								onPickerShown(getActivity(), "77.", false);

								getActivity().finish();
							}
						}
					}
					else{
						showSubscribeDialog();
					}
				}
			}
		});
	}

	private void showUnitDialog()
	{
		// Held in a one-element array so the anonymous item listener can change it. It starts at
		// the current unit's index, so pressing OK without a tap keeps the unit.
		final int[] selItem = {0};

		unitDialog = new AlertDialog.Builder(getActivity());
		unitDialog.setTitle(getString(StringIds2.glucose_units_));

		int pos = 0;
		// Any unit other than exactly "mg/dL" preselects the second item.
		if(!unit.equals("mg/dL"))
			pos = 1;
		else
			pos = 0;
		selItem[0] = pos;


		unitDialog.setSingleChoiceItems(StyleIds.glucose_units, pos,
				new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int arg1) {

						selItem[0] = arg1;
						System.out.println("SeItem = " + arg1);
					}});
		unitDialog.setIcon(android.R.drawable.ic_menu_info_details);

		// The choice is committed and persisted only on OK; closing the dialog any other way
		// leaves unit unchanged. Index 0 maps to mg/dL and every other index maps to mmol/L.
		unitDialog.setPositiveButton(StringIds2.require_pin_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHelper dbh = new DatabaseHelper(getActivity());
						DeviceIdProvider w = new DeviceIdProvider(dbh);
						if(selItem[0] == 0)
							unit = "mg/dL";
						else
							unit = "mmol/L";

						w.setGlucoseUnit(unit);
						unitText.setText(unit);
					}
				});
		unitDialog.show();
	}

	public static GlucoseEntryFragment newInstance()
	{
		return new GlucoseEntryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(LayoutIds.glucose_entry_fragment, container, false);
		// The order matters: initWithContext and ensureSessionToken run before initViews, which reads the database
		// and sets up the save checks.
		initWithContext(getActivity());
		ensureSessionToken();
		initViews();
		return rootView;
	}
}
