package com.melleza.doctors;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.R;
import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.PendingFileRepository;
import com.squareup.picasso.Picasso;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.doctor.ContactActions;
import app.doctor.PersonRepository;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a doctor ("doctorData", as PersonRepository reads it) on the form of places.DisplayPlaceInfo:
 * edit, delete, and call, email or navigate.
 */
public class DisplayDoctorInfo extends BaseActivity {
    JSONObject doctor;
    JSONArray imageList = new JSONArray();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_display_place_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView mapButton = findViewById(R.id.map);
        Button shareButton = findViewById(R.id.share);
        try {
            doctor = new JSONObject(getIntent().getStringExtra("doctorData"));
            ((TextView) findViewById(R.id.name)).setText(doctor.getString("name"));
            ((TextView) findViewById(R.id.special)).setText(doctor.getString("special"));
            ((TextView) findViewById(R.id.address)).setText(doctor.getString("address"));
            ((TextView) findViewById(R.id.phone_no)).setText(doctor.getString("phoneNo"));
            ((TextView) findViewById(R.id.mobile_no)).setText(doctor.getString("mobileNo"));
            ((TextView) findViewById(R.id.email)).setText(doctor.getString("email"));
            // EditDoctor compares against these to find a new photo or a rename.
            doctor.put("oldImgUrl", doctor.getString("imgUrl"));
            doctor.put("oldName", doctor.getString("name"));
            if (doctor.getString("addressLatLng").equals("")) mapButton.setVisibility(View.GONE);
            if (!doctor.getString("imgUrl").equals("")) imageList = new JSONArray(doctor.getString("imgUrl"));
            if (imageList.length() > 0) {
                File photo = new File(imageList.getJSONObject(0).getString("0"));
                Picasso.get().load(FileUriHelper.getUri(this, photo)).placeholder(getResources().getDrawable(R.drawable.profile_pic))
                        .resize(80, 80).centerCrop().into((ImageView) findViewById(R.id.place_photo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.edit).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditDoctor.class);
            intent.putExtra("doctorData", doctor.toString());
            startActivity(intent);
        });
        findViewById(R.id.delete).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.delete_title).setMessage(R.string.delete_message).setIcon(R.drawable.ic_delete)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteDoctor())
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel()).show());
        shareButton.setOnClickListener(v -> ContactActions.showContactPopup(this, shareButton, null,
                doctor.optString("phoneNo"), doctor.optString("email"), doctor.optString("addressLatLng"), "up"));
        mapButton.setOnClickListener(v -> ContactActions.navigateTo(this, doctor.optString("addressLatLng")));
    }

    /** Removes the doctor and its links from visits and appointments; with the cloud plan also the document and photo. */
    void deleteDoctor() {
        if (hasFirstPlan && !hasSecondPlan) {
            showSubscribeDialog(getString(R.string.sign_in_required), this);
            return;
        }
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        String doctorId = doctor.optString("id");
        if (hasSecondPlan) {
            new FirestoreSyncer(db).markDeleted(doctorId, "persons", null, 0);
            try {
                if (imageList.length() > 0) new PendingFileRepository(db).insertDeletionRecords(imageList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            FileDeleteManager.enqueueDeletion(this, new Intent(this, FileDeleteManager.class));
        }
        new PersonRepository().deletePersonAndReferences(doctorId, db, this);
        Toast.makeText(getApplicationContext(), getString(R.string.doctor_deleted), Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, DoctorList.class));
        finish();
    }
}
