/*
 * Tests the appointment screen opened from the medical records tile, for a current patient with a
 * local plan saved before each test. Helpers schedule an appointment by its note and find its row
 * on the screen's second tab. They also link a stored appointment to its alarm through the request
 * code kept both in the appoint table and in the alarm's saved intent. Tests follow alarms through
 * scheduling, editing, deleting and firing. They also check that a recycled list row binds to its
 * new position, and what happens without a plan.
 */
package com.melleza.appointment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melleza.MedRecordsTile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.data.DatabaseHelper;
import app.data2.ViewIds;
import backup.BackupStore;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    private Context app;
    private DatabaseHelper db;

    @Before
    public void currentPatientWithPlan() {
        // Every test starts with a current patient and a saved local subscription. The no-plan
        // tests remove rows from the unit table afterwards.
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        MedRecordsTile.currentPatient(db);
        new BackupStore(db).saveSubscription("local_subscription_for_persons");
    }

    private static ActivityAppoint open() {
        return MedRecordsTile.open(ViewIds.appointmentLayout, ActivityAppoint.class);
    }

    private static void schedule(String note) {
        // Each call opens a fresh screen and sets only the note, so every other field keeps the
        // form's default.
        ActivityAppoint screen = open();
        ((EditText) screen.findViewById(ViewIds.noteText)).setText(note);
        screen.findViewById(ViewIds.saveButton).performClick();
        // Idling lets the save and the alarm it schedules finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private long alarmOf(String note) throws Exception {
        // f6 holds the request code that is also put on the alarm's intent as reqCode.
        String reqCode = db.queryFirstString("select f6 from appoint where f5='" + note + "'");
        for (ScheduledAlarm alarm : alarms())
            if (reqCode.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reqCode"))) return alarm.triggerAtTime;
        // -1 means no alarm matches, which is how a cancelled alarm shows up.
        return -1;
    }

    private long timeOf(String note) throws Exception {
        // f2 and f3 are joined with a space to fit the day/month/year hour:minute pattern. They
        // are parsed in the default time zone, giving the epoch milliseconds the alarm should fire
        // at.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
                .parse(db.queryFirstString("select f2||' '||f3 from appoint where f5='" + note + "'")).getTime();
    }

    /** The list row of the appointment with this note. */
    private static View row(ActivityAppoint screen, String note) {
        // The list sits on tab 1. Selecting it and idling lets the list page load before its
        // adapter is read.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(ViewIds.appointList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so the list need not
            // have laid them out.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(ViewIds.noteText)).getText().toString().equals(note)) return row;
        }
        throw new AssertionError("not listed: " + note);
    }

    @Test
    public void twoScheduledAppointmentsAreListedEachWithItsAlarm() throws Exception {
        schedule("Dentist");
        schedule("Eye check");
        // group_concat joins the f8 of both rows with a comma, so two rows holding 1. read as
        // "1.,1.".
        assertEquals("1.,1.", db.queryFirstString("select group_concat(f8) from appoint"));
        ActivityAppoint screen = open();
        row(screen, "Dentist");
        row(screen, "Eye check");
        // There must be exactly one alarm per appointment, each set to fire at that appointment's
        // stored time.
        assertEquals(2, alarms().size());
        assertEquals(timeOf("Dentist"), alarmOf("Dentist"));
        assertEquals(timeOf("Eye check"), alarmOf("Eye check"));
    }

    @Test
    public void anEditMovesTheAlarmAndADeleteCancelsIt() throws Exception {
        schedule("Dentist");
        schedule("Eye check");
        ActivityAppoint screen = open();
        row(screen, "Eye check").findViewById(ViewIds.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit form is read from page 1 of the screen's pager.
        View form = screen.pagerAdapter.getItem(1).getView();
        long t = SystemClock.uptimeMillis();
        // The date field opens its picker on a touch, so an ACTION_DOWN at point 1,1 is dispatched
        // with equal down and event times.
        form.findViewById(ViewIds.dateInput).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 0 is stored as 01, which the check on f2 below expects.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(ViewIds.updateButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15/01/2030", db.queryFirstString("select f2 from appoint where f5='Eye check'"));
        // After the update, the alarm must have moved to the new stored time.
        assertEquals(timeOf("Eye check"), alarmOf("Eye check"));

        screen = open();
        // Deleting the other appointment must remove its row and cancel its alarm, leaving one of
        // each.
        row(screen, "Dentist").findViewById(ViewIds.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Eye check", db.queryFirstString("select group_concat(f5) from appoint"));
        assertEquals(-1, alarmOf("Dentist"));
        assertEquals(1, alarms().size());
    }

    @Test
    public void aRecycledRowShowsAndDeletesTheAppointmentOfItsPosition() {
        schedule("Dentist");
        schedule("Eye check");
        ActivityAppoint screen = open();
        row(screen, "Dentist");
        ListView list = screen.findViewById(ViewIds.appointList);
        // A view is made for position 0, then position 1 is bound into that same view.
        View reused = list.getAdapter().getView(0, null, list);
        String first = ((TextView) reused.findViewById(ViewIds.noteText)).getText().toString();
        list.getAdapter().getView(1, reused, list);
        String second = ((TextView) reused.findViewById(ViewIds.noteText)).getText().toString();
        // List order is not assumed, so the expected second note is whichever one the first was
        // not.
        assertEquals(first.equals("Dentist") ? "Eye check" : "Dentist", second);
        // The recycled view's delete must act on position 1, so the appointment shown first is the
        // one that survives.
        reused.findViewById(ViewIds.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, db.queryFirstString("select group_concat(f5) from appoint"));
    }

    @Test
    public void theAlarmPostsTheReminderAndMarksTheAppointmentAndTheReminderOpensIt() throws Exception {
        schedule("Dentist");
        // The first alarm's saved intent is handed straight to the receiver, as if the alarm had
        // gone off.
        new AppointAlaramReceiver().onReceive(app, shadowOf(alarms().get(0).operation).getSavedIntent());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // The reminder text must end with two dots and then the note.
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().endsWith("..Dentist"));
        // f7 must become 1 once the reminder has been posted.
        assertEquals("1", db.queryFirstString("select f7 from appoint where f5='Dentist'"));

        // The notification's content intent is used to build the screen it opens, which must show
        // that appointment's note and type.
        NotificationHandler shown = Robolectric.buildActivity(NotificationHandler.class,
                shadowOf(posted.get(0).contentIntent).getSavedIntent()).setup().get();
        assertEquals("Dentist", ((TextView) shown.findViewById(ViewIds.noteText)).getText().toString());
        assertEquals("Appointment, New", ((TextView) shown.findViewById(ViewIds.typeText)).getText().toString());
    }

    @Test
    public void withoutAPlanAnAppointmentIsScheduledWithinTheFreeAllowance() {
        // The unit rows of this type are deleted so that scheduling runs without the plan saved in
        // setup. One appointment must still be stored.
        db.runStatement("delete from unit where item_type='14.'");
        schedule("Dentist");
        assertEquals("1", db.queryFirstString("select count(*) from appoint where f8='1.'"));
    }

    @Test
    public void withoutACloudOrLocalPlanNothingIsScheduled() {
        db.runStatement("delete from unit where item_type='14.'");
        // With pastFreeAllowance applied as well, the save must show a dialog and create neither a
        // row nor an alarm.
        MedRecordsTile.pastFreeAllowance(db);
        schedule("Dentist");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("0", db.queryFirstString("select count(*) from appoint"));
        assertEquals(0, alarms().size());
    }
}
