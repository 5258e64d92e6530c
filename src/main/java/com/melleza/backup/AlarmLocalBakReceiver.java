/*
 * Restarts the local backup after boot and runs it on other broadcasts. On BOOT_COMPLETED it reads
 * three backup options and, only if at least one is enabled, re-arms the daily alarm and starts
 * BackupLocalManager. Any other broadcast, such as the alarm set by
 * BackupLocal.scheduleDailyBackup, starts BackupLocalManager directly with no option check.
 */
package com.melleza.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.DatabaseHelper;

public class AlarmLocalBakReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            DatabaseHelper myDBHelper = new DatabaseHelper(context);
            BackupDao backupDao = new BackupDao(myDBHelper);
            boolean bakLocalDevice = backupDao.isOptionEnabled("bak_data_on_local_device");
            boolean bakDrive = backupDao.isOptionEnabled("bak_data_on_google_drive");
            boolean bakUnlimited = backupDao.isOptionEnabled("unlimited_data_subscription");

            // Alarms are cleared by a reboot, so with all three options off no further daily local
            // backup runs after boot.
            if (bakLocalDevice || bakDrive || bakUnlimited) {

                //Start Alarm
                BackupLocal.scheduleDailyBackup(context);


                //Start Service
                Intent service = new Intent(context, BackupLocalManager.class);
                BackupLocalManager.launch(context, service);
            }
        } else {
            System.out.println("Services Is running");
            //Start Service
            Intent service = new Intent(context, BackupLocalManager.class);
            BackupLocalManager.launch(context, service);
        }
    }
}
