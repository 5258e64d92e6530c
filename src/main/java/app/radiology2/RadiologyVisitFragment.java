/*
 * Radiology page of the visit list, supplying the parts that VisitListFragment leaves to
 * subclasses. onCreateView inflates the layout, finds the ListView, and creates the DatabaseHelper
 * and VisitRepository, so it must run before any load or delete. Loading reads grouped visits from
 * the repository into visitGroups. Binding attaches a VisitAdapter over visibleItems. A confirmed
 * delete removes the local row by selectedId. The first time the page becomes visible, it triggers
 * a single refresh.
 */
package app.radiology2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.Callback;
import app.data.DatabaseHelper;
import app.data2.LayoutIds;
import app.data2.ViewIds;

import org.json.JSONException;

public class RadiologyVisitFragment extends VisitListFragment {

    View rootView;

    VisitRepository visitRepository;

    /**
     * The action starts as "get", so the first applyAction loads rather than deletes; selectedId
     * and imageUrlsJson stay empty until a row's more button fills them.
     */
    public static RadiologyVisitFragment newInstance(Callback callback) {
        RadiologyVisitFragment F = new RadiologyVisitFragment();
        F.listener = callback;
        F.action = "get";
        F.selectedId = "";
        F.imageUrlsJson ="";

        return F;
    }
    @Override
    public void bindAdapter() {
        listView.setAdapter(new VisitAdapter(visibleItems, getActivity(), this));
    }

    @Override
    protected  void queryVisits(){
        try {
            // sessionToken is passed as the patient id that the query matches against f10; on a
            // JSON error, visitGroups keeps its previous value.
            visitGroups = visitRepository.fetchVisitGroups(sessionToken, dateFrom, dateTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);

        if (z && !initialLoaded) {
            refresh();
            initialLoaded = true;
        }
    }

    @Override
    public void refresh() {
        super.applyAction("", "");
    }

    public void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);
    }
    @Override
    protected  void onBeforeDelete(){
        visitRepository.deleteVisit(selectedId);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.radiologyList, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.visitList);
        initWithContext(getActivity());

        database = new DatabaseHelper(getActivity());
        visitRepository = new VisitRepository(database);

        return rootView;
    }


}
