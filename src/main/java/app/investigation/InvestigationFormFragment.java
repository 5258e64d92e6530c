/*
 * Builds an entry screen for test results: a table of rows (test name, value, normal range) plus a
 * shared visit date, doctor, place, note and media attachments. onCreateView inflates the layout,
 * and bindViews looks up the widgets, restores any rows and attachments carried in the host
 * activity's intent, then wires the listeners. The photo and video buttons serialize the form to
 * JSON and start CameraAPI with it. Saving is gated on plan flags and validates the rows, then
 * uploads pending files; onUploadComplete writes the rows through VisitDao and finishes the
 * activity. Every row is read by child position 0 to 2, so each row must keep the column order
 * that addTestRow builds.
 */
package app.investigation;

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

import com.melleza.library.CameraAPI;

import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestigationFormFragment extends BaseFragment {

    View rootView;
    TableLayout testTable;
    TextView dateLabel;
    ImageButton addRowButton, dateButton, takePhotoButton,
            recordVideoButton;

    /**
     * Day/month/year string split on "/" by loadSavedData; it starts as today in bindViews and is
     * replaced by the first saved row or by the date picker.
     */
    String visitDate;
    /**
     * targetField holds the normal-range field of the row whose test-name field was touched last;
     * onSuggestionPicked writes into it.
     */
    AutoCompleteTextView  testNameField, targetField, normalField;
    EditText valueField;

    /**
     * Created in loadSavedData, so the date button relies on bindViews having run that method
     * first.
     */
    DatePickerDialog datePicker;

    private EditText noteField;
    private ScrollView scrollView;

    private void bindViews() {
        scrollView = (ScrollView) rootView.findViewById(ViewIds.scrollView);
        noteField = (EditText) rootView.findViewById(ViewIds.noteText);

        dateLabel = (TextView) rootView.findViewById(ViewIds.dateText);
        // Must be set before loadSavedData, which splits it to seed the picker when no saved row
        // overrides it.
        visitDate = AppUtils.getTodayDate();

        testNameField = (AutoCompleteTextView) rootView.findViewById(ViewIds.testName);
        valueField = (EditText) rootView.findViewById(ViewIds.testValue);

        normalField = (AutoCompleteTextView) rootView.findViewById(ViewIds.testNormal);
        // nameInput, secondaryInput, the browse buttons, pickMenuButton, attachmentTable and
        // submitButton are inherited from BaseFragment and only bound here.
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctorName);

        browseButton = (ImageButton) rootView.findViewById(ViewIds.doctorButton);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.placeName);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.placeButton);

        addRowButton = (ImageButton) rootView.findViewById(ViewIds.addRowButton);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.dateButton);
        takePhotoButton = (ImageButton) rootView.findViewById(ViewIds.photoButton);
        recordVideoButton = (ImageButton) rootView.findViewById(ViewIds.videoButton);
        pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.mediaButton);
        attachmentTable = (TableLayout) rootView.findViewById(ViewIds.mediaTable);
        submitButton = (Button) rootView.findViewById(ViewIds.saveButton);

        testTable = (TableLayout) rootView.findViewById(ViewIds.testTable);

        // Runs after every lookup because it fills testTable, nameInput, secondaryInput and
        // noteField; a JSONException is only printed, so rows filled before the failure stay
        // filled.
        try {
            loadSavedData();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stops the ScrollView from taking the gesture so the multi-line note can scroll itself;
        // returning false lets the EditText still handle the touch normally.
        noteField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println(100);
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Listeners come after loadSavedData, so restored text does not pass through them.
        setupListeners();
        setupSaveButton();
    }
    private void setupListeners() {
        // Before showing suggestions, points targetField at column 2 of this field's own row, so a
        // picked name fills that row's normal range.
        testNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TableRow row;
                try {
                    row = (TableRow) v.getParent();
                    targetField = (AutoCompleteTextView) row.getChildAt(2);
                    setupAutoComplete(testNameField, "74.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        normalField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    String whereStr;
                    System.out.println("normal is working");
                    // Restricts normal-range suggestions to names starting with the typed test
                    // name; single quotes are doubled so a name like O'Brien stays inside the SQL
                    // string literal.
                    whereStr = "f2 like '" + testNameField.getText().toString().trim().replace("'", "''") + "%'";
                    setupAutoComplete(normalField, "74.", "f4", whereStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePicker.show();
            }
        });
        // Snapshots every row into a JSON array, copying the shared date, doctor, place and note
        // into each element, before opening the camera.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TableRow row;
                JSONObject rowJson;
                JSONArray testRows = new JSONArray();
                try {
                    // A JSONException stops the loop, and the rows collected so far are still
                    // sent.
                    for (int rowIdx = 0; rowIdx < testTable.getChildCount(); rowIdx++) {
                        System.out.println();
                        row = (TableRow) testTable.getChildAt(rowIdx);
                        String testName = ((AutoCompleteTextView) row.getChildAt(0)).getText().toString();
                        String testValue = ((EditText) row.getChildAt(1)).getText().toString();
                        String testNormal = ((AutoCompleteTextView) row.getChildAt(2)).getText().toString();

                        rowJson = new JSONObject();
                        rowJson.put("testName", testName);
                        rowJson.put("testValue", testValue);
                        rowJson.put("testNormal", testNormal);
                        rowJson.put("visitDate", visitDate);
                        rowJson.put("doctorName", nameInput.getText());
                        rowJson.put("placeName", secondaryInput.getText());
                        rowJson.put("note", noteField.getText());

                        testRows.put(rowJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The stData and imgUrl keys are the same ones loadSavedData reads, so a form
                // opened with these extras can rebuild its rows and attachments.
                Intent intent = new Intent(getActivity(),CameraAPI.class);
                System.out.println("***********************************"+testRows.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", testRows.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity", "ActivityInv");
                startActivity(intent);
            }
        });

        // Same snapshot as the photo button; only the mediaType extra differs ("vid" instead of
        // "img").
        recordVideoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TableRow row;
                JSONObject rowJson;
                JSONArray testRows = new JSONArray();
                try {
                    for (int rowIdx = 0; rowIdx < testTable.getChildCount(); rowIdx++) {
                        System.out.println();
                        row = (TableRow) testTable.getChildAt(rowIdx);
                        String testName = ((AutoCompleteTextView) row.getChildAt(0)).getText().toString();
                        String testValue = ((EditText) row.getChildAt(1)).getText().toString();
                        String testNormal = ((AutoCompleteTextView) row.getChildAt(2)).getText().toString();

                        rowJson = new JSONObject();
                        rowJson.put("testName", testName);
                        rowJson.put("testValue", testValue);
                        rowJson.put("testNormal", testNormal);
                        rowJson.put("visitDate", visitDate);
                        rowJson.put("doctorName", nameInput.getText());
                        rowJson.put("placeName", secondaryInput.getText());
                        rowJson.put("note", noteField.getText());

                        testRows.put(rowJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getActivity(),CameraAPI.class);
                System.out.println("***********************************"+testRows.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                intent.putExtra("mediaType", "vid");
                intent.putExtra("stData", testRows.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());

                intent.putExtra("activity", "ActivityInv");
                startActivity(intent);
            }
        });

        // Opens the inherited attachment menu.
        pickMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showPickerMenu();
            }
        });
        addRowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addTestRow();
            }
        });
    }
    public static InvestigationFormFragment newInstance() {
        InvestigationFormFragment fragment = new InvestigationFormFragment();
        return fragment;
    }

    /**
     * Reads the activity's intent extras and does nothing with rows when none are present; the
     * date picker and date label are built in every case.
     */
    private void loadSavedData() throws JSONException {
        Bundle bundle = getActivity().getIntent().getExtras();
        JSONArray testRows;
        JSONObject rowJson;
        if (bundle != null) {
            String stData = bundle.getString("stData");
            if (stData != null) {
                testRows = new JSONArray(stData);
                // Adds one row fewer than the array holds. For example, three saved objects add
                // two rows, which makes three rows when the layout starts with one.
                for (int rowIdx = 0; rowIdx < testRows.length() - 1; rowIdx++) {
                    addTestRow();
                }

                // Iterates over table rows, not array entries, so each row index must have a
                // matching array element.
                for (int rowIdx = 0; rowIdx < testTable.getChildCount(); rowIdx++) {
                    rowJson = testRows.getJSONObject(rowIdx);
                    ViewGroup row = (TableRow) testTable.getChildAt(rowIdx);
                    ((EditText) row.getChildAt(0)).setText(rowJson.getString("testName"));
                    ((EditText) row.getChildAt(1)).setText(rowJson.getString("testValue"));
                    ((EditText) row.getChildAt(2)).setText(rowJson.getString("testNormal"));

                    // The shared fields are stored in every element, but only the first is read
                    // back.
                    if (rowIdx == 0) {
                        visitDate = rowJson.getString("visitDate");
                        nameInput.setText(rowJson.getString("doctorName"));
                        secondaryInput.setText(rowJson.getString("placeName"));
                        noteField.setText(rowJson.getString("note"));
                    }
                }
            }
            // Replaces the inherited pendingFiles with the saved list and rebuilds the thumbnails
            // from it.
            if (bundle.getString("imgUrl") != null) {
                pendingFiles = new JSONArray(bundle.getString("imgUrl"));
                new MediaThumbnails().populateRows(getActivity(), this);
            }
        }

        // Parts are read as day, month and year; DatePickerDialog months are zero-based, so month
        // 3 is passed as 2.
        String[] dateParts = visitDate.split("/");
        datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view,
                                  int year, int month, int day) {
                // Converts the picker's zero-based month back to one-based before formatting, for
                // example 2 becomes 3.
                visitDate = AppUtils.formatDate(day, month + 1, year);
                AppUtils d = new AppUtils();
                dateLabel.setText(d.formatDisplayDate(getActivity(), visitDate));
            }
        },
        Integer.parseInt(dateParts[2]),
                Integer.parseInt(dateParts[1]) - 1,
                Integer.parseInt(dateParts[0]));

        String invDate = dateParts[0];
        AppUtils ds = new AppUtils();
        dateLabel.setText(ds.formatDisplayDate(getActivity(), visitDate));
        System.out.println("invDate = " + invDate);
    }
    /**
     * The doctor and place fields are bound before the listener. A cloud account whose cloud plan
     * is not active is stopped first; otherwise an active cloud or local plan, or limitReached
     * (within the free limit or the trial), allows the save.
     */
    private void setupSaveButton() {
        bindNameListeners();
        bindSecondaryListeners();
        // Row checks run only when no files are pending; with attachments, only the doctor and
        // place validations apply.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checks run in order: a missing cloud subscription first, then the free-limit
                // flag. limitReached is set to true on the field and stays true after this click.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }
                if (canUploadToCloud || hasLocalSubscription) {
                    limitReached = true;
                }

                if (!limitReached) {
                    showSubscribeNeutralDialog();
                    return;
                }
                if (pendingFiles.length() > 0) {
                    if (validateNameInput() && validateSecondaryInput()) {
                        performAction();
                    }
                } else {
                    // Stops at the first row whose name or value is blank after trimming and shows
                    // the matching toast; the normal-range column is optional.
                    for (int rowIdx = 0; rowIdx < testTable.getChildCount(); rowIdx++) {
                        TableRow row;
                        System.out.println();
                        row = (TableRow) testTable.getChildAt(rowIdx);
                        if (((EditText) row.getChildAt(0)).getText().toString().trim().toString().equals("")) {
                            Toast.makeText(getActivity(), getString(StringIds2.testNameRequired), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (((EditText) row.getChildAt(1)).getText().toString().trim().toString().equals("")) {
                            Toast.makeText(getActivity(), getString(StringIds2.testValueRequired), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if (validateNameInput() && validateSecondaryInput()) {
                        performAction();
                    }
                }
            }
        });
    }
    /**
     * Saving always starts with the inherited upload; the rows are written later in
     * onUploadComplete.
     */
    public void submitData() {
        uploadPendingFiles();
    }

    public void performAction() {
        submitData();
    }

    @Override
    protected void onSuggestionPicked(String str) {
        // Null until a test-name field has been touched, so a suggestion picked before that is
        // ignored.
        if (targetField == null) {
            return;
        }

        DatabaseHelper obj = new DatabaseHelper(getActivity());
        VisitDao da = new VisitDao(obj);
        // Looks up the stored normal range for the picked name and overwrites the target row's
        // normal field.
        String value = da.getNormalByName(str);
        targetField.setText(value);
    }

    @Override
    protected void onUploadComplete() {
        // Collects the three columns into parallel arrays, so index i in each array belongs to the
        // same row.
        int rowCount = testTable.getChildCount();
        String[] testNames = new String[rowCount];
        String[] testValues = new String[rowCount];
        String[] testNormals = new String[rowCount];

        for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
            TableRow row = (TableRow) testTable.getChildAt(rowIdx);
            testNames[rowIdx] = ((EditText) row.getChildAt(0)).getText().toString();
            testValues[rowIdx] = ((EditText) row.getChildAt(1)).getText().toString();
            testNormals[rowIdx] = ((EditText) row.getChildAt(2)).getText().toString();
        }

        DatabaseHelper db = new DatabaseHelper(getActivity());
        VisitDao dh = new VisitDao(db);

        // Passes pendingFiles as a JSON string along with the lookup results nameResult and
        // secondaryResult and the raw doctor and place text.
        dh.insertVisits(testNames, testValues, testNormals,
                sessionToken, pendingFiles.toString(),
                visitDate, nameResult, secondaryResult,
                nameInput.getText().toString(),
                secondaryInput.getText().toString(),
                noteField.getText().toString().trim(),
                canUploadToCloud, getActivity());
        Toast.makeText(getActivity(), getString(StringIds2.savedMessage), Toast.LENGTH_SHORT).show();
        onPickerShown(getActivity(), "74.", false);
        // Closes the host activity once the save succeeds.
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews looks everything up in rootView, so the view must be inflated before it runs.
        rootView = inflater.inflate(LayoutIds.investigationForm, container,
              false);
        ensureSessionToken();
        initWithContext(getActivity());
        bindViews();
        return rootView;
    }


    // adds an empty test row with a remove button
    private void addTestRow() {
        // Converts 15 dp to pixels, rounding by adding 0.5 before truncation; at density 2.0 this
        // is 30.5, which becomes 30.
        int padding = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);

        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(new TableLayout.LayoutParams
                (TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, 0, 0, padding);

        AutoCompleteTextView testName = new AutoCompleteTextView(getActivity());
        testName.setHint(getString(StringIds2.testNameHint));
        // The weights 35, 20 and 20 split the row width among name, value and normal; the remove
        // button keeps its natural width.
        testName.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 35));

        EditText testValue = new EditText(getActivity());
        testValue.setHint(getString(StringIds2.testValueHint));
        testValue.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20));

        AutoCompleteTextView testNormal = new AutoCompleteTextView(getActivity());
        testNormal.setHint(getString(StringIds2.normalHint));
        testNormal.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20));

        ImageButton removeButton = new ImageButton(getActivity());
        removeButton.setImageResource(DrawableIds.removeIcon);
        removeButton.setBackgroundResource(DrawableIds.buttonBackground);
        removeButton.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Removes whichever row holds the clicked button, so each row removes only itself.
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TableRow row = (TableRow) v.getParent();
                testTable.removeView(row);
            }
        });

        // These listeners mirror those on the first row but capture this row's own fields, so
        // suggestions and filters stay within the row.
        testName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TableRow row;
                try {
                    row = (TableRow) v.getParent();
                    targetField = (AutoCompleteTextView) row.getChildAt(2);
                    setupAutoComplete(testName, "74.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        testNormal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    String whereStr;
                    whereStr = "f2 like '" + testName.getText().toString().trim().replace("'", "''") + "%'";
                    setupAutoComplete(testNormal, "74.", "f4", whereStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Adds the views in the order name, value, normal, remove, matching the child indices 0 to
        // 2 that every reader of the table uses.
        row.addView(testName);
        row.addView(testValue);
        row.addView(testNormal);
        row.addView(removeButton);

        testTable.addView(row);
    }
}
