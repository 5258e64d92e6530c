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
     * Starts in "get" mode with an empty selection and no image list.
     */
    public static RadiologyVisitFragment newInstance(Callback callback) {
        RadiologyVisitFragment F = new RadiologyVisitFragment();
        F.callback = callback;
        F.action = "get";
        F.selectedId = "";
        F.imageUrlsJson ="";

        return F;
    }
    @Override
    public void bindAdapter() {
        listView.setAdapter(new VisitAdapter(visibleItems, s(), this));
    }

    @Override
    protected  void queryVisits(){
        try {
            // An empty dateFrom means no date filter. On a JSON error, visitGroups keeps its
            // previous value.
            visitGroups = visitRepository.fetchVisitGroups(patientId, dateFrom, dateTo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Triggers the first load the first time z is true; later true calls skip it.
     */
    public void K1(boolean z) {
        super.K1(z);

        if (z && !initialLoaded) {
            refresh();
            initialLoaded = true;
        }
    }

    @Override
    public void refresh() {
        // Empty dates mean an unfiltered load, or the action set before this call.
        super.applyAction("", "");
    }

    public void p0(Bundle savedInsanceState) {
        super.p0(savedInsanceState);
    }
    @Override
    protected  void onBeforeDelete(){
        // Removes the local row before the displayed row is dropped.
        visitRepository.deleteVisit(selectedId);
    }

    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.radiologyList, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.visitList);
        prepareFragment(s());

        // The database and repository exist only once the view is created, so queries before that
        // point have neither.
        database = new DatabaseHelper(s());
        visitRepository = new VisitRepository(database);

        return rootView;
    }


}
