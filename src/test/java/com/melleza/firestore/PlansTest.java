/*
 * Tests the plans screen, the purchase flow and the free-patient trial against a fresh
 * DatabaseHelper. The plans screen reads the stored subscription when it is created, so each check
 * builds a new one through plans(). Launching CheckPurchase with the app's launch intent stands
 * for the next app start, when the store's report decides whether a saved plan stays in force. The
 * purchase tests show that an offline store and an unverifiable signature both leave no plan row
 * and start no activity. The last test moves the trial start date to show when the trial expires.
 */
package com.melleza.firestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melleza.CheckPurchase;
import com.melleza.backup.PlayStoreOwning;
import com.melleza.library.PurchasePrepare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.patient.PatientRepository;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class PlansTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;

    @Before
    public void openDatabase() {
        // A new helper for each test, so state saved by one test does not carry over to the next.
        db = new DatabaseHelper(app);
    }

    private SubscribeHelpJ plans() {
        // Each call builds and sets up a new plans screen, so it shows whatever subscription is
        // stored at that moment.
        return Robolectric.buildActivity(SubscribeHelpJ.class, new Intent()).setup().get();
    }

    private String plansStored() {
        // queryFirstString returns the count as text, so "0" means no plan row is stored.
        return db.queryFirstString("select count(*) from unit where item_type='14.'");
    }

    @Test
    public void plansScreenOffersEveryPlanAndMarksTheOneOwned() {
        SubscribeHelpJ fresh = plans();
        // With nothing bought, the person plans are shown, the upgrade is offered and the owned
        // badge is hidden.
        assertEquals(View.VISIBLE, fresh.findViewById(ViewIds.person_layout).getVisibility());
        assertTrue(fresh.findViewById(ViewIds.doc_local_upgrade).isEnabled());
        assertEquals(View.GONE, fresh.findViewById(ViewIds.doc_local_image).getVisibility());

        // Once a plan is saved, the next screen built shows it as owned and stops offering it.
        new BackupStore(db).saveSubscription("unlimited_data_subscription");
        SubscribeHelpJ owned = plans();
        assertEquals(View.VISIBLE, owned.findViewById(ViewIds.doc_local_image).getVisibility());
        assertFalse(owned.findViewById(ViewIds.doc_local_upgrade).isEnabled());
        assertEquals(View.GONE, owned.findViewById(ViewIds.person_layout).getVisibility());
    }

    @Test
    @Config(shadows = PlayStoreOwning.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
    public void aPlanTheStoreStopsReportingIsNoLongerInForceAtTheNextStart() throws Exception {
        new BackupStore(db).saveSubscription("unlimited_data_subscription");
        // The store reports this one product as owned, so the start-up check below keeps the saved
        // plan in force.
        PlayStoreOwning.ownOnly("unlimited_data_subscription");
        Robolectric.buildActivity(CheckPurchase.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertEquals(View.VISIBLE, plans().findViewById(ViewIds.doc_local_image).getVisibility());

        // With no arguments the store reports nothing owned, so the next start must mark the plan
        // as lapsed.
        PlayStoreOwning.ownOnly();
        Robolectric.buildActivity(CheckPurchase.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        SubscribeHelpJ lapsed = plans();
        assertEquals(View.GONE, lapsed.findViewById(ViewIds.doc_local_image).getVisibility());
        // The lapsed plan can be bought again, so its upgrade button is enabled once more.
        assertTrue(lapsed.findViewById(ViewIds.doc_local_upgrade).isEnabled());
        // still bought: a doctor's plan hides the person plans
        assertEquals(View.GONE, lapsed.findViewById(ViewIds.person_layout).getVisibility());
    }

    @Test
    public void choosingAPlanOpensThePurchaseWhichWithNoStoreGrantsNothing() {
        SubscribeHelpJ plans = plans();
        // This button starts PurchasePrepare, passing the plan under the extra "tg".
        plans.findViewById(ViewIds.per_local_upgrade).performClick();
        Intent buy = shadowOf(plans).getNextStartedActivity();
        assertEquals(PurchasePrepare.class.getName(), buy.getComponent().getClassName());
        assertEquals("localPerson", buy.getStringExtra("tg"));

        PurchasePrepare purchase = Robolectric.buildActivity(PurchasePrepare.class, buy).setup().get();
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) purchase.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both Wi-Fi and mobile are reported as disconnected. The type name is set by reflection
        // because ShadowNetworkInfo.newInstance does not take one.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(off, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            networks.setNetworkInfo(type, off);
        }
        // Running the posted main-thread work first lets the screen see the networks as down
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        purchase.findViewById(ViewIds.subscribe_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no network no purchase takes place, so no plan row is stored and nothing is
        // started.
        assertEquals("0", plansStored());
        assertEquals(null, shadowOf(purchase).getNextStartedActivity());
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        PurchasePrepare purchase = Robolectric.buildActivity(PurchasePrepare.class,
                new Intent().putExtra("tg", "unlimitedDataFeature")).setup().get();
        // The signature does not belong to this JSON, so verification cannot pass.
        Purchase forged = new Purchase("{\"productId\":\"unlimited_data_subscription\",\"purchaseToken\":\"t\",\"purchaseState\":1}",
                "AAAA");
        try {
            // A response code of 0 reports success, so only the signature check stands between
            // this purchase and a stored plan.
            purchase.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(forged));
        } catch (IllegalArgumentException keyNotUsable) {
            // the embedded key does not parse: nothing can verify
        }
        // Running the queued work lets any store step that was posted still happen before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", plansStored());
        assertEquals(null, shadowOf(purchase).getNextStartedActivity());
    }

    @Test
    public void theEleventhPatientStartsTheTrialWhichEndsAfterSevenDaysForGood() {
        PatientRepository patients = new PatientRepository();
        // Ten patients are still within the free limit, so no trial has started and the start date
        // is an empty string.
        for (int i = 1; i <= 10; i++) db.runStatement("insert into patients (item_id, item_type, f2) values ('" + i + ".', '5.', 'P" + i + "')");
        assertFalse(patients.exceedsFreeLimit(db));
        assertEquals("", patients.getStartDate(db));
        // The eleventh patient goes over the limit, and from then on a start date is stored.
        db.runStatement("insert into patients (item_id, item_type, f2) values ('11.', '5.', 'P11')");
        assertTrue(patients.exceedsFreeLimit(db));
        assertFalse(patients.getStartDate(db).isEmpty());
        assertFalse(patients.isTrialExpired(db));

        // A start date seven days ago means the trial has expired.
        setTrialStart(-7);
        assertTrue(patients.isTrialExpired(db));
        // Moving the start date back to today leaves it expired, so an ended trial does not come
        // back.
        setTrialStart(0);
        assertTrue(patients.isTrialExpired(db));
    }

    /**
     * Writes the date that lies this many days from today into the unit row with item_type '15.'.
     * For example, -7 gives the date a week before today, formatted as dd/MM/yyyy with Locale.US
     * so the digits are ASCII.
     */
    private void setTrialStart(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        db.getWritableDatabase().execSQL("update unit set f2=? where item_type='15.'",
                new Object[]{new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime())});
    }
}
