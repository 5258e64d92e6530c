package com.melleza.backup;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;

/**
 * Base of the background steps of the Drive backup: makes the Drive clients for the account the
 * user signed in with (BaseBackupActivity) and calls connectDrive(). With no signed-in account
 * the step stops.
 */
public abstract class BaseDriveWorker extends JobIntentService {

    /** The intent of the last enqueued step (the steps read their "data" extra from it). */
    protected static Intent workIntent;
    protected String workData;

    private DriveClient driveClient;
    private DriveResourceClient driveResourceClient;

    protected abstract void connectDrive();

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            showMessage("Google Drive backup: no signed-in account");
            return;
        }
        driveClient = Drive.getDriveClient(getApplicationContext(), account);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), account);
        connectDrive();
    }

    protected DriveClient getDriveClient() {
        return driveClient;
    }

    protected DriveResourceClient getDriveResourceClient() {
        return driveResourceClient;
    }

    protected void showMessage(String message) {
        Log.i(getClass().getSimpleName(), message);
    }
}
