/*
 * Creates a new exam. It inflates the same exam form, restores any saved state and, on continue,
 * saves the entry with VisitDao.saveVisit before closing the activity. onCreateView clears
 * folderId and runs ensureSessionToken and initWithContext; initViews then binds the widgets,
 * listeners, date picker and autocomplete. onContinue decides whether pending files are uploaded
 * first through finishStep or the visit is saved at once through onUploadComplete.
 */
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
    /**
     * finishRequested is never cleared in this class, so once onContinue sets it, every later call
     * takes the upload path.
     */
    boolean isDirty, finishRequested;

    public static NewExamFragment newInstance() {
        return new NewExamFragment();
    }

    /**
     * Only starts the upload of pending files; the save itself is done in onUploadComplete.
     */
    public void finishStep() {
        uploadPendingFiles();
    }

    @Override
    public void onContinue() {
        // Cloud mode or an edited exam always forces the upload path, even when no finish was
        // requested yet.
        if (canUploadToCloud || isDirty) {
            finishRequested = true;
        }

        // For example, with canUploadToCloud false, isDirty false and no earlier request, the
        // visit is saved at once without uploading. With canUploadToCloud true, the upload starts
        // instead.
        if (!finishRequested) {
            onUploadComplete();
        } else {
            finishStep();
        }
    }

    @Override
    protected void onUploadComplete() {
        String report = examReportInput.getText().toString().trim();

        // pendingFiles must be non-null here, because toString is called on it below.
        JSONArray apiArray = pendingFiles;

        // saveVisit receives getActivity() both to build the helper and as its last argument, so the
        // fragment must still be attached.
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        VisitDao uploader = new VisitDao(dbHelper);
        uploader.saveVisit(
                report,
                sessionToken,
                visitDate,
                apiArray.toString(),
                symptomsText,
                diagnosesText,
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
                getActivity()
        );

        Toast.makeText(getActivity(), getString(StringIds2.examSaved), Toast.LENGTH_SHORT).show();
        onPickerShown(getActivity(), "71.", false);
        getActivity().finish();
    }

    /**
     * There is no stored exam to load here, so the form is always seeded by restoreState. If it
     * throws JSONException, the error is printed and setup goes on with the date picker and
     * autocomplete.
     */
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
        nameInput = rootView.findViewById(ViewIds.doctorInput);
        browseButton = rootView.findViewById(ViewIds.doctorButton);
        secondaryInput = rootView.findViewById(ViewIds.placeInput);
        browseSecondaryButton = rootView.findViewById(ViewIds.placeButton);
        photoButton = rootView.findViewById(ViewIds.photoButton);
        videoButton = rootView.findViewById(ViewIds.videoButton);
        pickMenuButton = rootView.findViewById(ViewIds.uploadButton);
        submitButton = rootView.findViewById(ViewIds.submitButton);
        attachmentTable = rootView.findViewById(ViewIds.mediaTable);

        mediaUploader = new MediaThumbnails();


        bindListeners();

        try {
            restoreState();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupDatePicker();

        try {
            setupAutoComplete();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.examForm, container, false);
        // Cleared so that no folder id from earlier state is carried into the new exam's save.
        folderId = "";
        // Must run before initViews, which reads the patient id and plan flags set here.
        ensureSessionToken();
        initWithContext(getContext());
        initViews();
        return rootView;
    }
}
