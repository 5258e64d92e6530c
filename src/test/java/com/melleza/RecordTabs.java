package com.melleza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.data.BaseActivity;
import app.data.DatabaseHelper;
import app.data2.ViewIds;
import backup.BackupStore;
import com.melleza.library.GlobalState;

/** Shared steps of the record-screen tests of issues 5 and 6 (the screens live in several packages). */
public final class RecordTabs {

    /**
     * Used both as the patientID extra and as the current clinic id.
     */
    public static final String PATIENT = "7.";

    /** The patient DisplayPatientInfo made current; with a local plan bought when paid is true. */
    public static DatabaseHelper patient(boolean paid) {
        GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
        state.setClinicId(PATIENT);
        state.setUserKey("Ann Lee");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Saving this subscription name stores a local plan for the patient.
        if (paid) new BackupStore(db).saveSubscription("local_subscription_for_persons");
        return db;
    }

    /** No plan, more patients than the free limit and a finished trial: the free allowance is used up. */
    public static DatabaseHelper pastFreeAllowance() {
        DatabaseHelper db = patient(false);
        // Adds eleven patients, ids 1 to 11.
        for (int i = 1; i <= 11; i++)
            db.runStatement("insert into patients(item_id, item_type, f2) values(?, '6.', ?)", new Object[]{i + ".", "P" + i});
        db.runStatement("insert into unit(item_id, item_type, f1, f2, f3) values('1.', '15.', '', '01/01/2020', '1')", new Object[]{});
        return db;
    }

    /** Starts the screen as its MedRecords tile does. */
    public static <A extends AppCompatActivity> A open(Class<A> screen) {
        // Unlike RecordScreens.open, this does not go through the MedRecords hub; only the
        // patientID extra is passed.
        return Robolectric.buildActivity(screen, new Intent().putExtra("patientID", PATIENT)).setup().get();
    }

    public static <F extends Fragment> F page(AppCompatActivity activity, Class<F> type) {
        // Idles first so pending fragment transactions commit and the page is among the manager's
        // fragments.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        // A missing page fails the test here instead of causing a null dereference later.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Selects the list tab and returns the rows of listId as the list binds them. */
    public static View[] openList(AppCompatActivity activity, Class<? extends Fragment> list, int listId) {
        // Tab 1 is the list tab. The idle lets its page attach and fill the list.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = page(activity, list).getView().findViewById(listId);
        View[] rows = new View[lv.getAdapter().getCount()];
        // A null convertView makes the adapter bind a new view for each row, so rows never share
        // one view.
        for (int i = 0; i < rows.length; i++) rows[i] = lv.getAdapter().getView(i, null, lv);
        return rows;
    }

    /** Chooses the menu's filter item (it must be shown), picks days from and to of March 2026 in the popup and applies. */
    public static void filter(BaseActivity screen, int item, int from, int to) {
        // The menu is built on its own to check that the filter item is visible, which the click
        // below would not show.
        Menu shown = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(shown);
        assertTrue(shown.findItem(item).isVisible());
        shadowOf(screen).clickMenuItem(item);
        View popup = screen.datePopup.getContentView();
        for (int[] pick : new int[][]{{ViewIds.startDateInput, from}, {ViewIds.endDateInput, to}}) {
            popup.findViewById(pick[0]).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months count from 0, so 2 is March.
            picker.updateDate(2026, 2, pick[1]);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            // Lets the date callback write into the popup field before the next pick or the apply.
            shadowOf(Looper.getMainLooper()).idle();
        }
        popup.findViewById(ViewIds.applyButton).performClick();
    }

    public static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private RecordTabs() {}
}
