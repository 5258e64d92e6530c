package com.melleza.clinicInfo;

import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.R;

/**
 * Adds the clinic on the form of EditClinic: the new places row of item_type '9.' is created first
 * (under the cloud document's id with the cloud plan), then saved with all fields as an edit.
 */
public class AddClinic extends EditClinic {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityName = "AddClinic";
        setTitle(R.string.add_clinic);
    }

    @Override
    public void saveChanges() {
        itemId = hasSecondPlan ? FirebaseFirestore.getInstance().collection("places").document().getId()
                : database.queryFirstString("select ifnull(max(cast(replace(item_id, '.', '') as int)), 100)+1 from places") + ".";
        database.getWritableDatabase().execSQL("insert into places (item_id, item_type) values (?, '9.')", new Object[]{itemId});
        // A new clinic is no rename of linked visits.
        oldName = nameEdit.getText().toString().trim();
        super.saveChanges();
    }
}
