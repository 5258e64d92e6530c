package com.melleza.firestore;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;

import java.util.Map;

/**
 * Called after a Firestore document write succeeds. Fetches the written document
 * to update the local upload_time field, then triggers the next item upload.
 */
class UploadSuccessListener implements OnSuccessListener<Void> {
    final String itemId;
    final InsertData owner;
    final DocumentReference docRef;
    final Map map;

    UploadSuccessListener(InsertData owner, final DocumentReference docRef, final Map map, String itemId) {
        this.owner = owner;
        this.docRef = docRef;
        this.map = map;
        this.itemId = itemId;
    }

    @Override
    public void onSuccess(Void result) {
        // The document is read back after the write, because upload_time is only known from the
        // stored document.
        docRef
                .get()
                .addOnCompleteListener(
                        new TimestampCompleteListener(this));
    }
}
