package com.melleza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.data2.ViewIds;

/** What the record-screen tests share: the current patient, the MedRecords tiles, the pages of a pager. */
final class RecordScreens {

    static void choosePatient() {
        MedRecordsTile.currentPatient(new DatabaseHelper(RuntimeEnvironment.getApplication()));
    }

    /** Starts the screen from its MedRecords tile. */
    static <A extends Activity> A open(Class<A> screen) {
        int tile = screen == ActivityVisit.class ? ViewIds.visitLayout : screen == ActivityExam.class ? ViewIds.examLayout
                : screen == ActivityDrug.class ? ViewIds.drugLayout : ViewIds.inventoryLayout;
        return MedRecordsTile.open(tile, screen);
    }

    static <F extends Fragment> F page(FragmentActivity activity, Class<F> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Selects the list tab and returns the list's rows, bound as the list shows them. */
    static View[] openList(AppCompatActivity activity, Fragment list, int listId) {
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = list.getView().findViewById(listId);
        View[] rows = new View[lv.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = lv.getAdapter().getView(i, null, lv);
        return rows;
    }

    private RecordScreens() {}
}
