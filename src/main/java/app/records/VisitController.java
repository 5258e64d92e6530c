/*
 * Lists a patient's allergy entries and deletes one after confirmation. Loading waits until the
 * fragment first becomes visible. refresh then either pulls the visits collection from Firestore
 * and reloads in onJsonLoaded, or reads the local table at once. Both paths end in loadAllergies,
 * which wraps the rows from AllergyRepository.queryVisits in AppointRecord, passes them through
 * disableFreeMode and shows them with AllergyAdapter. The delete path reads patientId and
 * selectedIndex, which are public so other code can set them.
 */
package app.records;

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
import app.glucose.DeviceIdProvider;

import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VisitController extends BaseFragment  implements JsonCallback {

    ListView listView;
    public String patientId;
    ArrayList allergies;
    View rootView;
    private String fromDate;
    private String toDate;
    public int selectedIndex;
    /**
     * Makes the automatic load run only once, on first visibility; any later load comes only from
     * a refresh call.
     */
    boolean loaded = false;

    public static VisitController newInstance( Callback callback){
        VisitController controller = new VisitController();
        controller.listener = callback;
        controller.patientId = "";
        return controller;
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint( menuVisible);
        if( menuVisible && !loaded ){
            refresh( "", "");
            loaded = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView    = inflater.inflate( LayoutIds.allergyList, container, false);
    listView    = rootView.findViewById( ViewIds.listView);

    initWithContext(getActivity());

    return rootView;
  }

    /**
     * Empty strings for both dates mean no date filter. queryVisits matches the session token, not
     * patientId, against f10, because the add form stores the token there.
     */
    public void refresh( String fDate, String tDate){
        fromDate = fDate;
        toDate = tDate;
        DatabaseHelper dbHelper = new DatabaseHelper( getActivity() );
        sessionToken = fetchSessionToken();
            if (sessionToken == null) {
                openPurchaseScreen(getActivity());
                return;
            }
        if( canUploadToCloud ){
            FirestoreSyncer sync = new FirestoreSyncer( dbHelper );
            // The pull is asynchronous, so the list is built only when onJsonLoaded is called; tag
            // 0 and the result array are not used.
            sync.pullDocuments( getContext(), "visits", this, dbHelper, 0);
        } else {
            loadAllergies();
        }
    }

    @Override
    public void onJsonLoaded(JSONArray result, int tag){
        loadAllergies();
    }

    private void loadAllergies() {
    try {
        DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
        AllergyRepository allergyRepository = new AllergyRepository( dbHelper);
        // queryVisits returns zero or one element, so this loop adds at most one AppointRecord,
        // and that record holds every matching row.
        ArrayList resultArr = allergyRepository.queryVisits( sessionToken, fromDate, toDate);
        ArrayList<AppointRecord>arrList = new ArrayList<>();
        for (int i=0; i< resultArr.size(); i++ ) {
        	JSONArray record = (JSONArray) resultArr.get(i);
        	AppointRecord appointInfo = new AppointRecord( record);
        	appointInfo.setViewType( 0);
        	arrList.add( appointInfo);
        }
        try {
            // Any exception from disableFreeMode or the adapter opens the purchase screen instead
            // of showing the list.
            allergies = disableFreeMode( arrList);
            listView.setDivider(null);  //remove the line from the list view!
            AllergyAdapter adapter = new AllergyAdapter(allergies, getActivity(), this);
            listView.setAdapter(adapter);
        } catch( Exception e){
            openPurchaseScreen( getActivity());
        }
      } catch( JSONException e3) {
        e3.printStackTrace();
      }
    }


    void showDeleteConfirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
        builder.setTitle( StringIds2.deleteTitle);
        builder.setMessage( StringIds2.deleteMessage);
        builder.setIcon( DrawableIds.alertIcon);

        builder.setPositiveButton( StringIds2.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteAllergy();
            }
        });
        builder.setNegativeButton( StringIds2.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();
    }


    /**
     * patientId serves here as the record id. The record is marked deleted remotely, deleted
     * locally, then removed from the displayed rows by matching recID. The subscription gate is
     * the same one the forms' save buttons use.
     */
    private void deleteAllergy(){
        if( canAttachImages && !canUploadToCloud ){
            showSubscribeDialog();
            return;
        }
        DatabaseHelper dbHelper = new DatabaseHelper( getActivity());
        DeviceIdProvider didProvider = new DeviceIdProvider(dbHelper);
        if( canUploadToCloud  ){
            FirestoreSyncer sync = new FirestoreSyncer( dbHelper );
            sync.markDeleted( patientId, "visits", null, 0);
        }
        didProvider.deleteVisit( patientId);
        // The list holds at most one AppointRecord, so only index 0 is valid. That record is
        // rebuilt from its remaining entries and the adapter is recreated.
        JSONArray tmpJson = AppUtils.removeJsonEntries(
            ((AppointRecord)allergies.get( selectedIndex)).entries, "recID", patientId);
        allergies.set(selectedIndex, new AppointRecord( tmpJson));
        try {
            listView.setDivider(null);  //remove the line from the list view!
            AllergyAdapter adapter = new AllergyAdapter(allergies, getActivity(), this);
            listView.setAdapter(adapter);
        } catch( Exception e){
            openPurchaseScreen( getActivity());
        }
    }



}
