package compression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales a picture down to at most MAX_SIDE pixels on its longer side and writes it as JPEG into
 * the cache folder; the original file stays untouched.
 */
public class FileCompressor {

    private static final int MAX_SIDE = 1280;
    private final Context context;

    public FileCompressor(Context context) {
        this.context = context;
    }

    public File compress(File imageFile) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits, e.g. 4000x3000 gives 4000, then
        // 2000, then 1000 at size 4. If the bounds decode fails, the sizes are -1 and the size
        // stays 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
        if (bitmap == null) throw new IOException("not a picture: " + imageFile);
        // Inputs with the same name share one cache file, so a later call overwrites the earlier
        // output.
        File out = new File(context.getCacheDir(), "compressed_" + imageFile.getName());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }
        return out;
    }
}
