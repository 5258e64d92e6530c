/*
 * Holds the form's views and state, which a subclass assigns before calling setupBaseState and
 * loadInitialData. Results come back by request code. Code 1, from the place picker, sets the
 * address and latLng. Code 2, from the gallery, copies the picked image into a new local file that
 * becomes the only entry of imageList. The camera is started without a result, and the form and
 * imageList travel as extras for the subclass to read back. popupWindow remembers the photo menu
 * so that back can close it first.
 */
package com.melleza.places;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.melleza.R;
import com.melleza.library.CameraAPI;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;
import app.exam.SuggestionAdapter;
import app.gallery.MediaThumbnails;
import app.places.PlaceDao;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared form of AddPlace and EditPlace (the twin of doctors.BaseDoctorActivity): a photo from the
 * gallery or the camera, the place picker's result, and specialty suggestions. Subclasses set
 * activityTag, the screen the camera returns to.
 */
public abstract class PlaceActivityBase extends BaseActivity {
    ImageView imageView;
    EditText nameView, addressView, phoneView, mobileView, emailView;
    AutoCompleteTextView specialtyView;
    /**
     * Entries are index-keyed objects, such as {"0": path, "mediaType": "img"}.
     */
    JSONArray imageList;
    /**
     * Latitude and longitude joined by a comma after a pick; cleared when the address is typed.
     */
    String latLng = "";
    String activityTag;
    /**
     * placeId stays empty for a new place; oldName and oldImgUrl keep the values the screen was
     * opened with.
     */
    String placeId = "", oldName = "", oldImgUrl = "";
    public PopupWindow popupWindow;

    /** Opens the place picker; its result (request code 1) fills the address and latLng. */
    void pickAddress(){
        AppUtils u=new AppUtils();
        // Without a connection the user is only warned, and the picker still opens.
        if(!u.isNetworkConnected(getBaseContext())){
            Toast.makeText(this,getString(R.string.no_connection),
                    Toast.LENGTH_LONG).show();
        }
        try {
            Intent intent= new PlacePicker.IntentBuilder().build(this);
            startActivityForResult(intent, 1);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Toast.makeText(this,getString(R.string.services_unavailable),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Tapping the photo offers the gallery or the camera; typing an address drops the picked location. */
    void setupBaseState() {
        imageView.setOnClickListener(v -> showImageOptions());
        addressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only typing while the field has focus clears latLng. onActivityResult sets
                // latLng after its own setText, so a pick survives even if the field is focused.
                if (getCurrentFocus() == addressView) {
                    //clear
                    latLng="";
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /** Suggests the specialties of the stored places from the first typed character. */
    void loadInitialData() throws JSONException {
        // The specialties are queried once here, so a place saved later adds none until the screen
        // is built again.
        specialtyView.setAdapter(new SuggestionAdapter(getBaseContext(), android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1, new PlaceDao().getSpecialties(new DatabaseHelper(getBaseContext()))));
        specialtyView.setThreshold(1);
    }

    private void showImageOptions() {
        View popupView = getLayoutInflater().inflate(R.layout.file_options, null);
        PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This form offers no removal, so that option and its separator are hidden.
        popupView.findViewById(R.id.remove_option).setVisibility(View.GONE);
        popupView.findViewById(R.id.option_separator).setVisibility(View.GONE);
        ((TextView) popupView.findViewById(R.id.add_image_text)).setText(R.string.add_image);
        ((TextView) popupView.findViewById(R.id.capture_image_text)).setText(R.string.capture_image);
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        // With a background set, touches outside the popup dismiss it.
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(imageView, 0, 0);
        popupWindow = popup;
        popupView.findViewById(R.id.gallery_option).setOnClickListener(v -> {
            popup.dismiss();
            // Without storage permission, code 201 is requested and the menu is already closed, so
            // the user must tap again after granting.
            if (!FileUriHelper.hasStoragePermission(this)) {
                FileUriHelper.requestStoragePermission(this, 201);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Answered in onActivityResult as request 2.
            startActivityForResult(intent, 2);
        });
        popupView.findViewById(R.id.camera_option).setOnClickListener(v -> {
            // The form goes along as "stData" under the keys AddPlace and EditPlace read back.
            JSONObject stData = new JSONObject();
            try {
                stData.put("id", placeId).put("name", nameView.getText()).put("special", specialtyView.getText())
                        .put("address", addressView.getText()).put("addressLatLng", latLng).put("email", emailView.getText())
                        .put("phoneNo", phoneView.getText()).put("mobileNo", mobileView.getText())
                        .put("oldImgUrl", oldImgUrl).put("oldName", oldName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(getBaseContext(), CameraAPI.class);
            intent.putExtra("mediaType", "img");
            intent.putExtra("stData", stData.toString());
            // The current list goes along so that, back from the camera, EditPlace can drop its
            // old first entry.
            intent.putExtra("imgUrl", imageList.toString());
            // The tag decides which screen the camera returns to.
            intent.putExtra("activity", activityTag);
            startActivity(intent);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the address, latLng and imageList as they were.
        if (resultCode != RESULT_OK) return;
        if (requestCode == 1) {
            Place place = PlacePicker.getPlace(data, this);
            addressView.setText(place.getName());
            // Example: latitude 12.5 and longitude -3.25 give "12.5,-3.25".
            latLng = place.getLatLng().latitude + "," + place.getLatLng().longitude;
        } else if (requestCode == 2) {
            AppUtils appUtils = new AppUtils();
            try {
                // The pick is copied to a local file first, so the size check and the stored path
                // refer to that copy.
                File file = appUtils.createOutputFile("", getContentResolver().getType(data.getData()), getBaseContext());
                appUtils.writeStreamToFile(getContentResolver().openInputStream(data.getData()), file);
                // Files above 30822400 bytes are refused, as on the other forms.
                if (file.length() > 30822400) {
                    // Deleting the copy and returning leaves imageList unchanged.
                    AppUtils.deleteFile(file);
                    Toast.makeText(this, getString(R.string.file_too_large), Toast.LENGTH_LONG).show();
                    return;
                }
                // A gallery pick replaces the whole list. In EditPlace the new list then differs
                // from oldImgUrl, which queues the upload after the cloud save.
                imageList = new JSONArray().put(new JSONObject().put("0", file.getPath()).put("mediaType", "img"));
                new MediaThumbnails().loadThumbnail(imageView, imageList.toString(), getBaseContext());
            } catch (IOException | JSONException e) {
                Toast.makeText(this, getString(R.string.image_load_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open photo menu first and leaves the screen only when none is showing.
        if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
        else super.onBackPressed();
    }
}
