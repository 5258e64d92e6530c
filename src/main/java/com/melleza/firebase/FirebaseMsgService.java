/*
 * On every incoming message it logs the sender, plus the notification body when there is one. It
 * then posts the same fixed "please update the app" notification whatever the message holds.
 * Tapping that notification opens FirebaseNotificationHandler.
 */
package com.melleza.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.data2.IntegerIds;

public class FirebaseMsgService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Notification payload is logged only when present; a data-only message may have none.
        Log.d("FCM Service", "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d("FCM Service", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        showUpdateNotification();
    }
    private void showUpdateNotification(){
        Intent intLogin = new Intent(this, FirebaseNotificationHandler.class);
        // The fixed request code 2001 with FLAG_UPDATE_CURRENT reuses a single PendingIntent
        // across messages. FLAG_IMMUTABLE gives the explicit mutability flag that newer Android
        // versions require.
        PendingIntent pIntLogin = PendingIntent.getActivity(this, 2001, intLogin, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        String CH_ONE_ID = "my_Firebase_channel_01";
        String CH_ONE_NAME = "Messaging Notification Channel";
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(IntegerIds.notificationIcon)
                .setContentTitle("Please update the app")
                .setContentText("New Features were added, more improvement!!");
        notifyBuilder.setContentIntent(pIntLogin);
        notifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
        // Tapping the notification dismisses it as well as opening the handler.
        notifyBuilder.setAutoCancel(true);

        NotificationManager nm;

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same values does nothing, so running this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CH_ONE_ID, CH_ONE_NAME, importance);
            notifyBuilder.setChannelId(CH_ONE_ID);
            nm.createNotificationChannel(notificationChannel);
        }
        // The fixed id 2002 makes each new message replace the earlier notification instead of
        // adding another one.
        nm.notify(2002, notifyBuilder.build());
    }
}
