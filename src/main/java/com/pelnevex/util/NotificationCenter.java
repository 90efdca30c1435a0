/*
 * Process-wide singleton that tracks push notifications. It drops repeated message ids and keeps
 * unread counts per dealership, with a separate bucket for notifications that carry no dealer. It
 * holds the data of the notification to act on, with a navigation type taken from its category.
 * Counts and seen ids are saved to two files and loaded lazily by getInstance, which also swaps in
 * the caller's context on every call. New notifications update the counts and broadcast the total
 * for the current dealership plus announcements. If a notification arrives while the app is open
 * but logged out, a dialog asks the user to confirm. Successful dealership requests reported to
 * onDataChange change which dealership's count is reported.
 */
package com.pelnevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelnevex.R;
import com.pelnevex.service.DTService;
import com.pelnevex.service.receiver.DataChangeReceiver;
import com.pelnevex.service.receiver.ReceiverHelper;
import com.pelnevex.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenter implements DataChangeReceiver.OnDataChangeListener {

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile NotificationCenter mNotificationCenter;
    /**
     * Read by NotificationActionService and NotificationReceiver to choose between the main and
     * login screens.
     */
    public boolean userIsLoggedIn = false;
    public boolean appIsOpen = false;

    public static String NOTIFICATION_NAV_NONE = "NONE";
    public static String NOTIFICATION_NAV_LIST = "LIST";
    public static String NOTIFICATION_NAV_LEAD = "LEAD";
    public static String NOTIFICATION_NAV_CREDIT = "CREDITAPP";

    /**
     * Count key for notifications without a "dealerID". Its count is added to the total whatever
     * the current dealership is.
     */
    private static String ANNOUNCEMENT_NOTIFICATIONS = "AnnouncementNotifications";

    private Context mContext;
    /**
     * Data of the notification to act on, replaced by setupValues and by the OK button of the
     * login dialog. It carries the "session_timed_out" marker between sessionTimedOut and
     * checkNeedsRetry.
     */
    private Map<String, String> currentNotificationMap = null;
    /**
     * Message ids already handled. Saved as one ", "-joined string in "UniqueNotificationValues".
     */
    private List<String> uniqueNotificationList = null;
    private ReceiverHelper rcvHelper;

    /**
     * Values cached by the last getNotificationCount. onDataChange writes currentNotificationCount
     * back for the old dealership.
     */
    private int currentNotificationCount;
    private int currentAnnouncementsCount;
    /**
     * Dealership whose count is reported. It stays null until the first successful dealership
     * request reaches onDataChange.
     */
    private String currentDealership;
    public BaseActivity baseActivity;

    public String navigationType;
    public boolean needsNotificationSwitch;
    /**
     * Dialogs shown by showNotificationForLogin, so that OK on one can close all of them.
     */
    private List<AlertDialog> alertDialogs;

    /**
     * Unread counts keyed by dealer id or ANNOUNCEMENT_NOTIFICATIONS. Loaded from
     * "CurrentNotifications" and written back as a JSON object.
     */
    private Map<String, Integer> notificationsPerDealership;

    private NotificationCenter() {

    }

    public static NotificationCenter getInstance(Context context) {
        if (mNotificationCenter == null) {
            synchronized (NotificationCenter.class) {
                if (mNotificationCenter == null) {
                    mNotificationCenter = new NotificationCenter();
                    mNotificationCenter.appIsOpen = false;
                    mNotificationCenter.navigationType = NOTIFICATION_NAV_NONE;
                    mNotificationCenter.alertDialogs = new ArrayList<>();
                }
            }
        }

        // Every call replaces the stored context, so later saves, broadcasts and dialogs use the
        // most recent caller's context.
        mNotificationCenter.mContext = context;
        new DTAuthUtil(context);
        // convertStringToHashMap never returns null, so the saved state is read once per process.
        if (mNotificationCenter.notificationsPerDealership == null) {
            String currentNotifications = CommonUtil.readFile(context, "CurrentNotifications");
            mNotificationCenter.notificationsPerDealership = convertStringToHashMap(currentNotifications);
            String currentNotificationIds = CommonUtil.readFile(context, "UniqueNotificationValues");

            if (currentNotificationIds != null && currentNotificationIds.length() > 0) {
                // ids are saved separated by ", "
                List<String> myList = new ArrayList<String>(Arrays.asList(currentNotificationIds.split(",\\s*")));
                mNotificationCenter.uniqueNotificationList = myList;
            } else {
                mNotificationCenter.uniqueNotificationList = new ArrayList<String>();
            }
        }

        return mNotificationCenter;
    }

    private static String convertHashMapToString(Map<String, Number> map) {
        return map.toString();
    }

    /**
     * Joins with ", ", so [a, b, c] becomes "a, b, c". A null or empty list gives "".
     */
    private static String convertListToString(List<String> list) {
        String string = "";

        if (list != null) {
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    string += list.get(i);

                    if (i < list.size() - 1) {
                        string += ", ";
                    }
                }
            }
        }

        return string;
    }

    /**
     * Reads a JSON object of name-to-int pairs, e.g. {"D1":3,"AnnouncementNotifications":1}. A
     * null or empty string gives an empty map. On a parse error, the pairs read before the failure
     * are kept and the rest are dropped.
     */
    private static Map<String, Integer> convertStringToHashMap(String string) {
        Map<String, Integer> map = null;

        //Need to parse out the contents if there's anything in the string
        if (string != null && string.length() > 0) {
            map = new HashMap<String, Integer>();

            try {
                JSONObject json = new JSONObject(string);

                if (json.names() != null) {
                    for (int i = 0; i < json.names().length(); i++) {
                        String keyString = (String) json.names().get(i);
                        map.put(keyString, json.getInt(keyString));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (map == null) {
            map = new HashMap<>();
        }

        return map;
    }

    /**
     * Marks the pending notification so that checkNeedsRetry can restore its navigation later.
     * Does nothing when there is no pending notification.
     */
    public void sessionTimedOut() {
        if (currentNotificationMap != null) {
            Log.d("dt", "put session timed out in current map");
            currentNotificationMap.put("session_timed_out", "yes");
        }
    }

    /**
     * Uses up the timeout marker once. navigationType is reset from the pending notification's
     * category, and a second call changes nothing.
     */
    public void checkNeedsRetry() {
        if (currentNotificationMap != null) {
            Log.d("dt", "current notification map exists");

            if (currentNotificationMap.containsKey("session_timed_out")) {
                Log.d("dt", "do nav here");
                currentNotificationMap.remove("session_timed_out");

                // Without a "category" entry navigationTypeForString gives NONE.
                navigationType = navigationTypeForString(currentNotificationMap.get("category"));
                Log.d("dt", "set navigation type " + navigationType);
            }
        }
    }

    /**
     * Turns a JSON object of string values into the pending notification map. A null or empty
     * string gives an empty map. A parse error keeps the entries read so far. Either way
     * setupValues runs.
     */
    public void setCurrentValues(String mapString) {
        HashMap<String, String> map = new HashMap<String, String>();

        //Need to parse out the contents if there's anything in the string
        if (mapString != null && mapString.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(mapString);

                for (int i = 0; i < jsonObject.length(); i++) {
                    String keyString = (String) jsonObject.names().get(i);

                    map.put(keyString, jsonObject.getString(keyString));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setupValues(map);
    }

    /**
     * On login, a ReceiverHelper with this object as listener is created, so dealership results
     * reach onDataChange. On logout, any helper is unregistered.
     */
    public void setLoginStatus(boolean loggedIn) {
        userIsLoggedIn = loggedIn;

        if (loggedIn) {
            rcvHelper = new ReceiverHelper(mContext, this);
        } else if (rcvHelper != null) {
            rcvHelper.unregister(mContext);
        }
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    /**
     * Stores the map itself as the pending notification. navigationType changes only when
     * "category" is present and keeps its earlier value otherwise.
     */
    public void setupValues(HashMap<String, String> hashMap) {
        Log.d("dt", "map is " + hashMap.toString());
        this.currentNotificationMap = hashMap;

        if (hashMap.get("category") != null) {
            navigationType = navigationTypeForString(hashMap.get("category"));
        }

    }

    /**
     * Returns true for a message id seen before and does nothing else. A new id is recorded. If
     * the app is open and the user logged in, the count for the notification's dealer, or the
     * announcement bucket, goes up. The new total is broadcast only for an announcement or for the
     * current dealership. If the app is open and logged out, a dialog is shown. If the app is
     * closed, only the id is saved. Example: current "D1", dealerID "D2" raises D2's count with no
     * broadcast.
     */
    public boolean receivedNotification(Map<String, String> notificationData, String msgId) {
        Log.d("dt", "received notification " + notificationData.toString());
        Log.d("JSON_OBJECT", new JSONObject(notificationData).toString());
        boolean isRepeatNotification = false;
        if (uniqueNotificationList.contains(msgId)) {
            isRepeatNotification = true;
        } else {
            uniqueNotificationList.add(msgId);
            if (this.appIsOpen) {
                if (this.userIsLoggedIn) {
                    boolean incrementCount = false;
                    String dealershipId = ANNOUNCEMENT_NOTIFICATIONS;

                    if (notificationData.get("dealerID") == null) {
                        incrementCount = true;
                    } else {
                        dealershipId = notificationData.get("dealerID");
                        if (dealershipId.equals(currentDealership)) {
                            incrementCount = true;
                        }
                    }

                    incrementNotificationNumberForDealership(dealershipId);
                    saveNotifications();

                    if (incrementCount) {
                        updateNotificationCount();
                    }
                } else {
                    showNotificationForLogin(notificationData);
                }
            }
            // Runs for every new id, so the seen-id list is saved even when no count changed.
            saveNotifications();
        }

        return isRepeatNotification;
    }

    /**
     * Builds the dialog text from "message", then adds a hint for CREDITAPP or LEAD categories. A
     * dealer-switch note is added when the MD5 of "dealerID" differs, ignoring case, from the
     * stored DefaultDealerId. The dialog is shown on baseActivity's UI thread, so setBaseActivity
     * must have been called first.
     */
    public void showNotificationForLogin(Map<String, String> notificationData) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String dealerId = defaultPreferences.getString("DefaultDealerId", "");

        String message = notificationData.get("message");
        if (notificationData.containsKey("category")) {
            if (notificationData.get("category").equals(NOTIFICATION_NAV_CREDIT)) {
                message += "\n" + mContext.getString(R.string.credit_notification_navigation);
            } else if (notificationData.get("category").equals(NOTIFICATION_NAV_LEAD)) {
                message += "\n" + mContext.getString(R.string.lead_notification_navigation);
            }
        }

        if (dealerId != null) {
            if (notificationData.containsKey("dealerID")) {
                if (!DTAuthUtil.MD5(notificationData.get("dealerID")).equalsIgnoreCase(dealerId)) {
                    //show different dealer message
                    message += "\n" + mContext.getString(R.string.dealer_switch_message);
                }
            }
        }

        // Final copies are captured by the anonymous Runnable and click listeners.
        final String actMessage = message;
        final String thisNavigation = navigationTypeForString(notificationData.get("category"));
        final Map<String, String> thisData = notificationData;
        baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog alert = new AlertDialog.Builder(baseActivity)
                        .setCancelable(true)
                        .setTitle("Notification")
                        .setMessage(actMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK closes every tracked dialog unless the activity is finishing.
                                // The data and navigation of the dialog that was confirmed then
                                // become the pending ones, so with several stacked dialogs the one
                                // confirmed wins.
                                if (!baseActivity.isFinishing()) {
                                    for (AlertDialog alert : alertDialogs) {
                                        alert.dismiss();
                                    }
                                }

                                currentNotificationMap = thisData;
                                navigationType = thisNavigation;
                                alertDialogs.clear();

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel clears navigation but leaves this dialog in alertDialogs
                                // until a later OK clears the list.
                                navigationType = NOTIFICATION_NAV_NONE;
                                if (!baseActivity.isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();

                // Tracked after show() so that OK in any dialog can dismiss this one too.
                alertDialogs.add(alert);
            }
        });
    }

    /**
     * NOTE and ANNOUNCEMENT, in any case, map to LIST. Other types are returned unchanged.
     * A null baseType gives NONE.
     */
    public String navigationTypeForString(String baseType) {
        String navType = baseType == null ? NOTIFICATION_NAV_NONE : baseType;

        if (navType.equalsIgnoreCase("NOTE") || navType.equalsIgnoreCase("ANNOUNCEMENT")) {
            navType = NOTIFICATION_NAV_LIST;
        }

        return navType;
    }

    /**
     * A dealership with no entry starts at 0, so the first call stores 1 and an entry of 4 becomes
     * 5. Nothing is saved here; callers call saveNotifications.
     */
    public void incrementNotificationNumberForDealership(String dealershipString) {
        int currentNotificationAmount = 0;

        if (notificationsPerDealership.get(dealershipString) != null) {
            currentNotificationAmount = notificationsPerDealership.get(dealershipString);
        }

        currentNotificationAmount++;
        notificationsPerDealership.put(dealershipString, currentNotificationAmount);
    }


    /**
     * Returns the stored map itself, so changes made by the caller affect the pending
     * notification.
     */
    public Map<String, String> getNotificationValues() {
        return this.currentNotificationMap;
    }

    /**
     * Zeroes only the current dealership's bucket and the announcement bucket, and other
     * dealerships keep their counts. The result is saved, a total of 0 is broadcast, and the
     * launcher badge is removed.
     */
    public void clearNotifications() {
        Log.d("dt", "clear notifications");
        currentNotificationCount = 0;
        currentAnnouncementsCount = 0;

        // currentDealership may still be null here; a null key is not stored.
        if (currentDealership != null) {
            notificationsPerDealership.put(currentDealership, 0);
        }
        notificationsPerDealership.put(ANNOUNCEMENT_NOTIFICATIONS, 0);
        saveNotifications();
        updateNotificationCount();
        ShortcutBadger.removeCount(mContext);
    }

    public void saveNotifications() {
        // Writes the two formats that getInstance reads back: a JSON object of counts and a ",
        // "-joined id list.
        CommonUtil.writeFile(mContext, "CurrentNotifications", new JSONObject(notificationsPerDealership).toString());
        CommonUtil.writeFile(mContext, "UniqueNotificationValues", convertListToString(uniqueNotificationList));
    }

    /**
     * Sent with LocalBroadcastManager, so only receivers in this process get the total.
     */
    private void updateNotificationCount() {
        int notificationCount = getNotificationCount();
        Intent intent = new Intent("com.pelnevex.intent.data");
        intent.putExtra("bundle_notification_count", notificationCount);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Total is the current dealership's count plus the announcement count, e.g.
     * {"D1":2,"AnnouncementNotifications":1} with current "D1" gives 3. A null or unknown current
     * dealership counts 0. Both cached fields are refreshed as a side effect.
     */
    public int getNotificationCount() {
        currentNotificationCount = notificationsPerDealership.containsKey(currentDealership) ? notificationsPerDealership.get(currentDealership) : 0;
        currentAnnouncementsCount = notificationsPerDealership.containsKey(ANNOUNCEMENT_NOTIFICATIONS) ? notificationsPerDealership.get(ANNOUNCEMENT_NOTIFICATIONS) : 0;

        return currentNotificationCount + currentAnnouncementsCount;
    }

    @Override
    public void onDataChange(Bundle bundle) {
        if (bundle.getInt("request") == DTService.REQ_DEALERSHIP) {
            if (bundle.getBoolean("success")) {
                DTAuthUtil authUtil = new DTAuthUtil(mContext);
                String dealershipId = authUtil.get("DealerId");

                if (currentDealership != null) {
                    notificationsPerDealership.put(currentDealership, currentNotificationCount);
                }
                currentDealership = dealershipId;
                updateNotificationCount();
            }
        }
    }
}
