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
     * A missing required key in examJson throws out of here and skips setupDatePicker and
     * autocomplete.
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
        doctorInput = rootView.findViewById(ViewIds.doctorInput);
        doctorButton = rootView.findViewById(ViewIds.doctorButton);
        placeInput = rootView.findViewById(ViewIds.placeInput);
        placeButton = rootView.findViewById(ViewIds.placeButton);
        photoButton = rootView.findViewById(ViewIds.photoButton);
        videoButton = rootView.findViewById(ViewIds.videoButton);
        uploadButton =  rootView.findViewById(ViewIds.uploadButton);
        submitButton =  rootView.findViewById(ViewIds.submitButton);
        mediaTable = rootView.findViewById(ViewIds.mediaTable);

        bindListeners();
        // Must be created before fillForm, which calls populateRows on it.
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
     * getString throws for any missing key, so every key read below must be present.
     */
    private void fillForm(JSONObject jsonObject) throws JSONException {
         tempInput.setText(jsonObject.getString("temp"));
         weightInput.setText(jsonObject.getString("weight"));
         heightInput.setText(jsonObject.getString("height"));
        // An empty unit keeps the current default choice instead of blanking it.
        if (!jsonObject.getString("tempUnit").isEmpty()) {
            symptomChoice = jsonObject.getString("tempUnit");
        }
        if (!jsonObject.getString("weightUnit").isEmpty()) {
            diagnosisChoice = jsonObject.getString("weightUnit");
        }

        if (!jsonObject.getString("heightUnit").isEmpty()) {
            thirdChoice = jsonObject.getString("heightUnit");
        }

        // Labels are set after the three choices so they show either the stored or the default
        // units.
        symptomLabel.setText(symptomChoice);
        diagnosisLabel.setText(diagnosisChoice);
        thirdLabel.setText(thirdChoice);

        // restoreEntryRows below builds rows from these two fields, so they must be set first.
        symptomsText =  jsonObject.getString("symCol");
        diagnosesText =  jsonObject.getString("diaCol");

        restoreEntryRows();

        patientId = jsonObject.getString("patientID");
        examId = jsonObject.getString("examID");

        String date = jsonObject.getString("f1");
        // Falls back to today when formatting gives null or an empty string.
        visitDate = AppUtils.formatDateString(date,jsonObject.getString("visitDate"));

        if (visitDate == null || visitDate.equals("")) {
            visitDate = AppUtils.getTodayDate();
        }

        examReportInput.setText(jsonObject.getString("examRep"));
        doctorInput.setText(jsonObject.getString("doctorName"));
        placeInput.setText(jsonObject.getString("placeName"));

            // Kept so updateExam can compare the old media with the new media.
            oldImageUrl = jsonObject.getString("oldImgUrl");
            String imgUrl = jsonObject.getString("imgUrl");

            if (imgUrl != null && !imgUrl.equals("")) {
                // Media rows are only built when the stored list is non-empty; otherwise
                // mediaArray keeps its previous value.
                mediaArray = new JSONArray(jsonObject.getString("imgUrl").toString());

                mediaUploader.populateRows(s(), this);
            }
    }

/**
 * The argument is unused; every page gets a fresh instance.
 */
public static EditExamFragment newInstance(String ARG_PAGE) {
    return new EditExamFragment();
}


public void continueOrSubmit() {
    // A draft that is not final goes through the draft handler; final drafts and saved exams
    // continue as edits.
    if (isDraft && !isFinal) {
        handleDraftExam();
    }
    else {
        continueExistingExam();
    }
}

    @Override
    public void onContinue() {
       continueOrSubmit();
    }

    @Override
    protected void saveReport() {
        // Same split as continueOrSubmit, so a non-final draft is never updated here.
        if (isDraft && !isFinal) {
            handleDraftExam();
        }
        else {
            String report = examReportInput.getText().toString().trim();
            JSONArray apiArray = mediaArray;
            DatabaseHelper dbHelper = new DatabaseHelper(s());
            ExamUploader uploader = new ExamUploader(dbHelper);
            // oldImageUrl is passed last so the update can handle images that were replaced.
            uploader.updateExam(
                    examId,
                    report,
                    apiArray.toString(),
                    visitDate,
                    symptomsText,
                    diagnosesText,
                    patientId,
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
                    s(),
                    oldImageUrl
            );
            String updateE = Z(StringIds2.examUpdated);
            Toast.makeText(s(), updateE, Toast.LENGTH_SHORT).show();
            s().finish();
        }
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.examForm, container, false);
        // Requires the host to be ActivityExam; a null examData makes initViews restore saved
        // state instead.
        examJson = ((ActivityExam)(s())).pagerAdapter.examData;
        // setupForm gets s() here, where the new-exam path gets z().
        setupForm(s());
        try {
            initViews();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }
}
