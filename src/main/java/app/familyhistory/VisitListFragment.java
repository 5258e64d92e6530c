/*
 * Lists the current patient's family history entries in a ListView, with edit and delete on each
 * row. Loading starts the first time the page becomes visible to the user. In cloud mode it first
 * pulls the "visits" collection into the local database and fills the list when the pull calls
 * onJsonLoaded; otherwise it reads the local table right away. Edit stores the row in the
 * activity's pager adapter and calls listener, while delete asks for confirmation, removes the row
 * and rebuilds the list.
 */
package app.familyhistory;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melleza.familyHistory.ActivityFamilyHistory;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;

import app.data.BaseFragment;
import app.data.Callback;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 1 of the family history screen: the patient's entries, each with edit and delete. Edit
 * hands the row to the pager adapter and calls listener, which swaps in the form.
 */
public class VisitListFragment extends BaseFragment implements JsonCallback {

    View rootView;
    ListView listView;
    /**
     * The rows currently shown, replaced on each read of the table. It starts empty, so the
     * adapter count is 0 until a load completes.
     */
    JSONArray records = new JSONArray();
    /**
     * Ensures the pull or query runs once per fragment instance, not on every later visibility
     * change.
     */
    boolean loaded;

    public static VisitListFragment newInstance(Callback callback) {
        VisitListFragment fragment = new VisitListFragment();
        fragment.listener = callback;
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !loaded) {
            loadVisits();
            loaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.family_history_list, container, false);
        listView = rootView.findViewById(ViewIds.listView);
        initWithContext(getActivity());
        return rootView;
    }

    /**
     * In cloud mode the list is shown once the pull reports back through onJsonLoaded.
     */
    public void loadVisits() {
        // Without a session token there is no patient to list, so nothing is loaded.
        sessionToken = fetchSessionToken();
        if (sessionToken == null) return;
        DatabaseHelper database = new DatabaseHelper(getActivity());
        if (canUploadToCloud) {
            // The pull writes cloud documents into the local database and then reports to this
            // fragment through onJsonLoaded. After that the list is read locally, exactly as on
            // the offline path.
            new FirestoreSyncer(database).pullDocuments(getContext(), "visits", this, database, 0);
        } else {
            showRecords();
        }
    }

    @Override
    public void onJsonLoaded(JSONArray data, int position) {
        // data and position are ignored. The list is always rebuilt from the local table, which
        // the pull has just updated.
        showRecords();
    }

    void showRecords() {
        try {
            // sessionToken is the patient id. On a JSONException the previous records and adapter
            // stay as they were.
            records = new VisitRepository(new DatabaseHelper(getActivity())).listRecords(sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A new adapter replaces the old one on every call, so the list shows the latest read.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return records.length();
            }

            @Override
            public Object getItem(int position) {
                return records.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused when one is given. The click listeners are set again
                // each time, so they capture this position's record.
                if (view == null) view = LayoutInflater.from(getActivity()).inflate(LayoutIds.family_history_row, parent, false);
                JSONObject record = records.optJSONObject(position);
                ((TextView) view.findViewById(ViewIds.relationText)).setText(record.optString("familyMember"));
                ((TextView) view.findViewById(ViewIds.conditionText)).setText(record.optString("description"));
                view.findViewById(ViewIds.edit_button).setOnClickListener(v -> {
                    ((ActivityFamilyHistory) getActivity()).pagerAdapter.selectedRecord = record;
                    listener.onEdit();
                });
                view.findViewById(ViewIds.delete_button).setOnClickListener(v -> confirmDelete(record.optString("recID")));
                return view;
            }
        });
    }

    void confirmDelete(String recordId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringIds2.deleteTitle)
                .setMessage(StringIds2.deleteMessage)
                .setPositiveButton(StringIds2.confirm, (dialog, which) -> {
                    // Marks the cloud document when canUploadToCloud and removes the local row.
                    // showRecords then re-reads the local table without a new pull.
                    new VisitRepository(new DatabaseHelper(getActivity())).deleteRecord(recordId, canUploadToCloud);
                    showRecords();
                })
                .setNegativeButton(StringIds2.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }
}
