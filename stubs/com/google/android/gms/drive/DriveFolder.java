// Stand-in for com.google.android.gms.drive.DriveFolder (legacy Google Drive Android API, not
// served here).
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
