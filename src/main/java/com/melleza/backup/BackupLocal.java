/*
 * Activity that re-arms the daily local backup alarm every time it is created, then routes on the
 * doIndex extra. fromRestore opens ConfirmApiConnect; fromActivities starts BackupLocalManager,
 * which returns to ConfirmApiConnect itself when done; with no extras it just closes.
 */
package com.melleza.backup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melleza.R;

import java.util.Calendar;

public class BackupLocal extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmera_deal);

        scheduleDailyBackup(this);

        //get Data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //Get Data
            String doIndex = extras.getString("doIndex");


            if (doIndex.equals("fromRestore")) {
                goToConfirm("fromRestore");
                finish();


            } else if (doIndex.equals("fromActivities")) {
                //Start Service
                Intent service = new Intent(BackupLocal.this, BackupLocalManager.class);
                service.putExtra("doIndex", "fromActivities");
                BackupLocalManager.launch(BackupLocal.this, service);

                finish();
            }
        } else {
            finish();
        }

    }


    public static void scheduleDailyBackup(Context context) {
        // Request code 102 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 102, new Intent(context, AlarmLocalBakReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First run at the next midnight
        Calendar timeMillis = Calendar.getInstance();
        // Example: called at 15:40, adding one day and zeroing hour, minute and second gives
        // 00:00:00 of the next day.
        timeMillis.add(Calendar.DATE, 1);
        timeMillis.set(Calendar.HOUR_OF_DAY, 0);
        timeMillis.set(Calendar.MINUTE, 0);
        timeMillis.set(Calendar.SECOND, 0);

        // Repeats every INTERVAL_DAY and wakes the device; since API 19 repeating alarms are
        // inexact, so runs may drift from midnight.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, timeMillis.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
        Toast.makeText(context, "Local backup is ready", Toast.LENGTH_SHORT).show();
    }

    private void goToConfirm(String s) {
        Intent intent = new Intent(BackupLocal.this, ConfirmApiConnect.class);
        intent.putExtra("doIndex", s);
        startActivity(intent);

        finish();
    }


}
