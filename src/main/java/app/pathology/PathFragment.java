/*
 * Shows a patient's radiology visits as a list. onCreateView inflates the layout, finds the list
 * view and builds the repository over a new database helper. The first time the page becomes
 * visible, refresh calls the inherited applyAction with empty arguments. queryVisits fills
 * visitGroups from the repository for the session token and date range, and bindAdapter wraps
 * visibleItems in a RadiologyAdapter. onBeforeDelete removes the row whose id is in selectedId,
 * which the adapter's select button sets before it asks for the delete dialog.
 */
package app.pathology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.DatabaseHelper;
import app.data.Callback;

import app.data2.LayoutIds;
import app.data2.ViewIds;

import app.radiology2.VisitListFragment;

import org.json.JSONException;

public class PathFragment extends VisitListFragment {

    View rootView;
    RadiologyRepository repository;

    @Override
    public void bindAdapter(){
        // The adapter receives this fragment so its row buttons can write selectedId,
        // selectedPosition and imageUrlsJson and then open the delete dialog.
        listView.setAdapter(new RadiologyAdapter(visibleItems, getActivity(), this));

    }

    @Override
    protected void queryVisits() {
        try {
            // A JSONException is only printed, so the assignment is skipped and visitGroups keeps
            // whatever it held before the call.
            visitGroups = repository.queryVisits(sessionToken,  dateFrom, dateTo);

            System.out.println("radList called.");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with action "get" and empty selection and image-URL values, so nothing is marked for
     * deletion until a row's select button fills them.
     */
    public static PathFragment newInstance(Callback p) {
        PathFragment fragment = new PathFragment();
        fragment.listener = p;
        fragment.action = "get";
        fragment.selectedId = "";
        fragment. imageUrlsJson = "";
        return fragment;
    }

    // Loads the list the first time the page becomes visible.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // initialLoaded is set only after refresh returns, so later visibility changes never
        // reload the list.
        if (isVisibleToUser && !initialLoaded ) {
            refresh();
            initialLoaded = true;

        }
    }

    @Override
    public void refresh() {
        applyAction("", "");
    }


    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
    }


    @Override
    protected void onBeforeDelete(){
        repository.deleteVisit(selectedId);

    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container,
                             Bundle saved) {

        rootView = inf.inflate(LayoutIds.radiologyFragment, container, false);

        listView = rootView.findViewById(ViewIds.radiologyList );

        initWithContext(getActivity());

        // The repository is created here, so queryVisits and onBeforeDelete rely on onCreateView
        // having run first.
        database = new DatabaseHelper(getActivity());
        // Both queryVisits and onBeforeDelete dereference this field, which is null until this
        // line runs.
        repository = new RadiologyRepository(database);

        return rootView;
    }

}
