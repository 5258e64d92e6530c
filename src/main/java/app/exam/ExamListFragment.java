/*
 * Shows the exam visits as one pager page, reading them through a VisitDao built on a
 * DatabaseHelper. onCreateView creates dataProvider, so it has to run before queryVisits or
 * onBeforeDelete use it. The first time the page becomes visible, refresh hands off to the
 * inherited applyAction with empty arguments. bindAdapter wraps visibleItems in a
 * RecordListAdapter that keeps this fragment as the host for its buttons.
 */
package app.exam;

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

public class ExamListFragment extends VisitListFragment {

    VisitDao dataProvider;
    View rootView;
    /**
     * Starts with no selected record: selectedId is empty and action is "get".
     */
    public static ExamListFragment newInstance(Callback c){
        ExamListFragment myFragment = new ExamListFragment();
        myFragment.listener = c;
        myFragment.action = "get";
        myFragment.selectedId = "";
        return myFragment;
    }

    @Override
    public void bindAdapter(){
        listView.setAdapter(new RecordListAdapter(visibleItems,getActivity(),this));
    }

    @Override
    protected void queryVisits(){
        try {
            // On a JSONException, visitGroups keeps its previous value and only the stack trace is
            // printed.
            visitGroups = dataProvider.getVisits(sessionToken, dateFrom, dateTo);
            System.out.println("radList called.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setUserVisibleHint(boolean visible){
        super.setUserVisibleHint(visible);

        // load once, the first time the page becomes visible
        if (visible) {
            // initialLoaded keeps later visibility changes from reloading the list.
            if (!initialLoaded) {
                refresh();
                initialLoaded = true;
            }
        }

    }

    @Override
    public void refresh(){
        applyAction("","");
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBeforeDelete(){
        // selectedId was set by the row's delete button before the delete dialog was shown.
        dataProvider.deleteVisit(selectedId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance){

        rootView = inflater.inflate(LayoutIds.examListFragment, container, false);
        listView = (ListView) rootView.findViewById(ViewIds.examList);
        initWithContext(getActivity());
        // The database and dataProvider exist only after the view is created.
        database = new DatabaseHelper(getActivity());
        dataProvider = new VisitDao(database);
        return rootView;
    }
}
