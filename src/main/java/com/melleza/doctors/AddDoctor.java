package com.melleza.doctors;

import android.os.Bundle;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.R;
import com.melleza.firestore.FirestoreSyncer;

import app.doctor.PersonRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds a doctor on the form of EditDoctor: the new row is created first (under the cloud document's
 * id with the cloud plan), then saved with all fields as an edit.
 */
public class AddDoctor extends EditDoctor {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = "AddDoctor";
        setTitle(R.string.add_doctor);
    }

    @Override
    public void saveDoctor() {
        String name = nameField.getText().toString().trim();
        if (!hasSecondPlan) {
            doctorId = new PersonRepository().insertPerson(name, contactsHelper);
        } else {
            DocumentReference document = FirebaseFirestore.getInstance().collection("persons").document();
            doctorId = document.getId();
            contactsHelper.getWritableDatabase().execSQL("insert into persons (item_id, item_type, f2) values (?, '6.', ?)",
                    new Object[]{doctorId, name});
            Map<String, Object> data = new HashMap<>();
            data.put("item_type", "6.");
            new FirestoreSyncer(contactsHelper).createDocument(document, data);
        }
        // A new doctor is no rename of linked visits.
        oldName = name;
        super.saveDoctor();
    }
}
