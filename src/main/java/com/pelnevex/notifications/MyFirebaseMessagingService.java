/*
 * Handles incoming Firebase Cloud Messaging messages. A data payload may carry a badgeCount that
 * sets the launcher badge, and is then offered to NotificationCenter. If that call reports it did
 * not handle the message, or the payload is empty, sendNotification posts a system notification.
 * Tapping it starts NotificationActionService with a copy of the payload.
 */
package com.pelnevex.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelnevex.R;
import com.pelnevex.util.NotificationActionService;
import com.pelnevex.util.NotificationCenter;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("dt", "testing that this is called " + remoteMessage.toString());

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Message ID: " + remoteMessage.getMessageId());

        boolean hasMsg = false;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // badgeCount must be a decimal integer string. Anything else makes parseInt throw
            // NumberFormatException, which ends this method before NotificationCenter sees the
            // message.
            if (remoteMessage.getData().containsKey("badgeCount"))
            {
                int count = Integer.parseInt(remoteMessage.getData().get("badgeCount"));
                ShortcutBadger.applyCount(this, count);
            }

            hasMsg = NotificationCenter.getInstance(this).receivedNotification(remoteMessage.getData(), remoteMessage.getMessageId());

            scheduleJob();

        }

        // Show a notification unless the notification center already handled the message.
        if (!hasMsg)
            sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData());
    }

    private void scheduleJob() {
    }


    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, Map<String, String> notificationValue) {
        // The Map is copied into a HashMap because an Intent extra needs a Serializable value.
        // HashMap is Serializable, while the Map interface is not.
        HashMap<String, String> map = new HashMap<>();
        for (String key : notificationValue.keySet())
            map.put(key, notificationValue.get(key));

        // nextInt(8999) yields 0 to 8998, so m falls between 1000 and 9998. The same m is used as
        // the PendingIntent request code and the notification id, so each message normally gets
        // its own notification. Two equal draws make the later one replace the earlier.
        int m = (new Random()).nextInt(8999) + 1000;
        Intent intent = new Intent(this, NotificationActionService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notificationValue", map);
        // FLAG_CANCEL_CURRENT cancels any live PendingIntent with the same request code and
        // intent, so the extras attached here are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getService(this, m, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentText(messageBody)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.logo)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentIntent(pendingIntent);

        // The notification is removed once the user taps it.
        notificationBuilder.setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(/*ID of notification*/m, notificationBuilder.build());

    }
}
