package com.melleza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.melleza.firestore.CloudHandler;

import app.data.DatabaseHelper;
import app.doctor.PersonRepository;
import app.patient.PatientRepository;
import backup.BackupStore;

/**
 * The launcher, and where the app restarts after a purchase, a restore or a download. It reads the
 * stored state and sends the user on: first-run registration while there is no login row, the
 * user-type choice while no type is stored, the cloud sign-in while a bought cloud plan still waits
 * for its data to go up, else home. It grants nothing: it asks the store for the owned plans, and
 * a stored plan that the store no longer reports is no longer in force; while the store can't be
 * reached, the stored state stands.
 */
public class CheckPurchase extends Activity {

    /**
     * Must match BackupStore's cloud SKUs.
     */
    private static final String[] CLOUD_SKUS = {"cloud_storage_for_persons", "cloud_storage_for_doctors"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHelper db = new DatabaseHelper(this);
        BackupStore store = new BackupStore(db);
        // Purchase updates are ignored here; the client only asks for the owned plans.
        BillingClient client = BillingClient.newBuilder(getApplicationContext()).setListener((result, purchases) -> { })
                .enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // If setup fails, nothing is queried and the stored state stands.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (answer, owned) -> {
                        // Only an OK answer changes the stored plans. The routing below does not
                        // wait for it.
                        if (answer.getResponseCode() == BillingClient.BillingResponseCode.OK) store.keepOwned(owned);
                        client.endConnection();
                    });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // As on EditPatient: with no plan bought, more patients than the free limit start the trial.
        if (!store.hasSubscription("local_subscription_for_persons", "unlimited_data_subscription")
                && !store.hasSubscription(CLOUD_SKUS[0], CLOUD_SKUS[1]))
            new PatientRepository().exceedsFreeLimit(db);
        Intent next = new Intent(this, MainActivitySp.class);
        // Checked in order: login row, then unit name, then a pending cloud plan.
        if (db.getLoginInfo().isEmpty()) {
            next = new Intent(this, Register.class);
        } else if (new PersonRepository().getUnitName(db).isEmpty()) {
            next = new Intent(this, UserType.class);
        } else {
            for (String sku : CLOUD_SKUS) {
                // isPending is also true for lapsed plans, so they are excluded here. If both are
                // pending, the doctors' SKU, checked last, wins.
                if (store.isPending(sku) && !store.isLapsed(sku)) {
                    next = new Intent(this, CloudHandler.class).putExtra("sku", sku);
                }
            }
        }
        startActivity(next);
        finish();
    }
}
