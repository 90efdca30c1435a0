package com.pelnevex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnevex.persistence.DTPersistence;
import com.pelnevex.persistence.OpenHelper;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for tests: runs the replacement server on a free port with the app's
 * configuration pointing at it, runs the services the app starts, and waits for their requests.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Starts a fresh replacement server and points the app's cached configuration at its port.
     */
    public static StubServer startServer() throws Exception {
        freshProcess();
        // A new connection per request: the JDK's HttpServer sometimes leaves a request sent on a
        // kept-alive connection unread until its idle timer resets the connection.
        System.setProperty("http.keepAlive", "false");
        // The request pool hands a task straight to an idle thread, which counts it nowhere until
        // it wakes (see requestsDone): so that threads never idle, each ends with its task.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        requests.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
        requests.allowCoreThreadTimeOut(true);
        StubServer server = StubServer.start(0);
        // A request an earlier test left running may still write the configuration it downloaded.
        while (!requestsDone()) {
            Thread.sleep(20);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The database freshProcess dropped (it would carry one test's lists and paging into the
        // next): a new process opens an empty one.
        DTPersistence.init(new OpenHelper(app).getWritableDatabase());
        String xml = CommonUtil.readRes(app, R.raw.configuration).replace("localhost:18080", "localhost:" + server.port());
        CommonUtil.writeFile(app, "configuration.xml", xml);
        return server;
    }

    /**
     * Drops the app-wide singletons an earlier test left behind, as a new process would: Robolectric
     * gives each test a new Application, but static fields of the app and the support library stay,
     * and the screens of an earlier test would still get this test's broadcasts.
     */
    private static void freshProcess() throws Exception {
        String[][] singletons = {
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                {"com.pelnevex.util.NotificationCenter", "mNotificationCenter"},
                {"com.pelnevex.persistence.DTPersistence", "$db_instance"},
                {"com.pelnevex.service.receiver.ReceiverHelper", "authClassList"},
                {"com.pelnevex.service.receiver.ReceiverHelper", "dataClassList"},
                {"com.pelnevex.service.receiver.ReceiverHelper", "ntfClassList"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs every service the app has started, waits for the requests they put on the AsyncTask
     * pool and delivers the broadcasts that follow, until nothing is left.
     */
    public static void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        while (runNext()) {
        }
    }

    /**
     * One step of runServices: runs the next started service or waits a little for the requests,
     * then delivers what the main looper holds; false once nothing is left.
     */
    private static boolean runNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent();
        } else if (requestsDone()) {
            ShadowLooper.idleMainLooper();
            // A request that ended while the looper idled has posted its broadcast.
            if (requestsDone() && shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return false;
            }
        } else {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return true;
    }

    /**
     * True when the AsyncTask pool (requests) and the support library's loader pool have run all
     * they were given and each of their threads waits for work, twice 30 ms apart with nothing
     * completed in between: a thread that was just started for a task is counted by neither the
     * pool nor its queue, and a task handed to a waiting thread (the AsyncTask pool's queue holds
     * none) is counted nowhere while that thread still reads as waiting.
     */
    private static boolean requestsDone() throws Exception {
        long completed = completedWhenIdle();
        if (completed < 0) {
            return false;
        }
        Thread.sleep(30);
        return completedWhenIdle() == completed;
    }

    /**
     * The number of tasks both pools have completed, or -1 while one of them has work.
     */
    private static long completedWhenIdle() throws Exception {
        Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        long completed = 0;
        for (Object executor : new Object[] {AsyncTask.THREAD_POOL_EXECUTOR, loaders.get(null)}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getCompletedTaskCount() != pool.getTaskCount()) {
                return -1;
            }
            completed += pool.getCompletedTaskCount();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            // Picasso (DTUtil.getPicasso) loads images on the AsyncTask pool and renames the
            // pool thread it runs on ("Picasso-…"), for good; its own threads are named so too.
            String name = thread.getName();
            if ((name.contains("AsyncTask #") || name.startsWith("Picasso-")) && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
                return -1;
            }
        }
        return completed;
    }

    /**
     * Opens the login screen as the launcher does.
     */
    public static ActivityController<? extends Activity> openLogin() {
        ActivityController<? extends Activity> login = Robolectric.buildActivity(LoginActivity.getClazz()).setup();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /**
     * Opens the login screen and signs in through the real form. A login screen that finished
     * itself is ended as the system does (which ends its receivers).
     */
    public static Activity signIn(String user, String password) throws Exception {
        ActivityController<? extends Activity> login = submitLogin(openLogin(), user, password);
        runServices();
        if (login.get().isFinishing()) {
            login.pause().stop().destroy();
        }
        return login.get();
    }

    /**
     * Signs in through the real form and opens the main screen the login starts, as soon as it
     * starts it (before the dashboard request the login started has answered, as on a device) and
     * ends the login screen as the system does; then runs the services until nothing is left.
     */
    public static MainActivity openMain(String user, String password) throws Exception {
        return openMain(openLogin(), user, password);
    }

    /**
     * The same on a login screen that is already open.
     */
    public static MainActivity openMain(ActivityController<? extends Activity> login, String user, String password) throws Exception {
        submitLogin(login, user, password);
        Intent next;
        while ((next = shadowOf(login.get()).getNextStartedActivity()) == null) {
            if (!runNext()) {
                throw new AssertionError("the login opened no screen");
            }
        }
        Class<? extends MainActivity> main = Class.forName(next.getComponent().getClassName()).asSubclass(MainActivity.class);
        login.pause();
        MainActivity activity = Robolectric.buildActivity(main, next).setup().visible().get();
        login.stop().destroy();
        runServices();
        return activity;
    }

    private static ActivityController<? extends Activity> submitLogin(ActivityController<? extends Activity> controller, String user, String password) {
        Activity login = controller.get();
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return controller;
    }

    /** The shown view whose text is exactly that text, or null. */
    public static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text) && view.isShown()) return view;
        }
        return null;
    }
}
