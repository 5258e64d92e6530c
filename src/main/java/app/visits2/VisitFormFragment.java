/*
 * Collects a new visit (date, time, a rec/new type, notes and two autocomplete header fields) and
 * stores it through VisitRepository. onCreateView prepares the base fragment before bindViews,
 * which binds views, seeds the date and time with current values, and builds both pickers and the
 * save handler. Picker callbacks keep visitDate, visitTime (shown) and visitTimeShort (saved) in
 * step with the fields. Saving checks the subscription flags and input validity, inserts the
 * visit, then finishes the activity.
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

/**
 * Form fragment for entering a new visit.
 */
public class VisitFormFragment extends BaseFragment {

    EditText dateField, timeField;
    private EditText notesField;

    /**
     * Inflated layout; every lookup in bindViews goes through it, so onCreateView must assign it
     * first.
     */
    View rootView;
    private ScrollView scrollView;
    DatePickerDialog datePicker;
    TimePickerDialog timePicker;
    RadioGroup typeGroup;

    // Data holders
    String visitDate, visitTime, visitTimeShort;
    /**
     * Filled by AppUtils.getTimeParts; index 3 becomes the picker's starting hour and index 1 its
     * minute.
     */
    int[] timeParts;

    // ========================================================================
    //  FACTORY
    // ========================================================================

    public static VisitFormFragment newInstance() {
        return new VisitFormFragment();
    }

    // ========================================================================
    //  LIFECYCLE
    // ========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the form layout
        rootView = inflater.inflate(LayoutIds.form_layout, container, false);
        
        // Base-fragment setup runs before bindViews wires listeners that rely on inherited state.
        ensureSessionToken();
        initWithContext(getActivity());
        
        // Now bind local views and set up listeners
        bindViews();

        return rootView;
    }

    // ========================================================================
    //  VIEW BINDING
    // ========================================================================

    private void bindViews() {
        // --- Form content ---
        scrollView = (ScrollView) rootView.findViewById(ViewIds.scroll_view);
        dateField = (EditText) rootView.findViewById(ViewIds.edit_date);
        timeField = (EditText) rootView.findViewById(ViewIds.edit_time);
        notesField = (EditText) rootView.findViewById(ViewIds.edit_notes);
        saveButton = (Button) rootView.findViewById(ViewIds.btn_save);
        typeGroup = (RadioGroup) rootView.findViewById(ViewIds.rgType);

        // --- Header fields inherited from BaseFragment ---
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.autoAilment);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.imgAilment);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.autoMed);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.imgMed);

        try {
            initExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // --- Keep the scroll view from intercepting touches on the notes field ---
        notesField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println(100);
                // Returning false lets the field still handle the touch after the parent has been
                // told not to intercept it.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // --- Setup date/time pickers ---
        final boolean isArabic = AppUtils.isNotEnglishLocale();
        // In non-English locales both strings hold the hour:minute form and the picker runs in
        // 24-hour mode. Otherwise the field shows the AM/PM form, while visitTimeShort keeps
        // hour:minute for saving.
        if (isArabic) {
            visitTime = visitTimeShort = AppUtils.getHourMinute();
        } else {
            visitTime = AppUtils.getTimeWithAmPm(getContext());
            visitTimeShort = AppUtils.getHourMinute();
        }
        timeParts = AppUtils.getTimeParts(getContext());

        timeField.setText(visitTime);

        // The final argument selects 24-hour view, matching the format each branch of the callback
        // writes.
        timePicker = new TimePickerDialog(
                getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if (!isArabic) {
                            int hour = hourOfDay;
                            String amPm = "";
                            // Converts the 24-hour value for display: 0 becomes 12 AM, 12 stays 12
                            // PM, 13 to 23 lose 12 and become PM, and 1 to 11 are AM. For 13:05
                            // the field shows "01:05" plus the PM string, while visitTimeShort
                            // becomes "13:05".
                            if( hourOfDay == 0) {
                                hour = 12;
                                amPm = getContext().getString(StringIds2.am);
                            }
                            else if( hourOfDay == 12){ amPm = getContext().getString(StringIds2.pm);}
                            else if( hourOfDay > 12){ amPm = getContext().getString(StringIds2.pm); hour = hourOfDay-12;}
                            else {amPm = getContext().getString(StringIds2.am); }

                            String hourStr = (hour < 10)? "0" + hour: "" + hour;
                            // shortHour pads the unconverted hourOfDay, so the saved time stays in
                            // 24-hour form.
                            String shortHour = hourOfDay<10? "0"+hourOfDay : ""+hourOfDay;
                            String minuteStr = (minute < 10)? "0" + minute: "" + minute;
                            visitTime = hourStr +":"+ minuteStr + " "+ amPm;
                            visitTimeShort = shortHour+":"+minuteStr;
                            timeField.setText(visitTime);
                        } else {
                            // 24-hour mode needs no conversion, so the shown and saved values are
                            // identical.
                            visitTime = AppUtils.padTwoDigits(hourOfDay) + ":" + AppUtils.padTwoDigits(minute);
                            visitTimeShort = visitTime;
                            timeField.setText(visitTime);
                        }
                    }
                }, timeParts[3], timeParts[1], isArabic);

        setupDatePicker();
        setupSaveButton();
    }

    // ========================================================================
    //  DATE PICKER
    // ========================================================================

    private void initExtras() throws JSONException {

    }
    /**
     * Seeds visitDate with today and opens the picker on it. The split relies on day/month/year
     * order, since part 2 is passed as the year and part 0 as the day.
     */
    private void setupDatePicker() {
        visitDate = AppUtils.getTodayDate();
        dateField.setText(new AppUtils().formatDisplayDate(getContext(),visitDate));

        final String[] dateParts = visitDate.split("/");
        // DatePickerDialog counts months from 0, so the stored 1-based month is lowered by one
        // here and raised by one in onDateSet. Picking month index 2 stores month 3.
        datePicker = new DatePickerDialog(
                getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        visitDate = AppUtils.formatDate(dayOfMonth, month + 1, year);
                        dateField.setText(new AppUtils().formatDisplayDate(getContext(),visitDate));
                    }
                },
                Integer.parseInt(dateParts[2]),
                Integer.parseInt(dateParts[1]) - 1,
                Integer.parseInt(dateParts[0])
        );

        // Any touch shows the picker; returning false leaves normal EditText touch handling in
        // place.
        dateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dateField.setFocusable(true);
                dateField.requestFocus();
                datePicker.show();
                return false;
            }
        });
        timeField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                timeField.setFocusable(true);
                timeField.requestFocus();
                timePicker.show();
                return false;
            }
        });
        dateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dateField.setFocusable(true);
                dateField.requestFocus();
                datePicker.show();
                return false;
            }
        });
    }

    // ========================================================================
    //  SAVE BUTTON
    // ========================================================================

    Button saveButton;

    private void setupSaveButton() {
        bindNameListeners();
        bindSecondaryListeners();
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cloud account whose cloud plan is not active is stopped before every other
                // save check.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }
                // An active cloud or local plan grants permission regardless of the free-limit
                // value in limitReached.
                if (canUploadToCloud || hasLocalSubscription) {
                    limitReached = true;
                }

                // Without an active plan, a false limitReached shows the neutral subscribe dialog
                // and nothing is saved. The && stops at the first failure, so the secondary input
                // is validated only once the name passes.
                if (!limitReached) {
                    showSubscribeNeutralDialog();
                    return;
                } else if (validateNameInput() && validateSecondaryInput())
                    performAction();
            }
        });
    }

    /**
     * Reads the patient id from the hosting ActivityVisit, so this fragment works only inside that
     * activity. The stored time is visitTimeShort, not the displayed string.
     */
    public void saveVisit() {

        String recID = ((ActivityVisit) getActivity()).patientId;
        System.out.println("VisitDate: " + visitDate);
        // Any checked button other than rbRec, or no checked button at all, records the type
        // "new".
        String type = typeGroup.getCheckedRadioButtonId() == ViewIds.rbRec ? "rec" : "new";

        DatabaseHelper session = new DatabaseHelper(getActivity());
        VisitRepository controller = new VisitRepository(session);

        // The inherited nameResult and secondaryResult are passed alongside the raw text typed
        // into the two inputs; notes are trimmed, the input texts are not.
        controller.insertVisit(
                recID,
                visitDate,
                visitTimeShort,
                type,
                nameResult,
                notesField.getText().toString().trim(),
                secondaryResult,
                nameInput.getText().toString(),
                secondaryInput.getText().toString(),
                canUploadToCloud,
                getActivity()
        );
        Toast.makeText(getActivity(), getString(StringIds2.visitSaved), Toast.LENGTH_SHORT).show();

        onPickerShown(getActivity(),"7.", false);
        // Finishing the activity ends the form after a single save.
        getActivity().finish();
    }
    /**
     * Called by the save handler once the checks pass; it only delegates to saveVisit.
     */
    public void performAction() {
        saveVisit();
    }
}
