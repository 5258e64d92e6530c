/*
 * Robolectric tests for the SpO2 screen, each starting from a fresh database with a current
 * patient set by MedRecordsTile.currentPatient. A reading is a visits row with item_type '66.' and
 * f10 '1.', where f2 holds the SpO2 value and f4 the pulse. The tests save readings with O5 and
 * switch the pager to the list page. They act on the first card through its popup menus to edit,
 * delete or chart readings. They also cover the per-day toggle, the date filter, and the plan and
 * allowance gates on saving.
 */
package com.melleza.spo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.melleza.MedRecordsTile;
import com.melleza.RecordTabs;
import com.melleza.pdf.GraphHandlerSpo2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import app.visits.VisitListFragment;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class Spo2Test {

    private DatabaseHelper db;

    @Before
    public void currentPatient() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MedRecordsTile.currentPatient(db);
    }

    private static ActivitySpo2 open() {
        return MedRecordsTile.open(ViewIds.spo2Layout, ActivitySpo2.class);
    }

    private static VisitListFragment list(ActivitySpo2 screen) {
        // Page 1 of the pager holds the list. Idling lets its fragment attach before the fragment
        // manager is searched.
        screen.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof VisitListFragment) return (VisitListFragment) f;
        throw new AssertionError("no list");
    }

    private static View card(VisitListFragment list) {
        ListView rows = list.getView().findViewById(ViewIds.a3);
        // Builds the view of the first adapter row, which is the newest card in these tests.
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void recordsTwoReadingsListsEditsAndDeletesThem() {
        // A local plan for persons is saved first, so both readings can be stored.
        new BackupStore(db).saveSubscription("local_subscription_for_persons");
        ActivitySpo2 screen = open();
        // The second screen is saved untouched and stores 98/73. So the one step on L6 here is
        // what makes the first saved reading 99/73.
        MedRecordsTile.nextItem(screen.findViewById(ViewIds.L6));
        screen.findViewById(ViewIds.O5).performClick();
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());
        open().findViewById(ViewIds.O5).performClick();
        // Ordered by item_id, group_concat gives "spo2/pulse" pairs in the order they were saved:
        // "99/73,98/73".
        assertEquals("99/73,98/73", db.queryFirstString(
                "select group_concat(f2||'/'||f4) from (select * from visits where item_type='66.' and f10='1.' order by item_id)"));

        ActivitySpo2 edit = open();
        VisitListFragment list = list(edit);
        // Both readings appear on one card as "99 73" and "98 73".
        String shown = MedRecordsTile.texts(card(list));
        assertTrue(shown, shown.contains("99 73") && shown.contains("98 73"));

        // rowMenu finds the menu control of the row showing "98 73". Edit then loads that reading
        // into the form.
        MedRecordsTile.rowMenu(card(list), "98 73").performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.editOption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One step on the pulse picker moves 73 to 74, and the save stores it on the row whose f2
        // is '98'.
        MedRecordsTile.nextItem(edit.findViewById(ViewIds.pulsePicker));
        edit.findViewById(ViewIds.saveButton).performClick();
        assertEquals("74", db.queryFirstString("select f4 from visits where item_type='66.' and f2='98'"));

        list = list(open());
        MedRecordsTile.rowMenu(card(list), "99 73").performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.deleteOption).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirmed delete, only the 98 reading is left.
        assertEquals("98", db.queryFirstString("select group_concat(f2) from visits where item_type='66.'"));
    }

    @Test
    public void chartOpensFromACardWithItsReadings() {
        // Two readings on the same day: 97/70 at 08:00 and 95/88 at 20:00.
        db.runStatement("insert into visits (item_id, item_type, f2, f4, f5, f7, f9, f10) values "
                + "('101.', '66.', '97', '70', '', '08:00', '05/03/2026', '1.'), ('102.', '66.', '95', '88', '', '20:00', '05/03/2026', '1.')");
        VisitListFragment list = list(open());
        card(list).findViewById(ViewIds.printButton).performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.graphOption).performClick();
        GraphHandlerSpo2 chart = Robolectric.buildActivity(GraphHandlerSpo2.class,
                shadowOf(list.getActivity()).getNextStartedActivity()).setup().get();
        BarChart bars = chart.findViewById(ViewIds.barChart);
        // oldest reading first: SpO2 and pulse bars
        assertEquals(97f, bars.getBarData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        // Data set 1 holds the pulse bars. Its entry 1, the 20:00 reading, is 88.
        assertEquals(88f, bars.getBarData().getDataSets().get(1).getEntryForIndex(1).getY(), 0);
    }

    @Test
    public void theMenuListsTheReadingsPerDayOrAllTogether() {
        db.runStatement("insert into visits (item_id, item_type, f2, f4, f5, f7, f9, f10) values "
                + "('101.', '66.', '97', '70', '', '08:00', '04/03/2026', '1.'), ('102.', '66.', '95', '88', '', '20:00', '05/03/2026', '1.')");
        ActivitySpo2 screen = open();
        ListView cards = list(screen).getView().findViewById(ViewIds.a3);
        // Readings on two days give two cards. After the toggle, one card holds both readings.
        assertEquals(2, cards.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(ViewIds.actionToggleMode);
        assertEquals(1, cards.getAdapter().getCount());
        String shown = MedRecordsTile.texts(cards.getAdapter().getView(0, null, cards));
        assertTrue(shown, shown.contains("97 70") && shown.contains("95 88"));
    }

    @Test
    public void withoutAPlanAReadingSavesWithinTheFreeAllowance() {
        ActivitySpo2 screen = open();
        screen.findViewById(ViewIds.O5).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("1", db.queryFirstString("select count(*) from visits where item_type='66.' and f10='1.'"));
    }

    @Test
    public void theMenuFiltersTheReadingsByDates() {
        db.runStatement("insert into visits (item_id, item_type, f2, f4, f5, f7, f9, f10) values ('101.', '66.', '97', '70', '', '08:00', '04/03/2026', '1.'),"
                + " ('102.', '66.', '95', '88', '', '20:00', '05/03/2026', '1.'), ('103.', '66.', '91', '99', '', '09:00', '20/03/2026', '1.')");
        ActivitySpo2 screen = open();
        ListView cards = list(screen).getView().findViewById(ViewIds.a3);
        // The filter with 4 and 5 keeps the 04/03 and 05/03 readings and drops the 20/03 one.
        RecordTabs.filter(screen, ViewIds.actionNew, 4, 5);
        assertEquals(2, cards.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(ViewIds.actionToggleMode);
        String shown = MedRecordsTile.texts(card(list(screen)));
        assertTrue(shown, shown.contains("97 70") && shown.contains("95 88") && !shown.contains("91"));
    }

    @Test
    public void aCloudPlanNotYetInForceOnlyAsksToSubscribe() {
        // A cloud plan that is saved but not yet in force makes the save show a dialog, and the
        // visits table stays empty.
        new BackupStore(db).saveSubscription("cloud_storage_for_persons");
        open().findViewById(ViewIds.O5).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("0", db.queryFirstString("select count(*) from visits"));
    }
}
