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
import app.common.AppUtils;
import app.common.BaseFragment;
import app.data.CloudContactsHelper;
import app.common.Callback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists vaccine visits; in cloud mode the list is built after the remote pull reports back through
 * onJsonLoaded.
 */
public class VisitListFragment extends BaseFragment implements JsonCallback {
  View rootView;
  ListView listView;
  public int selectedIndex;
  ArrayList<AppointRecord> items;
  private String filterKey;
  private String filterValue;
  public String recordId;
  boolean loaded = false;

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Loads only on first becoming visible so paging back does not reload or pull again.
    if (isVisibleToUser && !loaded) {
      load("", "");
      loaded = true;
    }
  }

  /**
   * Builds records from the repository rows, each starting at state 0, and resets the adapter.
   */
  private void populateList() {
    ArrayList<AppointRecord> appoints;
    try {
      CloudContactsHelper database = new CloudContactsHelper(getActivity());
      VisitRepository repository = new VisitRepository(database);
      ArrayList<JSONArray> arrayNames = repository.getVisits(
          currentId, filterKey, filterValue);
      appoints = new ArrayList<>();

      for (int c = 0; c < arrayNames.size(); c++) {
        JSONArray jsonArray = arrayNames.get(c);
        AppointRecord appoint = new AppointRecord(jsonArray);
        appoint.setState(0);
        appoints.add(appoint);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }

    try {
      items = prepareItems(appoints);

      listView.setDivider(null);
      listView.setAdapter(
          new VaccineVisitAdapter(
              items,
              getActivity(),
              this
          )
      );
    } catch (Exception e) {
      handleError(getActivity());
    }
  }

  public static VisitListFragment newInstance(Callback callbackListener) {
    VisitListFragment fragment = new VisitListFragment();
    fragment.callback = callbackListener;
    // Empty until a visit is selected; delete acts on whatever recordId holds.
    fragment.recordId = "";
    return fragment;
  }

  @Override
public void onCreate (Bundle savedInstanceState){
  super.onCreate(savedInstanceState);
}

@Override
public void onJsonLoaded(JSONArray result, int fileType){
  populateList();
}
/**
 * Deletes the visit in recordId and drops it from the entry at selectedIndex, which must be valid.
 */
private void deleteSelectedVisit() {
    if (editingLocked && !cloudMode) {
      showLockedMessage();
    }
    else {
      CloudContactsHelper database = new CloudContactsHelper(getActivity());
      VisitRepository repository = new VisitRepository(database);

      // In cloud mode the remote copy is marked deleted before the local row is removed.
      if (cloudMode) {
        FirestoreSyncer syncer = new FirestoreSyncer(database);
        syncer.markDeleted(recordId, "visits", null, 0);
      }
      repository.deleteVisit(recordId);

      AppointRecord selectedFile = items.get(selectedIndex);
      // Removes only the JSON entries whose recID matches, keeping the rest of the group.
      JSONArray updatedJson = AppUtils.removeJsonEntries(
          selectedFile.projectInfo,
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
        handleError(getActivity());
      }
    }
  }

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

    initState(getActivity());
    return rootView;
  }

  /**
   * Saves the filter so later refreshes, including after a cloud pull, reuse it; empty strings
   * mean no filter.
   */
  public void load(String whatToFind, String whatToSearch) {
    filterKey = whatToFind;
    filterValue = whatToSearch;
    System.out.println("Work Begin");
    CloudContactsHelper database = new CloudContactsHelper(getActivity());
    // currentId must be set here before populateList queries with it.
    currentId = getCurrentId();
    if (currentId == null) {
      handleError(getActivity());
    }
    else {
      // Cloud mode fills the list asynchronously; local mode fills it at once.
      if (cloudMode) {
        FirestoreSyncer syncer = new FirestoreSyncer(database);
        syncer.pullDocuments(getContext(), "visits", this, database, 0);
      }
      else {
        populateList();
      }
    }
  }
}
