package appointment.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melleza.appointment.AppointAlaramReceiver;

import app.data.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reminder alarms of the appointments: one AlarmManager alarm per appointment at its date and time
 * (midnight when it has no time), whose request code is the appointment's reqCode.
 */
public abstract class AppointmentHelper {

    /** Sets the alarms of the patient's (all patients' when patientId is null) appointments not yet notified. */
    public static void scheduleAlarms(Context context, String patientId) throws JSONException {
        // An empty from lists every date, past ones included.
        JSONArray appointments = new AppointLogger(new DatabaseHelper(context))
                .getAppointments(patientId == null ? "" : patientId, "", "");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appoint = appointments.getJSONObject(i);
            // Rows that markNotified set to '1' get no alarm.
            if (appoint.getString("notified").equals("1")) continue;
            // An appointment with no time rings at midnight of its day.
            String time = appoint.getString("appTime").isEmpty() ? "00:00" : appoint.getString("appTime");
            try {
                // Parsed in the device's default time zone. AlarmManager fires a time already past
                // at once.
                long at = format.parse(appoint.getString("appointDate") + " " + time).getTime();
                // The same request code yields a matching PendingIntent, so scheduling again
                // replaces the alarm instead of adding one.
                alarmManager.set(AlarmManager.RTC_WAKEUP, at, alarmIntent(context, appoint.getString("reqCode")));
            } catch (ParseException e) {
                // An unparseable date skips only that appointment.
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels the alarm whose request code and receiver match; extras are not compared.
     */
    public static void cancelReminder(String reqCode, Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context, reqCode));
    }

    /** Marks the appointments with these comma-separated request codes as notified. */
    public static void markNotified(String reqCodes, Context context) {
        // "3,7" marks the rows with codes 3 and 7, one statement each.
        for (String reqCode : reqCodes.split(","))
            new DatabaseHelper(context).runStatement("update appoint set f7='1' where f6=?", new Object[]{reqCode});
    }

    private static PendingIntent alarmIntent(Context context, String reqCode) {
        Intent intent = new Intent(context, AppointAlaramReceiver.class);
        intent.putExtra("reqCode", reqCode);
        // reqCode must parse as an int, or this throws NumberFormatException. FLAG_UPDATE_CURRENT
        // replaces the extras of a matching intent.
        return PendingIntent.getBroadcast(context, Integer.parseInt(reqCode), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
