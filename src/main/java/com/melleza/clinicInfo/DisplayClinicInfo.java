package com.melleza.clinicInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleza.R;
import com.squareup.picasso.Picasso;

import app.data.BaseActivity;
import app.data.FileUriHelper;
import app.doctor.ContactActions;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the clinic ("placeData", as ClinicDao reads it) on the form of places.DisplayPlaceInfo: edit,
 * and call, email or navigate. The clinic is not deleted here.
 */
public class DisplayClinicInfo extends BaseActivity {
    JSONObject clinic;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_display_place_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.delete).setVisibility(View.GONE);
        ImageView mapButton = findViewById(R.id.map);
        Button shareButton = findViewById(R.id.share);
        try {
            clinic = new JSONObject(getIntent().getStringExtra("placeData"));
            ((TextView) findViewById(R.id.name)).setText(clinic.getString("name"));
            ((TextView) findViewById(R.id.special)).setText(clinic.getString("special"));
            ((TextView) findViewById(R.id.address)).setText(clinic.getString("address"));
            ((TextView) findViewById(R.id.phone_no)).setText(clinic.getString("phoneNo"));
            ((TextView) findViewById(R.id.mobile_no)).setText(clinic.getString("mobileNo"));
            ((TextView) findViewById(R.id.email)).setText(clinic.getString("email"));
            // EditClinic compares against these to find a new logo or a rename.
            clinic.put("oldImgUrl", clinic.getString("imgUrl"));
            clinic.put("oldName", clinic.getString("name"));
            if (clinic.getString("addressLatLng").equals("")) mapButton.setVisibility(View.GONE);
            JSONArray images = new JSONArray(clinic.getString("imgUrl").equals("") ? "[]" : clinic.getString("imgUrl"));
            if (images.length() > 0) {
                File logo = new File(images.getJSONObject(0).getString("0"));
                Picasso.get().load(FileUriHelper.getUri(this, logo)).placeholder(getResources().getDrawable(R.drawable.clinic_placeholder))
                        .resize(80, 80).centerCrop().into((ImageView) findViewById(R.id.place_photo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.edit).setOnClickListener(v -> {
            Intent intent = new Intent(this, EditClinic.class);
            intent.putExtra("placeData", clinic.toString());
            startActivity(intent);
        });
        shareButton.setOnClickListener(v -> ContactActions.showContactPopup(this, shareButton, null,
                clinic.optString("phoneNo"), clinic.optString("email"), clinic.optString("addressLatLng"), "up"));
        mapButton.setOnClickListener(v -> ContactActions.navigateTo(this, clinic.optString("addressLatLng")));
    }
}
