package com.melleza;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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
        // Any class other than the first three falls through to the inventory tile.
        int tile = screen == ActivityVisit.class ? ViewIds.visitLayout : screen == ActivityExam.class ? ViewIds.examLayout
                : screen == ActivityDrug.class ? ViewIds.drugLayout : ViewIds.inventoryLayout;
        return MedRecordsTile.open(tile, screen);
    }

    /** Selects the list tab and returns the list's rows, bound as the list shows them. */
    static View[] openList(AppCompatActivity activity, Fragment list, int listId) {
        // Only the fragment's class is passed, so the page is looked up again after the tab
        // changes.
        return RecordTabs.openList(activity, list.getClass(), listId);
    }

    private RecordScreens() {}
}
