/*
 * Collects a drug visit: a visit date, doctor and place inputs, a note, a growing table of drug
 * name and dose rows, and media attachments. onCreateView inflates the layout and calls bindViews,
 * which finds the views, refills rows and fields from the hosting activity's intent extras, and
 * then wires the listeners. Touching a name or dose field runs setupAutoComplete, and a picked
 * suggestion writes a looked-up dose into the row last touched through targetField. The image and
 * video buttons pack every row and the shared fields into JSON and open the camera activity, whose
 * extras can later bring that JSON back. Submit checks the subscription flags and the rows, then
 * uploads pendingFiles, and onUploadComplete stores the rows through VisitRepository and closes
 * the activity.
 */
package app.drug;

import android.app.DatePickerDialog;
import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import com.melleza.library.CameraAPI;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugFormFragment extends BaseFragment {
    View rootView;
    TextView visitDateLabel;
    ImageButton datePickerButton;
    /**
     * Visit date as day, month and year separated by slashes; restoreFromExtras splits it in that
     * order to seed the picker, and every saved or forwarded row carries it.
     */
    String visitDate;
    /**
     * Built in restoreFromExtras, not in bindViews; the date button only shows it, so the button
     * works only after restoreFromExtras has got that far.
     */
    DatePickerDialog visitDatePicker;
    ImageButton addRowButton;
    /**
     * Each child is a TableRow whose child 0 is the drug name field and child 1 the dose field;
     * every loop in this class casts by those positions.
     */
    TableLayout drugRowTable;
    AutoCompleteTextView mainSearchField;
    AutoCompleteTextView subSearchField;
    /**
     * Dose field of the row whose name field was last touched; it stays null until a name field is
     * touched, and onSuggestionPicked ignores picks while it is null.
     */
    AutoCompleteTextView targetField;
    private EditText noteField;
    MediaThumbnails mediaLoader;

    ImageButton sendImageButton;
    ImageButton sendVideoButton;

    private ScrollView formScroll;

    // Appends a row with drug name and dose auto-complete fields and a remove button
    private void addDrugRow() {
        // Children are added in the order name, dose, remove button, and that order is what
        // targetField and the row loops rely on.
        TableRow dataRow = new TableRow(getActivity());
        float density = getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels with rounding, e.g. density 2.0 gives 15 * 2 + 0.5 = 30.5, cast
        // to 30 pixels of bottom padding.
        int spacing = (int) (15 * density + 0.5f);

        // Drug name auto-complete field
        AutoCompleteTextView drugNameField = new AutoCompleteTextView(getActivity());
        drugNameField.setHint(getString(StringIds2.drug_name_hint));
        // Name and dose both take weight 35 and the remove button none, so the two text fields
        // split the spare row width equally.
        TableRow.LayoutParams nameFieldParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 35);
        drugNameField.setLayoutParams(nameFieldParams);

        // Drug dose auto-complete field
        AutoCompleteTextView drugDoseField = new AutoCompleteTextView(getActivity());
        drugDoseField.setHint(getString(StringIds2.drug_dose_hint));
        TableRow.LayoutParams doseFieldParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 35);
        drugDoseField.setLayoutParams(doseFieldParams);

        // Remove-row button
        ImageButton removeButton = new ImageButton(getActivity());
        removeButton.setImageResource(DrawableIds.ic_remove);
        removeButton.setBackgroundResource(DrawableIds.button_background);
        TableRow.LayoutParams removeButtonParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        removeButton.setLayoutParams(removeButtonParams);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's parent is its own row, so only that row leaves the table; later
                // rows move up one index.
                TableRow rowToRemove = (TableRow) v.getParent();
                drugRowTable.removeView(rowToRemove);
            }
        });

        drugNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    TableRow parentRow = (TableRow) view.getParent();
                    // Child 1 of the row is the dose field; onSuggestionPicked later fills it with the
                    // dose looked up for the chosen drug.
                    targetField = (AutoCompleteTextView) parentRow.getChildAt(1);
                    String columnList = "72.";
                    String distinctColumn = "f2";
                    String whereClause = "";
                    // Same query arguments as the touch listener on the layout's first name field,
                    // so added rows suggest the same drug names.
                    setupAutoComplete(drugNameField, columnList, distinctColumn, whereClause);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false lets the touch go on to the field, so it still gets focus, the
                // cursor and the keyboard.
                return false;
            }
         });

        drugDoseField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                try
                {
                    System.out.println("normal is working");
                    String columnList = "72.";
                    String distinctColumn = "f3";
                    // Limits dose suggestions to drugs whose name starts with this row's name;
                    // quotes are doubled so a name like O'Brien becomes O''Brien and stays inside
                    // the SQL literal, and typing Para gives f2 like 'Para%'.
                    String whereClause = "f2 like '" + drugNameField.getText().toString().trim().replace("'", "''") + "%'";
                    setupAutoComplete(drugDoseField,columnList, distinctColumn, whereClause);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                return false;
            }
        });

        dataRow.addView(drugNameField);
        dataRow.addView(drugDoseField);
        dataRow.addView(removeButton);

        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dataRow.setLayoutParams(tableRowParams);
        dataRow.setPadding(0, 0, 0, spacing);

        drugRowTable.addView(dataRow);
    }

    /**
     * Every view the restore step writes to (the drug table, name, place, note and date label)
     * must be found before restoreFromExtras runs, which is why it comes after the lookups.
     */
    private void bindViews() {
        // Set visit date to today
        visitDateLabel = (TextView) rootView.findViewById(ViewIds.visit_date_label);
        new AppUtils();
        Calendar.getInstance();
        // Today is the default; restoreFromExtras replaces it with the first row's visitDate when
        // extras carry rows.
        visitDate = AppUtils.getTodayDate();

        formScroll = rootView.findViewById(ViewIds.form_scroll);
        mainSearchField = (AutoCompleteTextView) rootView.findViewById(ViewIds.drug_name);
        noteField = (EditText) rootView.findViewById(ViewIds.note);
        subSearchField = (AutoCompleteTextView) rootView.findViewById(ViewIds.drug_dose);
        addRowButton = (ImageButton) rootView.findViewById(ViewIds.add_row);
        datePickerButton = (ImageButton) rootView.findViewById(ViewIds.visit_date_button);

        // Doctor and place inputs are kept for the JSON rows, the restore step and the final
        // insert, which all read their text.
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctor_name);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.doctor_button);

        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.place_name);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.place_button);



        sendImageButton = (ImageButton) rootView.findViewById(ViewIds.send_image);
        sendVideoButton = (ImageButton) rootView.findViewById(ViewIds.send_video);
        pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.attach_button);

        attachmentTable = (TableLayout) rootView.findViewById(ViewIds.media_table);
        submitButton = (Button) rootView.findViewById(ViewIds.save_button);

        // The layout already holds one drug row containing mainSearchField and subSearchField;
        // their listeners cast the parent to TableRow, and restoreFromExtras counts that row as
        // the first.
        drugRowTable = (TableLayout) rootView.findViewById(ViewIds.drug_table);
        mediaLoader = new MediaThumbnails();
        /*----setting values passed through the intent----*/

        try
        {
            // A malformed extra is only logged, so the form may be left partly filled.
            restoreFromExtras();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        setClickListeners();
        // Touches on the note field return false so the field itself still handles them.
        noteField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                System.out.println(100);
                // Keep the surrounding scroll view from taking over the note field's touches
                formScroll.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Runs last so the submit handler and the name and place listeners are attached once all
        // fields exist.
        setupSubmitButton();
    }

    private void setClickListeners() {
        mainSearchField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    TableRow parentRow = (TableRow) view.getParent();
                    // Points targetField at the dose field beside this name field, so a picked
                    // drug fills the matching dose.
                    targetField = (AutoCompleteTextView) parentRow.getChildAt(1);
                    String columnList = "72.";
                    String distinctColumn = "f2";
                    String whereClause = "";
                    setupAutoComplete(mainSearchField, columnList, distinctColumn, whereClause);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        subSearchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    System.out.println("normal is working");
                    String columnList = "72.";
                    String distinctColumn = "f3";
                    // Same prefix filter as for added rows, built from the first row's name field.
                    String whereClause = "f2 like '" + mainSearchField.getText().toString().trim().replace("'", "''") + "%'";
                    setupAutoComplete(subSearchField, columnList, distinctColumn, whereClause);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        datePickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visitDatePicker.show();
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the camera activity and passes it the current form so the state can return
                // through the same extras that restoreFromExtras reads.
                Intent intent = new Intent(getActivity(), CameraAPI.class);

                JSONArray newarr = new JSONArray();

                try {
                    // One JSON object per table row, each repeating the shared date, doctor, place
                    // and note; two rows give an array of two objects.
                    for (int iii = 0; iii < drugRowTable.getChildCount(); iii++) {

                        System.out.println();
                        TableRow insideRow = (TableRow) drugRowTable.getChildAt(iii);
                        EditText drugName = (EditText) insideRow.getChildAt(0);
                        EditText drugDose = (EditText) insideRow.getChildAt(1);

                        String theDrug = drugName.getText().toString();
                        String theDose = drugDose.getText().toString();
                        JSONObject drugEntry = new JSONObject();
                        drugEntry.put("drugName", theDrug);
                        drugEntry.put("drugDose", theDose);
                        drugEntry.put("visitDate", visitDate);
                        drugEntry.put("doctorName", nameInput.getText());
                        drugEntry.put("placeName", secondaryInput.getText());
                        drugEntry.put("note", noteField.getText());
                        newarr.put(drugEntry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The stData and imgUrl keys match the ones restoreFromExtras reads, so the form
                // can be rebuilt after capture.
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", newarr.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity","ActivityDrug");
                startActivity(intent);
            }
        });

        sendVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), CameraAPI.class);


                // Same serialization as the image button; only the mediaType extra differs.
                JSONArray newarr = new JSONArray();

                try {
                    for (int iii = 0; iii < drugRowTable.getChildCount(); iii++) {

                        System.out.println();
                        TableRow insideRow = (TableRow) drugRowTable.getChildAt(iii);
                        EditText drugName = (EditText) insideRow.getChildAt(0);
                        EditText drugDose = (EditText) insideRow.getChildAt(1);

                        String theDrug = drugName.getText().toString();
                        String theDose = drugDose.getText().toString();
                        JSONObject drugEntry = new JSONObject();
                        drugEntry.put("drugName", theDrug);
                        drugEntry.put("drugDose", theDose);
                        drugEntry.put("visitDate", visitDate);
                        drugEntry.put("doctorName", nameInput.getText());
                        drugEntry.put("placeName", secondaryInput.getText());
                        drugEntry.put("note", noteField.getText());
                        newarr.put(drugEntry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                System.out.println("***********************************" + newarr.toString());

                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                // vid marks a video capture, where the image button sends img.
                intent.putExtra("mediaType", "vid");
                intent.putExtra("stData", newarr.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity","ActivityDrug");

                startActivity(intent);
            }
        });

        pickMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickerMenu();
            }
        });
       
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDrugRow();

            }
        });
    }

    public static DrugFormFragment newInstance() {
        return new DrugFormFragment();
    }

    /**
     * Reads stData and imgUrl from the host activity's intent, refills rows and shared fields,
     * then builds the date picker and sets the date label.
     */
    private void restoreFromExtras() throws JSONException {
        Bundle args = getActivity().getIntent().getExtras();

        if (args != null) {
            String json = args.getString("stData");
            if (json != null) {
                JSONArray jsono = new JSONArray(json);
                // Adds one row fewer than the array length because the layout already has one row,
                // e.g. three entries add two rows, so the table has three.
                for(int iii=0;iii<jsono.length()-1;iii++)
                {
                    addDrugRow();
                }

                // Row i is filled from entry i; the counts match because of the rows added just
                // above.
                for (int iii = 0; iii < drugRowTable.getChildCount(); iii++) {
                        JSONObject conobj = jsono.getJSONObject(iii);
                        TableRow insideRow = (TableRow) drugRowTable.getChildAt(iii);
                        EditText drugName = (EditText) insideRow.getChildAt(0);
                        EditText drugDose = (EditText) insideRow.getChildAt(1);
                        drugName.setText(conobj.getString("drugName"));
                        drugDose.setText(conobj.getString("drugDose"));

                        // Shared fields are read only from the first entry, because every entry
                        // carries the same values.
                        if (iii == 0) {

                            visitDate = conobj.getString("visitDate");
                            nameInput.setText((conobj.getString("doctorName")));
                            secondaryInput.setText((conobj.getString("placeName")));
                            noteField.setText(conobj.getString("note"));
                        }
                    }

            }

            // Restores attachments that were pending before the camera screen and rebuilds their
            // thumbnail rows.
            if (args.getString("imgUrl") != null) {
                pendingFiles = new JSONArray(args.getString("imgUrl"));
                mediaLoader.populateRows(getActivity(), this);
            }
        }

        // Splits day/month/year; the picker wants year, a zero-based month and day, so a month
        // part of 3 becomes 2.
        String[] visitDateParts = visitDate.split("/");
        visitDatePicker = new DatePickerDialog(getActivity(),
           new DatePickerDialog.OnDateSetListener()
        {
           @Override
           public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
           {
               // Adds one back to the zero-based month before formatting, so the stored string
               // stays day/month/year.
               visitDate = AppUtils.formatDate(dayOfMonth,monthOfYear+1,year);
               AppUtils au1 = new AppUtils();
               visitDateLabel.setText(au1.formatDisplayDate(getActivity(),visitDate));
           }
        }, Integer.parseInt(visitDateParts[2]), Integer.parseInt(visitDateParts[1]) - 1, Integer.parseInt(visitDateParts[0]));
        AppUtils au = new AppUtils();
        // Shows the starting date, whether today's default or the one restored from extras.
        visitDateLabel.setText(au.formatDisplayDate(getActivity(),visitDate));
    }

    private void setupSubmitButton() {
        bindNameListeners();
        bindSecondaryListeners();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Image attachment allowed without cloud upload shows the subscribe dialog, and
                // nothing is saved.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                } else {
                    // Either subscription sets limitReached; otherwise it keeps whatever value it
                    // already had, and false leads to the neutral subscribe dialog.
                    if (canUploadToCloud || hasLocalSubscription) {
                        limitReached = true;
                    }
                    if (!limitReached) {
                        showSubscribeNeutralDialog();
                    } else {
                        // With pending attachments the drug rows are not checked, only the doctor
                        // and place inputs.
                        if (pendingFiles.length() > 0) {
                            if (validateNameInput() && validateSecondaryInput()) {
                                submitForm();
                            }
                        } else {

                            // Without attachments every row needs a non-blank trimmed name and
                            // dose; the first blank value shows a message and stops the submit.
                            for (int iii = 0; iii < drugRowTable.getChildCount(); iii++) {

                                System.out.println();
                                TableRow insideRow = (TableRow) drugRowTable.getChildAt(iii);
                                EditText drugName = (EditText) insideRow.getChildAt(0);
                                EditText drugDose = (EditText) insideRow.getChildAt(1);

                                String theDrug = drugName.getText().toString().trim();
                                String theDose = drugDose.getText().toString().trim();
                                if (theDrug.equals("")) {
                                    Toast.makeText(getActivity(), getString(StringIds2.drug_name_required), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (theDose.equals("")) {
                                    Toast.makeText(getActivity(), getString(StringIds2.drug_dose_required), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            if (validateNameInput() && validateSecondaryInput()) {
                                submitForm();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts uploading pendingFiles; the rows are written in onUploadComplete, which this class
     * overrides.
     */
    public void saveVisit() {
        uploadPendingFiles();
    }

    public void submitForm() {
        saveVisit();
    }

    @Override
    protected void onSuggestionPicked(final String code) {
        if (targetField == null) {
            return;
        }

        DatabaseHelper helper = new DatabaseHelper(getActivity());
        VisitRepository repository = new VisitRepository(helper);
        String dose = repository.getDose(code);

        targetField.setText(dose);
    }

    @Override
    protected void onUploadComplete()
    {
        // Index i of both arrays is row i, so each name stays paired with its dose in
        // insertVisits.
        final int rowCount = drugRowTable.getChildCount();
        final String[] drugNameList = new String[rowCount];
        final String[] doseList = new String[rowCount];
        for (int iii = 0; iii < drugRowTable.getChildCount(); iii++)
        {
            TableRow insideRow = (TableRow) drugRowTable.getChildAt(iii);
            EditText drugName = (EditText) insideRow.getChildAt(0);
            EditText drugDose = (EditText) insideRow.getChildAt(1);
            drugNameList[iii] = drugName.getText().toString();
            doseList[iii] = drugDose.getText().toString();
        }
        DatabaseHelper helper1 = new DatabaseHelper(getActivity());
        VisitRepository repository = new VisitRepository(helper1);
        // Names and doses are passed untrimmed while the note is trimmed; the session token, visit
        // date and lookup results are shared by all rows.
        repository.insertVisits(drugNameList, doseList, sessionToken, pendingFiles.toString(), visitDate, nameResult,
                secondaryResult, nameInput.getText().toString(), secondaryInput.getText().toString(), noteField.getText().toString().trim(),
                canUploadToCloud, getActivity());
        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        onPickerShown(getActivity(), "72.", false);
        // The activity is closed after the table is refreshed, so the refresh runs while getActivity() still
        // refers to a live activity.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be inflated before bindViews, which look up children of
        // rootView.
        rootView = inflater.inflate(LayoutIds.fragment_drug_form, container, false);
        // Session and context setup run before bindViews, since the listeners set up there and the
        // later insert read that state, including sessionToken.
        ensureSessionToken();
        initWithContext(getActivity());
        bindViews();

        return rootView;
    }
}
