/*
 * Shows a patient's saved visits in a ListView and loads them the first time the fragment becomes
 * visible. loadData records the date range and checks the session token, then either pulls the
 * visits collection from Firestore or reads local rows directly. Both paths end in loadVisits,
 * which turns VisitRepository groups into AppointRecord rows for Spo2Adapter. Deleting goes
 * through showDeleteConfirm and reloadVisit, which remove one record and rebuild the adapter from
 * the in-memory visits list with the group at position replaced.
 */
package app.visits;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data.AppUtils;
import app.data.AppointRecord;
import app.data.BaseFragment;
import app.data.Callback;
import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VisitListFragment extends BaseFragment implements JsonCallback {

    // Store instance variables
    public int position;
    /**
     * Matched against the recID column in reloadVisit, both for the delete and for pruning the
     * cached group.
     */
    public String patientId;

    /**
     * Kept so that loadVisits, which may run later from the Firestore callback, uses the range
     * loadData received; empty strings mean no date filter.
     */
    public String fromDate = "";
    public String toDate = "";

    View rootView;
    /**
     * Makes the first visible call load the data and stops later calls from reloading it.
     */
    boolean loaded = false;
    /**
     * perDay gives one list entry per visit date; any other value makes getVisits return all rows
     * as a single group.
     */
    public String period;
    /**
     * patientId starts empty instead of null. Later code uses it as a visit record id, not the
     * patient lookup, which comes from fetchSessionToken().
     */
    public static VisitListFragment newInstance(Callback callback) {
        VisitListFragment f = new VisitListFragment();
        f.listener = callback;
        f.patientId = "";
        return f;
    }


    ListView listView;
    /**
     * Holds the AppointRecord groups handed to the adapter; reloadVisit replaces the entry at
     * position in place.
     */
    ArrayList visits;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    /**
     * period is set here, so loadVisits expects onCreateView to have run before any load.
     */
    @Override
    public View onCreateView(LayoutInflater li, ViewGroup vg, Bundle b) {
        rootView = li.inflate(LayoutIds.U, vg, false);
        listView = (ListView) rootView.findViewById(ViewIds.a3);
        initWithContext(getActivity());
        period = "perDay";

        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Loads with an empty range, which getVisits treats as no date filter.
        if (isVisible && !loaded){
            loadData("", "");
            loaded = true;
        }
    }

    public void loadData(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        System.out.println("Work Begin");
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        sessionToken = fetchSessionToken();
        // Without a current patient, nothing is queried and the purchase screen opens instead.
        if (sessionToken == null){
            openPurchaseScreen(getActivity());
            return;
        }
        // In cloud mode the list is built only after pullDocuments calls onJsonLoaded, so the
        // local query sees the pulled documents; onJsonLoaded ignores both the array and the id it
        // receives.
        if (canUploadToCloud){
            FirestoreSyncer syncer = new FirestoreSyncer(dbHelper);
            syncer.pullDocuments(getContext(), "visits", this, dbHelper, 0);
        }
        else {
            loadVisits();
        }
    }

    @Override
    public void onJsonLoaded(JSONArray jsonArray, int id){
        loadVisits();
    }

    private void loadVisits(){
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
            VisitRepository visitRepo = new VisitRepository(dbHelper);
            boolean group = false;
            if (!period.equals("perDay")){
                group = true;
            }
            // Uses the sessionToken field set in loadData as the f10 patient filter; each returned
            // JSONArray becomes one AppointRecord with view type 0.
            ArrayList<JSONArray> rawVisits = visitRepo.getVisits(sessionToken, fromDate, toDate, group);
            ArrayList<AppointRecord> appointments = new ArrayList<>();
            for (int i = 0; i < rawVisits.size(); i++){
                JSONArray row = rawVisits.get(i);
                AppointRecord rc = new AppointRecord(row);
                rc.setViewType(0);
                appointments.add(rc);
            }
            try {
                // Any exception from disableFreeMode or from the adapter setup opens the purchase
                // screen instead of showing the list.
                visits = disableFreeMode(appointments);
                listView.setDivider(null);
                listView.setAdapter(new Spo2Adapter(visits, getActivity(), VisitListFragment.this, period));
            } catch (Exception e) {
                openPurchaseScreen(getActivity());
            }
        } catch (JSONException ex) {
            // A JSON error only prints its stack trace, and the list keeps whatever adapter it
            // already had.
            ex.printStackTrace();
        }
    }

    private void reloadVisit() {
        // With canAttachImages set but canUploadToCloud off, the delete stops and the subscribe
        // dialog shows instead.
        if (canAttachImages && !canUploadToCloud) {
            showSubscribeDialog();
            return;
        }
        DatabaseHelper db = new DatabaseHelper(getActivity());
        VisitRepository repo = new VisitRepository(db);
        // When syncing, the remote copy is marked deleted first, then the local row is removed,
        // and the cached group is pruned so the list changes without another query.
        if (canUploadToCloud) {
            FirestoreSyncer syncer = new FirestoreSyncer(db);
            syncer.markDeleted(patientId, "visits", null, 0);
        }
        repo.deleteVisit(patientId);
        // If the group holds recIDs 101. and 102. and patientId is 102., the rebuilt record keeps
        // only 101.
        JSONArray mSelected = AppUtils.removeJsonEntries(((AppointRecord) visits.get(position)).entries, "recID", patientId);
        visits.set(position, new AppointRecord(mSelected));
        try {
            listView.setDivider(null);
            listView.setAdapter(new Spo2Adapter(visits, getActivity(), VisitListFragment.this, period));
        } catch (Exception e) {
            openPurchaseScreen(getActivity());
        }
    }


    /**
     * Only the positive button runs reloadVisit; the negative button just cancels the dialog.
     */
    void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds2.g0);
        builder.setMessage(StringIds2.f0);
        builder.setIcon(DrawableIds.m);
        builder.setPositiveButton(StringIds2.y2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reloadVisit();
            }
        });
        builder.setNegativeButton(StringIds2.B1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

}
