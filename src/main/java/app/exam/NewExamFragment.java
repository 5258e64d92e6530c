package app.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.data.DatabaseHelper;

import app.data2.StringIds2;
import app.data2.LayoutIds;
import app.data2.ViewIds;

import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;

public class NewExamFragment extends ExamEditActivity {
    public static NewExamFragment newInstance() {
        return new NewExamFragment();
    }

    /**
     * Shared end point for onContinue; subclasses may override it to change what finishing does.
     */
    public void finishStep() {
        finishNewExam();
    }

    @Override
    public void onContinue() {
        // A final or edited exam always forces the finish path, even when no finish was requested
        // yet.
        if (isFinal || isDirty) {
            finishRequested = true;
        }

        if (!finishRequested) {
            continueNewExam();
        } else {
            finishStep();
        }
    }

    @Override
    protected void saveReport() {
        // The report is trimmed, so a report of only whitespace is stored as empty.
        String report = examReportInput.getText().toString().trim();

        // mediaArray must be non-null here, because toString is called on it below.
        JSONArray apiArray = mediaArray;

        // insertExam receives s() both to build the helper and as its last argument, so the
        // fragment must still be attached.
        DatabaseHelper dbHelper = new DatabaseHelper(s());
        ExamUploader uploader = new ExamUploader(dbHelper);
        uploader.insertExam(
                report,
                patientId,
                visitDate,
                apiArray.toString(),
                symptomsText,
                diagnosesText,
                examCode,
                tempInput.getText().toString(),
                symptomChoice,
                weightInput.getText().toString(),
                diagnosisChoice,
                heightInput.getText().toString(),
                thirdChoice,
                visitCode,
                doctorInput.getText().toString(),
                placeInput.getText().toString(),
                isFinal,
                s()
        );

        Toast.makeText(s(), Z(StringIds2.examSaved), Toast.LENGTH_SHORT).show();
        // The toast and progress report run before finish, while the activity is still valid.
        reportProgress(s(), "71.", false);
        s().finish();
    }

    private void initViews() {
        scrollView = rootView.findViewById(ViewIds.scrollView);
        dateText = rootView.findViewById(ViewIds.dateText);
        dateButton = rootView.findViewById(ViewIds.dateButton);
        examReportInput = rootView.findViewById(ViewIds.examReportInput);
        entryTable = rootView.findViewById(ViewIds.entryTable);
        addSymptomButton = rootView.findViewById(ViewIds.addSymptomButton);
        addDiagnosisButton = rootView.findViewById(ViewIds.addDiagnosisButton);
        symptomInput = rootView.findViewById(ViewIds.symptomInput);
        diagnosisInput = rootView.findViewById(ViewIds.diagnosisInput);
        doctorInput = rootView.findViewById(ViewIds.doctorInput);
        doctorButton = rootView.findViewById(ViewIds.doctorButton);
        placeInput = rootView.findViewById(ViewIds.placeInput);
        placeButton = rootView.findViewById(ViewIds.placeButton);
        photoButton = rootView.findViewById(ViewIds.photoButton);
        videoButton = rootView.findViewById(ViewIds.videoButton);
        uploadButton = rootView.findViewById(ViewIds.uploadButton);
        submitButton = rootView.findViewById(ViewIds.submitButton);
        mediaTable = rootView.findViewById(ViewIds.mediaTable);

        mediaUploader = new MediaThumbnails();


        bindListeners();

        // Restore and autocomplete failures are only logged, so the form still opens with whatever
        // state was set.
        try {
            restoreState();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The date picker is set up after restoreState so it can use a restored visit date.
        setupDatePicker();

        try {
            setupAutoComplete();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.examForm, container, false);
        // Empty because a new exam has no earlier image to replace.
        oldImageUrl = "";
        // Must run before setupForm and initViews, which read the state it prepares.
        initNewExam();
        setupForm(z());
        initViews();
        return rootView;
    }
}
