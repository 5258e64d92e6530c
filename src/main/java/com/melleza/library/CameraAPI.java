/*
 * Runs a one-shot capture screen. onCreate reads the caller's extras, checks storage and camera
 * permissions, then starts the system camera for a photo or a video written to a timestamped file
 * under the app's media folders. createMediaFile records the planned path in filePath and
 * outputFile, which onActivityResult later size-checks and compresses (photos) or moves into place
 * (videos). Every outcome ends in returnResult, which relaunches the calling screen named by the
 * "activity" extra and passes back "stData" and an "imgUrl" JSON list that gains one entry only
 * when a new file was kept.
 */
package com.melleza.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.melleza.ActivityRad;

import compression.FileCompressor;

import app.data.AppUtils;
import app.data.FileUriHelper;
import app.data.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data2.LayoutIds;
import app.data2.StringIds2;

public class CameraAPI extends Activity  {

    /**
     * URI handed to the camera as EXTRA_OUTPUT; for videos without output-URI support, its path is
     * where the captured file is renamed to.
     */
    private Uri fileUri;
    private String mediaType;

    /**
     * Upper bound in bytes: a capture of 30822401 bytes is deleted and reported, while one of
     * exactly 30822400 bytes is kept.
     */
    private final long maxFileSize = 30822400;

    private Uri dataUri;
    /**
     * Absolute path of the planned capture, set by createMediaFile; it becomes the new JSON entry
     * and is what onSaveInstanceState keeps.
     */
    private String filePath = "";
    private File outputFile;
    /**
     * Caller's intent extras; "activity", "mediaType", "imgUrl" and "stData" are read from it.
     */
    Bundle extras;


    public CameraAPI(){}


    private void showSizeExceededDialog(){
        String msg = getString(StringIds2.file_too_large);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        // The return happens only when the user taps the button, so the caller gets back its
        // original imgUrl list unchanged.
        dialog.setNeutralButton(StringIds2.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnResult(false);
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }


    private void launchImageCapture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 1 = image
        fileUri = getOutputUri(1);

        System.out.println("fileUri="+fileUri.getPath());

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request code 100 routes the reply to the photo branch of onActivityResult.
        startActivityForResult(intent, 100);
    }


    /**
     * Maps the caller's screen name from the extras to its activity class; any name not listed
     * returns to ActivityRad.
     */
    private Intent intentFor(String activity){
        if(activity.equals("ActivityExam"))
            return new Intent(this, com.melleza.ActivityExam.class);
        else if(activity.equals("ActivityDrug"))
            return new Intent(this, com.melleza.ActivityDrug.class);
        else if(activity.equals("AddDoctor"))
            return new Intent(this, com.melleza.doctors.AddDoctor.class);
        else if(activity.equals("EditDoctor"))
            return new Intent(this, com.melleza.doctors.EditDoctor.class);
        else if(activity.equals("AddPlace"))
            return new Intent(this, com.melleza.places.AddPlace.class);
        else if(activity.equals("EditPlace"))
            return new Intent(this, com.melleza.places.EditPlace.class);
        else if(activity.equals("AddPatient"))
            return new Intent(this, com.melleza.patient.AddPatient.class);
        else if(activity.equals("EditPatient"))
            return new Intent(this, com.melleza.patient.EditPatient.class);
        else if(activity.equals("ActivityInv"))
            return new Intent(this, com.melleza.ActivityInv.class);
        else if(activity.equals("ActivitySurgery"))
            return new Intent(this, com.melleza.surgeries.ActivitySurgery.class);
        else if(activity.equals("ActivityPath"))
            return new Intent(this, com.melleza.ActivityPathology.class);
        else if(activity.equals("ActivityNote"))
            return new Intent(this, com.melleza.notes.ActivityNote.class);
        else
            return new Intent(this, ActivityRad.class);
    }


    //<editor-fold desc="Files/Media">

    // type: 1 = image, 2 = video
    private File createMediaFile(int type){
        String fname = "";
        String rootDir;

        // Doctor screens keep their pictures in the photos folder for either media type; all other
        // callers split by type into images or videos.
        if(extras.getString("activity").equals("EditDoctor") || extras.getString("activity").equals("AddDoctor")){
            rootDir = StorageUtils.photosDir(getBaseContext());
        } else{
            if(type==1)
                rootDir = StorageUtils.imagesDir(getBaseContext());
            else
                rootDir = StorageUtils.videosDir(getBaseContext());
        }

        File mediaStorageDir = new File(rootDir);

        // If the folder cannot be ensured, null is returned and filePath and outputFile keep their
        // previous values.
        if(!AppUtils.ensureDirectory(mediaStorageDir, this)){
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        // The millisecond part of the timestamp keeps two captures in the same second from sharing
        // a name.
        if (type == 1) {
            fname = "IMG_"+ timeStamp + ".jpeg";
            filePath = mediaStorageDir.getPath()+File.separator+fname;
            outputFile = new File(filePath);
        } else if(type == 2) {
            fname = "VID_"+ timeStamp + ".mp4";
            filePath = mediaStorageDir.getPath()+File.separator+fname;
            outputFile = new File(filePath);
        }
        else{
            return null;
        }
        System.out.println("File-Path:" + outputFile);

        return outputFile;
    }


    private void launchVideoCapture(){
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 2 = video
        fileUri = getOutputUri(2);
        // When the output URI is not supported, the camera picks its own location and
        // onActivityResult moves the result to fileUri's path afterwards.
        if(FileUriHelper.isOutputUriSupported()) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        // Capture starts only if some app handles the intent; otherwise this screen stays open
        // with no result pending.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 200);
        }
    }


    /**
     * new_file decides which imgUrl goes back: the list extended by buildResultJson, or the
     * caller's original string untouched.
     */
    private void returnResult(boolean new_file){
        String imgUrlJson = "";
        try {
            // A malformed imgUrl makes this throw; the catch leaves imgUrlJson empty.
            imgUrlJson = buildResultJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String stData = "";
        if(extras!=null){
            stData = extras.getString("stData");
        }
        System.out.println("=====================================>return");
        Intent returnIntent = intentFor(extras.getString("activity"));
        returnIntent.putExtra("stData", stData);
        if(new_file)
            returnIntent.putExtra("imgUrl", imgUrlJson);
        else
            returnIntent.putExtra("imgUrl", extras.getString("imgUrl"));
        // The caller is relaunched instead of receiving setResult; CLEAR_TOP removes activities
        // above an existing instance of it in the task, then this screen finishes.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }


    /**
     * Appends one object keyed by the current list length, so indices continue: for an imgUrl
     * array of two entries the new object is {"2": filePath, "mediaType": mediaType} and the
     * result has three entries.
     */
    private String buildResultJson() throws JSONException {
        String imgUrl = extras.getString("imgUrl");
        JSONArray jsonArray = new JSONArray(imgUrl);

        JSONObject object = new JSONObject();
        object.put("" + jsonArray.length(), filePath);
        object.put("mediaType", mediaType);
        System.out.println("'''''''''''''''''''''''''''''''''''''''''''''");
        System.out.println(filePath);
        jsonArray.put(object);
        return jsonArray.toString();
    }


    public void deleteMediaFile(File file){
        try {
            file.delete();
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    @Override
    public boolean deleteFile(String path){
        try {
            File file = new File(path);
            file.delete();
            return true;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
        return false;
    }


    /**
     * Also sets filePath and outputFile as a side effect of createMediaFile, so it must run before
     * the camera starts.
     */
    public Uri getOutputUri(int type){
        return FileUriHelper.getUri(this, createMediaFile(type));
    }


    /**
     * Reads the DATA column of the first row the resolver returns for the URI, which is the file
     * path behind a media content URI; the cursor is closed on every path out.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};

            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            cursor.moveToFirst();

            return cursor.getString(column_index);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Photo reply (code 100): the planned outputFile already holds the picture because the
        // camera wrote to EXTRA_OUTPUT.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                System.out.println(outputFile.length() + " <---> "+ maxFileSize);

                // The size check runs before the null check below, so a null outputFile (for
                // example when no output file was planned) throws here rather than being skipped.
                if(outputFile.length() > maxFileSize){
                    showSizeExceededDialog();
                    AppUtils.deleteFile(outputFile);
                    return;
                }
                if(outputFile != null){
                    try {
                        // Compression produces a separate file, and its bytes are copied back over
                        // outputFile, so filePath and the returned JSON entry still name the
                        // original location.
                        File file = new FileCompressor(this).compress(outputFile);
                        FileInputStream fis = new FileInputStream(file);
                        AppUtils utils = new AppUtils();
                        utils.writeStreamToFile(fis, outputFile);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                returnResult(true);
            } else if (resultCode == RESULT_CANCELED) {
                try {
                    // The camera may have created the planned file before cancelling, so it is
                    // removed; a null outputFile is absorbed by the catch.
                    deleteMediaFile(outputFile);
                } catch (NullPointerException ex) {
                    System.out.println("emsg = " + ex.getMessage());
                }
                returnResult(false);
            }
            else {
                // Any other result code counts as failure and returns the caller's original list.
                Toast.makeText(getApplicationContext(),getString(StringIds2.image_capture_failed), Toast.LENGTH_SHORT).show();
                returnResult(false);
            }
        }
        else if(requestCode == 200){

            if (resultCode == RESULT_OK) {
                dataUri = data.getData();
                if (dataUri == null) {
                    Toast.makeText(getApplicationContext(),getString(StringIds2.video_capture_failed),Toast.LENGTH_SHORT).show();
                    returnResult(false);
                    return;
                }
                // Without output-URI support the video sits where the camera stored it; its real
                // path is resolved and, if it is within the size limit, renamed to the planned
                // path so filePath matches the JSON entry.
                if(!FileUriHelper.isOutputUriSupported()) {

                    String finalFileName = getRealPathFromUri(this, dataUri);
                    File tempVideoFile = new File(finalFileName);
                    File outFile = new File(fileUri.getPath());

                    if(tempVideoFile.length() > maxFileSize){
                        showSizeExceededDialog();
                        AppUtils.deleteFile(outFile);
                        return;
                    }

                    tempVideoFile.renameTo(outFile);
                    returnResult(true);
                    return;
                }

                // With output-URI support the camera wrote straight to filePath, so only the size
                // check remains.
                try{
                    File file = new File(filePath);
                    System.out.println(file.length() + " |<--->| " + maxFileSize);

                    if(file.length() > maxFileSize){
                        showSizeExceededDialog();
                        AppUtils.deleteFile(file);
                        return;
                    }

                    returnResult(true);
                    return;
                }catch(Exception ex){}

            }
            else if (resultCode == RESULT_CANCELED) {
                try {
                    // data or its URI may be null on cancel; the resulting NullPointerException is
                    // caught so the return still happens.
                    dataUri = data.getData();
                    String finalFileName = getRealPathFromUri(this, dataUri);
                    System.out.println("emsg = "+finalFileName);
                    deleteFile(finalFileName);
                } catch (NullPointerException ex) {
                    System.out.println("emsg = " + ex.getMessage());
                }
                returnResult(false);
            } else {
                Toast.makeText(getApplicationContext(),getString(StringIds2.video_capture_failed), Toast.LENGTH_SHORT).show();
                returnResult(false);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("Camera====================================>1");

        setContentView(LayoutIds.web_view_layout);

        extras = getIntent().getExtras();
        if (extras != null) {
            // mediaType defaults to "img" when the caller gives none; "vid" selects video.
            mediaType = extras.getString("mediaType");
            if (mediaType == null)
                mediaType = "img";
        }

        // Each permission request returns early; onRequestPermissionsResult then sends the user
        // back to the caller without capturing, so a capture needs a new launch once permission is
        // granted.
        if(!FileUriHelper.hasStoragePermission(this)){
            FileUriHelper.requestStoragePermission(this, 113);
            return;
        }

        if(!FileUriHelper.hasCameraPermission(this)){
            FileUriHelper.requestCameraPermission(this, 112);
            return;
        }

        if(mediaType.equals("img")){
            AppUtils.setupFolderStructure(this);
            launchImageCapture();
        }
        else if(mediaType.equals("vid")){
            AppUtils.setupFolderStructure(this);
            launchVideoCapture();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the toast depends on the answer for storage (113) or camera (112); whatever the
        // outcome, returnResult(false) follows.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 113: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(StringIds2.permission_granted),Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,getString(StringIds2.storage_permission_denied),Toast.LENGTH_LONG).show();
                }
                break;
            }

            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(StringIds2.permission_granted),Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,getString(StringIds2.camera_permission_denied),Toast.LENGTH_LONG).show();
                }
                break;
            }

            default:
                break;
        }
        returnResult(false);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // fileUri, filePath and outputFile survive recreation.
        fileUri = savedInstanceState.getParcelable("file_uri");
        filePath = savedInstanceState.getString("file_path", "");
        // outputFile is rebuilt from the saved path because only the URI and the path string are
        // stored; an empty path means no file was planned.
        outputFile = filePath.isEmpty() ? null : new File(filePath);
    }


    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
        outState.putString("file_path", filePath);
    }
    // </editor-fold>
}
