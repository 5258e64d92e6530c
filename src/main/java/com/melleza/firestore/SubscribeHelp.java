package com.melleza.firestore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.melleza.library.PurchasePrepare;

import backup.BackupStore;
import app.data.AppUtils;
import app.data.DatabaseHelper;
import app.doctor.PersonRepository;
import app.patient.PatientRepository;
import app.data2.LayoutIds;
import res.StringIds;
import app.data2.ViewIds;

import java.util.Locale;

/**
 * SubscribeHelp —  Loads the web-based subscription help page into a WebView.
 *
 * HOW IT WORKS:
 *   - Determines which of the 4 subscription plans should be OFFERED based on
 *     the subscription flags stored on the device.
 *   - Passes offer/active flags to an HTML page as URL parameters.
 *   - When the user taps a plan on the HTML page, JavaScript calls back into
 *     Java via the "ok" interface, which launches the PurchasePrepare activity.
 *
 * OFFER RULES:
 *   A plan is NOT offered if it is already active, OR a superseding plan is purchased:
 *     Local Person  — not offered if any other plan purchased or count > 10
 *     Unlimited     — not offered if cloud person OR cloud doc purchased
 *     Cloud Person  — not offered if cloud doc purchased or count > 10
 *     Cloud Doctor  — not offered if already active
 */
public class SubscribeHelp  extends Activity {
    private boolean localPersonSub;
    private boolean unlimitedSub;
    private boolean cloudPersonSub;
    private boolean cloudDocSub;
    WebView webView;

    boolean hasLocalPerson;
    boolean hasUnlimited;
    boolean hasCloudPerson;
    boolean hasCloudDoc;
    boolean offerLocalPerson = true;
    boolean offerUnlimited = true;
    boolean offerCloudPerson = true;
    boolean offerCloudDoc = true;
    int maxCount = 10;
    /**
     * The BackupStore count; the person plans are no longer offered once it is above maxCount
     * (10).
     */
    int subscriptionCount;

    private void loadHelpPage() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);

        // Determine user type from data on device; if none, fall back to the limit check.
        String userType = new PersonRepository().getUnitName(dbHelper);
        // If no user type is found on the device, a patient count over the limit marks the user as
        // a doctor; otherwise the type stays empty.
        if (userType.isEmpty()) {
            boolean b = new PatientRepository().hasReachedLimit(dbHelper);
            if (b)
                userType = "doctor";
        }

        // The free option is shown only where AppUtils does not allow ads.
        boolean showFree = !AppUtils.isAdRegionAllowed(this);

        // Map the device locale to one of the supported language codes.
        String[] ss = Locale.getDefault().toString().split("_");
        // Only the language part of the locale is used, e.g. "pt_BR" becomes "pt"; any unlisted
        // language falls back to the English page.
        String str = ss[0];
        String lang;
        if (str.equals("ar") || str.equals("de") || str.equals("es") || str.equals("fr") || str.equals("in") ||
                str.equals("it") || str.equals("ja") || str.equals("ko") || str.equals("pt") || str.equals("ru") ||
                str.equals("sv") || str.equals("tr") || str.equals("zh")) {
            lang = str;
        } else {
            lang = "en";
        }
        String fn = "subscribeHelp_" + lang + ".html";
        webView.getSettings().setJavaScriptEnabled(true);
        // Pass all offer/active flags and showFree as URL parameters for the HTML to read.
        String url = "https://project-host.example/medRecordsInfo/" +
                fn +
                "?b1=" + offerLocalPerson +
                "&v1=" + hasLocalPerson +
                "&b2=" + offerUnlimited +
                "&v2=" + hasUnlimited +
                "&b3=" + offerCloudPerson +
                "&v3=" + hasCloudPerson +
                "&b4=" + offerCloudDoc +
                "&v4=" + hasCloudDoc +
                "&showFree=" + showFree +
                "&cdBefore=" + cloudDocSub +
                "&ut=" + userType;
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);

        // Expose a JavaScript bridge so the HTML can trigger native purchase flows.
        // "ok" callback in HTML calls: ok.performClick('plan_name')
        webView.addJavascriptInterface(new Object() {
                           @JavascriptInterface
                           public void performClick(String arg) {
                               // An unrecognised plan id leaves cmd empty, and PurchasePrepare is
                               // still started with an empty "tg".
                               String cmd = "";
                               // Map the plan identifier from HTML to our internal purchase key.
                               if (arg.equals("person_local"))
                                   cmd = "localPerson";
                               if (arg.equals("doctor_local"))
                                   cmd = "unlimitedDataFeature";
                               if (arg.equals("person_cloud"))
                                   cmd = "upgradeToCloudPer";
                               if (arg.equals("doctor_cloud"))
                                   cmd = "upgradeToCloudDoc";
                               // Store the chosen command in the default preferences.
                               SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SubscribeHelp.this);
                               SharedPreferences.Editor editor = prefs.edit();
                               // "tg" is stored in preferences as well as passed as an extra, so
                               // the choice is still available after this activity is gone.
                               editor.putString("tg", cmd);
                               editor.apply();
                               // Launch the purchase flow.
                               Intent intent = new Intent(SubscribeHelp.this, PurchasePrepare.class);
                               intent.putExtra("tg", cmd);
                               startActivity(intent);
                           }
                       }
                , "ok");
        // The reload runs after the bridge is added, so the page sees the "ok" object.
        webView.reload();

    }

    /**
     * The flags must be set before loadHelpPage, because they are copied into the URL only once.
     */
    private void updateOffers() {
        // Don't offer local personal plan if active, any other plan purchased or count is above the maximum.
        if (hasLocalPerson || unlimitedSub || cloudPersonSub || cloudDocSub || subscriptionCount > maxCount)
            offerLocalPerson = false;
        // Don't offer unlimited if active or any cloud plan is purchased.
        if (hasUnlimited || cloudPersonSub || cloudDocSub)
            offerUnlimited = false;
        // Don't offer cloud-person if active, cloud-doc purchased or count is above the maximum.
        if (hasCloudPerson || cloudDocSub || subscriptionCount > maxCount)
            offerCloudPerson = false;
        // Don't offer cloud-doc if already active.
        if (hasCloudDoc)
            offerCloudDoc = false;
        // Called last so the URL is built from the final offer flags.
        loadHelpPage();

    }

    /** Reads subscription flags from local DB (both "purchased" and "active" variants). */
    private void readSubscriptions() {
        DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
       BackupStore backupStore = new BackupStore(dbHelper);
        localPersonSub = backupStore.isPurchased("local_subscription_for_persons");
        unlimitedSub = backupStore.isPurchased("unlimited_data_subscription");
        cloudPersonSub = backupStore.isPurchased("cloud_storage_for_persons");
        cloudDocSub = backupStore.isPurchased("cloud_storage_for_doctors");
        hasLocalPerson = backupStore.isActive("local_subscription_for_persons");
        hasUnlimited = backupStore.isActive("unlimited_data_subscription");
        hasCloudPerson = backupStore.isActive("cloud_storage_for_persons");
        hasCloudDoc = backupStore.isActive("cloud_storage_for_doctors");
        subscriptionCount = backupStore.getPatientCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.subscribe_help);
        webView = (WebView) findViewById(ViewIds.web_view);
        AppUtils utils = new AppUtils();
        if (!utils.isNetworkConnected(this)) {
            Toast.makeText(this, getString(StringIds.no_network), Toast.LENGTH_LONG)
                    .show();
            // With no network the screen stays empty: subscriptions are not read and no page is
            // loaded.
            return;
        }
        readSubscriptions();
        updateOffers();
    }
}
