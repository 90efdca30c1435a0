/*
 * Handles the "broadcast_notification_fired" action, carrying a "notificationValue" map. When
 * NotificationCenter marks the app as closed, it starts MainActivity if the user is logged in and
 * LoginActivity otherwise, with the map and a "notification" flag. When the app is open, it starts
 * nothing.
 */
package com.pelnevex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;

import java.util.HashMap;

public class NotificationReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ACTION = "com.pelnevex.notification.intent.data";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase("broadcast_notification_fired")) {
            Log.d("dt", "received action");
            // Unchecked cast. A missing extra gives null, and null is passed on.
            HashMap<String, String> notificationMap = (HashMap<String, String>) intent.getSerializableExtra("notificationValue");

            if (NotificationCenter.getInstance(context).appIsOpen) {
                if (NotificationCenter.getInstance(context).userIsLoggedIn) {
                }
            } else {
                final Intent i;

                if (NotificationCenter.getInstance(context).userIsLoggedIn) {
                    i = new Intent(context, MainActivity.getClazz());
                } else {
                    i = new Intent(context, LoginActivity.getClazz());
                }
                // NEW_TASK is needed because a receiver's context is not an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("notification", true);
                i.putExtra("notificationValue", notificationMap);
                context.startActivity(i);
            }
        }
    }
}
