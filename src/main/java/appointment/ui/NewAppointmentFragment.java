/*
 * Creates a new appointment for the patient id returned by fetchSessionToken. onCreateView reads
 * that id, then loadViews finds the form's views, seeds the time and date from AppUtils, builds
 * the date and time pickers and wires the listeners. The save button checks the subscription and
 * the free allowance before running the base-class validations. submitAppointment then writes the
 * record through AppointLogger, schedules reminders for the patient and closes the activity.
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

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.Calendar;

import org.json.JSONException;

public class NewAppointmentFragment extends BaseFragment {

    View rootView;
    /**
     * Slash-separated day/month/year string, split in that order when the date picker is built and
     * rebuilt by onDateSet.
     */
    String appointDate;
    RadioGroup radioGroup;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    EditText dateInput;
    private EditText noteInput;
    TextView dateTimeView;
    ImageButton timeButton;
    /**
     * isoDateTime is the HH:mm value that gets stored, and displayTime the text shown. The two are
     * equal in non-English locales.
     */
    String isoDateTime, displayTime;
    int timeParts[];
    private Button saveButton;
    private ScrollView scrollView;
    /**
     * Set in onCreateView before loadViews. It is used both to store the appointment and to
     * schedule reminders.
     */
    String patientId;

    public NewAppointmentFragment() {
    }

    public static NewAppointmentFragment newInstance() {
        return new NewAppointmentFragment();
    }

    private void loadViews() {
        scrollView = (ScrollView) rootView.findViewById(ViewIds.scrollView);
        saveButton = (Button) rootView.findViewById(ViewIds.saveButton);
        dateInput = (EditText) rootView.findViewById(ViewIds.dateInput);

        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorName);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.doctorButton);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeName);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);

        radioGroup = (RadioGroup) rootView.findViewById(ViewIds.typeGroup);
        noteInput = (EditText) rootView.findViewById(ViewIds.noteText);
        dateTimeView = (TextView) rootView.findViewById(ViewIds.timeText);
        timeButton = (ImageButton) rootView.findViewById(ViewIds.timeButton);

        // final so the time listener can read it. It selects a 12-hour display with a meridian, or
        // plain 24-hour text.
        final boolean notEnglish = AppUtils.isNotEnglishLocale();
        if (!notEnglish) {
            displayTime = AppUtils.getTimeWithAmPm(getContext());
            isoDateTime = AppUtils.getHourMinute();
        } else isoDateTime = displayTime = AppUtils.getHourMinute();
        timeParts = AppUtils.getTimeParts(getContext());
        dateTimeView.setText(displayTime);

        // Same conversion as the edit form. For example hh=0, mm=30 shows "12:30" with the
        // localized am text and stores "00:30".
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker v, int hh, int mm) {
                String hour, hour24, min, meridian;
                if (!notEnglish) {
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

        initCalendar();

        setupDatePicker();

        setupListeners();


    }

    private void setupDatePicker() {
        // The form opens on the date from getTodayDate, replacing any earlier appointDate value.
        appointDate = AppUtils.getTodayDate();
        AppUtils appUtils = new AppUtils();
        dateInput.setText(appUtils.formatDisplayDate(getContext(), appointDate));
        // The picker takes a zero-based month, so 1 is subtracted from the month part here and
        // added back in onDateSet.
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


        dateInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false below lets the EditText go on handling the touch after the
                // dialog is shown.
                dateInput.setFocusable(true);
                dateInput.requestFocus();
                datePickerDialog.show();

                return false;
            }
        });
    }

    private void setupListeners() {

        bindNameListeners();
        bindSecondaryListeners();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscription check comes first; after that a save needs cloud, premium or the
                // free allowance (limitReached).
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }
                // limitReached holds the free allowance the base computed; cloud and local-plan
                // users always pass.
                if (canUploadToCloud || hasLocalSubscription)
                    limitReached = true;
                if (!limitReached)
                    showSubscribeNeutralDialog();
                else if (validateNameInput() && validateSecondaryInput())
                    runAction();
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

    public void submitAppointment() {
        DatabaseHelper cloudHelper = new DatabaseHelper(getActivity());
        AppointLogger appointLogger = new AppointLogger(cloudHelper);
        String type = "new";
        int selectedId = radioGroup.getCheckedRadioButtonId();
        // Follow-up maps to the stored code "rec"; any other selection, or none, stays "new".
        if (selectedId == ViewIds.followUpRadio) type = "rec";
        // The note is stored untrimmed, unlike in the edit form.
        String note = noteInput.getText().toString();
        // Doctor and place are passed both as base-class results and as the raw typed text, along
        // with the cloud-upload flag.
        appointLogger.addAppointment(patientId, appointDate, isoDateTime, type, note, nameResult, secondaryResult, nameInput.getText().toString(), secondaryInput.getText().toString(), canUploadToCloud);
        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        try {
            // Reminders are scheduled for the patient after the write. A JSON failure there is
            // only logged, and the save still finishes.
            AppointmentHelper.scheduleAlarms(getActivity(), patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onPickerShown(getActivity(), "11.", false);
        getActivity().finish();
    }

    public void initCalendar() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
    }

    public void runAction() {
        submitAppointment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(LayoutIds.newAppointment, container, false);
        initWithContext(getActivity());
        // The patient id must be set before loadViews wires the save button that uses it.
        patientId = fetchSessionToken();
        loadViews();
        return rootView;
    }
}
