/*
 * Shows the four subscription plans as native buttons and sends each button either to a marketing
 * page in the browser or to PurchasePrepare. onCreate runs a fixed sequence. bindViews finds the
 * views and wires the listeners, and loadSubscriptions reads the purchased and active flags and
 * the patient count from BackupStore. loadUserState then works out the user type and language from
 * those flags, and computeOffers sets the offer flags. Last, onCreate hides the person section for
 * doctor users, greys out the buttons of active plans and shows at most one purchased label.
 */
package com.melleza.firestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleza.library.PurchasePrepare;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.patient.PatientRepository;
import app.data2.LayoutIds;
import res.StringIds;
import app.data2.ViewIds;

import java.util.Locale;

/**
 * SubscribeHelpJ — Native Java (no WebView) subscription help screen.
 *
 * It builds the subscription UI using native Android views (buttons, labels,
 * badges) instead of loading a web page.
 *
 * LAYOUT
 * ──────
 * The screen has two sections:
 *   docLayout   — Cloud-Doctor plan  + Unlimited-Data plan
 *   personLayout — Cloud-Person plan + Local-Person plan
 *
 * Each plan has:
 *   - An "i" info button that opens the relevant marketing page in a browser.
 *   - An "Upgrade" button that launches PurchasePrepare with the plan command.
 *   - A badge image shown when the subscription is active.
 *   - A "purchased" text label shown when purchased and no plan is active.
 *
 * LANGUAGE DETECTION
 * ──────────────────
 * Detects the device language and maps to one of 13 supported language codes.
 * Defaults to "en" for unsupported languages.
 *
 * OFFER LOGIC (computeOffers)
 * ───────────────────────────
 * A plan is only offered if it is not already active AND no superseding plan
 * is purchased. If a plan is already active, its button is both disabled
 * AND shown at 50% opacity with a visible badge.
 */
public class SubscribeHelpJ extends Activity {
    // Offer flags — start as true; set to false by computeOffers() when superseded.
    boolean offerLocalPerson = true;
    boolean offerUnlimited = true;
    boolean offerCloudPerson = true;
    boolean offerCloudDoc = true;
    /**
     * Patient-count threshold; the offer rules compare with strict greater-than, so 10 patients
     * still allow the person plans and 11 do not.
     */
    int maxCount = 10;

    // Active flags per plan.
    boolean localPersonActive;
    boolean unlimitedActive;
    boolean cloudPersonActive;
    boolean cloudDocActive;
    private boolean localPersonPurchased;
    private boolean unlimitedPurchased;
    private boolean cloudPersonPurchased;
    private boolean cloudDocPurchased;
    /**
     * Filled from BackupStore.getPatientCount, not from a count of subscriptions.
     */
    int subscriptionCount;
    /**
     * Language code placed in the info-page name; loadUserState sets it and openInfoPage reads it
     * when an info button is tapped.
     */
    String lang;
    /**
     * Inverse of AppUtils.isAdRegionAllowed for this device.
     */
    boolean showFree;

    /**
     * Either "doctor" or "" once loadUserState has run; onCreate hides the person section for
     * "doctor".
     */
    String userType;
    // Info buttons — open marketing page for the plan
    Button doc_cloudInfo;
    Button doc_localInfo;
    Button per_cloudInfo;
    Button per_localInfo;
    // Upgrade buttons — launch PurchasePrepare
    Button doc_cloudUpgrade;
    Button doc_localUpgrade;
    Button per_cloudUpgrade;
    Button per_localUpgrade;
    // Section containers — personLayout is hidden for doctor users
    LinearLayout personLayout;
    LinearLayout docLayout;
    // Badge images shown when plan is active
    ImageView doc_cloudImage;
    ImageView doc_localImage;
    ImageView per_cloudImage;
    ImageView per_localImage;
    // "purchased" text shown when purchased and no plan is active
    TextView doc_cloudText;
    TextView doc_localText;
    TextView per_cloudText;
    TextView per_localText;
    /**
     * Must run after setContentView, since each findViewById searches the layout set there; the
     * listeners are attached last, after every button field is assigned.
     */
    private void bindViews()
    {
        doc_cloudInfo = (Button) findViewById(ViewIds.doc_cloud_info);
        doc_localInfo = (Button) findViewById(ViewIds.doc_local_info);
        per_cloudInfo = (Button) findViewById(ViewIds.per_cloud_info);
        per_localInfo = (Button) findViewById(ViewIds.per_local_info);
        doc_cloudUpgrade = (Button) findViewById(ViewIds.doc_cloud_upgrade);
        doc_localUpgrade = (Button) findViewById(ViewIds.doc_local_upgrade);
        per_cloudUpgrade = (Button) findViewById(ViewIds.per_cloud_upgrade);
        per_localUpgrade = (Button) findViewById(ViewIds.per_local_upgrade);
        personLayout = (LinearLayout) findViewById(ViewIds.person_layout);
        docLayout = (LinearLayout) findViewById(ViewIds.doc_layout);
        doc_cloudImage = (ImageView) findViewById(ViewIds.doc_cloud_image);
        doc_localImage = (ImageView) findViewById(ViewIds.doc_local_image);
        per_cloudImage = (ImageView) findViewById(ViewIds.per_cloud_image);
        per_localImage = (ImageView) findViewById(ViewIds.per_local_image);
        doc_cloudText = (TextView) findViewById(ViewIds.doc_cloud_text);
        doc_localText = (TextView) findViewById(ViewIds.doc_local_text);
        per_cloudText = (TextView) findViewById(ViewIds.per_cloud_text);
        per_localText = (TextView) findViewById(ViewIds.per_local_text);
        setClickListeners();
    }

    private void loadUserState() {
        showFree = !AppUtils.isAdRegionAllowed(this);
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // Depends on the purchased flags, so loadSubscriptions has to run first. Having bought the
        // cloud-doctor or unlimited plan makes the user a doctor; otherwise the patient limit
        // decides.
        if (cloudDocPurchased || unlimitedPurchased) {
            userType = "doctor";
        } else {
            boolean b = new PatientRepository().hasReachedLimit(dbHelper);
            // Every branch assigns userType, so onCreate never calls equals on a null value.
            if (b)
                userType = "doctor";
            else
                userType = "";
        }
        // Locale.toString gives forms such as "pt_BR". The part before the underscore, "pt", is
        // kept when it is one of the thirteen listed codes; any other, such as "en" from "en_US"
        // or "nl", falls back to "en".
        String[] ss = Locale.getDefault().toString().split("_");
        String str = ss[0];

        if (str.equals("ar") || str.equals("de") || str.equals("es") || str.equals("fr") || str.equals("in") ||
                str.equals("it") || str.equals("ja") || str.equals("ko") || str.equals("pt") || str.equals("ru") ||
                str.equals("sv") || str.equals("tr") || str.equals("zh")) {
            lang = str;
        } else {
            lang = "en";
        }
    }

    /**
     * Each offer flag only ever goes from true to false. With 11 patients and no purchases, the
     * two person plans are withdrawn while unlimited and cloud-doctor stay offered. A purchased
     * cloud-doctor plan withdraws every plan except cloud-doctor itself, which is withdrawn only
     * while it is active.
     */
    private void computeOffers() {
        if (localPersonActive || unlimitedPurchased || cloudPersonPurchased  || cloudDocPurchased || subscriptionCount > maxCount)
            offerLocalPerson = false;
        if (unlimitedActive || cloudPersonPurchased || cloudDocPurchased)
            offerUnlimited = false;
        if (cloudPersonActive || cloudDocPurchased || subscriptionCount > maxCount)
            offerCloudPerson = false;
        if (cloudDocActive)
            offerCloudDoc = false;
    }

    /**
     * Reads eight flags, purchased and active for each of the four products, using the same
     * product key for both reads.
     */
    private void loadSubscriptions() {
        DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
        BackupStore backupStore = new BackupStore(dbHelper);
        localPersonPurchased = backupStore.isPurchased("local_subscription_for_persons");
        unlimitedPurchased = backupStore.isPurchased("unlimited_data_subscription");
        cloudPersonPurchased = backupStore.isPurchased("cloud_storage_for_persons");
        cloudDocPurchased = backupStore.isPurchased("cloud_storage_for_doctors");
        localPersonActive = backupStore.isActive("local_subscription_for_persons");
        unlimitedActive = backupStore.isActive("unlimited_data_subscription");
        cloudPersonActive = backupStore.isActive("cloud_storage_for_persons");
        cloudDocActive = backupStore.isActive("cloud_storage_for_doctors");
        subscriptionCount = backupStore.getPatientCount();
    }


    /**
     * Builds the page name from lang and "_det.html", with the plan code in the show parameter.
     * For example, lang "de" with "docC" gives subscribeHelp_de_det.html?show=docC, which opens
     * through ACTION_VIEW in whatever app handles web links.
     */
    private void openInfoPage(String arg) {

        Intent browse =
                new Intent(
                        Intent.ACTION_VIEW ,
                        Uri.parse(
                                "https://www.app-vendor.example/medRecordsInfo/subscribeHelp_"
                                        + lang
                                        + "_det.html?show="
                                        + arg));
        startActivity(browse);
    }

    private void startPurchase(String arg) {
        // The "tg" extra names the purchase command for PurchasePrepare; this screen is not
        // finished, so Back returns to it.
        Intent intent = new Intent(this, PurchasePrepare.class);
        intent.putExtra("tg", arg);
        startActivity(intent);
    }

    private void setClickListeners() {
        doc_cloudInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Info buttons pass short plan codes: docC and docL in the doctor section,
                        // perC and perL in the person section.
                        openInfoPage("docC");
                    }
                });
        doc_cloudUpgrade.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase("upgradeToCloudDoc");
                    }
                });
        doc_localInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInfoPage("docL");
                    }
                });
        doc_localUpgrade.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A user who already owns the cloud-doctor plan must confirm before buying
                        // unlimited data; everyone else goes straight to the purchase.
                        if (cloudDocPurchased) confirmPurchase("unlimitedDataFeature");
                        else startPurchase("unlimitedDataFeature");
                    }
                });
        per_cloudInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInfoPage("perC");
                    }
                });
        per_cloudUpgrade.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPurchase("upgradeToCloudPer");
                    }
                });
        per_localInfo.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInfoPage("perL");
                    }
                });
        per_localUpgrade.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The person section follows the same rule: owning cloud-person brings up
                        // a confirmation before the local person plan.
                        if (cloudPersonPurchased ) confirmPurchase("localPerson");
                        else startPurchase("localPerson");
                    }
                });
    }

    /**
     * tg is final so the anonymous listener can read it; only the positive button leads to
     * startPurchase.
     */
    public void confirmPurchase(final String tg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(StringIds.confirm_purchase_message);
        builder.setPositiveButton(
                StringIds.proceed,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startPurchase(tg);
                    }
                });
        // Cancel has no listener, so tapping it only closes the dialog.
        builder.setNeutralButton(StringIds.cancel, null);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.subscribe_help_native);
        // Order matters: the views must exist before state is applied to them, and loadUserState
        // and computeOffers read the flags loaded by loadSubscriptions.
        bindViews();
        loadSubscriptions();
        loadUserState();
        computeOffers();
        // Doctor users see only the doctor section; the doctor section itself is never hidden
        // here.
        if (userType.equals("doctor"))
            personLayout.setVisibility(View.GONE);
        // An active cloud-doctor plan also disables the unlimited button in the same section; the
        // unlimited badge still shows only when unlimited itself is active.
        if (cloudDocActive) {
            doc_cloudImage.setVisibility(View.VISIBLE);
            doc_cloudUpgrade.setEnabled(false);
            doc_cloudUpgrade.setAlpha(0.5f);
            doc_localUpgrade.setEnabled(false);
            doc_localUpgrade.setAlpha(0.5f);
        }
        if (unlimitedActive) {
            doc_localImage.setVisibility(View.VISIBLE);
            doc_localUpgrade.setEnabled(false);
            doc_localUpgrade.setAlpha(0.5f);
        }
        // An active cloud-person plan likewise disables the local person button as well.
        if (cloudPersonActive) {
            per_cloudImage.setVisibility(View.VISIBLE);
            per_cloudUpgrade.setEnabled(false);
            per_cloudUpgrade.setAlpha(0.5f);
            per_localUpgrade.setEnabled(false);
            per_localUpgrade.setAlpha(0.5f);
        }
        if (localPersonActive) {
            per_localImage.setVisibility(View.VISIBLE);
            per_localUpgrade.setEnabled(false);
            per_localUpgrade.setAlpha(0.5f);
        }
        // With no plan active, one purchased label at most is shown, chosen in the order
        // cloud-doctor, unlimited, cloud-person, local person; a user who bought both cloud-doctor
        // and cloud-person sees only the cloud-doctor label.
        if (!localPersonActive && !unlimitedActive && !cloudPersonActive && !cloudDocActive) {
            if (cloudDocPurchased)
                doc_cloudText.setVisibility(View.VISIBLE);
            else if(unlimitedPurchased)
                doc_localText.setVisibility(View.VISIBLE);
            else if(cloudPersonPurchased)
                per_cloudText.setVisibility(View.VISIBLE);
            else if(localPersonPurchased)
                per_localText.setVisibility(View.VISIBLE);
        }
    }


}
