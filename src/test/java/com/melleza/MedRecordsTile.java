package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleza.library.GlobalState;
import com.melleza.patient.MedRecords;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;

/** Test support: the patient "1." made current as the patient screen does, and a MedRecords tile opened for it. */
public class MedRecordsTile {

    public static void currentPatient(DatabaseHelper db) {
        // Stores the patient row that the hub and the record screens read as "1.".
        db.runStatement("insert into patients (item_id, item_type, f2) values ('1.', '6.', 'Alice Brown')");
        GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
        // The clinic id and user key are set to this patient's id and name, making it current.
        state.setClinicId("1.");
        state.setUserKey("Alice Brown");
    }

    /** No plan, ten more patients and a finished trial: the free allowance is used up. */
    public static void pastFreeAllowance(DatabaseHelper db) {
        // Ids 2 to 11 add ten patients, eleven in all with "1.".
        for (int i = 2; i <= 11; i++) db.runStatement("insert into patients (item_id, item_type, f2) values ('" + i + ".', '6.', 'P" + i + "')");
        // A unit row whose f2 date, 01/01/2020, is long past.
        db.runStatement("insert into unit (item_id, item_type, f1, f2, f3) values ('99.', '15.', '', '01/01/2020', '1')");
    }

    /** Clicks the tile on MedRecords and starts the screen it asks for. */
    public static <T extends Activity> T open(int tile, Class<T> screen) {
        // The hub is started for patient "1.", as the patient screen would start it.
        MedRecords hub = Robolectric.buildActivity(MedRecords.class, new Intent().putExtra("patientID", "1.")).setup().get();
        hub.findViewById(tile).performClick();
        Intent intent = shadowOf(hub).getNextStartedActivity();
        // Checks the started class by name before building that screen from the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A tap below the middle of a wheel moves it one item on. */
    public static void nextItem(View wheel) {
        long t = SystemClock.uptimeMillis();
        // y = 1000 lies below the middle of the wheel. Down and up share one timestamp, so this is
        // a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    /** The menu button ending the first table row under view whose texts contain text. */
    public static View rowMenu(View view, String text) {
        // Only a row whose last child is an ImageButton counts. The search is depth first, so the
        // first match in layout order wins.
        if (view instanceof TableRow && texts(view).contains(text)
                && ((TableRow) view).getChildAt(((TableRow) view).getChildCount() - 1) instanceof ImageButton)
            return ((TableRow) view).getChildAt(((TableRow) view).getChildCount() - 1);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View menu = rowMenu(((ViewGroup) view).getChildAt(i), text);
                if (menu != null) return menu;
            }
        return null;
    }

    /** The texts of all TextViews under view, joined by spaces. */
    public static String texts(View view) {
        // Subclasses such as Button and EditText count as TextViews. Each text is followed by one
        // space.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
