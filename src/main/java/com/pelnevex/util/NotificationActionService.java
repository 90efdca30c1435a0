/*
 * Handles a notification intent on the IntentService worker thread, using the "notificationValue"
 * map of strings that the intent carries. If NotificationCenter marks the app as open, the map
 * goes out as a local broadcast with action "broadcast_notification_fired". If not, MainActivity
 * is started when the user is logged in, and LoginActivity otherwise. The chosen screen is started
 * through a TaskStackBuilder with LoginActivity's parent stack beneath it, and it gets the map
 * plus a "notification" flag.
 */
package com.pelnevex.util;

import android.app.IntentService;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;

import java.util.HashMap;

public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        super("NotificationActionService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        Log.d("dt", "TEST HANDLE INTENT");
        // Unchecked cast. If the extra is absent, the map is null and is passed on as null.
        final HashMap<String, String> notificationMap = (HashMap<String, String>) intent.getSerializableExtra("notificationValue");

        Context currentContext = getApplicationContext();
        // While the app is open, the running UI is told by an in-app broadcast. Otherwise a screen is
        // started with the notification data.
        if (NotificationCenter.getInstance(getApplicationContext()).appIsOpen) {
            final Intent notificationIntent = new Intent("broadcast_notification_fired");
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("notification", true);
            notificationIntent.putExtra("notificationValue", notificationMap);
            LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
        } else {
            final Intent mainActivityIntent;

            if (NotificationCenter.getInstance(getApplicationContext()).userIsLoggedIn) {
                // The login flag is kept by NotificationCenter.setLoginStatus.
                mainActivityIntent = new Intent(getApplicationContext(), MainActivity.getClazz());
            } else {
                mainActivityIntent = new Intent(getApplicationContext(), LoginActivity.getClazz());
            }
            // NEW_TASK is needed because the intent may be started from the application context,
            // which is not an activity.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("notification", true);
            mainActivityIntent.putExtra("notificationValue", notificationMap);

            // Uses the activity recorded in NotificationCenter as the TaskStackBuilder context
            // when there is one, and the application context otherwise.
            if(NotificationCenter.getInstance(currentContext).baseActivity!=null){
                currentContext = NotificationCenter.getInstance(currentContext).baseActivity;
            }

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(currentContext);
            // Puts the parent activities declared for LoginActivity below the target, then adds
            // the target intent on top before starting them all.
            taskStackBuilder.addParentStack(LoginActivity.getClazz());

            taskStackBuilder.addNextIntent(mainActivityIntent);
            taskStackBuilder.startActivities();
        }
    }
}
