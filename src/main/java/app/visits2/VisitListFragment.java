/*
 * Shows the current patient's visits in a list and deletes one on request. Loading waits until the
 * page first becomes visible. refresh then either pulls the "visits" collection from Firestore,
 * whose onJsonLoaded callback rebuilds the list from the local query, or runs that query directly.
 * Deletion goes through the same refresh path with action set to "del", using the public patientId
 * and selectedIndex fields.
 */
package app.visits2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melleza.ActivityVisit;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;

import app.data.AppointRecord;
import app.data.BaseFragment;
import app.data.Callback;
import app.data.DatabaseHelper;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the visits of the current patient.
 */
public class VisitListFragment extends BaseFragment implements JsonCallback {
    /**
     * Position in visits that is removed after a delete; it must lie within the list or remove
     * throws IndexOutOfBoundsException.
     */
    public int selectedIndex;

    private String fromDate, toDate;
    public String patientId;
    /**
     * Makes the load run only the first time the page becomes visible.
     */
    boolean loaded = false;
    public static VisitListFragment newInstance(Callback c) {
        VisitListFragment vlf = new VisitListFragment();
        vlf.listener = c;
        // Starts in "get" mode; refresh puts it back to "get" after a delete.
        vlf.action = "get";

        vlf.patientId = "";
        return vlf;
    }
    ArrayList visits;
    ListView listView;
    View rootView;
    private String action;

    VisitRepository visitController;
    DatabaseHelper session;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && loaded == false) {
            performAction();
            loaded = true;
        }
    }

    public void performAction() {
        refresh("", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        System.out.println("-------------------------------------------------------->");
        // Looked up again in case rootView was rebuilt. This needs onCreateView to have run first.
        listView = rootView.findViewById(ViewIds.listFrom1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.patient_list, container, false);
        listView = rootView.findViewById(ViewIds.listFrom1);

        initWithContext(getActivity());
        session = new DatabaseHelper(getActivity());
        visitController = new VisitRepository(session);
        return rootView;
    }

    private void loadVisits() {
        String patientId = ((ActivityVisit) getActivity()).patientId;

        // Uses the activity's patient id, not the patientId field that delete targets.
        JSONArray results = visitController.queryVisits(patientId, fromDate, toDate, session);

        ArrayList items = new ArrayList();
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject visit = results.getJSONObject(i);
                AppointRecord appointRecord = new AppointRecord(visit);
                // View type 0 marks every visit as an ordinary row for the adapter.
                appointRecord.setViewType(0);
                items.add(appointRecord);
            }
            try {
                // If disableFreeMode throws, no adapter is set and the purchase screen opens
                // instead.
                visits = disableFreeMode(items);
                listView.setAdapter(new VisitListAdapter(visits, getActivity(), this));
            } catch (Exception e) {
                openPurchaseScreen(getActivity());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onJsonLoaded(JSONArray contentResults, int visitCount) {
        loadVisits();
    }

    void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds2.deleteTitle);
        builder.setMessage(StringIds2.deleteMessage);
        builder.setIcon(DrawableIds.icons64);
        builder.setPositiveButton(StringIds2.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int arg1) {
                // Switching the action before performAction sends refresh into the delete branch.
                action = "del";
                performAction();
            }

        });
        builder.setNegativeButton(StringIds2.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                                int arg1) {
                dialog.cancel();
            }

        });
        builder.show();
    }

    // ========================================================================
    //  CLOUD SYNC
    // ========================================================================
    protected void syncToCloud() {
        FirestoreSyncer syncer = new FirestoreSyncer(session);
        // Marks the record as deleted in the cloud "visits" collection before the local row is
        // removed.
        syncer.markDeleted(patientId, "visits", null, 1);
    }

    public void refresh(String fromDateInput, String toDateInput) {
        fromDate = fromDateInput;
        toDate = toDateInput;

        // The stored row is deleted first, then the same index is removed from visits, and the
        // adapter is rebuilt so the list reflects both.
        if (action == "del") {
            if (canAttachImages && !canUploadToCloud) {
                showSubscribeDialog();
                return;
            }
            if (canUploadToCloud) {
                syncToCloud();
            }

            visitController.deleteVisit(patientId, session);
            visits.remove(selectedIndex);
            try {
                listView.setAdapter(new VisitListAdapter(visits, getActivity(), this));
            } catch (Exception e) {
                openPurchaseScreen(getActivity());
            }
        } else {
            if (canUploadToCloud) {
                FirestoreSyncer syncer = new FirestoreSyncer(session);
                // In cloud mode the list is filled later, when onJsonLoaded runs.
                syncer.pullDocuments(getContext(), "visits", this, session, 0);
            } else {
                loadVisits();
            }
        }
        action = "get";
    }
}
