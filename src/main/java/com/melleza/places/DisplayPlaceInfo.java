/*
 * Shows one place from a "placeData" JSON extra and offers edit, delete, share and map actions.
 * initViews binds the views, fillFromExtras fills them and the fields, then the map button is
 * hidden when there is no location and the listeners are attached. Edit passes the same JSON, with
 * oldImgUrl and oldName added, to EditPlace. After confirmation, delete removes only the local row
 * for local-only users; synced users also mark the place deleted in the cloud and queue deletion
 * of its photos. A successful delete returns to the places list.
 */
package com.melleza.places;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.PendingFileRepository;
import com.squareup.picasso.Picasso;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import app.doctor.ContactActions;

import app.places.PlaceDao;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPlaceInfo extends BaseActivity {
    TextView nameView, specialtyView, phoneView,addressView, mobileView, emailView;
    Button editButton, deleteButton, shareButton;
    ImageView mapButton;
    JSONArray imageList;
    /**
     * Defaults of "" let the map check and the contact popup work when the extras are missing.
     */
    String placeName, latLng="", phoneNo="", mobileNo="", email="",
            placeId;
    /**
     * Same object as the parsed placeData, so the oldImgUrl and oldName keys added while filling
     * reach EditPlace.
     */
    JSONObject placeJson;
    ImageView photoView;
    Bundle extras;

    /**
     * Handed to the contact popup; onBackPressed dismisses it if it is showing.
     */
    public PopupWindow popupWindow = null;

    /**
     * Shows the deleted toast, opens the places list and closes this screen so back does not
     * return to the deleted place.
     */
    private void goToPlacesList() {
        Toast.makeText(getApplicationContext(), getString(StringIds2.place_deleted),
                Toast.LENGTH_SHORT ).show();
        Intent intent=new Intent(this, PlacesList.class);
        startActivity( intent );
        finish();
    }

    private void initViews(){
        photoView= findViewById(ViewIds.place_photo);
        nameView= findViewById(ViewIds.name);
        specialtyView= findViewById(ViewIds.special);
        addressView = findViewById(ViewIds.address);
        phoneView= findViewById(ViewIds.phone_no);
        mobileView= findViewById(ViewIds.mobile_no);
        emailView= findViewById(ViewIds.email);
        deleteButton= findViewById(ViewIds.delete);
        editButton= findViewById(ViewIds.edit);
        shareButton= findViewById(ViewIds.share);
        mapButton=findViewById(ViewIds.map);
        fillFromExtras();
        // An empty latLng means no map location was stored.
        if(latLng.equals("")) {
            // no map location
            mapButton.setVisibility(View.GONE);
        }
        setupListeners();
    } //end method initViews

    private void setupListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DisplayPlaceInfo.this,  EditPlace.class);
                intent.putExtra("placeData", placeJson.toString());
                startActivity(intent);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactActions.showContactPopup(DisplayPlaceInfo.this, shareButton, popupWindow,
                        phoneNo,  email,  latLng,   "up");
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactActions.navigateTo(DisplayPlaceInfo.this, latLng);
            }
        });
    }

    /**
     * Fields are read in order, so a missing key throws and leaves later fields at their defaults.
     * oldImgUrl and oldName are added before the photo checks, so they are present even for places
     * with no photo.
     */
    private void fillFromExtras() {
        JSONObject placeData=null;
        imageList = new JSONArray();
        extras=getIntent().getExtras();
        if(extras!=null){
            String d=extras.getString("placeData");
            try {
                placeData=new JSONObject(d); placeJson=placeData;
                nameView.setText(placeData.getString("name"));
                specialtyView.setText(placeData.getString("special"));
                addressView.setText(placeData.getString("address"));
                latLng=placeData.getString("addressLatLng");
                phoneView.setText(placeData.getString("phoneNo"));
                mobileView.setText(placeData.getString("mobileNo"));
                phoneNo=placeData.getString("phoneNo");
                mobileNo=placeData.getString("mobileNo");
                email=placeData.getString("email");
                emailView.setText(email);
                placeId=placeData.getString("id");
                placeName= placeData.getString("name");
                String fileData=placeData.getString("imgUrl");
                placeData.put("oldImgUrl", fileData);
                placeData.put("oldName", placeName);
                System.out.println("=======>"+fileData);
                // An empty imgUrl string or an empty array means no photo; otherwise the path
                // under key "0" of the first entry is loaded as an 80×80 thumbnail.
                if (fileData.equals("")) return;
                imageList=new JSONArray(fileData);
                if(imageList.length()==0) return;
                JSONObject jO = imageList.getJSONObject(0);
                String str= jO.getString("0");
                File photo= new File(str);
                Uri uri = FileUriHelper.getUri(this, photo);
                Picasso.get().load(uri).placeholder(getResources().getDrawable(DrawableIds.placeholder)).resize(80, 80).centerCrop().into(photoView);
            } catch (JSONException e) { e.printStackTrace();  }
        }
    }

    public void onDeleteConfirmed() {
        deletePlace();
    }//end method onDeleteConfirmed

    /**
     * Only the Yes button leads to deletion; No just cancels the dialog.
     */
    void showDeleteDialog(){
        AlertDialog.Builder b;
        b=new AlertDialog.Builder(this);
        b.setTitle(StringIds2.delete_title);
        b.setMessage(StringIds2.delete_message);
        b.setIcon( DrawableIds.ic_delete );
        b.setPositiveButton( StringIds2.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onDeleteConfirmed();
                    }
                });
        b.setNegativeButton( StringIds2.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        b.show();
    } //end method showDeleteDialog

    /**
     * Synced deletion: photo entries are recorded for deletion only when there are any, but the
     * deletion work is enqueued either way, then the local row is removed and the list opened.
     */
    public void deletePlaceData() {
        DatabaseHelper c= new DatabaseHelper(getApplicationContext());
        if(imageList.length()>0) {
            PendingFileRepository repo= new PendingFileRepository(c);
            try {
                repo.insertDeletionRecords(imageList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent= new Intent(this, FileDeleteManager.class);
        FileDeleteManager.enqueueDeletion(this, intent);

        PlaceDao q= new PlaceDao();
        q.deletePlace(placeId, c);
        goToPlacesList();
    }

    /**
     * Users with the first plan but not the second only see the subscribe dialog. Local-only users
     * delete the row and leave only when PlaceDao reports success; synced users mark the cloud
     * document deleted before the local cleanup.
     */
    public void deletePlace(){
        if( hasFirstPlan && !hasSecondPlan ){
            showSubscribeDialog(getString(StringIds2.sign_in_required), this);
            return;
        }
        DatabaseHelper c= new DatabaseHelper(getApplicationContext());
        if(!hasSecondPlan) {
            PlaceDao q= new PlaceDao();
            boolean result=q.deletePlace(placeId, c);
            if (result) goToPlacesList();
            return;
        }
        new FirestoreSyncer(c).markDeleted(placeId, "places", null, 0 );
        deletePlaceData();
    } //end method deletePlace

    /**
     * Back first closes an open contact popup; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutIds.activity_display_place_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }
}
