package app.radiology;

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

/**
 * A list page showing one patient's radiology visits, backed by VisitRepository on the local
 * database.
 */
public class RadListFragment extends VisitListFragment {

    View rootView;

    VisitRepository visitRepo;

    public static RadListFragment newInstance(Callback callback) {

        RadListFragment fragment = new RadListFragment();

        fragment.callback = callback;

        // Starts with no selection, so no delete target or image list is set until a row's delete
        // button fills them.
        fragment.action = "get";
        fragment.selectedId = "";
        fragment.imageUrlsJson = "";

        return fragment;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void p0(Bundle savedInstanceState) {
        super.p0(savedInstanceState);

    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void K1(boolean isVisibleToUser) {
        super.K1(isVisibleToUser);

        // Data loads once, the first time the page becomes visible; dataLoaded stops reloads on
        // later visibility changes.
        if (isVisibleToUser && !dataLoaded) {
            loadData();
            dataLoaded = true;
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void loadData() {
        // Empty dates turn the date filter off in listVisits, so every visit of the patient is
        // shown.
        filterByDate("", "");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                LayoutIds.fragment_rad_list, container, false );

        listView = rootView.findViewById(ViewIds.rad_list);

        attachContext(s());

        database = new CloudContactsHelper(s());

        // The repository depends on the database created just above, so these two lines must stay
        // in this order.
        visitRepo = new VisitRepository( database );

        return rootView;
    }
    //---------------------------------------------------------------------------------------------

    @Override
    protected void queryVisits() {

        try {
            // On a JSONException, visitGroups keeps whatever value it had before.
            visitGroups = visitRepo.listVisits( patientID, dateFrom, dateTo );

            System.out.println("radList called.");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void deleteSelectedItem() {

        visitRepo.deleteVisit( selectedId );

    }

    //-------------------------------------------------------------------------------
    @Override
    public void bindAdapter() {

        RadListAdapter adapter = new RadListAdapter(visibleItems, s(), this);

        listView.setAdapter( adapter );
    }

}
