/*
 * Collects one blood pressure reading (systolic, diastolic and pulse from three wheel pickers,
 * plus a date, a time and a note) and stores it through BpRecordSaver. onCreateView inflates the
 * layout, calls initWithContext and ensureSessionToken, then initViews wires every widget and
 * dialog. Picker callbacks land in onItemSelected and overwrite the string fields, and the date
 * and time dialog listeners rewrite date, time and time24, so the save click reads whatever those
 * fields hold at that moment. A successful save shows a toast and finishes the hosting activity.
 */
package app.bloodpressure.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melleza.wheelPicker.WheelPicker;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

public class BpEntryFragment extends BaseFragment implements WheelPicker.OnItemSelectedListener {

	public static BpEntryFragment newInstance() {
        return new BpEntryFragment();
    }
	
	View rootView;
	WheelPicker sysPicker, diasPicker, pulsePicker;
	Button rc;
	TextView dayTxt, hrTxt;
	EditText noteTxt;
	/**
	 * These defaults are what gets saved when a picker is never turned; time holds the text shown
	 * on screen, while time24 holds the HH:mm form passed to the saver.
	 */
	String systolic = "120", diastolic = "80", pulse = "73", date, time, time24;
	ImageButton dayBtn,hrBtn;
	TimePickerDialog timePickerDialog;
	DatePickerDialog datePickerDialog;
int[] NowTime;
@Override
public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
	rootView = inflater.inflate(LayoutIds.bpEntry, container, false);
	initWithContext(getActivity());
	ensureSessionToken();
	initViews();
	return rootView;
}

private void initViews(){
	rc = (Button)rootView.findViewById(ViewIds.saveButton);
	sysPicker = (WheelPicker) rootView.findViewById(ViewIds.systolicPicker); 
    diasPicker = (WheelPicker) rootView.findViewById(ViewIds.diastolicPicker); 
    pulsePicker = (WheelPicker) rootView.findViewById(ViewIds.pulsePicker);
    sysPicker.setOnItemSelectedListener(this);
    diasPicker.setOnItemSelectedListener(this);
    pulsePicker.setOnItemSelectedListener(this);
    
    dayTxt = (TextView) rootView.findViewById(ViewIds.dateText);
    hrTxt = (TextView) rootView.findViewById(ViewIds.timeText);
    noteTxt = (EditText) rootView.findViewById(ViewIds.noteText);
    dayBtn = (ImageButton) rootView.findViewById(ViewIds.dateButton);
    hrBtn = (ImageButton) rootView.findViewById(ViewIds.timeButton);
    
    // Captured once and used in three places: the initial time strings, the branch inside
    // onTimeSet, and the dialog's 24-hour flag.
    final boolean notEnglish = AppUtils.isNotEnglishLocale();
	
    date = AppUtils.getTodayDate();
	// The date string is split as day/month/year; the month is lowered by one because
	// DatePickerDialog counts months from zero, so day 5 of month 3 opens the dialog at month
	// index 2.
	String DateArray[] = date.split("/");
	int mYY = Integer.parseInt(DateArray[2]);
    int mMM = Integer.parseInt(DateArray[1])-1;
    int mDD = Integer.parseInt(DateArray[0]);
    
    datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
       
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear arrives zero-based and is raised by one before formatting, which mirrors
			// the subtraction made when the dialog was built.
			date = AppUtils.formatDate(dayOfMonth, monthOfYear+1, year);
			AppUtils apputils = new AppUtils();
			dayTxt.setText(apputils.formatDisplayDate(getActivity(),date));
		}
    }, mYY, mMM, mDD);
    
    // English locales display a 12-hour text with am/pm but still keep a 24-hour copy in time24;
    // other locales use the 24-hour text for both fields.
    if (!notEnglish) {
        time = AppUtils.getTimeWithAmPm(getContext());
        time24 = AppUtils.getHourMinute(); 
    }
    else{
    	time = AppUtils.getHourMinute();
        time24 = time; 
    }
    
    NowTime = AppUtils.getTimeParts(getContext());
    // The dialog takes NowTime[3] as its starting hour and NowTime[1] as its starting minute, and
    // it is 24-hour only when notEnglish is true, which matches the branch inside onTimeSet.
    timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker timePicker, int this_hourOfDay, int this_minute) {
            if(!notEnglish){
            String ampm;
            int displayHour = this_hourOfDay;
            // Hour 0 becomes 12 am, 12 stays 12 pm, and 13 to 23 drop by twelve; for example 13:05
            // gives time "01:05" plus the pm text and time24 "13:05".
            if (displayHour == 0) {
                ampm = getContext().getString(StringIds2.am);
                displayHour = 12;
            } else if (displayHour == 12) {
                ampm = getContext().getString(StringIds2.pm);
            } else if (displayHour > 12) {
                ampm = getContext().getString(StringIds2.pm);
                displayHour -= 12;
            } else {
                ampm = getContext().getString(StringIds2.am);
            }

            String dh = (displayHour < 10) ? ("0" + displayHour) : ("" + displayHour);
            String dh24 = (this_hourOfDay < 10) ? ("0" + this_hourOfDay) : ("" + this_hourOfDay);
            String dm = (this_minute < 10) ? ("0" + this_minute) : ("" + this_minute);

            time = dh + ":" + dm + " " + ampm;
            time24 = dh24 + ":" + dm;
            hrTxt.setText(time);
            }else{
            	time = AppUtils.padTwoDigits(this_hourOfDay)+":"+AppUtils.padTwoDigits(this_minute);
            	time24 = time;
            	hrTxt.setText(time);
            }
        }
    }, NowTime[3], NowTime[1], notEnglish);
    
    AppUtils apputils = new AppUtils();
    dayTxt.setText(apputils.formatDisplayDate(getActivity(),date));
    hrTxt.setText(time);
    
    dayTxt.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			datePickerDialog.show();
		}
	}); 
	hrTxt.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			timePickerDialog.show();
		}
	});
	dayBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			datePickerDialog.show();
		}
	}); 
	hrBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			timePickerDialog.show();
		}
	});
	
	rc.setOnClickListener( new OnClickListener() {
		@Override
		public void onClick(View v) {
			// without one of the access flags, saving goes on only while the usage check passes
			if(!AppUtils.shouldShowAdsByCountry(getContext())){
	    	// This runs on each click that gets this far, before any flag is checked, and whatever
	    	// the later steps decide.
	    	boolean canShow = AppUtils.checkAndIncrementCount(getContext(), "blood_pressure", 30);
	    		if(!hasLocalSubscription && !hasUnlimitedData && !canUploadToCloud && !limitReached && !canShow) {
	    			showSubscribeDialog();
	    			return;
	    		}
	    	}
			// A user with canAttachImages but without canUploadToCloud is stopped here, even after
			// passing the previous check.
			if(canAttachImages && !canUploadToCloud){
				showSubscribeDialog();
				return;
			}
			// Premium or licensed users can always save; otherwise the free allowance the
			// base computed in limitReached has to allow it.
			if(canUploadToCloud || hasLocalSubscription)
				limitReached = true;
			if(!limitReached){
				showSubscribeNeutralDialog();
				return;
			}
			String listType = fetchSessionToken();
			// Without a current patient nothing is saved and the purchase screen opens instead.
			if(listType == null){
				openPurchaseScreen(getActivity());
				return;
			}
			// Passing the values through parseInt drops leading zeros, so "073" becomes "73" and
			// only plain integers are stored.
			systolic = ""+Integer.parseInt(systolic);
			diastolic = ""+Integer.parseInt(diastolic);
			pulse = ""+Integer.parseInt(pulse);
			String bpNote = noteTxt.getText().toString().trim();
			DatabaseHelper db = new DatabaseHelper(getActivity());
			BpRecordSaver dbrecord = new BpRecordSaver(db);
			// time24 is stored rather than the display text, so a saved time does not depend on
			// the locale's am/pm strings.
			dbrecord.insertReading(systolic, diastolic, pulse, time24, date, bpNote, listType, canUploadToCloud);
			
			Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
			onPickerShown(getActivity(), "76.", false);
			getActivity().finish();
		}
	});	
}

/**
 * The picker id decides which field receives the selection; a callback from any other picker
 * changes nothing.
 */
@Override public void onItemSelected(WheelPicker picker, Object data, int position) 
{
	final int id = picker.getId();
    if (id == ViewIds.systolicPicker) {
        systolic = String.valueOf(data);
    } else if (id == ViewIds.diastolicPicker) {
        diastolic = String.valueOf(data);
    } else if (id == ViewIds.pulsePicker) {
        pulse = String.valueOf(data);
    }
}
}
