/*
 * Shows a patient's visits as grouped rows in a ListView. When the inherited hasSecondPlan is set,
 * onCreate first pulls the visits collection from Firestore. onJsonLoaded then reads the visits
 * locally, collects every referenced file that is not on disk and downloads them, and
 * onDownloadFinished counts completions until all have reported. Only then is the list built.
 * Otherwise the local visits are read and the list is built at once. onFilterApplied rebuilds the
 * groups from the inherited currentId, startDate and endDate.
 */
package com.melleza.patientHistory;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.firestore.StorageFileTransfer;

import app.data.AppointRecord;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.history.PatientRecordAdapter;
import app.history.VisitLoader;
import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays patient visits grouped by item type.
 * Loads visit records locally or from Firestore, downloads missing
 * files, builds grouped list items, and displays them in a ListView.
 */
public class PatientHistory extends BaseActivity implements DownloadCallback, JsonCallback {
  VisitLoader visitLoader;
  ListView historyList;
  DatabaseHelper dataHelper;
  /**
   * AppointRecord entries in display order, rebuilt from scratch on every onFilterApplied.
   */
  ArrayList groups;
  JSONArray visits;
  /**
   * Paths absent from disk; its size is the count that loadedCount must reach.
   */
  ArrayList missingFiles;
  int loadedCount;

  @Override
  public void onFilterApplied() throws JSONException {
    // Queries the visits again rather than reusing the visits field, so the list reflects the
    // current filter values.
    JSONArray refVisits = visitLoader.getVisits(currentId, startDate, endDate, dataHelper);
    groups = new ArrayList<>();
    JSONArray currGroup = new JSONArray();
      // Keys of the open group. "" and "nil" mean unset, which lets the first visit join whatever
      // group is open.
      String  currType="";
      String currAppId = "";
      String currGroupId = "nil";
      for (int i = 0; i < refVisits.length(); i++) {

        JSONObject visit = refVisits.getJSONObject(i);

        // Visits of types 60., 61., 70. and 79. are left out of the list entirely.
        if(visit.getString("item_type").equals("60.")||visit.getString("item_type").equals("61.")||visit.getString("item_type").equals("70.")||visit.getString("item_type").equals("79."))
          continue;

        // Every other type except 71., 73., 75. and 78. is merged into runs of consecutive visits
        // that share type and f9; types 72. and 74. must also share a group id.
        if(!visit.getString("item_type").equals("71.") && !visit.getString("item_type").equals("73.") && !visit.getString("item_type").equals("75.") && !visit.getString("item_type").equals("78."))
        {
          if(isMatchingItem(currType, currAppId, visit, currGroupId))
          {// add to current group
            currGroup.put(visit);
            // record value for current group id and/or type
            if(currType.equals(""))
            {
              currType = visit.getString("item_type");
              currAppId = visit.getString("f9");
              if(currType.equals("72.")) {
                currGroupId = visit.getString("f12");
              }
              else {
                currGroupId = visit.getString("f14");
              }
            }
          }
          else
          {// create new group
            // A mismatch closes the open group and starts a new one with this visit. With types A,
            // A, B and the same f9, the result is groups [A,A] and [B].
            AppointRecord newGroup = new AppointRecord(currGroup);
            newGroup.setType(currType);
            groups.add(newGroup);
            //reset current group
            currGroup=new JSONArray();
            currGroup.put(visit);
            currType=visit.getString("item_type");
            currAppId = visit.getString("f9");
            if(currType.equals("72."))
              currGroupId = visit.getString("f12");
            else
              currGroupId = visit.getString("f14");
          }
        }
        else // item_type is 71., 73., 75. or 78.
        {// such a record forms a group of its own
          // Flushes the open group first so that the list keeps visit order, then resets the keys
          // so that the next visit starts fresh.
          if(currGroup.length() > 0)
          {
            AppointRecord newGroup = new AppointRecord(currGroup);
            newGroup.setType(currType);
            groups.add(newGroup);
            //reset current group
            currGroup=new JSONArray();
            currType="";
            currAppId = "";
            currGroupId = "nil";
          }
          AppointRecord newGroup = new AppointRecord(visit);
          newGroup.setType(visit.getString("item_type"));
          groups.add(newGroup);
        }
      }
      // Flushes the last open group.
      if(currGroup.length() > 0)
      {
        AppointRecord newGroup = new AppointRecord(currGroup);
        newGroup.setType(currType);
        groups.add(newGroup);
      }

    PatientRecordAdapter prAdapter = new PatientRecordAdapter(groups, this, this);
    historyList.setAdapter(prAdapter);
  }
  /**
   * Type and f9 must equal the group's, or the group must be unset. Types 72. and 74. also need a
   * matching group id, read from f12 when the open group is 72. and from f14 otherwise.
   */
  private boolean isMatchingItem(String currType, String currAppId, JSONObject visit, String currGroupId) throws JSONException {
    // an empty currType and currAppId match any item
    if(!visit.getString("item_type").equals("72.") && !visit.getString("item_type").equals("74."))
    {
      return (currType.equals(visit.getString("item_type")) || currType.equals("")) && (currAppId.equals(visit.getString("f9")) || currAppId.equals(""));
    }
    else
    {
      String visGroupId = "";
      if(currType.equals("72."))
        visGroupId = visit.getString("f12");
      else
        visGroupId = visit.getString("f14");
      return (currType.equals(visit.getString("item_type")) || currType.equals("")) && (currAppId.equals(visit.getString("f9")) || currAppId.equals("")) && (currGroupId.equals(visGroupId) || currGroupId.equals("nil"));
    }
  }

  /**
   * The pulled records arrive through onJsonLoaded.
   */
  private void loadVisitsFromFirestore()
  {
    FirestoreSyncer firestoreSyncer = new FirestoreSyncer(dataHelper);
    firestoreSyncer.pullDocuments(getBaseContext(), "visits", this, dataHelper, 0);
  }
  private void loadVisits()
  {
    // Fills the visits field that downloadMissingFiles walks.
    visits = visitLoader.getVisits(currentId, startDate, endDate, dataHelper);
  }
  @Override
  public void onDownloadFinished(boolean isDownloadedSuccessfully) {
    // Counts every completion, successful or not. With 3 missing files the first two calls return
    // early, and the third builds the list.
    loadedCount++;
    if(loadedCount < missingFiles.size())
      return;
    else
    {
      try {
        onFilterApplied();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
  /**
   * Element j is read under the key "j", matching the {"0": path} shape the patient form builds.
   */
  private void collectMissingFiles(JSONArray file) throws JSONException {
    for (int j = 0; j < file.length(); j++)
    {
      JSONObject imgObj = file.getJSONObject(j);
      String fileTitle = j +"";
      String tUrl = imgObj.getString(fileTitle);

      File temp = new File(tUrl);
      if(!temp.exists())
      {
        missingFiles.add(tUrl);
      }
    }
  }
  private void downloadMissingFiles() throws JSONException {
    for(int i = 0; i < visits.length(); i++)
    {
      JSONObject visit = visits.getJSONObject(i);
      // f6 holds the JSON text of the visit's file list; an empty string or "[]" means there is
      // nothing to fetch.
      String filesStr = visit.getString("f6");
      if(filesStr.isEmpty() || filesStr.equals("[]"))
        continue;
      JSONArray file = new JSONArray(filesStr);
      if(file.length() == 0)
        continue;
      //// for type 72. only the item whose id equals its group id is used
      if(visit.getString("item_type").equals("72."))
      {
        System.out.println("item_id="+visit.getString("item_id")+" ### groupId="+visit.getString("f12"));
        if(!visit.getString("item_id").equals(visit.getString("f12"))) continue;
      }
      //// for type 74. only the item whose id equals its group id is used
      if(visit.getString("item_type").equals("74."))
      {
        System.out.println("item_id="+visit.getString("item_id")+" ### groupId="+visit.getString("f14"));
        if(!visit.getString("item_id").equals(visit.getString("f14"))) continue;
      }
      collectMissingFiles(file);
    }
    // With nothing missing, no download callback will arrive, so the list is built here.
    if(missingFiles.size() == 0)
      onFilterApplied();
    else{
      StorageFileTransfer dFile= new StorageFileTransfer();
      // Each download reports back to onDownloadFinished.
      for(int i = 0; i < missingFiles.size(); i++)
        dFile.downloadFile((String)missingFiles.get(i), this, this);
    }
  }
  @Override
  public void onJsonLoaded(JSONArray recs, int position) {
    loadVisits();
    try {
      downloadMissingFiles();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.patientHistory);
    historyList= (ListView) findViewById(ViewIds.historyList);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    initState();
    dataHelper = new DatabaseHelper(this);
    visitLoader = new VisitLoader(dataHelper);
    missingFiles = new ArrayList<>();
    loadedCount = 0;
    // Chooses the Firestore pull, whose callback later builds the list, over building it straight
    // from local data.
    if(hasSecondPlan) {
      loadVisitsFromFirestore();

    }
    else
    try {
      loadVisits();
        onFilterApplied();
      } catch (JSONException e) {
        e.printStackTrace();
      }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(StringIds.patientHistoryMenu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == ViewIds.menuAction) {
      showExtendedPopup(false);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  @Override
  public void onBackPressed () {
    // An open date popup takes the back press first.
    if(datePopup!=null && datePopup.isShowing()) {
      datePopup.dismiss();
    }
    else
      super.onBackPressed();
  }


  @Override
  public void onImageReady(ImageView imgView, String path, boolean success) {

  }
}
