/*
 * Covers the doctors screens reached from the settings hub: adding, listing, showing, editing and
 * deleting doctors, and the call, mail and navigation actions of a row's menu. add drives the add
 * screen and can feed it a place, as if returned by the place picker, along with an email. The
 * second test registers a maps activity with the package manager so the navigation intent
 * resolves, then reads back the intent each menu button starts.
 */
package com.melleza.doctors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.melleza.R;
import com.melleza.activities.CommonActivitiesList;
import com.melleza.activities.SettingsHubTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.doctor.PersonRepository;

@RunWith(RobolectricTestRunner.class)
public class DoctorsTest {
    /**
     * Used to read back the doctors that remain after a delete.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private static DoctorList list() {
        CommonActivitiesList hub = SettingsHubTest.hub();
        hub.findViewById(ViewIds.doctorsLayoutId).performClick();
        return SettingsHubTest.next(hub, DoctorList.class);
    }

    /** Adds a doctor from the list; a place, when given, comes back from the place picker. */
    private static void add(String name, String phone, Place place) {
        DoctorList list = list();
        list.findViewById(R.id.add_button).performClick();
        AddDoctor add = SettingsHubTest.next(list, AddDoctor.class);
        ((EditText) add.findViewById(R.id.doctor_name)).setText(name);
        ((EditText) add.findViewById(R.id.doctor_phone)).setText(phone);
        if (place != null) {
            SettingsHubTest.offline();
            add.findViewById(R.id.place_picker_button).performClick();
            // The picker's own request intent is answered with RESULT_OK and the given place, as
            // the picker would return it.
            shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(PlacePicker.EXTRA_PLACE, place));
            ((EditText) add.findViewById(R.id.doctor_email)).setText("adams@example.org");
        }
        add.findViewById(R.id.save_button).performClick();
        SettingsHubTest.next(add, DisplayDoctorInfo.class);
    }

    private static String shownName(DisplayDoctorInfo shown) {
        return ((TextView) shown.findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void twoDoctorsAreAddedListedShownEditedAndOneDeleted() {
        add("Dr Adams", "0551", null);
        add("Dr Brown", "0662", null);
        DoctorList list = list();
        ListView rows = list.findViewById(R.id.list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is the first doctor added.
        shadowOf(rows).performItemClick(0);
        DisplayDoctorInfo shown = SettingsHubTest.next(list, DisplayDoctorInfo.class);
        assertEquals("Dr Adams", shownName(shown));

        shown.findViewById(R.id.edit).performClick();
        EditDoctor edit = SettingsHubTest.next(shown, EditDoctor.class);
        ((EditText) edit.findViewById(R.id.doctor_name)).setText("Dr Allen");
        edit.findViewById(R.id.save_button).performClick();
        shown = SettingsHubTest.next(edit, DisplayDoctorInfo.class);
        assertEquals("Dr Allen", shownName(shown));

        shown.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; the list reopens once the positive button is pressed and
        // the looper idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = SettingsHubTest.next(shown, DoctorList.class);
        assertEquals(1, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
        // Searching with an empty text returns the doctors left, and the first is the one that was
        // never edited.
        assertEquals("Dr Brown", new PersonRepository().searchPersons("", db).optJSONObject(0).optString("name"));
    }

    @Test
    public void aRowMenuCallsMailsAndNavigates() {
        add("Dr Adams", "0551", new Place("Hill", "1 Road", new LatLng(1.5, 2.5)));
        // The navigation URI is built from the place's coordinates, 1.5 and 2.5, and pinned to the
        // maps package.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=1.5,2.5")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Maps";
        // Registers an activity for that exact intent so it resolves on the test package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigation, maps);
        DoctorList list = list();
        // Idling lets the list lay out its rows so getChildAt(0) returns a view.
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((ListView) list.findViewById(R.id.list_view)).getChildAt(0);
        String[] actions = new String[3];
        int[] buttons = {ViewIds.call_button, ViewIds.email_button, ViewIds.navigation_button};
        for (int i = 0; i < 3; i++) {
            // The menu is opened anew for each of the three buttons, and the newest popup window
            // is the one used.
            row.findViewById(ViewIds.more_button).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(buttons[i]).performClick();
            Intent sent = shadowOf(list).getNextStartedActivity();
            // Dial and navigation carry their target as data. Mail goes through a chooser, so the
            // address is read from the first EMAIL entry of the wrapped intent.
            actions[i] = sent.getAction() + " " + (sent.getData() != null ? sent.getData()
                    : ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
        // Dialing uses the phone as a tel URI, and the chooser wraps the email entered in add.
        assertEquals(Intent.ACTION_DIAL + " tel:0551", actions[0]);
        assertEquals(Intent.ACTION_CHOOSER + " adams@example.org", actions[1]);
        assertEquals(Intent.ACTION_VIEW + " google.navigation:q=1.5,2.5", actions[2]);
    }
}
