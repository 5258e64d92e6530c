/*
 * Runs the cloud features of the app as a user would reach them: sign-in from app start, upload of
 * the local patients and visits, live pulls and deletes from the home screen, download from the
 * menu, and the queue of attachment uploads and deletes. The helpers chain screens together:
 * signIn(uid) starts CheckPurchase, which leads to CloudHandler. There, the sign-in hub is
 * answered with an account built from the uid, and the intent returned is handed to InsertData by
 * uploadAll. Results are read back by querying the named collection for documents whose unit_id
 * matches the uid, alongside the local tables and the BackupStore.
 */
package com.melleza.firestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.melleza.AppStartTest;
import com.melleza.CheckPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.data.DatabaseHelper;
import app.doctor.PersonRepository;
import backup.BackupStore;

/** The cloud jobs from the app's start, with the replacement store, storage and sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own
     * DatabaseHelper from this field.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(context);

    /**
     * Runs every task queued on the main looper. This is where listeners of completed cloud tasks
     * get to run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A registered doctor who bought the cloud plan, with two patients and a note for each. */
    private void storeAccountWithPatients() {
        // After the login record and the doctor unit, the cloud_storage_for_doctors subscription
        // is saved, which makes CheckPurchase send the app towards sign-in.
        db.insertLoginRecord("", "", "", "", "1.", "", "1.", "1", "");
        new PersonRepository().insertUnit("doctor", db);
        new BackupStore(db).saveSubscription("cloud_storage_for_doctors");
        // Patients 101. and 102. each get one visit, with ids 5101. and 5102., whose f10 holds the
        // patient's id.
        for (String id : new String[]{"101.", "102."}) {
            db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f2, f6) values (?, '6.', ?, '[]')",
                    new Object[]{id, "Patient " + id});
            db.getWritableDatabase().execSQL("insert into visits (item_id, item_type, f2, f6, f9, f10) values (?, '70.', 'note', '[]', '01/02/2024', ?)",
                    new Object[]{"5" + id, id});
        }
    }

    /** The result the Google sign-in screen gives back: an account whose ID token names the user. */
    private static Intent googleSignInResult(String uid) throws Exception {
        // The token has three dot-separated parts. Its middle part is the claims JSON in URL-safe
        // Base64 without line breaks, so the uid is the token's sub claim.
        String claims = "{\"sub\":\"" + uid + "\",\"email\":\"" + uid + "@example.org\",\"name\":\"Dr " + uid + "\"}";
        String token = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP) + ".sig";
        // The expiry is Long.MAX_VALUE / 1000, which can be multiplied back by 1000 without
        // overflowing a long.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(uid, token, uid + "@example.org", "Dr " + uid,
                null, null, null, Long.MAX_VALUE / 1000, uid, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** Signs in on the sign-in screen that the intent opens; returns the next screen's intent. */
    private Intent signIn(Intent cloud, String uid) throws Exception {
        // Signing out first makes sure CloudHandler always asks for a sign-in, even if an earlier
        // test left a signed-in user behind.
        FirebaseAuth.getInstance().signOut();
        assertEquals(CloudHandler.class.getName(), cloud.getComponent().getClassName());
        CloudHandler handler = Robolectric.buildActivity(CloudHandler.class, cloud).setup().get();
        Intent signInScreen = shadowOf(handler).getNextStartedActivity();
        assertTrue(signInScreen.getComponent().getClassName().endsWith("SignInHubActivity"));
        shadowOf(handler).receiveResult(signInScreen, Activity.RESULT_OK, googleSignInResult(uid));
        // The handler's next screen starts only after the sign-in result has been handled on the
        // main looper.
        idle();
        return shadowOf(handler).getNextStartedActivity();
    }

    /** Starts the app, which leads a pending cloud plan to the sign-in; returns the next screen's intent. */
    private Intent signIn(String uid) throws Exception {
        // Started the way the launcher would start the app. The screen CheckPurchase starts next
        // must be CloudHandler, which the other signIn asserts.
        Activity start = Robolectric.buildActivity(CheckPurchase.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
        return signIn(shadowOf(start).getNextStartedActivity(), uid);
    }

    /** Signs in and runs the upload of all local data; returns the screen the app restarts with. */
    private Intent uploadAll(String uid) throws Exception {
        Activity upload = Robolectric.buildActivity(InsertData.class, signIn(uid)).setup().get();
        idle();
        return shadowOf(upload).getNextStartedActivity();
    }

    private static QuerySnapshot documents(String collection, String uid) {
        // Blocks on nothing. getResult assumes the query task has already completed, which these
        // tests rely on.
        return FirebaseFirestore.getInstance().collection(collection).whereEqualTo("unit_id", uid).get().getResult();
    }

    @Test
    public void signInWithGoogleLeadsToTheUploadOfTheAccount() throws Exception {
        storeAccountWithPatients();
        // The uid, the email taken from the account, and the pending subscription's sku are all
        // passed on to InsertData.
        Intent next = signIn("uid-sign");
        assertEquals(InsertData.class.getName(), next.getComponent().getClassName());
        assertEquals("uid-sign", next.getStringExtra("user_id"));
        assertEquals("uid-sign@example.org", next.getStringExtra("user_email"));
        assertEquals("cloud_storage_for_doctors", next.getStringExtra("sku"));
    }

    @Test
    public void uploadPutsPatientsAndVisitsInTheStoreAndActivatesThePlan() throws Exception {
        storeAccountWithPatients();
        Intent restart = uploadAll("uid-up");
        assertEquals(CheckPurchase.class.getName(), restart.getComponent().getClassName());
        assertEquals(2, documents("patients", "uid-up").size());
        HashSet<Object> patientIds = new HashSet<>();
        for (QueryDocumentSnapshot patient : documents("patients", "uid-up")) patientIds.add(patient.getId());
        assertEquals(2, documents("visits", "uid-up").size());
        // Every visit's f10 must be one of the uploaded patient document ids. This also shows that
        // each document id is the local item_id.
        for (QueryDocumentSnapshot visit : documents("visits", "uid-up")) assertTrue(patientIds.contains(visit.get("f10")));
        assertTrue(new BackupStore(db).isActive("cloud_storage_for_doctors"));
    }

    @Test
    public void anUploadStepThatFailsStopsTheChainAndTellsTheUser() throws Exception {
        // A batch whose second statement fails reports false and leaves no row from its first
        // statement, so a batch is applied whole or not at all.
        assertFalse(db.executeBatch(new String[]{"insert into patients (item_id, item_type) values ('9.', '6.')", "insert into nowhere values (1)"}));
        assertEquals("0", db.queryFirstString("select count(*) from patients where item_id='9.'"));

        storeAccountWithPatients();
        InsertData upload = Robolectric.buildActivity(InsertData.class, signIn("uid-read")).setup().get();
        idle();
        // Shown by hand, so the test can check that the failure path closes it.
        upload.progressDialog.show();
        // A failed task passed through the timestamp listener to the upload listener must close
        // the progress dialog and show the exception's message as a toast.
        new TimestampCompleteListener(new UploadSuccessListener(upload, null, new HashMap(), "101."))
                .onComplete(Tasks.forException(new Exception("offline")));
        assertFalse(upload.progressDialog.isShowing());
        assertEquals("offline", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeScreenPullsAChangedPatientAndADeleteMarksItsDocument() throws Exception {
        storeAccountWithPatients();
        uploadAll("uid-live");
        // Changes the remote copy of one uploaded patient. Launching the home screen afterwards
        // must pull the new name into the row with the same item_id.
        String id = documents("patients", "uid-live").iterator().next().getId();
        Map<String, Object> change = new HashMap<>();
        change.put("id", id);
        change.put("f2", "Renamed elsewhere");
        new FirestoreSyncer(db).replaceDocument(change, "patients", null, 0);

        Activity home = AppStartTest.launch();
        idle();
        assertEquals("Renamed elsewhere", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "select f2 from patients where item_id=?", new String[]{id}));

        ListView list = home.findViewById(app.data2.ViewIds.homePatientList);
        // Opens the first listed patient's details and confirms deletion. Exactly one document
        // becomes marked deleted=true, and one local row is left.
        list.getAdapter().getView(0, null, list).findViewById(app.data2.ViewIds.patientDetailsButton).performClick();
        Activity patient = Robolectric.buildActivity(com.melleza.patient.DisplayPatientInfo.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        patient.findViewById(app.data2.ViewIds.deleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        int deleted = 0;
        for (QueryDocumentSnapshot doc : documents("patients", "uid-live")) if (Boolean.TRUE.equals(doc.get("deleted"))) deleted++;
        assertEquals(1, deleted);
        assertEquals(1, db.queryToJsonArray("select item_id from patients").length());
    }

    @Test
    public void downloadFromTheHomeMenuBringsTheClearedRowsBack() throws Exception {
        storeAccountWithPatients();
        uploadAll("uid-down");
        Activity home = AppStartTest.launch();
        idle();
        // Both tables are emptied after the upload, so the download alone must restore both
        // patients and both visits before the app restarts at CheckPurchase.
        db.getWritableDatabase().execSQL("delete from patients");
        db.getWritableDatabase().execSQL("delete from visits");
        shadowOf(home).clickMenuItem(app.data2.ViewIds.downloadCloudItem);
        CloudHandler handler = Robolectric.buildActivity(CloudHandler.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // No sign-in answer is given here. CloudHandler's next intent is handed straight to
        // GetData.
        Activity download = Robolectric.buildActivity(GetData.class, shadowOf(handler).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(2, db.queryToJsonArray("select item_id from patients").length());
        assertEquals(2, db.queryToJsonArray("select item_id from visits").length());
        assertEquals(CheckPurchase.class.getName(), shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadWithNothingInTheCloudOffersThePlans() throws Exception {
        // No subscription is saved and nothing was uploaded for uid-empty, so the download finds
        // nothing. Its dialog's positive button leads to PurchasePrepare with tg=upgradeToCloud.
        db.insertLoginRecord("", "", "", "", "1.", "", "1.", "1", "");
        new PersonRepository().insertUnit("doctor", db);
        Activity home = AppStartTest.launch();
        shadowOf(home).clickMenuItem(app.data2.ViewIds.downloadCloudItem);
        Activity download = Robolectric.buildActivity(GetData.class,
                signIn(shadowOf(home).getNextStartedActivity(), "uid-empty")).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent plans = shadowOf(download).getNextStartedActivity();
        assertEquals(com.melleza.library.PurchasePrepare.class.getName(), plans.getComponent().getClassName());
        assertEquals("upgradeToCloud", plans.getStringExtra("tg"));
    }

    @Test
    public void queuedAttachmentIsUploadedAndARemovedOneDeleted() throws Exception {
        // The fifth field of the login record is set to the same uid that the storage path begins
        // with below.
        db.insertLoginRecord("", "", "", "", "uid-files", "", "uid-files", "1", "");
        // Robolectric's networks have no type names; a device's are "WIFI" and "MOBILE".
        for (NetworkInfo network : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // A one-byte image inside the app's media images folder. It is listed in the JSON form the
        // repository takes, keyed "0" with mediaType img.
        File photo = new File(context.getExternalFilesDir("MedRecords/media/images"), "a.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(1);
        }
        String files = "[{\"0\":\"" + photo.getPath() + "\",\"mediaType\":\"img\"}]";
        File copy = new File(context.getCacheDir(), "copy.jpg");

        // Queues the upload, then runs the worker synchronously. The file must then be readable at
        // uid-files/images/a.jpg, and nothing may be left pending.
        PendingFileRepository.uploadFiles(files, context, db);
        Robolectric.setupService(FileUploadManager.class).onHandleWork(new Intent());
        idle();
        assertTrue(FirebaseStorage.getInstance().getReference().child("uid-files/images/a.jpg").getFile(copy).isSuccessful());
        assertNull(new PendingFileRepository(db).findPendingUpload());

        // The old list holds the photo and the new list is empty, so the photo is queued for
        // deletion. After the delete worker runs, downloading it fails and the deletion queue is
        // empty.
        PendingFileRepository.deleteFilesExcept(files, "[]", context, db);
        Robolectric.setupService(FileDeleteManager.class).onHandleWork(new Intent());
        idle();
        assertFalse(FirebaseStorage.getInstance().getReference().child("uid-files/images/a.jpg").getFile(copy).isSuccessful());
        assertNull(new PendingFileRepository(db).findPendingDeletion());
    }
}
