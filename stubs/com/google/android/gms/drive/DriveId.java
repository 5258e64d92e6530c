// Stand-in for com.google.android.gms.drive.DriveId (legacy Google Drive Android API, not served
// here): the path of an item in the local store, relative to its "drive" folder.
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public DriveFile asDriveFile() {
        return () -> this;
    }

    public DriveFolder asDriveFolder() {
        return () -> this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && ((DriveId) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
