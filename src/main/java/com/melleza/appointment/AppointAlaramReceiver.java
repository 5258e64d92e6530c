/*
 * Handles appointment reminder broadcasts in three cases chosen by action. After device boot it
 * reschedules alarms with no patient id, and on startAlarm it reschedules for the patientID in the
 * extras. Any other action is treated as a fired alarm: the appointments stored under its reqCode
 * are looked up, one notification is posted per appointment, and then all of them are marked
 * notified in a single call. Each notification opens NotificationHandler with that appointment's
 * reqCode.
 */
package com.melleza.appointment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.data.AppUtils;
import app.data.DatabaseHelper;

import app.data2.IntegerIds;
import app.data2.StringIds2;

import appointment.ui.AppointmentHelper;
import appointment.ui.AppointLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointAlaramReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Receiver is ON");

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                AppointmentHelper.scheduleAlarms(context, null);
            } catch (JSONException e) {

                e.printStackTrace();
            }
        } else if ("startAlarm".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String patientID = extras.getString("patientID");
                if (patientID != null) {
                    try {

                        AppointmentHelper.scheduleAlarms(context.getApplicationContext(), patientID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {

            // A fired alarm's extras must carry reqCode, which selects the appointments to notify.
            Bundle extras = intent.getExtras();
            String reqCode = extras.getString("reqCode");

            System.out.println("Receiver is working");

            AppUtils.getTodayDate();

            AppUtils.getHourMinute();
            DatabaseHelper dbHelper = new DatabaseHelper(
                    context);

            AppointLogger AL = new AppointLogger(dbHelper);
            try {

                JSONArray appointList = AL
                        .getAppointments(reqCode);

                // Collects the reqCodes of the notified appointments as a comma-separated list,
                // with no comma before the first entry; for example, 12 then 15 gives 12,15.
                String updateStr = "";
                for (int i = 0; i < appointList.length(); i++) {

                    System.out.println("req01");

                    JSONObject appoint = appointList.getJSONObject(i);

                    showNotification(context, appoint);
                    String reqCodeString = appoint
                            .getString("reqCode");

                    reqCodeString = (updateStr.equals("")) ? reqCodeString
                            : "," + reqCodeString;
                    updateStr += reqCodeString;

                }

                // An empty list means no appointment matched, so nothing is marked.
                if (!updateStr.equals("")) {
                    AppointmentHelper.markNotified(
                            updateStr, context.getApplicationContext());
                    System.out.println("req02");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the reminder text from the formatted appointment date and its 12-hour time, joined to
     * the note by two dots, then posts it under an id derived from reqCode.
     */
    private void showNotification(Context context, JSONObject appoint)
            throws JSONException {

        AppUtils appUtils = new AppUtils();
        String aDate = appoint.getString("appointDate");
        String appDate=appUtils.formatDisplayDate(context,aDate) ;

        appDate += " "+AppUtils.formatTime12h(appoint.getString("appTime"),context);


        String msg = appDate + ".."
                + appoint.getString("note");

        // request code of the pending intent and id of the notification, both derived from reqCode
        String pend= "7" + appoint.getString("reqCode");

        // reqCode 42 gives request code 742 here and notification id 342 below. The different
        // prefixes keep the two numbers apart, and the same reqCode always maps to the same pair,
        // so a repeat replaces the earlier notification. reqCode must be digits short enough for
        // the prefixed value to fit in an int; otherwise parseInt throws NumberFormatException.
        int requestCode=Integer.parseInt(pend);

        pend= "3" + appoint.getString("reqCode");
        int notificationId=Integer.parseInt(pend);

        Intent intent = new Intent(context,
                NotificationHandler.class);
        intent.putExtra("reqCode", appoint.getString("reqCode"));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
        // request code. FLAG_IMMUTABLE states the mutability that newer Android versions require.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
      int smallIcon = IntegerIds.notificationIcon;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        context).setSmallIcon(smallIcon)
                        .setContentTitle(context.getString(StringIds2.appointmentTitle))
               .setContentText(msg)
                .setContentIntent(pIntent);
       mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);



        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId="";
        // Notification channels exist only from Android O. Below that, the channel id stays empty
        // and no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           channelId= "my_channel_01"; // The id of the channel.
             CharSequence name = "Appoint Notification Channel"; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
             // Creating the channel on every notification does not duplicate it, because an
             // existing channel id is reused.
             NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mBuilder.setChannelId(channelId);
            // Create a notification channel
             mNotificationManager.createNotificationChannel(mChannel);
        }

        mNotificationManager.notify(notificationId, mBuilder.build());

    }

}
