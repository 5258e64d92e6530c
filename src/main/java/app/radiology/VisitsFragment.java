/*
 * Form for editing an existing note. It prefills the title, text, folder and attached files from
 * the row held in the ActivityNote pager adapter's selectedData. On submit it validates the inputs
 * and uploads files into the note's folder. The update runs in onUploadComplete through
 * VisitRepository.updateVisit, with the note id, the file list as JSON text and folderId, and the
 * hosting activity then finishes.
 */
package app.radiology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melleza.notes.ActivityNote;

import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit page of the notes screen, filled from the row the list put in the pager adapter's
 * selectedData.
 */
public class VisitsFragment extends BaseFragment {

    View rootView;
    EditText titleInput;
    EditText noteInput;
    /**
     * The note's radID from selectedData; updateVisit uses it to pick the row.
     */
    String noteId;

    /**
     * The argument is not used, as with the other edit pages.
     */
    public static VisitsFragment newInstance(String tag) {
        return new VisitsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.note_form, container, false);
        initWithContext(getActivity());

        titleInput = rootView.findViewById(ViewIds.radTitleField);
        noteInput = rootView.findViewById(ViewIds.radReportField);
        pickMenuButton = rootView.findViewById(ViewIds.radMediaButton);
        attachmentTable = rootView.findViewById(ViewIds.radTable);
        submitButton = rootView.findViewById(ViewIds.radSaveButton);

        // The host must be ActivityNote, and selectedData must already hold the row when this view
        // is created.
        JSONObject note = ((ActivityNote) getActivity()).pagerAdapter.selectedData;
        try {
            // Keys are read in order, so a missing key stops the prefill at that point. Earlier
            // inputs stay filled, later ones keep their defaults, and the error is only logged.
            noteId = note.getString("radID");
            titleInput.setText(note.getString("radTitle"));
            noteInput.setText(note.getString("radRep"));
            // The inherited folderId is taken from oldImgUrl and names the note's existing folder;
            // both the upload and the update use it.
            folderId = note.getString("oldImgUrl");
            // imgUrl holds the attachment list as JSON array text. An empty string means no files,
            // so pendingFiles keeps its inherited value and no thumbnails are drawn.
            if (!note.getString("imgUrl").equals("")) {
                pendingFiles = new JSONArray(note.getString("imgUrl"));
                // Draws thumbnail rows for the loaded pendingFiles into this fragment's
                // attachmentTable.
                new MediaThumbnails().populateRows(getActivity(), this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        pickMenuButton.setOnClickListener(view -> showPickerMenu());
        submitButton.setOnClickListener(view -> {
            // Only the image and cloud rule is applied on this page; there is no limitReached step
            // as on the new-note page.
            if (canAttachImages && !canUploadToCloud) {
                showSubscribeDialog();
                return;
            }
            // With files attached, title and text may both stay empty; without files, each must be
            // non-blank after trimming.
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
            // Files already in folderId are not uploaded again.
            uploadPendingFilesToFolder();
        });
        return rootView;
    }

    @Override
    protected void onUploadComplete() {
        VisitRepository repository = new VisitRepository(new DatabaseHelper(getActivity()));
        // Title and text are read when the upload ends. folderId is passed so the row keeps the
        // same folder.
        repository.updateVisit(noteId, titleInput.getText().toString().trim(), noteInput.getText().toString().trim(),
                pendingFiles.toString(), canUploadToCloud, getActivity(), folderId);

        Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
        // Passes "70." and true to onPickerShown, where the new-note page passes false.
        onPickerShown(getActivity(), "70.", true);
        getActivity().finish();
    }
}
