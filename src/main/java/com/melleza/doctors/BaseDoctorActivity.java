/*
 * Shared base for doctor form screens: it keeps the form fields plus a JSON media array describing
 * the doctor's picture, and onActivityResult turns contact, place and gallery results into form
 * values. Tapping the preview opens a popup. Its gallery option starts the picker with request
 * code 2. Its camera option serializes the whole form as JSON and passes it, with the media array
 * and activityName, to CameraAPI. Subclasses must assign the view fields and mediaArray before
 * setupImageClick or setupSpecialtyAdapter run, because those methods and the camera option
 * dereference them. Back first dismisses a showing popup instead of leaving the screen.
 */
package com.melleza.doctors;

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
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melleza.R;
import com.melleza.library.CameraAPI;
import com.squareup.picasso.Picasso;

import app.data.AppUtils;
import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.ContentDataReader;
import app.data.FileUriHelper;
import app.exam.SuggestionAdapter;
import compression.FileCompressor;
import app.gallery.MediaThumbnails;
import app.doctor.PersonRepository;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDoctorActivity extends BaseActivity {

    ImageView imagePreview;

    EditText nameField;
    AutoCompleteTextView specialtyField;
    SuggestionAdapter specialtyAdapter;
    EditText addressField;
    EditText phoneField;
    EditText mobileField;
    EditText emailField;
    /**
     * These three are reset to empty strings in onCreate and travel in the camera JSON so the
     * receiving screen can restore them.
     */
    String doctorId;
    String oldName;
    String oldImgUrl;
    /**
     * Holds "latitude,longitude" from the place picker result; otherwise it stays empty.
     */
    public String addressLatLng = "";
    /**
     * Each element is an object mapping "0" to a file path and "mediaType" to "img". Both pick
     * paths in onActivityResult replace it with a new one-element array.
     */
    JSONArray mediaArray;
    /**
     * The last popup shown, kept so onBackPressed can dismiss it.
     */
    public PopupWindow popupWindow;
    /**
     * Sent unchanged as the "activity" extra to CameraAPI.
     */
    public String activityName;
    public String mediaType = "image";
    /**
     * Byte limit: contact photos and gallery files longer than this are rejected with a dialog and
     * deleted.
     */
    private final long maxFileSize = 30822400;

    /**
     * The OK listener does nothing, so the button only closes the dialog.
     */
    private void showFileTooLargeDialog() {
        String message = getString(R.string.file_too_large);
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseDoctorActivity.this);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Compresses the picked file and passes the result to startFileWriteTask with the original file as
     * target. The same File object is returned whether or not compression succeeds, so callers
     * always get the original path back; an IOException is only printed.
     */
    private File compressImage(File pickedImageFile) {
    	try {
			File compressedImageFile = new FileCompressor(BaseDoctorActivity.this).compress(pickedImageFile);
			InputStream newIs = new FileInputStream(compressedImageFile);
			AppUtils au = new AppUtils();
			au.startFileWriteTask(BaseDoctorActivity.this, newIs, pickedImageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return pickedImageFile;
    }
    
    /**
     * Replaces the media array with a single entry for the file, e.g. "/x/a.jpg" gives
     * [{"0":"/x/a.jpg","mediaType":"img"}], then lets MediaThumbnails draw the preview from that
     * JSON text.
     */
    private void setPickedImage(File file) {
    	mediaArray = new JSONArray();
		JSONObject newUri = new JSONObject();
		JSONObject glObjs = new JSONObject();
		try {
			// The key is mediaArray.length() as a string, which is always "0" here because the
			// array was just created.
			newUri.put(mediaArray.length() +"", file.getPath());
			newUri.put("mediaType", "img");
			glObjs.put("0", file.getPath());
			glObjs.put("mediaType", "img");
			mediaArray.put(newUri);

			JSONArray newGlArray = new JSONArray();
			newGlArray.put(glObjs);

			System.out.println("newUri Object: " + newUri);
			System.out.println("glObjs: " + newGlArray);

			MediaThumbnails mThumbnails = new MediaThumbnails();

			System.out.println("=======================>this is: " + this);

			// Clearing the preview before the thumbnail load starts means the previous picture is
			// not left in place.
			imagePreview.setImageDrawable(null);
			mThumbnails.loadThumbnail(imagePreview, mediaArray.toString(),
					getBaseContext());

		} catch (JSONException e3) {
			System.out.println("ERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERRERR");
			e3.printStackTrace();
		}
    }

    /** The name is required before the form is handed to the camera screen. */
    boolean validateInput() {
        // Because of trim, a name of only spaces counts as empty.
        if (nameField.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.enter_doctor_name), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public void setupImageClick() {
        imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageOptionsPopup();
            }
        });
    }

    /**
     * Gallery results come back to onActivityResult with request code 2.
     */
    void launchGalleryPicker() {
        try {
            // Open the image picker
        	if(!FileUriHelper.hasStoragePermission(BaseDoctorActivity.this)){
        		// Without storage permission, this call only requests it with code 201 and opens
        		// no picker.
        		FileUriHelper.requestStoragePermission(BaseDoctorActivity.this, 201);
        	}else{
        		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType(mediaType + "/*");
                
                if (mediaType.equals("image")) {
                    
                } else if (mediaType.equals("video")) {
                   
                }
                startActivityForResult(intent, 2);
        	}
            
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getBaseContext(), getString(R.string.no_gallery_app),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the gallery and camera options are offered, because remove and its separator are
     * hidden. The popup is anchored below imagePreview and stored in popupWindow for back
     * handling.
     */
    public void showImageOptionsPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(
                R.layout.file_options, null);

        // Initialize the PopupWindow.
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Initialize popupOptions UI components.
        final LinearLayout galleryOption = popupView
                .findViewById(R.id.gallery_option);

        LinearLayout cameraOption = popupView
                .findViewById(R.id.camera_option);

        LinearLayout removeOption = popupView
                .findViewById(R.id.remove_option);

        View separator = popupView
                .findViewById(R.id.option_separator);

        ImageView trashCanIcon = popupView
                .findViewById(R.id.trash_can_icon);
        trashCanIcon.setImageDrawable(null);
        trashCanIcon.setBackgroundResource(R.drawable.trash_can);

        TextView addImageText = popupView.findViewById(R.id.add_image_text);
        TextView captureImageText = popupView.findViewById(R.id.capture_image_text);
        ImageView cloudIcon = popupView.findViewById(R.id.cloud_icon);
        addImageText.setText(getString(R.string.add_image));
        captureImageText.setText(getString(R.string.capture_image));
        new AppUtils();
        cloudIcon.getDrawable().getIntrinsicHeight();

        removeOption.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);

        // A background drawable is set together with setOutsideTouchable so that touches outside
        // the popup dismiss it.
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popup.setOutsideTouchable(true);
        popup.setAnimationStyle(R.style.DoctorSelectPopupAnimation);

        // Finally, show the popup at the bottom of the anchor view.
        popup.showAsDropDown(imagePreview, 0, 0);

        popupWindow = popup;

        // Set onClickListeners on the popup options
        galleryOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                galleryOption.setBackgroundColor(Color.LTGRAY);
                launchGalleryPicker();
                popup.dismiss();

            }
        });
        cameraOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name stops here with the toast from validateInput. Otherwise the keys
                // written below are the same keys EditDoctor.loadDoctorData reads back from the
                // "stData" extra.
                if (!validateInput())
                    return;

                JSONObject doctorData = new JSONObject();
                try {
                    doctorData.put("id", doctorId);
                    doctorData.put("name", nameField.getText());
                    doctorData.put("special", specialtyField.getText());
                    doctorData.put("address", addressField.getText());
                    doctorData.put("addressLatLng", addressLatLng);
                    doctorData.put("email", emailField.getText());
                    doctorData.put("phoneNo", phoneField.getText());
                    doctorData.put("mobileNo", mobileField.getText());
                    doctorData.put("oldImgUrl", oldImgUrl);
                    doctorData.put("oldName", oldName);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                // mediaArray must be non-null here or the "imgUrl" extra below throws;
                // EditDoctor.initViews sets it to an empty array first.
                Intent intent = new Intent(getBaseContext(), CameraAPI.class);
                System.out.println("***********************************"
                        + doctorData.toString());
                System.out.println(mediaArray);
                intent.putExtra("mediaType", "img");
                intent.putExtra("stData", doctorData.toString());
                // Sent as a separate extra; loadDoctorData reads it when no "doctorData" extra is
                // present.
                intent.putExtra("imgUrl", mediaArray.toString());
                intent.putExtra("activity", activityName);

                startActivity(intent);

            }
        });
    }

    /**
     * Specialties already stored in the database feed the autocomplete; JSONException from the
     * repository propagates to the caller.
     */
    protected void setupSpecialtyAdapter() throws JSONException {
        DatabaseHelper db = new DatabaseHelper(getBaseContext());

        ArrayList<String> specialtyList = new PersonRepository().getSpecialties(db);
        specialtyAdapter = new SuggestionAdapter(getBaseContext(),
                android.R.layout.simple_dropdown_item_1line, android.R.id.text1, specialtyList);
        specialtyField.setAdapter(specialtyAdapter);
        // A threshold of 1 shows suggestions after the first typed character.
        specialtyField.setThreshold(1);
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == RESULT_OK) {

            Uri contactUri = data.getData();
            ContentDataReader reader = new ContentDataReader(BaseDoctorActivity.this, contactUri);

            String name = reader.getDisplayName();
            String phone = reader.getPhoneNumber();
            String email = reader.getEmail();
            String address = reader.getPostalAddress();
            nameField.setText(name);
            addressField.setText(address);
            emailField.setText(email);
            phoneField.setText(phone);

            // An oversized contact photo is deleted and the method returns, but the name, address,
            // email and phone already set stay in the form.
            File file = reader.getPhotoFile();
            if (file != null) {
                if(file.length() > maxFileSize){
                    showFileTooLargeDialog();
                    AppUtils.deleteFile(file);
                    return;
                }
                // The preview is a 48×48 centre crop with profile_pic as placeholder. Only a
                // non-empty file replaces mediaArray; an empty one is displayed but leaves the
                // array unchanged.
                String photoPath = file.getPath();
                Uri photoUri = FileUriHelper.getUri(this, file);
                Picasso.get().load(photoUri).placeholder(getResources().getDrawable(R.drawable.profile_pic))
                        .resize(48, 48)
                        .centerCrop().into(imagePreview);

                if (file.length() != 0) {
                    if (file.length() != 0) {
                        mediaArray = new JSONArray();
                        JSONObject newUri = new JSONObject();
                        try {
                            newUri.put("0", photoPath);
                            newUri.put("mediaType", "img");
                            mediaArray.put(newUri);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


        } else if (requestCode == 1 && resultCode == RESULT_OK) {

            // The address field gets the place name, not its full address.
            Place place = PlacePicker.getPlace(data, this);
            String toastMsg = String.format(getString(R.string.selected_place) + ": %s", place.getName() + ", " +
                    place.getAddress() + place.getLatLng());
            addressField.setText(place.getName());
            // For example, latitude 12.5 and longitude -3.25 are stored as "12.5,-3.25".
            addressLatLng = place.getLatLng().latitude + "," + place.getLatLng().longitude;
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            AppUtils au = new AppUtils();
            // The chosen content is copied into a new app file created by createOutputFile from
            // its MIME type, then compressed over that same file.
            Uri imageUri = data.getData();
            String type = getContentResolver().getType(imageUri);
            File pickedImageFile;
            try {
                InputStream newIs = getContentResolver().openInputStream(imageUri);
                pickedImageFile = au.createOutputFile("", type,
                        getBaseContext());
                au.writeStreamToFile(newIs, pickedImageFile);

                // compressImage returns the File it was given, so the path is unchanged here.
                pickedImageFile = compressImage(pickedImageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(),
                        getString(R.string.image_load_failed),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A null file ends with the same failure toast as an unopenable URI.
            if (pickedImageFile == null) {
                Toast.makeText(getBaseContext(),
                        getString(R.string.image_load_failed),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The size check sees the length of the file on disk after startFileWriteTask was started,
            // not necessarily the compressed size.
            if(pickedImageFile.length() > maxFileSize){
                showFileTooLargeDialog();
                AppUtils.deleteFile(pickedImageFile);
                return;
            }
            setPickedImage(pickedImageFile);
        }

    }

	/**
	 * A showing popup is dismissed and the screen stays open; otherwise back behaves normally.
	 */
	@Override
	public void onBackPressed() {
		System.out.println("Hello " + this);
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				System.out.println("popupWindow.isShowing() " + popupWindow.isShowing());
				popupWindow.dismiss();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doctorId = "";
        oldName = "";
        oldImgUrl = "";
	}
}
