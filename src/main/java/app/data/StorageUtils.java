/*
 * Maps a MIME type to a short type code or to a media folder, matching "image/", "video/" and
 * "audio/" in that order anywhere in the string, with every other type going to documents. All
 * folders sit under MAIN_DIR in the app's external files area.
 */
package app.data;

import android.content.Context;

/*
This class provides the paths of the app's external storage directories in one place.
 */
public abstract class StorageUtils {
    final static String MAIN_DIR  = "MedRecords";
    /**
     * "video/mp4" gives "VID" and "application/pdf" gives "DOC"; a type that contains both
     * "image/" and "video/" gives "IMG".
     */
    public static String typeCode(String mime) {
        return  mime.indexOf("image/") != -1 ?  "IMG" : (
                mime.indexOf("video/") != -1 ?  "VID" : (
                        mime.indexOf("audio/") != -1 ?  "AUD" : "DOC"));
    }
    public static String documentsDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/media/documents").getPath();
    }
    public  static String videosDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/media/videos").getPath();
    }
    public static String imagesDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/media/images").getPath();
    }
    public static String photosDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/media/photos").getPath();
    }

    public static String audioDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/media/audio").getPath();
    }

    public static String databaseDir(Context context) {
        return  context.getExternalFilesDir(MAIN_DIR+"/database").getPath();
    }

    /**
     * Uses the same order of checks as typeCode, so a given type's code and folder always agree.
     */
    public static String dirForMime(String mime, Context context) {
        return  mime.indexOf("image/") != -1 ?  imagesDir(context) : (
                mime.indexOf("video/") != -1 ?  videosDir(context) : (
                        mime.indexOf("audio/") != -1 ?  audioDir(context) : documentsDir(context)));
    }


}
