/*
 * Abstract base for the clinic form screens. It holds the form's widgets, which a subclass must
 * assign, and lets the user choose a clinic image from the gallery or the camera through a popup
 * anchored on the image view. onActivityResult handles three request codes: 1 for the place
 * picker, 2 for a gallery pick, and 3 for a contact-style URI read through ContentDataReader. A
 * selected image is kept in mediaArray as a one-entry JSON array such as
 * [{"0":"/path/img.jpg","mediaType":"img"}]. The camera path does not return a result. Instead it
 * starts CameraAPI with the whole form serialized as "stData" JSON, so the form can be rebuilt
 * when it is relaunched.
 */
package com.melleza.clinicInfo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.exam.SuggestionAdapter;

import com.melleza.library.CameraAPI;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.squareup.picasso.Picasso;

import compression.FileCompressor;

import app.places.PlaceDao;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.ContentDataReader;
import app.data.DatabaseHelper;
import app.data.FileUriHelper;

import app.gallery.MediaThumbnails;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClinicFormActivity extends BaseActivity {
    /**
     * Stored each time showImageOptions shows a popup, so that onBackPressed can close it before
     * leaving the screen.
     */
    public PopupWindow imagePopup;

    ImageView imageView;
    EditText nameEdit;
    AutoCompleteTextView specialEdit;
    EditText phoneEdit, mobileEdit, emailEdit, addressEdit;
    /**
     * Holds "lat,lng" text from the place picker. It is empty when no coordinates are known, and
     * EditClinic clears it when the user edits the address.
     */
    public String addressLatLng = "";
    /**
     * Sent to CameraAPI as the "activity" extra. A subclass sets it; EditClinic uses "EditPlace".
     */
    public String activityName;
    public String mediaType = "image";
    /**
     * Null until a subclass or an image selection assigns it. The camera handler therefore
     * substitutes an empty array when it is null.
     */
    JSONArray mediaArray;
    String itemId;

    /**
     * These values are copied into the camera's "stData" snapshot, so they survive the trip
     * through CameraAPI and back.
     */
    String oldImgUrl, oldName;

    /** Without the camera permission this asks for it (request code 201) and returns false. */
    boolean checkCameraPermission() {
        if (FileUriHelper.hasCameraPermission(this)) return true;
        FileUriHelper.requestCameraPermission(this, 201);
        return false;
    }

    /**
     * imageView must already be bound, or this throws a NullPointerException.
     */
    public void setImageClickListener() {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOptions();
            }
        });
    }

    /**
     * Byte limit compared with File.length() for both contact photos and gallery picks. A file
     * over it is deleted after the dialog is shown.
     */
    private final long maxFileSize = 30822400;

    /**
     * Informational only: the OK button's listener does nothing beyond dismissing the dialog.
     */
    private void showFileTooLargeDialog() {
        String msg = getString(StringIds2.file_too_large);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(msg);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        };

        alertDialog.setNeutralButton(StringIds2.ok, listener);

        AlertDialog alertDialog2 = alertDialog.create();
        alertDialog2.show();
    }

    /**
     * When storage permission is missing it only requests it, with code 201, the same code as the
     * camera request, and returns. The user must tap again after granting it.
     */
    void openGallery() {
        try {
            if (!FileUriHelper.hasStoragePermission(this)) {
                FileUriHelper.requestStoragePermission(this, 201);
                return;
            }

            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType(mediaType + "/*");
            mediaType.equals("image");
            mediaType.equals("video");

            // Request code 2 routes the picked item to the gallery branch of onActivityResult.
            startActivityForResult(i, 2);

        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is thrown when no installed app handles ACTION_PICK.
            Toast.makeText(getBaseContext(), getString(StringIds2.no_gallery_app), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Always returns the original file f, not the compressor's output. startFileWriteTask is given the
     * compressed stream and f as its target. On IOException f is returned unchanged.
     */
    private File compressImage(File f) {
        try {
            FileCompressor mCompressor;
            mCompressor = new FileCompressor(this);
            File rsltF = mCompressor.compress(f);

            InputStream inputStream = new FileInputStream(rsltF);
            AppUtils appUtils = new AppUtils();
            appUtils.startFileWriteTask(this, inputStream, f);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;
    }

    /**
     * Replaces any previous selection. The key is mediaArray.length() of a freshly created empty
     * array, so it is always "0", which matches the key loadIntentData and the request-3 branch
     * use. glObj mirrors the same entry but is only printed.
     */
    private void setSelectedImage(File file) {

        mediaArray = new JSONArray();
        JSONObject object = new JSONObject();
        JSONObject glObj = new JSONObject();
        try {
            object.put(mediaArray.length() + "", file.getPath());
            object.put("mediaType", "img");

            glObj.put("0", file.getPath());
            glObj.put("mediaType", "img");
            mediaArray.put(object);
            JSONArray glObjs = new JSONArray();
            glObjs.put(glObj);

            System.out.println("newUri Object: " + object);
            System.out.println("glObjs: " + glObjs);

            MediaThumbnails mediaThumbnails = new MediaThumbnails();
            System.out.println("=======================>this is: " + this);
            // Clearing first means the previous image is not shown while the new thumbnail loads.
            imageView.setImageDrawable(null);

            mediaThumbnails.loadThumbnail(imageView, mediaArray.toString(), getBaseContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    SuggestionAdapter suggestionAdapter;

    /**
     * Fills the specialty dropdown from the specialties PlaceDao reads from the database. A
     * threshold of 1 shows suggestions after the first typed character, and specialEdit must be
     * bound before the call.
     */
    protected void loadSuggestions() throws JSONException {
        DatabaseHelper database = new DatabaseHelper(this.getBaseContext());

        PlaceDao placeDao = new PlaceDao();
        ArrayList entities = placeDao.getSpecialties(database);

        suggestionAdapter = new SuggestionAdapter(
                this.getBaseContext(), android.R.layout.simple_dropdown_item_1line,
                android.R.id.text1,
                entities
        );

        specialEdit.setAdapter(suggestionAdapter);
        specialEdit.setThreshold(1);

    }

    public ClinicFormActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start with empty strings so that later equals and trim calls on these fields never meet
        // null when no intent data arrives. A subclass overwrites them from its extras.
        itemId = "";
        oldName = "";
        oldImgUrl = "";
    }

    /**
     * Inflates a new popup on every tap and hides the remove and internet options, leaving gallery
     * and camera. The gallery choice opens the picker and dismisses the popup. The camera choice
     * checks permission, then launches CameraAPI with a snapshot of the form.
     */
    public void showImageOptions() {
        LayoutInflater popupInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        int popupLayout = LayoutIds.image_options_popup;
        View popupView = popupInflater.inflate(popupLayout, null);
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout gallery = (LinearLayout)
                popupView.findViewById(ViewIds.gallery_option);

        LinearLayout camera = (LinearLayout)
                popupView.findViewById(ViewIds.camera_option);

        LinearLayout remove = (LinearLayout)
                popupView.findViewById(ViewIds.remove_option);

        View internet = popupView.findViewById(ViewIds.internet_option);

        ImageView popupIcon = (ImageView)
                popupView.findViewById(ViewIds.popup_icon);
        popupIcon.setImageDrawable(null);
        popupIcon.setBackgroundResource(DrawableIds.popup_icon);

        TextView text1 = (TextView)
                popupView.findViewById(ViewIds.gallery_label);

        TextView text2 = (TextView)
                popupView.findViewById(ViewIds.camera_label);

        ImageView popupImage = (ImageView)
                popupView.findViewById(ViewIds.popup_image);

        text1.setText(getString(StringIds2.gallery));

        text2.setText(getString(StringIds2.camera));

        AppUtils appUtils = new AppUtils();

        popupImage.getDrawable().getIntrinsicHeight();


        remove.setVisibility(View.GONE);
        internet.setVisibility(View.GONE);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        // Lets a touch outside the popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        int animationStyle = StyleIds2.popup_animation;
        popupWindow.setAnimationStyle(animationStyle);
        popupWindow.showAsDropDown(imageView, 0, 0);
        imagePopup = popupWindow;

        gallery.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gallery.setBackgroundColor(Color.LTGRAY);
                openGallery();
                popupWindow.dismiss();
            }
        });

        camera.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When permission is missing, the request has already been made, so this tap ends
                // here. The user taps again once access is granted.
                if (!checkCameraPermission()) {
                    return;
                }

                // Uses exactly the keys EditClinic.loadIntentData reads back from "stData", so the
                // form refills after the camera. A JSONException stops later puts but the intent
                // is still sent.
                JSONObject entObj = new JSONObject();
                try {
                    entObj.put("id", itemId);
                    entObj.put("name", nameEdit.getText());
                    entObj.put("special", specialEdit.getText());
                    entObj.put("address", addressEdit.getText());
                    entObj.put("addressLatLng", addressLatLng);
                    entObj.put("email", emailEdit.getText());
                    entObj.put("phoneNo", phoneEdit.getText());
                    entObj.put("mobileNo", mobileEdit.getText());
                    entObj.put("oldImgUrl", oldImgUrl);
                    entObj.put("oldName", oldName);


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(getBaseContext(), CameraAPI.class);
                System.out.println("***********************************" + entObj.toString());
                System.out.println(mediaArray);
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", entObj.toString());
                // Sends "[]" when nothing is selected, so the receiver always gets parseable JSON
                // array text.
                intent.putExtra("imgUrl", mediaArray != null ? mediaArray.toString() : new JSONArray().toString());
                intent.putExtra("activity", activityName);
                // Started without a result code. The data comes back as extras on a fresh launch
                // of the form instead of through onActivityResult.
                startActivity(intent);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fills the text fields from the data ContentDataReader gives for the returned URI, then
        // handles its photo file, if any, against the size limit.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            ContentDataReader contentDataReader = new ContentDataReader(this, uri);
            String name = contentDataReader.getDisplayName();

            String phno = contentDataReader.getPhoneNumber();

            String email = contentDataReader.getEmail();

            String address = contentDataReader.getPostalAddress();

            nameEdit.setText(name);
            addressEdit.setText(address);
            emailEdit.setText(email);
            phoneEdit.setText(phno);

            File f = contentDataReader.getPhotoFile();
            if (f != null) {
                if (f.length() > maxFileSize) {
                    showFileTooLargeDialog();
                    AppUtils.deleteFile(f);

                } else {


                    String path = f.getPath();

                    Uri uri2 = FileUriHelper.getUri(this, f);
                    // The preview is a 48x48 center crop, with the placeholder shown while it
                    // loads.
                    Picasso.get().
                            load(uri2).
                            placeholder(this.getResources().getDrawable(DrawableIds.image_placeholder)).
                            resize(48, 48).
                            centerCrop().into(imageView);

                    if (f.length() != 0 && f.length() != 0) {
                        // mediaArray is replaced only for a non-empty file. A zero-length photo
                        // still gets a preview attempt but leaves the earlier selection in place.
                        mediaArray = new JSONArray();
                        JSONObject object = new JSONObject();
                        try {
                            object.put("0", path);
                            object.put("mediaType", "img");

                            mediaArray.put(object);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {

            // Only the place name goes into the address field. Name, address and coordinates
            // appear together in the toast.
            Place place = PlacePicker.getPlace(data, this);
            String s = String.format(getString(StringIds2.selected_place) + ": %s", place.getName() + ", " + place.getAddress() + place.getLatLng());
            addressEdit.setText(place.getName());

            // Stored comma-joined without spaces, e.g. latitude 12.5 and longitude 77.25 give
            // "12.5,77.25".
            addressLatLng = place.getLatLng().latitude + "," + place.getLatLng().longitude;

            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // a file picked from the gallery
            AppUtils appUtils = new AppUtils();

            // A gallery pick is copied into a new local file typed by the resolver's MIME type,
            // compressed in place, checked against the size limit, and then becomes the selection.
            Uri contentUri = data.getData();
            String mediaTyps = getContentResolver().getType(contentUri);


            File tmp;
            try {
                InputStream inputStream = getContentResolver().openInputStream(contentUri);

                tmp = appUtils.createOutputFile("", mediaTyps, getBaseContext());

                appUtils.writeStreamToFile(inputStream, tmp);


                // compressImage hands back the same File object, so tmp still names the copied
                // file.
                tmp = compressImage(tmp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getString(StringIds2.file_error), Toast.LENGTH_SHORT).show();
                return;
            }

            if (tmp == null) {
                Toast.makeText(getBaseContext(), getString(StringIds2.file_error), Toast.LENGTH_SHORT).show();
                return;
            }

            // The limit is checked after compression. A file that is still too large is deleted
            // and the current selection is kept.
            if (tmp.length() > maxFileSize) {
                showFileTooLargeDialog();
                AppUtils.deleteFile(tmp);

            } else {

                setSelectedImage(tmp);
            }


        }

    }

    @Override
    public void onBackPressed() {
        System.out.println("Hello " + this);
        // The first back press closes an open image popup, and the next one leaves the activity.
        if (imagePopup != null && imagePopup.isShowing()) {
            System.out.println("popupWindow.isShowing() " + imagePopup.isShowing());
            imagePopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

}
