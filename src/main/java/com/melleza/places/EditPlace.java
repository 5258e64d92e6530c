/*
 * onCreate fills the shared form from the intent; save validates the form, writes the local row
 * and, with the second plan, the cloud document. The cloud save answers in onFileDone, which
 * queues the photo transfers and opens DisplayPlaceInfo. The rename lookups answer in
 * onListLoaded, with position 0 for visits and 1 for appointments. placeName is set by save and
 * read by onListLoaded, so that callback depends on save having run first. oldName and oldImgUrl,
 * read from the extras, are the baselines for spotting a rename and a new photo.
 */
package com.melleza.places;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;
import com.melleza.R;
import com.melleza.firestore.FileDeleteManager;
import com.melleza.firestore.FileResultListener;
import com.melleza.firestore.FileUploadManager;
import com.melleza.firestore.FirestoreSyncer;
import com.melleza.firestore.ListCallback;
import com.melleza.firestore.PendingFileRepository;
import com.squareup.picasso.Picasso;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.gallery.MediaThumbnails;
import app.places.PlaceDao;
import backup.BackupStore;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen of a place, on the form of AddPlace. Opened with "placeData" from DisplayPlaceInfo, or
 * with "stData" and "imgUrl" when the camera returns. Saves the local row, and with the cloud plan
 * the document too; a rename also rewrites the place name on the linked cloud visits (f18) and
 * appointments (f12).
 */
public class EditPlace extends PlaceActivityBase implements FileResultListener, ListCallback {
    DatabaseHelper database;
    /**
     * Trimmed name from the latest save, written into each linked cloud document.
     */
    String placeName;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_add_place);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.edit_place);
        activityTag = "EditPlace";
        database = new DatabaseHelper(this);
        // Starts as an empty array, so imageList.toString() is "[]" when the place has no photo.
        imageList = new JSONArray();
        imageView = findViewById(R.id.place_image);
        nameView = findViewById(R.id.name);
        specialtyView = findViewById(R.id.special);
        addressView = findViewById(R.id.address);
        phoneView = findViewById(R.id.phone_no);
        mobileView = findViewById(R.id.mobile_no);
        emailView = findViewById(R.id.email);
        // loadPlace must run before setupBaseState, so that its setText on the address field
        // happens before the watcher that clears latLng is attached.
        loadPlace();
        findViewById(R.id.add_photo).setOnClickListener(v -> pickAddress());
        findViewById(R.id.save).setOnClickListener(v -> save());
        setupBaseState();
        try {
            loadInitialData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadPlace() {
        Bundle extras = getIntent().getExtras();
        // Without extras the form stays empty and placeId keeps its default.
        if (extras == null) return;
        // "placeData" means the screen was opened from the display screen; otherwise the camera
        // sent the form back as "stData".
        boolean fromPlaceData = extras.getString("placeData") != null;
        try {
            JSONObject place = new JSONObject(fromPlaceData ? extras.getString("placeData") : extras.getString("stData"));
            placeId = place.getString("id");
            nameView.setText(place.getString("name"));
            specialtyView.setText(place.getString("special"));
            addressView.setText(place.getString("address"));
            // getString throws on a missing key, and the catch then leaves every later field
            // unset, so each key read here must exist.
            latLng = place.getString("addressLatLng");
            phoneView.setText(place.getString("phoneNo"));
            mobileView.setText(place.getString("mobileNo"));
            emailView.setText(place.getString("email"));
            oldImgUrl = place.getString("oldImgUrl");
            oldName = place.getString("oldName");
            // From the display screen the images sit inside the record; back from the camera they
            // come as a separate extra.
            String images = fromPlaceData ? place.getString("imgUrl") : extras.getString("imgUrl");
            if (images == null || images.equals("")) return;
            imageList = new JSONArray(images);
            // Back from the camera the new picture follows the old one, which is dropped.
            if (imageList.length() > 1) imageList = new MediaThumbnails().removeEntry(imageList, 0);
            if (imageList.length() == 0) return;
            // Only the first entry is shown, its path under key "0", as an 80x80 centre-cropped
            // thumbnail.
            Uri uri = FileUriHelper.getUri(this, new File(imageList.getJSONObject(0).getString("0")));
            Picasso.get().load(uri).placeholder(getResources().getDrawable(R.drawable.placeholder)).resize(80, 80).centerCrop().into(imageView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        // With the first plan but not the second, nothing is saved and the dialog is shown
        // instead.
        if (hasFirstPlan && !hasSecondPlan) {
            showSubscribeDialog(getString(R.string.sign_in_required), this);
            return;
        }
        placeName = nameView.getText().toString().trim();
        if (placeName.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.name_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new PlaceDao().isNameUnique(placeName, database, placeId)) {
            Toast.makeText(getApplicationContext(), getString(R.string.name_exists), Toast.LENGTH_SHORT).show();
            return;
        }
        // The same stamp, "~and@" plus the current date string, goes to both the local row and the
        // cloud document.
        String stamp = "~and@" + new AppUtils().getCurrentDateString();
        String special = specialtyView.getText().toString().trim();
        String mobileNo = mobileView.getText().toString();
        String address = addressView.getText().toString();
        String email = emailView.getText().toString();
        String phoneNo = phoneView.getText().toString();
        // Placeholders bind in order: f1 stamp, f2 name, f3 specialty, f4 mobile, f5 address, f6
        // image list, f11 email, f12 latLng, f13 phone. These match the cloud keys below.
        database.getWritableDatabase().execSQL("update places set f1=?, f2=?, f3=?, f4=?, f5=?, f6=?, f11=?, f12=?, f13=? where item_id=?",
                new Object[]{stamp, placeName, special, mobileNo, address, imageList.toString(), email, latLng, phoneNo, placeId});
        // Without the second plan the save is local only and the display screen opens at once.
        if (!hasSecondPlan) {
            showPlace();
            return;
        }
        Map<String, Object> doc = new HashMap<>();
        doc.put("id", placeId);
        doc.put("item_type", "8.");
        doc.put("f1", stamp);
        doc.put("f2", placeName);
        doc.put("f3", special);
        doc.put("f4", mobileNo);
        doc.put("f5", address);
        doc.put("f6", imageList.toString());
        doc.put("f11", email);
        doc.put("f12", latLng);
        doc.put("f13", phoneNo);
        // Completion arrives in onFileDone with position 0.
        new FirestoreSyncer(database).saveDocument(doc, "places", this, 0);
        // A rename fetches this unit's linked visits and appointments; onListLoaded receives them
        // with 0 and 1.
        if (!oldName.trim().equals(placeName)) {
            String unitId = new BackupStore(database).getUnitId();
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            new FirestoreSyncer(database).fetchDocuments(firestore.collection("visits").whereEqualTo("unit_id", unitId).whereEqualTo("f18", placeId), this, 0);
            new FirestoreSyncer(database).fetchDocuments(firestore.collection("appoint").whereEqualTo("unit_id", unitId).whereEqualTo("f12", placeId), this, 1);
        }
    }

    /** Shows the row as stored. */
    private void showPlace() {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, DisplayPlaceInfo.class);
        intent.putExtra("placeData", new PlaceDao().getPlaceDetails(placeId, database).optJSONObject(0).toString());
        startActivity(intent);
        finish();
    }

    /** After the cloud save: a changed photo is queued for upload and the old one for deletion. */
    @Override
    public void onFileDone(String itemId, int pos) {
        // Example: an oldImgUrl of "[]" and one new picture differ, so the upload is queued; the
        // old array is empty, so no deletion is queued.
        if (imageList.length() > 0 && !oldImgUrl.equals(imageList.toString())) {
            PendingFileRepository repository = new PendingFileRepository(database);
            try {
                repository.insertFileRecords(imageList, false);
                FileUploadManager.enqueueUpload(this, new Intent(this, FileUploadManager.class));
                // Parsing comes after the upload is queued, so an oldImgUrl that is not a JSON
                // array skips only the deletion.
                JSONArray oldImages = new JSONArray(oldImgUrl);
                if (oldImages.length() > 0) {
                    repository.insertDeletionRecords(oldImages);
                    FileDeleteManager.enqueueDeletion(this, new Intent(this, FileDeleteManager.class));
                }
            } catch (JSONException e) {
                // no earlier photo
            }
        }
        showPlace();
    }

    /** The linked visits (0) and appointments (1) get the new place name. */
    @Override
    public void onListLoaded(List entries, int table) {
        FirestoreSyncer syncer = new FirestoreSyncer(database);
        for (Object entry : entries) {
            Map doc = (Map) entry;
            // The fetched maps carry item_id; the syncer is given it under "id" too, as the save
            // above does.
            doc.put("id", doc.get("item_id"));
            doc.put("place", placeName);
            // No listener is passed, so these saves report nowhere.
            syncer.saveDocument(doc, table == 0 ? "visits" : "appoint", null, 0);
        }
    }
}
