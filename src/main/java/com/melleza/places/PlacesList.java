/*
 * Lists the stored places: onCreate wires the add button and the row taps once, and onResume runs
 * the place search again and sets a new adapter each time the screen shows. listView links the two
 * callbacks. A tapped row hands DisplayPlaceInfo its record's JSON text as "placeData", the extra
 * that EditPlace's loadPlace also reads.
 */
package com.melleza.places;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.melleza.R;

import app.data.AppointRecord;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.places.PlaceDao;
import app.places.PlaceListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

/** The places directory: a row opens the place, its menu calls, mails or navigates; the button adds one. */
public class PlacesList extends BaseActivity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.places);
        Button addButton = findViewById(R.id.add_button);
        addButton.setText(R.string.add_place);
        addButton.setOnClickListener(v -> startActivity(new Intent(this, AddPlace.class)));
        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, DisplayPlaceInfo.class);
            // onResume fills the adapter with AppointRecord items only, so the cast holds.
            intent.putExtra("placeData", ((AppointRecord) parent.getItemAtPosition(position)).data.toString());
            startActivity(intent);
        });
    }

    /** Reloads, so a place added, edited or deleted meanwhile shows. */
    @Override
    protected void onResume() {
        super.onResume();
        JSONArray places = new PlaceDao().searchPlaces("", new DatabaseHelper(this));
        ArrayList items = new ArrayList();
        // An entry that is not an object becomes null through optJSONObject and is wrapped as is.
        for (int i = 0; i < places.length(); i++) items.add(new AppointRecord(places.optJSONObject(i)));
        listView.setAdapter(new PlaceListAdapter(items, this));
    }
}
