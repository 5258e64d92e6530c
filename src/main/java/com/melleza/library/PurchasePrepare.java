/*
 * Runs a Google Play subscription purchase for one product chosen from a "tg" tag, then records it
 * and moves on to the next screen. onCreate maps the tag to selectedSku, binds the views and opens
 * a billing connection. Once setup succeeds, the product's details are queried, shown and cached
 * in skuDetailsMap. A subscribe click checks the user's active subscriptions and launches the
 * billing flow only when the product is not already owned. A completed purchase is
 * signature-checked, acknowledged, saved through BackupStore, and the activity hands off to
 * CheckPurchase or CloudHandler.
 */
package com.melleza.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melleza.CheckPurchase;
import com.melleza.firestore.CloudHandler;

import app.data.DatabaseHelper;
import app.data.AppUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;

import backup.BackupStore;

/**
 * The activity is its own listener for all four billing callbacks, so each asynchronous step
 * resumes in one of the overridden methods below.
 */
public class PurchasePrepare extends Activity implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener, PurchasesResponseListener {
    private static final String TAG = "PurchasePrepare";
    private BillingClient billingClient;
    /**
     * Maps each sku id to its SkuDetails. It stays null until onSkuDetailsResponse gets an OK
     * result with a non-null list.
     */
    Map skuDetailsMap;
    /**
     * Stays empty until selectSkuFromTag matches a known tag. Product queries, purchase matching
     * and saving all use it.
     */
    private String selectedSku = "";
    Bundle extras;
    TextView titleView;
    TextView descriptionView;
    TextView priceLabelView;
    TextView priceView;
    TextView periodView;
    TextView trialView;
    Button subscribeButton, cancelButton;
    String tag = "";
    /**
     * Set only by onQueryPurchasesResponse. It decides whether purchaseOrConfirm launches billing.
     */
    boolean alreadySubscribed;

    /**
     * Returns true only when the Base64 signature verifies under SHA1withRSA against signedData
     * encoded in the platform default charset. Bad Base64, a failed check or any of the three
     * caught exceptions give false. An IllegalArgumentException from getPublicKey is not caught
     * here and propagates to the caller.
     */
    private boolean verifySignature(String signedData, String signature) {
        PublicKey key = getPublicKey();
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("PurchasePrepare", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.e("PurchasePrepare", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e("PurchasePrepare", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("PurchasePrepare", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("PurchasePrepare", "Signature exception.");
        }
        return false;
    }

    /**
     * Receives the sku map on a successful details query, or an empty map when that result carries
     * a null list. postValue allows this from any thread.
     */
    public MutableLiveData skuDetailsLiveData = new MutableLiveData();

    /**
     * The acknowledgement result is only logged. finishPurchase runs in the callback whatever
     * response code comes back.
     */
    private void acknowledgePurchase(String purchaseToken) {
        System.out.println("PurchaseLog: acknowledge1");
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            System.out.println("PurchaseLog: acknowledge2");
            Log.d(TAG, "acknowledgePurchase: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            finishPurchase();
        });
    }

    private void confirmUpToCloud() {
        System.out.println("confirmUpToCloud called");
    }

    /**
     * Reached only through onQueryPurchasesResponse, so alreadySubscribed reflects that query
     * before the choice is made.
     */
    private void purchaseOrConfirm() {
        if (alreadySubscribed == false) {
            launchBillingFlow();
        } else {
            confirmUpToCloud();
        }
    }

    /**
     * Must run after setContentView so the findViewById lookups resolve in the purchase_prepare
     * layout.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(ViewIds.sku_title);
        descriptionView = (TextView) findViewById(ViewIds.sku_description);
        priceLabelView = (TextView) findViewById(ViewIds.price_label);
        priceView = (TextView) findViewById(ViewIds.price_text);
        periodView = (TextView) findViewById(ViewIds.period_text);
        trialView = (TextView) findViewById(ViewIds.trial_text);
        subscribeButton = (Button) findViewById(ViewIds.subscribe_button);
        cancelButton = (Button) findViewById(ViewIds.cancel_button);

        subscribeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        System.out.println("tg==" + selectedSku);
                        // If no sku was chosen from the launch extras, the "tg" value in default
                        // shared preferences is tried instead. This local tag shadows the field
                        // and leaves it unchanged.
                        if (selectedSku.equals("")) {
                            String tag = PreferenceManager.getDefaultSharedPreferences(PurchasePrepare.this).getString("tg", "");
                            selectSkuFromTag(tag);
                        }

                        // Starts the check for existing subscriptions. The result arrives in
                        // onQueryPurchasesResponse, which then decides whether to launch billing.
                        queryActiveSubscriptions();
                    }
                });
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

    }

    private void disposeBillingClient() {
        Log.d("PurchasePrepare", "ON_DESTROY");
        // The connection is closed only when isReady() returns true. A new client is built in each
        // onCreate.
        if (billingClient.isReady()) {
            Log.d("PurchasePrepare", "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * The key is rebuilt on every call from three AppUtils values and a trailing literal. Their
     * concatenation is decoded from Base64 as an X.509 RSA public key. A bad key spec is logged
     * and rethrown as IllegalArgumentException, and a missing RSA algorithm as RuntimeException.
     */
    private PublicKey getPublicKey() {
        String base64PublicKey = AppUtils.getCertificateString() + AppUtils.getPayloadKey() + AppUtils.encodedSecret + "qoxYUluUuJ/Gmb9m5AjXrhJP139ynsJZXiW97hQqti/SnOrcHwG+bVQVECYyvwHmvjoJSM/4a0f7vGMxmdDCsaEefSFBGUC";
        PublicKey key = null;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("PurchasePrepare", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
        return key;
    }

    /**
     * hasSubs is true when a cloud subscription was already stored before this purchase. That case
     * goes to CheckPurchase. A first cloud purchase goes to CloudHandler with the sku as the "sku"
     * extra. Either way this activity finishes, so back does not return to it.
     */
    private void navigateAfterPurchase(boolean hasSubs) {
        if (hasSubs) {
            System.out.println("Subs before -->");
            Intent intent = new Intent(this, CheckPurchase.class);
            startActivity(intent);
            finish();

        } else {
            System.out.println("No Subs before -->");
            // do not show CheckPurchase if no subs before, just show the CloudHandler
            Intent mainIntent = new Intent(this, CloudHandler.class);
            mainIntent.putExtra("sku", selectedSku);
            startActivity(mainIntent);
            finish();

        }
    }

    private void showSkuDetails(SkuDetails skuDetails) {
        titleView.setText(skuDetails.getTitle());
        descriptionView.setText(skuDetails.getDescription());
        // The price views are made visible and filled only when the price text is non-empty.
        // Otherwise they keep their layout state.
        if ((("" + skuDetails.getPrice()).equals(""))) {
        } else {
            priceLabelView.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(skuDetails.getPrice() + " " + getString(StringIds2.price_suffix));
        }
        showPeriodText(skuDetails.getSubscriptionPeriod());
        showTrialText(skuDetails.getFreeTrialPeriod());
    }

    private void finishPurchase() {

        // For the two cloud skus, hasSubscription is queried before saveSubscription stores the
        // new sku, so it reflects only earlier records. Every other sku is saved and leads
        // straight to CheckPurchase.
        DatabaseHelper helper = new DatabaseHelper(getBaseContext());
        BackupStore backupStore = new BackupStore(helper);
        if (selectedSku.equals("cloud_storage_for_persons") || selectedSku.equals("cloud_storage_for_doctors")) {
            boolean hasSubs = backupStore.hasSubscription("cloud_storage_for_persons", "cloud_storage_for_doctors");

            backupStore.saveSubscription(selectedSku);
            navigateAfterPurchase(hasSubs);

        } else {
            backupStore.saveSubscription(selectedSku);
            Intent intent = new Intent(this, CheckPurchase.class);
            startActivity(intent);
            finish();
        }
    }

    private void startBillingConnection() {
        // Each call builds a fresh client, and this activity receives purchase updates through
        // setListener. startConnection reports back through onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
        ;
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        }
    }

    private void handlePurchase(Purchase purchase) {
        acknowledgePurchase(purchase.getPurchaseToken());
    }

    /**
     * Each known tag maps to exactly one sku. An unknown or empty tag leaves selectedSku as it
     * was. For example, "upgradeToCloudDoc" gives "cloud_storage_for_doctors", while "other" keeps
     * the previous value.
     */
    private void selectSkuFromTag(String tag) {
        if (tag.equals("localPerson")) {
            selectedSku = "local_subscription_for_persons";
        }
        if (tag.equals("unlimitedDataFeature")) {
            selectedSku = "unlimited_data_subscription";
        }
        if (tag.equals("upgradeToCloudPer")) {
            selectedSku = "cloud_storage_for_persons";
        }
        if (tag.equals("upgradeToCloudDoc")) {
            selectedSku = "cloud_storage_for_doctors";
        }
    }

    /**
     * The ISO-8601 period "P3D" adds the three-day trial text, and ". " plus the view's current
     * text is then appended. Any other period gives ". " followed by the existing text.
     */
    private void showTrialText(String trialPeriod) {
        String trialText = "";
        if (trialPeriod.equals("P3D")) {
            trialText = trialText + getString(StringIds2.trial_three_days);
        }
        trialText = trialText + ". " + trialView.getText().toString();
        trialView.setText(trialText);
    }

    /**
     * "P1M", "P6M" and "P1Y" pick their localized labels. Any other period, such as "P3M", leaves
     * the view with empty text.
     */
    private void showPeriodText(String currentPeriod) {
        String periodText = "";
        if (currentPeriod.equals("P1M")) {
            periodText = getString(StringIds2.per_month);
        }
        if (currentPeriod.equals("P6M")) {
            periodText = getString(StringIds2.per_six_months);
        }
        if (currentPeriod.equals("P1Y")) {
            periodText = getString(StringIds2.per_year);
        }
        periodView.setText(periodText);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List list) {

        // alreadySubscribed is only ever set to true here, never reset. A match needs the first
        // entry of a purchase's getSkus() list to equal selectedSku.
        for (Purchase su : (List<Purchase>) list) {
            if (((String) su.getSkus().get(0)).equals(selectedSku)) {
                alreadySubscribed = true;
            }
        }

        // This runs whatever the result's response code is, since result is never inspected.
        purchaseOrConfirm();
    }


    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {


        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case 0: // OK
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                if (skuDetailsList == null) {
                    Log.w(TAG, "onSkuDetailsResponse: null SkuDetails list");
                    // skuDetailsMap is left untouched here. If it was never filled, a later
                    // launchBillingFlow ends in its NullPointerException branch.
                    this.skuDetailsLiveData.postValue(Collections.emptyMap());
                } else {
                    skuDetailsMap = new HashMap();
                    for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {
                        // View updates are posted to the UI thread because the views may only be
                        // touched there, whichever thread delivers this callback. With several
                        // details, the views end up showing the last one.
                        runOnUiThread(() -> {
                            showSkuDetails(skuDetails);
                        });
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                    this.skuDetailsLiveData.postValue(skuDetailsMap);
                }
                break;
            case -1: // SERVICE_DISCONNECTED
            case 2: // SERVICE_UNAVAILABLE
            case 3: // BILLING_UNAVAILABLE
            case 4: // ITEM_UNAVAILABLE
            case 5: // DEVELOPER_ERROR
            case 6: // ERROR
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case 1: // USER_CANCELED
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            case -2: // FEATURE_NOT_SUPPORTED
            case 7: // ITEM_ALREADY_OWNED
            case 8: // ITEM_NOT_OWNED
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }


    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage");
        // Codes not listed, such as 6, fall through with only the debug log above.
        switch (responseCode) {
            case 0: // OK

                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                } else {
                    Purchase purc = (Purchase) purchases.get(0);
                    // Only the first purchase in the list is examined. It is acknowledged only
                    // when its signature verifies and its getSkus() list contains selectedSku. Otherwise
                    // a toast is shown and nothing is acknowledged.
                    if (verifySignature(purc.getOriginalJson(), purc.getSignature()) && purc.getSkus() != null && purc.getSkus().contains(selectedSku)) {
                        System.out.println("PurchaseLog: verified!");
                        handlePurchase(purc);
                    } else {
                        Toast.makeText(getApplicationContext(), "Error: Unverified Purchase !!", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1: // USER_CANCELED
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7: // ITEM_ALREADY_OWNED
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case 5: // DEVELOPER_ERROR
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started," +
                        " make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Only a successful setup leads to the details query. On any other code nothing further
        // happens, so skuDetailsMap stays null.
        if (responseCode == 0) {

            querySkuDetails();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs. The client is not reconnected here.
        Log.d("PurchasePrepare", "onBillingServiceDisconnected");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.purchase_prepare
        );
        Intent intent = getIntent();
        extras = intent.getExtras();
        if (extras != null) {
            // The extras tag selects the sku before the connection starts. querySkuDetails
            // therefore asks for that sku, or for "" when no tag matched.
            tag = extras.getString("tg");
            selectSkuFromTag(tag);
        }
        bindViews();
        startBillingConnection();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super.onDestroy. It closes only a client that reports ready.
        disposeBillingClient();
    }

    public void launchBillingFlow() {
        BillingFlowParams flowParams = null;
        try {
            // A NullPointerException while building the params, for example when skuDetailsMap is
            // still null, is caught. A toast then shows the no-connection message or the
            // load-error message with a hint, depending on network state, and the flow is not
            // launched.
            flowParams = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) skuDetailsMap.get(selectedSku)).build();
        } catch (NullPointerException npe) {
            if (!new AppUtils().isNetworkConnected(this)) {
                Toast.makeText(PurchasePrepare.this, getString(StringIds2.no_connection), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(StringIds2.sku_load_error) + " \n" + getString(StringIds2.sku_load_error_hint) , Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // The purchase outcome does not come back here. It arrives in onPurchasesUpdated, and only
        // the launch response is logged.
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);

    }

    public void queryActiveSubscriptions() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }

        Log.d(TAG, "queryPurchases: SUBS");

        // Queries subscription-type purchases only. The list is delivered to
        // onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync("subs", this);

    }

    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");

        // The query asks for the single currently selected sku, so at most its one entry is
        // expected back in onSkuDetailsResponse.
        List skuList = new ArrayList<>();
        skuList.add(selectedSku);

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("subs").setSkusList(skuList).build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);

    }

}
