/*
 * Restores the app's backup from Google Drive after a Google sign-in. The chain runs onCreate →
 * requestSignIn → onActivityResult → handleSignInResult → onSignedIn, which builds the Drive
 * helper and starts uploadDatabase. That call finds the encrypted database on Drive, downloads it,
 * and decrypts it into the local cloud_contacts database. It then restores the remaining files one
 * at a time. startRestore and restoreIndex call each other through a download callback until
 * RestoreIndex reports nothing pending, and then BackupLocal is opened. Each download step shows a
 * fresh progress dialog, and the steps that end normally dismiss it.
 */
package com.melleza.backupRest;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.data.CloudContactsHelper;
import app.data.StorageUtils;
import app.data2.StringIds2;
import backup.BackupStore;
import backup.DriveFileInfo;
import backup.DriveServiceHelper;
import backup.RestoreIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRootFolder extends Activity {
    /**
     * Assigned only in onSignedIn, so it is null until sign-in succeeds; startRestore checks for
     * that before downloading.
     */
    private DriveServiceHelper driveService;
    /**
     * Replaced by every showProgress call, so dismissProgress closes only the most recently shown
     * dialog.
     */
    ProgressDialog progressDialog;

    /**
     * Looks up the encrypted database on Drive by a fixed file name and the SQLite MIME type, and
     * hands the match to onDriveFileFound. A failed lookup is only printed.
     */
    private void uploadDatabase() {
        showProgress();
        String dbFileNamTemp = "medrecords_Med_Clin.db.crypt12";
        this.driveService.findFile(dbFileNamTemp, "application/x-sqlite3").addOnSuccessListener(new OnSuccessListener<DriveFileInfo>() {

            public void onSuccess(DriveFileInfo driveFile) {

                GetRootFolder.this.onDriveFileFound(driveFile);
            }
        }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exc) {
                GetRootFolder.onListFilesFailed(exc);
            }
        });


    }

    /**
     * Turns the sign-in activity's result intent into an account asynchronously; success continues
     * the restore chain in onSignedIn, failure is only logged.
     */
    private void handleSignInResult(Intent intent) {
        GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                GetRootFolder.this.onSignedIn(googleSignInAccount);
            }
        }).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exc) {
                GetRootFolder.onSignInFailed(exc);
            }
        });
    }

    /**
     * The field is null until showProgress has run once.
     */
    private void dismissProgress() {
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * result is the local path the encrypted file was downloaded to. The cipher setup exceptions
     * are printed here and the chain goes no further.
     */
    private void  onFileDownloaded(String result, String dr_File_id, DriveFileInfo driveFile) {

        try {
            System.out.println("f-0");
            decryptFile(result, dr_File_id);
        } catch (InvalidKeyException e) {
            System.out.println("f1");
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            System.out.println("f2");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            System.out.println("f3");
            e.printStackTrace();
        }

    }

    private static void onDownloadFailed(Exception exc) {
        System.out.println("f4");
        Log.e("Activity", "Couldn't download file.", exc);
    }

    /**
     * Downloads the found file into the app storage directory under its Drive name. The Drive ID
     * is passed on so that decryptFile can record which backup was restored.
     */
    private void onDriveFileFound(DriveFileInfo driveFile) {
        String fileTempName = StorageUtils.getStorageDir(this.getBaseContext()) + File.separator +  driveFile.getName();
        File fileTemp = new File(fileTempName);

        String dr_file_id = driveFile.getId();
        OnSuccessListener onSuccessListener = new OnSuccessListener<DriveFileInfo>() {
            public void onSuccess(DriveFileInfo downloaded) {
                GetRootFolder.this.onFileDownloaded(fileTempName, dr_file_id, downloaded);
            }
        };

        this.driveService.downloadFile(fileTemp, dr_file_id).addOnSuccessListener((OnSuccessListener<? super DriveFileInfo>) onSuccessListener).addOnFailureListener(new OnFailureListener() {
            public void onFailure(Exception exc) {
                GetRootFolder.onDownloadFailed(exc);
                GetRootFolder.this.dismissProgress();
            }
        });
    }

    private static void onListFilesFailed(Exception exc) {
        System.out.println("f5" + exc.getMessage());
    }

    /**
     * The Drive helper must exist before uploadDatabase runs, because every later Drive call goes
     * through driveService.
     */
    private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
        Log.d("Activity", "Signed in as " + googleSignInAccount.Z0());
        c7.a_2 credential = c7.a_2.d(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.c(googleSignInAccount.T0());
        this.driveService = new DriveServiceHelper(new p7.a_2.a_3(z6.a_2.a(), new m7.a_2(), credential).i("HealthDesk").h());
          uploadDatabase();
    }

    private static void onSignInFailed(Exception exc) {
        Log.e("Activity", "Unable to sign in.", exc);
    }

    /**
     * Only the number of entries in the file-path array is needed to tell whether every file has
     * now been restored.
     */
    private void onRestoreIndexFound(String str, String dr_file_id, JSONArray jsonArr, String filesPaths, String atable, DriveFileInfo driveFile) {
        restoreIndex( str,  dr_file_id,  jsonArr.length(),  filesPaths,  atable);
    }

    private static void onCreateFileFailed(Exception exc) {
        Log.e("Activity", "Couldn't create file.", exc);
    }

    /**
     * prepare must run before startRestore, which asks the same index for its next pending entry.
     */
    private void restoreFiles(){
        System.out.println("Restore files");
        RestoreIndex index = new RestoreIndex(this);
        index.prepare();
        try{
            startRestore();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the sign-in screen asking for the drive.file scope. Request code 1 is the value
     * onActivityResult checks for.
     */
    private void requestSignIn() {
        Log.d("Activity", "Requesting sign-in");
        startActivityForResult(GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.t).b().f(new Scope("https://www.googleapis.com/auth/drive.file")).a()).d(), 1);
    }

    /**
     * Decrypts the downloaded file at path_1 into the cloud_contacts database path, overwriting
     * it. The second argument is the Drive file ID, which is saved afterwards.
     */
    private void decryptFile(String path_1, String localFileName) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String outputFileName = getBaseContext().getDatabasePath("cloud_contacts").getPath();
        File inputFile = new File(path_1);
        System.out.println("Continue-->");
        FileInputStream input = null;
        FileOutputStream output = null;
        CipherInputStream cipherInputStream = null;
        try {
            input = new FileInputStream(inputFile);
            output = new FileOutputStream(outputFileName);
            try {

                // The key is the UTF-8 bytes of a fixed string. AES accepts only 16, 24 or 32
                // bytes, and any other length makes init throw InvalidKeyException.
                SecretKeySpec secretKey2 =
                        new SecretKeySpec(
                        "YOUR_AES_KEY_16B"
                                .getBytes( 
                                        Charset.forName("UTF-8") 
                                          ),"AES");

                Cipher cipher = Cipher.getInstance(
                        "AES");

                cipher.init(Cipher.DECRYPT_MODE,
                        secretKey2);

                cipherInputStream =
                        new CipherInputStream(input, cipher);
                byte[] buf2 = new byte[8192];

                int x2=0;
                int r2;
                boolean cont = true;
            // Copies decrypted bytes in 8 KB chunks until read returns -1 at end of stream; x2
            // counts the chunks written.
            while(cont){

                 r2 = cipherInputStream.read(buf2);

                        if(r2 > 0) {
                            output.write(buf2, 0, r2);
                            System.out.println("x = " + x2);
                            x2++;
                        }
                else break;
                    }
                System.out.println("Exit loop = " + x2);
                // Streams are closed before the Drive ID is saved and the restore continues, so
                // the decrypted database is fully written by then.
                output.close();
                cipherInputStream.close();
                input.close();

                System.out.println("FIleDrId0: " + localFileName);
                CloudContactsHelper db2 = new CloudContactsHelper(this);
                BackupStore bk = new BackupStore(db2);
                bk.saveDriveId(localFileName);
                dismissProgress();
                 restoreFiles();
            } catch (IOException e) {
                System.out.print("Decryption incompleted");
                try {
                    output.close();
                    cipherInputStream.close();
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                new File(outputFileName).delete();
                dismissProgress();
            }


        } catch (IOException e) {
            System.out.print("Decryption incompleted");
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Creates a new cancelable dialog on every call rather than reusing the previous one.
     */
    private void showProgress() {
        ProgressDialog progressDialog2 = new ProgressDialog(this);
        this.progressDialog = progressDialog2;
        progressDialog2.setTitle(getString(StringIds2.progressTitle));
        this.progressDialog.setMessage(getString(StringIds2.progressMessage));
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();

    }


    /**
     * Appends the just-downloaded Drive ID to the comma-separated list of restored IDs and stores
     * it back in the index. For example, with "a,b" saved and ID "c", the list becomes "a,b,c". If
     * the array holds 3 paths, allFilesSaved becomes "1". The method then calls startRestore
     * again, which continues the loop.
     */
    private void restoreIndex(String str,String dr_file_id,int jsonArrLen, String filesPaths, String atable) {

        System.out.println("file restore index");

        String savedCloundIDs = str;

        if( (savedCloundIDs!=null) && !TextUtils.isEmpty(savedCloundIDs)) {
            savedCloundIDs = savedCloundIDs + "," + dr_file_id;
        }else {
            savedCloundIDs = dr_file_id;
        }


        String allFilesSaved = "";
        if(savedCloundIDs.split(",").length == jsonArrLen ){
            allFilesSaved = "1";
        }


        new RestoreIndex(this).update(filesPaths, savedCloundIDs, allFilesSaved, atable);
        dismissProgress();
        try{

            startRestore();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * i2 of -1 is RESULT_OK; a cancelled or empty result ends the flow without an error.
     */
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        if (i == 1) {
            System.out.println("resultCode1: " + RESULT_OK);
            if (i2 == -1 && intent != null) {
                handleSignInResult(intent);
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestSignIn();
    }

    /**
     * Restores the next pending index entry. The number of IDs already listed in cloudIDs is the
     * position of the next file both in driveIDs and in the filesPaths array.
     */
    public void startRestore() throws JSONException {
        RestoreIndex index = new RestoreIndex(this);
        JSONObject json = index.nextPending();
        System.out.println("............................");
        System.out.println(json);

        // No pending entry means every file is restored, so the activity hands off to BackupLocal
        // and closes.
        if(json==null) {
            System.out.println("Restore___Complete");
            Intent myAct = new Intent(this, BackupLocal.class);
            myAct.putExtra("doIndex","fromRestore");
            startActivity(myAct);
            finish();
            return;
        }

        showProgress();
        String fileToRestorePath = "";
        String filesPaths = json.getString("filesPaths"); // JSON array of local file paths
        String atable = json.getString("atable");
        String savedCloundIDs = json.getString("cloudIDs");

        String st = json.getString("driveIDs");
        String[] sta = st.split(",");
        String drIDtoRestore = "";
        JSONObject objFilePathToRestore = null;

        JSONArray arr = new JSONArray(json.getString("filesPaths"));

        String count = "0";


        // For example, cloudIDs "a,b" gives length 2, so the third Drive ID and array element are
        // used and count is "2". An empty list uses position 0 with count "0".
        if(savedCloundIDs != null && !savedCloundIDs.equals("")){
            String[] ast = savedCloundIDs.split(",");
            count = "" + ast.length;
            drIDtoRestore = sta[ast.length];
            objFilePathToRestore = arr.getJSONObject(ast.length);
        }else {
            objFilePathToRestore = arr.getJSONObject(0);
            drIDtoRestore = sta[0];
        }

        // Each array element is an object keyed by its own position as a string, so element 2
        // holds its path under "2".
        fileToRestorePath = objFilePathToRestore.getString(count);

        File fileTemp = new File(fileToRestorePath);

        final DriveServiceHelper d = driveService;

        // The progress dialog is already shown, but the download only starts when sign-in has
        // produced a Drive helper. On success the callback records the ID through
        // onRestoreIndexFound.
        if(d != null) {
            String  dr_file_id = drIDtoRestore;
            OnSuccessListener onSuccessListener = new OnSuccessListener<DriveFileInfo>() {
                public void onSuccess(DriveFileInfo restored) {

                    GetRootFolder.this.onRestoreIndexFound(savedCloundIDs, dr_file_id, arr, filesPaths, atable, restored);
                }

            };
            d.downloadFile(fileTemp, dr_file_id).addOnSuccessListener((OnSuccessListener<? super DriveFileInfo>) onSuccessListener).addOnFailureListener((OnFailureListener) new OnFailureListener() {
                public void onFailure(Exception exc) {
                    GetRootFolder.onCreateFileFailed(exc);

                }
            });

        }
        }
}
