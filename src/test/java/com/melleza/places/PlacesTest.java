/*
 * Robolectric tests that drive the places screens from the settings hub. They cover the list,
 * adding a place with a place-picker result, showing, editing and deleting it, the call, mail and
 * navigation actions, and refusing a duplicate name. The list and add helpers move between
 * activities through SettingsHubTest.next. PlaceDao.searchPlaces reads the stored rows back for
 * the asserts.
 */
package com.melleza.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.SettingsHubTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.places.PlaceDao;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * The database is only read, through PlaceDao, to check what the screens stored.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    /**
     * Opens the hub, taps its places entry and returns the PlacesList activity that the tap
     * started.
     */
    private static PlacesList list() {
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.placesLayoutId).performClick();
        return SettingsHubTest.next(hub, PlacesList.class);
    }

    /** Adds a place from the list, its location from the place picker, and returns the screen showing it. */
    private static DisplayPlaceInfo add(String name) {
        PlacesList list = list();
        list.findViewById(com.melleza.R.id.add_button).performClick();
        AddPlace add = SettingsHubTest.next(list, AddPlace.class);
        ((EditText) add.findViewById(ViewIds.name)).setText(name);
        ((EditText) add.findViewById(ViewIds.phone_no)).setText("0551");
        ((EditText) add.findViewById(ViewIds.email)).setText("desk@example.org");
        SettingsHubTest.offline();
        add.findViewById(ViewIds.add_photo).performClick();
        // The add_photo tap starts an activity for a result. The test answers it with a Place
        // holding the name, "1 Road" and LatLng(1.5, 2.5). That location is later stored as
        // addressLatLng "1.5,2.5".
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new Place(name, "1 Road", new LatLng(1.5, 2.5))));
        // Saving opens DisplayPlaceInfo for the new place, and the helper returns that screen.
        add.findViewById(ViewIds.save).performClick();
        return SettingsHubTest.next(add, DisplayPlaceInfo.class);
    }

    @Test
    public void twoPlacesAreAddedListedShownEditedAndOneDeleted() {
        // Each add starts again from the hub, so both places are saved before the list is opened.
        add("North Lab");
        add("South Lab");
        PlacesList list = list();
        ListView rows = list.findViewById(com.melleza.R.id.list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is "North Lab", the first place added, as the following assertion confirms.
        shadowOf(rows).performItemClick(0);
        DisplayPlaceInfo shown = SettingsHubTest.next(list, DisplayPlaceInfo.class);
        assertEquals("North Lab", ((TextView) shown.findViewById(ViewIds.name)).getText().toString());

        shown.findViewById(ViewIds.edit).performClick();
        EditPlace edit = SettingsHubTest.next(shown, EditPlace.class);
        ((EditText) edit.findViewById(ViewIds.name)).setText("East Lab");
        edit.findViewById(ViewIds.save).performClick();
        shown = SettingsHubTest.next(edit, DisplayPlaceInfo.class);
        assertEquals("East Lab", ((TextView) shown.findViewById(ViewIds.name)).getText().toString());
        // Searching "East" finds the renamed row, and its location still matches the one picked at
        // creation, so the edit keeps it.
        assertEquals("1.5,2.5", new PlaceDao().searchPlaces("East", db).optJSONObject(0).optString("addressLatLng"));

        shown.findViewById(ViewIds.delete).performClick();
        // The delete asks for confirmation. Pressing the positive button and idling the looper
        // lets the deletion run and the list reopen with one place left.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = SettingsHubTest.next(shown, PlacesList.class);
        assertEquals(1, ((ListView) list.findViewById(com.melleza.R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void theShownPlaceIsCalledMailedAndNavigatedTo() {
        // Maps is registered as the handler of this google.navigation intent so the map tap can be
        // resolved. The query "1.5,2.5" matches the location picked in the add helper.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=1.5,2.5")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigation, maps);
        DisplayPlaceInfo shown = add("North Lab");
        // The share tap opens a popup window that holds the call and mail buttons.
        shown.findViewById(ViewIds.share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(ViewIds.call_button).performClick();
        // The call intent's data is built from the saved phone number "0551".
        assertEquals(Uri.parse("tel:0551"), shadowOf(shown).getNextStartedActivity().getData());
        popup.getContentView().findViewById(ViewIds.email_button).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT. The recipient comes from the
        // saved address.
        Intent mail = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("desk@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shown.findViewById(ViewIds.map).performClick();
        assertEquals(navigation.getData(), shadowOf(shown).getNextStartedActivity().getData());
    }

    @Test
    public void aNameThatExistsIsRefused() {
        // A name with an apostrophe is used for the duplicate check.
        add("O'Hara Lab");
        PlacesList list = list();
        list.findViewById(com.melleza.R.id.add_button).performClick();
        AddPlace add = SettingsHubTest.next(list, AddPlace.class);
        ((EditText) add.findViewById(ViewIds.name)).setText("O'Hara Lab");
        add.findViewById(ViewIds.save).performClick();
        // The duplicate is refused with the name_exists toast. Searching with an empty string
        // returns every place, and there is still just one.
        assertEquals(add.getString(StringIds2.name_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new PlaceDao().searchPlaces("", db).length());
    }
}
