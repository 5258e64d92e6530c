/*
 * Builds and edits one investigation visit as a table of test rows, each holding a test name, a
 * result, a normal range and a delete button, plus doctor, place, note, date and media
 * attachments. onCreateView calls populateForm, which binds the views, installs listeners and
 * fills the rows either from the host activity's labs array or from the launching intent's
 * "stData" and "imgUrl" extras. The photo and video buttons write every row back into that same
 * "stData" shape before starting CameraAPI, so the form can be rebuilt from the intent. visitDate,
 * patientId, recordIds, folderId and pendingFiles are set while loading and reused by those camera
 * intents and by onUploadComplete, which hands the rows to VisitDao.replaceVisits and closes the
 * activity.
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

import com.melleza.ActivityInv;
import com.melleza.library.CameraAPI;

import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data.AppUtils;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class VisitFormFragment extends BaseFragment {

    View rootView;
    TableLayout testTable;
    /**
     * Bound in populateForm but not read anywhere in this class; each row's result is read from
     * the row's second child instead.
     */
    EditText resultField;
    private EditText noteField;
    /**
     * The labs array taken from the host ActivityInv's pager adapter; when it is null,
     * populateForm loads from the intent extras instead.
     */
    JSONArray existingTests;
    /**
     * activeRowField is the normal-range field of the row whose test-name field was touched last,
     * and it is where onSuggestionPicked writes its lookup result; it stays null until such a
     * touch.
     */
    AutoCompleteTextView testSearchInput, normalSearchInput, activeRowField;
    /**
     * Kept as day, month and year joined by "/", because populateForm splits on "/" and reads the
     * parts in that order to seed the date picker.
     */
    String visitDate;
    ImageButton dateButton, photoButton, videoButton, addRowButton;
    private ScrollView scrollView;

    TextView dateLabel;
    DatePickerDialog visitDatePicker;

    /**
     * recordIds holds the test ids as a quoted, comma-separated list; for ids a and b,
     * populateForm builds 'a','b'.
     */
    String patientId = "", recordIds = "";

    /**
     * Only starts the pending-file upload; the database write happens in onUploadComplete.
     */
    public void saveVisit() {

        uploadPendingFilesToFolder();
    }

    public static VisitFormFragment newInstance(String patientId) {
        return new VisitFormFragment();
    }

    public void submitVisit() {
        saveVisit();
    }

    /**
     * Restores the form from the extras that the photo and video buttons put on the CameraAPI
     * intent, using the same keys they write.
     */
    private void loadFromIntent() throws JSONException {
        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            String stData = extras.getString("stData");
            if (stData != null) {
                JSONArray testsArray = new JSONArray(stData);
                // Adds one row fewer than the array holds; the filling loop below walks every
                // table child, so the counts line up only when the table already starts with one
                // row.
                for (int i = 0; i < testsArray.length() - 1; i++) {
                    addTestRow();
                }

                // Loops over the table's rows and reads the JSON object at the same index, so row
                // i shows test i.
                for (int i = 0; i < testTable.getChildCount(); i++) {
                    JSONObject obj = testsArray.getJSONObject(i);
                    TableRow row = (TableRow) testTable.getChildAt(i);

                    EditText testInput = (EditText) row.getChildAt(0);
                    testInput.setText(obj.getString("testName"));
                    // The test id goes into the field's tag, and the photo and video buttons read
                    // it back from there.
                    testInput.setTag(obj.getString("testId"));

                    EditText resultInput = (EditText) row.getChildAt(1);
                    resultInput.setText(obj.getString("testValue"));

                    EditText normalInput = (EditText) row.getChildAt(2);
                    normalInput.setText(obj.getString("testNormal"));

                    // Visit-wide values are repeated in every object, so they are read from the
                    // first object only.
                    if (i == 0) {
                        nameInput.setText(obj.getString("doctorName"));
                        secondaryInput.setText(obj.getString("placeName"));
                        noteField.setText(obj.getString("note"));
                        visitDate = obj.getString("visitDate");
                        patientId = obj.getString("patientID");
                        recordIds = obj.getString("recIds");
                        folderId = obj.getString("oldImgUrl");
                    }


                }
            }
            // "imgUrl" holds the media list as a JSON array string; thumbnails are rebuilt from
            // pendingFiles after it is set.
            if (extras.getString("imgUrl") != null) {
                pendingFiles = new JSONArray(extras.getString("imgUrl"));
                new MediaThumbnails().populateRows(getActivity(), this);
            }
        }
    }

    private void setupListeners() {

        testSearchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    TableRow row = (TableRow) v.getParent();
                    // Child 2 is the normal-range field of the touched row, where onSuggestionPicked
                    // writes its lookup result.
                    activeRowField = (AutoCompleteTextView) row.getChildAt(2);
                    // Offers suggestions from column f2 with no filter for the layout's own
                    // test-name field.
                    setupAutoComplete(testSearchInput, "74.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so the field still gets focus, the
                // keyboard and its dropdown.
                return false;
            }
        });

        normalSearchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    System.out.println("normal is working");
                    // Narrows normal-range suggestions to entries whose f2 starts with the typed
                    // test name, with single quotes doubled; a typed ab'c gives the filter f2 like
                    // 'ab''c%'.
                    setupAutoComplete(normalSearchInput, "74.", "f4", "f2 like '" + testSearchInput.getText().toString().trim().replace("'", "''") + "%'");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visitDatePicker.show();
            }
        });


        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes every row into one JSON object in the format that loadFromIntent reads
                // back once the camera screen relaunches this form; a JSONException stops the
                // loop, and the rows collected so far are still sent.
                JSONArray allTests = new JSONArray();
                try {

                    for (int i = 0; i < testTable.getChildCount(); i++) {
                        System.out.println();
                        TableRow row = (TableRow) testTable.getChildAt(i);
                        EditText testInput = (EditText) row.getChildAt(0);
                        String testName = testInput.getText().toString();
                        String testId = (String) testInput.getTag();
                        // A row added by addTestRow has no tag until data is loaded, so a missing
                        // id is sent as an empty string.
                        if (testId == null) testId = "";

                        String testValue = ((EditText) row.getChildAt(1)).getText().toString();
                        String testNormal = ((EditText) row.getChildAt(2)).getText().toString();

                        JSONObject testObj = new JSONObject();
                        testObj.put("testId", testId);
                        testObj.put("testName", testName);
                        testObj.put("testValue", testValue);
                        testObj.put("testNormal", testNormal);
                        testObj.put("visitDate", visitDate);
                        testObj.put("patientID", patientId);
                        testObj.put("recIds", recordIds);
                        // The doctor, place and note values are put as editable text objects; the
                        // array's toString renders them through their text.
                        testObj.put("doctorName", nameInput.getText());
                        testObj.put("placeName", secondaryInput.getText());
                        testObj.put("note", noteField.getText());
                        testObj.put("oldImgUrl", folderId);

                        allTests.put(testObj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getActivity(), CameraAPI.class);
                System.out.println("***********************************" + allTests.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                // The "img" type here and "vid" in the video handler is the only difference
                // between the two camera intents.
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", allTests.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity", "ActivityInv");
                startActivity(intent);
            }
        });
        // Same serialization and CameraAPI launch as the photo button, with mediaType "vid".
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONArray allTests = new JSONArray();
                try {

                    for (int i = 0; i < testTable.getChildCount(); i++) {
                        System.out.println();
                        TableRow row = (TableRow) testTable.getChildAt(i);
                        EditText testInput = (EditText) row.getChildAt(0);
                        String testName = testInput.getText().toString();
                        String testId = (String) testInput.getTag();
                        if (testId == null) testId = "";

                        String testValue = ((EditText) row.getChildAt(1)).getText().toString();
                        String testNormal = ((EditText) row.getChildAt(2)).getText().toString();

                        JSONObject testObj = new JSONObject();
                        testObj.put("testId", testId);
                        testObj.put("testName", testName);
                        testObj.put("testValue", testValue);
                        testObj.put("testNormal", testNormal);
                        testObj.put("visitDate", visitDate);
                        testObj.put("patientID", patientId);
                        testObj.put("recIds", recordIds);
                        testObj.put("doctorName", nameInput.getText());
                        testObj.put("placeName", secondaryInput.getText());
                        testObj.put("note", noteField.getText());
                        testObj.put("oldImgUrl", folderId);

                        allTests.put(testObj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getActivity(), CameraAPI.class);
                System.out.println("***********************************" + allTests.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                intent.putExtra("mediaType", "vid");
                intent.putExtra("stData", allTests.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity", "ActivityInv");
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
                addTestRow();
            }
        });
    }

    @Override
    protected void onSuggestionPicked(String field) {
        // No row has been touched yet, so there is no normal-range field to fill.
        if (activeRowField == null) return;
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        VisitDao visitDao = new VisitDao(helper);
        // Looks up the normal range stored for the picked test name and puts it into the touched
        // row's normal field.
        String selectedValue = visitDao.getNormalByName(field);

        activeRowField.setText(selectedValue);
    }

    /**
     * Saves the rows of the test table together with the visit details
     * through {@link VisitDao}.
     */
    @Override
    protected void onUploadComplete() {
        // The three arrays are parallel, with one slot per current table row, so deleted rows are
        // left out of the save.
        int count = testTable.getChildCount();
        String[] testId = new String[count];
        String[] visitValue = new String[count];
        String[] visitNormal = new String[count];
        TableRow firstRow = null;

        for (int i = 0; i < count; i++) {
            TableRow row = (TableRow) testTable.getChildAt(i);
            // The visible test-name text is stored, not the id kept in the field's tag.
            testId[i] = ((EditText) row.getChildAt(0)).getText().toString();
            visitValue[i] = ((EditText) row.getChildAt(1)).getText().toString();
            visitNormal[i] = ((EditText) row.getChildAt(2)).getText().toString();
        }

        firstRow = (TableRow) testTable.getChildAt(0);
        EditText firstTestInput = (EditText) firstRow.getChildAt(0);

        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        VisitDao visitDao = new VisitDao(dbHelper);
        // Every row goes into one replaceVisits call with the visit-wide values, the recordIds
        // list and pendingFiles written as a JSON string.
        visitDao.replaceVisits(testId, visitValue, visitNormal, recordIds, pendingFiles.toString(),
                visitDate, patientId, nameResult, secondaryResult, nameInput.getText().toString(),
                secondaryInput.getText().toString(), noteField.getText().toString().trim(),
                canUploadToCloud, getActivity(), folderId);

        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        // The toast and this call use the activity before finish closes it.
        onPickerShown(getActivity(), "74.", false);
        getActivity().finish();
    }

    private void addTestRow() {
        int paddingDp = 15;
        // Converts 15dp to pixels and rounds; at density 1.5 that gives 22.5 + 0.5 = 23 pixels of
        // bottom padding.
        int paddingPx = (int) (paddingDp * getResources().getDisplayMetrics().density + 0.5f);

        TableRow row = new TableRow(getActivity());
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        );
        row.setLayoutParams(rowParams);
        row.setPadding(0, 0, 0, paddingPx);

        AutoCompleteTextView testInput = new AutoCompleteTextView(getActivity());
        testInput.setHint(getString(StringIds2.test_name_hint));
        // Layout weights of 35, 20 and 20 give the test name the widest column, with result and
        // normal range sharing the rest.
        testInput.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 35));

        EditText resultInput = new EditText(getActivity());
        resultInput.setHint(getString(StringIds2.value_hint));
        resultInput.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20));

        AutoCompleteTextView normalInput = new AutoCompleteTextView(getActivity());
        normalInput.setHint(getString(StringIds2.value_hint));
        normalInput.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 20));

        final ImageButton deleteBtn = new ImageButton(getActivity());
        deleteBtn.setImageResource(DrawableIds.ic_delete);
        deleteBtn.setBackgroundResource(DrawableIds.row_button_background);
        deleteBtn.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT
        ));

        // Removes the whole row from the table, so every later loop over the table's children,
        // including saving and the camera payloads, skips it.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TableRow parentRow = (TableRow) view.getParent();
                testTable.removeView(parentRow);
            }
        });

        // Gives each new row the same suggestion behavior as the layout's own row; touching its
        // test name makes this row's normal field the target for onSuggestionPicked.
        testInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    TableRow parentRow = (TableRow) v.getParent();
                    activeRowField = (AutoCompleteTextView) parentRow.getChildAt(2);
                    setupAutoComplete(testInput, "74.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        normalInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    System.out.println("normal is working");
                    // Filters normal-range suggestions by this row's own test-name text, captured
                    // from the enclosing method.
                    setupAutoComplete(normalInput, "74.", "f4", "f2 like '" + testInput.getText().toString().trim().replace("'", "''") + "%'");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        row.addView(testInput);
        row.addView(resultInput);
        row.addView(normalInput);
        row.addView(deleteBtn);
        // The four children are added in a fixed order, and all readers of rows rely on it: test
        // name, result, normal range, delete button.
        testTable.addView(row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutIds.fragment_investigation, container, false);
        // The cast requires the host activity to be an ActivityInv.
        existingTests = (((ActivityInv) getActivity()).pagerAdapter.labs);
        // Runs before populateForm, so it happens before any view is bound or any listener is set.
        initWithContext(getActivity());
        try {
            populateForm();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println(existingTests);

        return rootView;
    }

    private void populateForm() throws JSONException {
        scrollView = (ScrollView) rootView.findViewById(ViewIds.scroll_view);
        noteField = (EditText) rootView.findViewById(ViewIds.note_input);
        dateLabel = (TextView) rootView.findViewById(ViewIds.date_label);
        testSearchInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.test_input);
        normalSearchInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.normal_input);
        resultField = (EditText) rootView.findViewById(ViewIds.result_input);
        nameInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.doctor_input);
        browseButton = (ImageButton) rootView.findViewById(ViewIds.doctor_button);
        secondaryInput = (AutoCompleteTextView) rootView.findViewById(ViewIds.place_input);
        browseSecondaryButton = (ImageButton) rootView.findViewById(ViewIds.place_button);
        addRowButton = (ImageButton) rootView.findViewById(ViewIds.add_row_button);
        submitButton = (Button) rootView.findViewById(ViewIds.save_button);
        testTable = (TableLayout) rootView.findViewById(ViewIds.test_table);
        attachmentTable = (TableLayout) rootView.findViewById(ViewIds.test_table2);
        photoButton = (ImageButton) rootView.findViewById(ViewIds.photo_button);
        videoButton = (ImageButton) rootView.findViewById(ViewIds.video_button);
        pickMenuButton = (ImageButton) rootView.findViewById(ViewIds.attach_button);
        dateButton = (ImageButton) rootView.findViewById(ViewIds.date_button);

        // Listeners are installed before any rows are added, so they attach only to the views
        // bound above; rows built later by addTestRow set up their own.
        setupListeners();
        setupSaveButton();

        if (existingTests != null) {
            // As in loadFromIntent, one row fewer than the array length is added, relying on the
            // table's starting row.
            for (int i = 0; i < existingTests.length() - 1; i++) {
                addTestRow();
            }
            AppUtils appUtils = new AppUtils();
            String imgUrl = "";

            for (int i = 0; i < testTable.getChildCount(); i++) {

                JSONObject obj = existingTests.getJSONObject(i);
                TableRow row = (TableRow) testTable.getChildAt(i);

                EditText testInput = (EditText) row.getChildAt(0);
                testInput.setText(obj.getString("testName"));
                testInput.setTag(obj.getString("testId"));

                // Builds the quoted id list; the first id is added without a leading comma, so two
                // ids a and b give 'a','b'.
                recordIds += recordIds.equals("") ? "'" + obj.getString("testId") + "'" : ",'" + obj.getString("testId") + "'";
                System.out.println("********************************************");
                EditText resultInput = (EditText) row.getChildAt(1);
                resultInput.setText(obj.getString("testValue"));

                EditText normalInput = (EditText) row.getChildAt(2);
                normalInput.setText(obj.getString("testNormal"));

                // Image list, patient, date, doctor, place, note and folder are read from the
                // first lab only.
                if (i == 0) {
                    imgUrl = obj.getString("imgUrl");
                    patientId = obj.getString("patientID");
                    String dateParsed[] = obj.getString("visitDate").split("/");
                    // The date shown is derived from the record's f1 value together with its
                    // visitDate through AppUtils.getDateFromStamp.
                    visitDate = AppUtils.getDateFromStamp(obj.getString("f1"), obj.getString("visitDate"));
                    nameInput.setText(obj.getString("doctorName"));
                    secondaryInput.setText(obj.getString("placeName"));
                    noteField.setText(obj.getString("note"));

                    folderId = obj.getString("oldImgUrl");
                }

            }
            // Thumbnails are rebuilt only when the first lab carries a non-empty image list.
            if (imgUrl != null && !imgUrl.equals("")) {
                pendingFiles = new JSONArray(imgUrl);
                new MediaThumbnails().populateRows(getActivity(), this);
            }


        } else {
            loadFromIntent();
        }

        // Falls back to today when neither source supplied a date; Calendar months start at zero,
        // so 1 is added before formatting.
        if (visitDate == null) {
            Calendar today = Calendar.getInstance();
            visitDate = AppUtils.formatDate(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR));
        }
        final String[] dateSep = visitDate.split("/");
        // Seeds the picker from the stored parts in day, month, year order, with the month lowered
        // by one for the zero-based picker; parts 7, 4 and a year open the picker on the seventh
        // day of month index 3. A picked date is saved with the month raised back by one, and the
        // label is updated.
        visitDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                visitDate = AppUtils.formatDate(day, month + 1, year);
                AppUtils appUtils = new AppUtils();
                dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
            }
        }, Integer.parseInt(dateSep[2]), Integer.parseInt(dateSep[1]) - 1, Integer.parseInt(dateSep[0])

        );
        AppUtils appUtils = new AppUtils();
        dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
        System.out.println("invDate = " + visitDate);

        noteField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println(100);
                // Keeps the outer ScrollView from taking this touch, so dragging inside the note
                // scrolls the note's own text.
                scrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

    }

    private void setupSaveButton() {
        bindNameListeners();
        bindSecondaryListeners();
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A cloud account whose cloud plan is not active gets the subscribe notice.
                if (canAttachImages && !canUploadToCloud) {
                    showSubscribeDialog();
                    return;
                }
                // When attachments are pending, the per-row checks are skipped and only the doctor
                // and place checks run.
                if (pendingFiles.length() > 0) {
                    if (validateNameInput() && validateSecondaryInput())
                        submitVisit();
                } else {

                    // Every row needs a non-blank test name and result; the first row that fails
                    // shows a toast and stops the submit.
                    for (int i = 0; i < testTable.getChildCount(); i++) {
                        System.out.println();
                        TableRow row = (TableRow) testTable.getChildAt(i);
                        EditText testInput = (EditText) row.getChildAt(0);
                        if (testInput.getText().toString().trim().toString().equals("")) {
                            Toast.makeText(getActivity(), getString(StringIds2.enter_test_name),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        EditText resultInput = (EditText) row.getChildAt(1);
                        if (resultInput.getText().toString().trim().toString().equals("")) {
                            Toast.makeText(getActivity(), getString(StringIds2.enter_test_result),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The && means the place field is checked only after the doctor field passes,
                    // and submitVisit runs only when both pass.
                    if (validateNameInput() && validateSecondaryInput())
                        submitVisit();
                }
            }
        });
    }

}
