/*
 * Form for a new note with a title, text and attached files. On submit it checks the plan flags
 * kept by BaseFragment, requires title and text only when no files are pending, and starts the
 * upload of pendingFiles. The note is saved in onUploadComplete once the upload finishes, through
 * VisitRepository.insertVisit with the file list as JSON text, and the hosting activity then
 * finishes.
 */
package app.radiology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

/**
 * Page 0 of the notes screen: a new note (title, text, attached files) for the current patient.
 * The repository dates it today.
 */
public class DbRecordWriter extends BaseFragment {

    View rootView;
    EditText titleInput;
    EditText noteInput;

    public static DbRecordWriter newInstance() {
        return new DbRecordWriter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.note_form, container, false);
        // Sets sessionToken, which onUploadComplete passes on as the patient of the new note.
        ensureSessionToken();
        initWithContext(getActivity());

        titleInput = rootView.findViewById(ViewIds.radTitleField);
        noteInput = rootView.findViewById(ViewIds.radReportField);
        // These inherited fields are used by BaseFragment's picker and upload code, so they must
        // be assigned before either listener can run.
        pickMenuButton = rootView.findViewById(ViewIds.radMediaButton);
        attachmentTable = rootView.findViewById(ViewIds.radTable);
        submitButton = rootView.findViewById(ViewIds.radSaveButton);

        pickMenuButton.setOnClickListener(view -> showPickerMenu());
        submitButton.setOnClickListener(view -> {
            // The same plan rule as the other record forms.
            if (canAttachImages && !canUploadToCloud) {
                showSubscribeDialog();
                return;
            }
            // Cloud upload or a local subscription sets limitReached, letting the save go on.
            // Otherwise limitReached keeps the value BaseFragment gave it, and if that is false
            // the neutral subscribe dialog ends the attempt.
            if (canUploadToCloud || hasLocalSubscription) {
                limitReached = true;
            }
            if (!limitReached) {
                showSubscribeNeutralDialog();
                return;
            }
            // Attached files let title and text stay empty.
            if (pendingFiles.length() == 0) {
                if (titleInput.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(StringIds2.titleRequired), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (noteInput.getText().toString().trim().equals("")) {
                    Toast.makeText(getActivity(), getString(StringIds2.reportRequired), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Nothing is written to the database here; the save happens in onUploadComplete.
            uploadPendingFiles();
        });
        return rootView;
    }

    @Override
    protected void onUploadComplete() {
        VisitRepository repository = new VisitRepository(new DatabaseHelper(getActivity()));
        // The inputs are read again when the upload ends, so that text is what gets saved.
        // pendingFiles is stored as its JSON text.
        repository.insertVisit(titleInput.getText().toString().trim(), noteInput.getText().toString().trim(),
                pendingFiles.toString(), sessionToken, canUploadToCloud, getActivity());

        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        // Passes "70." and false to the inherited onPickerShown; the edit page passes true in the
        // same place.
        onPickerShown(getActivity(), "70.", false);
        getActivity().finish();
    }
}
