/*
 * Surgery version of VisitListFragment that builds its list view and a VisitRepository in
 * onCreateView, fills visitGroups from that repository for the session and date range, and binds
 * them through SurgeryListAdapter. The first time it becomes visible it calls refresh, which calls
 * applyAction with empty strings, and deletions remove selectedId through the repository.
 */
package app.surgeries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.DatabaseHelper;
import app.data.Callback;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import org.json.JSONException;

public class SurgeryListFragment extends VisitListFragment {


    View rootView;
    VisitRepository visitStore;

    /**
     * Starts with action "get" and an empty selectedId, and the callback becomes the listener that
     * the adapter's edit button calls.
     */
    public static SurgeryListFragment newInstance(Callback callback) {
        SurgeryListFragment fragment = new SurgeryListFragment();
        fragment.listener = callback;
        fragment.action="get";
        fragment.selectedId = "";
        return fragment;
    }

    @Override
    public void bindAdapter(){
        listView.setAdapter(new SurgeryListAdapter(visibleItems, getActivity(), this));
    }

    @Override
    protected void queryVisits(){
        try {
            // sessionToken is passed as the patient id.
            visitGroups = visitStore.listVisits(sessionToken, dateFrom,dateTo);
            System.out.println("radList called.");
        }catch (JSONException e ){ e.printStackTrace(); }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Trigger your action when fragment becomes visible
        if (isVisibleToUser && !initialLoaded) {
            refresh();
            initialLoaded = true;  // Prevent reloading next time
        }
    }


    @Override
    public void refresh(){
        applyAction("","");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeDelete() {
        visitStore.deleteVisit(selectedId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.fragmentSurgeryList, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.listSurgeries);
        initWithContext(getActivity());
        database = new DatabaseHelper(getActivity());
        // queryVisits and onBeforeDelete use visitStore, so this must run before either of them.
        visitStore = new VisitRepository(database);
        return rootView;
    }
}
