/*
 * Writes an AES-encrypted copy of the app database cloud_contacts into StorageUtils.databaseDir
 * under a timestamped name, then keeps only the four newest files there. onHandleWork reads the
 * doIndex extra, runs backupLocalDatabase, and for fromActivities reopens ConfirmApiConnect
 * afterwards whether or not the backup worked. On success the local-device option is marked done
 * before pruning; a failed backup skips both.
 */
package com.melleza.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.JobIntentService;
import android.util.Log;

import app.data.DatabaseHelper;
import app.data.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BackupLocalManager extends JobIntentService {

    String action = null;

    public static void launch(Context context, Intent s) {
        enqueueWork(context, BackupLocalManager.class, 107, s);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Reset per job: one service instance can handle several queued jobs, and a stale value
        // would trigger returnToActivities.
        this.action = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            this.action = extras.getString("doIndex");
        }
        System.out.println("bml:" + action);

        try {
            System.out.println("Begin Local Bak");
            //Backup Local Device
            backupLocalDatabase();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (action != null) {
            if (action.equals("fromActivities")) {
                returnToActivities();
            }
        }
    }


    //Local BackUp
    private void backupLocalDatabase() throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException {
        String secretKeyString = "REPLACE_WITH_KEY";

        String dbPath = getBaseContext().getDatabasePath("cloud_contacts").getPath();

        // The yyyyMMdd_HHmmss stamp makes names unique per second; two runs in the same second
        // write to the same file.
        String file_Name = "medrecords_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".db.crypt12";

        String filePath = StorageUtils.databaseDir(this) + File.separator + file_Name;

        File outFile = new File(filePath);
        boolean backupSuccess = true;

        FileInputStream inputStream = null;
        OutputStream outputStream = null;
        CipherOutputStream cipherOut = null;
        try {
            inputStream = new FileInputStream(dbPath);
            outputStream = new FileOutputStream(outFile);

            // The key is the UTF-8 bytes of the string; cipher.init rejects any length other than
            // 16, 24 or 32 bytes, which lands in the catch below and marks the backup failed.
            final byte[] keyValue = secretKeyString.getBytes(Charset.forName("UTF-8"));
            final SecretKeySpec key = new SecretKeySpec(keyValue, "AES");

            // Plain "AES" uses the provider's default mode and padding, so restoring needs the
            // same transformation and key.
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);

            cipherOut = new CipherOutputStream(outputStream, cipher);

            byte[] buffer = new byte[8192];
            int n;   //Read length
            while ((n = inputStream.read(buffer)) > 0) {
                cipherOut.write(buffer, 0, n);
            }

        } catch (Exception e) {
            System.out.println("Error:" + e.getMessage());
            // Any failure, including a missing database file, marks the backup failed; an output
            // file already created is left in place.
            backupSuccess = false;
        } finally {
            try {
                // cipherOut must close first: closing it writes the final padded block and closes
                // outputStream, so the later close finds it already closed.
                if (cipherOut != null) {
                    cipherOut.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (backupSuccess) {
            DatabaseHelper myDBHelper = new DatabaseHelper(BackupLocalManager.this);
            BackupDao backupDao = new BackupDao(myDBHelper);
            backupDao.markBackupDone("bak_data_on_local_device");
            myDBHelper.close();


            //Start Delete Old File
            pruneOldBackups();
        }

    }

    /**
     * Counts every file in the backup directory, not only backups; with fewer than five it
     * returns, otherwise it sorts oldest first by last-modified time and deletes all but the
     * newest four. Example: 7 files gives filesToDelete = 7 - 4 = 3.
     */
    private void pruneOldBackups() {
        String path = StorageUtils.databaseDir(this);
        File directory = new File(path);
        File[] files = directory.listFiles();

        int BACKUPS_TO_KEEP = 4;
        if (files.length < 5) {
            return;
        }
        // Oldest first
        Arrays.sort(files, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareByLastModified((File) o1, (File) o2);
            }

            public int compareByLastModified(File f1, File f2) {

                System.out.println("value of Long: " +  Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()));
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        for (int i = 0; i < files.length; i++) {
            System.out.println(files[i].getName() + " --> Order: " + files[i].lastModified());
        }
        int filesToDelete = files.length - BACKUPS_TO_KEEP;

        for (int i = 0; i < filesToDelete; i++) {
            File file = files[i];
            try {
                // File.delete signals failure by returning false rather than throwing, so a file
                // that cannot be removed just stays.
                file.delete();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
            }

        }

    }

    private void returnToActivities() {
        Intent back = new Intent(getBaseContext(), ConfirmApiConnect.class);
        back.putExtra("doIndex", "fromActivities");
        // NEW_TASK is required because the activity is started from a service context.
        back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(back);
    }
}
