/*
 * Edits one stored appointment. onCreateView takes the record's JSON from the activity's pager
 * adapter, and loadViews fills the form from it, builds the date and time pickers and wires the
 * listeners. Saving writes the changes through AppointLogger, reschedules reminders for the
 * appointment's patient and closes the activity. The date is kept as a slash-separated
 * day/month/year string, and the time as a 24-hour isoDateTime plus the displayTime text shown to
 * the user.
 */
package appointment.ui;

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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melleza.appointment.ActivityAppoint;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAppointmentFragment extends BaseFragment {
    RadioGroup radioGroup;
    View rootView;
    /**
     * isoDateTime is the HH:mm value that gets stored, and displayTime is the text on screen. The
     * two are equal in non-English locales.
     */
    String appointDate, appointmentId, patientId = "", isoDateTime, displayTime;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    EditText dateInput;
    private EditText noteInput;
    JSONObject appointmentJson;
    TextView dateTimeView;
    ImageButton timeButton;
    /**
     * Filled by AppUtils.getTimeParts; index 3 seeds the picker's hour and index 1 its minute.
     */
    int	timeParts[];
    private Button saveButton;
    private ScrollView scrollView;

    public EditAppointmentFragment() {
    }

    public static EditAppointmentFragment newInstance() {
        return new EditAppointmentFragment();
    }

    private void setupDatePicker() {
        // The parts are read as day, month and year. The picker takes a zero-based month, so a
        // month part of 3 opens it on index 2, and onDateSet adds 1 back.
        final String date[] = appointDate.split("/");
        datePickerDialog = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        appointDate = AppUtils.formatDate(dayOfMonth, monthOfYear + 1, year);
                        AppUtils appUtils = new AppUtils();
                        dateInput.setText(appUtils.formatDisplayDate(getContext(), appointDate));
                    }
                }, Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0])
        );

        // Returning false lets the EditText go on handling the touch after the dialog is shown.
        dateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                    dateInput.setFocusable(true);
                    dateInput.requestFocus();
                    datePickerDialog.show();

                return false;
            }
        });
    }

    private void setupListeners() {

        // The doctor and place inputs get their listeners from the base class, which also holds
        // the fields validated on save.
        bindNameListeners();
        bindSecondaryListeners();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update runs only when both base-class validations return true.
                if (validateNameInput() && validateSecondaryInput()) runAction();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println(100);
                // Keeps the surrounding ScrollView from taking over touches that start in the note
                // field.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


    }

    private void loadViews() throws JSONException {
        scrollView = (ScrollView) rootView.findViewById(ViewIds.scrollView);
        dateInput = (EditText) rootView.findViewById(ViewIds.dateInput);
        radioGroup = (RadioGroup) rootView.findViewById(ViewIds.editTypeGroup);
        noteInput = (EditText) rootView.findViewById(ViewIds.noteText);
        dateTimeView = (TextView) rootView.findViewById(ViewIds.timeText);
        timeButton = (ImageButton)rootView.findViewById(ViewIds.timeButton);
        saveButton = (Button) rootView.findViewById(ViewIds.updateButton);

        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorName);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.doctorButton);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeName);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);

        // Each getString throws JSONException when its key is missing. That aborts the rest of
        // loadViews, including picker and listener setup, and onCreateView only logs it.
        appointmentId = appointmentJson.getString("appointID");
        // The appointment's own patient id is handed to scheduleAlarms.
        patientId = appointmentJson.getString("patientID");
        final String date[] = appointmentJson.getString("appointDate").split("/");
        String type = appointmentJson.getString("appointType");
        appointDate = appointmentJson.getString("appointDate");
        AppUtils appUtils = new AppUtils();
        dateInput.setText(appUtils.formatDisplayDate(getContext(), appointDate));
        // Only the code "new" checks the new radio; any other stored type, "rec" included, checks
        // follow-up.
        if (type.equals("new")) radioGroup.check(ViewIds.editNewRadio);
        else radioGroup.check(ViewIds.editFollowUpRadio);
        noteInput.setText(appointmentJson.getString("note"));

        nameInput.setText(appointmentJson.getString("doctorName"));
        secondaryInput.setText(appointmentJson.getString("placeName"));

        isoDateTime = appointmentJson.getString("dateTime");
        // A record stored without a time starts from the values AppUtils returns here, in both
        // 12-hour and HH:mm form.
        if (isoDateTime.equals("")) {
            displayTime = AppUtils.getTimeWithAmPm(getContext());
            isoDateTime = AppUtils.getHourMinute();
        } else displayTime = AppUtils.formatTime12h(isoDateTime, getContext());
        final boolean notEnglish = AppUtils.isNotEnglishLocale();
        // Non-English locales show the 24-hour value directly instead of the 12-hour text.
        if (notEnglish) displayTime = isoDateTime;
        dateTimeView.setText(displayTime);
        timeParts = AppUtils.getTimeParts(getContext());
        // The third argument puts the dialog in 24-hour mode for non-English locales.
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker v, int hh, int mm) {
                String hour, hour24, min, meridian;
                if (!notEnglish) {
                    // Converts hh to 12-hour form: 0 gives 12 am, 12 gives 12 pm, 13 to 23 give hh
                    // minus 12 pm, and anything else gives hh am. For example hh=14, mm=5 shows
                    // "02:05" with the localized pm text and stores "14:05".
                    if (hh == 0) {
                        hour = Integer.toString(12);
                        meridian = getContext().getString(StringIds2.am);
                    } else if (hh == 12) {
                        hour = Integer.toString(12);
                        meridian = getContext().getString(StringIds2.pm);
                    } else if (hh > 12) {
                        hour = Integer.toString(hh - 12);
                        meridian = getContext().getString(StringIds2.pm);
                    } else {
                        hour = Integer.toString(hh);
                        meridian = getContext().getString(StringIds2.am);
                    }
                    hour = (hour.length() < 2) ? "0" + hour : hour + "";
                    hour24 = (hh < 10) ? "0" + hh : hh + "";
                    min = mm < 10 ? "0" + mm : "" + mm;
                    displayTime = hour + ":" + min + " " + meridian;
                    isoDateTime = hour24 + ":" + min;
                } else {
                    displayTime = AppUtils.padTwoDigits(hh) + ":" + AppUtils.padTwoDigits(mm);
                    isoDateTime = displayTime;
                }
                dateTimeView.setText(displayTime);
            }
        }, timeParts[3], timeParts[1], notEnglish);

        setupDatePicker();

        setupListeners();
    }

    public void runAction() {
        submitAppointment();
    }

    public void submitAppointment() {
        // Users with canAttachImages but no cloud upload get the subscribe dialog and nothing is
        // written.
        if (canAttachImages && !canUploadToCloud) { showSubscribeDialog(); return;}
        DatabaseHelper cloudHelper = new DatabaseHelper(getActivity());
        AppointLogger appointLogger = new AppointLogger(cloudHelper);
        String type = "new";
        int selectedId = radioGroup.getCheckedRadioButtonId();
        // The radio choice maps back to the stored codes: follow-up is "rec", anything else "new".
        if (selectedId == ViewIds.editFollowUpRadio) type = "rec";
        // The note is trimmed before storing; the new-appointment form stores it untrimmed.
        String note = noteInput.getText().toString().trim();
        // The base-class results and the raw typed text for doctor and place are both passed,
        // along with the cloud-upload flag.
        appointLogger.updateAppointment(getContext(), appointmentId, appointDate, isoDateTime, type, note, nameResult, secondaryResult, nameInput.getText().toString(), secondaryInput.getText().toString(), canUploadToCloud);
        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        try {
            // Reminders are rescheduled for the patient after the update. A JSON failure there is
            // only logged, and the activity still closes.
            AppointmentHelper.scheduleAlarms(getActivity(), patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutIds.editAppointment, container, false);
        initWithContext(getActivity());
        // This must run before loadViews, which reads every field from this JSON: the record the
        // list's edit button stored on the pager adapter.
        appointmentJson = ((ActivityAppoint) getActivity()).pagerAdapter.appointmentJson;
        try {
            loadViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

}
