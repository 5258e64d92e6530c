/*
 * Builds content uris for app files through a FileProvider and checks or requests the storage,
 * camera and contacts runtime permissions. Each has-method reports the current grant through
 * granted. Each request-method only opens the system dialog, whose answer comes back to the
 * activity under the given requestCode.
 */
package app.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content uris for the app's files (through the manifest's FileProvider) and the runtime
 * permissions the screens ask for.
 */
public class FileUriHelper {

    public static Uri getUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider", which must match the provider
        // declared in the manifest. getUriForFile throws IllegalArgumentException for a file
        // outside the provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The app's own folders need no permission from Android 10 on. */
    public static boolean hasStoragePermission(Context context) {
        // Below Android 10 the result depends on the WRITE_EXTERNAL_STORAGE grant; from Q on it is
        // true without any check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        // Returns at once. The outcome arrives later in the activity's onRequestPermissionsResult
        // with this requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean hasCameraPermission(Activity activity) {
        return granted(activity, Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static boolean hasContactsPermission(Activity activity) {
        return granted(activity, Manifest.permission.READ_CONTACTS);
    }

    public static void requestContactsPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
    }

    /** Cameras honour EXTRA_OUTPUT with a content uri from Android 7 on. */
    public static boolean isOutputUriSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static boolean granted(Context context, String permission) {
        // Anything other than PERMISSION_GRANTED, including a denial, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
