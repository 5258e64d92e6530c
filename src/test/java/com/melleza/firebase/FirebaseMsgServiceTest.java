/*
 * Tests how the Firebase messaging service handles an update message from the updates topic: it
 * posts notification 2002 titled "Please update the app". That notification's tap intent opens
 * FirebaseNotificationHandler, which starts the store page and finishes. The first two tests call
 * onMessageReceived directly, once with a notification payload and once with data only. The third
 * finds the service through the manifest's MESSAGING_EVENT action and feeds it a raw intent, as
 * the system would, then checks the channel the notification went to.
 */
package com.melleza.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMsgServiceTest {

    @Test
    public void pushMessagePostsTheUpdateNoticeWhoseTapOpensTheStorePage() {
        // The keys follow the wire format RemoteMessage parses: "gcm.n.e" set to "1" marks a
        // notification payload, and "gcm.n.body" gives its text.
        Bundle data = new Bundle();
        data.putString("from", "/topics/updates");
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "A new version is out");
        // setupService creates the service first, so it has a context for posting when the message
        // arrives.
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null if nothing was posted under 2002, so the title check below
        // would then fail.
        Notification notice = shadowOf(manager).getNotification(2002);
        assertEquals("Please update the app", shadowOf(notice).getContentTitle().toString());
        // getSavedIntent recovers the intent wrapped in the PendingIntent, so the tap can be
        // replayed below.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(FirebaseNotificationHandler.class.getName(), tap.getComponent().getClassName());

        // Building the handler from that intent runs its start-up exactly as a tap would.
        Activity handler = Robolectric.buildActivity(FirebaseNotificationHandler.class, tap).setup().get();
        assertEquals("market://details?id=com.melleza", shadowOf(handler).getNextStartedActivity().getDataString());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void aDataOnlyMessagePostsTheUpdateNoticeToo() {
        Bundle data = new Bundle();
        data.putString("from", "/topics/updates");
        // There are no gcm.n keys, so the message has no notification part, and the service must
        // still post the same notice from the data alone.
        data.putString("version", "2");
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Please update the app", shadowOf(shadowOf(manager).getNotification(2002)).getContentTitle().toString());
    }

    @Test
    public void aMessageEventAsTheSystemDeliversItPostsTheNoticeOnItsChannel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the action inside the app's own package finds whichever service the manifest
        // registers for it, so the manifest entry is tested too.
        ResolveInfo target = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        FirebaseMessagingService service = Robolectric.buildService(
                Class.forName(target.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        // handleIntent is the library's entry point for delivered messages, and it turns the
        // extras into the RemoteMessage passed on to onMessageReceived.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/updates")
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.body", "A new version is out"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice must carry exactly this channel id.
        assertEquals("my_Firebase_channel_01", shadowOf(manager).getNotification(2002).getChannelId());
    }
}
