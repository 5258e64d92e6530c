// Stand-in for com.google.android.gms.drive.DriveResourceClient (legacy Google Drive Android API,
// shut down and not served here): a small working replacement that keeps the Drive items in a
// local folder, <files dir>/drive. Each item is a folder named by a rising id, holding ".meta"
// (title, mime type, modified time) and, for a file, "content"; a folder's items are its
// subfolders. Titles need not be unique, as on Drive. The calls do their work before they return
// and give a finished Task (failed on an I/O error or a missing item).
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public class DriveResourceClient {
    private static final String ROOT = "root";
    private static final String META = ".meta";
    private static final String CONTENT = "content";
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private final File base;

    DriveResourceClient(Context context) {
        base = new File(context.getFilesDir(), "drive");
        new File(base, ROOT).mkdirs();
    }

    private File dir(DriveId id) {
        return new File(base, id.path);
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveId(ROOT).asDriveFolder());
    }

    public Task<MetadataBuffer> queryChildren(DriveFolder folder, Query query) {
        try {
            return Tasks.forResult(new MetadataBuffer(query.apply(list(folder.getDriveId(), false))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<MetadataBuffer> query(Query query) {
        try {
            return Tasks.forResult(new MetadataBuffer(query.apply(list(new DriveId(ROOT), true))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(null, File.createTempFile("contents", ".tmp", base)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder parent, MetadataChangeSet changeSet, DriveContents contents) {
        try {
            DriveId id = create(parent, changeSet);
            if (!contents.file.renameTo(new File(dir(id), CONTENT))) {
                copy(contents.file, new File(dir(id), CONTENT));
            }
            return Tasks.forResult(id.asDriveFile());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFolder> createFolder(DriveFolder parent, MetadataChangeSet changeSet) {
        try {
            return Tasks.forResult(create(parent, changeSet).asDriveFolder());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * openMode is ignored here, and the contents returned are the stored file itself, so anything
     * written to their output stream changes that file at once. The library limits contents to the
     * mode they were opened in and keeps writes until they are committed.
     */
    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        File content = new File(dir(file.getDriveId()), CONTENT);
        if (!content.isFile()) {
            return Tasks.forException(new FileNotFoundException("No Drive file " + file.getDriveId()));
        }
        return Tasks.forResult(new DriveContents(file.getDriveId(), content));
    }

    /**
     * For contents of an existing file this does nothing, so any writes already made stay, whereas
     * the library drops uncommitted changes.
     */
    public Task<Void> discardContents(DriveContents contents) {
        if (contents.getDriveId() == null) {
            contents.file.delete();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete(DriveResource resource) {
        File dir = dir(resource.getDriveId());
        if (!dir.isDirectory() || resource.getDriveId().path.equals(ROOT)) {
            return Tasks.forException(new FileNotFoundException("No Drive item " + resource.getDriveId()));
        }
        deleteTree(dir);
        return Tasks.forResult(null);
    }

    private DriveId create(DriveFolder parent, MetadataChangeSet changeSet) throws IOException {
        if (!dir(parent.getDriveId()).isDirectory()) {
            throw new FileNotFoundException("No Drive folder " + parent.getDriveId());
        }
        DriveId id = new DriveId(parent.getDriveId().path + "/" + String.format("%016x", NEXT_ID.incrementAndGet()));
        File dir = dir(id);
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        Properties meta = new Properties();
        meta.setProperty("title", changeSet.title == null ? "" : changeSet.title);
        meta.setProperty("mimeType", changeSet.mimeType == null ? "" : changeSet.mimeType);
        meta.setProperty("modified", String.valueOf(System.currentTimeMillis()));
        try (OutputStream out = new FileOutputStream(new File(dir, META))) {
            meta.store(out, null);
        }
        return id;
    }

    /** The items of a folder (and, deep, of its subfolders), newest id first. */
    private List<Metadata> list(DriveId folder, boolean deep) throws IOException {
        File dir = dir(folder);
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("No Drive folder " + folder);
        }
        String[] names = dir.list((d, name) -> new File(d, name + "/" + META).isFile());
        Arrays.sort(names, Collections.reverseOrder());
        List<Metadata> items = new ArrayList<>();
        for (String name : names) {
            DriveId id = new DriveId(folder.path + "/" + name);
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(new File(dir(id), META))) {
                meta.load(in);
            }
            items.add(new Metadata(id, meta.getProperty("title"), new Date(Long.parseLong(meta.getProperty("modified")))));
            if (deep) {
                items.addAll(list(id, true));
            }
        }
        return items;
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        from.delete();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
