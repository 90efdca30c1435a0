package com.pelnevex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.pelnevex.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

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
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, intent).create().handleIntent();
            } else if (requestsDone()) {
                ShadowLooper.idleMainLooper();
                if (requestsDone() && shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            } else {
                Thread.sleep(20);
            }
        }
    }

    /**
     * True when the AsyncTask pool has run all it was given and each of its threads waits for
     * work: a thread that was just started for a task is counted by neither the pool nor its queue.
     */
    private static boolean requestsDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getCompletedTaskCount() != pool.getTaskCount()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread.getName().startsWith("AsyncTask #") && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the login screen and signs in through the real form.
     */
    public static Activity signIn(String user, String password) throws Exception {
        Activity login = Robolectric.buildActivity(com.pelnevex.ui.login.LoginActivity.getClazz()).setup().get();
        ShadowLooper.idleMainLooper();
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        runServices();
        return login;
    }
}
