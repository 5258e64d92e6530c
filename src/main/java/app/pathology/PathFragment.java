package app.pathology;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.data.CloudContactsHelper;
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
        listView.setAdapter(new RadiologyAdapter(visibleItems, s(), this));

    }

    @Override
    protected void queryVisits() {
        try {
            // On JSONException visitGroups keeps its previous value.
            visitGroups = repository.queryVisits(patientId,  dateFrom, dateTo);

            System.out.println("radList called.");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with action "get" and nothing selected; selectedId and imageUrlsJson are filled when
     * a row's select button is used.
     */
    public static PathFragment newInstance(Callback p) {
        PathFragment fragment = new PathFragment();
        fragment.callback = p;
        fragment.action = "get";
        fragment.selectedId = "";
        fragment. imageUrlsJson = "";
        return fragment;
    }

    // Loads the list the first time the page becomes visible.
    @Override
    public void K1(boolean isVisibleToUser) {
        super.K1(isVisibleToUser);

        // initialLoaded is set only after loadData returns, so later visibility changes never
        // reload the list.
        if (isVisibleToUser && !initialLoaded ) {
            loadData();
            initialLoaded = true;

        }
    }

    @Override
    public void loadData() {
        applyAction("", "");
    }


    @Override
    public void p0(Bundle saved) {
        super.p0(saved);
    }


    @Override
    protected void onBeforeDelete(){
        repository.deleteVisit(selectedId);

    }

    @Override
    public View z0(LayoutInflater inf, ViewGroup container,
                             Bundle saved) {

        rootView = inf.inflate(LayoutIds.radiologyFragment, container, false);

        listView = rootView.findViewById(ViewIds.radiologyList );

        prepare(s());

        // The repository is created here, so queryVisits and onBeforeDelete rely on z0 having run
        // first.
        database = new CloudContactsHelper(s());
        repository = new RadiologyRepository(database);

        return rootView;
    }

}
