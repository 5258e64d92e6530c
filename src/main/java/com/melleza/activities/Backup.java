/*
 * Exports the app's records as a zip file that the user chooses where to save. On creation, the
 * database file named "cloud_contacts" is copied through an AES cipher into a timestamped file
 * under the app's external MedRecords/database folder. That path is recorded through BackupStore,
 * and older files in the StorageUtils database directory are pruned. The system document picker is
 * then opened; onActivityResult opens the chosen document and hands its stream to BackupTask,
 * which zips the whole MedRecords folder off the UI thread. The shared progress dialog is shown
 * before the task starts and dismissed when it ends.
 */
package com.melleza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.data.StorageUtils;
import app.data.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import app.data2.DrawableIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;

import backup.BackupStore;

public class Backup extends Activity {

    /**
     * Set by showProgress and dismissed in onBackupDone; it stays null until a destination has
     * been picked, which is why dismissProgress checks for null.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.emptyLayout);
        try
        {
            System.out.println("Begin Local Bak");
            // Without a fresh database copy the archive would hold stale records, so it stops here.
            if (!backupDatabase()) {
                showMessage("Error", getString(StringIds2.exportFailedMessage));
                return;
            }
            // Only the picker is launched here; the archive is written later, in onActivityResult,
            // after the user returns with a destination.
            createBackupFile();

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void createBackupFile() {

        // The result comes back to onActivityResult under request code 400, which must match the
        // check there or the archive is never written.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested title gets an eight-digit year, month and day stamp after "MedRecords_",
        // so the user sees one default name per day.
        String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        intent.putExtra(Intent.EXTRA_TITLE, "MedRecords_" + date);

        startActivityForResult(intent, 400);

    }

    private void showProgress() {
        progressDialog = new android.app.ProgressDialog(Backup.this);
        progressDialog.setTitle(getString(StringIds2.backupTitle));
        progressDialog.setMessage(getString(StringIds2.backupMessage));
        progressDialog.setIndeterminate(false);
        // Being cancelable lets the user dismiss the dialog, but nothing in this class cancels the
        // running task in response.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
    private void dismissProgress() {
        if(progressDialog != null ) {
            progressDialog.dismiss();
        }

    }

    /**
     * Both error and success messages end the activity when OK is pressed, so each path through
     * the backup finishes with one of these dialogs.
     */
    private void showMessage(String titel, String msg)
    {
        if (isFinishing())
        {
            // The activity has become invalid
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(Backup.this).create();
        alertDialog.setTitle(titel);
        alertDialog.setMessage(msg);
        alertDialog.setIcon(DrawableIds.alertIcon);

        alertDialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Writes either a single file or a whole directory tree into fout, and closes fout through the
     * zip stream on success. Returns false after showing the exception message.
     */
    public boolean zipToStream(String inputDirectory, OutputStream fout)
    {
        try
        {
            File inputFile = new File(inputDirectory);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fout));

            if(!inputFile.isDirectory())
            {
                byte data[] = new byte[2048];
                FileInputStream fi = new FileInputStream(inputDirectory);
                BufferedInputStream origin1 = new BufferedInputStream(fi, 2048);
                // A single file is stored under its last path segment only, so the archive holds
                // one entry at its root.
                ZipEntry entry1 = new ZipEntry(getFileName(inputDirectory));
                long timeToSet = inputFile.lastModified();

                entry1.setTime(timeToSet);
                out.putNextEntry(entry1);
                int count1;
                while ((count1 = origin1.read(data, 0, 2048)) != -1)
                {
                    out.write(data, 0, count1);
                }
            }
            else
            {
                // Subtracting the parent path's length keeps the folder's own name in entry names.
                // For /x/files/MedRecords the base length is that of "/x/files", so
                // /x/files/MedRecords/database/a.db is stored as "/MedRecords/database/a.db".
                zipDirectory(out,inputFile,inputFile.getParent().length());
            }
            out.close();

            return true;
        }catch(Exception e)
        {
            e.printStackTrace();
            // The backup task zips off the UI thread, so the dialog is shown on the UI thread.
            runOnUiThread(() -> showMessage("Error", e.getMessage()));
            return false;
        }
    }
    /**
     * Returns the text after the last '/'. For example, "a/b/c.db" gives "c.db" and "a/b/" gives
     * "b", because split drops trailing empty parts; an empty input gives back an empty string.
     */
    public String getFileName(String filePath) {
        String[] parts = filePath.split("/");
        if(parts.length == 0)
            return "";
        return parts[parts.length-1];
    }

    private void zipDirectory(ZipOutputStream zout, File folder, int basePathLength) throws IOException
    {
        File [] files = folder.listFiles();
        BufferedInputStream origin;
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Recursion passes the same base length down, so every entry name stays relative
                // to the one top-level root.
                zipDirectory(zout, file, basePathLength);
            } else
            {
                byte data[] = new byte[2048];
                String unmodifiedFilePath= file.getPath();

                String relativePath=unmodifiedFilePath.substring(basePathLength);

                FileInputStream fi= new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, 2048);

                ZipEntry entry = new ZipEntry(relativePath);
                long timeToSet= file.lastModified();

                entry.setTime(timeToSet);
                zout.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048))!= -1)
                {
                    zout.write(data, 0, count);
                }
                origin.close(); }
        }
    }
    /**
     * doInBackground runs the zipping on a worker thread, then onPostExecute delivers its result
     * to onBackupDone on the UI thread. The stream it holds is closed by zipToStream.
     */
    private class BackupTask extends AsyncTask < String , String, Boolean>
    {
        OutputStream output;
        public BackupTask(OutputStream fileOutputStream) {
            this.output=fileOutputStream;
        }

        protected Boolean runBackup(String...args)
        {
            // This folder contains the MedRecords/database subfolder that backupDatabase wrote
            // into, so the fresh encrypted copy ends up inside the archive.
            String source = Backup.this.getExternalFilesDir("MedRecords").getPath();;
            return zipToStream(source,output);
        }

        protected void onBackupDone(Boolean result)
        {
            dismissProgress();
            if (!result) return;  // zipToStream has shown the error
            showMessage(getString(StringIds2.backupDoneTitle), getString(StringIds2.backupDoneMessage));
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return runBackup(strings);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onBackupDone(aBoolean);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns something other than RESULT_OK, so nothing is zipped and no
        // dialog is shown.
        if (requestCode == 400 && resultCode == Activity.RESULT_OK)
        {
            if (data != null) {

                try {

                    showProgress();
                    OutputStream outputStream = getContentResolver().openOutputStream(data.getData());

                    // No arguments are passed; runBackup ignores them and reads its source folder
                    // itself.
                    new BackupTask(outputStream).execute();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    private boolean backupDatabase()throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException
    {

        boolean isSuccess = false;
        // The live SQLite file is copied byte for byte, not read through the database API.
        String inFileName =   getBaseContext().getDatabasePath("cloud_contacts").getPath();

        // The millisecond stamp gives names like medrecords_yyyyMMdd_HHmmss_SSS.db.crypt12, so two
        // backups in the same second still get distinct files.
        String outFileName = "medrecords_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date())+".db.crypt12";
        String distPath = Backup.this.getExternalFilesDir("MedRecords/database").getPath();
        String filePath = distPath + File.separator + outFileName;
        System.out.println("distPath = " + filePath);

        FileInputStream fis = null;
        FileOutputStream fos =  null;
        CipherOutputStream cos = null;
        try
        {
            fis = new FileInputStream(inFileName);

            fos = new FileOutputStream(new File(filePath));
            // The key is the UTF-8 bytes of a fixed string in the code. AES accepts only 16, 24 or
            // 32 bytes, and any other length makes init throw an exception, which the catch below
            // turns into a failed backup.
            SecretKeySpec key=new SecretKeySpec("REPLACE_WITH_KEY".getBytes(Charset.forName("UTF-8")),"AES");
            // Plain "AES" leaves mode and padding to the provider's default.
            Cipher c=Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, key);
            cos =new CipherOutputStream (fos,c);
            int len;
            byte[] buf = new byte[8192];
            // read returns -1 at end of file, so the loop copies in 8 KB chunks until the input is
            // exhausted.
            while ((len = fis.read(buf)) > 0)
            {
                cos.write(buf, 0, len);
            }

            try {
                // Closing the cipher stream writes the final padded block; without this the
                // encrypted file would lose its tail.
                cos.close();
                fos.close();
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This is reached only if every write succeeded; any earlier exception skips it and
            // the method reports false.
            isSuccess = true;
        }
        catch(Exception ex)
        {
            System.out.println("Error:" + ex.getMessage());
        }
        finally
        {

            // The finally block runs whether or not the copy succeeded, closing whichever streams
            // were opened before a failure.
            try {
                if(cos != null)
                    cos.close();
                if(fos != null)
                    fos.close();
                if(fis != null)
                    fis.close();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }


        }
        // Only a successful copy is logged and triggers pruning, so a failed run leaves earlier
        // backups untouched.
        if(isSuccess) {
            logBackup(filePath);
            deleteOldBackups();
        }
        return isSuccess;

    }
    /**
     * Stores the new file's path under the key "backup_database" in a BackupStore backed by a new
     * DatabaseHelper.
     */
    private void logBackup(String filePath)
    {

        DatabaseHelper databasehelper = new DatabaseHelper(Backup.this);
        BackupStore ss = new BackupStore(databasehelper);
        ss.setKey("backup_database");
        ss.save(filePath);
    }
    private void deleteOldBackups()
    {
        String currentDBPath = StorageUtils.databaseDir(Backup.this);
        File directory = new File(currentDBPath);
        File[] files = directory.listFiles();

        // With fewer than two files there is nothing older to remove.
        if(files.length < 2) {return;}
        Comparator<File> compByTime = new Comparator<File>() {
            public int compare(File f1, File f2) {
                System.out.println("value of Long: "+Long.valueOf(f1.lastModified()).compareTo( Long.valueOf(f2.lastModified())));
                return Long.valueOf(f1.lastModified()).compareTo( Long.valueOf(f2.lastModified()));
            };
        };


        // The sort is ascending by modification time, so the newest file comes last. For example,
        // times 100, 300 and 200 sort to 100, 200, 300; the loop below deletes the first two and
        // keeps 300.
        Arrays.sort(files,compByTime);

        for (int i = 0; i < files.length; i++) {

            System.out.println(""+files[i].getName()+" --> Order: "+files[i].lastModified());
        }

        // keep only the newest backup
        for (int i = 0; i < (files.length-1); i++) {
            File doomed = files[i];
            try {
                // File.delete signals most failures by returning false rather than throwing; the
                // catch only sees thrown exceptions such as SecurityException.
                doomed.delete();
            }
            catch(Exception e) {
                Log.e("tag", e.getMessage());
            }
        }
    }
}
