/*
 * Shows the stored blood pressure readings in a list and handles deleting one. The first load runs
 * once, guarded by the loaded flag. reload keeps the date range and session token that
 * populateList later uses for its query. When cloud sync is on, reload first pulls the visits
 * collection and populateList runs from onJsonLoaded; otherwise populateList runs at once.
 * Deletion goes from showDeleteConfirmation to deleteVisit, which needs recordId and selectedIndex
 * already set for the entry to remove.
 */
package app.bloodpressure.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melleza.firestore.FirestoreSyncer;

import app.data.AppUtils;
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

public class VisitListFragment extends BaseFragment implements com.melleza.firestore.JsonCallback {
	public String recordId;
	boolean loaded = false;
	public String startDate = "";
	public String endDate   = "";

	View rootView;
	ListView listView;
	/**
	 * Holds the AppointRecord items shown in listView; deleteVisit rewrites the entry at
	 * selectedIndex in place.
	 */
	ArrayList visits;
	public String period;
	public int selectedIndex	 ;
 

	/**
	 * The callback becomes the base fragment's listener, and recordId starts empty, so no record
	 * is chosen for deletion until it is set.
	 */
	public static VisitListFragment newInstance(Callback callback) {
		VisitListFragment fragment= new VisitListFragment();
		System.out.println("Helloooooo23");
		fragment.listener = callback;
		fragment.recordId = "";
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutIds.bp_list_fragment, container,false);
		listView = rootView.findViewById(ViewIds.visit_list);
		initWithContext(getActivity());
		// perDay makes populateList pass false as the last argument to getRecords; any other
		// period passes true.
		period = "perDay" ;
		return rootView;
	}

	/**
	 * Loads once, when the page first becomes visible after its view exists; onViewCreated also guards with the same
	 * flag, so whichever runs first does the load.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		if (visible && !loaded && listView != null) {
			reload("","");
			loaded = true;
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!loaded) {
			reload("","");
			loaded = true;
		}
	}
	
	/**
	 * The first load passes empty start and end dates. They are kept in fields because on the
	 * Firestore path populateList is reached later through onJsonLoaded, which cannot carry them.
	 */
	public void reload(String startDate, String endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
        System.out.println("Work Begin");
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		String lastJArray = fetchSessionToken();
		// The patient id is cached in sessionToken, which populateList later reads for the query.
		sessionToken = lastJArray  ;
		{
			// Without a session token nothing is loaded and the purchase screen opens instead.
			if( lastJArray ==null)
				openPurchaseScreen(getActivity());
			else {
				if (canUploadToCloud) {
					new com.melleza.firestore.FirestoreSyncer(dbHelper)
							.pullDocuments(getContext(), "visits", this, dbHelper, 0);
				} else {
					populateList();
				}
			}

		}
	}

	@Override
	public void onJsonLoaded(JSONArray jsonArray, int code) {
		populateList();
	}

	private void populateList() {
		ArrayList rows, records;
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
			BpRecordSaver db = new BpRecordSaver(dbHelper);
			// Rows come back as JSONArrays, and each one is wrapped as an AppointRecord with view
			// type 0; a JSONException while reading returns early and leaves the current adapter
			// in place.
			rows = db.getRecords(sessionToken, this.startDate, this.endDate, !period.equals("perDay"));
			records = new ArrayList();
			for (int k = 0; k < rows.size(); k++) {
				JSONArray row = (JSONArray) rows.get(k);
				AppointRecord record = new AppointRecord(row);
				record.setViewType(0);
				records.add(record);
			}
		} catch (org.json.JSONException e) { e.printStackTrace(); return; }

		try {
			// Any exception while filtering or setting the adapter opens the purchase screen.
			this.visits = disableFreeMode(records);
			this.listView.setDivider(null);
			this.listView.setAdapter(new BpReadingAdapter(this.visits, getActivity(), this, this.period));
		} catch (Exception ex) {
			openPurchaseScreen(getActivity());
		}
	}

	private void deleteVisit() {
		if (canAttachImages && !canUploadToCloud) { showSubscribeDialog(); return; }
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		BpRecordSaver db = new BpRecordSaver(dbHelper);
		if (canUploadToCloud) {
			FirestoreSyncer syncer = new FirestoreSyncer(dbHelper);
			syncer.markDeleted(recordId, "visits", null, 0);
		}
		// The local row is deleted whether or not sync is on; with sync on, the row is first
		// marked deleted in the visits collection.
		db.deleteRecord(recordId);
		// Instead of reloading, the entry at selectedIndex is rebuilt without the entries whose
		// recID equals recordId, and a new adapter is set so the list redraws.
		JSONArray remaining = AppUtils.removeJsonEntries(((AppointRecord) visits.get(selectedIndex)).entries, "recID", recordId);
		visits.set(selectedIndex, new AppointRecord(remaining));
		try {
			listView.setDivider(null);
			listView.setAdapter(new BpReadingAdapter(visits, getActivity(), this, period));
		} catch (Exception ex) { openPurchaseScreen(getActivity()); }
	}

	void showDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(StringIds2.delete_title);
		builder.setMessage(StringIds2.delete_message);
		builder.setIcon(DrawableIds.dialog_icon);

		// Only the positive button deletes; the negative button just cancels the dialog.
		builder.setPositiveButton(StringIds2.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { deleteVisit(); }
		});

		builder.setNegativeButton(StringIds2.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
}
