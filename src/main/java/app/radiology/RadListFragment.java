/*
 * The radiology page of the visit list: a VisitListFragment that loads a patient's visits through
 * VisitRepository, deletes the selected one and binds the rows to a RadListAdapter. Data loads the
 * first time the page is shown to the user. The repository is made in onCreateView, so queries
 * need the view to exist first.
 */
package app.radiology;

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

public class RadListFragment extends VisitListFragment {

    View rootView;

    VisitRepository visitRepo;

    public static RadListFragment newInstance(Callback callback) {

        RadListFragment fragment = new RadListFragment();

        // The callback becomes listener, which RadListAdapter's edit button needs before it will
        // act; the other fields start empty, with action "get".
        fragment.listener = callback;

        fragment.action = "get";
        fragment.selectedId = "";
        fragment.imageUrlsJson = "";

        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Data loads once, the first time the page becomes visible; initialLoaded stops reloads on
        // later visibility changes.
        if (isVisibleToUser && !initialLoaded) {
            refresh();
            initialLoaded = true;
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void refresh() {
        applyAction("", "");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                LayoutIds.fragment_rad_list, container, false );

        // listView and database are inherited fields. initWithContext runs before the
        // DatabaseHelper and the repository built on it are created.
        listView = rootView.findViewById(ViewIds.rad_list);

        initWithContext(getActivity());

        database = new DatabaseHelper(getActivity());

        visitRepo = new VisitRepository( database );

        return rootView;
    }
    //---------------------------------------------------------------------------------------------

    @Override
    protected void queryVisits() {

        try {
            // sessionToken is passed as the patient id, so only that patient's visits come back;
            // an empty dateFrom turns the date filter off.
            visitGroups = visitRepo.listVisits( sessionToken, dateFrom, dateTo );

            System.out.println("radList called.");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onBeforeDelete() {

        // selectedId is the radID the adapter's delete button stored before the dialog opened.
        visitRepo.deleteVisit( selectedId );

    }

    //-------------------------------------------------------------------------------
    @Override
    public void bindAdapter() {

        // A new adapter is made on every bind, and its constructor rebuilds the print data from
        // visibleItems.
        RadListAdapter adapter = new RadListAdapter(visibleItems, getActivity(), this);

        listView.setAdapter( adapter );
    }

}
