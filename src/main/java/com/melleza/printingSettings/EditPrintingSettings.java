/*
 * Lets the user edit print settings: page margins, whether printing uses ready-made paper, a
 * header image or logo, an optional signature and sign text, and a diagnosis flag. loadSettings
 * reads one settings record from a PlaceStore and fills the form. Spinners show or hide the
 * header, logo and footer sections. A pick button records its target view and opens a popup, the
 * chosen gallery or document picker returns a URI, and the URI is copied to a local file,
 * previewed and its path written into the record. Save copies the form into the same record,
 * serialises the image paths to JSON, stores it and closes the screen.
 */
package com.melleza.printingSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import com.melleza.R;
import com.squareup.picasso.Picasso;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data.AppUtils;
import app.data.FileUriHelper;
import landerel.PlaceItem;
import landerel.PlaceStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPrintingSettings extends BaseActivity {
    /**
     * The four margin inputs are bound to the header_line views; on save their trimmed text fills
     * the four margin fields and is joined into margins.
     */
    private EditText marginTopInput, marginRightInput, marginBottomInput, marginLeftInput;
    private Button saveButton;
    private Spinner headerSpinner, headerSourceSpinner, footerSpinner, signSpinner;
    private LinearLayout headerLayout, logoLayout, footerLayout;

    /**
     * The pick button that was tapped sets selectedButton and selectedImageView. The button
     * anchors the popup, and the image view receives the preview and decides, through
     * saveImagePath, which settings path is written.
     */
    private ImageButton headerPickButton, logoPickButton, signPickButton, selectedButton;
    private ImageView headerImageView, logoImageView, signImageView, selectedImageView;
    private TextView headerLabel;
    private EditText headerMaxHeight, headerMaxWidth, logoMaxHeight, logoMaxWidth, headerTextInput, signMaxHeight, signMaxWidth, signText;
    /**
     * Read in loadSettings and then changed by the pick flow and the save button; it is null until
     * onCreate has called loadSettings.
     */
    PlaceItem settings;
    /**
     * Compared with File.length(), so it is a byte count; a larger file is deleted and a dialog is
     * shown instead of a preview.
     */
    private final long maxFileSize = 30822400L;

    /**
     * Stays 0 until the header source spinner's first selection callback, which is swallowed and
     * sets it to 1, so the visibility chosen in loadSettings is not overridden.
     */
    private int spinnerInitialized = 0;
    /**
     * The latest popup from showImageMenu, kept so the back key can close it before leaving the
     * screen.
     */
    private PopupWindow pw = null;

    /**
     * Set by the popup option before pickImage and read again in onActivityResult, so the result
     * is handled the same way the picker was launched.
     */
    private String pickerSource = "image"; //choices are: image, file


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before bindViews looks up views, and bindViews must run before
        // loadSettings writes into those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printing_settings_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.printing_settings);

        bindViews();
        loadSettings();
    }

    //display image from a provided file
    private void displayImage(File imgFile){
        // When the file is not present yet, the loop polls its length every 100 ms and stops once
        // a nonzero length repeats (for example 5000 then 5000), or after 100 rounds, about ten
        // seconds.
        if (!imgFile.exists()) {
            long curSz=0,pSz=0;
            int i = 0;
            while (true) {
                System.out.println(i + "-curSz=" + imgFile.length());
                curSz = imgFile.length();
                if (curSz != 0) {
                    if (curSz == pSz)
                        break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {e.printStackTrace();}
                i++;
                if (i == 100)
                    break;
                pSz = curSz;
            }
        }

        // The file is deleted and the method returns without saving its path, so the previous path
        // for this slot stays in settings.
        if(imgFile.length() > maxFileSize){
            showFileTooLargeDialog();
            AppUtils.deleteFile(imgFile);
            return;
        }

        // The preview box follows the screen width. On a 1080 px wide screen a landscape image
        // gets 756 x 444 (756 / 1.7 truncated), and a portrait or square image gets 702 x 702. A
        // missing file falls back to 384 x 216.
        int w, h;
        Point ns = getDisplaySize(this);
        if (imgFile.exists()) {
            Point imgSize = readImageSize(imgFile.getAbsolutePath());
            int screenWidth = ns.x;
            w = (int) (screenWidth * 0.7);
            if(imgSize.x > imgSize.y) {
                h = (int) (w / 1.7);
            }
            else {
                w = (int)(screenWidth * 0.65);
                h = w * 1;
            }
        }
        else {
            w = 384;
            h = 216;
        }
        // The path is stored before loading, and selectedImageView decides which field of settings
        // receives it.
        saveImagePath(imgFile.getAbsolutePath());
        // resize followed by centerCrop fills the box exactly and crops whatever overflows; the
        // camera drawable shows until the image loads.
        Picasso.get()
         .load(imgFile)
         .placeholder(getResources().getDrawable(R.drawable.camera))
         .resize(w, h)
         .centerCrop()
         .into(selectedImageView);
        selectedImageView.setVisibility(View.VISIBLE);
    }

    /**
     * The single neutral button only closes the dialog.
     */
    private void showFileTooLargeDialog(){
        String message = getString(R.string.file_too_large);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Looks up every widget, hides the three previews and attaches the spinner, pick and save
     * listeners; it needs the layout from setContentView.
     */
    private void bindViews(){

        marginTopInput = (EditText) findViewById(R.id.header_line_1);
        marginRightInput = (EditText) findViewById(R.id.header_line_2);
        marginBottomInput = (EditText) findViewById(R.id.header_line_3);
        marginLeftInput = (EditText) findViewById(R.id.header_line_4);

        headerSpinner = (Spinner) findViewById(R.id.header_spinner);
        headerLabel = (TextView) findViewById(R.id.headerLabel);

        headerSourceSpinner = (Spinner) findViewById(R.id.headerSourceSpinner);
        headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
        headerPickButton = (ImageButton) findViewById(R.id.headerPickButton);
        headerImageView = (ImageView) findViewById(R.id.headerImageView);
        headerMaxHeight = (EditText) findViewById(R.id.headerMaxHeight);
        headerMaxWidth = (EditText) findViewById(R.id.headerMaxWidth);

        logoLayout = (LinearLayout)findViewById(R.id.logoLayout);
        logoPickButton = (ImageButton)findViewById(R.id.logoPickButton);
        logoImageView = (ImageView)findViewById(R.id.logoImageView);
        // The field is bound to the footerText view but is saved as headTxt.
        headerTextInput = (EditText)findViewById(R.id.footerText);
        logoMaxHeight = (EditText)findViewById(R.id.logoMaxHeight);
        logoMaxWidth = (EditText)findViewById(R.id.logoMaxWidth);
        
        footerSpinner = (Spinner)findViewById(R.id.footerSpinner);
        footerLayout = (LinearLayout)findViewById(R.id.footerLayout);
        signPickButton = (ImageButton)findViewById(R.id.signPickButton);
        signImageView = (ImageView)findViewById(R.id.signImageView);
        signText = (EditText)findViewById(R.id.signText);
        signMaxHeight = (EditText)findViewById(R.id.signMaxHeight);
        signMaxWidth = (EditText)findViewById(R.id.signMaxWidth);
        signSpinner = (Spinner)findViewById(R.id.signSpinner);

        // Previews stay hidden until displayImage shows one.
        headerImageView.setVisibility(View.GONE);
        logoImageView.setVisibility(View.GONE);
        signImageView.setVisibility(View.GONE);

        saveButton = (Button) findViewById(R.id.save_button);
        // Position 0 means ready-made paper, which hides the header controls; save turns the same
        // position into readyPaper = true.
        headerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateHeaderVisibility(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }); 
        headerSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback, fired for the initial selection, is skipped. After that,
                // position 0 shows the header image section and any other position shows the logo
                // section.
                if(spinnerInitialized == 0){
                    spinnerInitialized = 1;
                    return;
                }
                if(position == 0){
                    headerLayout.setVisibility(View.VISIBLE);
                    logoLayout.setVisibility(View.GONE);
                }
                else{
                    headerLayout.setVisibility(View.GONE);
                    logoLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        footerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the footer section; on save it also maps to signFlag = true.
                if(position == 0){
                    footerLayout.setVisibility(View.GONE);
                }
                else {
                    footerLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Each pick button stores itself and its preview before the menu opens, because the popup
        // anchor and the later result both read these fields.
        headerPickButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                selectedButton = headerPickButton;
                selectedImageView = headerImageView;
                showImageMenu();
            }
        });
        logoPickButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                selectedButton = logoPickButton;
                selectedImageView = logoImageView;
                showImageMenu();
            }
        });
        signPickButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                selectedButton = signPickButton;
                selectedImageView = signImageView;
                showImageMenu();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed margins are joined in top, right, bottom, left order; inputs 10, 5,
                // 10 and 5 give "10|5|10|5".
                settings.marginTop = marginTopInput.getText().toString().trim();
                settings.marginRight = marginRightInput.getText().toString().trim();
                settings.marginBottom = marginBottomInput.getText().toString().trim();
                settings.marginLeft = marginLeftInput.getText().toString().trim();
                settings.margins = settings.marginTop + "|" + settings.marginRight + "|" + settings.marginBottom + "|" + settings.marginLeft;
                // Here position 0 means true for readyPaper and headFlag, while diagnosisFlag
                // below is true for any position other than 0.
                settings.readyPaper = headerSpinner.getSelectedItemPosition() == 0;
                settings.headFlag = headerSourceSpinner.getSelectedItemPosition() == 0;
                
                settings.headTxt = headerTextInput.getText().toString().trim();
                settings.signFlag = footerSpinner.getSelectedItemPosition() == 0;
                settings.sign = signText.getText().toString().trim();
                settings.diagnosisFlag = signSpinner.getSelectedItemPosition() != 0;
                // The footer flag is always cleared, and imgsPaths is rebuilt from whichever image
                // paths are currently set.
                settings.footerFlag = false;
                settings.imgsPaths = buildImagesJson();
                DatabaseHelper mCloudMelleZaHelper = new DatabaseHelper(EditPrintingSettings.this);
                PlaceStore store = new PlaceStore(mCloudMelleZaHelper);

                // The record is written through a new store, and the user sees a toast before the
                // activity finishes.
                store.update(settings, hasSecondPlan, EditPrintingSettings.this);
                Toast.makeText(EditPrintingSettings.this, getString(R.string.updated_successfully), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    //copy uri content to a new local file
    private File copyUriToFile(Uri uri) {
        // Copies the content behind a picked URI into a new local file named after the provider's
        // display name. It returns null only when the stream cannot be opened.
        ContentResolver cr = getContentResolver();
        String mimeType = cr.getType(uri);
        File outFile = null;
        String filename = "";
        String fileSize = "";
        Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and get the data.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        // The cursor must have at least one row with DISPLAY_NAME and SIZE columns, because the
        // first row is read without a check.
        returnCursor.moveToFirst();
        filename = returnCursor.getString(nameIndex);
        fileSize = Long.toString(returnCursor.getLong(sizeIndex));
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            AppUtils appUtils = new AppUtils();
            // The output file is created from the display name and MIME type, and the write is
            // handed to startFileWriteTask before the file is returned.
            outFile = appUtils.createOutputFile(filename, mimeType, this);
            appUtils.startFileWriteTask(this, in, outFile);
            return outFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With inJustDecodeBounds set, BitmapFactory fills only the width and height and does not
     * allocate the pixels; the point is returned as (width, height).
     */
    private Point readImageSize(String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        Point size = new Point();
        size.set(imageWidth, imageHeight);
        return size;
    }

    /**
     * Entries get sequential string ids in the order header, logo, sign, footer, counting only
     * non-empty paths. With a header and a sign set but no logo, the header gets "0" and the sign
     * gets "1".
     */
    private String buildImagesJson(){
        JSONArray ar = new JSONArray();
        int i = 0;
        if (!settings.headerPath.equals("")) {
            ar.put(buildImageJson(""+ i++, settings.headerPath, "header"));
        }
        if (!settings.logoPath.equals("")) {
            ar.put(buildImageJson(""+ i++, settings.logoPath, "logo"));
        }
        if (!settings.signPath.equals("")) {
            ar.put(buildImageJson("" + i++, settings.signPath, "sign"));
        }
        if (!settings.footerPath.equals("")) {
            ar.put(buildImageJson("" + i++, settings.footerPath, "footer"));
        }
        if (ar.length() == 0)
            return "[]";
        return ar.toString();
    }

    /**
     * Before each displayImage call, selectedImageView is set to that slot, so the reloaded path
     * is saved back to the same field and previewed in the right view.
     */
    private void showSavedImages(){
        if(!settings.headerPath.isEmpty()){
            File file = new File(settings.headerPath);
            selectedImageView = headerImageView;
            displayImage(file);
        }
        if(!settings.logoPath.isEmpty()){
            File file = new File(settings.logoPath);
            selectedImageView = logoImageView;
            displayImage(file);
        }
        if(!settings.signPath.isEmpty()){
            File file = new File(settings.signPath);
            selectedImageView = signImageView;
            displayImage(file);
        }

    }

    /**
     * Position 0 hides the label, the source spinner and both image sections. Any other position
     * shows the label and spinner, and then either the header or the logo section, following the
     * source spinner.
     */
    private void updateHeaderVisibility(int position){
        int visibility = position == 0 ? View.GONE : View.VISIBLE;
        headerLabel.setVisibility(visibility);
        headerSourceSpinner.setVisibility(visibility);
        if(position == 0){
            headerLayout.setVisibility(visibility);
            logoLayout.setVisibility(visibility);
        }
        else{
            if(headerSourceSpinner.getSelectedItemPosition() == 0){
                headerLayout.setVisibility(View.VISIBLE);
                logoLayout.setVisibility(View.GONE);
            }
            else{
                headerLayout.setVisibility(View.GONE);
                logoLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Builds one image entry whose path is stored under its id as the key, for example
     * {"0":"/x/a.png","mediaType":"img","fun":"header","maxHeight":"120","maxWidth":""}.
     */
    private JSONObject buildImageJson(String id, String path, String fun){
        JSONObject out = new JSONObject();
        try{
            String maxHeight = "", maxWidth = "";
            // Only header, logo and sign have size inputs, so a footer entry keeps empty maxHeight
            // and maxWidth.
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
            out.put(String.valueOf(id), path);
            out.put("mediaType", "img");
            out.put("fun", fun);
            out.put("maxHeight", maxHeight);
            out.put("maxWidth", maxWidth);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Routes by object identity against the three previews; any other value, including null,
     * writes nothing.
     */
    private void saveImagePath(String path){

        if(selectedImageView == headerImageView){
            settings.headerPath = path;
        }
        if(selectedImageView == logoImageView){
            settings.logoPath = path;
        }
        if(selectedImageView == signImageView){
            settings.signPath = path;
        }
    }
    
    /**
     * Reads the stored record, then sets the spinner selections and the section visibility
     * directly, because the header source listener ignores its first callback.
     */
    private void loadSettings(){
        DatabaseHelper mCloudMelleZaHelper = new DatabaseHelper(EditPrintingSettings.this);
        PlaceStore store = new PlaceStore(mCloudMelleZaHelper);
        settings = store.find();
        marginTopInput.setText(settings.marginTop);
        marginRightInput.setText(settings.marginRight);
        marginBottomInput.setText(settings.marginBottom);
        marginLeftInput.setText(settings.marginLeft);
        if(settings.readyPaper){
            headerSpinner.setSelection(0);
            headerLayout.setVisibility(View.GONE);
            logoLayout.setVisibility(View.GONE);
        }
        else
            headerSpinner.setSelection(1);
        if(settings.headFlag){
            headerSourceSpinner.setSelection(0);
            headerLayout.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.GONE);
        }
        else{
            headerSourceSpinner.setSelection(1);
            headerLayout.setVisibility(View.GONE);
            logoLayout.setVisibility(View.VISIBLE);
        }
        headerTextInput.setText(settings.headTxt);
        if(settings.signFlag){
            footerSpinner.setSelection(0);
            footerLayout.setVisibility(View.GONE);
        }
        else{
            footerSpinner.setSelection(1);
            footerLayout.setVisibility(View.VISIBLE);
        }
        signText.setText(settings.sign);
        // This leaves selectedImageView pointing at the last slot that had a saved image.
        showSavedImages();
        headerMaxHeight.setText(settings.headerMaxHeight);
        headerMaxWidth.setText(settings.headerMaxWidth);
        logoMaxHeight.setText(settings.logoMaxHeight);
        logoMaxWidth.setText(settings.logoMaxWidth);
        signMaxHeight.setText(settings.signMaxHeight);
        signMaxWidth.setText(settings.signMaxWidth);
        if(settings.diagnosisFlag){
            signSpinner.setSelection(1);
        }
        else{
            signSpinner.setSelection(0);
        }
        // The footer fields are reset on every load, so buildImagesJson adds a footer entry only
        // if footerPath is set again later.
        settings.footerFlag = false;
        settings.footerTxt = "";
        settings.footerPath = "";
    }

    /**
     * Opens the system document picker for openable images, using the same request code 1 as the
     * gallery picker.
     */
    void launchDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        File imageFile = null;
        System.out.println("fff in activity result");
        // Both pickers use request code 1. The folder access request (201) is not handled here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            AppUtils appUtils = new AppUtils();
            // The result is turned into a local file and then previewed in selectedImageView.
            Uri imageUri = data.getData();
            System.out.println("Uri Image: " + imageUri);
            // In the document picker branch the copy goes through copyUriToFile, and a null file
            // shows an error toast.
            if(pickerSource.equals("file")) {
                imageFile = copyUriToFile(imageUri);
                if(imageFile==null){
                    Toast.makeText(this, getString(R.string.file_access_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                displayImage(imageFile);
                return;
            }
            // In the gallery branch the stream is written with writeStreamToFile before
            // displayImage runs, into a file created from the MIME type.
            ContentResolver cr = getContentResolver();
            String mimeType = cr.getType(imageUri);
            InputStream imgStream = null;
            try {
                imgStream = getContentResolver().openInputStream(imageUri);
                imageFile = appUtils.createOutputFile("", mimeType,this);
                appUtils.writeStreamToFile(imgStream, imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.file_access_error), Toast.LENGTH_SHORT).show();
                return;
            }
            if(imageFile==null){
                Toast.makeText(this, getString(R.string.file_access_error), Toast.LENGTH_SHORT).show();
                return;
            }
            displayImage(imageFile);
        }
    }

    @Override
    public void onBackPressed() {
        // An open image menu is closed first; only a second back press leaves the screen.
        if(pw != null && pw.isShowing()){
            pw.dismiss();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The context must be an Activity, because it is cast to reach the window manager; the
     * returned point holds the display width and height in pixels.
     */
    public Point getDisplaySize(Context context) {
        Activity a = (Activity) context;
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    void pickImage(){
        Intent intent;
        try {
            // Without storage permission the method only requests it with code 201 and returns, so
            // the user has to tap again to pick.
            if (!FileUriHelper.hasStoragePermission(EditPrintingSettings.this)) {
                FileUriHelper.requestStoragePermission(EditPrintingSettings.this, 201);
                return;
            }
            AppUtils.setupFolderStructure(EditPrintingSettings.this);
            if(pickerSource.equals("file")){
                launchDocumentPicker();
            }
            else {
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType(pickerSource + "/*");
                int reqCode = 0;
                if (pickerSource.equals("image"))
                    reqCode = 1;
                else if (pickerSource.equals("video"))
                    reqCode = 1;

                startActivityForResult(intent, 1);
            }
        }
        catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.activity_not_found), Toast.LENGTH_LONG).show();
        }
    }

    public void showImageMenu() {
        // Inflates the image menu, hides the audio option and anchors the popup to selectedButton.
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.image_menu_layout, null);
        final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout option_image = (LinearLayout) layout.findViewById(R.id.pick_image_option);
        LinearLayout option_audio = (LinearLayout) layout.findViewById(R.id.pick_audio_option);
        option_audio.setVisibility(View.GONE);

        LinearLayout option_file = (LinearLayout) layout.findViewById(R.id.pick_file_option);
        View ads_divider = (View) layout.findViewById(R.id.ads_divider);

        ImageView iv_icon_image = (ImageView) layout.findViewById(R.id.icon_image);
        ImageView iv_icon_audio = (ImageView) layout.findViewById(R.id.icon_audio);
        ImageView iv_icon_file = (ImageView) layout.findViewById(R.id.icon_file);
        final AppUtils appUtils = new AppUtils();

        // The file option and its divider are shown only when canShowAds is true; otherwise their
        // height is removed from the offset below.
        int adsTileHeight = iv_icon_file.getDrawable().getIntrinsicHeight();
        if (!appUtils.canShowAds()) {
            option_file.setVisibility(View.GONE);
            ads_divider.setVisibility(View.GONE);
            adsTileHeight = 0;
        }

        // A background drawable together with outside touchability lets a tap outside the popup
        // dismiss it.
        Drawable bg = new BitmapDrawable(getResources(), "");
        popup.setBackgroundDrawable(bg);
        popup.setOutsideTouchable(true);

        int iconHeight = iv_icon_image.getDrawable().getIntrinsicHeight();
        // The popup is raised above the anchor by the visible tiles plus 20 px. With 48 px icons
        // it moves up 48 + 192 + 20 = 260 px, or 212 px when the file option is hidden.
        int yOffset = adsTileHeight + 4 * iconHeight + 20;

        System.out.println("yOffset_2 = " + yOffset);

        popup.setAnimationStyle(R.style.PopupAnimation);
        popup.showAsDropDown(selectedButton, 0, -yOffset);
        // The popup is kept so onBackPressed can dismiss it.
        pw = popup;
        
        // Each option highlights itself, sets pickerSource before pickImage reads it, and then
        // closes the popup.
        option_image.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                option_image.setBackgroundColor(Color.LTGRAY);
                pickerSource = "image";
                pickImage();
                popup.dismiss();
            }
        });
        option_file.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                option_file.setBackgroundColor(Color.LTGRAY);
                pickerSource = "file";
                pickImage();
                popup.dismiss();
            }
        });
    }
}
