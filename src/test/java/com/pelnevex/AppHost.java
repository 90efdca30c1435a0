package com.pelnevex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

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
        StubServer server = StubServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        String xml = CommonUtil.readRes(app, R.raw.configuration).replace("localhost:18080", "localhost:" + server.port());
        CommonUtil.writeFile(app, "configuration.xml", xml);
        return server;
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
            // The pool hands a task straight to an idle thread (SynchronousQueue); until that
            // thread runs, the task is counted nowhere and the thread still reads as waiting.
            Thread.sleep(30);
            if (!requestsDone()) {
                return true;
            }
            ShadowLooper.idleMainLooper();
            if (requestsDone() && shadowOf(app).peekNextStartedService() == null) {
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
     * they were given and each of their threads waits for work: a thread that was just started
     * for a task is counted by neither the pool nor its queue.
     */
    private static boolean requestsDone() throws Exception {
        Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        for (Object executor : new Object[] {AsyncTask.THREAD_POOL_EXECUTOR, loaders.get(null)}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getCompletedTaskCount() != pool.getTaskCount()) {
                return false;
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            // Picasso (DTUtil.getPicasso) loads images on the AsyncTask pool and renames the
            // pool thread it runs on ("Picasso-…"), for good; its own threads are named so too.
            String name = thread.getName();
            if ((name.contains("AsyncTask #") || name.startsWith("Picasso-")) && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the login screen and signs in through the real form.
     */
    public static Activity signIn(String user, String password) throws Exception {
        Activity login = submitLogin(user, password);
        runServices();
        return login;
    }

    /**
     * Signs in through the real form and opens the main screen the login starts, as soon as it
     * starts it (before the dashboard request the login started has answered, as on a device);
     * then runs the services until nothing is left.
     */
    public static MainActivity openMain(String user, String password) throws Exception {
        Activity login = submitLogin(user, password);
        Intent next;
        while ((next = shadowOf(login).getNextStartedActivity()) == null) {
            if (!runNext()) {
                throw new AssertionError("the login opened no screen");
            }
        }
        Class<? extends MainActivity> main = Class.forName(next.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(main, next).setup().visible().get();
        runServices();
        return activity;
    }

    private static Activity submitLogin(String user, String password) {
        Activity login = Robolectric.buildActivity(com.pelnevex.ui.login.LoginActivity.getClazz()).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }
}
