// Stand-in for com.google.android.gms.drive.DriveClient (legacy Google Drive Android API, not
// served here): the local store needs no sync, so requestSync succeeds at once.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
