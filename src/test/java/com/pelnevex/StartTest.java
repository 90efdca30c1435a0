/*
 * Checks where the launcher sends the app and that resource ids resolve as R declares them. Each
 * launcher test builds LauncherActivity and reads from its shadow the intent it started, without
 * running that activity; the first test then builds the login screen from that intent. The second
 * fakes the task list ActivityManager reports, with a DealerId stored, and expects MainActivity or
 * a finishing launcher depending on what tops the task. The last compares the int fields of both R
 * classes with the ids the resources resolve by name.
 */
package com.pelnevex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.pelnevex.ui.launcher.LauncherActivity;
import com.pelnevex.ui.login.LoginActivity;
import com.pelnevex.ui.main.MainActivity;
import com.pelnevex.util.DTAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheLoginForm() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.getClazz().getName(), next.getComponent().getClassName());
        // A second read returns null only if the launcher started exactly one activity.
        assertNull("one login screen, not two", shadowOf(launcher).getNextStartedActivity());

        // Built from the launcher's own intent, so it starts with whatever extras the launcher
        // passed.
        Activity login = Robolectric.buildActivity(LoginActivity.getClazz(), next).setup().get();
        // Idling runs what the login posted during setup before its views are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.username) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertNotNull(login.findViewById(R.id.login_button));
    }

    @Test
    public void launcherOpensTheMainScreenOnlyWhenTheAppIsNotRunning() {
        // With a DealerId stored and only the launcher in the task, the launcher is expected to
        // open MainActivity.
        new DTAuthUtil(RuntimeEnvironment.getApplication()).set("DealerId", "1001");
        ActivityManager tasks = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(tasks).setTasks(Arrays.asList(task(LauncherActivity.class)));
        Activity fresh = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(MainActivity.getClazz().getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());

        // tapped again while the main screen tops the app's task: the launcher steps aside
        shadowOf(tasks).setTasks(Arrays.asList(task(MainActivity.getClazz()), task(LauncherActivity.class)));
        Activity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // It finishes and starts nothing, leaving the main screen where it is.
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * A task entry whose top activity is the given class in the app's package; only topActivity is
     * filled, as only that is set for these checks.
     */
    private static ActivityManager.RunningTaskInfo task(Class<?> top) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName("com.pelnevex", top.getName());
        return info;
    }

    @Test
    public void everyResourceHasTheIdOfRJava() throws Exception {
        int checked = 0;
        for (Class<?> r : new Class<?>[]{R.class, com.pelnevex.common.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field field : type.getFields()) {
                    // styleable fields are skipped because they are indices into attribute arrays,
                    // not resource ids.
                    if (field.getType() != int.class || type.getSimpleName().equals("styleable")) {
                        continue;
                    }
                    // getIdentifier looks the name up by type in the app's package, for the fields
                    // of the common R too.
                    int id = RuntimeEnvironment.getApplication().getResources()
                            .getIdentifier(field.getName(), type.getSimpleName(), "com.pelnevex");
                    // getIdentifier returns 0 for a name it cannot resolve, so such fields are
                    // passed over rather than failed.
                    if (id != 0) {
                        assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
                        checked++;
                    }
                }
            }
        }
        // Guards against a pass that checked nothing, as when every lookup returned 0.
        assertTrue(checked > 0);
    }
}
