/*
 * Menu screen with two cards, one for the clinic record and one for printing settings. Each tap
 * opens the matching add screen when no record exists yet, and the display or edit screen
 * otherwise. The database is checked at tap time rather than on creation. When hasSecondPlan is
 * set, creation also asks FirestoreSyncer to pull the places collection, passing this activity as
 * the JsonCallback.
 */
package com.melleza.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melleza.clinicInfo.AddClinic;
import com.melleza.clinicInfo.DisplayClinicInfo;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.JsonCallback;
import com.melleza.printingSettings.AddPrintingSettings;
import com.melleza.printingSettings.EditPrintingSettings;

import app.data.BaseActivity;
import app.data.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.ViewIds;

import clinic.ClinicDao;
import landerel.PlaceStore;

public class ClinicList extends BaseActivity  implements JsonCallback {
    LinearLayout clinicCard;
    LinearLayout printingCard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.clinicList);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(StringIds2.clinicListTitle);
        setupClickListeners();

        System.out.println("update patients table..." + hasSecondPlan);
        // The pull uses a fresh DatabaseHelper and table index 0; that index comes back through
        // onJsonLoaded.
        if(hasSecondPlan) {
            DatabaseHelper databasehelper = new DatabaseHelper(this);
            FirestoreSyncer firestoreSyncer = new FirestoreSyncer(databasehelper);
            firestoreSyncer.pullDocuments(getBaseContext(), "places", this, databasehelper, 0);
        }
    }
    @Override
    public void onJsonLoaded(JSONArray data, int tableIndex) {


    }
    private void setupClickListeners(){

        // Both views must exist in the clinicList layout, because a null from findViewById makes
        // the listener calls below throw.
        clinicCard = findViewById(ViewIds.block_one_response);
        printingCard = findViewById(ViewIds.block_four_response);

        clinicCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gray background is set on every tap and is not reset here, so the card is
                // still gray when the user returns.
                clinicCard.setBackgroundColor(Color.LTGRAY);
                DatabaseHelper databasehelper = new DatabaseHelper(ClinicList.this);
                // A null clinic means none is saved yet; otherwise its JSON text is passed as
                // placeData to the display screen.
                JSONObject clinic = new ClinicDao().getClinic(databasehelper);
                Intent intent;
                if(clinic == null)
                    intent = new Intent(ClinicList.this,AddClinic.class);
                else {
                    intent = new Intent(ClinicList.this, DisplayClinicInfo.class);
                    intent.putExtra("placeData", clinic.toString());
                }
                startActivity(intent);
            }
        });

        printingCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printingCard.setBackgroundColor(Color.LTGRAY);
                DatabaseHelper databasehelper = new DatabaseHelper(ClinicList.this);
                PlaceStore placeStore = new PlaceStore(databasehelper);
                Intent intent;
                // A null from find() is the only case that leads to the add screen; any stored
                // record leads to the edit screen.
                if(placeStore.find() == null)
                    intent = new Intent(ClinicList.this, AddPrintingSettings.class);
                else
                    intent = new Intent(ClinicList.this, EditPrintingSettings.class);
                startActivity(intent);
            }
        });

    }
}
