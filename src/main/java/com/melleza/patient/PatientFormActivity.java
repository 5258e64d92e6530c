/*
 * Shared base for the patient entry screens. It wires the photo and SSN-card views to a popup
 * offering gallery or camera. It applies results from the contact picker (request 3), the place
 * picker (request 1) and the gallery (request 2) to the form, and it builds the birth-date dialog
 * in onCreate. Gallery images are copied to a local file, compressed in place and rejected above
 * maxImageSize. curImgIsPhoto, set by whichever view was tapped, decides whether the file becomes
 * the photo preview or ssnCardPath. Nothing here assigns the view fields, so they must be bound
 * before the setup methods run or results arrive.
 */
package com.melleza.patient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.library.CameraAPI;
import com.squareup.picasso.Picasso;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.ContentDataReader;
import app.data.FileUriHelper;
import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;
import app.data2.ViewIds;
import app.gallery.MediaThumbnails;
import compression.FileCompressor;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for patient form activities.
 * Handles image picking, contact and place picker results,
 * and form setup shared by the subclasses.
 */
public abstract class PatientFormActivity  extends BaseActivity {


    EditText nameInput;
    EditText birthDateInput;
    EditText addressInput;
    ImageView addressIcon;
    EditText notesInput;
    EditText emailInput;
    EditText numberInput;
    EditText phoneInput;
    EditText insuranceNoInput;
    ImageView photoView;
    ImageView ssnCardView;
    Spinner bloodTypeSpinner;
    Spinner rhSpinner;

    String todayDate;
    String birthDate;

    /**
     * Set by the two click listeners before the popup opens; it chooses the popup's anchor and
     * whether a gallery result goes to the preview or to ssnCardPath.
     */
    boolean curImgIsPhoto = false;
    /**
     * Path of the compressed SSN-card image from the gallery; it stays empty until one is picked
     * and is sent as-is in the camera payload.
     */
    String ssnCardPath = "";

    String patientId;
    public PopupWindow popupWindow;

    String bloodType;

    /**
     * Filled by the place-picker result as "latitude,longitude"; empty until a place is chosen.
     */
    public String addressLatLng = "";

    /**
     * Holds a single object that maps key "0" to an image path, plus mediaType "img". It is
     * replaced rather than appended to on each new photo, and it is null until the first image
     * arrives.
     */
    JSONArray imageUrlArray;
    DatePickerDialog birthDatePicker;
    String oldImageUrl;
    RadioGroup genderGroup;
    public String mediaType = "image";
    public String activityName;
    RadioGroup unusedRadioGroup;
    /**
     * 100 * 1024 * 301 = 30,822,400 bytes. Both the contact photo and the compressed gallery file
     * are checked against it, and anything strictly larger is deleted and reported.
     */
    private final long maxImageSize = 100 * 1024 * 301;


    /**
     * Tells the user the file is too large; the OK handler is empty, so pressing it only closes
     * the dialog.
     */
    private void showAlertDialog() {
        String contentType = this.getString(StringIds2.fileTooLarge);
        android.app.AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(contentType);
        alert.setNeutralButton(StringIds2.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }
    // Compresses the image and writes the result back over the original file.
    private File compressImage(File fileImg)
    {
        // If compressing or copying throws, the error is only printed and the file is left as it
        // was; callers get the same File object either way.
        try {
            FileCompressor fc = new FileCompressor(this);
            File compressedFile = fc.compress(fileImg);
            FileInputStream fis = new FileInputStream(compressedFile);

            AppUtils appUtils = new AppUtils();
            appUtils.writeStreamToFile(fis, fileImg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileImg;
    }
    /**
     * Replaces imageUrlArray with one entry for f and has MediaThumbnails draw it into photoView.
     * Because the array is new, ind is always "0", giving for example
     * {"0":"/path/x.jpg","mediaType":"img"}.
     */
    private void showImagePreview(File f)
    {
        imageUrlArray = new JSONArray();
        JSONObject stObj = new JSONObject();
        JSONObject stObjEc = new JSONObject();
        //add one and only element
        try {
            String ind = (imageUrlArray.length()) + "";
            stObj.put("" + ind, f.getPath());
            stObj.put("mediaType", "img");
            stObjEc.put("" + 0, f.getPath());
            stObjEc.put("mediaType", "img");
            imageUrlArray.put(stObj);
            JSONArray imageUrlArrayEc = new JSONArray();
            imageUrlArrayEc.put(stObjEc);
            MediaThumbnails mt=new MediaThumbnails();
            // Clears the old picture before the new thumbnail is loaded into the same view.
            photoView.setImageDrawable(null);
            mt.loadThumbnail(photoView,imageUrlArray.toString(),getBaseContext());
        } catch (JSONException e) {
            System.out.println("ERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERR");
            e.printStackTrace();
        }
    }

    /** Hides the number, address, phone and email fields for Swedish locale. */
    public void hideSwedishFields() {
        // Locale.toString() gives language_COUNTRY, e.g. "sv_SE". The prefix test matches Swedish
        // with any country, but not a bare "sv" that has no country part.
        String locale = Locale.getDefault().toString();
        if(locale.startsWith("sv_")){
            TextView inputSubjectLabel = findViewById(ViewIds.inputSubjectLabel);
            inputSubjectLabel.setVisibility(View.GONE);
            numberInput.setVisibility(View.GONE);
            findViewById(ViewIds.addressRow).setVisibility(View.GONE);
            findViewById(ViewIds.addressLabel).setVisibility(View.GONE);
            addressInput.setVisibility(View.GONE);
            addressIcon.setVisibility(View.GONE);
            findViewById(ViewIds.phoneLabel).setVisibility(View.GONE);
            phoneInput.setVisibility(View.GONE);
            findViewById(ViewIds.emailLabel).setVisibility(View.GONE);
            emailInput.setVisibility(View.GONE);
        }
    }

    /** The save buttons' checks: a name, and an Rh factor with a blood type. */
    boolean validateForm() {
        // Only an exactly empty name is rejected; a name made only of spaces passes.
        if (nameInput.getText().toString().equals("")) {
            Toast.makeText(this, getString(StringIds2.name_required), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Position 0 of each spinner counts as no selection. A blood type at position 2 with Rh
        // still at 0 fails, while an Rh with no blood type is allowed.
        if (bloodTypeSpinner.getSelectedItemPosition() > 0 && rhSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, getString(StringIds2.rh_required), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /** Sets up click listener for patient photo with image picker popup. */
    public void setPhotoClickListener() {
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Must be set before the popup opens, so that it anchors under the photo and a
                // gallery result becomes the preview.
                curImgIsPhoto = true;
                showImagePickerPopup();
            }
        });
    }

    /** Sets up click listener for SSN card with image picker popup. */
    public void setSsnCardClickListener() {
        ssnCardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // False routes the next gallery result into ssnCardPath instead of the photo
                // preview.
                curImgIsPhoto = false;
                showImagePickerPopup();
            }
        });
    }

    /** Opens the system gallery/photo picker. */
    void openGallery() {
        try {
            // Without storage permission, the permission request is issued with code 201 and no
            // picker is opened on this tap.
            if (!FileUriHelper.hasStoragePermission(this)) {
                FileUriHelper.requestStoragePermission(this, 201);
                return;
            }

            Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType(mediaType + "/*");

            if (mediaType.equals("image")) {
            } else if (mediaType.equals("video")) {
            }
            // Request code 2 sends the result to the gallery branch of onActivityResult.
            startActivityForResult(galleryIntent, 2);

        } catch (android.content.ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(getBaseContext(), getString(StringIds2.noGalleryApp), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /** Shows a popup with gallery and camera options for image selection. */
    public void showImagePickerPopup() {
        // Builds the popup under the tapped view and stores it in popupWindow, so that
        // onBackPressed can close it.
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.imagePickerPopup, null);
        PopupWindow popup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout galleryRow = (LinearLayout) layout.findViewById(ViewIds.galleryRow);
        LinearLayout cameraRow = (LinearLayout) layout.findViewById(ViewIds.cameraRow);
        LinearLayout videoRow =  (LinearLayout)layout.findViewById(ViewIds.videoRow);
        View divider2 = layout.findViewById(ViewIds.popupDivider);

        ImageView imgGallery  = (ImageView) layout.findViewById(ViewIds.galleryIcon);
        imgGallery.setImageDrawable(null);
        imgGallery.setBackgroundResource(DrawableIds.galleryIconBackground);

        TextView txtGallery = (TextView) layout.findViewById(ViewIds.galleryText);
        TextView txtCamera = (TextView) layout.findViewById(ViewIds.cameraText);
        ImageView imgCamera = (ImageView) layout.findViewById(ViewIds.cameraIcon);

        txtGallery.setText(getString(StringIds2.gallery));
        txtCamera.setText(getString(StringIds2.camera));

        AppUtils au = new AppUtils();
        int iconHeight = 0;
        iconHeight = imgCamera.getDrawable().getIntrinsicHeight();

        // Only the gallery and camera rows stay visible.
        videoRow.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);

        // PopupWindow needs a background drawable for outside-touch dismissal to work on older
        // platform versions.
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        // Closes the popup window when touch outside.
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(StyleIds2.popupAnimation);
        if (curImgIsPhoto) {
            popup.showAsDropDown(photoView, 0, 0);
        } else {
            popup.showAsDropDown(ssnCardView, 0, 0);
        }
        popupWindow = popup;
        galleryRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tints the row to show the tap, then starts the picker and closes the popup.
                galleryRow.setBackgroundColor(Color.LTGRAY);
                openGallery();
                popup.dismiss();
            }
        });

        cameraRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Runs the same checks as saving; on failure a toast appears and the popup stays
                // open.
                if (!validateForm()) {
                    return;
                }
                // Packs the current form state into the stData extra for CameraAPI. Spinners
                // contribute their selected positions, not their labels.
                JSONObject stData = new JSONObject();
                try {
                    stData.put("id", patientId);
                    stData.put("name", nameInput.getText());
                    stData.put("birthDate", birthDate);
                    stData.put("address", addressInput.getText());
                    stData.put("addressLatLng", addressLatLng);
                    stData.put("notes", notesInput.getText());
                    stData.put("email", emailInput.getText());
                    stData.put("number", numberInput.getText());
                    stData.put("phoneNo", phoneInput.getText());
                    stData.put("oldImgUrl", oldImageUrl);
                    stData.put("insNo", insuranceNoInput.getText().toString());
                    stData.put("ssnCardPath", ssnCardPath);
                    // Sent as the string "true" or "false" rather than as a JSON boolean.
                    stData.put("curImgIsPhoto", Boolean.toString(curImgIsPhoto));
                    stData.put("bloodType", bloodTypeSpinner.getSelectedItemPosition());
                    stData.put("rh", rhSpinner.getSelectedItemPosition());
                    stData.put("oldImgUrl", oldImageUrl);
                    // Persist gender radio button selection
                    int checkedGender = genderGroup.getCheckedRadioButtonId();
                    String genderValue = "";
                    // Any other checked id, including -1 when no button is checked, leaves gender
                    // as an empty string.
                    if (checkedGender == ViewIds.genderMale) genderValue = "male";
                    else if (checkedGender == ViewIds.genderFemale) genderValue = "female";
                    stData.put("gender", genderValue);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent cameraIntent = new Intent(getBaseContext(), CameraAPI.class);
                System.out.println("***********************************" + stData.toString());
                System.out.println(imageUrlArray);
                cameraIntent.putExtra("mediaType", "img");
                cameraIntent.putExtra("stData", stData.toString());
                // imageUrlArray is first assigned only in showImagePreview or in the contact
                // branch of onActivityResult. If neither has run yet, an empty array is sent.
                cameraIntent.putExtra("imgUrl", imageUrlArray != null ? imageUrlArray.toString() : new JSONArray().toString());
                cameraIntent.putExtra("activity", activityName);
                startActivity(cameraIntent);

            }
        });

    }

    /** Opens a date picker when birth date field is tapped. */
    public void setBirthDateTouchListener() {
        // Fires for every touch event of a gesture (down, moves, up), not once per tap. Returning
        // false lets the EditText still handle the touch itself.
        birthDateInput.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                birthDateInput.setFocusable(true);
                birthDateInput.requestFocus();
                birthDatePicker.show();
                return false;
            }
        });
    }

    /** Handles activity results from contact, place, and media pickers. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on request code: 3 is the contact, 1 the place and 2 the gallery. Results
        // other than RESULT_OK are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            ContentDataReader contentDataReader = new ContentDataReader(this, uri);
            String name = contentDataReader.getDisplayName();
            String phone = contentDataReader.getPhoneNumber();
            String email = contentDataReader.getEmail();
            String address = contentDataReader.getPostalAddress();
            nameInput.setText(name);
            addressInput.setText(address);
            emailInput.setText(email);
            phoneInput.setText(phone);
            File imgFile = contentDataReader.getPhotoFile();
            // A contact without a photo only fills the text fields.
            if (imgFile == null) return;
            if(imgFile.length() > maxImageSize)
            {
                showAlertDialog();
                // Delete the oversized file
                AppUtils.deleteFile(imgFile);
                return;
            } else {
                String path = imgFile.getPath();
                Uri imgUri = FileUriHelper.getUri(this, imgFile);
                // Shows the contact photo as a 50x50 centre crop, with the placeholder drawn while
                // it loads.
                Picasso.get()
                        .load(imgUri)
                        .placeholder(getResources().getDrawable(DrawableIds.photoPlaceholder))
                        .resize(50, 50)
                        .centerCrop()
                        .into(photoView);
                if (imgFile.length() == 0 || imgFile.length() == 0) return;
                // Replaces any earlier image list with the contact photo as entry "0".
                imageUrlArray = new JSONArray();
                JSONObject stObj = new JSONObject();
                try {
                    stObj.put("" + 0, path);
                    stObj.put("mediaType", "img");
                    imageUrlArray.put(stObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Retrieve the auto-complete results.
            Place place = PlacePicker.getPlace(data, this);
            String attribution = place.getName() + ", " + place.getAddress() + place.getLatLng();
            String message = String.format(getString(StringIds2.placeSelected) + ": %s", attribution);
            addressInput.setText(place.getName());
            // Stored as "lat,lng", e.g. "59.33,18.06"; only the place name goes into the address
            // field.
            addressLatLng = place.getLatLng().latitude + "," + place.getLatLng().longitude;
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            //selected from gallery
            AppUtils au = new AppUtils();
            Uri imageUri = data.getData();
            File imgFile;
            File compresedFile = null;
            System.out.println ("Uri Image: " + imageUri);
            // The MIME type reported by the resolver, e.g. "image/jpeg", is passed to
            // createOutputFile.
            String extension = getBaseContext().getContentResolver().getType(imageUri);
            try {
                // The picked content is copied to a local file and compressed in place before the
                // size check, so the limit applies to the compressed result.
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                imgFile = au.createOutputFile("", extension, getBaseContext());
                    au.writeStreamToFile(inputStream, imgFile);
                 compresedFile = compressImage(imgFile);

            } catch(FileNotFoundException e)
            {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getString(StringIds2.imageLoadFailed),Toast.LENGTH_SHORT).show();
                return;
            }

            if(compresedFile == null)
            {
                Toast.makeText(getBaseContext(), getString(StringIds2.imageLoadFailed), Toast.LENGTH_SHORT).show();
                return;
            }
            // A file of, say, 31,000,000 bytes against the 30,822,400 limit is deleted and the
            // user is alerted; the form is left unchanged.
            if(compresedFile.length() > maxImageSize)
            {
                showAlertDialog();
                // Delete the oversized file
                AppUtils.deleteFile(compresedFile);
                return;
            }
            // Routes the file according to which view opened the popup.
            if(curImgIsPhoto)
                showImagePreview(compresedFile);
            else
                ssnCardPath = compresedFile.getPath();
        }

    }

    /** Handles back button to dismiss popup window first. */
    public void onBackPressed() {
        System.out.println("Hello "+this);
        // A showing popup consumes the back press, so only the next press leaves the screen.
        if(popupWindow!=null  && popupWindow.isShowing())
        {
            System.out.println("popupWindow.isShowing() "+popupWindow.isShowing());
            popupWindow.dismiss();
        }
        else
            super.onBackPressed();
    }

    /** Initializes date picker with today's date. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        patientId = "";
        birthDate = "";
        // Set default date to today
        todayDate = AppUtils.getTodayDate();
        // The today string is split on "/" and read as day/month/year: parts[2] is the year,
        // parts[1] the month and parts[0] the day. DatePickerDialog wants a zero-based month,
        // hence the -1.
        String dateParts[] = todayDate.split("/");
        birthDatePicker = new DatePickerDialog(this, android.app.AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datep, int year, int month, int day) {
                // date selected
                birthDate = AppUtils.formatDate(day, month+1, year);
                AppUtils appUtils = new AppUtils();
                birthDateInput.setText(appUtils.formatDisplayDate(getBaseContext(), birthDate));
            }
        }, Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));

    }
}
