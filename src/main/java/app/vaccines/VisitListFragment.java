/*
 * Lists vaccine visits as AppointRecord rows in a ListView and lets the selected visit be deleted
 * after confirmation. The list loads once, the first time the fragment becomes visible. load
 * stores the filter and fetches the session token. It then either pulls the visits collection from
 * the cloud, which calls back onJsonLoaded, or fills the list straight from the local database.
 * populateList and deleteSelectedVisit both rebuild the adapter from the items field, and deleting
 * relies on selectedIndex and recordId being set beforehand.
 */
package app.vaccines;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;

import app.data.AppointRecord;
import app.data.AppUtils;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data.Callback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VisitListFragment extends BaseFragment implements JsonCallback {
  View rootView;
  ListView listView;
  public int selectedIndex;
  ArrayList<AppointRecord> items;
  private String filterKey;
  private String filterValue;
  public String recordId;
  /**
   * Stops later visibility changes from reloading. It is set after load returns, even when load
   * opened the purchase screen instead of listing.
   */
  boolean loaded = false;

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && !loaded) {
      // The first load uses an empty filter key and value.
      load("", "");
      loaded = true;
    }
  }

  private void populateList() {
    ArrayList<AppointRecord> appoints;
    try {
      DatabaseHelper database = new DatabaseHelper(getActivity());
      VisitRepository repository = new VisitRepository(database);
      // Each returned JSONArray becomes one AppointRecord in the same order, and every row gets
      // view type 0.
      ArrayList<JSONArray> arrayNames = repository.getVisits(
          sessionToken, filterKey, filterValue);
      appoints = new ArrayList<>();

      for (int c = 0; c < arrayNames.size(); c++) {
        JSONArray jsonArray = arrayNames.get(c);
        AppointRecord appoint = new AppointRecord(jsonArray);
        appoint.setViewType(0);
        appoints.add(appoint);
      }
    } catch (JSONException e) {
      // On a JSONException the previous list and adapter stay as they were.
      e.printStackTrace();
      return;
    }

    try {
      // The rows pass through disableFreeMode before display. Any exception there or while setting
      // the adapter opens the purchase screen instead of showing the list.
      items = disableFreeMode(appoints);

      listView.setDivider(null);
      listView.setAdapter(
          new VaccineVisitAdapter(
              items,
              getActivity(),
              this
          )
      );
    } catch (Exception e) {
      openPurchaseScreen(getActivity());
    }
  }

  public static VisitListFragment newInstance(Callback callbackListener) {
    VisitListFragment fragment = new VisitListFragment();
    // The listener and an empty recordId are set directly on the fragment; no arguments bundle is
    // used.
    fragment.listener = callbackListener;
    fragment.recordId = "";
    return fragment;
  }

  @Override
public void onCreate (Bundle savedInstanceState){
  super.onCreate(savedInstanceState);
}

@Override
public void onJsonLoaded(JSONArray result, int fileType){
  // The pulled result itself is not used: the list is rebuilt from the local database, just as on
  // the path without cloud.
  populateList();
}
private void deleteSelectedVisit() {
    // Uses the same check that blocks saving when a cloud plan is bought but not yet active.
    if (canAttachImages && !canUploadToCloud) {
      showSubscribeDialog();
    }
    else {
      DatabaseHelper database = new DatabaseHelper(getActivity());
      VisitRepository repository = new VisitRepository(database);

      // With cloud enabled, the record is marked deleted remotely before the local row is removed.
      if (canUploadToCloud) {
        FirestoreSyncer syncer = new FirestoreSyncer(database);
        syncer.markDeleted(recordId, "visits", null, 0);
      }
      repository.deleteVisit(recordId);

      // The selected row's entries go to removeJsonEntries with recID and recordId. The returned
      // array replaces that row in place, so the list changes without a new query.
      AppointRecord selectedFile = items.get(selectedIndex);
      JSONArray updatedJson = AppUtils.removeJsonEntries(
          selectedFile.entries,
          "recID",
          recordId
      );

      AppointRecord updatedFile = new AppointRecord(updatedJson);
      items.set(selectedIndex, updatedFile);

      try {
        listView.setDivider(null);
        listView.setAdapter(
            new VaccineVisitAdapter(
                items,
                getActivity(),
                this
            )
        );
      } catch (Exception e) {
        openPurchaseScreen(getActivity());
      }
    }
  }

  /**
   * The visit is deleted only on confirm; cancel just closes the dialog.
   */
  void showDeleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(StringIds2.delete_title);

    builder.setMessage(StringIds2.delete_message);
    builder.setIcon(DrawableIds.dialog_icon);

    builder.setPositiveButton(
        StringIds2.confirm,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            deleteSelectedVisit();
          }
        }
    );

    builder.setNegativeButton(
        StringIds2.cancel,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        }
    );

    builder.show();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    rootView = inflater.inflate(LayoutIds.fragment_vaccine_list, container, false);

    listView = rootView.findViewById(ViewIds.visit_list);

    initWithContext(getActivity());
    return rootView;
  }

  public void load(String whatToFind, String whatToSearch) {
    // The filter is kept in fields because, on the cloud path, populateList runs later from
    // onJsonLoaded.
    filterKey = whatToFind;
    filterValue = whatToSearch;
    System.out.println("Work Begin");
    DatabaseHelper database = new DatabaseHelper(getActivity());
    // sessionToken must be set here before populateList queries with it.
    sessionToken = fetchSessionToken();
    if (sessionToken == null) {
      openPurchaseScreen(getActivity());
    }
    else {
      // On this path populateList runs only when the pull reports back through onJsonLoaded.
      if (canUploadToCloud) {
        FirestoreSyncer syncer = new FirestoreSyncer(database);
        syncer.pullDocuments(getContext(), "visits", this, database, 0);
      }
      else {
        populateList();
      }
    }
  }
}
