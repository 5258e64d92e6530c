package app.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a file of the app to the viewer that can show it, saves a copy where the user finds it,
 * and tells the mime type of a uri.
 */
public class FileOpener {

    public static void open(Context context, File file) throws IOException {
        // Checked first so a missing file fails here with its path.
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        Uri uri = FileUriHelper.getUri(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes from the file name's extension, through its file uri, and not from the
        // content uri.
        intent.setDataAndType(uri, getMimeType(context, Uri.fromFile(file)));
        // The read grant lets the viewer open the content uri. NEW_TASK is needed when context is
        // not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Copies the file into the app's Downloads folder. */
    public static void saveToFile(Context context, File file) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) throw new IOException("no download folder");
        new AppUtils().writeStreamToFile(new FileInputStream(file), new File(dir, file.getName()));
    }

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        // Returns "" when there is no extension, and then the result is null. Callers must accept
        // a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
