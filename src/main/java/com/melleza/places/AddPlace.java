/*
 * Form screen for creating a place with name, specialty, address, phones, email, location and
 * photos. initViews binds the views, pre-fills them from extras, wires the buttons, then runs the
 * base-class setup. Saving checks the plan, a non-empty name and name uniqueness, then
 * savePlaceData reads the form. Without the second plan it inserts straight into the local places
 * table. With it, a cloud document is sent through FirestoreSyncer with this activity as listener;
 * onFileDone then queues photo uploads and inserts the local row. After the insert, the stored
 * place is read back and shown in DisplayPlaceInfo.
 */
package com.melleza.places;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melleza.firestore.FileResultListener;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.PendingFileRepository;
import com.squareup.picasso.Picasso;


import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import app.gallery.MediaThumbnails;

import app.places.PlaceDao;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPlace extends PlaceActivityBase implements FileResultListener {
    Button saveButton;
    /**
     * Filled from the views by savePlaceData just before savePlace builds its SQL; placeName
     * already has its single quotes doubled there.
     */
    private String placeName, specialty, address, phoneNo, mobileNo, email;
    /**
     * itemId comes from onFileDone in the synced path, or is generated in savePlace otherwise.
     */
    String ownerKey; String itemId;
    ImageView placePickButton;

    /**
     * "stData" pre-fills every field and the inherited latLng. With "imgUrl", the list is passed
     * to removeEntry at index 0 when it has more than one entry, and the photo path under key "0"
     * of the first remaining entry is shown as an 80×80 centre-cropped thumbnail. A "placeName"
     * extra overrides the name last.
     */
    private void fillFromExtras() throws JSONException {
        Bundle extras=getIntent().getExtras();
        imageList= new JSONArray();
        if(extras!=null){
            String d=extras.getString("stData");
            if(d!=null){
                JSONObject o= new JSONObject(d);
                nameView.setText(o.getString("name"));
                specialtyView.setText(o.getString("special"));
                addressView.setText(o.getString("address"));
                latLng= o.getString("addressLatLng");
                emailView.setText(o.getString("email"));
                phoneView.setText(o.getString("phoneNo"));
                mobileView.setText(o.getString("mobileNo"));
            }
            String fileData=extras.getString("imgUrl");
            if(fileData!=null){
                imageList=new JSONArray(fileData);
                if(imageList.length()>1) {
                    imageList= new MediaThumbnails().removeEntry(imageList, 0);
                }
                JSONObject jO = imageList.getJSONObject(0);
                String str= jO.getString("0");
                File photo= new File(str);
                Uri uri = FileUriHelper.getUri(this, photo);
                Picasso.get().load(uri).placeholder(getResources().getDrawable(DrawableIds.placeholder)).resize(80, 80).centerCrop().into(imageView);
            }
            String placeName=extras.getString("placeName");
            if(placeName !=null) nameView.setText(placeName);
        }
    }//end method fillFromExtras

    /**
     * Views must be bound before fillFromExtras writes into them; the inherited setupBaseState and
     * loadInitialData run after listeners are attached. A JSON failure while pre-filling is
     * printed and the screen still opens.
     */
    private void initViews(){
        imageList = new JSONArray();
        imageView= findViewById(ViewIds.place_image);
        nameView= findViewById(ViewIds.name);
        specialtyView= findViewById(ViewIds.special);
        addressView = findViewById(ViewIds.address);
        phoneView= findViewById(ViewIds.phone_no);
        mobileView= findViewById(ViewIds.mobile_no);
        emailView= findViewById(ViewIds.email);
        placePickButton= findViewById(ViewIds.add_photo);
        saveButton= findViewById(ViewIds.save);
        try {
            fillFromExtras();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupSaveButton();        setupListeners();        setupBaseState();
        try {
            loadInitialData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    } //end method initViews

    private void setupListeners() {
        placePickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickAddress();
            }
        });
    }

    /**
     * In the local-only path a new id is generated. Example: stored ids "101." and "105." lose
     * their dots, cast to 101 and 105, max 105 + 1 gives 106, so itemId is "106."; an empty table
     * gives ifnull 100 + 1 = "101.".
     */
    private void savePlace() {
        DatabaseHelper c= new DatabaseHelper(getApplicationContext());
        if(!hasSecondPlan) {
            String query="select ifnull( max(cast(replace(item_id, '.', '') as int)), 100)+1 new_ID from places";
            String newItemId= c.queryFirstString(query);
            itemId=newItemId+".";
        }

        // Values go into SQL string literals, so single quotes are doubled; placeName is not
        // doubled again here because savePlaceData already did it. String.valueOf turns a null id,
        // owner or location into the text "null".
        String q="INSERT INTO places(item_id, item_type, F1, F2, f3, f4, F5, f6, f11, f12, f13)   " +
                "VALUES('"+String.valueOf(itemId).replace("'", "''")+"','8.','"+String.valueOf(ownerKey).replace("'", "''")+"','"+
                this.placeName.trim()+"',  '"+specialty.replace("'", "''").trim()+"', '"+mobileNo.replace("'", "''")+"', " +
                " '"+this.address.replace("'", "''")+"' , '"+imageList.toString().replace("'", "''")
                +"' ,   '"+ this.email.replace("'", "''")+"', " +
                " '"+String.valueOf(latLng).replace("'", "''")+"',  '"+this.phoneNo.replace("'", "''")+"' ); \n";

        c.queryFirstString(q);
        PlaceDao d= new PlaceDao();
        JSONObject oo= new JSONObject();
        try {
            // The row is read back so DisplayPlaceInfo receives the full stored JSON; if that
            // fails an empty object is passed.
            oo = d.getPlaceDetails(itemId, c).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent resultIntent=new Intent(this, DisplayPlaceInfo.class);
        resultIntent.putExtra("placeData", oo.toString());
        startActivity(resultIntent);
        finish();
    } //end method savePlace

    /**
     * Checks run in order: users with the first plan but not the second get the subscribe dialog,
     * then an empty name and a name already used by another place each show a toast and stop
     * before anything is saved.
     */
    private void setupSaveButton(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( hasFirstPlan && !hasSecondPlan ){
                    showSubscribeDialog(getString(StringIds2.sign_in_required), AddPlace.this);
                    return;
                }
                String placeName= AddPlace.this.nameView.getText().toString();

                if ( placeName.equals("") ){
                    Toast.makeText(getApplicationContext(),getString(StringIds2.name_required),
                            Toast.LENGTH_SHORT ).show();
                    return;
                }
                DatabaseHelper c= new DatabaseHelper(getBaseContext());
                PlaceDao q= new PlaceDao();
                String excludeDoctorId="";

                // The name is trimmed before the uniqueness check, and an empty exclusion id is
                // passed.
                if (!q.isNameUnique( placeName.trim(), c, excludeDoctorId)){
                    Toast.makeText(getApplicationContext(),getString(StringIds2.name_exists),
                            Toast.LENGTH_SHORT ).show();
                    return;
                }
                savePlaceData();
            }//end method onClick
        });
    } //end method setupSaveButton

    /**
     * Callback used in the synced path, since savePlaceData passes this activity to saveDocument.
     * It keeps the returned id for the local insert, records the photo list as pending files and
     * enqueues the upload work, and only when there are photos.
     */
    @Override
    public void onFileDone(String itemId, final int n) {
        this.itemId= itemId;
        if(this.imageList.length()>0) {
            DatabaseHelper c= new DatabaseHelper(getApplicationContext());
            PendingFileRepository repo= new PendingFileRepository(c);
            try {
                repo.insertFileRecords(this.imageList, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent= new Intent(this, FileUploadManager.class);
            FileUploadManager.enqueueUpload(this, intent);
        }

        savePlace();
    }//end method onFileDone

    /**
     * Reads the form into fields. The sync id is "~and@" plus the current date string and is
     * stored as f1 in the cloud document, while the local insert uses ownerKey for F1.
     */
    public void savePlaceData(){
        DatabaseHelper c= new DatabaseHelper(getApplicationContext());

        this.placeName=AddPlace.this.nameView.getText().toString().replace("'", "''");
        this.specialty= specialtyView.getText().toString();
        this.address = addressView.getText().toString();
        this.phoneNo= phoneView.getText().toString();
        this.mobileNo= mobileView.getText().toString();
        this.email= emailView.getText().toString();
        String syncID="~and@";
        AppUtils u= new AppUtils();
        syncID+=u.getCurrentDateString();

        if(!hasSecondPlan) {
            savePlace();
            return;
        } //sync/cloud continues here

        Map<String, Object> obj= new HashMap<>();
        obj.put("item_type","8.");
        obj.put("f1", syncID );
        // The cloud copy takes the name straight from the view and trims it, so unlike placeName
        // its quotes are not doubled.
        obj.put("f2", nameView.getText().toString().trim());
        obj.put("f3", specialty.trim());
        obj.put("f4", mobileNo);
        obj.put("f5", address);
        obj.put("f6", imageList.toString());
        obj.put("f11", email);
        obj.put("f12", latLng);
        obj.put("f13",  phoneNo);
        new FirestoreSyncer(c).saveDocument(obj, "places", this, 0);
    } //end method savePlaceData

    /**
     * itemId starts as "" and activityTag names this screen for the base class.
     */
    @Override // Activity onCreate
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_add_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        itemId="";
        activityTag= "AddPlace";

        setTitle(StringIds2.add_place);
        initViews();
    }
    /**
     * Code 4 is the photo permission; code 5 matches the storage request PdfHandler makes before
     * printing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode ==4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, StringIds2.photo_permission_granted,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(StringIds2.photo_permission_denied),
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode ==5){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(StringIds2.print_permission_granted),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(StringIds2.print_permission_denied),
                        Toast.LENGTH_LONG).show();
            }
        }
    } //end method onRequestPermissionsResult

}  //end class AddPlace
