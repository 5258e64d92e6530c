package app.data;

import android.webkit.MimeTypeMap;

/**
 * File extension for a mime type.
 */
public class MimeTypes {

    public static String getExtension(String mimeType) {
        // Returns null for an unknown type. The extension has no leading dot.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}
