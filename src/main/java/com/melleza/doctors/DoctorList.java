/*
 * Lists the stored doctors: onCreate wires the add button and the row taps once, and onResume
 * queries the doctors again and sets a new adapter each time the screen shows. The listView field
 * links the two, so rows appear only after the first resume. A tapped row passes its record's JSON
 * text to DisplayDoctorInfo under "doctorData".
 */
package com.melleza.doctors;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.melleza.R;

import app.data.AppointRecord;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.doctor.DoctorListAdapter;
import app.doctor.PersonRepository;

import java.util.ArrayList;

import org.json.JSONArray;

/** The doctors directory: a row opens the doctor, its menu calls, mails or navigates; the button adds one. */
public class DoctorList extends BaseActivity {
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.doctors);
        Button addButton = findViewById(R.id.add_button);
        addButton.setText(R.string.add_doctor);
        addButton.setOnClickListener(v -> startActivity(new Intent(this, AddDoctor.class)));
        listView = findViewById(R.id.list_view);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, DisplayDoctorInfo.class);
            // The cast holds because onResume fills the adapter with AppointRecord items only.
            intent.putExtra("doctorData", ((AppointRecord) parent.getItemAtPosition(position)).data.toString());
            startActivity(intent);
        });
    }

    /** Reloads, so a doctor added, edited or deleted meanwhile shows. */
    @Override
    protected void onResume() {
        super.onResume();
        JSONArray doctors = new PersonRepository().searchPersons("", new DatabaseHelper(this));
        ArrayList items = new ArrayList();
        // optJSONObject yields null for an entry that is not an object, and that null is wrapped
        // as is.
        for (int i = 0; i < doctors.length(); i++) items.add(new AppointRecord(doctors.optJSONObject(i)));
        listView.setAdapter(new DoctorListAdapter(items, this));
    }
}
