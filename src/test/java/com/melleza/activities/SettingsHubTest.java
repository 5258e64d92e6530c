/*
 * Tests the settings hub reached from the home screen's menu, along with the guide, tell-a-friend
 * and discount-card screens it opens. The static helpers are public so other tests can reuse them.
 * next checks and builds the screen a tap started, hub opens the hub the way a user does, and
 * offline fakes a device with no connected network. Nothing is really launched. Each test taps a
 * view and then reads the intent Robolectric recorded, checking its target class, action or data
 * URI.
 */
package com.melleza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.melleza.MainActivitySp;
import com.melleza.clinicInfo.AddClinic;
import com.melleza.doctors.DoctorList;
import com.melleza.firestore.SubscribeHelpJ;
import com.melleza.places.PlacesList;
import com.melleza.printingSettings.AddPrintingSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import app.data2.ViewIds;

/** The settings hub as the home screen's settings item opens it, and the guide, sharing and card screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    /** Starts the screen that the given one started, after checking it is the expected one. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Each call removes the recorded start it returns, so a later call sees the next one. If
        // nothing was started, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static CommonActivitiesList hub() {
        MainActivitySp home = Robolectric.buildActivity(MainActivitySp.class, new Intent()).setup().get();
        // clickMenuItem runs the options-menu handler for the settings item without showing any
        // menu.
        shadowOf(home).clickMenuItem(ViewIds.settingsItem);
        return next(home, CommonActivitiesList.class);
    }

    /** No network, with the networks named as a device names them (Robolectric's default ones have no names). */
    public static void offline() {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi and mobile each get an entry, paired with the type name a device reports for it.
        for (Object[] type : new Object[][]{{ConnectivityManager.TYPE_WIFI, "WIFI"}, {ConnectivityManager.TYPE_MOBILE, "MOBILE"}}) {
            // Each entry is available but disconnected, both in detailed and in plain state.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, (Integer) type[0], 0, true, NetworkInfo.State.DISCONNECTED);
            // newInstance takes no name, so the private type-name field is written directly.
            ReflectionHelpers.setField(info, "mTypeName", type[1]);
            networks.setNetworkInfo((Integer) type[0], info);
        }
    }

    /**
     * Returns the intent the tap started, or null if the tap started nothing.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRowOpensItsScreen() {
        CommonActivitiesList hub = hub();
        // Each pair maps a hub row to the activity class its tap must start. The array holds mixed
        // types, so the loop below casts each element.
        Object[][] rows = {{ViewIds.clinicInfoLayoutId, AddClinic.class}, {ViewIds.printingSettingsLayoutId, AddPrintingSettings.class},
                {ViewIds.subscriptionLayoutId, SubscribeHelpJ.class}, {ViewIds.userGuideLayoutId, UserGuidePanel.class},
                {ViewIds.doctorsLayoutId, DoctorList.class}, {ViewIds.placesLayoutId, PlacesList.class},
                {ViewIds.discountCardLayoutId, DiscountCard.class}, {ViewIds.tellFriendLayoutId, TellFriend.class},
                {ViewIds.backupLayoutId, Backup.class}};
        for (Object[] row : rows) {
            // The same hub is reused for every row. Each tap's intent is read at once, so a row
            // can never be credited with an earlier row's start.
            assertEquals(((Class) row[1]).getName(), tap(hub, (Integer) row[0]).getComponent().getClassName());
        }
        // The last three rows start no screen of the app. Two open web pages, checked by their
        // data URI, and one asks for a new document.
        assertEquals(Uri.parse("https://www.vendor.example/prpolicy.html"), tap(hub, ViewIds.privacyPolicyLayoutId).getData());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, tap(hub, ViewIds.exportLayoutId).getAction());
        assertEquals(Uri.parse("https://www.vendor.example/doctors.html"), tap(hub, ViewIds.doctorsButtonId).getData());
    }

    @Test
    public void theGuideOpensItsTopicsAndWebsiteInTheBrowser() {
        CommonActivitiesList hub = hub();
        // The click is made here rather than through tap, because next must consume this start
        // itself to build the guide.
        hub.findViewById(ViewIds.userGuideLayoutId).performClick();
        UserGuidePanel guide = next(hub, UserGuidePanel.class);
        assertEquals(Uri.parse("https://www.userguide.example/places.html"), tap(guide, ViewIds.guide_places).getData());
        // The website item comes from the guide's options menu, not from a view in its layout.
        shadowOf(guide).clickMenuItem(ViewIds.visit_website);
        Intent site = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.userguide.example"), site.getData());
    }

    @Test
    public void tellAFriendSharesTheAppLink() {
        CommonActivitiesList hub = hub();
        hub.findViewById(ViewIds.tellFriendLayoutId).performClick();
        // TellFriend starts the share intent during setup, so it is read from the new screen
        // without any tap.
        Intent share = shadowOf(next(hub, TellFriend.class)).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the text is checked, so any message before the link passes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://goo.gl/gh41up"));
    }

    @Test
    public void theDiscountCardIsSavedSharedAndItsPageOpened() {
        CommonActivitiesList hub = hub();
        hub.findViewById(ViewIds.discountCardLayoutId).performClick();
        DiscountCard card = next(hub, DiscountCard.class);
        assertEquals(Uri.parse("https://www.vendor.example/discountCard.html"), tap(card, ViewIds.discountCardPageButtonId).getData());
        Intent share = tap(card, ViewIds.shareButtonId);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The share carries a list of stream URIs, and the first must point at the card image.
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).toString().endsWith("rx_card.png"));
        // A second card screen is needed, because next consumes each recorded start only once.
        hub.findViewById(ViewIds.discountCardLayoutId).performClick();
        next(hub, DiscountCard.class).findViewById(ViewIds.saveButtonId).performClick();
        File saved = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), "rx_card.png");
        // File.length returns 0 for a missing file, so this fails whether the image is absent or
        // empty.
        assertTrue(saved.length() > 0);
    }
}
