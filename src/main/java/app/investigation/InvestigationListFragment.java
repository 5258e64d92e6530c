package app.investigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.AppointRecord;
import app.data.CloudContactsHelper;
import app.data.Callback;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import com.melleza.firestore.FirestoreSyncer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the patient's investigation visits, grouped, with selection for deletion.
 */
public class InvestigationListFragment extends VisitListFragment {

    VisitDao dataHelper;
    View rootView;

    /**
     * Starts in "get" mode with no ids selected.
     */
    public static InvestigationListFragment newInstance(Callback callback) {
        InvestigationListFragment f = new InvestigationListFragment();
        f.callback = callback;
        f.mode = "get";
        f.selectedIds = "";
        return f;
    }

    @Override
    protected void loadRows() {
        try {
            rows = dataHelper.getGroupedVisits(patientId, rangeStart, rangeEnd, editMode);
            System.out.println("radList called.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.investigationList, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.listView);
        bindActivity(s());

        CloudContactsHelper obj = new CloudContactsHelper(s());
        db = obj;
        dataHelper = new VisitDao(obj);
        return rootView;
    }

    @Override
    public void bindAdapter() {
        listView.setAdapter(new LabResultAdapter(listItems, s(), this));
    }

    @Override
    public void buildRecords() {
        JSONArray row;
        AppointRecord visit;
        for (int index = 0; index < rows.size(); index++) {
            row = (JSONArray) rows.get(index);
            visit = new AppointRecord(row);
            visit.setType(1);
            records.add(visit);
        }
        listItems = buildListItems(records);
    }

    /**
     * Loads the list only the first time the tab becomes visible, so switching tabs does not
     * reload it.
     */
    @Override
    public void setUserVisibleHint(boolean z1) {
        super.setUserVisibleHint(z1);
        if(z1 && !loaded) {
            performAction();
            loaded = true;
        }
    }

    @Override
    protected void deleteSelected() {
        dataHelper.deleteVisits(selectedIds);
    }

    /**
     * selectedIds is a comma list of quoted ids; quotes are stripped before splitting. The loop
     * moves on only while the next id is no longer than the current one, stopping at the first
     * longer id, and only that one id is marked deleted for sync.
     */
    @Override
    protected void syncDeletion() {
        String[] idArr = selectedIds.replace("'", "").split(",");

        String delId = idArr[0];
        for (int idx = 1; idx < idArr.length && delId.length() >= idArr[idx].length(); idx++) {
            delId = idArr[idx];
        }

        FirestoreSyncer s = new FirestoreSyncer(db);
        FirestoreSyncer syncer = s;
        syncer.markDeleted(delId, "visits", null, 1);
        refreshList();
    }
    @Override
    public void performAction() {
        loadList("", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("-------------------------------------------------------->");
    }
}
