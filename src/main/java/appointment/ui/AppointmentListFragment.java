/*
 * Shows a patient's appointments in a ListView and handles deleting one. The list loads the first
 * time the fragment becomes visible. runAction calls fetchAppointments, which either starts a
 * remote pull that calls back through onJsonLoaded or goes straight to loadAppointments.
 * loadAppointments wraps each JSON row in an AppointRecord and installs a new AppointmentAdapter.
 * The action field picks between loading and deleting: the adapter's delete button fills
 * appointmentId, requestCode and selectedPosition, confirmDelete sets action to "del", and
 * fetchAppointments sets it back to "get" unless it returns early.
 */
package appointment.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melleza.firestore.FirestoreSyncer;

import app.data.AppointRecord;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data.Callback;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListFragment extends BaseFragment implements com.melleza.firestore.JsonCallback {
    View rootView;
    /**
     * Written by the adapter's delete button before confirmDelete runs. An empty requestCode means
     * no reminder is cancelled on delete.
     */
    public String appointmentId, requestCode;
    public int selectedPosition;
    ListView listView;
    ArrayList appointmentList;
    /**
     * Guards setUserVisibleHint so the list is fetched only on the first time the fragment becomes
     * visible.
     */
    boolean loaded = false;
    private String action;
    /**
     * Date range handed to AppointLogger.getAppointments; runAction passes empty strings for both.
     */
    String fromDate,toDate;

    public AppointmentListFragment() {
    }

    public static AppointmentListFragment newInstance(Callback callback) {
        AppointmentListFragment r = new AppointmentListFragment();
        // The callback goes into the base-class field listener, which the adapter's edit button
        // checks for null before calling onEdit.
        r.listener = callback;
        r.action = "get";
        r.appointmentId = "";
        r.requestCode = "";
        return r;
    }

    private void loadAppointments() {
        // The value from fetchSessionToken is passed to the logger as the patient id.
        String patientId = fetchSessionToken();
        DatabaseHelper cloudHelper = new DatabaseHelper(getActivity());
        AppointLogger appointmentLogger = new AppointLogger(cloudHelper);
        JSONArray appointments = new JSONArray();
        // If the query throws, the empty JSONArray created above stays in place and the list gets
        // no rows.
        try {
            appointments = appointmentLogger.getAppointments(patientId,fromDate,toDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<AppointRecord> ar = new ArrayList<>();
        JSONObject o;
        for (int i = 0; i < appointments.length(); i++) {
            // An entry that cannot be read as an object becomes a record built from null rather
            // than being skipped, so the record count matches the array length.
            try {
                o = appointments.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                o = null;
            }
            AppointRecord r = new AppointRecord(o);
            // Each loaded row is set to type 0, the appointment layout. The adapter is given the
            // list returned by disableFreeMode, not ar itself.
            r.setViewType(0);
            ar.add(r);
        }
        try {
            appointmentList = disableFreeMode(ar);
            AppointmentAdapter customAdapter = new AppointmentAdapter(appointmentList, getActivity(), this);
            listView.setAdapter(customAdapter);
        } catch (Exception e) {
            openPurchaseScreen(getActivity());
        }
    }

    @Override

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !loaded) {
            runAction();
            loaded = true;
        }
    }

    public void runAction() {
        fetchAppointments("","");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looks up the ListView again from rootView, which onCreateView already inflated and
        // searched.
        listView = rootView.findViewById(ViewIds.appointList);
    }

    @Override
    public void onJsonLoaded(JSONArray array, int code) {
        // Runs after the remote pull finishes. The array and code are ignored, and the list is
        // rebuilt through loadAppointments, which queries AppointLogger.
        loadAppointments();
    }

    void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds2.deleteTitle);
        builder.setMessage(StringIds2.deleteMessage);
        builder.setIcon(DrawableIds.alertIcon);
        builder.setPositiveButton(StringIds2.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes reruns runAction with action "del", which deletes the appointment whose id
                // and position the adapter stored.
                action = "del";
                runAction();
            }
        });
        builder.setNegativeButton(StringIds2.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public void fetchAppointments(String from, String to) {
        fromDate = from;
        toDate=to;
        DatabaseHelper cloudHelper = new DatabaseHelper(getActivity());
        AppointLogger appointmentLogger = new AppointLogger(cloudHelper);
        if (action == "del") {
            // A user with canAttachImages but without cloud upload gets the subscribe dialog and
            // nothing is deleted. action is left as "del" on this return.
            if (canAttachImages && !canUploadToCloud) {
                System.out.println("Ask Sub");
                showSubscribeDialog();
                return;
            }
            if (canUploadToCloud) {
                // With cloud upload, the record is marked deleted through FirestoreSyncer before
                // the logger deletes it.
                FirestoreSyncer firestoreSyncer = new FirestoreSyncer(cloudHelper);
                firestoreSyncer.markDeleted(appointmentId, "appoint", null, 0);
            }
            appointmentLogger.deleteAppointment(appointmentId);
            // selectedPosition indexes the same list the current adapter shows, so the tapped row
            // is removed; a fresh adapter is then installed over the shortened list.
            appointmentList.remove(selectedPosition);
            try {
                AppointmentAdapter appointmentAdapter = new AppointmentAdapter(appointmentList, getActivity(), this);
                listView.setAdapter(appointmentAdapter);
            } catch (Exception e) {
                openPurchaseScreen(getActivity());
            }
            if (!requestCode.equals(""))
                AppointmentHelper.cancelReminder(requestCode, getActivity());
        } else {
            // With cloud upload the list is filled only after pullDocuments calls back
            // onJsonLoaded on this fragment, so the direct load is skipped.
            if (canUploadToCloud) {
                FirestoreSyncer syncer = new FirestoreSyncer(cloudHelper);
                syncer.pullDocuments(getContext(), "appoint", this, cloudHelper, 0);
                return;
            }
            loadAppointments();
        }
        action = "get";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.appointmentList, container, false);
        listView = rootView.findViewById(ViewIds.appointList);
        initWithContext(getActivity());
        return rootView;
    }

}
