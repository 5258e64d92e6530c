/*
 * Form for one family history entry. It shows relation and condition inputs, prefilled from record
 * when one was passed, and on save validates both and writes through VisitRepository. A null
 * record makes the save an insert for the session's patient; otherwise the row's recID is updated.
 * After a successful save the hosting activity finishes.
 */
package app.familyhistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Family history form: a new entry when record is null, else an edit of that list row.
 */
public class VisitFormFragment extends BaseFragment {

    View rootView;
    EditText relationInput;
    EditText conditionInput;
    Button saveButton;
    /**
     * The list row being edited, read through its recID, familyMember and description keys; null
     * means a new entry. It is set only in newInstance, not through fragment arguments.
     */
    JSONObject record;

    public static VisitFormFragment newInstance(JSONObject record) {
        VisitFormFragment fragment = new VisitFormFragment();
        fragment.record = record;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.family_history_form, container, false);
        initWithContext(getActivity());
        // Makes sessionToken available before the save listener uses it as the patient id for
        // inserts.
        ensureSessionToken();

        relationInput = rootView.findViewById(ViewIds.relationInput);
        conditionInput = rootView.findViewById(ViewIds.conditionInput);
        saveButton = rootView.findViewById(ViewIds.saveButton);
        if (record != null) {
            relationInput.setText(record.optString("familyMember"));
            conditionInput.setText(record.optString("description"));
        }

        saveButton.setOnClickListener(view -> {
            String relation = relationInput.getText().toString().trim();
            String condition = conditionInput.getText().toString().trim();
            // Both inputs are trimmed first, so input of only spaces counts as empty and stops the
            // save with a toast.
            if (relation.isEmpty()) {
                Toast.makeText(getActivity(), getString(StringIds2.relationRequired), Toast.LENGTH_SHORT).show();
                return;
            }
            if (condition.isEmpty()) {
                Toast.makeText(getActivity(), getString(StringIds2.conditionRequired), Toast.LENGTH_SHORT).show();
                return;
            }
            VisitRepository repository = new VisitRepository(new DatabaseHelper(getActivity()));
            if (record == null) {
                // sessionToken becomes the new row's patient (f10), and canUploadToCloud decides
                // whether a Firestore document is created too.
                repository.insertRecord(relation, condition, sessionToken, canUploadToCloud);
            } else {
                try {
                    // A row without recID throws here. The save is then abandoned without the
                    // toast, and the activity stays open.
                    repository.updateRecord(record.getString("recID"), relation, condition, canUploadToCloud);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            Toast.makeText(getActivity(), getString(StringIds2.saved), Toast.LENGTH_SHORT).show();
            // Finishes the whole activity, not just the form page.
            getActivity().finish();
        });
        return rootView;
    }
}
