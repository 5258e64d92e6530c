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

/**
 * Lists a patient's visits, one list entry per visit day or a single grouped entry. It implements
 * JsonCallback so a Firestore pull can trigger the local reload once it finishes.
 */
public class VisitListFragment extends BaseFragment implements JsonCallback {

    // Store instance variables
    public int position;
    public String patientId;

    public String fromDate = "";
    public String toDate = "";

    View rootView;
    boolean loaded = false;
    public String period;
    /**
     * patientId starts empty instead of null. Later code uses it as a visit record id, not the
     * patient lookup, which comes from e2().
     */
    public static VisitListFragment newInstance(Callback callback) {
        VisitListFragment f = new VisitListFragment();
        f.p0 = callback;
        f.patientId = "";
        return f;
    }


    ListView listView;
    ArrayList visits;

    @Override
    public void p0(Bundle b) {
        super.p0(b);
    }

    @Override
    public View z0(LayoutInflater li, ViewGroup vg, Bundle b) {
        rootView = li.inflate(LayoutIds.U, vg, false);
        listView = (ListView) rootView.findViewById(ViewIds.a3);
        p2(s());
        // The default is per-day grouping. loadVisits reads period without a null check, so it
        // must run only after the view is created.
        period = "perDay";

        return rootView;
    }


    @Override
    public void K1(boolean isVisible) {
        super.K1(isVisible);
        // Loads once, on the first time the fragment becomes visible. Later visibility changes do
        // not refetch data.
        if (isVisible && !loaded){
            // Empty bounds mean no date filter in VisitRepository.getVisits.
            loadData("", "");
            loaded = true;
        }
    }

    public void loadData(String fromDate, String toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
        System.out.println("Work Begin");
        DatabaseHelper dbHelper = new DatabaseHelper(s());
        D0 = e2();
        // Without a current patient, nothing is queried and m2 is shown instead.
        if (D0 == null){
            m2(s());
            return;
        }
        // In Firestore mode, local rows are refreshed first. onJsonLoaded then reads them back, so
        // the list never shows data from before the pull.
        if (F0){
            FirestoreSyncer syncer = new FirestoreSyncer(dbHelper);
            syncer.pullDocuments(z(), "visits", this, dbHelper, 0);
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
            DatabaseHelper dbHelper = new DatabaseHelper(s());
            VisitRepository visitRepo = new VisitRepository(dbHelper);
            boolean group = false;
            // Any period other than "perDay" gets all rows back as one JSONArray instead of one
            // array per visit date.
            if (!period.equals("perDay")){
                group = true;
            }
            ArrayList<JSONArray> rawVisits = visitRepo.getVisits(D0, fromDate, toDate, group);
            ArrayList<AppointRecord> appointments = new ArrayList<>();
            for (int i = 0; i < rawVisits.size(); i++){
                JSONArray row = rawVisits.get(i);
                AppointRecord rc = new AppointRecord(row);
                rc.b(0);
                appointments.add(rc);
            }
            try {
                visits = o2(appointments);
                listView.setDivider(null);
                listView.setAdapter(new Spo2Adapter(visits, s(), VisitListFragment.this, period));
            } catch (Exception e) {
                m2(s());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void reloadVisit() {
        // With flag G0 set but F0 off, the delete stops and S1 runs instead.
        if (G0 && !F0) {
            S1();
            return;
        }
        DatabaseHelper db = new DatabaseHelper(s());
        VisitRepository repo = new VisitRepository(db);
        if (F0) {
            FirestoreSyncer syncer = new FirestoreSyncer(db);
            syncer.markDeleted(patientId, "visits", null, 0);
        }
        repo.deleteVisit(patientId);
        // Removes only the deleted record from the group at position and keeps the rest of that
        // day's entries in place.
        JSONArray mSelected = AppUtils.removeJsonEntries(((AppointRecord) visits.get(position)).a, "recID", patientId);
        visits.set(position, new AppointRecord(mSelected));
        try {
            listView.setDivider(null);
            listView.setAdapter(new Spo2Adapter(visits, s(), VisitListFragment.this, period));
        } catch (Exception e) {
            m2(s());
        }
    }


    void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(s());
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
