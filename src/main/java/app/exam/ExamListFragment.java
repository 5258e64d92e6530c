package app.exam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.CloudContactsHelper;
import app.data.Callback;
import app.data2.LayoutIds;
import app.data2.ViewIds;
import app.radiology2.VisitListFragment;

import org.json.JSONException;

/**
 * The exam list page. Visits come from VisitDao, and deletes go through onBeforeDelete.
 */
public class ExamListFragment extends VisitListFragment {

    VisitDao dataProvider;
    View rootView;
    /**
     * Starts in "get" mode with no selection. The callback c is what the edit buttons call.
     */
    public static ExamListFragment newInstance(Callback c){
        ExamListFragment myFragment = new ExamListFragment();
        myFragment.callback = c;
        myFragment.action = "get";
        myFragment.selectedId = "";
        return myFragment;
    }

    @Override
    public void bindAdapter(){
        listView.setAdapter(new RecordListAdapter(visibleItems,s(),this));
    }

    @Override
    protected void queryVisits(){
        try {
            visitGroups = dataProvider.getVisits(queryKey, dateFrom, dateTo);
            System.out.println("radList called.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void K1(boolean visible){
        super.K1(visible);

        // load once, the first time the page becomes visible
        if (visible) {
            if (!initialLoaded) {
                loadData();
                initialLoaded = true;
            }
        }

    }

    @Override
    public void loadData(){
        applyAction("","");
    }

    @Override
    public void p0(Bundle savedInstanceState){
        super.p0(savedInstanceState);
    }

    @Override
    protected void onBeforeDelete(){
        // Removes the visit whose id the adapter stored in selectedId.
        dataProvider.deleteVisit(selectedId);
    }

    @Override
    public View z0(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

        // dataProvider is created here, so queryVisits and onBeforeDelete must not run before this
        // method.
        rootView = inflater.inflate(LayoutIds.examListFragment, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.examList);
        p2(s());
        database = new CloudContactsHelper(s());
        dataProvider = new VisitDao(database);
        return rootView;
    }
}
