/*
 * Edits an existing exam. It inflates the exam form, fills it from the exam JSON held by the host
 * ActivityExam's pager adapter, and writes the edited values back with VisitDao.updateVisit.
 * onCreateView reads that JSON and calls ensureSessionToken and initWithContext. initViews then
 * binds the widgets and either fills the form or restores saved state. Submitting goes through
 * onContinue and continueOrSubmit, which either show the subscribe dialog or start
 * uploadPendingFilesToFolder; onUploadComplete then saves and closes the activity. The form values
 * live in inherited fields that these steps share.
 */
package app.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melleza.ActivityExam;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import app.data2.StringIds2;
import app.data2.LayoutIds;
import app.data2.ViewIds;

import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditExamFragment  extends ExamEditActivity {
    JSONObject examJson;

    /**
     * Widgets are bound first because bindListeners and fillForm both use them. mediaUploader must
     * exist before fillForm, since fillForm may call populateRows on it. A JSONException from
     * fillForm or restoreState is not caught here, so it skips setupDatePicker and
     * setupAutoComplete and is caught in onCreateView instead.
     */
    private void initViews() throws JSONException {
        scrollView = rootView.findViewById(ViewIds.scrollView);
        dateText = rootView.findViewById(ViewIds.dateText);
        dateButton = rootView.findViewById(ViewIds.dateButton);
        examReportInput = rootView.findViewById(ViewIds.examReportInput);
        entryTable =rootView.findViewById(ViewIds.entryTable);
        addSymptomButton = rootView.findViewById(ViewIds.addSymptomButton);
        addDiagnosisButton = rootView.findViewById(ViewIds.addDiagnosisButton);
        symptomInput = rootView.findViewById(ViewIds.symptomInput);
        diagnosisInput =  rootView.findViewById(ViewIds.diagnosisInput);
        nameInput = rootView.findViewById(ViewIds.doctorInput);
        browseButton = rootView.findViewById(ViewIds.doctorButton);
        secondaryInput = rootView.findViewById(ViewIds.placeInput);
        browseSecondaryButton = rootView.findViewById(ViewIds.placeButton);
        photoButton = rootView.findViewById(ViewIds.photoButton);
        videoButton = rootView.findViewById(ViewIds.videoButton);
        pickMenuButton =  rootView.findViewById(ViewIds.uploadButton);
        submitButton =  rootView.findViewById(ViewIds.submitButton);
        attachmentTable = rootView.findViewById(ViewIds.mediaTable);

        bindListeners();
        mediaUploader = new MediaThumbnails();

        // Fill the form from the exam passed by the activity, otherwise restore saved state
        if (examJson != null) {
            fillForm(examJson);
        }
        else {
            restoreState();
        }


        setupDatePicker();

        try {
            setupAutoComplete();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stored exam into the widgets and inherited fields. Every key is read with
     * getString, so a missing key throws JSONException and stops the fill at that point, leaving
     * the later fields untouched.
     */
    private void fillForm(JSONObject jsonObject) throws JSONException {
         tempInput.setText(jsonObject.getString("temp"));
         weightInput.setText(jsonObject.getString("weight"));
         heightInput.setText(jsonObject.getString("height"));
        // An empty stored unit keeps the unit the field already holds. For example, a tempUnit of
        // "" leaves the previous tempUnit in place for the label below.
        if (!jsonObject.getString("tempUnit").isEmpty()) {
            tempUnit = jsonObject.getString("tempUnit");
        }
        if (!jsonObject.getString("weightUnit").isEmpty()) {
            weightUnit = jsonObject.getString("weightUnit");
        }

        if (!jsonObject.getString("heightUnit").isEmpty()) {
            heightUnit = jsonObject.getString("heightUnit");
        }

        symptomLabel.setText(tempUnit);
        diagnosisLabel.setText(weightUnit);
        thirdLabel.setText(heightUnit);

        // These are assigned just before restoreEntryRows, so that call runs with this exam's
        // symptom and diagnosis texts in place.
        symptomsText =  jsonObject.getString("symCol");
        diagnosesText =  jsonObject.getString("diaCol");

        restoreEntryRows();

        // This overwrites sessionToken with the exam's stored patientID. examId is later passed
        // first to updateVisit.
        sessionToken = jsonObject.getString("patientID");
        examId = jsonObject.getString("examID");

        // The date is built by AppUtils.getDateFromStamp from both the f1 value and visitDate; a
        // null or empty result falls back to today's date.
        String date = jsonObject.getString("f1");
        visitDate = AppUtils.getDateFromStamp(date,jsonObject.getString("visitDate"));

        if (visitDate == null || visitDate.equals("")) {
            visitDate = AppUtils.getTodayDate();
        }

        examReportInput.setText(jsonObject.getString("examRep"));
        nameInput.setText(jsonObject.getString("doctorName"));
        secondaryInput.setText(jsonObject.getString("placeName"));

            // Kept so updateVisit can compare the old media with the new media.
            folderId = jsonObject.getString("oldImgUrl");
            String imgUrl = jsonObject.getString("imgUrl");

            // pendingFiles is parsed from the same imgUrl text, so text that is not a JSON array
            // throws JSONException out of fillForm.
            if (imgUrl != null && !imgUrl.equals("")) {
                // Media rows are only built when the stored list is non-empty; otherwise
                // pendingFiles keeps its previous value.
                pendingFiles = new JSONArray(jsonObject.getString("imgUrl").toString());

                mediaUploader.populateRows(getActivity(), this);
            }
    }

public static EditExamFragment newInstance(String ARG_PAGE) {
    return new EditExamFragment();
}


/**
 * Only the pair canAttachImages true and canUploadToCloud false shows the dialog. For example,
 * false and false, or true and true, go on to uploadPendingFilesToFolder.
 */
public void continueOrSubmit() {
    // A cloud account whose cloud plan is not active gets the subscribe notice; otherwise the
    // edit is saved.
    if (canAttachImages && !canUploadToCloud) {
        showSubscribeDialog();
    }
    else {
        uploadPendingFilesToFolder();
    }
}

    @Override
    public void onContinue() {
       continueOrSubmit();
    }

    @Override
    protected void onUploadComplete() {
        // Same split as continueOrSubmit, so nothing is updated without an active cloud plan on a
        // cloud account.
        if (canAttachImages && !canUploadToCloud) {
            showSubscribeDialog();
        }
        else {
            // Field values are read at save time. Only the report is trimmed, so "  ok " is stored
            // as "ok", while temperature, weight and height keep their spacing.
            String report = examReportInput.getText().toString().trim();
            JSONArray apiArray = pendingFiles;
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            VisitDao uploader = new VisitDao(dbHelper);
            // folderId is passed last so the update can handle images that were replaced.
            uploader.updateVisit(
                    examId,
                    report,
                    apiArray.toString(),
                    visitDate,
                    symptomsText,
                    diagnosesText,
                    sessionToken,
                    nameResult,
                    tempInput.getText().toString(),
                    tempUnit,
                    weightInput.getText().toString(),
                    weightUnit,
                    heightInput.getText().toString(),
                    heightUnit,
                    secondaryResult,
                    nameInput.getText().toString(),
                    secondaryInput.getText().toString(),
                    canUploadToCloud,
                    getActivity(),
                    folderId
            );
            // The toast and finish run after updateVisit returns, and both need getActivity to
            // still be non-null.
            String updateE = getString(StringIds2.examUpdated);
            Toast.makeText(getActivity(), updateE, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.examForm, container, false);
        // Requires the host to be ActivityExam; a null examJson makes initViews restore saved
        // state instead.
        examJson = ((ActivityExam)(getActivity())).pagerAdapter.examJson;
        ensureSessionToken();
        initWithContext(getActivity());
        // A JSONException from the fill is printed and the view is still returned, possibly only
        // partly filled.
        try {
            initViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
