/*
 * Lists drug visit records: visit groups fetched from VisitRepository become AppointRecord rows
 * shown through DrugListAdapter, and selected visits are deleted locally and one id is marked
 * deleted for Firestore sync. Loading starts from refresh, which hands an empty action to the base
 * applyAction; the overrides below supply the query, the row list and the adapter. The repository
 * is built in onCreateView, so querying depends on the view existing first.
 */
package app.drug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melleza.firestore.FirestoreSyncer;

import app.data.AppointRecord;
import app.data.Callback;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class RecordListFragment extends VisitListFragment {
    View rootView;
    VisitRepository recordRepository;

    /**
     * Starts in the "get" action with nothing selected; the callback is kept on the instance.
     */
    public static RecordListFragment newInstance(Callback p) {
        RecordListFragment fragment = new RecordListFragment();
        fragment.listener = p;
        fragment.action = "get";
        fragment.selectedId = "";
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean v) {
        super.setUserVisibleHint(v);
        // Loads only the first time the page becomes visible; later visibility changes leave the
        // list as it is.
        if (v && !initialLoaded) {
            refresh();
            initialLoaded = true;
        }
    }

    @Override
    public void refresh() {
        applyAction("", "");
    }

    @Override
    public void buildVisitList() {

        // Each group becomes one AppointRecord with view type 1, and disableFreeMode then turns
        // items into visibleItems, the list the adapter shows.
        for (int i = 0; i < visitGroups.size(); i++) {
            JSONArray data = (JSONArray) visitGroups.get(i);
            AppointRecord record = new AppointRecord(data);
            record.setViewType(1);
            items.add(record);
        }

        visibleItems = disableFreeMode(items);
    }

    @Override
    public void bindAdapter() {
        listView.setAdapter(new DrugListAdapter(visibleItems, getActivity(), this));
    }

    @Override
    protected void queryVisits() {
        try {
            // On a JSONException visitGroups keeps its previous value.
            visitGroups = recordRepository.getVisits(sessionToken,
                        dateFrom, dateTo, canUploadToCloud);

            System.out.println("radList called.");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onBeforeDelete() {
        recordRepository.deleteVisits(this.selectedId);
    }

    @Override
    protected void deleteVisit() {

        // Quotes are stripped first: "'99','10','7'" gives 99, 10 and 7, and the walk moves to 10
        // (same length) then 7 (shorter), so 7 is marked deleted.
        String[] _selectedIds = this.selectedId.replace("'", "").split(",");
        // walk forward through the ids while they do not get longer; the last one reached is synced
        String targetId = _selectedIds[0];
        for (int i = 1; i < _selectedIds.length; i++) {
            if (targetId.length() < _selectedIds[i].length())
                break;
            targetId = _selectedIds[i];
        }
        new FirestoreSyncer(database).markDeleted(targetId, "visits", null, 1);
        deleteImages();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutIds.fragmentVisitList, container, false);

        this.listView = (ListView) rootView.findViewById(ViewIds.visitList);
        initWithContext(getActivity());
        this.database = new DatabaseHelper(getActivity());
        // The database must exist before the repository is built from it.
        this.recordRepository = new VisitRepository(database);

        return this.rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("-------------------------------------------------------->");

    }

}
