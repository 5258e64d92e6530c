/*
 * Shows the stored blood glucose readings as a list and deletes single readings. Loading is lazy
 * and happens once per view. loadData resolves the session token, then either pulls the "visits"
 * documents through FirestoreSyncer, which calls back onJsonLoaded, or goes straight to
 * loadVisits. loadVisits reads through DeviceIdProvider and builds the GlucoseListAdapter.
 * Deletion uses the public recId and position fields, which must point at the chosen reading and
 * its group before confirmDelete runs.
 */
package app.glucose;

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

public class BloodGlucoseListFragment extends BaseFragment implements JsonCallback {
    public static BloodGlucoseListFragment newInstance(Callback callback) {
        BloodGlucoseListFragment fragment = new BloodGlucoseListFragment();
        fragment.listener = callback;
        fragment.recId = "";
        return fragment;
    }
    View rootView;
    ListView listView;
    public String recId;
    public int position;
    public String period;
    ArrayList visits;
    /**
     * Guards against a second load, because the page can become visible either before or after its
     * view exists, and both paths check it.
     */
    boolean loaded = false;
    public String startDate = "";
    public String endDate = "";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Loads here only if the view already exists; if the hint arrives first, onCreateView
            // loads instead. This path passes empty dates, which overwrite any startDate and
            // endDate set earlier.
            if (!loaded && listView != null) {
                loadData("", "");
                loaded = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Runs when the cloud pull finishes. The docs and count are ignored and the list is rebuilt
     * from the local store through loadVisits.
     */
    @Override
    public void onJsonLoaded(JSONArray docs, int l) {
        loadVisits();
    }
    /**
     * Only OK reaches deleteVisit; Cancel dismisses without change.
     */
    void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds2.deleteTitle);
        builder.setMessage(StringIds2.deleteMessage);
        builder.setIcon(DrawableIds.deleteIcon);
        builder.setPositiveButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteVisit();
            }
        });

        builder.setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.glucoseList, container, false);
        listView = rootView.findViewById(ViewIds.listView);
        initWithContext(getActivity());
        System.out.println("Hi Bp");
        period = "perDay";
        loaded = false;
        // If the page is already visible when its view is created, it loads with the current
        // startDate and endDate.
        if (getUserVisibleHint()) {
            loadData(startDate, endDate);
            loaded = true;
        }
        return rootView;
    }

    private void loadVisits() {
        ArrayList dataList;
        ArrayList dn;
        try {

            DatabaseHelper h = new DatabaseHelper(getActivity());
            DeviceIdProvider p = new DeviceIdProvider(h);

            // Only the per-day view groups the readings by date; every other period gets one flat list.
            boolean flat = true;
            if (period.equals("perDay")) {
                flat = false;
            }

            // Each returned item is a JSONArray of readings and becomes one AppointRecord row with
            // view type 0.
            dataList = p.getVisits(sessionToken, startDate, endDate, flat);
            // Build data array for adapter
            dn = new ArrayList();
            for (int i = 0; i < dataList.size(); i++) {
                JSONArray a = (JSONArray) dataList.get(i);
                AppointRecord r = new AppointRecord(a);
                r.setViewType(0);

                dn.add(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Any exception while building the list, including from disableFreeMode, opens the
            // purchase screen instead of showing the list.
            visits = disableFreeMode(dn);
            listView.setDivider(null);
            listView.setAdapter(new GlucoseListAdapter(visits, getActivity(), this, period));
        } catch (Exception e) {
            openPurchaseScreen(getActivity());
        }
    }

    private void deleteVisit() {
        // Same refusal as the edit screen: with canAttachImages set and canUploadToCloud clear,
        // nothing is deleted.
        if (canAttachImages && !canUploadToCloud) {
            showSubscribeDialog();
            return;
        }
        DatabaseHelper h = new DatabaseHelper(getActivity());
        DeviceIdProvider p = new DeviceIdProvider(h);

        // With cloud upload on, the record is first marked deleted in the "visits" collection,
        // then removed from the local store.
        if (canUploadToCloud) {
            FirestoreSyncer s = new FirestoreSyncer(h);
            s.markDeleted(recId, "visits", null, 0);
        }

        p.deleteVisit(recId);
        // Instead of reloading, the in-memory group at position drops the entries whose recID
        // equals recId and is replaced by a new AppointRecord. position must still index the group
        // that held the reading.
        JSONArray ar = ((AppointRecord) visits.get(position)).entries;

        ar = AppUtils.removeJsonEntries(ar, "recID", recId);

        visits.set(position, new AppointRecord(ar));

        try {
            listView.setDivider(null);
            listView.setAdapter(new GlucoseListAdapter(visits, getActivity(), this, period));
        } catch (Exception e) {
            openPurchaseScreen(getActivity());
        }
    }

    public void loadData(String startD, String endD) {
        startDate = startD;
        endDate = endD;
        System.out.println("Work Begin");

        DatabaseHelper r = new DatabaseHelper(getActivity());
        // The patient id is fetched before the branch because loadVisits passes it to getVisits.
        sessionToken = fetchSessionToken();

        if (sessionToken == null) {
            openPurchaseScreen(getActivity());
            return;
        }

        if (canUploadToCloud) {
            FirestoreSyncer s = new FirestoreSyncer(r);
            s.pullDocuments(getContext(), "visits", this, r, 0);
        } else {
            loadVisits();
        }
    }
}
