// Stand-in for com.google.android.gms.drive.DriveContents (legacy Google Drive Android API, not
// served here): the bytes of a file in the local store, or of new contents not yet made a file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId driveId;
    final File file;

    DriveContents(DriveId driveId, File file) {
        this.driveId = driveId;
        this.file = file;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Works in any open mode here; the library refuses read-only contents.
     */
    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
