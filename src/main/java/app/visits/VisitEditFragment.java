/*
 * Builds a form for recording one visit: two wheel pickers feed the spo2 and pulse strings, date
 * and time dialogs fill the date, time and timeValue fields, and a text box supplies a note.
 * initViews wires the listeners once the layout is inflated and seeds the fields from today's date
 * and the current time. The save handler checks the subscription flags and the session token, then
 * hands the collected values to VisitRepository.insertVisit and closes the hosting activity.
 */
package app.visits;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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

public class VisitEditFragment extends BaseFragment implements WheelPicker.OnItemSelectedListener {

    View rootView;
    Button saveButton;
    DatePickerDialog _datePicker;
    TimePickerDialog _timePicker;
    WheelPicker spo2Picker, pulsePicker;

    TextView dateText, timeText;

    EditText noteText;
    ImageButton dateButton, timeButton;

    /**
     * These defaults are saved if a wheel is never moved; onItemSelected overwrites them with the
     * selected item's text.
     */
    String spo2 = "98", pulse = "73";

    /**
     * time is the text shown in timeText, while timeValue is the hh:mm 24-hour form that save
     * stores; in 24-hour mode the two are equal. date keeps the slash-separated AppUtils format
     * with the year at index 2.
     */
    String date, time, timeValue;
    /**
     * Filled from AppUtils.getTimeParts; only indexes 3 and 1 are read, as the time dialog's
     * starting hour and minute.
     */
    int[] hourminute;


    /**
     * Creates the fragment with no arguments, because all of its state is built in initViews.
     */
    public static VisitEditFragment newInstance() {
        VisitEditFragment f = new VisitEditFragment();
        return f;
    }

    /**
     * rootView must be assigned before initViews, since every view lookup goes through it; the
     * base-class setup and token check run first.
     */
    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        rootView = li.inflate(LayoutIds.t0, vg, false);
        initWithContext(getActivity());
        ensureSessionToken();

        initViews();
        return rootView;
    }


    private void initViews(){
        saveButton = (Button) rootView.findViewById(ViewIds.O5);
        spo2Picker = (WheelPicker) rootView.findViewById(ViewIds.L6);
        pulsePicker = (WheelPicker) rootView.findViewById(ViewIds.b0);
        spo2Picker.setOnItemSelectedListener(this);
        pulsePicker.setOnItemSelectedListener(this);

        dateText = (TextView) rootView.findViewById(ViewIds.B2);
        timeText = (TextView) rootView.findViewById(ViewIds.q5);
        noteText = (EditText) rootView.findViewById(ViewIds.K3);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.A2);
        timeButton = (ImageButton) rootView.findViewById(ViewIds.K2);
        date =  AppUtils.getTodayDate();
        // The split reads the parts as day/month/year: index 0 becomes the day, 1 the month and 2
        // the year passed to the date dialog.
        String[] dat = date.split("/");

        // DatePickerDialog months are zero-based, so the dialog starts at month minus one and
        // onDateSet adds one back; month index 2 from the dialog is formatted as 3.
        _datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                date = AppUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                AppUtils  u = new AppUtils();
                dateText.setText(u.formatDisplayDate(getActivity(), date));
            }

        }, Integer.parseInt(dat[2]), Integer.parseInt(dat[1])-1, Integer.parseInt(dat[0]));


        // When use24Hour is false, the first display text carries the AM/PM suffix from
        // getTimeWithAmPm, while timeValue still holds the plain hour and minute.
        boolean use24Hour = AppUtils.isNotEnglishLocale();

        if (!use24Hour){
            time = AppUtils.getTimeWithAmPm(getContext());
            timeValue = AppUtils.getHourMinute();
        }
        else {
            timeValue = AppUtils.getHourMinute();
            time = timeValue;
        }

        hourminute = AppUtils.getTimeParts(getContext());

        _timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int _minute) {
                if (!use24Hour){
                    // Hours 0 to 11 take string p and hours 12 to 23 take string x2; the nested
                    // conditions reduce to that split.
                    String am_pm= (hourOfDay==0? getContext().getString(StringIds2.p) : (hourOfDay==12? getContext().getString(StringIds2.x2) : (hourOfDay>12?getContext().getString(StringIds2.x2):getContext().getString(StringIds2.p))));
                    // Converts to a 12-hour clock with hour 0 shown as 12; for example 13:05 gives
                    // hr 1, time 01:05 followed by the x2 string, and timeValue 13:05.
                    int hr = (hourOfDay==0?12:(hourOfDay>12? hourOfDay-12:hourOfDay));
                    String hourN = (hr<10?"0":"")+hr;
                    String hourM = (hourOfDay<10?"0":"")+hourOfDay;
                    String minnn = (_minute<10?"0" + _minute: "" + _minute);
                    time = hourN + ":" + minnn +" " + am_pm;
                    timeValue = hourM + ":" + minnn;
                    timeText.setText(time);
                }
                else {
                    // In 24-hour mode the shown text and the stored value are the same string.
                    time = AppUtils.padTwoDigits(hourOfDay) + ":" +
                            AppUtils.padTwoDigits(_minute);
                    timeValue = time;
                    timeText.setText(time);
                }
            }
        }, hourminute[3], hourminute[1], use24Hour);

        // Shows the starting date and time before any dialog opens, so saving without touching
        // them stores today's date and the current time.
        dateText.setText(new AppUtils().formatDisplayDate(getActivity(), date));
        timeText.setText(time);


        // The text labels and the image buttons open the same two dialogs, so tapping either one
        // works.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _datePicker.show();
            }
        });

        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _timePicker.show();
            }
        });

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _datePicker.show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _timePicker.show();
            }
        });


        // Each guard returns early, so nothing is written unless all of them pass; limitReached
        // has to be forced before it is tested.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }
                // Cloud upload or a local subscription forces limitReached on, so the subscribe
                // prompt below is skipped in those modes.
                if (canUploadToCloud || hasLocalSubscription){
                    limitReached = true;
                }
                if (!limitReached){
                    showSubscribeNeutralDialog();
                    return;
                }
                // The token becomes the patient id written to f10; a null token opens the purchase
                // screen without saving.
                String patientId = fetchSessionToken();

                if (patientId == null) {
                    openPurchaseScreen(getActivity());
                    return;
                }

                // Parsing and rebuilding drops leading zeros, so 098 is stored as 98; a
                // non-numeric value would throw NumberFormatException here.
                spo2 =  "" + Integer.parseInt(spo2);
                pulse =  "" + Integer.parseInt(pulse);

                // Only leading and trailing whitespace is removed; an empty note is still saved.
                String note = noteText.getText().toString().trim();

                // canUploadToCloud decides whether insertVisit also saves through VisitStore or
                // picks a new local id.
                DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                VisitRepository visitRepo = new VisitRepository(dbHelper);
                visitRepo.insertVisit(spo2, pulse, timeValue, date, note, patientId, canUploadToCloud);
                // The toast, the onPickerShown call and finish run only after the insert has
                // returned.
                Toast.makeText(getActivity(), getString(StringIds2.b3), Toast.LENGTH_SHORT).show();

                // Signals item type "66." through onPickerShown before finishing the activity.
                onPickerShown(getActivity(), "66.", false);
                getActivity().finish();

            }
        });
    }

    /**
     * Both wheels share this listener; a picker with any other id leaves both values unchanged,
     * and the value stays text until save parses it.
     */
    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        final int id = picker.getId();
        // The wheel ids decide which field gets updated: L6 feeds spo2 and b0 feeds pulse.
        if (id == ViewIds.L6) {
            spo2 = String.valueOf(data);
        } else if (id == ViewIds.b0) {
            pulse = String.valueOf(data);
        }
    }
}
