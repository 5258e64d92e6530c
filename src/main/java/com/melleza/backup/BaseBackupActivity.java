package com.melleza.backup;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;

/**
 * Base of the screens that work on Google Drive: signs in with the Drive file scope (the Google
 * sign-in screen when no account is signed in yet), makes the Drive clients and then calls
 * connect().
 */
public abstract class BaseBackupActivity extends Activity {

    private static final int REQUEST_CODE_SIGN_IN = 0;

    private DriveClient driveClient;
    private DriveResourceClient driveResourceClient;
    private boolean signInStarted;

    /** Runs once the Drive clients are ready. */
    public abstract void connect();

    @Override
    protected void onStart() {
        super.onStart();
        signIn();
    }

    protected void signIn() {
        if (signInStarted) return;
        signInStarted = true;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null && GoogleSignIn.hasPermissions(account, Drive.SCOPE_FILE)) {
            initializeDriveClient(account);
            return;
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_SIGN_IN) return;
        if (resultCode != RESULT_OK) {
            showMessage("Sign-in failed");
            finish();
            return;
        }
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(this::initializeDriveClient)
                .addOnFailureListener(e -> {
                    showMessage("Sign-in failed");
                    finish();
                });
    }

    private void initializeDriveClient(GoogleSignInAccount account) {
        driveClient = Drive.getDriveClient(getApplicationContext(), account);
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), account);
        connect();
    }

    protected DriveClient getDriveClient() {
        return driveClient;
    }

    protected DriveResourceClient getDriveResourceClient() {
        return driveResourceClient;
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
