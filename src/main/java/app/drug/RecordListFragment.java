package app.drug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melleza.firestore.FirestoreSyncer;

import app.data.AppointRecord;
import data.Callback;
import data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class RecordListFragment extends VisitListFragment {
    View rootView;
    VisitRepository recordRepository;

    public static RecordListFragment newInstance(Callback p) {
        RecordListFragment fragment = new RecordListFragment();
        fragment.callback = p;
        fragment.action = "get";
        fragment.selectedId = "";
        return fragment;
    }

    @Override
    public void K1(boolean v) {
        super.K1(v);
        // The list is loaded only the first time this argument is true, not every time it is set.
        if (v && !initialLoaded) {
            refreshList();
            initialLoaded = true;
        }
    }

    @Override
    public void refreshList() {
        applyAction("", "");
    }

    @Override
    public void buildVisitList() {

        for (int i = 0; i < visitGroups.size(); i++) {
            JSONArray data = visitGroups.get(i);
            AppointRecord record = new AppointRecord(data);
            record.setRecordType(1);
            items.add(record);
        }

        visibleItems = sortItems(items);
    }

    @Override
    public void bindAdapter() {
        listView.setAdapter(new DrugListAdapter(visibleItems, s(), this));
    }

    @Override
    protected void queryVisits() {
        try {
            // On a JSONException visitGroups keeps its earlier value, and the error is only
            // printed.
            visitGroups = recordRepository.getVisits(page,
                        where, param, listMode);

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

        // selectedId holds quoted, comma-separated ids; quotes are stripped before splitting, e.g.
        // 'a','b' becomes [a, b].
        String[] _selectedIds = this.selectedId.replace("'", "").split(",");
        // walk forward through the ids while they do not get longer; the last one reached is synced
        String targetId = _selectedIds[0];
        // Stops at the first id longer than the current one, so the pick depends on id length
        // order, not on the values themselves.
        for (int i = 1; i < _selectedIds.length; i++) {
            if (targetId.length() < _selectedIds[i].length())
                break;
            targetId = _selectedIds[i];
        }
        // Only the single chosen id is marked deleted for sync, while onBeforeDelete removes the
        // whole selection from the local store.
        new FirestoreSyncer(database).markDeleted(targetId, "visits", null, 1);
        deleteImages();

    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutIds.fragmentVisitList, container, false);

        this.listView = (ListView) rootView.findViewById(ViewIds.visitList);
        setUpList(s());
        this.database = new DatabaseHelper(s());
        this.recordRepository = new VisitRepository(database);

        return this.rootView;
    }

    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);

        System.out.println("-------------------------------------------------------->");

    }

}
