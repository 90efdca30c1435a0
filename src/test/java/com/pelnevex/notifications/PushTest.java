/*
 * Robolectric tests that hand push data maps straight to the app's Firebase messaging service,
 * then check the system notifications, the on-screen counters, the launcher badge broadcasts and
 * the screen a tap opens. Each test gets its own stub server, started in start() and stopped
 * afterwards. start() also empties the NotificationCenter singleton's static field, so counts from
 * one test cannot reach the next. It also registers a receiver for badge broadcasts, which
 * lastBadge later reads back. A tap is replayed by running the service named in the notification's
 * saved intent, then every service that follows, before the resulting WebView URL is read.
 */
package com.pelnevex.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.pelnevex.AppHost;
import com.pelnevex.R;
import com.pelnevex.ui.leads.LeadListFragment;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.ui.notifications.list.NotificationListFragment;
import com.pelnevex.util.DTAuthUtil;
import com.pelnevex.util.NotificationActionService;
import com.pelnevex.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import server.NotificationApi;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages handed to the app's messaging service as the push service would, the system
 * notification they raise and its tap, the counts and badges, and the device registration.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Robolectric's application, the one place the helpers read the notification manager, the sent
     * broadcasts and the started services from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * A fresh NotificationCenter (a process-wide singleton) and a launcher that takes badge
     * counts, as ShortcutBadger looks for one.
     */
    @Before
    public void start() throws Exception {
        // Passing null as the target of Field.set works only because the field is static; after
        // this the center holds no instance at all.
        Field center = NotificationCenter.class.getDeclaredField("mNotificationCenter");
        center.setAccessible(true);
        center.set(null, null);
        // The package and class names only have to exist in the shadow package manager; nothing in
        // the tests runs this receiver.
        ComponentName launcher = new ComponentName("test.launcher", "test.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        // A new server for each test, so state such as the server-side badge count (3 at the start
        // of theMainScreenRegistersTheDeviceAndResetsTheBadge) begins the same every time.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aPushIsCountedShownAndOpensItsScreen() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");
        // receive always sends badgeCount "5", so the launcher badge checked below reads 5, while
        // the in-app badge and inbox counter read 1, the number of messages taken in.
        receive("m1", "LEAD", "3001", "1001", "New lead from Olivia Tremblay");

        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification shown = shown("New lead from Olivia Tremblay");
        assertEquals(5, lastBadge());
        assertEquals("1", ((TextView) main.findViewById(R.id.badge)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.notifications)).getText().toString());

        // The same message again is neither shown nor counted.
        receive("m1", "LEAD", "3001", "1001", "New lead from Olivia Tremblay");
        // Still one notification, and the badge still reads 1: the repeat carries the same id, m1.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals("1", ((TextView) main.findViewById(R.id.badge)).getText().toString());

        tap(shown);
        WebView web = webView(main, LeadListFragment.class);
        // The lead id 3001 and dealer 1001 in this URL are the message's notificationID and
        // dealerID.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/LeadManagement/lead/index/3001?lang=en&dealerId=1001&ismobile=Y"));
    }

    @Test
    public void aBroadcastFromOutsideTheAppOpensNothing() throws Exception {
        MainActivity main = AppHost.openMain("dealer", "dealer123");
        // The fragment class in the content frame before the broadcast, compared after it.
        Class<?> shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass();
        HashMap<String, String> values = new HashMap<>();
        values.put("category", "LEAD");
        values.put("notificationID", "3001");
        values.put("dealerID", "1001");
        // The extras a push would carry, sent as an ordinary broadcast with the same action name,
        // not through the messaging service.
        app.sendBroadcast(new Intent("broadcast_notification_fired").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("notification", true).putExtra("notificationValue", values));
        // Lets any receiver for the broadcast run before the fragment class is compared.
        ShadowLooper.idleMainLooper();
        assertEquals(shown, main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void aPushForAnotherDealerSwitchesToItFirst() throws Exception {
        MainActivity main = AppHost.openMain("group", "group123");
        // The group user signs in with dealer 1002 as the current dealer.
        assertEquals("1002", new DTAuthUtil(main).get("DealerId"));
        // The first message is for dealer 1003 and the second for the current dealer, 1002. Only
        // the second counts toward the badge read next, which shows 1.
        receive("m2", "NOTE", "N9004", "1003", "Documents received for Liam Cote");
        receive("m5", "NOTE", "N9005", "1002", "Documents received for Emma Roy");
        // Each is counted for its dealer: the badge shows the current one's.
        assertEquals("1", ((TextView) main.findViewById(R.id.badge)).getText().toString());

        tap(shown("Documents received for Liam Cote"));
        // The tap's service starts further work, and only after that has run is DealerId 1003.
        AppHost.runServices();
        assertEquals("1003", new DTAuthUtil(main).get("DealerId"));
        WebView web = webView(main, NotificationListFragment.class);
        // userId U2001 belongs to the group sign-in. msgId N9004 is the tapped message's
        // notificationID.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/dist/#/?dealerId=1003&userId=U2001&lang=en&msgId=N9004"));
        // Opening the inbox clears the counts and the launcher badge.
        assertEquals("0", ((TextView) main.findViewById(R.id.notifications)).getText().toString());
        // lastBadge finds 0 in the latest badge broadcast, after the earlier one that carried 5.
        assertEquals(0, lastBadge());
    }

    @Test
    public void aPushWhileLoggedOutShowsOnLoginAndOpensAfterSignIn() throws Exception {
        // Signed in once on this device (its dealer is 1001), now at the login screen.
        Activity first = AppHost.signIn("dealer", "dealer123");
        // signIn returns the activity that started MainActivity; the later openLogin then puts the
        // app back at the login screen.
        assertEquals(MainActivity.getClazz().getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        ActivityController<? extends Activity> login = AppHost.openLogin();

        // Dealer 1003 is not the device's dealer, 1001, so the dialog adds a third line, the
        // dealer-switch message.
        receive("m3", "LEAD", "3001", "1003", "A lead at another dealership");
        assertEquals("A lead at another dealership\n" + first.getString(R.string.lead_notification_navigation)
                + "\n" + first.getString(R.string.dealer_switch_message), dialogText());
        receive("m4", "LEAD", "3002", "1001", "New lead from Ethan Martin");
        // dialogText reads only the latest dialog. For a message to dealer 1001 it has two lines:
        // the text and the navigation prompt.
        assertEquals("New lead from Ethan Martin\n" + first.getString(R.string.lead_notification_navigation), dialogText());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Signing in from the same login controller, after the dialog was accepted, opens the last
        // message's lead, 3002.
        MainActivity main = AppHost.openMain(login, "dealer", "dealer123");
        WebView web = webView(main, LeadListFragment.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/LeadManagement/lead/index/3002?lang=en&dealerId=1001&ismobile=Y"));
    }

    @Test
    public void theMainScreenRegistersTheDeviceAndResetsTheBadge() throws Exception {
        // The server's starting badge count for "dealer", before the app has registered anything.
        assertEquals(3, NotificationApi.pushState(server, "dealer").get("BadgeCount").getAsInt());
        AppHost.openMain("dealer", "dealer123");

        JsonObject state = NotificationApi.pushState(server, "dealer");
        assertEquals(0, state.get("BadgeCount").getAsInt());
        // The first entry of the user's device list must carry this device's current token and the
        // signed-in user and login.
        JsonObject device = state.getAsJsonArray("Devices").get(0).getAsJsonObject();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.get("Token").getAsString());
        assertEquals("U1001", device.get("UserId").getAsString());
        assertEquals("dealer", device.get("LoginId").getAsString());

        // A refreshed token is registered again.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        // peek leaves the intent queued. Request code 44 is the registration request, and it
        // carries the token again.
        Intent register = shadowOf(app).peekNextStartedService();
        assertEquals(44, register.getIntExtra("request", 0));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), register.getStringExtra("device_token"));
        AppHost.runServices();
        // After the repeated registration runs, the list still has one device, so the same token
        // does not add a second entry.
        assertEquals(1, NotificationApi.pushState(server, "dealer").getAsJsonArray("Devices").size());
    }

    /** Hands a message to the app's messaging service as the push service does. */
    private void receive(String id, String category, String target, String dealerId, String text) {
        // Only the message text, category, target id and dealer vary; badgeCount is fixed at 5.
        Map<String, String> data = new HashMap<>();
        data.put("message", text);
        data.put("category", category);
        data.put("notificationID", target);
        data.put("dealerID", dealerId);
        data.put("badgeCount", "5");
        // The id passed here is what a repeat shares. Receiving m1 twice leaves one notification
        // and one count.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage("push", id, data));
        // Runs what the service posted to the main thread, such as counter updates, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the notification's tap starts (NotificationActionService), then what follows. */
    private void tap(Notification notification) throws Exception {
        // The intent wrapped by the notification's PendingIntent. It must target
        // NotificationActionService before it is run.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActionService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the intent service's work at once on the test thread.
        Robolectric.buildIntentService(NotificationActionService.class, intent).create().handleIntent();
        AppHost.runServices();
    }

    /** The system notification showing that text. */
    private Notification shown(String text) {
        // Compares the exact EXTRA_TEXT, so the first notification whose text matches is returned.
        // A miss fails the test instead of returning null.
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT))) return notification;
        }
        throw new AssertionError("no notification shows " + text);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The count of the last badge update ShortcutBadger sent to the launcher. */
    private int lastBadge() {
        // -1 means no badge update was ever broadcast. The loop overwrites count, so only the last
        // matching broadcast counts.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) count = intent.getIntExtra("badge_count", -1);
        }
        return count;
    }

    private static String dialogText() {
        // Reads the message view of the newest dialog only; earlier dialogs are not looked at.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static WebView webView(MainActivity main, Class<? extends Fragment> screen) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Checking the fragment class first makes a wrong screen fail as an assertion, not as a
        // cast or null error on the next line.
        assertEquals(screen, fragment.getClass());
        return (WebView) fragment.getView().findViewById(R.id.webView);
    }
}
