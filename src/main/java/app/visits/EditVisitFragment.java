/*
 * Lets the user change one stored SpO2 visit reading. bindViews loads the record held in the
 * activity's pager adapter as selectedRecord and fills two wheel pickers, a note field and date
 * and time labels from it, then wires the dialogs and the save button. The picker, date and time
 * callbacks write into the fragment's fields (spo2Value, pulseValue, visitDate, rawTime,
 * displayTime), and the save handler reads those fields back to update the record and close the
 * activity. onCreateView must inflate rootView before bindViews runs, because every view lookup
 * goes through it.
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

import com.melleza.spo2.ActivitySpo2;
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

public class EditVisitFragment extends BaseFragment implements WheelPicker.OnItemSelectedListener {
    public static EditVisitFragment newInstance() {
        EditVisitFragment fragment = new EditVisitFragment();

        return fragment;
    }

    View rootView;

    Button               saveButton;
    WheelPicker          spo2Picker;
    WheelPicker          pulsePicker;
    /**
     * These defaults are replaced with the record's values in bindViews before either picker is
     * shown.
     */
    String               spo2Value = "120";
    String               pulseValue = "73";
    String[] pickerOptions;
    TextView             dateView;
    TextView             timeView;
    ImageButton          dateButton;
    ImageButton          timeButton;
    DatePickerDialog     datePicker;
    TimePickerDialog     timePicker;
    EditText             noteInput;
    String               recID;
    String               visitDate;
    String               displayTime;
    String               rawTime;
    int[] timeDefaults;
    JSONObject visitRecord;

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        // Both pickers share this listener, so the picker's view id decides which value the
        // selected item replaces; a picker with any other id changes nothing.
        int id = picker.getId();
        if (id == ViewIds.spo2Picker) {
            spo2Value = String.valueOf(data);
        } else if (id == ViewIds.pulsePicker) {
            pulseValue = String.valueOf(data);
        }
    }

    private void bindViews() throws JSONException {
        // selectedRecord must be set before this view is created, and the adapter's edit menu sets
        // it. getString throws JSONException if spo2, pulse, recID or a later key is missing,
        // which ends binding at that point.
        visitRecord = ((ActivitySpo2) getActivity()).pagerAdapter.selectedRecord;
        spo2Value = visitRecord.getString("spo2");
        pulseValue = visitRecord.getString("pulse");
        recID = visitRecord.getString("recID");

        saveButton = rootView.findViewById(ViewIds.saveButton);
        spo2Picker = rootView.findViewById(ViewIds.spo2Picker);
        pulsePicker = rootView.findViewById(ViewIds.pulsePicker);
        noteInput = rootView.findViewById(ViewIds.noteInput);
        noteInput.setText(visitRecord.getString("note"));
        spo2Picker.setOnItemSelectedListener(this);
        pulsePicker.setOnItemSelectedListener(this);
        pickerOptions = getResources().getStringArray(StyleIds.pickerValues);
        // indexOfValue maps the stored text to its position in the same string array the pickers
        // display, so each picker opens on the saved value.
        spo2Picker.setSelectedPosition(AppUtils.indexOfValue(pickerOptions, spo2Value), false);
        pulsePicker.setSelectedPosition(AppUtils.indexOfValue(pickerOptions, pulseValue), false);

        dateView = rootView.findViewById(ViewIds.dateText);
        timeView = rootView.findViewById(ViewIds.timeText);
        dateButton = rootView.findViewById(ViewIds.dateButton);
        timeButton = rootView.findViewById(ViewIds.timeButton);
        // visitDate is split on '/' and read as day, month, year. DatePickerDialog months run 0 to
        // 11, so one is subtracted here and added back in onDateSet (month 3 is passed as 2, and 2
        // comes back as 3).
        String[] dateComponents = (visitDate = visitRecord.getString("visitDate")).split("/");
        datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        visitDate = AppUtils.formatDate(day, month + 1, year);
                        AppUtils utils = new AppUtils();
                        dateView.setText(utils.formatDisplayDate(getActivity(), visitDate));
                    }
                },
                Integer.parseInt(dateComponents[2]),
                Integer.parseInt(dateComponents[1]) - 1,
                Integer.parseInt(dateComponents[0]));
        // notEnglish is read once and used here, in the time callback and as the dialog's 24-hour
        // flag. rawTime keeps the stored value, while displayTime gets a 12-hour form for English
        // and the stored value otherwise.
        final boolean notEnglish = AppUtils.isNotEnglishLocale();
        if (!notEnglish) {
            displayTime = AppUtils.formatTime12h(rawTime = visitRecord.getString("dTime"), getContext());
        } else {
            rawTime = visitRecord.getString("dTime");
            displayTime = rawTime;
        }
        timeDefaults = AppUtils.getTimeParts(getContext());
        timePicker = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        if (!notEnglish) {
                            String amPm;
                            int displayHour;
                            // 12-hour conversion: hour 0 shows as 12 AM, 12 as 12 PM, 13 to 23
                            // drop by 12 with PM (13:05 gives 01:05 PM), and 1 to 11 stay AM.
                            if (hour == 0) {
                                amPm = getContext().getString(StringIds2.amLabel);
                                displayHour = 12;
                            } else if (hour == 12) {
                                amPm = getContext().getString(StringIds2.pmLabel);
                                displayHour = 12;
                            } else if (hour > 12) {
                                amPm = getContext().getString(StringIds2.pmLabel);
                                displayHour = hour - 12;
                            } else {
                                amPm = getContext().getString(StringIds2.amLabel);
                                displayHour = hour;
                            }
                            String displayHourStr = displayHour < 10 ? "0" + displayHour : "" + displayHour;
                            // rawTime is built from the 24-hour hour, not displayHour, so a choice
                            // of 13:05 is stored as 13:05 while the label reads 01:05 PM.
                            String displayMinute = hour < 10 ? "0" + hour : "" + hour;
                            String displayMin = minute < 10 ? "0" + minute : "" + minute;
                            displayTime = displayHourStr + ":" + displayMin + " " + amPm;
                            rawTime = displayMinute + ":" + displayMin;
                            timeView.setText(displayTime);
                        } else {
                            // Non-English locales show and store the same zero-padded 24-hour
                            // text, for example 07:05.
                            displayTime = AppUtils.padTwoDigits(hour) + ":" + AppUtils.padTwoDigits(minute);
                            rawTime = displayTime;
                            timeView.setText(displayTime);
                        }
                    }
                },
                timeDefaults[3],
                timeDefaults[1],
                notEnglish);
        AppUtils utils = new AppUtils();
        dateView.setText(utils.formatDisplayDate(getActivity(), visitDate));
        timeView.setText(displayTime);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePicker.show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePicker.show();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These two flags are inherited from BaseFragment; when the first is set and the
                // second is not, the subscribe dialog opens and nothing is saved.
                if(canAttachImages&&!canUploadToCloud){
                    showSubscribeDialog();
                    return;
                }
                // Without a session token the purchase screen opens and nothing is saved.
                if (fetchSessionToken() == null) {
                    openPurchaseScreen(getActivity());
                    return;
                }
                // Passing the values through Integer strips leading zeros, so a picker item of 098
                // is saved as 98; non-numeric text would throw NumberFormatException here.
                spo2Value = Integer.parseInt(spo2Value)+"";
                pulseValue = Integer.parseInt(pulseValue)+"";
                String comment = noteInput.getText().toString().trim();
                DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                VisitRepository repo = new VisitRepository(dbHelper);
                repo.updateVisit(recID, spo2Value, pulseValue, rawTime, visitDate, comment, canUploadToCloud);
                Toast.makeText(getActivity(), getString(StringIds2.savedMessage), Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragmentEditSpo2, container, false);
        initWithContext(getActivity());
        try {
            bindViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }
}
