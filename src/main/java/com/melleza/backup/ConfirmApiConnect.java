/*
 * Confirms the backup service link: connect shows a toast, schedules the daily backup alarm, then
 * routes on the "doIndex" extra. It opens MainActivitySp after a restore, or asks BackupManager to
 * run "updateOldPath" when coming from activities. The activity finishes in both of those cases
 * and when there are no extras; any other "doIndex" value leaves it open.
 */
package com.melleza.backup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melleza.MainActivitySp;
import com.melleza.R;

import java.util.Calendar;

public class ConfirmApiConnect extends BaseBackupActivity {

    @Override
    public void connect() {

        String text="Checking Data Backup Service";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this, text, duration);

        toast.show();

        // run backup alarm
        scheduleDailyBackup(this);

        // the caller is identified by the "doIndex" extra
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String doIndex = bundle.getString("doIndex");
            if(doIndex.equals("fromRestore")){
                Intent intent = new Intent(this, MainActivitySp.class);
                this.startActivity(intent);

                finish();
            }else if(doIndex.equals("fromActivities")){

                Intent intent=new Intent(ConfirmApiConnect.this, BackupManager.class);
                intent.putExtra("doIndex","updateOldPath");
                BackupManager.launch(this, intent);

                finish();
            }
        }else{
            finish();
        }
    }

    /**
     * The first trigger comes from adding a day and then setting 00:30:00, so at 14:05 on one day
     * the alarm first fires at 00:30 the next day and then every INTERVAL_DAY. Request code 101
     * with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every call, and AlarmManager
     * replaces an alarm already set for that PendingIntent, so calling this again reschedules the
     * alarm instead of adding a second one.
     */
    public static void scheduleDailyBackup(Context context) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        int alarmRequestCode = 101;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmRequestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE,1);
        calendar.set(Calendar.HOUR_OF_DAY, 0); // Set the time to trigger daily (24-hour format)
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        Toast.makeText(context, R.string.bakSysReady, Toast.LENGTH_SHORT).show();
    }

}
