/*
 * Edits the drug entries of one visit: a table of rows, each holding a drug box, a dose box and a
 * remove button, plus note, doctor, place, date and media attachments. Rows are filled from the
 * activity's patientData records, or, when those are null, from the "stData" intent extra, which
 * has the same keys the photo and video buttons send to CameraAPI. Touching a drug or dose box
 * loads suggestions, and picking a drug fills the dose of the last touched row. Saving checks the
 * rows when no files are pending, uploads pendingFiles, and onUploadComplete writes every row
 * through VisitRepository.updateVisits and closes the activity.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.ActivityDrug;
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

public class VisitDrugFragment extends BaseFragment {
    /**
     * Records of the visit being edited; when null, initViews fills the form through
     * loadFromIntent instead.
     */
    JSONArray recordsJson;
    View rootView;
    TableLayout drugTable;
    ImageButton addRowButton;
    private EditText noteInput;
    /**
     * Dose box of the row whose drug field was touched last; onSuggestionPicked writes the
     * looked-up dose into it and does nothing while it is null.
     */
    AutoCompleteTextView doseInput;
    /**
     * categorySearch and itemSearch are the layout's own drug and dose boxes; their touch handlers
     * treat their parent as a TableRow, just like the rows addDrugRow creates.
     */
    AutoCompleteTextView categorySearch;
    AutoCompleteTextView itemSearch;
    ImageButton photoButton;
    ImageButton videoButton;
    DatePickerDialog datePicker;
    TextView dateLabel;
    /**
     * Day, month and year separated by slashes; initViews splits it into three numbers for the
     * picker.
     */
    String visitDate;
    private ScrollView scrollView;
    ImageButton dateButton;
    /**
     * Comma-separated, single-quoted drug IDs of the loaded records, passed on through the intent
     * and to updateVisits.
     */
    String recordIds = "";
    String patientId = "";

    public static VisitDrugFragment newInstance() {
        return new VisitDrugFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragmentVisitDrug, container, false);

        // Read before initViews, which chooses between these records and the intent extras.
        recordsJson = ((ActivityDrug) getActivity()).pagerAdapter.patientData;
        initWithContext(getActivity());

        try {
            // A JSONException leaves the views only partly set up, but the root view is still
            // returned.
            initViews();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rootView;
    }

    private void addDrugRow() {
        // bottom padding of each row, converted from dp to pixels
        int paddingDp = 15;
        // Rounds to whole pixels: at density 2.0, 15 × 2.0 + 0.5 = 30.5 truncates to 30; at 1.5,
        // 22.5 + 0.5 gives 23.
        int paddingPixel = (int) (paddingDp * getResources().getDisplayMetrics().density + 0.5f);

        TableRow row = new TableRow(getActivity());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(layoutParams);
        row.setPadding(0, 0, 0, paddingPixel);

        // Child order drug, dose, button matters: the rest of the class reads getChildAt(0) as the
        // drug and getChildAt(1) as the dose.
        final AutoCompleteTextView _drug = new AutoCompleteTextView(getActivity());
        _drug.setHint("Drug");

        // Drug and dose both get weight 35, so they split the spare width evenly while the button
        // keeps its natural width.
        TableRow.LayoutParams drugLayout = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 35.0f);
        _drug.setLayoutParams(drugLayout);

        final AutoCompleteTextView _dose = new AutoCompleteTextView(getActivity());
        _dose.setHint("Dose");

        TableRow.LayoutParams durationLayout = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT, 35.0f);
        _dose.setLayoutParams(durationLayout);

        final ImageButton btn = new ImageButton(getActivity());
        btn.setImageResource(DrawableIds.close);
        btn.setBackgroundResource(DrawableIds.buttonBackground);

        TableRow.LayoutParams buttonLayout = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(buttonLayout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the row holding this button; later rows shift up, so a row index is only
                // a position.
                TableRow row1 = (TableRow) v.getParent();
                drugTable.removeView(row1);
            }
        });
        _drug.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    TableRow p = (TableRow) v.getParent();
                    // Remembers this row's dose box so a chosen drug suggestion can fill its dose
                    // in onSuggestionPicked.
                    doseInput = (AutoCompleteTextView) p.getChildAt(1);
                    // Drug suggestions come from column f2 with no filter, and the lookup runs
                    // again on every touch event.
                    setupAutoComplete(_drug, "72.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        _dose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    System.out.println("normal is working");
                    // Dose suggestions are limited to entries whose f2 starts with this row's
                    // drug; quotes are doubled so the text stays one string literal, e.g. O'Neil
                    // becomes f2 like 'O''Neil%'.
                    String refString = _drug.getText().toString().trim()
                            .replace("'", "''");
                    setupAutoComplete(_dose, "72.", "f3", "f2 like '" + refString + "%'");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so the box still gets focus and its
                // cursor.
                return false;
            }
        });

        row.addView(_drug);
        row.addView(_dose);
        row.addView(btn);
        // New rows go last, so the table keeps the order in which rows were added.
        drugTable.addView(row);

    }

    private void initViews() throws JSONException {
        scrollView = rootView.findViewById(ViewIds.scrollView);

        noteInput = rootView.findViewById(ViewIds.noteInput);
        dateLabel = rootView.findViewById(ViewIds.dateLabel);
        categorySearch = rootView.findViewById(ViewIds.drugInput);
        itemSearch = rootView.findViewById(ViewIds.doseInput);
        nameInput = rootView.findViewById(ViewIds.doctorName);
        browseButton = rootView.findViewById(ViewIds.doctorFind);
        secondaryInput = rootView.findViewById(ViewIds.placeName);
        browseSecondaryButton = rootView.findViewById(ViewIds.placeFind);
        addRowButton = rootView.findViewById(ViewIds.addRow);
        submitButton = rootView.findViewById(ViewIds.saveButton);
        drugTable = rootView.findViewById(ViewIds.drugTable);
        attachmentTable = rootView.findViewById(ViewIds.mediaTable);
        photoButton = rootView.findViewById(ViewIds.photoButton);
        videoButton = rootView.findViewById(ViewIds.videoButton);
        pickMenuButton = rootView.findViewById(ViewIds.mediaButton);
        dateButton = rootView.findViewById(ViewIds.dateButton);
        // Listeners are attached only after every view above is looked up, since they use those
        // fields.
        setupListeners();

        // keep the outer scroll view from taking touches meant for the note field
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v2, MotionEvent event) {
                System.out.println(100);
                scrollView.requestDisallowInterceptTouchEvent(true);
                // False lets the note field still handle the touch itself.
                return false;
            }
        });

        // Binds the doctor and place listeners and the save button before any data is loaded.
        setupSubmitButton();

        if (recordsJson != null) {
            // Adds one row fewer than there are records; the fill loop then stops at the smaller
            // of the row count and record count, so with 3 records and 2 added rows all three are
            // filled only if the table already held a row.
            for (int i = 0; i < recordsJson.length() - 1; i++) {
                this.addDrugRow();
            }
            JSONObject r;
            String un = "";

            // Loops over table rows rather than records, so each row i is filled from record i;
            // rows beyond the record count are left as they are.
            for (int i = 0; i < drugTable.getChildCount() && i < recordsJson.length(); i++) {
                r = recordsJson.getJSONObject(i);

                // Visit-level fields are taken from the first record alone; the date comes from
                // getDateFromStamp using f1 and visitDate.
                if (i == 0) {
                    visitDate = AppUtils.getDateFromStamp(r.optString("f1"),
                            r.optString("visitDate"));
                    patientId = r.optString("patientID");
                    noteInput.setText(r.optString("note"));
                    nameInput.setText(r.optString("doctorName"));
                    secondaryInput.setText(r.optString("placeName"));
                    folderId = r.optString("oldImgUrl");
                }

                TableRow row = (TableRow) drugTable.getChildAt(i);
                EditText _drug = (EditText) row.getChildAt(0);
                _drug.setText(r.optString("drugName"));
                _drug.setTag(r.optString("drugID"));
                // Appends in record order: IDs 5 then 9 give "'5'" and then "'5','9'".
                recordIds += recordIds.equals("")
                        ? "'" + r.optString("drugID") + "'"
                        : ",'" + r.optString("drugID") + "'";
                EditText _dose = (EditText) row.getChildAt(1);
                _dose.setText(r.optString("drugDose"));
                // Overwritten for each record, so the attachment list comes from the last record
                // filled.
                un = r.optString("imgUrl");
            }
            if (un != null && !un.equals("")) {

                // The stored imgUrl is parsed as a JSON array into pendingFiles, and populateRows
                // is given this fragment to show the thumbnails.
                pendingFiles = new JSONArray(un);
                MediaThumbnails mt = new MediaThumbnails();
                mt.populateRows(getActivity(), this);
            }
        } else {
            loadFromIntent();
        }

        // Neither source gave a date, so today's date is used.
        if (visitDate == null || visitDate.equals("")) {

            visitDate = AppUtils.getTodayDate();
        }
        // Index 2 is the year, index 1 the 1-based month made 0-based for the picker, index 0 the
        // day; fewer than three parts or a non-number throws here.
        String[] dateString = visitDate.split("/");

        datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Turns the picker's 0-based month back to 1-based, so monthOfYear 0 stores month
                // 1.
                visitDate = AppUtils.formatDate(dayOfMonth,
                        monthOfYear + 1, year);

                AppUtils appUtils = new AppUtils();
                dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));
            }
        }, Integer.parseInt(dateString[2]),
                Integer.parseInt(dateString[1]) - 1, Integer.parseInt(dateString[0]));

        AppUtils appUtils = new AppUtils();
        // Shows the starting date; the picker listener rewrites this label whenever a new date is
        // set.
        dateLabel.setText(appUtils.formatDisplayDate(getActivity(), visitDate));

    }

    private void loadFromIntent() throws JSONException {
        // Reads the array the photo and video buttons put under "stData", one object per row with
        // the visit fields repeated.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("stData");
            if (value != null) {
                JSONArray includeJson = new JSONArray(value);

                // Same row-count rule as initViews: one row fewer than the entries, then fill up
                // to the smaller count.
                for (int i = 0; i < includeJson.length() - 1; i++) {
                    addDrugRow();
                }
                for (int i = 0; i < drugTable.getChildCount() && i < includeJson.length(); i++) {

                    JSONObject object = includeJson.getJSONObject(i);
                    TableRow row = (TableRow) drugTable.getChildAt(i);
                    EditText _drug = (EditText) row.getChildAt(0);
                    _drug.setText(object.optString("drugName"));
                    _drug.setTag(object.optString("drugID"));
                    EditText _dose = (EditText) row.getChildAt(1);
                    _dose.setText(object.optString("drugDose"));

                    if (i == 0) {
                        noteInput.setText(object.optString("note"));
                        nameInput.setText(object.optString("doctorName"));
                        secondaryInput.setText(object.optString("placeName"));
                        visitDate = object.optString("visitDate");
                        patientId = object.optString("patientID");
                        // recordIds is restored whole from recIds instead of being rebuilt from
                        // the drug IDs, and visitDate is taken as stored text.
                        recordIds = object.optString("recIds");
                        folderId = object.optString("oldImgUrl");
                    }
                }

            }
            // Attachments come from a separate extra and are loaded even when there is no stData.
            if (extras.getString("imgUrl") != null) {
                pendingFiles = new JSONArray(extras.getString("imgUrl"));
                MediaThumbnails mt = new MediaThumbnails();
                mt.populateRows(getActivity(), this);
            }
        }

    }

    private void setupSubmitButton() {
        bindNameListeners();
        bindSecondaryListeners();
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A cloud account whose cloud plan is not active gets the subscribe notice.
                if (canAttachImages && !canUploadToCloud)
                    showSubscribeDialog();
                else {
                    // With attachments pending, the per-row drug and dose checks are skipped and
                    // only the doctor and place fields are validated.
                    if (pendingFiles.length() > 0) {

                        if (validateNameInput() && validateSecondaryInput()) {
                            submit();
                        }
                    } else {
                        // Stops at the first row whose trimmed drug or dose is empty, shows a
                        // toast naming the missing one, and saves nothing.
                        for (int i = 0; i < drugTable.getChildCount(); i++) {
                            System.out.println();
                            TableRow row = (TableRow) drugTable.getChildAt(i);
                            EditText _drug = (EditText) row.getChildAt(0);
                            String data = _drug.getText().toString().trim();
                            if (data.toString().equals("")) {
                                Toast.makeText(getActivity(), getString(StringIds2.enterDrugName),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            EditText _dose = (EditText) row.getChildAt(1);
                            data = _dose.getText().toString().trim();
                            if (data.toString().equals("")) {
                                Toast.makeText(getActivity(), getString(StringIds2.enterDrugDose),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }
                        // Runs only after every row passed; the && skips the place check once the
                        // doctor check fails.
                        if (validateNameInput() && validateSecondaryInput()) {
                            submit();
                        }
                    }
                }

            }
        });

    }

    private void setupListeners() {
        categorySearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    TableRow p = (TableRow) v.getParent();
                    doseInput = (AutoCompleteTextView) p.getChildAt(1);
                    setupAutoComplete(categorySearch, "72.", "f2", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return false;
            }
        });
        itemSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    System.out.println("normal is working");
                    String refString = categorySearch.getText().toString().trim()
                            .replace("'", "''");
                    setupAutoComplete(itemSearch, "72.", "f3", "f2 like '" + refString + "%'");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Collects every row, blank ones included, with the visit fields, under the keys
                // loadFromIntent reads back.
                JSONArray data = new JSONArray();

                try {
                    for (int i = 0; i < drugTable.getChildCount(); i++) {
                        System.out.println();
                        TableRow row = (TableRow) drugTable.getChildAt(i);
                        EditText _drug = (EditText) row.getChildAt(0);
                        String _drugString = _drug.getText().toString();
                        String _drugId = (String) _drug.getTag();

                        // A row added by hand has no tag, so its drug ID is sent as an empty
                        // string.
                        if (_drugId == null)
                            _drugId = "";
                        EditText _dose = (EditText) row.getChildAt(1);
                        String doseString = _dose.getText().toString();

                        JSONObject o = new JSONObject();
                        o.put("drugID", _drugId);
                        o.put("drugName", _drugString);
                        o.put("drugDose", doseString);
                        o.put("visitDate", visitDate);
                        o.put("patientID", patientId);
                        o.put("recIds", recordIds);

                        o.put("doctorName", nameInput.getText());
                        o.put("placeName", secondaryInput.getText());
                        o.put("oldImgUrl", folderId);
                        o.put("note", noteInput.getText());

                        data.put(o);

                    }

                } catch (JSONException e) {
                    // A JSONException ends the loop early, but the camera still starts with the
                    // rows gathered so far.
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), CameraAPI.class);

                System.out.println("***********************************"
                        + data.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                // The video button sends "vid" here with the same row data.
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", data.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity", "ActivityDrug");
                startActivity(intent);
            }
        });

        // Same row collection as the photo button; only the key order and the mediaType value
        // differ.
        videoButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                JSONArray data = new JSONArray();

                try {
                    for (int i = 0; i < drugTable.getChildCount(); i++) {
                        System.out.println();
                        TableRow row = (TableRow) drugTable.getChildAt(i);
                        EditText _drug = (EditText) row.getChildAt(0);
                        String _drugString = _drug.getText().toString();
                        String _drugId = (String) _drug.getTag();

                        if (_drugId == null)
                            _drugId = "";
                        EditText _dose = (EditText) row.getChildAt(1);
                        String doseString = _dose.getText().toString();

                        JSONObject o = new JSONObject();
                        o.put("drugID", _drugId);
                        o.put("drugName", _drugString);
                        o.put("drugDose", doseString);
                        o.put("visitDate", visitDate);
                        o.put("doctorName", nameInput.getText());
                        o.put("placeName", secondaryInput.getText());
                        o.put("note", noteInput.getText());
                        o.put("patientID", patientId);
                        o.put("recIds", recordIds);
                        o.put("oldImgUrl", folderId);

                        data.put(o);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), CameraAPI.class);

                System.out.println("***********************************"
                        + data.toString());
                System.out.println(pendingFiles);
                System.out.println(pendingFiles.toString());
                intent.putExtra("mediaType", "vid");
                intent.putExtra("stData", data.toString());
                intent.putExtra("imgUrl", pendingFiles.toString());
                intent.putExtra("activity", "ActivityDrug");
                startActivity(intent);
            }
        });
        pickMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickerMenu();
            }
        });
        addRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // New rows start empty and untagged.
                addDrugRow();
            }
        });
    }

    public void saveRecord() {

        // Only the pending files are uploaded here; the rows themselves are written in
        // onUploadComplete.
        uploadPendingFilesToFolder();

    }

    public void submit() {
        saveRecord();
    }

    @Override
    protected void onSuggestionPicked(String id) {
        // No drug box has been touched yet, so there is no dose box to fill.
        if (doseInput == null)
            return;
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity());
        VisitRepository visitRepo = new VisitRepository(databaseHelper);
        // The picked suggestion's id is looked up for its stored dose, which replaces any text
        // already in the remembered dose box.
        String dosage = visitRepo.getDose(id);
        doseInput.setText(dosage);
    }

    @Override
    protected void onUploadComplete() {
        int childCount = drugTable.getChildCount();
        // Parallel arrays: index i holds the drug and dose text of row i, in table order.
        String[] _drugStrings = new String[childCount];
        String[] _doseStrings = new String[childCount];

        for (int i = 0; i < drugTable.getChildCount(); i++) {
            TableRow row = (TableRow) drugTable.getChildAt(i);
            EditText _drug = (EditText) row.getChildAt(0);
            String _drugString = _drug.getText().toString();

            EditText _dose = (EditText) row.getChildAt(1);
            String _doseString = _dose.getText().toString();
            _drugStrings[i] = _drugString;
            _doseStrings[i] = _doseString;
        }

        TableRow firstRow = (TableRow) drugTable.getChildAt(0);
        EditText firstDrug = (EditText) firstRow.getChildAt(0);
        String dd = (String) firstDrug.getTag();
        System.out
                .println("-------------------------------------------------------->");
        System.out
                .println("-------------------------------------------------------->"
                        + "dd==" + dd);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        VisitRepository visitRepo = new VisitRepository(db);
        // Saves all rows with recordIds, the pendingFiles JSON, date, patient, note, the picked
        // doctor and place results along with their typed text, the cloud flag and folderId.
        visitRepo.updateVisits(_drugStrings, _doseStrings, recordIds, pendingFiles.toString(), visitDate,
                patientId, nameResult, noteInput.getText().toString().trim(),
                secondaryResult, nameInput.getText().toString(),
                secondaryInput.getText().toString(), canUploadToCloud,
                getActivity(), folderId);
        // The activity closes right after the save call, so the toast is the only confirmation
        // shown.
        Toast.makeText(getActivity(), getString(StringIds2.savedSuccessfully), Toast.LENGTH_SHORT).show();
        getActivity().finish();

    }
}
