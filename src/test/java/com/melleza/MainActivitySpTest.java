/*
 * Checks the home screen under Robolectric: its patient list, the name search, the visit-date
 * search mode and sign-out. Two patients are inserted before each test, and each test builds
 * MainActivitySp with an empty intent.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.DatabaseHelper;
import app.data2.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySpTest {

    private DatabaseHelper db;

    @Before
    public void storePatients() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().execSQL("insert into patients (item_id, item_type, f1, f2, f6, f13, f18) values "
                + "('1.', '5.', '~android@01/01/2026', 'Alice Brown', '', '0551', '7'), "
                + "('2.', '5.', '~android@01/01/2026', 'Bob Green', '', '0662', '8')");
    }

    private MainActivitySp home() {
        return Robolectric.buildActivity(MainActivitySp.class, new Intent()).setup().get();
    }

    private int listed(MainActivitySp home) {
        return ((ListView) home.findViewById(ViewIds.homePatientList)).getAdapter().getCount();
    }

    @Test
    public void listsThePatientsAndANameSearchNarrowsTheList() {
        MainActivitySp home = home();
        assertEquals(2, listed(home));
        EditText search = home.findViewById(ViewIds.homeSearchInput);
        // The list narrows as soon as the text is set, with no looper idle. Clearing the text
        // restores both patients.
        search.setText("Ali");
        assertEquals(1, listed(home));
        search.setText("");
        assertEquals(2, listed(home));
    }

    @Test
    public void visitDateModeListsThePatientsSeenInTheRange() {
        // One visit, dated 5 March 2026, is stored for patient 2., Bob Green, so only he falls
        // inside the March range.
        db.getWritableDatabase().execSQL("insert into visits (item_id, item_type, f1, f2, f3, f7) values "
                + "('10.', '7.', '~android@05/03/2026', '05/03/2026', '2.', '10:00')");
        MainActivitySp home = home();
        ((Spinner) home.findViewById(ViewIds.searchModeSpinner)).setSelection(3);
        ShadowLooper.idleMainLooper();
        // The range is set on the fields directly and the popup's apply button is clicked,
        // bypassing its date pickers.
        home.startDate = "01/03/2026";
        home.endDate = "31/03/2026";
        ((Button) home.datePopup.getContentView().findViewById(ViewIds.applyButton)).performClick();
        assertEquals(1, listed(home));
    }

    @Test
    public void signOutStoresTheStateAndReturnsHome() throws Exception {
        db.insertLoginRecord("", "", "", "", "1.", "", "1.", "1", "01/01/2026");
        MainActivitySp home = home();
        shadowOf(home).clickMenuItem(ViewIds.signOutItem);
        // Sign-out starts another screen. follow runs the chain to its end, which must be home
        // again, and the stored loginState becomes out.
        assertEquals(MainActivitySp.class, AppStartTest.follow(home).getClass());
        assertEquals("out", db.getLoginInfo().get("loginState"));
    }
}
