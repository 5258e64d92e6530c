/*
 * Restores the app database from a backup archive the user picks. onCreate opens the system
 * document picker for zip files. onActivityResult checks the chosen file's display name and MIME
 * type, shows a progress dialog and hands the opened stream to RestoreTask. On a background thread
 * the task unzips the archive into the app's external files directory and then calls
 * decryptBackup. decryptBackup uses findLatestBackup to pick the newest matching file and decrypts
 * it into the database path. progressDialog links showProgress, called before the task starts, to
 * dismissProgress, called when it ends.
 */
package com.melleza.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import com.melleza.CheckPurchase;

import app.data2.DrawableIds;
import app.data2.StringIds;
import app.data.AppUtils;
import app.data.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Restore extends AppCompatActivity {

	/**
	 * Raw AsyncTask: the Object-based doInBackground and onPostExecute cast their arguments and
	 * forward them to the String and Boolean versions below.
	 */
	private class RestoreTask extends AsyncTask {

		public RestoreTask(InputStream inputStream) {

			this.inputStream = inputStream;

		}

		/**
		 * Runs off the UI thread, with unzip and decryption in sequence so they never overlap. Key
		 * and cipher setup exceptions are only printed, and the result is true in every case, so
		 * onRestoreDone dismisses the dialog either way.
		 */
		protected Boolean doInBackground(String... folder) {

			File directory = new File(getExternalFilesDir("").getPath());
			AppUtils.unzip(inputStream, directory);
			try {
				decryptBackup();
				System.out.println("time2 = " + new Date().getTime());
			} catch (InvalidKeyException | NoSuchPaddingException
					| NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return true;
		}

		InputStream inputStream;

		protected void onRestoreDone(Boolean result) {

			dismissProgress();
		}

		/**
		 * The cast succeeds because onActivityResult passes a String[] to execute, and that array
		 * arrives here unchanged as the varargs array.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			return doInBackground((String[]) objects);
		}

		@Override
		protected void onPostExecute(Object o) {
			onRestoreDone((Boolean) o);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Skips the dialog while the activity is finishing, because its window is being torn down. The
	 * empty OK listener still closes the dialog, since AlertDialog buttons dismiss it by default.
	 */
	private void showAlert(String title, String message) {

		if (isFinishing()) {
			return;
		}

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon(DrawableIds.alert_icon);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
	}

	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openFilePicker();

	}

	/**
	 * Returns the most recently modified file whose name contains medrecords_, or null. The sort
	 * is ascending by lastModified, so the backward loop meets the newest file first. For example,
	 * with a (100, medrecords_1), b (300, notes) and c (200, medrecords_2), the order is a, c, b,
	 * and c is returned.
	 */
	private File findLatestBackup() {

		String backupFolder = StorageUtils.databaseDir(this.getBaseContext());
		File f = new File(backupFolder);
		File[] files = f.listFiles();

		if (files.length == 0) {
			return null;
		}

		File backup = null;

		Arrays.sort(files, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {

				return compareFiles((File) o1, (File) o2);

			}

			int compareFiles(File f1, File f2) {
				System.out.println("value of Long: "
						+ Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()));
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});

		for (int i = files.length - 1; i >= 0; i--) {
			if (files[i].getName().indexOf("medrecords_") != -1) {
				backup = files[i];
				break;
			}
		}
		return backup;
	}

	// Decrypts the newest backup file over the app database, then restarts at CheckPurchase.
	private void decryptBackup() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

		String key = "REPLACE_WITH_KEY";
		String destinationFile = this.getBaseContext().getDatabasePath("cloud_contacts").getPath();

		File encryptedFile = findLatestBackup();

		if (encryptedFile == null) {
			System.out.println("Continue-->Stop");
			return;
		} else {
			System.out.println("Continue-->");
		}

		FileInputStream fis = null;
		CipherInputStream cis = null;
		OutputStream os = null;
		// True only when the whole copy was written and the rename succeeded. The finally block
		// uses it to choose between moving on to CheckPurchase and deleting the temporary file
		// with an alert.
		boolean restored = false;

		try {
			fis = new FileInputStream(encryptedFile);
			os = new FileOutputStream(destinationFile + ".restore");
			// The key's UTF-8 bytes are used directly as the AES key, so their count must be a
			// valid AES key length, or cipher.init throws InvalidKeyException.
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			cis = new CipherInputStream(fis, cipher);
			byte[] b = new byte[8192];
			int i = cis.read(b);
			while (i > 0) {
				os.write(b, 0, i);
				i = cis.read(b);
			}
			os.close();
			// The database file is replaced only by this rename, after the output is closed. An
			// IOException during the copy therefore leaves the existing database untouched, and
			// renameTo reports failure by returning false rather than throwing.
			restored = new File(destinationFile + ".restore").renameTo(new File(destinationFile));
		} catch (final IOException e) {
			System.out.print("Decryption incompleted");
		} finally {
			try {
				os.close();
				cis.close();
				fis.close();
				System.out.print("Decryption completed");
				if (restored) {
					Intent intent = new Intent(this, CheckPurchase.class);
					startActivity(intent);
					finish();
				} else {
					new File(destinationFile + ".restore").delete();
					// This runs on the task's background thread, so the alert is posted to the UI
					// thread.
					runOnUiThread(() -> showAlert("", getString(StringIds.bad_backup)));
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matched in onActivityResult, so only this picker's result starts a restore.
	 */
	private static final int REQUEST_CODE_OPEN_DIRECTORY = 300;

	private void openFilePicker() {

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		startActivityForResult(intent, REQUEST_CODE_OPEN_DIRECTORY);
	}

	private void showProgress() {

		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(StringIds.restore_data));
		progressDialog.setMessage(getString(StringIds.working_please_wait));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);

		progressDialog.show();

	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (requestCode == REQUEST_CODE_OPEN_DIRECTORY && resultCode == Activity.RESULT_OK) {

			if (resultIntent != null) {

				try {
					String s = null;

					Uri fileUri = resultIntent.getData();
					Cursor returnCursor =
							getContentResolver().query(fileUri, null, null, null, null);
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					returnCursor.moveToFirst();
					s = returnCursor.getString(nameIndex);

					ContentResolver cr = getContentResolver();
					String mime = cr.getType(fileUri);

					// Both checks must pass. MedRecords_backup.zip reported as application/zip
					// proceeds, but medrecords.zip fails because contains is case-sensitive. A
					// rejected pick shows the alert and starts no task.
					if (s.contains("MedRecords") && mime.equals("application/zip")) {
						showProgress();
					} else {
						System.out.println("It is in");
						showAlert("", getString(StringIds.bad_backup));
						return;
					}

					// The stream is opened only after validation and is read by the task during
					// unzip.
					InputStream in = cr.openInputStream(resultIntent.getData());

					RestoreTask restoreTask = new RestoreTask(in);
					restoreTask.execute(new String[0]);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
