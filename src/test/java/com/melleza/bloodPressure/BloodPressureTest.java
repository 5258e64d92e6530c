/*
 * Drives the blood pressure screen in Robolectric. It covers saving readings from the number
 * pickers, listing them on day cards, editing and deleting through a row menu, opening the chart,
 * filtering by dates, and the limits without a plan. Readings are visits rows with item_type '76.'
 * that hold systolic, diastolic and pulse in f2, f3 and f4. No subscription is saved before each
 * test: only the first test saves one, and the plan-free tests check the free allowance.
 */
package com.melleza.bloodPressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.melleza.MedRecordsTile;
import com.melleza.RecordTabs;
import com.melleza.pdf.GraphHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.bloodpressure.ui.VisitListFragment;
import app.data.DatabaseHelper;
import app.data2.ViewIds;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureTest {

    private DatabaseHelper db;

    @Before
    public void currentPatient() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MedRecordsTile.currentPatient(db);
    }

    private static ActivityBpressure open() {
        return MedRecordsTile.open(ViewIds.bloodPressureLayout, ActivityBpressure.class);
    }

    private static VisitListFragment list(ActivityBpressure screen) {
        // Page 1 holds the list; idling the main looper lets the pager attach it before the
        // search.
        screen.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof VisitListFragment) return (VisitListFragment) f;
        throw new AssertionError("no list");
    }

    private static View card(VisitListFragment list) {
        ListView rows = list.getView().findViewById(ViewIds.visit_list);
        // A view built fresh for position 0, with nothing to recycle.
        return rows.getAdapter().getView(0, null, rows);
    }

    @Test
    public void recordsTwoReadingsListsEditsAndDeletesThem() {
        new BackupStore(db).saveSubscription("local_subscription_for_persons");
        ActivityBpressure screen = open();
        // One step on the systolic picker turns the starting 120 into 121, as the expected values
        // show.
        MedRecordsTile.nextItem(screen.findViewById(ViewIds.systolicPicker));
        screen.findViewById(ViewIds.saveButton).performClick();
        // A successful save closes the screen, so the next reading needs a new one.
        assertTrue(screen.isFinishing());
        screen = open();
        screen.findViewById(ViewIds.saveButton).performClick();
        // In save order: first the 121 reading, then the untouched defaults 120/80/73.
        assertEquals("121/80/73,120/80/73", db.queryFirstString(
                "select group_concat(f2||'/'||f3||'/'||f4) from (select * from visits where item_type='76.' and f10='1.' order by item_id)"));

        ActivityBpressure edit = open();
        VisitListFragment list = list(edit);
        String shown = MedRecordsTile.texts(card(list));
        assertTrue(shown, shown.contains("121 80 73") && shown.contains("120 80 73"));

        // The row menu for the 120 over 80 reading is picked by its text on the card.
        MedRecordsTile.rowMenu(card(list), "120 80").performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.editItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One step on the diastolic picker edits 80 to 81 for that reading.
        MedRecordsTile.nextItem(edit.findViewById(ViewIds.diastolic_picker));
        edit.findViewById(ViewIds.save_button).performClick();
        assertEquals("81", db.queryFirstString("select f3 from visits where item_type='76.' and f2='120'"));

        list = list(open());
        // Deleting the 121 reading needs the confirmation dialog's positive button, then an idle.
        MedRecordsTile.rowMenu(card(list), "121 80").performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.deleteItem).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the edited 120 reading remains.
        assertEquals("120", db.queryFirstString("select group_concat(f2) from visits where item_type='76.'"));
    }

    @Test
    public void chartOpensFromACardWithItsReadings() {
        db.runStatement("insert into visits (item_id, item_type, f2, f3, f4, f5, f7, f9, f10) values "
                + "('101.', '76.', '120', '80', '70', '', '08:00', '05/03/2026', '1.'), ('102.', '76.', '140', '90', '75', '', '20:00', '05/03/2026', '1.')");
        VisitListFragment list = list(open());
        // The card's export button opens the row menu that holds the graph item.
        card(list).findViewById(ViewIds.exportButton).performClick();
        list.popupMenu.getContentView().findViewById(ViewIds.graphItem).performClick();
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        // The chart screen is built from the intent the list started.
        GraphHandler chart = Robolectric.buildActivity(GraphHandler.class, intent).setup().get();
        BarChart bars = chart.findViewById(ViewIds.barChart);
        // oldest reading first: systolic, diastolic and pulse bars
        assertEquals(120f, bars.getBarData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        assertEquals(140f, bars.getBarData().getDataSets().get(0).getEntryForIndex(1).getY(), 0);
        // Data set 0 holds systolic values in reading order, 120 then 140, and data set 1 holds
        // diastolic, whose second entry is 90.
        assertEquals(90f, bars.getBarData().getDataSets().get(1).getEntryForIndex(1).getY(), 0);
    }

    @Test
    public void withoutAPlanAReadingSavesWithinTheFreeAllowance() {
        ActivityBpressure screen = open();
        // With no plan saved, a first reading is still stored and the screen closes.
        screen.findViewById(ViewIds.saveButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("1", db.queryFirstString("select count(*) from visits where item_type='76.' and f10='1.'"));
    }

    @Test
    public void withoutAPlanASaveOnlyAsksToSubscribe() {
        // Once past the free allowance, save shows a dialog and writes no row.
        MedRecordsTile.pastFreeAllowance(db);
        ActivityBpressure screen = open();
        screen.findViewById(ViewIds.saveButton).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("0", db.queryFirstString("select count(*) from visits"));
    }

    @Test
    public void theMenuFiltersTheReadingsByDatesAndShowsThemOnOneAllDaysCard() {
        db.runStatement("insert into visits (item_id, item_type, f2, f3, f4, f5, f7, f9, f10) values ('101.', '76.', '120', '80', '70', '', '08:00', '04/03/2026', '1.'),"
                + " ('102.', '76.', '140', '90', '75', '', '20:00', '05/03/2026', '1.'), ('103.', '76.', '150', '95', '77', '', '09:00', '20/03/2026', '1.')");
        ActivityBpressure screen = open();
        ListView cards = list(screen).getView().findViewById(ViewIds.visit_list);
        // The menu's date filter leaves two of the three days as cards.
        RecordTabs.filter(screen, ViewIds.actionNew, 4, 5);
        assertEquals(2, cards.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(ViewIds.actionToggleMode);
        // The toggle puts the filtered readings on a single card: both earlier readings, but not
        // the 150 one left out.
        assertEquals(1, cards.getAdapter().getCount());
        String shown = MedRecordsTile.texts(card(list(screen)));
        assertTrue(shown, shown.contains("120 80 70") && shown.contains("140 90 75") && !shown.contains("150"));
    }
}
