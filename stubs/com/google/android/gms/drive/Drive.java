// Stand-in for com.google.android.gms.drive.Drive (legacy Google Drive Android API, shut down and
// not served here): gives clients of a small working replacement that keeps the Drive files in a
// local folder under the app's files dir ("drive"), so that a backup made with it can be restored.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    /**
     * The account is ignored here; the real client uses it.
     */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient();
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(context);
    }
}
