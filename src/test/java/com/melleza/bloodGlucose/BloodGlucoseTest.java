/*
 * Drives the blood glucose screen end to end in Robolectric against a database helper on the test
 * application. It covers saving readings through the form, listing them on day cards, editing and
 * deleting through a card's row menu, opening the all-days chart, filtering by dates and choosing
 * a unit. Each test checks results on screen and with SQL on the visits table. There, item_type
 * '77.' rows hold the value in f2, the unit in f3 and the measurement type in f4, as the first
 * test's expected string shows. The setup saves a subscription before each test, and one test
 * deletes the item_type '14.' unit rows first.
 */
package com.melleza.bloodGlucose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.melleza.MedRecordsTile;
import com.melleza.RecordTabs;
import com.melleza.pdf.GraphHandlerBg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DatabaseHelper;
import app.data2.StringIds2;
import app.data2.ViewIds;
import app.glucose.BloodGlucoseListFragment;
import app.glucose.DeviceIdProvider;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class BloodGlucoseTest {

    private DatabaseHelper db;

    @Before
    public void currentPatientWithPlan() {
        // Each test gets a fresh helper, and the current patient and subscription are set on it
        // before any screen opens.
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MedRecordsTile.currentPatient(db);
        new BackupStore(db).saveSubscription("local_subscription_for_persons");
    }

    private static ActivityBGlucose open() {
        return MedRecordsTile.open(ViewIds.bloodGlucoseLayout, ActivityBGlucose.class);
    }

    private static void record(int type, String value) {
        // Each call opens a new screen, so every reading goes through its own form and save.
        ActivityBGlucose screen = open();
        ((RadioButton) screen.findViewById(type)).setChecked(true);
        ((EditText) screen.findViewById(ViewIds.bGlucoseAddValue)).setText(value);
        screen.findViewById(ViewIds.bGlucoseSaveButton).performClick();
    }

    private static BloodGlucoseListFragment list(ActivityBGlucose screen) {
        // Page 1 of the pager holds the list. Idling the main looper lets the pager attach its
        // fragment before the search below.
        screen.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof BloodGlucoseListFragment) return (BloodGlucoseListFragment) f;
        throw new AssertionError("no list");
    }

    private static View card(BloodGlucoseListFragment list) {
        ListView rows = list.getView().findViewById(ViewIds.listView);
        // Builds a fresh view for position 0 with nothing to recycle, so it reflects the adapter's
        // current data rather than what the ListView last drew.
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void recordsTwoReadingsListsEditsAndDeletesThem() {
        record(ViewIds.bGlucoseAddFasting, "95");
        record(ViewIds.bGlucoseAddPost, "140");
        // Ordering by item_id puts the readings in save order, so the string lists value/unit/type
        // of the fasting reading first, then the postprandial one.
        assertEquals("95/mg/dL/Fasting,140/mg/dL/Postprandial", db.queryFirstString(
                "select group_concat(f2||'/'||f3||'/'||f4) from (select * from visits where item_type='77.' and f10='1.' order by item_id)"));

        ActivityBGlucose edit = open();
        BloodGlucoseListFragment list = list(edit);
        String shown = MedRecordsTile.texts(card(list));
        // Both readings show together on the first card.
        assertTrue(shown, shown.contains("95 mg/dL") && shown.contains("140 mg/dL"));

        MedRecordsTile.rowMenu(card(list), "140 mg/dL").performClick();
        // The row menu's popup is kept on the fragment, so its edit item is reached through
        // list.popupMenu.
        list.popupMenu.getContentView().findViewById(ViewIds.record_menu_edit).performClick();
        // Idling lets the edit form open before its input is typed into.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(ViewIds.valueInput)).setText("150");
        edit.findViewById(ViewIds.saveButton).performClick();
        // Only the postprandial reading changes, from 140 to 150.
        assertEquals("150", db.queryFirstString("select f2 from visits where item_type='77.' and f4='Postprandial'"));

        list = list(open());
        MedRecordsTile.rowMenu(card(list), "95 mg/dL").performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.record_menu_delete).performClick();
        // Deleting asks for confirmation; the row goes only after the positive button is pressed
        // and the looper idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Of the two readings, only the edited 150 remains.
        assertEquals("150", db.queryFirstString("select group_concat(f2) from visits where item_type='77.'"));
    }

    @Test
    public void chartOpensFromACardWithItsReadings() {
        // Two readings on one day with different types, Fasting and Random, so they fall into
        // different data sets of the chart.
        db.runStatement("insert into visits (item_id, item_type, f2, f3, f4, f5, f7, f9, f10) values "
                + "('101.', '77.', '95', 'mg/dL', 'Fasting', '', '08:00', '05/03/2026', '1.'), ('102.', '77.', '140', 'mg/dL', 'Random', '', '20:00', '05/03/2026', '1.')");
        BloodGlucoseListFragment list = list(open());
        card(list).findViewById(ViewIds.bGlucoseRMenu).performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.record_menu_all_days_graph).performClick();
        // The chart screen is built here from the intent the list activity started.
        GraphHandlerBg chart = Robolectric.buildActivity(GraphHandlerBg.class,
                shadowOf(list.getActivity()).getNextStartedActivity()).setup().get();
        BarChart bars = chart.findViewById(ViewIds.barChart);
        // oldest reading first, each in the bar of its measurement type
        assertEquals(95f, bars.getBarData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        // 140 is the second entry of data set 2, the Random type, while data set 0 holds the
        // Fasting 95.
        assertEquals(140f, bars.getBarData().getDataSets().get(2).getEntryForIndex(1).getY(), 0);
    }

    @Test
    public void withoutAPlanAReadingSavesWithinTheFreeAllowance() {
        // Deletes the item_type '14.' unit rows before saving one reading, which the test still
        // expects to be stored.
        db.runStatement("delete from unit where item_type='14.'");
        record(ViewIds.bGlucoseAddFasting, "95");
        assertEquals("95", db.queryFirstString("select group_concat(f2) from visits where item_type='77.' and f10='1.'"));
    }

    @Test
    public void theMenuFiltersTheReadingsByDates() {
        // Three readings on three separate days, the last one well after the other two.
        db.runStatement("insert into visits (item_id, item_type, f2, f3, f4, f5, f7, f9, f10) values ('101.', '77.', '95', 'mg/dL', 'Fasting', '', '08:00', '04/03/2026', '1.'),"
                + " ('102.', '77.', '140', 'mg/dL', 'Random', '', '20:00', '05/03/2026', '1.'), ('103.', '77.', '180', 'mg/dL', 'Random', '', '09:00', '20/03/2026', '1.')");
        ActivityBGlucose screen = open();
        ListView cards = list(screen).getView().findViewById(ViewIds.listView);
        // Applies the date filter through the menu item addItem with the arguments 4 and 5, after
        // which two cards remain.
        RecordTabs.filter(screen, ViewIds.addItem, 4, 5);
        assertEquals(2, cards.getAdapter().getCount());
        // The period toggle puts the filtered readings on the first card, which must show 95 and
        // 140 but not the 180 reading left out by the filter.
        shadowOf(screen).clickMenuItem(ViewIds.periodToggle);
        String shown = MedRecordsTile.texts(card(list(screen)));
        assertTrue(shown, shown.contains("95 mg/dL") && shown.contains("140 mg/dL") && !shown.contains("180"));
    }

    @Test
    public void aRecycledCardShowsTheReadingsOfItsOwnDay() {
        db.runStatement("insert into visits (item_id, item_type, f2, f3, f4, f5, f7, f9, f10) values ('101.', '77.', '95', 'mg/dL', 'Fasting', '', '08:00', '04/03/2026', '1.'),"
                + " ('102.', '77.', '140', 'mg/dL', 'Random', '', '20:00', '05/03/2026', '1.')");
        ListView rows = list(open()).getView().findViewById(ViewIds.listView);
        // Card 0 is built first and then passed in as the convertView for position 1.
        View recycled = rows.getAdapter().getView(0, null, rows);
        String shown = MedRecordsTile.texts(rows.getAdapter().getView(1, recycled, rows));
        // Position 1 is the day of the 95 reading; the 140 shown by card 0 must not carry over
        // into the reused view.
        assertTrue(shown, shown.contains("95 mg/dL") && !shown.contains("140"));
    }

    @Test
    public void okOnTheUnitDialogKeepsThePreselectedUnit() {
        DeviceIdProvider units = new DeviceIdProvider(db);
        units.getGlucoseUnit();
        // With mmol/L already stored, pressing OK on the unit dialog without a new choice must
        // keep that unit for the reading saved next.
        units.setGlucoseUnit("mmol/L");
        ActivityBGlucose screen = open();
        screen.findViewById(ViewIds.bGlucoseUnitB).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) screen.findViewById(ViewIds.bGlucoseAddFasting)).setChecked(true);
        ((EditText) screen.findViewById(ViewIds.bGlucoseAddValue)).setText("5.4");
        screen.findViewById(ViewIds.bGlucoseSaveButton).performClick();
        // Only one row exists, so the first f3 is the unit of the 5.4 reading.
        assertEquals("mmol/L", db.queryFirstString("select f3 from visits where item_type='77.'"));
    }

    @Test
    public void aReadingWithoutItsTypeIsNotSaved() {
        ActivityBGlucose screen = open();
        ((EditText) screen.findViewById(ViewIds.bGlucoseAddValue)).setText("95");
        screen.findViewById(ViewIds.bGlucoseSaveButton).performClick();
        // With no measurement type checked, the save shows the no_mt toast and writes nothing, so
        // the visits table stays empty.
        assertEquals(screen.getString(StringIds2.no_mt), ShadowToast.getTextOfLatestToast());
        assertEquals("0", db.queryFirstString("select count(*) from visits"));
    }
}
