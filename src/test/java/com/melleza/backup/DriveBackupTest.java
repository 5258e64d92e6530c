/*
 * Tests the cloud backup and restore paths, with the store and the job queue replaced by test
 * shadows. Work enqueued by the receivers lands in the shared JobQueue list. runJobs builds a
 * service for each entry and calls its onHandleWork through reflection, so steps that enqueue
 * further steps run in turn. A restore is driven by followScreens, which builds each started
 * screen and answers the sign-in screen with an account holding the file scope. Tests cover a
 * backup with an attachment followed by a restore, two uploads queued together, and a boot with no
 * plan.
 */
package com.melleza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.melleza.AppStartTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import app.data.DatabaseHelper;

/**
 * instrumentedPackages makes the listed classes instrumented, so the shadows named beside them can
 * take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayStoreOwning.class, TestStoreKey.class, JobQueue.class},
        instrumentedPackages = {"com.android.billingclient.api.BillingClient$Builder", "com.melleza.billing.BillingHelper", "androidx.core.app.JobIntentService"})
public class DriveBackupTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Both lists are static fields on the shadows, so they are emptied before each test to
        // keep leftovers from being run or counted.
        JobQueue.work.clear();
        PlayStoreOwning.owned.clear();
        // what Google's sign-in screen stores once the user signed in
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignIn.getAccountForScopes(app, Drive.SCOPE_FILE));
    }

    /** Runs the enqueued background steps, each to its end, as the system would. */
    private void runJobs() throws Exception {
        // The cap of 200 stops a job that keeps enqueuing itself. The assertion after the loop
        // then fails if work is still queued.
        for (int i = 0; i < 200 && !JobQueue.work.isEmpty(); i++) {
            Object[] next = JobQueue.work.remove(0);
            Intent intent = (Intent) next[1];
            // The service is only created, not started, since its work is handed to it directly
            // below.
            ServiceController<?> service = Robolectric.buildService((Class) next[0], intent).create();
            // onHandleWork is protected on JobIntentService, so it is looked up there and made
            // accessible. Calling it runs the job on the test thread.
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            // The looper is drained after the work and again after destroy, so callbacks posted by
            // either finish before the next job.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(JobQueue.work.isEmpty());
    }

    /** Follows the screens the restore opens, answering Google sign-in, until it is back home. */
    private void followScreens(Activity from) {
        // The cap of 50 ends a chain of screens that never returns home.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            // Following stops when nothing was started, when the intent names no component, or
            // when BackupLocal is started.
            if (next == null || next.getComponent() == null || next.getComponent().getClassName().equals(BackupLocal.class.getName())) return;
            // The sign-in screen is not built. Its result is delivered with an account carrying
            // the file scope, and the same screen is read again for what it starts next.
            if (next.getComponent().getClassName().contains("SignInHub")) {
                shadowOf(from).receiveResult(next, Activity.RESULT_OK,
                        new Intent().putExtra("googleSignInAccount", GoogleSignIn.getAccountForScopes(app, Drive.SCOPE_FILE)));
                continue;
            }
            // Otherwise the started screen is built, and its starts are the ones read on the next
            // pass.
            from = (Activity) Robolectric.buildActivity((Class) classOf(next), next).setup().get();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDailyDriveBackupUploadsTheDatabaseAndAnAttachmentWhichARestoreBringsBack() throws Exception {
        // A three-byte image is written, and its path is stored in f6 as a JSON array of objects
        // keyed by "0".
        File photo = new File(app.getExternalFilesDir("MedRecords/media/images"), "rash.jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        DatabaseHelper db = new DatabaseHelper(app);
        db.runStatement("insert into patients (item_id, item_type, f2, f6) values (?, '5.', 'Jane Roe', ?)", new Object[]{"1.",
                new JSONArray().put(new JSONObject().put("0", photo.getPath())).toString()});

        // The receiver is called directly with an empty intent, then its jobs are run to the end.
        new AlarmReceiver().onReceive(app, new Intent());
        runJobs();
        // the next day's run uploads the database again, now knowing the attachment's Drive id
        db.runStatement("update propereties set f3='01/01/2020' where item_type='38.'");
        new AlarmReceiver().onReceive(app, new Intent());
        runJobs();

        // The row and the file are removed first, so only the restore can make them exist again.
        db.runStatement("delete from patients");
        assertTrue(photo.delete());
        // Marks the Drive backup item as owned in the shadowed store before the restore starts.
        TestStoreKey.own("bak_data_on_google_drive");
        // The restore screen is started with the tg extra set for the cloud restore.
        followScreens(Robolectric.buildActivity(RestoreLocalDb.class, new Intent().putExtra("tg", "restCloudDb")).setup().get());

        assertEquals("Jane Roe", db.queryFirstString("select f2 from patients"));
        assertTrue(photo.exists());
    }

    @Test
    public void twoUploadsQueuedTogetherEachUploadTheirOwnFile() throws Exception {
        new AlarmReceiver().onReceive(app, new Intent());
        runJobs();
        // recId is the id of the properties row that the first run left behind, and both uploads
        // carry it.
        String recId = new DatabaseHelper(app).queryFirstString("select item_id from propereties where item_type='38.'");
        // Both requests name the same source file and differ only in fileName. They are enqueued
        // before either runs, so the jobs execute back to back.
        for (String name : new String[]{"first.db", "second.db"}) {
            JSONObject data = new JSONObject().put("recID", recId).put("fName", "database").put("fileName", name)
                    .put("mimeType", "application/x-sqlite3").put("filePath", app.getDatabasePath("cloud_contacts").getPath())
                    .put("atable", "unit").put("oldDriveID", "");
            BackupDatabaseFileViaName.start(app, new Intent(app, BackupDatabaseFileViaName.class).putExtra("data", data.toString()));
        }
        runJobs();

        DriveResourceClient drive = Drive.getDriveResourceClient(app, GoogleSignIn.getAccountForScopes(app, Drive.SCOPE_FILE));
        for (String name : new String[]{"first.db", "second.db"}) {
            // Each title must match exactly one Drive file, so neither upload replaced or repeated
            // the other.
            assertEquals(1, drive.query(new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, name)).build()).getResult().getCount());
        }
    }

    @Test
    public void aBackupRunWithNoPlanLeavesTheDailyBackupUnarmedAtTheNextBoot() throws Exception {
        // The app is launched, then a local backup run goes through its jobs while no purchase is
        // owned, since setup cleared the owned list.
        AppStartTest.launch();
        new AlarmLocalBakReceiver().onReceive(app, new Intent());
        runJobs();
        // A boot-completed broadcast goes to the same receiver. With no plan, it must neither
        // enqueue work nor arm any alarm.
        new AlarmLocalBakReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(JobQueue.work.isEmpty());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
