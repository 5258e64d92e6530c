package com.melleza.firestore;

import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;

/**
 * Called after setting a document; reads the server-generated upload_time from Firestore
 * and stores it in the local record so the local row matches the cloud timestamp.
 */
class TimestampCompleteListener implements OnCompleteListener<DocumentSnapshot> {
    /**
     * Holds the upload state (owner activity, item map and old item id) that this callback writes
     * back.
     */
    final UploadSuccessListener listener;

    TimestampCompleteListener(UploadSuccessListener l) {
        listener = l;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            System.out.println("Server TimeStamp: Success ");

            DocumentSnapshot document = task.getResult();
            Log.d("MainActivity", "DocumentSnapshot data: " + document.getData());
            // Reads upload_time from the written document as epoch milliseconds; this becomes the
            // local record's timestamp.
            Long date = document.getDate("upload_time").getTime();
            listener.map.remove("actDate");
            listener.map.remove("deleted");
            listener.map.remove("place");
            listener.map.remove("doctor");
            listener.map.remove("actDate");

            // The local row is looked up by the old local id and updated with the map; the next
            // upload starts only if this update succeeds, otherwise the chain stops after showing
            // a toast.
            boolean b = listener.owner.fsHandler.updateItem(listener.map, listener.itemId, date);
            listener.owner.dismissProgress();
            if (!b)
                Toast.makeText(
                        listener.owner.getApplicationContext(), "Error Occured", Toast.LENGTH_LONG)
                        .show();

            else {
                listener.owner.uploadNext();
            }
        } else {
            // A failed read stops the chain as well: the progress closes and the error shows.
            Log.d("MainActivity", "get failed with ", task.getException());
            listener.owner.dismissProgress();
            Toast.makeText(listener.owner.getApplicationContext(),
                    task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
