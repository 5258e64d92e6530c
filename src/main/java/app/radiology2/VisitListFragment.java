/*
 * Holds the visit list state and its load/delete flow; subclasses supply queryVisits, bindAdapter
 * and onBeforeDelete. applyAction is the entry point. With action "get", it first requires a
 * session token. Accounts with cloud upload pull the visits collection, and then onJsonLoaded runs
 * loadImages, which queries, downloads any image files missing on disk, and loads once all
 * downloads report back. Other accounts query and load directly. With "del", it marks the cloud
 * copy deleted when allowed, lets the subclass delete locally, and removes the row from
 * visibleItems. loadVisits rebuilds items as a header plus one row per visit, then rebinds the
 * adapter.
 */
package app.radiology2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.melleza.firestore.DownloadCallback;
import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.firestore.PendingFileRepository;
import com.melleza.firestore.StorageFileTransfer;

import app.data.AppointRecord;
import app.data.BaseFragment;
import app.data.DatabaseHelper;
import app.data2.DrawableIds;
import app.data2.StringIds2;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitListFragment extends BaseFragment implements DownloadCallback, JsonCallback {

    protected ArrayList items;

    public String action;

    public ListView listView;
    public ArrayList visibleItems;

    /**
     * Index into visibleItems of the row to delete; set together with selectedId and imageUrlsJson
     * by the adapter's more button.
     */
    public int selectedPosition;

    public String selectedId;
    public String imageUrlsJson;
    public DatabaseHelper database;
    public String dateFrom;
    public String dateTo;
    /**
     * Counts finished downloads against missingFiles.size() to know when every missing image has
     * arrived.
     */
    int downloadedCount = 0;
    ArrayList missingFiles = new ArrayList();

    /**
     * One JSONArray per visit group, as returned by queryVisits.
     */
    public ArrayList visitGroups;

    public boolean initialLoaded = false;



    /**
     * Element i is an object holding its path under the key "i", e.g.
     * [{"0":"/a.jpg"},{"1":"/b.jpg"}]. Each path with no file on disk is added to missingFiles.
     */
    private void collectMissingImages(JSONArray imgArr) throws JSONException {
        for (int i = 0; i < imgArr.length(); i++) {
            JSONObject value = imgArr.getJSONObject(i);
            String url = value.getString(String.valueOf(i));
            File f = new File(url);
            if (!f.exists()) missingFiles.add(url);
        }
    }

    /**
     * queryVisits runs first so that visitGroups reflects the database just synced. Each visit's
     * imgUrl is parsed as a JSON array, and empty arrays are skipped.
     */
    private void loadImages() throws JSONException {
        queryVisits();
        missingFiles.clear();
        downloadedCount = 0;
        for (int i = 0; i < visitGroups.size(); i++) {
            JSONArray visitArr = (JSONArray) visitGroups.get(i);
            for(int j=0; j < visitArr.length(); j++){
                JSONObject obj = visitArr.getJSONObject(j);
                String el = obj.getString("imgUrl");
                JSONArray imgArr = new JSONArray(el);
                if(imgArr.length()==0) continue;
                collectMissingImages(imgArr);
            }
        }

        // missingFiles is cleared at the start of each run, so only paths found by this scan are counted.
        if(missingFiles.size() == 0){
            loadVisits();
        }else{
            StorageFileTransfer st = new StorageFileTransfer();
            for(int i=0; i<missingFiles.size(); i++) {
                // Downloads are started together; each one reports back through onDownloadFinished
                // on this fragment.
                st.downloadFile((String) missingFiles.get(i),this, getActivity());
            }
        }
    }
    public void bindAdapter(){}

    @Override
    public void onDownloadFinished(boolean cloudFound) {
        downloadedCount++;
        if (downloadedCount >= missingFiles.size()) {
            loadVisits();

        }

    }

    @Override
    public void onImageReady(ImageView imageView, String url, boolean success) {

    }

    @Override
    public void onJsonLoaded(JSONArray data, int position) {
        try {
            loadImages();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    protected  void queryVisits(){

    }
    /**
     * Appends one type-1 record per visit object in every group, then derives visibleItems from
     * the full items list.
     */
    public void buildVisitList(){

        for (int i = 0; i < visitGroups.size(); i++) {
            // access JSONArray within JSONArray
            JSONArray visitArr = (JSONArray) visitGroups.get(i);

            // loop through elements in the visitArr JSONArray
            for (int j = 0; j < visitArr.length(); j++) {
                JSONObject obj = null;
                try {
                    obj = visitArr.getJSONObject(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Load objects to ArrayList
                AppointRecord DT = new AppointRecord(obj);
                DT.setViewType(1);
                items.add(DT);
            }
        }
        visibleItems = disableFreeMode(items);
    }

    /**
     * The header row is added only when there is at least one group, so no visits gives an empty
     * list. Any exception while binding opens the purchase screen.
     */
    protected void loadVisits(){
        items = new ArrayList();

        if(visitGroups.size()>0){
            AppointRecord DT = new AppointRecord(new JSONObject());
            DT.setViewType(0);
            items.add(DT);
        }

        buildVisitList();

        try{
            bindAdapter();
        }catch (Exception ex){
            openPurchaseScreen(getActivity());
        }
    }
    /**
     * The dates are kept for queryVisits, and an empty dateFrom means no date filter. action is
     * reset to "get" at the end, except on the early returns.
     */
    public void applyAction(String f1, String f2) {
        dateFrom = f1;
        dateTo = f2;
        if (action == "del") {
            // A cloud account whose cloud plan is not active may not delete.
            if (canAttachImages && !canUploadToCloud) {
                showSubscribeDialog();
                return;
            }
            // The cloud delete depends on canUploadToCloud, but onBeforeDelete removes the local
            // row in every case.
            if (canUploadToCloud) deleteVisit();
            onBeforeDelete();
            visibleItems.remove(selectedPosition);

            // A single remaining item is the header, so it is removed too. Example: [header, A]
            // minus A gives [header], which becomes [].
            if (visibleItems.size() == 1){
                visibleItems.remove(0);
            }
            try {
                bindAdapter();
            } catch (Exception ex) {
                openPurchaseScreen(getActivity());
            }
        } else { // get

            // Without a session token, no load happens; the purchase screen opens instead.
            sessionToken = fetchSessionToken();
            if(sessionToken==null){
                openPurchaseScreen(getActivity());
                return;
            }
            if(canUploadToCloud){
                fetchVisits();
            }else{
                queryVisits();
                loadVisits();
            }
        }
        action = "get";
    }

    protected  void onBeforeDelete(){

    }

    /**
     * Passes this fragment as the JsonCallback, so the pull continues in onJsonLoaded.
     */
    protected void fetchVisits() {
        FirestoreSyncer sync = new FirestoreSyncer(database);

        sync.pullDocuments(getContext(), "visits",  this, database, 0 );
    }

    /**
     * Confirming sets action to "del" and calls refresh, so applyAction runs the delete using the
     * selected id, images and position.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds2.deleteTitle);
        builder.setMessage(StringIds2.deleteMessage);
        builder.setIcon(DrawableIds.deleteIcon);
        builder.setPositiveButton(StringIds2.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                action = "del";
                refresh();
            }
        });
        builder.setNegativeButton(StringIds2.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Marks selectedId deleted in the visits collection, then queues its images for removal.
     */
    protected void deleteVisit(){
        FirestoreSyncer sync = new FirestoreSyncer(database);

        sync.markDeleted( selectedId, "visits", null, 1 );

        deleteImages();

    }
    /**
     * Queues a deletion record for each path in imageUrlsJson when it parses to a non-empty array.
     * FileDeleteManager is enqueued whether or not any record was added.
     */
    protected void deleteImages(){
        JSONArray existingURLArr = null;
        try {
            existingURLArr = new JSONArray(imageUrlsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(existingURLArr != null && existingURLArr.length()> 0 ) {
            PendingFileRepository repo = new PendingFileRepository(database);
            try {
                repo.insertDeletionRecords(existingURLArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Intent intent1 = new Intent(getActivity(), com.melleza.firestore.FileDeleteManager.class);
        FileDeleteManager.enqueueDeletion(getActivity(), intent1);
    }

    /**
     * Runs the pending action (see applyAction) without a date filter.
     */
    public void refresh() {
        applyAction("", "");
    }

}
