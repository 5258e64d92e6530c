// Stand-in for com.google.android.gms.drive.MetadataChangeSet (legacy Google Drive Android API,
// not served here).
package com.google.android.gms.drive;

/**
 * Keeps only title and MIME type, while the library's builder also sets description, starred and
 * more.
 */
public class MetadataChangeSet {
    final String title;
    final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    public static class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}
