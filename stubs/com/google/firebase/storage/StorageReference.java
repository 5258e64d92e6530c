package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for Firebase Storage's StorageReference: a path under the local bucket folder. */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    private File file() {
        return new File(storage.root, path);
    }

    /** Copies the local file (a file:// Uri) into the bucket. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        // The metadata argument is ignored here, while Firebase stores it with the uploaded
        // object.
        try {
            file().getParentFile().mkdirs();
            copy(new File(uri.getPath()), file());
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** Copies the stored object to the given local file. */
    public FileDownloadTask getFile(File destinationFile) {
        try {
            // A missing object fails with FileNotFoundException here, while Firebase fails with a
            // StorageException.
            if (!file().isFile()) throw new FileNotFoundException("Object does not exist at location: " + path);
            copy(file(), destinationFile);
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    public Task<Void> delete() {
        if (!file().isFile() || !file().delete())
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        return Tasks.forResult(null);
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
