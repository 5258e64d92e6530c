/*
 * Lists saved test-result visits grouped per visit and handles their deletion. onCreateView binds
 * the list and creates the DatabaseHelper and VisitDao that the query and delete hooks use. On the
 * first time the page becomes visible, refresh starts the inherited action flow; queryVisits fills
 * visitGroups, and buildVisitList turns each group into a row model before bindAdapter shows them
 * with LabResultAdapter.
 */
package app.investigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.AppointRecord;
import app.data.DatabaseHelper;
import app.data.Callback;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import com.melleza.firestore.FirestoreSyncer;

import org.json.JSONArray;
import org.json.JSONException;

public class InvestigationListFragment extends VisitListFragment {

    VisitDao dataHelper;
    View rootView;

    /**
     * Starts in the "get" action with no selection, so the first applyAction loads the list
     * instead of deleting.
     */
    public static InvestigationListFragment newInstance(Callback callback) {
        InvestigationListFragment f = new InvestigationListFragment();
        f.listener = callback;
        f.action = "get";
        f.selectedId = "";
        return f;
    }

    @Override
    protected void queryVisits() {
        try {
            visitGroups = dataHelper.getGroupedVisits(sessionToken, dateFrom, dateTo, canUploadToCloud);
            System.out.println("radList called.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.investigationList, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.listView);
        initWithContext(getActivity());

        // The same helper is kept as database for the syncer in deleteVisit, and dataHelper wraps
        // it for the queries.
        DatabaseHelper obj = new DatabaseHelper(getActivity());
        database = obj;
        dataHelper = new VisitDao(obj);
        return rootView;
    }

    @Override
    public void bindAdapter() {
        listView.setAdapter(new LabResultAdapter(visibleItems, getActivity(), this));
    }

    @Override
    public void buildVisitList() {
        JSONArray row;
        AppointRecord visit;
        // Appends to items without clearing it, so clearing between loads is left to the caller.
        for (int index = 0; index < visitGroups.size(); index++) {
            row = (JSONArray) visitGroups.get(index);
            visit = new AppointRecord(row);
            visit.setViewType(1);
            items.add(visit);
        }
        // Only visibleItems reaches the adapter; disableFreeMode decides which of the items stay
        // shown.
        visibleItems = disableFreeMode(items);
    }

    @Override
    public void setUserVisibleHint(boolean z1) {
        super.setUserVisibleHint(z1);
        // Loads once, on the first time the page becomes visible; later visibility changes do not
        // reload.
        if(z1 && !initialLoaded) {
            refresh();
            initialLoaded = true;
        }
    }

    @Override
    protected void onBeforeDelete() {
        // Deletes the local rows using the still-quoted id list.
        dataHelper.deleteVisits(selectedId);
    }

    /**
     * selectedId is a comma list of quoted ids; quotes are stripped before splitting. The loop
     * moves on only while the next id is no longer than the current one, stopping at the first
     * longer id, and only that one id is marked deleted for sync.
     */
    @Override
    protected void deleteVisit() {
        // For "'12','7','345'" the ids are 12, 7 and 345; 7 is no longer than 12, so delId becomes
        // 7; 345 is longer, so the loop stops and 7 is marked.
        String[] idArr = selectedId.replace("'", "").split(",");

        String delId = idArr[0];
        for (int idx = 1; idx < idArr.length && delId.length() >= idArr[idx].length(); idx++) {
            delId = idArr[idx];
        }

        FirestoreSyncer s = new FirestoreSyncer(database);
        FirestoreSyncer syncer = s;
        syncer.markDeleted(delId, "visits", null, 1);
        deleteImages();
    }
    @Override
    public void refresh() {
        // Empty arguments restart the inherited action flow, which reloads through queryVisits and
        // buildVisitList.
        applyAction("", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("-------------------------------------------------------->");
    }
}
