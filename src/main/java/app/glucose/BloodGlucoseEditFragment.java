/*
 * Edits one stored blood glucose reading inside ActivityBGlucose. bindForm copies the entry held
 * by the activity's pager adapter into the form and wires date, time and unit pickers, which only
 * rewrite this fragment's fields. The save button checks the subscription flags inherited from
 * BaseFragment, then writes the fields back through DeviceIdProvider.updateVisit and closes the
 * activity. Nothing is written for the reading until save, while a unit change from the unit
 * dialog is stored at once.
 */
package app.glucose;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.melleza.bloodGlucose.ActivityBGlucose;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds;
import app.data2.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

public class BloodGlucoseEditFragment extends BaseFragment {
    public static BloodGlucoseEditFragment newInstance() {
        BloodGlucoseEditFragment fragment = new BloodGlucoseEditFragment();
        return fragment;
    }
    View rootView;
    TextView dateText;
    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    /**
     * startTime is the time sent on save, in 24-hour "HH:mm" form once a time has been picked.
     * displayTime is what timeText shows, which in English locales is 12-hour text with an AM/PM
     * suffix.
     */
    String startTime;
    String displayTime;
    String measureType;
    TextView timeText;
    int[] timeValues;
    ImageButton dateButton;
    ImageButton timeButton;
    ImageButton unitButton;
    RadioGroup typeGroup;
    Button saveButton;
    EditText valueInput;
    EditText noteInput;
    String recordId;
    TextView unitText;
    String unit;
    AlertDialog.Builder unitDialogBuilder;
    String result;
    String visitDate;
    /**
     * The JSON object shared through the pager adapter's data field; this fragment reads it but
     * never writes to it.
     */
    JSONObject entry;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.editGlucose, container, false);
        initWithContext(getActivity());
        // A JSONException from a missing key stops binding at that key, so the views after it get
        // no text or listeners, but the view is still returned.
        try {
            bindForm();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }
    private void bindForm() throws JSONException {
        // Needs the host activity to be ActivityBGlucose and its pagerAdapter.data to hold the
        // entry before this view is created; getString throws for any absent key.
        BloodGlucosePagerAdapter pagerAdapter = ((ActivityBGlucose) getActivity()).pagerAdapter;
        entry = pagerAdapter.data;
        result = entry.getString("result");
        measureType = entry.getString("mtype");
        unit = entry.getString("unit");
        recordId = entry.getString("recID");

        unitText = rootView.findViewById(ViewIds.unitText);
        saveButton = rootView.findViewById(ViewIds.saveButton);
        dateText = rootView.findViewById(ViewIds.dateText);
        timeText = rootView.findViewById(ViewIds.timeText);
        unitButton = rootView.findViewById(ViewIds.unitButton);
        dateButton = rootView.findViewById(ViewIds.dateButton);
        timeButton = rootView.findViewById(ViewIds.timeButton);

        noteInput = rootView.findViewById(ViewIds.noteInput);
        noteInput.setText(entry.getString("note"));
        visitDate = entry.getString("visitDate");

        unitText.setText(unit);
        typeGroup = rootView.findViewById(ViewIds.typeGroup);

        // Any mtype other than the two named values, including an unknown one, selects the Random
        // option.
        if (measureType.equals("Fasting")) {
            typeGroup.check(ViewIds.fastingRadio);
        } else if (measureType.equals("Postprandial")) {
            typeGroup.check(ViewIds.postprandialRadio);
        } else {
            typeGroup.check(ViewIds.randomRadio);
        }
        valueInput = rootView.findViewById(ViewIds.valueInput);
        valueInput.setText(result);
        String timeString = null;
        // visitDate is stored as day/month/year, so parts[0] is the day, parts[1] the month and
        // parts[2] the year. The month drops by one because DatePickerDialog counts months from 0,
        // so a stored month 3 opens the picker on index 2.
        String[] parts = visitDate.split("/");
        int year = Integer.parseInt(parts[2]);
        int month = Integer.parseInt(parts[1]) - 1;
        int date = Integer.parseInt(parts[0]);

        datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker's zero-based month is shifted back to 1-based so the stored form
                // matches the parse above. The label is refreshed at once, but nothing is written
                // until save.
                visitDate = AppUtils.formatDate(day, month + 1, year);
                AppUtils utils = new AppUtils();
                dateText.setText(utils.formatDisplayDate(getActivity(), visitDate));
            }
        }, year, month, date);
        // The locale check drives both display and picker mode. Outside English, the stored
        // "dTime" string is shown as-is and the picker runs in 24-hour mode, since notEnglish is
        // its last constructor argument; in English it is shown as 12-hour text.
        final boolean notEnglish = AppUtils.isNotEnglishLocale();
        timeString = entry.getString("dTime");
        startTime = timeString;
        if (notEnglish) {
            displayTime =timeString;
        } else {
            displayTime = AppUtils.formatTime12h(timeString, getContext());
        }

        // The picker opens on the hour at index 3 and the minute at index 1 of the
        // AppUtils.getTimeParts array, not on the entry's stored time.
        timeValues = AppUtils.getTimeParts(getContext());
        timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Outside English, hour and minute are zero-padded and the same string serves both
                // display and storage.
                if (notEnglish){
                    displayTime = AppUtils.padTwoDigits(hourOfDay) + ":" + AppUtils.padTwoDigits(minute);
                    startTime = displayTime;
                    timeText.setText(displayTime);
                }else{
                    String amPm = "";
                    int hour = 12;
                    // Maps the 24-hour value to a 12-hour label: 0 gives 12 AM, 12 gives 12 PM, 15
                    // gives 3 PM and 9 gives 9 AM. hour starts at 12, so the midnight and noon
                    // cases need no assignment.
                    if (hourOfDay == 0) {
                        amPm = getContext().getString(StringIds2.am);

                    } else if (hourOfDay == 12) {
                        amPm = getContext().getString(StringIds2.pm);

                    } else if (hourOfDay > 12) {
                        amPm = getContext().getString(StringIds2.pm);
                        hour = hourOfDay - 12;
                    } else {
                        amPm = getContext().getString(StringIds2.am);
                        hour = hourOfDay;
                    }

                    // Example: 15:07 gives displayTime "03:07 PM" and startTime "15:07"; 9:05
                    // gives "09:05 AM" and "09:05".
                    String h = (hour < 10 ? "0" : "") + hour;
                    String h24 = (hourOfDay < 10 ? "0" : "") + hourOfDay;
                    String m = (minute < 10 ? "0" : "") + minute;

                    displayTime = h + ":" + m + " " + amPm;
                    // the stored time keeps the 24-hour value
                    startTime = h24 + ":" + m;
                    timeText.setText(displayTime);
                }
            }
        }, timeValues[3], timeValues[1], notEnglish);

        AppUtils utils = new AppUtils();
        dateText.setText(utils.formatDisplayDate(getActivity(), visitDate));
        timeText.setText(displayTime);
        // The text and its icon button both open the same dialog, which is built once above and
        // shared.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitDialog();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkAndIncrementCount is called with the "blood_glucose" key and 30 only when
                // shouldShowAdsByCountry returns false. If either returns true, this block stops
                // nothing. Otherwise the save ends with a subscribe prompt unless
                // hasUnlimitedData, hasLocalSubscription, canUploadToCloud or limitReached is
                // true.
                if (AppUtils.shouldShowAdsByCountry(getContext()) || (AppUtils.checkAndIncrementCount(getContext(), "blood_glucose",30))) {

                } else {
                    if (!hasUnlimitedData) {
                        if (!hasLocalSubscription) {
                            if (!canUploadToCloud) {
                                if (!limitReached) {
                                    showSubscribeDialog();
                                    return;
                                }
                            }
                        }
                    }
                }

                // A separate check: with canAttachImages set and canUploadToCloud clear, saving is
                // always refused.
                if ((canAttachImages) && (!canUploadToCloud)) {
                    showSubscribeDialog();
                    return;
                }


                // Without a session token the purchase screen opens and nothing is saved.
                if (fetchSessionToken() == null) {
                    openPurchaseScreen(getActivity());
                } else {
                    // The radio selection is read again instead of using measureType, so a changed
                    // choice is the one saved; type stays empty only when no option is checked.
                    int checkedId = typeGroup.getCheckedRadioButtonId();
                    String type = "";

                    if (checkedId == ViewIds.fastingRadio) {
                        type = "Fasting";
                    } else if (checkedId == ViewIds.postprandialRadio) {
                        type = "Postprandial";
                    } else if (checkedId == ViewIds.randomRadio) {
                        type = "Random";
                    }

                    // This local shadows the result field, which only seeded the input; the saved
                    // value is the trimmed current input text.
                    String result = "";

                    if (type.equals("")) {
                        Toast.makeText(getActivity(), getString(StringIds2.chooseType), Toast.LENGTH_SHORT).show();
                    } else {

                        result = valueInput.getText().toString().trim();

                        if (result.isEmpty()) {
                            Toast.makeText(getActivity(), getString(StringIds2.enterValue), Toast.LENGTH_SHORT).show();
                        } else {

                            String note = noteInput.getText().toString().trim();

                            DatabaseHelper helper = new DatabaseHelper(getActivity());
                            DeviceIdProvider provider = new DeviceIdProvider(helper);
                            // Writes the form over record recordId, passing the current unit field
                            // (which the unit dialog may have changed) and canUploadToCloud.
                            // Finishing the activity then closes the editor.
                            provider.updateVisit(getContext(), recordId, result, unit, type, note, startTime, visitDate, canUploadToCloud);
                            Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }
                }
            }
        });
    }
    private void showUnitDialog() {

        // A one-element array lets the anonymous listener change the chosen index. It starts at
        // the current unit, so pressing OK without tapping an item keeps that unit.
        final int[] selected = {0};

        unitDialogBuilder = new AlertDialog.Builder(getActivity());
        unitDialogBuilder.setTitle(getString(StringIds2.unitTitle));

        int checkedItem = 0;

        // Any unit other than "mg/dL" maps to index 1, which the OK handler turns into mmol/L.
        if (unit.equals("mg/dL")) {
            checkedItem = 0;
        } else {
            checkedItem = 1;
        }
        selected[0] = checkedItem;

        unitDialogBuilder.setSingleChoiceItems(StyleIds.units, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                selected[0] = n;
                System.out.println("SeItem = " + n);
            }
        });

        unitDialogBuilder.setIcon(android.R.drawable.ic_menu_info_details);

        unitDialogBuilder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DatabaseHelper h = new DatabaseHelper(getActivity());
                DeviceIdProvider p = new DeviceIdProvider(h);

                // Index 0 and 1 must follow the order of the StyleIds.units items shown in the
                // list.
                if (selected[0] == 0) {
                    unit = "mg/dL";
                } else {
                    unit = "mmol/L";
                }

                // The unit is persisted at once through setGlucoseUnit, independent of whether the
                // reading itself is later saved.
                p.setGlucoseUnit(unit);

                // The unit field changes together with the label, so a later save sends the new
                // unit with the reading.
                unitText.setText(unit);

            }
        });

        unitDialogBuilder.show();


    }
}
