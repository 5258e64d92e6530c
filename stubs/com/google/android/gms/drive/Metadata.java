// Stand-in for com.google.android.gms.drive.Metadata (legacy Google Drive Android API, not served
// here): one item of a query result.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final Date modifiedDate;

    Metadata(DriveId driveId, String title, Date modifiedDate) {
        this.driveId = driveId;
        this.title = title;
        this.modifiedDate = modifiedDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }
}
