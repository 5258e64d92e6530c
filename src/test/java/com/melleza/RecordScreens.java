package com.melleza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.melleza.library.GlobalState;

/** What the record-screen tests share: the patient MedRecords opened, and the pages of a pager. */
final class RecordScreens {

    static final String PATIENT = "7.";

    /** DisplayPatientInfo makes the patient current before MedRecords starts a record screen. */
    static void choosePatient() {
        GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
        state.setClinicId(PATIENT);
        state.setUserKey("Ann Lee");
    }

    /** Starts the screen as MedRecords' tile does. */
    static <A extends FragmentActivity> A open(Class<A> screen) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("patientID", PATIENT)).setup().get();
    }

    static <F extends Fragment> F page(FragmentActivity activity, Class<F> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Selects the list tab and returns the list's rows, bound as the list shows them. */
    static View[] openList(androidx.appcompat.app.AppCompatActivity activity, Fragment list, int listId) {
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = list.getView().findViewById(listId);
        View[] rows = new View[lv.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = lv.getAdapter().getView(i, null, lv);
        return rows;
    }

    private RecordScreens() {}
}
