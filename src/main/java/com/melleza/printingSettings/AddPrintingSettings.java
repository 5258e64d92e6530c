/*
 * An Android screen for entering one set of printing settings and saving it. The user enters
 * margins, chooses paper type, header source, sign type and diagnosis options, and picks header,
 * logo or sign images. A pick button sets selectedImage and selectedPickButton and then opens a
 * popup, which sets pickMode and launches a picker. The result comes back in onActivityResult, is
 * copied to a local file, and displayImage previews it and records its path through
 * storeImagePath. On save, the form values and a JSON list of the picked images go into the
 * PlaceItem, which PlaceStore inserts before the screen closes.
 */
package com.melleza.printingSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.AppUtils;
import app.data.FileUriHelper;

import app.data2.DrawableIds;
import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;
import app.data2.StyleIds2;

import landerel.PlaceItem;
import landerel.PlaceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited hasFirstPlan and hasSecondPlan flags and showSubscribeDialog to gate
 * saving.
 */
public class AddPrintingSettings extends BaseActivity {

    private EditText marginTopInput, marginRightInput, marginBottomInput, marginLeftInput;
    private Spinner typeSpinner, sourceSpinner;
    private TextView typeLabel;
    private LinearLayout headerPickerLayout, logoPickerLayout, signPickerLayout;
    private ImageButton headerPickButton, logoPickButton, signPickButton;
    private EditText headerMaxHeight, headerMaxWidth;
    private EditText logoMaxHeight, logoMaxWidth;
    private EditText headerTextInput, signInput;
    private EditText signMaxHeight, signMaxWidth;
    /**
     * selectedImage is the preview targeted by the last pick button tapped. displayImage loads
     * into it, and storeImagePath compares it by identity to choose which path field to fill.
     */
    private ImageView signImage, logoImage, headerImage, selectedImage;
    private Spinner diagnosisSpinner, signSpinner;
    private Button saveButton;

    // the first selection callback of the source spinner is the initial one and is skipped
    private int sourceSpinnerReady = 0;
    /**
     * Upper bound in bytes, compared with File.length(). A larger picked file gets the too-large
     * dialog and is deleted.
     */
    private final long maxFileSize = 30822400L;
    private String pendingPath = "";
    /**
     * Holds the most recently shown picker popup so that onBackPressed can dismiss it instead of
     * leaving the screen. It stays null until the first popup is shown.
     */
    private PopupWindow popupWindow = null;
    /**
     * Set by the popup row just before pickImage runs. "file" goes through the document picker and
     * copyUriToFile, and any other value goes through the gallery PICK intent and
     * writeStreamToFile.
     */
    private String pickMode = "image";
    /**
     * Anchor view for the picker popup, set by whichever pick button was tapped.
     */
    private ImageButton selectedPickButton;

    /**
     * Record built up over the screen's life: image paths are written as picks succeed, and the
     * other fields are written on save.
     */
    PlaceItem settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityAddPrintingSettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(StringIds2.addPrintingSettingsTitle);

        // bindViews uses findViewById, so it must run after setContentView.
        bindViews();
    }

    /**
     * Looks up every view, hides the three previews, seeds the path fields of settings, and wires
     * the spinner, pick and save listeners.
     */
    private void bindViews() {
        marginTopInput = findViewById(ViewIds.marginTopInput);
        marginRightInput = findViewById(ViewIds.marginRightInput);
        marginBottomInput = findViewById(ViewIds.marginBottomInput);
        marginLeftInput = findViewById(ViewIds.marginLeftInput);
        typeSpinner = findViewById(ViewIds.paperTypeSpinner);
        typeLabel = findViewById(ViewIds.headerSourceLabel);
        sourceSpinner = findViewById(ViewIds.headerSourceSpinner);

        headerPickerLayout = findViewById(ViewIds.headerImageLayout);
        headerPickButton = findViewById(ViewIds.headerImageButton);
        headerImage = findViewById(ViewIds.headerImageView);
        headerMaxHeight = findViewById(ViewIds.headerMaxHeightInput);
        headerMaxWidth = findViewById(ViewIds.headerMaxWidthInput);

        logoPickerLayout = findViewById(ViewIds.logoLayout);
        logoPickButton = findViewById(ViewIds.logoImageButton);
        logoImage = findViewById(ViewIds.logoImageView);
        logoMaxHeight = findViewById(ViewIds.logoMaxHeightInput);
        logoMaxWidth = findViewById(ViewIds.logoMaxWidthInput);
        headerTextInput = findViewById(ViewIds.headerTextInput);

        signSpinner = findViewById(ViewIds.signTypeSpinner);
        signPickerLayout = findViewById(ViewIds.signLayout);
        signPickButton = findViewById(ViewIds.signImageButton);
        signImage = findViewById(ViewIds.signImageView);
        signMaxHeight = findViewById(ViewIds.signMaxHeightInput);
        signMaxWidth = findViewById(ViewIds.signMaxWidthInput);
        signInput = findViewById(ViewIds.signTextInput);

        diagnosisSpinner = findViewById(ViewIds.diagnosisSpinner);

        // Previews stay hidden until displayImage loads a picked file into one of them.
        headerImage.setVisibility(View.GONE);
        logoImage.setVisibility(View.GONE);
        signImage.setVisibility(View.GONE);

        saveButton = findViewById(ViewIds.saveButton);

        // Path fields start as empty strings because buildImagesJson calls equals on each one, and
        // "" means nothing was picked for that slot.
        settings = new PlaceItem();
        settings.footerPath = "";
        settings.footerTxt = "";
        settings.signPath = "";
        settings.logoPath = "";
        settings.headerPath = "";

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every type selection, including the first one delivered at layout, recomputes
                // the source row and picker visibility.
                updateSourceVisibility(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After the skipped callback, position 0 shows only the header image row and any
                // other position shows only the logo row.
                if(sourceSpinnerReady == 0){
                    sourceSpinnerReady = 1;
                    return;
                }
                if (position == 0) {
                    headerPickerLayout.setVisibility(View.VISIBLE);
                    logoPickerLayout.setVisibility(View.GONE);
                } else {
                    headerPickerLayout.setVisibility(View.GONE);
                    logoPickerLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        signSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the sign image row and any other position shows it. Save sets
                // signFlag true for that same position 0.
                if (position == 0) {
                    signPickerLayout.setVisibility(View.GONE);
                } else {
                    signPickerLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        headerPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three pick buttons differ only in which button and preview they record. For
                // example, tapping the logo button and then picking an image ends with the path in
                // settings.logoPath and the preview in logoImage.
                selectedPickButton = headerPickButton;
                selectedImage = headerImage;
                showPickerPopup();
            }
        });

        logoPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPickButton = logoPickButton;
                selectedImage = logoImage;
                showPickerPopup();
            }
        });

        signPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPickButton = signPickButton;
                selectedImage = signImage;
                showPickerPopup();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the first plan but not the second, only the subscribe dialog is shown and
                // nothing is read or saved.
                if(hasFirstPlan && !hasSecondPlan){
                    showSubscribeDialog(getString(app.data2.StringIds2.upgradeRequired), AddPrintingSettings.this);
                    return;
                }
                settings.marginTop = marginTopInput.getText().toString().trim();
                settings.marginRight = marginRightInput.getText().toString().trim();
                settings.marginBottom = marginBottomInput.getText().toString().trim();
                settings.marginLeft = marginLeftInput.getText().toString().trim();

                // The four trimmed inputs are joined with "|". For example, 10, 5, 10 and 5 give
                // "10|5|10|5", and empty inputs give empty segments, as in "|||".
                settings.margins = settings.marginTop + "|" + settings.marginRight +
                        "|" + settings.marginBottom + "|" + settings.marginLeft;

                // readyPaper, headFlag and signFlag are true at position 0, whereas diagnosisFlag
                // is true at any position other than 0.
                settings.readyPaper = typeSpinner.getSelectedItemPosition() == 0;
                settings.headFlag = sourceSpinner.getSelectedItemPosition() == 0;

                settings.headTxt = headerTextInput.getText().toString().trim();

                settings.signFlag = signSpinner.getSelectedItemPosition() == 0;
                settings.sign = signInput.getText().toString().trim();

                settings.diagnosisFlag = diagnosisSpinner.getSelectedItemPosition() != 0;

                // footerFlag is always false here, and footerPath stays "", so this screen never
                // produces a footer image entry.
                settings.footerFlag = false;

                settings.imgsPaths = buildImagesJson();

                // The inherited hasSecondPlan is passed to insert along with the record, and the
                // screen closes right after the toast.
                DatabaseHelper helper = new DatabaseHelper(AddPrintingSettings.this);
                PlaceStore placeStore = new PlaceStore(helper);
                placeStore.insert(settings, hasSecondPlan, AddPrintingSettings.this);
                Toast.makeText(AddPrintingSettings.this, getString(app.data2.StringIds2.savedSuccessfully), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Adds an entry for each non-empty path in the fixed order header, logo, sign, footer, and
     * each entry's key is its index in the array. For example, with no header but a logo and a
     * sign picked, the logo is keyed "0" and the sign "1". With nothing picked the result is "[]".
     */
    private String buildImagesJson(){
        JSONArray array = new JSONArray();
        int counter = 0;
        if(!settings.headerPath.equals("")){
            counter++;
            array.put(buildImageJson(""+(counter-1), settings.headerPath, "header"));
        }
        if(!settings.logoPath.equals("")){
            counter++;
            array.put(buildImageJson(""+(counter-1), settings.logoPath, "logo"));
        }
        if(!settings.signPath.equals("")){
            counter++;
            array.put(buildImageJson(""+(counter-1), settings.signPath, "sign"));

        }
        if(!settings.footerPath.equals("")){
            counter++;
            array.put(buildImageJson(""+(counter-1), settings.footerPath, "footer"));
        }
        if(array.length() == 0){
            return "[]";
        }
        return array.toString();
    }

    /**
     * Called from the type spinner. Ready paper, at index 0, hides the source row and both image
     * pickers. Any other type shows the row and the picker that matches the current source
     * selection.
     */
    private void updateSourceVisibility(int typeIndex) {
        // 0 = ready paper
        if (typeIndex == 0) {
            //  all hidden
            typeLabel.setVisibility(View.GONE);
            sourceSpinner.setVisibility(View.GONE);
        } else {
            // show the source row
            typeLabel.setVisibility(View.VISIBLE);
            sourceSpinner.setVisibility(View.VISIBLE);
        }
        // Reads the source spinner's current position directly, so the result does not depend on
        // the source listener's skipped first callback.
        if(typeIndex == 0){
            headerPickerLayout.setVisibility(View.GONE);
            logoPickerLayout.setVisibility(View.GONE);
        }else if(sourceSpinner.getSelectedItemPosition() == 0){
            headerPickerLayout.setVisibility(View.VISIBLE);
            logoPickerLayout.setVisibility(View.GONE);
        }else {
            headerPickerLayout.setVisibility(View.GONE);
            logoPickerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the message with a single neutral button whose handler does nothing, so tapping it
     * only closes the dialog.
     */
    private void showFileTooLargeDialog() {
        String message = getString(StringIds2.fileTooLarge);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Enters the wait loop only when the file does not exist at the call. The loop polls the
     * length every 100 ms and stops once two successive reads agree on a nonzero size, or after
     * 100 rounds. It then checks the size, computes the preview box, records the path and loads
     * the preview.
     */
    private void displayImage(File imageFile) {
        // wait until the file has been written and its size stops changing
        if (!imageFile.exists()) {
            long curSz = 0;
            int count = 0;
            while (true) {
                System.out.println("" + count + "-curSz=" + imageFile.length());
                long sz = imageFile.length();
                if (sz != 0 && sz == curSz) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (++count == 100) {
                    break;
                }
                curSz = sz;
            }
        }
        // An oversized file is removed and no path is stored, so the target preview keeps whatever
        // it showed before.
        if (imageFile.length() > maxFileSize) {
            showFileTooLargeDialog();
            AppUtils.deleteFile(imageFile);
            return;
        }
        Point screen = getScreenSize(this);
        int width, height;
        // Preview box example on a screen 1080 px wide: a landscape image gets 756 x 444 (756 /
        // 1.70 truncated), and a portrait or square image gets 702 x 702. Equal sides take the
        // portrait branch because x > y is false.
        if (imageFile.exists()) {
            Point imageSize = getImageSize(imageFile.getAbsolutePath());
            width = (int) (screen.x * 0.7);
            if (imageSize.x > imageSize.y) {
                height = (int) (width / 1.70);
            } else {
                width = (int) (screen.x * 0.65);
                height = width * 1;
            }
        } else {
            // A missing file falls back to a fixed 384 x 216 box.
            width = 384;
            height = 216;
        }

        // The path is recorded before loading, so save uses it even if the preview load fails.
        storeImagePath(imageFile.getAbsolutePath());

        Picasso picasso = Picasso.get();
        // Picasso shows the placeholder until the file loads, then resizes and center-crops it
        // into the computed box.
        picasso.load(imageFile).placeholder(getResources().getDrawable(DrawableIds.imagePlaceholder)).resize(width, height).centerCrop().into(selectedImage);
        selectedImage.setVisibility(View.VISIBLE);

    }

    /**
     * Queries the content's display name and MIME type, creates an output file from them, and
     * hands the input stream to startFileWriteTask. It returns that File right away and returns
     * null only when the stream cannot be opened.
     */
    private File copyUriToFile(Uri uri) {
        File file;
        String mimeType = getContentResolver().getType(uri);
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String fileName = returnCursor.getString(nameIndex);
        String size = Long.toString(returnCursor.getLong(sizeIndex));
        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            AppUtils appUtils = new AppUtils();
            file = appUtils.createOutputFile(fileName, mimeType, this);
            appUtils.startFileWriteTask(this, inputStream, file);
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * inJustDecodeBounds makes decodeFile read only the dimensions into outWidth and outHeight
     * without allocating pixels. Both are -1 if the file cannot be decoded.
     */
    private Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        Point point = new Point();
        point.set(imageWidth, imageHeight);
        return point;
    }
    /**
     * Compares by identity against the three previews. If selectedImage is none of them, nothing
     * is stored.
     */
    private void storeImagePath(String path){
        if(selectedImage == headerImage){
            settings.headerPath = path;
        }
        if(selectedImage == logoImage){
            settings.logoPath = path;
        }
        if(selectedImage == signImage){
            settings.signPath = path;
        }
    }

    /**
     * Builds one entry such as {"0": path, "mediaType": "img", "fun": "header", "maxHeight":
     * "120", "maxWidth": ""}. The limits are the untrimmed text of the inputs for that role, and
     * "footer" gets empty limits.
     */
    private JSONObject buildImageJson(String counter, String filePath, String fun){
        JSONObject json = new JSONObject();

        try {
            String maxHeight = "", maxWidth = "";
            if(fun.equals("header")){
                maxHeight = headerMaxHeight.getText().toString();
                maxWidth = headerMaxWidth.getText().toString();
            }
            if(fun.equals("logo")){
                maxHeight = logoMaxHeight.getText().toString();
                maxWidth = logoMaxWidth.getText().toString();
            }
            if(fun.equals("sign")){
                maxHeight = signMaxHeight.getText().toString();
                maxWidth = signMaxWidth.getText().toString();
            }
            json.put(""+counter, filePath);
            json.put("mediaType", "img");
            json.put("fun", fun);
            json.put("maxHeight", maxHeight);
            json.put("maxWidth", maxWidth);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        System.out.println("fff in activity result");
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    AppUtils appUtils = new AppUtils();
                    Uri selectedImage = imageReturnedIntent.getData();
                    System.out.println("Uri Image: " + selectedImage);
                    // pickMode is still the value set by the popup row, so it tells which picker
                    // produced this Uri.
                    if (pickMode.equals("file")) {
                        File selectedImageFile = copyUriToFile(selectedImage);

                        if (selectedImageFile == null) {
                            Toast.makeText(this, getString(StringIds2.fileLoadFailed), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        displayImage(selectedImageFile);
                    } else {
                        String mimeType = getContentResolver().getType(selectedImage);
                        try {
                            InputStream inputStream = getContentResolver().openInputStream(selectedImage);

                            // The gallery branch creates an output file with an empty name and the
                            // content's MIME type, then writes the stream into it before
                            // displaying.
                            File selectedImageFile = appUtils.createOutputFile("", mimeType, this);
                            appUtils.writeStreamToFile(inputStream, selectedImageFile);
                            if (selectedImageFile == null) {
                                Toast.makeText(this, getString(StringIds2.fileLoadFailed), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            displayImage(selectedImageFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(StringIds2.fileLoadFailed), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open picker popup first, and only leaves the screen when no popup is
        // showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    void openFilePicker() {
        Intent galleryIntent;
        galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, 1);
    }

    /**
     * Casts the context to Activity and returns the default display's size in pixels.
     */
    public Point getScreenSize(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Without storage permission it only requests it with code 201 and opens no picker. With
     * permission it prepares the app folders first.
     */
    void pickImage() {
        Intent i = null;
        try {
            if (FileUriHelper.hasStoragePermission(this)) {
                AppUtils.setupFolderStructure(this);
                if (pickMode.equals("file")) {
                    openFilePicker();
                    return;
                }
                i = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType(pickMode + "/*");
                String[] mimeTypes = new String[]{};
                if (pickMode.equals("image")) {
                    mimeTypes = new String[]{"image/jpeg", "image/png"};
                }
                if (pickMode.equals("video")) {
                    mimeTypes = new String[]{"video/mp4", "video/webm"};
                }
                startActivityForResult(i, 1);
            } else {
                FileUriHelper.requestStoragePermission(this, 201);
            }

        } catch (ActivityNotFoundException e) {
            // A missing picker app gives a long toast instead of a crash.
            Toast.makeText(this, getString(StringIds2.noAppToPick), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the pick popup with the video row hidden. The file row and its divider are also
     * hidden when canShowAds is false, and then the file icon height counts as 0. The popup is
     * lifted above the anchor by the file icon height, plus 20, plus four times the image icon
     * height. For example, 48 px icons give 260 with the file row and 212 without it.
     */
    public void showPickerPopup() {

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflate the custom layout/view
        View customView = inflater.inflate(LayoutIds.popupPickMedia, null);
        final PopupWindow popup = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout imagePickLayout = customView.findViewById(ViewIds.pickImageLayout);
        LinearLayout videoPickLayout = customView.findViewById(ViewIds.pickVideoLayout);
        videoPickLayout.setVisibility(View.GONE);
        LinearLayout filesPickLayout = customView.findViewById(ViewIds.pickFileLayout);
        View lineView = customView.findViewById(ViewIds.pickFileDivider);
        ImageView imagePickIcon = customView.findViewById(ViewIds.pickImageIcon);
        ImageView videoPickIcon = customView.findViewById(ViewIds.pickVideoIcon);
        ImageView imgBottom = customView.findViewById(ViewIds.pickFileIcon);
        AppUtils appUtils = new AppUtils();
        int offset = 20;
        int bottomImageHeight = imgBottom.getDrawable().getIntrinsicHeight();
        if (!appUtils.canShowAds()) {
            bottomImageHeight = 0;
            filesPickLayout.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
        }
        popup.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        popup.setOutsideTouchable(true);
        int yOffset = bottomImageHeight + offset + (int) (imagePickIcon.getDrawable().getIntrinsicHeight() * 4);
        System.out.println("yOffset_2 = " + yOffset);
        popup.setAnimationStyle(StyleIds2.popupAnimation);
        popup.showAsDropDown(selectedPickButton, 0, -yOffset);
        // Setting a click listener for the popup window
        popupWindow = popup;
        imagePickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row highlights itself, sets pickMode before pickImage reads it, starts the
                // pick and then closes the popup.
                imagePickLayout.setBackgroundColor(Color.LTGRAY);
                pickMode = "image";
                pickImage();
                popup.dismiss();
            }
        });

        filesPickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesPickLayout.setBackgroundColor(Color.LTGRAY);
                pickMode = "file";
                pickImage();
                popup.dismiss();
            }
        });
    }

}
