/*
 * Drives the backup and restore screens and services end to end and checks what ends up in the
 * patients table, the local backup folder and the alarm schedule. Each test starts from the two
 * patients that the @Before method stores. It then runs a screen or service and answers the
 * document pickers or sign-in screens that it starts. Background work is let run either by polling
 * with await or by draining the main looper. The local copies that BackupLocalManager and Backup
 * write are what the RestoreLocalDb tests read back. Whether RestoreLocalDb restores depends on
 * the plan being marked through TestStoreKey.
 */
package com.melleza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.melleza.MainActivitySp;
import com.melleza.activities.Backup;
import com.melleza.activities.Restore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.data.StorageUtils;

/**
 * The two shadow classes take the place of the purchase and key checks. The classes listed under
 * instrumentedPackages are instrumented so that those shadows can reach them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayStoreOwning.class, TestStoreKey.class},
        instrumentedPackages = {"com.android.billingclient.api.BillingClient$Builder", "com.melleza.billing.BillingHelper"})
public class BackupRestoreTest {

    private final Context app = RuntimeEnvironment.getApplication();
    // Reopened in every @Before, so each test sees the two freshly inserted patients.
    private DatabaseHelper db;

    /** Serves the zip the user picks in the document picker. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. It must be set before a
         * restore opens the picked Uri.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/zip"; }
        /**
         * Ignores every argument and always answers with one row that holds only the display name,
         * which is all that is needed to name the picked zip.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"MedRecords_20240115.zip"});
            return cursor;
        }
        /**
         * Ignores the Uri and the requested mode and always serves the static file read-only, so
         * any Uri under this provider's authority reads the same zip.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void storeTwoPatients() {
        // Empties PlayStoreOwning.owned, so that a purchase recorded in one test does not carry
        // into the next.
        PlayStoreOwning.owned.clear();
        db = new DatabaseHelper(app);
        db.runStatement("insert into patients (item_id, item_type, f2) values ('1.', '5.', 'Jane Roe')");
        db.runStatement("insert into patients (item_id, item_type, f2) values ('2.', '5.', 'John Doe')");
    }

    // Joins every patient name with ';', so both stored patients read as "Jane Roe;John Doe" and a
    // single remaining one reads as "Jane Roe".
    private String patients() {
        return db.queryFirstString("select group_concat(f2, ';') from patients");
    }

    // Polls up to 200 times with 25 ms sleeps, about 5 seconds in all, and drains the main looper
    // each round so that work posted back from background threads can finish. The final assert
    // fails the test if the condition never came true.
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // Sorted by name, so the lowest date stamp comes first and the last entry is the one whose
    // name sorts highest.
    private File[] localBackups() {
        File[] files = new File(StorageUtils.databaseDir(app)).listFiles((dir, name) -> name.startsWith("medrecords_"));
        Arrays.sort(files);
        return files;
    }

    @Test
    public void backsUpToAZipAndRestoresIt() throws Exception {
        // Setting up Backup immediately asks for a save location. The test answers that request
        // with a file Uri in the cache directory.
        Backup backup = Robolectric.buildActivity(Backup.class, new Intent()).setup().get();
        Intent save = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File zip = new File(app.getCacheDir(), "MedRecords_20240115.zip");
        shadowOf(backup).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // Waits both for bytes in the zip and for a dialog, so the write has finished before the
        // data is wiped.
        await(() -> zip.length() > 0 && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);

        // Clears the table and every local copy, so the only place the patients can come back from
        // is the picked zip.
        db.runStatement("delete from patients");
        for (File f : localBackups()) f.delete();
        Documents.file = zip;
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Restore restore = Robolectric.buildActivity(Restore.class, new Intent()).setup().get();
        Intent open = shadowOf(restore).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // The Uri's authority matches the one registered for Documents, so the restore reads the
        // zip written above.
        shadowOf(restore).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/zip")));
        await(restore::isFinishing);

        // Restore has to finish first, which await ensures, otherwise the table could still be
        // empty here.
        assertEquals("Jane Roe;John Doe", patients());
    }

    @Test
    public void aBackupThatFailsShowsTheErrorAndNoSuccess() throws Exception {
        Backup backup = Robolectric.buildActivity(Backup.class, new Intent()).setup().get();
        Intent save = shadowOf(backup).getNextStartedActivity();
        Uri full = Uri.parse("content://test.documents/full");
        // Every write throws, so the backup fails as soon as it starts writing to this Uri.
        shadowOf(backup.getContentResolver()).registerOutputStream(full, new java.io.OutputStream() {
            @Override public void write(int b) throws java.io.IOException { throw new java.io.IOException("No space left"); }
        });
        shadowOf(backup).receiveResult(save, Activity.RESULT_OK, new Intent().setData(full));
        // Captured before waiting, so that the dialog read after it has closed can be told apart
        // from the progress dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        await(() -> !progress.isShowing());
        AlertDialog zipError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(zipError).getTitle().toString());

        // With the database closed and its file deleted, a new Backup must not start the save
        // picker and must show a fresh error dialog instead.
        db.close();
        app.deleteDatabase("cloud_contacts");
        backup = Robolectric.buildActivity(Backup.class, new Intent()).setup().get();
        assertEquals(null, shadowOf(backup).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != zipError);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void dailyLocalBackupWritesAnEncryptedCopyAndKeepsFour() throws Exception {
        // Four older copies with ascending modification times, named 20200100 to 20200103. Their
        // names sort in the same order as their times.
        for (int i = 0; i < 4; i++) {
            File old = new File(StorageUtils.databaseDir(app), "medrecords_2020010" + i + "_000000.db.crypt12");
            assertTrue(old.createNewFile());
            old.setLastModified(1_600_000_000_000L + i);
        }
        BackupLocalManager service = Robolectric.buildService(BackupLocalManager.class, new Intent()).create().get();
        // Calls onHandleWork directly, so the backup runs synchronously on the test thread.
        service.onHandleWork(new Intent());

        File[] kept = localBackups();
        // Five files would exist after the new copy. Still having four, with the first name no
        // longer 20200100, shows that the oldest copy was dropped.
        assertEquals(4, kept.length);
        assertFalse(kept[0].getName().contains("20200100"));
        // Reads the first 15 bytes of the file that sorts last. If they are not the plain SQLite
        // header, the copy is not stored as a bare database.
        byte[] head = new byte[15];
        try (FileInputStream in = new FileInputStream(kept[3])) {
            assertEquals(15, in.read(head));
        }
        assertFalse(new String(head).startsWith("SQLite format 3"));
        // The service also records today's date against the local-backup option in the propereties
        // table.
        assertEquals(AppUtils.getTodayDate(), db.queryFirstString("select f3 from propereties where item_type='40.' and f2='bak_data_on_local_device'"));
    }

    @Test
    public void restoreLocalBringsBackTheNewestCopyWhenThePlanIsOwned() throws Exception {
        // A copy holding both patients is written before one of them is deleted, so a successful
        // restore is visible as the second name coming back.
        Robolectric.buildService(BackupLocalManager.class, new Intent()).create().get().onHandleWork(new Intent());
        db.runStatement("delete from patients where item_id='2.'");
        TestStoreKey.own("bak_data_on_local_device");

        // The extra tg=restLocalDb asks for a local restore. Restoring also goes on to start
        // BackupLocal, which is asserted below.
        RestoreLocalDb restore = Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restLocalDb")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Jane Roe;John Doe", patients());
        assertEquals(BackupLocal.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocalBackupCutShortLeavesTheRecordsAsTheyWere() throws Exception {
        // Keeps only half of the newest copy plus one byte, for example 1000 bytes become 501.
        // Nothing is deleted from the table, so any damage done by the restore would show.
        Robolectric.buildService(BackupLocalManager.class, new Intent()).create().get().onHandleWork(new Intent());
        File backup = localBackups()[localBackups().length - 1];
        byte[] whole = java.nio.file.Files.readAllBytes(backup.toPath());
        java.nio.file.Files.write(backup.toPath(), Arrays.copyOf(whole, whole.length / 2 + 1));
        TestStoreKey.own("bak_data_on_local_device");

        Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restLocalDb")).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Jane Roe;John Doe", patients());
    }

    @Test
    public void restoreLocalBringsBackTheCopyOfAZipBackup() throws Exception {
        // Only setting up Backup, with no answer to the save picker, already leaves a local copy
        // for RestoreLocalDb to find.
        Robolectric.buildActivity(Backup.class, new Intent()).setup();
        db.runStatement("delete from patients");
        TestStoreKey.own("bak_data_on_local_device");

        Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restLocalDb")).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Jane Roe;John Doe", patients());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyEnablesNothing() throws Exception {
        // The purchase is present only through PlayStoreOwning and is never marked through
        // TestStoreKey, so it must not enable the local-backup option or lead to BackupLocal.
        PlayStoreOwning.own("unlimited_data_subscription");

        RestoreLocalDb restore = Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restLocalDb")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new BackupDao(db).isOptionEnabled("bak_data_on_local_device"));
        assertEquals(null, shadowOf(restore).getNextStartedActivity());
    }

    @Test
    public void restoreLocalIsRefusedWithoutThePlan() throws Exception {
        Robolectric.buildService(BackupLocalManager.class, new Intent()).create().get().onHandleWork(new Intent());
        db.runStatement("delete from patients where item_id='2.'");

        // tg=restCloudDb with no plan owned. The deleted patient must stay deleted, and no screen
        // may follow.
        RestoreLocalDb restore = Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restCloudDb")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Jane Roe", patients());
        assertEquals(null, shadowOf(restore).getNextStartedActivity());
    }

    @Test
    public void theEndOfARestoreArmsBothDailyBackups() {
        // The doIndex=fromRestore extra leads BackupLocal to ConfirmApiConnect. That screen is
        // then run with the same intent, and its sign-in request is answered with an account for
        // the Drive file scope.
        BackupLocal local = Robolectric.buildActivity(BackupLocal.class, new Intent().putExtra("doIndex", "fromRestore")).setup().get();
        Intent confirm = shadowOf(local).getNextStartedActivity();
        ConfirmApiConnect check = Robolectric.buildActivity(ConfirmApiConnect.class, confirm).setup().get();
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", GoogleSignIn.getAccountForScopes(app, Drive.SCOPE_FILE)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivitySp.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly two alarms are expected. Each repeats daily, fires at 00:00 or 00:30, and lies
        // in the future. The loop does not check which alarm takes which of the two times.
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) == 0 || at.get(Calendar.MINUTE) == 30);
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
    }
}
